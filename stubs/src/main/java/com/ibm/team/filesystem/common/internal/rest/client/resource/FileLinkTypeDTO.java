// Stand-in for the file system common library: REST data type FileLinkTypeDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

public interface FileLinkTypeDTO {
	String getLinkTypeIcon();
	void setLinkTypeIcon(String value);
	String getLinkTypeID();
	void setLinkTypeID(String value);
	String getLinkTypeInstance();
	void setLinkTypeInstance(String value);
	String getLinkTypeLabel();
	void setLinkTypeLabel(String value);
}
