// Stand-in for the file system common library: factory of the REST data types of rest.client.share, with their implementations.
package com.ibm.team.filesystem.common.internal.rest.client.share;

import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationDescriptorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import java.util.ArrayList;
import java.util.List;

public class FilesystemRestClientDTOshareFactory {
	public static final FilesystemRestClientDTOshareFactory eINSTANCE = new FilesystemRestClientDTOshareFactory();

	public MultipleSandboxShareDTO createMultipleSandboxShareDTO() { return new MultipleSandboxShareDTOImpl(); }
	public ShareOverlapDTO createShareOverlapDTO() { return new ShareOverlapDTOImpl(); }
	public ShareResultDTO createShareResultDTO() { return new ShareResultDTOImpl(); }

	static class MultipleSandboxShareDTOImpl implements MultipleSandboxShareDTO {
		private ConfigurationDescriptorDTO configuration;
		private final List<String> sandboxes = new ArrayList<>();
		private final List<ShareableDTO> roots = new ArrayList<>();

		public ConfigurationDescriptorDTO getConfiguration() { return configuration; }
		public void setConfiguration(ConfigurationDescriptorDTO value) { configuration = value; }
		public List<String> getSandboxes() { return sandboxes; }
		public List<ShareableDTO> getRoots() { return roots; }
	}

	static class ShareOverlapDTOImpl implements ShareOverlapDTO {
		private String repositoryId;
		private ShareableDTO root;
		private final List<ShareableDTO> overlappingRoots = new ArrayList<>();
		private final List<ShareDTO> overlappingShares = new ArrayList<>();
		private String componentItemId;
		private String repositoryURL;
		private String workspaceItemId;

		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
		public ShareableDTO getRoot() { return root; }
		public void setRoot(ShareableDTO value) { root = value; }
		public List<ShareableDTO> getOverlappingRoots() { return overlappingRoots; }
		public List<ShareDTO> getOverlappingShares() { return overlappingShares; }
		public String getComponentItemId() { return componentItemId; }
		public void setComponentItemId(String value) { componentItemId = value; }
		public String getRepositoryURL() { return repositoryURL; }
		public void setRepositoryURL(String value) { repositoryURL = value; }
		public String getWorkspaceItemId() { return workspaceItemId; }
		public void setWorkspaceItemId(String value) { workspaceItemId = value; }
	}

	static class ShareResultDTOImpl implements ShareResultDTO {
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private CommitDilemmaDTO commitDilemma;
		private final List<ShareOverlapDTO> shareOverlaps = new ArrayList<>();
		private final List<MultipleSandboxShareDTO> multipleSandboxShares = new ArrayList<>();
		private boolean cancelled;
		private final List<String> changeSetsCommitted = new ArrayList<>();

		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public CommitDilemmaDTO getCommitDilemma() { return commitDilemma; }
		public void setCommitDilemma(CommitDilemmaDTO value) { commitDilemma = value; }
		public List<ShareOverlapDTO> getShareOverlaps() { return shareOverlaps; }
		public List<MultipleSandboxShareDTO> getMultipleSandboxShares() { return multipleSandboxShares; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
		public List<String> getChangeSetsCommitted() { return changeSetsCommitted; }
	}
}
