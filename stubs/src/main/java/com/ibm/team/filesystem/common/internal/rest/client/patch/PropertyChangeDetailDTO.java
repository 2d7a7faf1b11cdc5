// Stand-in for the file system common library: REST data type PropertyChangeDetailDTO.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

public interface PropertyChangeDetailDTO extends ChangeDetailDTO {
	String getAfterValue();
	void setAfterValue(String value);
	String getBeforeValue();
	void setBeforeValue(String value);
	String getPropertyName();
	void setPropertyName(String value);
	String getType();
	void setType(String value);
}
