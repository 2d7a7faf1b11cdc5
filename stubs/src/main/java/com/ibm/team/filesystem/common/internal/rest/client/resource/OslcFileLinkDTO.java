// Stand-in for the file system common library: REST data type OslcFileLinkDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

public interface OslcFileLinkDTO {
	boolean isIsOutgoingLink();
	void setIsOutgoingLink(boolean value);
	String getOslcRelationshipUri();
	void setOslcRelationshipUri(String value);
	String getRelatedArtifactUri();
	void setRelatedArtifactUri(String value);
	String getRelationshipDisplayName();
	void setRelationshipDisplayName(String value);
	String getRelationshipIcon();
	void setRelationshipIcon(String value);
}
