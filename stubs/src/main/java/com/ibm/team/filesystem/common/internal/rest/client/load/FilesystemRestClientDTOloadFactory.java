// Stand-in for the file system common library: factory of the REST data types of rest.client.load, with their implementations.
package com.ibm.team.filesystem.common.internal.rest.client.load;

import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationDescriptorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChanges2DTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConnectionDescriptorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.StatusDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import com.ibm.team.scm.common.IVersionableHandle;
import java.util.ArrayList;
import java.util.List;

/**
 * Every create method returns a new plain object whose lists are ArrayLists made with it and whose
 * setters only assign a field. The library's factory instead returns EMF-generated objects, whose
 * setters notify any adapters attached to them.
 */
public class FilesystemRestClientDTOloadFactory {
	public static final FilesystemRestClientDTOloadFactory eINSTANCE = new FilesystemRestClientDTOloadFactory();

	public CollisionDTO createCollisionDTO() { return new CollisionDTOImpl(); }
	public InvalidLoadRequestDTO createInvalidLoadRequestDTO() { return new InvalidLoadRequestDTOImpl(); }
	public LoadEvaluationDTO createLoadEvaluationDTO() { return new LoadEvaluationDTOImpl(); }
	public LoadLocationDTO createLoadLocationDTO() { return new LoadLocationDTOImpl(); }
	public LoadOverlapDTO createLoadOverlapDTO() { return new LoadOverlapDTOImpl(); }
	public LoadResultDTO createLoadResultDTO() { return new LoadResultDTOImpl(); }
	public MultipleSandboxLoadDTO createMultipleSandboxLoadDTO() { return new MultipleSandboxLoadDTOImpl(); }
	public OverlappedItemDTO createOverlappedItemDTO() { return new OverlappedItemDTOImpl(); }
	public RemovedShareDTO createRemovedShareDTO() { return new RemovedShareDTOImpl(); }
	public SandboxLoadRuleDTO createSandboxLoadRuleDTO() { return new SandboxLoadRuleDTOImpl(); }
	public SandboxLoadRulesResultDTO createSandboxLoadRulesResultDTO() { return new SandboxLoadRulesResultDTOImpl(); }
	public ShareToLoadDTO createShareToLoadDTO() { return new ShareToLoadDTOImpl(); }
	public UnLoadResultDTO createUnLoadResultDTO() { return new UnLoadResultDTOImpl(); }

	static class CollisionDTOImpl implements CollisionDTO {
		private boolean collidedWithExistingShare;
		private PathDTO path;
		private String detail;
		private boolean collidedWithExistingContent;
		private final List<LoadLocationDTO> loadLocations = new ArrayList<>();

		public boolean isCollidedWithExistingShare() { return collidedWithExistingShare; }
		public void setCollidedWithExistingShare(boolean value) { collidedWithExistingShare = value; }
		public PathDTO getPath() { return path; }
		public void setPath(PathDTO value) { path = value; }
		public String getDetail() { return detail; }
		public void setDetail(String value) { detail = value; }
		public boolean isCollidedWithExistingContent() { return collidedWithExistingContent; }
		public void setCollidedWithExistingContent(boolean value) { collidedWithExistingContent = value; }
		public List<LoadLocationDTO> getLoadLocations() { return loadLocations; }
	}

	static class InvalidLoadRequestDTOImpl implements InvalidLoadRequestDTO {
		private LoadLocationDTO loadLocation;
		private final List<String> reason = new ArrayList<>();

		public LoadLocationDTO getLoadLocation() { return loadLocation; }
		public void setLoadLocation(LoadLocationDTO value) { loadLocation = value; }
		public List<String> getReason() { return reason; }
	}

