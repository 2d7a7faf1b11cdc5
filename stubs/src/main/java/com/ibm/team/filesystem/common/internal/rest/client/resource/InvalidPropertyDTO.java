// Stand-in for the file system common library: REST data type InvalidPropertyDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

public interface InvalidPropertyDTO {
	String getPropertyName();
	void setPropertyName(String value);
	String getReason();
	void setReason(String value);
}
