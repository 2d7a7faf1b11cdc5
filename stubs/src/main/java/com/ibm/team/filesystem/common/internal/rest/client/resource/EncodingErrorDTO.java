// Stand-in for the file system common library: REST data type EncodingErrorDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;

public interface EncodingErrorDTO {
	ShareableDTO getShareable();
	void setShareable(ShareableDTO value);
	boolean isMalformedContent();
	void setMalformedContent(boolean value);
	boolean isUnknownEncoding();
	void setUnknownEncoding(boolean value);
	boolean isAtomicCommit();
	void setAtomicCommit(boolean value);
	String getPredecessorEncoding();
	void setPredecessorEncoding(String value);
	String getEncoding();
	void setEncoding(String value);
	boolean isDirectionProvided();
	void setDirectionProvided(boolean value);
}