	static class LoadEvaluationDTOImpl implements LoadEvaluationDTO {
		private final List<InvalidLoadRequestDTO> invalidLoadRequests = new ArrayList<>();
		private boolean invalidFilterForOldLoadRuleFormat;
		private final List<StatusDTO> loadRuleProblems = new ArrayList<>();
		private final List<CollisionDTO> collisions = new ArrayList<>();
		private final List<LoadOverlapDTO> overlappingLoadRequests = new ArrayList<>();
		private final List<ShareToLoadDTO> newSharesToLoad = new ArrayList<>();
		private final List<ShareDTO> sharesOutOfSync = new ArrayList<>();
		private final List<RemovedShareDTO> sharesToBeRemoved = new ArrayList<>();
		private final List<MultipleSandboxLoadDTO> multipleSandboxLoads = new ArrayList<>();

		public List<InvalidLoadRequestDTO> getInvalidLoadRequests() { return invalidLoadRequests; }
		public boolean isInvalidFilterForOldLoadRuleFormat() { return invalidFilterForOldLoadRuleFormat; }
		public void setInvalidFilterForOldLoadRuleFormat(boolean value) { invalidFilterForOldLoadRuleFormat = value; }
		public List<StatusDTO> getLoadRuleProblems() { return loadRuleProblems; }
		public List<CollisionDTO> getCollisions() { return collisions; }
		public List<LoadOverlapDTO> getOverlappingLoadRequests() { return overlappingLoadRequests; }
		public List<ShareToLoadDTO> getNewSharesToLoad() { return newSharesToLoad; }
		public List<ShareDTO> getSharesOutOfSync() { return sharesOutOfSync; }
		public List<RemovedShareDTO> getSharesToBeRemoved() { return sharesToBeRemoved; }
		public List<MultipleSandboxLoadDTO> getMultipleSandboxLoads() { return multipleSandboxLoads; }
	}

	static class LoadLocationDTOImpl implements LoadLocationDTO {
		private String repositoryId;
		private boolean isWorkspaceContext;
		private String versionableItemType;
		private String componentItemId;
		private String contextItemId;
		private String repositoryURL;
		private String versionableItemId;

		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
		public boolean isIsWorkspaceContext() { return isWorkspaceContext; }
		public void setIsWorkspaceContext(boolean value) { isWorkspaceContext = value; }
		public String getVersionableItemType() { return versionableItemType; }
		public void setVersionableItemType(String value) { versionableItemType = value; }
		public String getComponentItemId() { return componentItemId; }
		public void setComponentItemId(String value) { componentItemId = value; }
		public String getContextItemId() { return contextItemId; }
		public void setContextItemId(String value) { contextItemId = value; }
		public String getRepositoryURL() { return repositoryURL; }
		public void setRepositoryURL(String value) { repositoryURL = value; }
		public String getVersionableItemId() { return versionableItemId; }
		public void setVersionableItemId(String value) { versionableItemId = value; }
	}

	static class LoadOverlapDTOImpl implements LoadOverlapDTO {
		private LoadLocationDTO loadLocation;
		private PathDTO path;
		private final List<ShareDTO> overlappingShares = new ArrayList<>();
		private final List<OverlappedItemDTO> overlappingItems = new ArrayList<>();

		public LoadLocationDTO getLoadLocation() { return loadLocation; }
		public void setLoadLocation(LoadLocationDTO value) { loadLocation = value; }
		public PathDTO getPath() { return path; }
		public void setPath(PathDTO value) { path = value; }
		public List<ShareDTO> getOverlappingShares() { return overlappingShares; }
		public List<OverlappedItemDTO> getOverlappingItems() { return overlappingItems; }
	}

	static class LoadResultDTOImpl implements LoadResultDTO {
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private final List<StatusDTO> loadRuleProblems = new ArrayList<>();
		private boolean cancelled;
		private final List<String> eclipseReadFailureMessage = new ArrayList<>();

		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public List<StatusDTO> getLoadRuleProblems() { return loadRuleProblems; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
		public List<String> getEclipseReadFailureMessage() { return eclipseReadFailureMessage; }
	}

