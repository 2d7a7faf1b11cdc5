// Stand-in for the file system common library: factory of the REST data types of rest.client.sync, with their implementations.
package com.ibm.team.filesystem.common.internal.rest.client.sync;

import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineSetDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import java.util.ArrayList;
import java.util.List;

public class FilesystemRestClientDTOsyncFactory {
	public static final FilesystemRestClientDTOsyncFactory eINSTANCE = new FilesystemRestClientDTOsyncFactory();

	public BaselineHistoryEntryDTO createBaselineHistoryEntryDTO() { return new BaselineHistoryEntryDTOImpl(); }
	public GetBaselineSetsDTO createGetBaselineSetsDTO() { return new GetBaselineSetsDTOImpl(); }
	public GetBaselinesDTO createGetBaselinesDTO() { return new GetBaselinesDTOImpl(); }
	public VerifyInSyncResultDTO createVerifyInSyncResultDTO() { return new VerifyInSyncResultDTOImpl(); }

	static class BaselineHistoryEntryDTOImpl implements BaselineHistoryEntryDTO {
		private BaselineDTO baseline;
		private String deliveredByItemId;
		private long deliveryDate;

		public BaselineDTO getBaseline() { return baseline; }
		public void setBaseline(BaselineDTO value) { baseline = value; }
		public String getDeliveredByItemId() { return deliveredByItemId; }
		public void setDeliveredByItemId(String value) { deliveredByItemId = value; }
		public long getDeliveryDate() { return deliveryDate; }
		public void setDeliveryDate(long value) { deliveryDate = value; }
	}

	static class GetBaselineSetsDTOImpl implements GetBaselineSetsDTO {
		private final List<BaselineSetDTO> baselineSets = new ArrayList<>();

		public List<BaselineSetDTO> getBaselineSets() { return baselineSets; }
	}

	static class GetBaselinesDTOImpl implements GetBaselinesDTO {
		private final List<BaselineDTO> baselinesInRepository = new ArrayList<>();
		private final List<BaselineHistoryEntryDTO> baselineHistoryEntriesInWorkspace = new ArrayList<>();
		private long totalEntries;

		public List<BaselineDTO> getBaselinesInRepository() { return baselinesInRepository; }
		public List<BaselineHistoryEntryDTO> getBaselineHistoryEntriesInWorkspace() { return baselineHistoryEntriesInWorkspace; }
		public long getTotalEntries() { return totalEntries; }
		public void setTotalEntries(long value) { totalEntries = value; }
	}

	static class VerifyInSyncResultDTOImpl implements VerifyInSyncResultDTO {
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private boolean cancelled;

		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
	}
}
