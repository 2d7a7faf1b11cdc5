// Stand-in for the file system common library: REST data type ChangeSetSourceDTO.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

public interface ChangeSetSourceDTO {
	String getSourceType();
	void setSourceType(String value);
	String getDescription();
	void setDescription(String value);
	String getSourceId();
	void setSourceId(String value);
}
