// Stand-in for the file system common library: REST data type DeliverResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.StreamLockReportDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ComponentSyncDTO;
import java.util.List;

public interface DeliverResultDTO {
	boolean isCancelled();
	void setCancelled(boolean value);
	SandboxUpdateDilemmaDTO getSandboxUpdateDilemma();
	void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value);
	UpdateDilemmaDTO getUpdateDilemma();
	void setUpdateDilemma(UpdateDilemmaDTO value);
	List<ComponentSyncDTO> getComponentsWithConflictingTargets();
	List<ComponentSyncDTO> getComponentsWithMultipleParticipants();
	List<StructuredUpdateReportDTO> getStructuredResult();
	List<ShareDTO> getOutOfSyncShares();
	CommitDilemmaDTO getCommitDilemma();
	void setCommitDilemma(CommitDilemmaDTO value);
	List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges();
	boolean isFlowToNonDefaultTarget();
	void setFlowToNonDefaultTarget(boolean value);
	boolean isComponentsToFlow();
	void setComponentsToFlow(boolean value);
	List<WorkspaceComponentOperationsDTO> getComponentOperations();
	List<String> getComponentsWithIncomingReplace();
	List<StreamLockReportDTO> getLocksToRelease();
	List<StreamLockReportDTO> getLocksWereHeld();
	List<DeliveryRequiresHistoryReorderingDTO> getDeliveryRequiresHistoryReordering();
}
