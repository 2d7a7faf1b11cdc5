// Stand-in for the file system common library: REST data type StructuredComponentUpdateReportDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

import com.ibm.team.filesystem.common.internal.rest.client.patch.CurrentPatchDTO;
import java.util.List;

public interface StructuredComponentUpdateReportDTO {
	List<String> getChangeSetItemIds();
	List<StructuredBaselineUpdateReportDTO> getBaselines();
	List<String> getConflictedItemIds();
	CurrentPatchDTO getCurrentPatch();
	void setCurrentPatch(CurrentPatchDTO value);
	String getComponentItemId();
	void setComponentItemId(String value);
	String getComponentName();
	void setComponentName(String value);
}