	static class MultipleSandboxLoadDTOImpl implements MultipleSandboxLoadDTO {
		private ConfigurationDescriptorDTO configuration;
		private final List<String> sandboxes = new ArrayList<>();
		private final List<LoadLocationDTO> loadLocations = new ArrayList<>();
		private String remoteLoadConflictHostName;
		private String remoteLoadConflictPath;
		private String remoteLoadConflictWorkspaceName;

		public ConfigurationDescriptorDTO getConfiguration() { return configuration; }
		public void setConfiguration(ConfigurationDescriptorDTO value) { configuration = value; }
		public List<String> getSandboxes() { return sandboxes; }
		public List<LoadLocationDTO> getLoadLocations() { return loadLocations; }
		public String getRemoteLoadConflictHostName() { return remoteLoadConflictHostName; }
		public void setRemoteLoadConflictHostName(String value) { remoteLoadConflictHostName = value; }
		public String getRemoteLoadConflictPath() { return remoteLoadConflictPath; }
		public void setRemoteLoadConflictPath(String value) { remoteLoadConflictPath = value; }
		public String getRemoteLoadConflictWorkspaceName() { return remoteLoadConflictWorkspaceName; }
		public void setRemoteLoadConflictWorkspaceName(String value) { remoteLoadConflictWorkspaceName = value; }
	}

	static class OverlappedItemDTOImpl implements OverlappedItemDTO {
		private IVersionableHandle versionableHandle;
		private PathDTO path;

		public IVersionableHandle getVersionableHandle() { return versionableHandle; }
		public void setVersionableHandle(IVersionableHandle value) { versionableHandle = value; }
		public PathDTO getPath() { return path; }
		public void setPath(PathDTO value) { path = value; }
	}

	static class RemovedShareDTOImpl implements RemovedShareDTO {
		private ShareDTO share;
		private int uncommittedChangeCount;

		public ShareDTO getShare() { return share; }
		public void setShare(ShareDTO value) { share = value; }
		public int getUncommittedChangeCount() { return uncommittedChangeCount; }
		public void setUncommittedChangeCount(int value) { uncommittedChangeCount = value; }
	}

	static class SandboxLoadRuleDTOImpl implements SandboxLoadRuleDTO {
		private String rule;
		private ConnectionDescriptorDTO connection;

		public String getRule() { return rule; }
		public void setRule(String value) { rule = value; }
		public ConnectionDescriptorDTO getConnection() { return connection; }
		public void setConnection(ConnectionDescriptorDTO value) { connection = value; }
	}

	static class SandboxLoadRulesResultDTOImpl implements SandboxLoadRulesResultDTO {
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private boolean cancelled;
		private final List<SandboxLoadRuleDTO> loadRules = new ArrayList<>();
		private final List<SandboxLoadRuleDTO> loadRuleFiles = new ArrayList<>();

		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
		public List<SandboxLoadRuleDTO> getLoadRules() { return loadRules; }
		public List<SandboxLoadRuleDTO> getLoadRuleFiles() { return loadRuleFiles; }
	}

	static class ShareToLoadDTOImpl implements ShareToLoadDTO {
		private PathDTO path;
		private LoadLocationDTO loadLocation;

		public PathDTO getPath() { return path; }
		public void setPath(PathDTO value) { path = value; }
		public LoadLocationDTO getLoadLocation() { return loadLocation; }
		public void setLoadLocation(LoadLocationDTO value) { loadLocation = value; }
	}

	static class UnLoadResultDTOImpl implements UnLoadResultDTO {
		private final List<ConfigurationWithUncheckedInChanges2DTO> configurationsWithUncheckedInChanges = new ArrayList<>();
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private boolean cancelled;

		public List<ConfigurationWithUncheckedInChanges2DTO> getConfigurationsWithUncheckedInChanges() { return configurationsWithUncheckedInChanges; }
		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public CommitDilemmaDTO getCommitDilemma() { return commitDilemma; }
		public void setCommitDilemma(CommitDilemmaDTO value) { commitDilemma = value; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
	}
}
