// Stand-in for the file system common library: REST data type VersionableChangeDTO.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

import java.util.List;

public interface VersionableChangeDTO {
	List<String> getIncidentals();
	List<String> getChildChanges();
	List<ChangeDetailDTO> getChangeDetails();
	String getAfterStateId();
	void setAfterStateId(String value);
	String getBeforeStateId();
	void setBeforeStateId(String value);
	String getChangeType();
	void setChangeType(String value);
	String getConfigurationStateId();
	void setConfigurationStateId(String value);
	String getDependsOnId();
	void setDependsOnId(String value);
	String getKind();
	void setKind(String value);
	String getName();
	void setName(String value);
	String getParentPathHint();
	void setParentPathHint(String value);
	boolean isResolved();
	void setResolved(boolean value);
	String getVersionableItemId();
	void setVersionableItemId(String value);
	String getVersionableType();
	void setVersionableType(String value);
}
