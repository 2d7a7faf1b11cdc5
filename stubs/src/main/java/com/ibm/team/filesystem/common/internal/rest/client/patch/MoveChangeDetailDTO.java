// Stand-in for the file system common library: REST data type MoveChangeDetailDTO.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

public interface MoveChangeDetailDTO extends ChangeDetailDTO {
	String getIncidentalDetails();
	void setIncidentalDetails(String value);
	String getAfterName();
	void setAfterName(String value);
	String getAfterParentId();
	void setAfterParentId(String value);
	String getAfterParentPathHint();
	void setAfterParentPathHint(String value);
	String getBeforeName();
	void setBeforeName(String value);
	String getBeforeParentId();
	void setBeforeParentId(String value);
	String getBeforeParentPathHint();
	void setBeforeParentPathHint(String value);
}
