/*
 * Shares local folders, files and symbolic links into a repository component under a parent
 * folder, creating any missing intermediate folders. Callers register share roots with
 * addShareable, may prune them with determineOverlaps and removeProject, then call share and,
 * after it, commitNewProjectContents. share maps each root to a newly created versionable, uploads
 * file content (asking the problem handler about line delimiter and encoding failures), commits
 * everything in one change set, and records the result in sandbox metadata and copy file area
 * states. The shareables map, the committed change sets, the child-commit flag and the link
 * warnings collected while mapping are shared between these calls.
 */
package com.ibm.team.filesystem.client.internal.share;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IFileContentManagerSession;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.LinkInfo;
import com.ibm.team.filesystem.client.internal.LinkType;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingDescriptor;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.checkin.CheckinUploadData;
import com.ibm.team.filesystem.client.internal.checkin.CheckinUploadHandler;
import com.ibm.team.filesystem.client.internal.checkin.EncodingUploadFailure;
import com.ibm.team.filesystem.client.internal.checkin.LineDelimiterUploadFailure;
import com.ibm.team.filesystem.client.internal.checkin.NewCheckInOperation.SymbolicLinkDetails;
import com.ibm.team.filesystem.client.internal.checkin.UploadHandler;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.operations.ILoadEvaluator;
import com.ibm.team.filesystem.client.internal.share.ShareOperation.ShareProperties;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.RepoIdConnectionComponentTriple;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICheckinOperation;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceConnection.IConfigurationOpFactory;
import com.ibm.team.scm.client.IWorkspaceConnection.ISaveOp;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Builds and commits the repository items for one batch of share roots sharing the same workspace,
 * component and parent folder, keeping per-batch state between share and commitNewProjectContents.
 */
@SuppressWarnings("nls")
public class ShareVersionables {
	/**
	 * Workspace connection used for configuration ops, commits, content sessions and the context
	 * handle passed to copy file areas.
	 */
	final IWorkspaceConnection workspace;
	/**
	 * May be null; commitNewShares then falls back to the workspace's current change set for the
	 * component or creates one.
	 */
	final IChangeSetHandle changeSet;
	final IComponent component;
	/**
	 * Folder the share roots go under unless newFolderUnderParent names folders to create below
	 * it; also the folder looked up when finding overlapping shares in other sandboxes.
	 */
	final IFolderHandle parentFolder;
	/**
	 * Folder names created in order below parentFolder, each the parent of the next; an empty
	 * array means roots are placed directly under parentFolder.
	 */
	final String[] newFolderUnderParent;
	/**
	 * Passed unchanged to Shareable.share for every shared item.
	 */
	final boolean overwrite;
	
	/**
	 * Keyed by the remote name the new versionable gets; adding a second root under the same name
	 * replaces the first.
	 */
	private final Map<String, IShareable> shareables;
	/**
	 * Asked to react to line delimiter and encoding failures, receives link warnings, and supplies
	 * the backup dilemma handler for backupShed.
	 */
	private CommitDilemmaHandler problemHandler;
	/**
	 * Keyed by change set item id so a change set reported more than once is kept once; replaced
	 * with an empty map at the start of each share call.
	 */
	private Map<UUID, IChangeSetHandle> changeSetsCommitted;
	/**
	 * Set by share only when it created versionables and children are to be committed;
	 * commitNewProjectContents runs the check-in only when it is true.
	 */
	private boolean newProjectContentsToBeCommitted;
	/**
	 * Passed to each upload handler's convert step for files needing conversion after upload.
	 */
	private Shed backupShed;
	/**
	 * Keyed by a shareable's full path; when present, the entry updates the new versionable and
	 * the file upload handler for that root.
	 */
	private final Map<ILocation, ShareProperties> properties;
	
	/**
	 * Handed to every SharingDescriptor created after the commit.
	 */
	private final Map<String, byte[]> clientData;
	
	/**
	 * Keyed by repository id, workspace context and component; commitNewShares reads the set for
	 * this batch's key and iterates it directly, so that key must be present whenever changes are
	 * committed.
	 */
	private HashMap<RepoIdConnectionComponentTriple, Set<ILocation>> cfasAffected;
	/**
	 * Filled while mapping symbolic links, reported to the problem handler in
	 * commitNewProjectContents and then replaced by an empty instance so the same warnings are not
	 * reported twice.
	 */
	private SymbolicLinkDetails linkWarnings = new SymbolicLinkDetails();
	private boolean commitShareChildren;
	
	/**
	 * May be null, in which case traceIfEnabled writes nothing.
	 */
	private final Log traceLog;

	/**
	 * Couples a local share root with the new versionable created for it; maps of these are keyed
	 * by the versionable's item id so the commit's update reports can be matched back to the local
	 * root.
	 */
	private class ShareableVersionablePair {
		
		public IShareable getShareable() {
			return shareable;
		}
		public IVersionable getVersionable() {
			return versionable;
		}
		private IShareable shareable;
		private IVersionable versionable;
		public ShareableVersionablePair(IShareable shareable,
				IVersionable versionable) {
			this.shareable = shareable;
			this.versionable = versionable;
		}
	}

	/**
	 * This will create a share to share objects under the specified parent folder.
	 * The variables sent into this constructor must be correctly modified so that
	 * any missing folders will have been created
	 */
	public ShareVersionables(IWorkspaceConnection workspace, 
			IChangeSetHandle changeSet,
			IComponent component, 
			IFolderHandle parentFolder, 
			String[] newFolderUnderParent,
			boolean overwrite,
			Map<ILocation, ShareProperties> properties,
			Map<String, byte[]> clientData,
			boolean commitShareChildren,
			Log traceLog,
			HashMap<RepoIdConnectionComponentTriple, Set<ILocation>> cfasAffected,
			CommitDilemmaHandler problemHandler) {
		this.workspace = workspace;
		this.changeSet = changeSet;
		this.component = component;
		this.parentFolder = parentFolder;
		this.newFolderUnderParent = newFolderUnderParent;
		this.properties = properties;
		this.clientData = clientData;
		this.shareables = new HashMap<String, IShareable>();
		this.overwrite = overwrite;
		this.commitShareChildren = commitShareChildren;
		this.problemHandler = problemHandler;
		this.changeSetsCommitted = new HashMap<UUID, IChangeSetHandle>();
		this.cfasAffected = cfasAffected;
		this.traceLog = traceLog;
		// problemHandler is dereferenced here, so the constructor requires a non-null handler.
		this.backupShed = new Shed(this.problemHandler.getBackupDilemmaHandler());
	}
	/**
	 * Trace a message when logging is enabled.
	 * 
	 * @param message the message to be traced.
	 */
	private void traceIfEnabled(String message) {
		// Checks for null first because traceLog is optional, then skips trace formatting cost
		// when tracing is off.
		if (this.traceLog != null && this.traceLog.isTraceEnabled()) {
			this.traceLog.trace(message);
		}
	}
	/**
	 * The remote name becomes the versionable's name in the repository and may differ from the
	 * local name, which later sets loadedWithAlternativeName.
	 */
	public void addShareable(IShareable shareableRoot, String remoteName) {
		shareables.put(remoteName, shareableRoot);
	}
	/**
	 * Returns the map's live value view, so later removeProject calls are visible through it.
	 */
	public Collection<IShareable> getShareables() {
		return shareables.values();
	}

	public int getShareableCount() {
		return shareables.size();
	}
	
	/**
	 * Creates the intermediate folders, maps each root to a new versionable, then uploads and
	 * commits them, returning non-cancel upload and conversion statuses; foldersCreated is read
	 * and extended so folders already created under the same relative path are reused.
	 */
	public Collection<IStatus> share(Map<String, IFolder> foldersCreated,
			IProgressMonitor monitor) 
		throws FileSystemException, TeamRepositoryException {
		// Use this folder instead of parent folder if parentFolder doesn't exist
		Collection<IStatus> result = new ArrayList<IStatus>();
		// Reset per call so getCommittedChangeSets reflects only this share and the
		// commitNewProjectContents that follows it.
		changeSetsCommitted = new HashMap<UUID, IChangeSetHandle>();
		// With no roots, nothing is created, not even the intermediate folders, and an empty
		// status list is returned.
		if (shareables.isEmpty()) {
			return result;
		}
		int numProjects = shareables.size();
		// Progress split: 5 units for mapping roots to versionables and 95 for uploading and
		// committing.
		SubMonitor reporter = SubMonitor.convert(monitor, 100);
		
		ArrayList<ISaveOp> newFolderChanges = new ArrayList<ISaveOp>();
		IFolderHandle folderToShareUnder = createNewFolderToShareUnder(parentFolder, foldersCreated, newFolderChanges);
		reporter.setTaskName(NLS.bind(Messages.ShareProjects_0, numProjects));
		// A root whose resource type is not folder, file or symbolic link produces no entry here,
		// so changes can be empty even when shareables is not.
		Map<UUID, ShareableVersionablePair> changes = mapShareablesToVersionablesToBeCommitted(folderToShareUnder, component.getName(), reporter.newChild(5));
		// Now commit changes back to local disk
		if (changes.isEmpty() && newFolderChanges.isEmpty()) {
			// No projects to share or folders to create, progress doesn't matter
			reporter.worked(95);
		} else {
			// Runs even when only intermediate folders need saving, so those folders are committed
			// without any roots.
			result.addAll(commitNewShares(folderToShareUnder, newFolderChanges, changes, reporter.newChild(95)));
			// Children are only checked in later when at least one root versionable was created by
			// this call.
			if (!changes.isEmpty() && commitShareChildren) {
				newProjectContentsToBeCommitted = true;
			}
		}
		return result;
	}
	
	/**
	 * Walks newFolderUnderParent, accumulating a relative path per level and either reusing a
	 * folder cached under that path or creating and queuing a save for a new one; e.g. names
	 * {"a","b"} with an empty cache create "a" under the given folder and "b" under "a", cache
	 * them as "/a" and "/a/b", add two save ops and return "b".
	 */
	private IFolderHandle createNewFolderToShareUnder(IFolderHandle folderToShareUnder, Map<String, IFolder> foldersCreated, ArrayList<ISaveOp> newFolderChanges) {
		IFolderHandle parent = folderToShareUnder;
		// No folder names means the given folder is returned and no ops are added.
		if (newFolderUnderParent.length > 0) {
			IConfigurationOpFactory opFactory = workspace.configurationOpFactory();
			// Create any folders necessary under the parent we compute above
			String relativePath = "";
			for (String folderToCreate : newFolderUnderParent) {
				relativePath += "/" + folderToCreate;
				IFolder folder = foldersCreated.get(relativePath);
				if (folder == null) {
					// The new folder exists only locally until its save op is committed in
					// commitNewShares together with the share roots.
					folder = (IFolder) IFolder.ITEM_TYPE.createItem();
					folder.setName(folderToCreate);
					folder.setParent(parent);
					newFolderChanges.add(opFactory.save(folder));
					foldersCreated.put(relativePath, folder);
				}
				parent = folder;
			}
			return parent;
		}
		return parent;
	}
	/**
	 * "Upload" the contents of the new shared objects.  This is a NOP if the parent Shareables
	 * were empty because there will never be any new contents
	 * @param progress
	 * @throws TeamRepositoryException
	 * @throws FileSystemException
	 */
	public void commitNewProjectContents(IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
		// Only true after share created versionables with commitShareChildren set, so otherwise no
		// check-in runs and only pending link warnings are reported.
		if (newProjectContentsToBeCommitted) {
			// The resolver returns this workspace's repository when the requested UUID matches it
			// and null for any other repository.
			ICheckinOperation commit = IOperationFactory.instance.getCheckinOperation(problemHandler, 
					new IRepositoryResolver() {
						public ITeamRepository getRepoFor(String repoURI, UUID repositoryUUID) throws TeamRepositoryException { 
							if (repositoryUUID.equals(workspace.teamRepository().getId())) {
								return workspace.teamRepository();
							}
							return null; 
						}
					}
							
			);
			SubMonitor monitor = SubMonitor.convert(progress, 100);
			// Requests check-in of all current share roots into the field change set, using one
			// unit of progress for the request and 99 for the run.
			commit.requestCheckin(shareables.values().toArray(new IShareable[shareables.size()]), changeSet, Messages.ShareProjects_1, monitor.newChild(1));
			commit.enableNonAtomicCommit(1);
			commit.run(monitor.newChild(99));
			// Adds the change sets the check-in committed to those recorded by commitNewShares,
			// keyed by item id so duplicates collapse.
			for (IChangeSetHandle changeSet : commit.getCommittedChangeSets()) {
				changeSetsCommitted.put(changeSet.getItemId(), changeSet);
			}
		}
		// Link warnings gathered during mapping are reported here even when no check-in ran.
		if(!linkWarnings.isEmpty()) {
			problemHandler.linkWarnings(linkWarnings.isAnyBroken(),
					linkWarnings.isAnyNonInteroperable(),
					linkWarnings.getShareables(),
					linkWarnings.getTargets(),
					linkWarnings.getDirectoryLinks(),
					linkWarnings.getBroken(),
					linkWarnings.getNonInteroperable());
			linkWarnings = new SymbolicLinkDetails();
		}
	}
	
	/**
	 * Returns a live view of the change sets recorded by the latest share and its
	 * commitNewProjectContents.
	 */
	public Collection<IChangeSetHandle> getCommittedChangeSets() {
		return changeSetsCommitted.values();
	}
	/**
	 * Uploads file content, commits the intermediate folder saves and one save per root in a
	 * single change set, then marks each committed root as shared in its sandbox and updates copy
	 * file area states. Progress split: 50 upload, 1 change set, 4 commit, 35 local updates, 5
	 * workspace component states, 5 configuration states.
	 */
	private Collection<IStatus> commitNewShares(
			IFolderHandle parentFolderForShare, 
			ArrayList<ISaveOp> newFolderChanges,
			Map<UUID, ShareableVersionablePair> changes, 
			IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
		SubMonitor reporter = SubMonitor.convert(progress, 100);
		// Ignore this for now
		boolean isNonAtomicCommitAllowed = true;
		// Collects, per component and versionable, the uploaded content, content type, local hash,
		// size, modification time and any upload failures.
		CheckinUploadData uploadData = new CheckinUploadData();
		List<IStatus> sessionStatuses = upload(changes, uploadData, true, reporter.newChild(50));
		IConfigurationOpFactory opFactory = workspace.configurationOpFactory();
		// Folder saves go first in the op list, so the newly created intermediate folders are
		// committed in the same change set as the roots placed in them.
		ArrayList<ISaveOp> allOps = new ArrayList<ISaveOp>(changes.size() + newFolderChanges.size());
		allOps.addAll(newFolderChanges);
		for (ShareableVersionablePair pair : changes.values()) {
			// A file is saved only when its upload did not fail and content was recorded;
			// otherwise it is left out of the commit, receives no update report and so is not
			// marked as shared locally.
			if (pair.versionable instanceof IFileItem) {
				if (!uploadData.isUploadFailed(component, pair.versionable)) {
					IFileItem file = (IFileItem)pair.versionable;
					FileContent content = uploadData.getContent(component, pair.versionable);
					if (content != null) {
						file.setContent(content);
						String currentContentType = uploadData.getContentType(component, pair.versionable);
						file.setContentType(currentContentType);
						allOps.add(opFactory.save(file));
					}
				} 
			} else {
				// Folders and symbolic links need no uploaded content and are always saved.
				allOps.add(opFactory.save(pair.getVersionable()));
			}
		}
		// Chooses the change set: the one given, else the workspace's current change set for the
		// component, else a newly created one; progress is advanced by one unit in every branch.
		IChangeSetHandle changeSetCommitted = changeSet;
		if (changeSetCommitted == null) {
			// We don't have one, need to create a new one
			changeSetCommitted = workspace.getCurrentChangeSet(component);
			if (changeSetCommitted == null) {
				changeSetCommitted = workspace.createChangeSet(component, Messages.ShareProjects_2, true, reporter.newChild(1));
			} else {
				reporter.worked(1);
			}
		} else {
			reporter.worked(1);
		}
		reporter.setTaskName(Messages.ShareProjects_3);
		IUpdateReport outcome = workspace.commit(changeSetCommitted, allOps, reporter.newChild(4));
		// Recorded so getCommittedChangeSets includes the change set used for the share itself.
		changeSetsCommitted.put(changeSetCommitted.getItemId(), changeSetCommitted);
		// Incidental resolution updates are processed with the direct updates; they have no
		// matching pair and only consume progress.
		Collection<IItemUpdateReport> allUpdates = new ArrayList<IItemUpdateReport>(outcome.updates().size() + outcome.incidentalResolutionUpdates().size());
		allUpdates.addAll(outcome.updates());
		allUpdates.addAll(outcome.incidentalResolutionUpdates());

		int cnt = 0; int total = allUpdates.size();
		ICopyFileAreaManager cfaMgr = ICopyFileAreaManager.instance;
		// Update the cfa time states
		ISyncTime beforeConfigurationState = getConfigurationState(outcome.getComponentStatesBefore());
		ISyncTime configurationState = getConfigurationState(outcome.getComponentStatesAfter());
		ITeamRepository teamRepository = workspace.teamRepository();
		Set<ILocation> cfaRoots = cfasAffected.get(new RepoIdConnectionComponentTriple(teamRepository.getId(), workspace.getContextHandle(), component));
		// Sandbox roots that received a shared item, whose workspace component state is updated
		// after all updates are processed.
		Set<ILocation> cfaRootsOfProjectsBeingShared = new HashSet<ILocation>();
		
		SubMonitor updateProgress = reporter.newChild(35);
		// Two units per update: one for sharing the item locally and one for updating other copy
		// file areas.
		updateProgress.setWorkRemaining(total*2);
		for (IItemUpdateReport current : allUpdates) {
			// Looks up the pair by the committed item's id; the intermediate folders and
			// incidental resolutions have no pair.
			ShareableVersionablePair toUpdate = changes.get(current.getNewCurrentState().getItemId());
			if (toUpdate != null) {
				cfaRootsOfProjectsBeingShared.add(toUpdate.getShareable().getSandbox().getRoot());
				updateProgress.setTaskName(NLS.bind(Messages.ShareProjects_4, cnt, total, toUpdate.getShareable().getLocalPath()));
				IFolderHandle loadRoot = null;
				// Uses the load evaluator of the root's sandbox; when it supports load roots, the
				// versionable's parent folder is recorded as the load root, otherwise the
				// descriptor gets null.
				ILoadEvaluator loadEvaluator = SharingManager.getInstance().getLoadEvaluators(Collections.singletonList(toUpdate.shareable.getSandbox())).values().iterator().next();
				if (loadEvaluator.getSupportedValidations().contains(ILoadEvaluator.LoadValidations.USES_LOAD_ROOT)) {
					loadRoot = toUpdate.versionable.getParent();
				}
				SharingDescriptor descriptor = SharingDescriptor.create(workspace, component, current.getNewCurrentState(), loadRoot, clientData, configurationState);
				FileItemInfo info = null;
				// True when the remote name differs from the local name, e.g. local folder "proj"
				// shared under remote name "proj2".
				boolean loadedWithAlternativeName = !toUpdate.versionable.getName().equals(toUpdate.shareable.getLocalPath().getName());
				if (current.getNewCurrentState() instanceof IFolderHandle) {
					info = new FileItemInfo((IFolderHandle)current.getNewCurrentState(), toUpdate.versionable.getParent(), toUpdate.versionable.getName(), loadedWithAlternativeName);
				} else if (current.getNewCurrentState() instanceof ISymbolicLinkHandle) {
					ISymbolicLink link = (ISymbolicLink) toUpdate.versionable;
					String target = link.getTarget();
					// Convert to local form
					target = ((Shareable)toUpdate.getShareable()).getFileStorage().convertTargetIntoLocalForm(target);
					// keep target in repository form as well as the local form
					FileItemInfoProxy proxy = new FileItemInfoProxy(current.getNewCurrentState(), toUpdate.versionable.getParent(), toUpdate.versionable.getName(), loadedWithAlternativeName);
					proxy.setTarget(((Shareable)toUpdate.getShareable()).getFileStorage().getModificationStamp(), link.getTarget(), target, link.isDirectoryLink());
					info = proxy.getFileItemInfo();
				} else {
					// For files, info is only built when the upload recorded a local content size;
					// without it info stays null and the item is not marked shared locally.
					FileItemInfoProxy proxy = new FileItemInfoProxy(current.getNewCurrentState(), toUpdate.versionable.getParent(), toUpdate.versionable.getName(), loadedWithAlternativeName);
					Long contentSize = uploadData.getLocalContentSize(component, toUpdate.versionable);
					if (contentSize != null) {
						ContentHash hash = uploadData.getLocalHashCode(component, toUpdate.versionable);
						long contentLength = contentSize;
						Long modTime = uploadData.getModTime(component, toUpdate.versionable);
						FileContent contentUploaded = uploadData.getContent(component, toUpdate.versionable);
						proxy.setContentInfo(modTime, hash, contentLength, contentUploaded);
						proxy.setContentType(uploadData.getContentType(component, toUpdate.versionable));
						info = proxy.getFileItemInfo();
					}
				}

				// Marks the local item as shared with the committed state; when info is null only
				// the progress unit is consumed.
				if (info != null) {
					((Shareable)toUpdate.getShareable()).share(descriptor, info, new MetadataProperties(toUpdate.versionable.getUserProperties()), overwrite, true, updateProgress.newChild(1));
				} else {
					updateProgress.worked(1);
				}
				// Two units per affected copy file area: one to look up its share and one to mark
				// it.
				SubMonitor subSubProgress = updateProgress.newChild(1);
				subSubProgress.setWorkRemaining(cfaRoots.size()*2);
				// Remember to do this for the cfa that has not already been loaded
				for (ILocation cfaRoot : cfaRoots) {
					// The sandbox holding this root is skipped because it was just updated by
					// Shareable.share.
					if (!cfaRoot.equals(toUpdate.getShareable().getSandbox().getRoot())) {
						ICopyFileArea cfa = cfaMgr.getExistingCopyFileArea(cfaRoot);
						
						// Another copy file area that holds a share of this component at
						// parentFolder has that share's configuration state set to unknown.
						IShare share = cfa.getShare(workspace.getContextHandle(), component, parentFolder, subSubProgress.newChild(1));
						if (share != null) {
							cfa.setUnknownConfigurationState(workspace.getContextHandle(), component, share.getPath(), subSubProgress.newChild(1));
						} else {
							subSubProgress.worked(1);
						}
					} else {
						subSubProgress.worked(2);
					}
				}
			} else {
				// Could be an incidental resolution or a root folder
				// We don't need to set anything in this case
				updateProgress.worked(2);
			}
			cnt++;
		}
		// Update the workspace component states of the cfas.
		long workspaceComponentState = getWorkspaceComponentState(outcome.getComponentStatesAfter());
		SubMonitor stateProgress = reporter.newChild(5);
		stateProgress.setWorkRemaining(cfaRootsOfProjectsBeingShared.size());
		for (ILocation cfaRoot : cfaRootsOfProjectsBeingShared) {
			updateWorkspaceComponentState(cfaRoot, workspaceComponentState, stateProgress.newChild(1));
		}
		SubMonitor cfaStateProgress = reporter.newChild(5);
		cfaStateProgress.setWorkRemaining(cfaRoots.size());
		// Every affected copy file area, including those holding shared roots, gets the
		// component's before and after configuration times.
		for (ILocation cfaRoot : cfaRoots) {
			ICopyFileArea cfa = cfaMgr.getExistingCopyFileArea(cfaRoot);
			cfa.setConfigurationState(workspace.getResolvedWorkspace(), component, beforeConfigurationState, configurationState, cfaStateProgress.newChild(1));
		}
		// Upload failures and conversion statuses are gathered after the commit has already
		// happened; a status of CANCEL severity turns the whole set into an exception, otherwise
		// they are returned for the caller to report.
		Collection<IStatus> toReport = new ArrayList<IStatus>();
		toReport.addAll(Arrays.asList(uploadData.getUploadFailureStatuses()));
		toReport.addAll(sessionStatuses);
		for (IStatus status : toReport) {
			if (status.getSeverity() == IStatus.CANCEL) {
				RepositoryUtils.throwAppropriateException(Messages.ShareVersionables_0, toReport.toArray(new IStatus[toReport.size()]));
			}
		}
		return toReport;
	}

	/**
	 * Finds the loaded configuration for this workspace and component in the sandbox at cfaRoot
	 * and writes the new workspace component state into its metadata; when the component is not
	 * loaded there, only progress and a trace message are produced. Progress is split 50 for
	 * reading configurations and 50 for the update.
	 */
	private void updateWorkspaceComponentState(ILocation cfaRoot,
			long wcState,
			IProgressMonitor monitor)
	throws FileSystemException {
		this.traceIfEnabled("ShareVersionables#updateWorkspaceComponentState: Start.");
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		this.traceIfEnabled(NLS.bind("ShareVersionables#updateWorkspaceComponentState: Processing the sandbox at location: \"{0}\".", cfaRoot));

		this.traceIfEnabled("ShareVersionables#updateWorkspaceComponentState: Fetching all the loaded configuration descriptors for the sandbox.");
		Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations =
			SharingManager.getInstance().allLoadedConfigurations(cfaRoot, progress.newChild(50));

		this.traceIfEnabled(NLS.bind("ShareVersionables#updateWorkspaceComponentState: Retrieving the loaded configuration descriptor for the component \"{0}\".", this.component.getName()));
		LoadedConfigurationDescriptor loadedComponentConfiguration =
			CopyFileAreaUtil.getFilteredLoadedConfigurationForComponent(
					this.workspace.getContextHandle().getItemId(),
					this.component.getItemId(),
					loadedComponentConfigurations);

		if (loadedComponentConfiguration != null) {
			this.traceIfEnabled("ShareVersionables#updateWorkspaceComponentState: Invoking CopyFileAreaUtil#updateWorkspaceComponentState().");
			CopyFileAreaUtil.updateWorkspaceComponentState(
					cfaRoot, 
					wcState, 
					false, 
					loadedComponentConfiguration,
					this.traceLog,
					progress.newChild(50));
		} else {
			this.traceIfEnabled(NLS.bind("ShareVersionables#updateWorkspaceComponentState: The component \"{0}\" is not loaded, hence we do not update it's workspace component state in the metadata.", this.component.getName()));
			progress.worked(50);
		}

		this.traceIfEnabled("ShareVersionables#updateWorkspaceComponentState: End.");
	}

	/**
	 * Returns the configuration time of the first summary for this component, or null when no
	 * summary matches.
	 */
	private ISyncTime getConfigurationState(
			Collection<IComponentStateSummary> configurationStates) {
		ISyncTime configurationState = null;
		for (IComponentStateSummary summary : configurationStates) {
			if (summary.getComponent().sameItemId(component)) {
				configurationState = summary.getConfigurationTime();
				break;
			}
		}
		return configurationState;
	}

	/**
	 * Returns the workspace component state of the first summary for this component, or -1 when
	 * none matches.
	 */
	private long getWorkspaceComponentState(
		Collection<IComponentStateSummary> configurationStates){

		long wcState = -1;
		for (IComponentStateSummary summary : configurationStates) {
			if (summary.getComponent().sameItemId(component)) {
				wcState = summary.getWorkspaceComponentState();
				break;
			}
		}
		return wcState;
	}

	/**
	 * Creates one new folder, file item or symbolic link per share root, named by its remote name
	 * and parented to rootFolder, keyed by the new item's id; roots of any other resource type are
	 * skipped. Two progress units are allotted per root.
	 */
	private Map<UUID, ShareableVersionablePair> mapShareablesToVersionablesToBeCommitted(
			IFolderHandle rootFolder, String componentName, IProgressMonitor reporter) throws FileSystemException,
			TeamRepositoryException {
		int numShareRoots = shareables.size();
		SubMonitor shareProgress = SubMonitor.convert(reporter, numShareRoots*2);
		Map<UUID, ShareableVersionablePair> changes = new HashMap<UUID, ShareableVersionablePair>();
		try {
			int processed = 0;
			// Create tasks needed locally to share
			for (Map.Entry<String,IShareable> entry : shareables.entrySet()) {
				IShareable shareable = entry.getValue();
				String remoteName = entry.getKey();
				// Looked up by the root's full path; null means no extra properties are applied.
				ShareProperties shareProperties = properties.get(shareable.getFullPath());
				// Checked once per root so cancelling stops mapping before the next root; the
				// finally block still completes the progress.
				if (shareProgress.isCanceled()) {
					throw new OperationCanceledException();
				}
				shareProgress.setTaskName(NLS.bind(Messages.ShareProjects_5, shareable.getLocalPath().toString(), ++processed, numShareRoots));
				ResourceType type = shareable.getResourceType(shareProgress.newChild(1));
				if (type == ResourceType.FOLDER) {
					IFolder folder = (IFolder) IFolder.ITEM_TYPE.createItem();
					// The item id exists as soon as createItem returns, so the pair is keyed
					// before name and parent are set.
					changes.put(folder.getItemId(), new ShareableVersionablePair(shareable, folder));
					folder.setName(remoteName);
					// This should be the folder computed earlier
					folder.setParent(rootFolder);
					if (shareProperties != null) {
						shareProperties.update(folder);
					}
					shareProgress.worked(1);
				} else if (type == ResourceType.FILE) {
					IFileItem file = (IFileItem) IFileItem.ITEM_TYPE.createItem();
					ShareableVersionablePair pair = new ShareableVersionablePair(shareable, file);
					changes.put(file.getItemId(), pair);
					file.setName(remoteName);
					file.setParent(rootFolder);
					// Compute executable from disk
					IFileStorage storage = ((Shareable)shareable).getFileStorage();
					// Executable bit and file timestamp are read from local storage so the
					// repository item matches the disk.
					boolean isExecutable = storage.isExecutable(shareProgress.newChild(1));
					file.setExecutable(isExecutable);
					long localTimeStamp = storage.getLocalTimeStamp();
					// A negative local timestamp is replaced by the current time, e.g. -1 becomes
					// the moment of sharing.
					if (localTimeStamp < 0) {
						localTimeStamp = System.currentTimeMillis();
					}
					file.setFileTimestamp(new java.util.Date(localTimeStamp));
					if (shareProperties != null) {
						shareProperties.update(file);
					}
				} else if (type == ResourceType.SYMBOLIC_LINK) {
					ISymbolicLink link = (ISymbolicLink) ISymbolicLink.ITEM_TYPE.createItem();
					changes.put(link.getItemId(), new ShareableVersionablePair(shareable, link));
					link.setName(remoteName);
					link.setParent(rootFolder);
					// Grab information from the disk to create the matching link in the repository
					IFileStorage storage = ((Shareable)shareable).getFileStorage();
					LinkInfo diskLinkInfo = storage.getLinkInfo(shareProgress.newChild(1));
					String target = diskLinkInfo.getTarget();
					boolean isDirectoryLink = diskLinkInfo.getType() == LinkType.DIRECTORY;
					link.setTarget(target);
					link.setIsDirectoryLink(isDirectoryLink);
					// Each link's target, directory flag and whether it is broken or
					// non-interoperable are queued for reporting in commitNewProjectContents.
					linkWarnings.push(shareable,
							target,
							isDirectoryLink,
							storage.isBrokenLink(shareProgress.newChild(1)),
							!storage.isInteroperableLink(diskLinkInfo, isDirectoryLink, shareProgress.newChild(1)));
					link.setLinkTimestamp(new java.util.Date(storage.getLocalTimeStamp()));
					if (shareProperties != null) {
						shareProperties.update(link);
					}
				}
			}
		} finally {
			shareProgress.done();
		}
		return changes;
	}
	
	/**
	 * Uploads content for every file item among the changes through one content session, resolves
	 * upload dilemmas, then converts files that need it, returning collected statuses. Progress:
	 * 40 to create the session, 20 for dilemma handling, 4 for conversions.
	 */
	private List<IStatus> upload(
			Map<UUID, ShareableVersionablePair> changes,
			CheckinUploadData uploadData, 
			boolean isNonAtomicCommitAllowed, 
			IProgressMonitor progress)
					throws TeamRepositoryException {
				SubMonitor mon = SubMonitor.convert(progress, 100);
				CancellationMonitor cMon = new CancellationMonitor(mon);

				List<IStatus> sessionStatuses = new ArrayList<IStatus>();

				if (!changes.isEmpty()) {
					// Upload the contents of the file.
					List<ShareableVersionablePair> uploads = new ArrayList<ShareableVersionablePair>();
					for (ShareableVersionablePair pair : changes.values()) {
						// Only file items carry content; folders and links are skipped and, with
						// no files, no session is created.
						if (pair.versionable instanceof IFileItemHandle) {
							uploads.add(pair);
						}
					}

					if (!uploads.isEmpty()) {
						// The session is created for exactly the number of files being uploaded.
						IFileContentManagerSession session = FileSystemCore.getContentManager(workspace.teamRepository()).createSession(
								NLS.bind(Messages.ShareVersionables_1, workspace.getName()),
								true,
								uploads.size(),
								mon.newChild(40));

						// Present the files to be transferred
						for (ShareableVersionablePair pair : uploads) {
							if (pair.versionable instanceof IFileItemHandle) {
								ShareProperties shareProperties = properties.get(pair.shareable.getFullPath());
								// The handler records content, hashes and failures into
								// uploadData; share properties may adjust it before the upload
								// starts.
								ShareUploadHandler uh = new ShareUploadHandler(pair.shareable, workspace, component, pair.versionable, false, uploadData, cMon);
								if (shareProperties != null) {
									shareProperties.update(pair.shareable, uh);
								}
								try {
									// Failures are caught per file so the remaining files still
									// get uploaded.
									session.storeContent(uh);
								} catch (TeamRepositoryException e) {
									// A problem was encountered.  This should be in the upload data
								}
							}
						}

						// Join ou the transfer to complete.
						session.join();
						
						// Runs after the join so all first-pass failures and session errors are
						// known.
						doDilemmaHandling(workspace, isNonAtomicCommitAllowed, session, sessionStatuses, uploadData, mon.newChild(20));

						// Clears the pending conversions so each file is converted once;
						// backupShed is given to each convert call.
						Collection<CheckinUploadHandler> filesNeedingConversion = uploadData.clearFilesNeedingConversion();
						//if needs conversion
						SubMonitor subProgress = mon.newChild(4);
						subProgress.setWorkRemaining(filesNeedingConversion.size());
						
						for(UploadHandler uh: filesNeedingConversion){
							try{
								uh.convert(backupShed, subProgress.newChild(1));
							} catch(FileSystemException e){
								// commitNewShares always passes true, so conversion failures are
								// collected as statuses rather than thrown.
								if(isNonAtomicCommitAllowed){
									sessionStatuses.add(FileSystemStatusUtil.getStatusFor(e));
								} else {
									throw e;
								}
							}
						}
					}
				}

				return sessionStatuses;

			}
	/**
	 * Repeatedly checks accumulated errors, asks the problem handler how to react to line
	 * delimiter and encoding failures, and retries the affected uploads in a new session, looping
	 * while a pass re-uploaded content. A first pass that retries two files leads to a second pass
	 * that checks their results.
	 */
	private void doDilemmaHandling(IWorkspaceConnection workspace,
			boolean isNonAtomicCommitAllowed,
			IFileContentManagerSession session, List<IStatus> sessionStatuses,
			CheckinUploadData uploadData, SubMonitor mon) throws FileSystemException,
			TeamRepositoryException {
		int paranoiaCount = 0;
		boolean moreContentUploaded = false;
		do {
			moreContentUploaded = false;
			IStatus[] uploadFailureStatuses = uploadData.getUploadFailureStatuses();
			IStatus[] statuses = session.getErrorStatus();
			// Concatenates session statuses, upload failure statuses and session errors in that
			// order; e.g. 1, 2 and 0 entries give a 3-element array with the upload failures at
			// indices 1 and 2.
			IStatus[] allErrors = new IStatus[sessionStatuses.size() + uploadFailureStatuses.length + statuses.length];
			allErrors = sessionStatuses.toArray(allErrors);
			System.arraycopy(uploadFailureStatuses, 0, allErrors, sessionStatuses.size(), uploadFailureStatuses.length);
			System.arraycopy(statuses, 0, allErrors, sessionStatuses.size() + uploadFailureStatuses.length, statuses.length);
			// In non-atomic mode only a CANCEL status aborts; otherwise any error at all throws.
			if (isNonAtomicCommitAllowed) {
				// Rollback if the WHOLE UPLOAD was cancelled, not just one
				// failure
				checkCancellationStatus(allErrors);
			} else {
				if (allErrors.length > 0) {
					RepositoryUtils.throwAppropriateException(Messages.NewCheckInOperation_4, allErrors);
				}
			}

			// Cleared so the finally block below only joins a retry session started in this pass.
			session = null;
			// Failures are removed from uploadData here, so each is handled once unless a retry
			// records it again.
			Collection<LineDelimiterUploadFailure> lineDelimiterFailures = uploadData.clearLineDelimiterFailures();
			Collection<EncodingUploadFailure> encodingFailures = uploadData.clearEncodingFailures();

			if (!lineDelimiterFailures.isEmpty() || !encodingFailures.isEmpty()) {
				// 100 is SOOOO arbitrary, but this is our estimation of how much work retrying the upload failures is
				mon.setWorkRemaining(100);
				// The retry session is sized to the total number of line delimiter and encoding
				// failures.
				session = FileSystemCore.getContentManager(workspace.teamRepository()).createSession(
						NLS.bind(Messages.NewCheckInOperation_3, workspace.getName()), true, lineDelimiterFailures.size()
						+ encodingFailures.size(), mon.newChild(40));
				try {
					if (!lineDelimiterFailures.isEmpty()) {
						int reaction = problemHandler.lineDelimiterErrors(lineDelimiterFailures, mon.newChild(1));
						// A reaction of 1 cancels the operation; 3 in non-atomic mode marks the
						// failures and drops them from the transfer count; 0 re-uploads each
						// non-skipped failure; 100 drops the transfers and removes their share
						// roots; anything else marks all failures and throws.
						if (reaction == 1) {
							throw new OperationCanceledException();
						} else if (reaction == 3 && isNonAtomicCommitAllowed) {
							// The user wants to not change the line delimiters
							// but continue on with the commit.
							for (LineDelimiterUploadFailure failure : lineDelimiterFailures) {
								uploadData.uploadFailure(failure);
							}
							// Skip the files that need correction...
							session.decrementTransferCount(lineDelimiterFailures.size());
						} else if (reaction == 0) {
							mon.setWorkRemaining(100);
							for (LineDelimiterUploadFailure failure : lineDelimiterFailures) {
								if (failure.isSkipFailure()) {
									uploadData.uploadFailure(failure);
									session.decrementTransferCount(1);
								} else {
									try {
										session.storeContent(failure.getUploadHandler());
										moreContentUploaded = true;
									} catch (TeamRepositoryException e) {
										// A problem was encountered. This
										// should
										// be in the upload data
									}
								}
							}
						} else if (reaction == 100) {
							// Skip the failed files and drop their projects from this share
							session.decrementTransferCount(lineDelimiterFailures.size());
							Iterator<LineDelimiterUploadFailure> iter = lineDelimiterFailures.iterator();
							while (iter.hasNext()) {
								// Removes the whole share root from shareables, not only the file
								// that failed.
								removeProject(iter.next().getShareable());
							}
						} else {
							// Make sure all files are marked as failure
							for (LineDelimiterUploadFailure failure : lineDelimiterFailures) {
								uploadData.uploadFailure(failure);
							}
							for (EncodingUploadFailure failure : encodingFailures) {
								uploadData.uploadFailure(failure);
							}
							uploadFailureStatuses = uploadData.getUploadFailureStatuses();
							RepositoryUtils.throwAppropriateException(Messages.NewCheckInOperation_4, uploadFailureStatuses);
						}
					}

					if (!encodingFailures.isEmpty()) {
						int reaction = problemHandler.encodingErrors(encodingFailures, mon.newChild(1));
						if (reaction == 1) {
							throw new OperationCanceledException();
						} else if (reaction == 3 && isNonAtomicCommitAllowed) {
							// The user wants to not change the encodings
							// but continue on with the commit.
							for (EncodingUploadFailure failure : encodingFailures) {
								//fail the files with encoding errors
								uploadData.uploadFailure(failure);
							}
							// Skip the files that need correction...
							session.decrementTransferCount(encodingFailures.size());
						} else if (reaction == 0) {
							mon.setWorkRemaining(100);
							if (!isNonAtomicCommitAllowed) {
								// Make sure all files are marked as failure
								for (EncodingUploadFailure failure : encodingFailures) {
									// In atomic mode, failures that do not ignore encoding and
									// whose encoding equals their alternative are marked failed
									// before the exception is thrown.
									if (!failure.isIgnoreEncoding() && failure.getEncoding().equals(failure.getAlternativeEncoding())) {
										//failed uploaded
										uploadData.uploadFailure(failure);
									}
								}
								uploadFailureStatuses = uploadData.getUploadFailureStatuses();
								RepositoryUtils.throwAppropriateException(Messages.NewCheckInOperation_4, uploadFailureStatuses);
							}
							for (EncodingUploadFailure failure : encodingFailures) {
								// Skipped failures are marked failed and removed from the transfer
								// count; the rest are retried through their own upload handlers.
								if (failure.isSkipFailure()) {
									uploadData.uploadFailure(failure);
									session.decrementTransferCount(1);
								} else {
									try {
										session.storeContent(failure.getUploadHandler());
										moreContentUploaded = true;
									} catch (TeamRepositoryException e) {
										// A problem was encountered. This
										// should
										// be in the upload data
									}
								}
							}
						} else {
							// Make sure all files are marked as failure
							for (EncodingUploadFailure failure : encodingFailures) {
								uploadData.uploadFailure(failure);
							}
							uploadFailureStatuses = uploadData.getUploadFailureStatuses();
							RepositoryUtils.throwAppropriateException(Messages.NewCheckInOperation_4, uploadFailureStatuses);
						}
					}
				
				} finally {
					// Joins only when a retry session exists and content was stored into it, so
					// the next pass sees its results.
					if (session != null) {
						if(moreContentUploaded){
							session.join();
						}
					}
				}
			}
			// Guard against retrying the upload forever
			if (++paranoiaCount >= 500) {
				// Make sure all files are marked as failure
				for (LineDelimiterUploadFailure failure : lineDelimiterFailures) {
					uploadData.uploadFailure(failure);
				}
				for (EncodingUploadFailure failure : encodingFailures) {
					uploadData.uploadFailure(failure);
				}
				uploadFailureStatuses = uploadData.getUploadFailureStatuses();
				RepositoryUtils.throwAppropriateException(Messages.NewCheckInOperation_4, uploadFailureStatuses);
			}
		} while (moreContentUploaded && paranoiaCount < 500);
	}

	/**
	 * Throws OperationCanceledException when any status has CANCEL severity; other failures are
	 * left for the caller.
	 */
	private void checkCancellationStatus(IStatus[] errorStatus) {
		for(IStatus status: errorStatus){
			if(status.matches(IStatus.CANCEL)){
				throw new OperationCanceledException();
			}
		}
	}

	/**
	 * Removes the first entry whose value equals the given root; a root that is not registered
	 * leaves the map unchanged.
	 */
	public void removeProject(IShareable shareRootToRemove) {
		String remoteName = null;
		for (Map.Entry<String,IShareable> entry : shareables.entrySet()) {
			IShareable shareable = entry.getValue();
			if (shareable.equals(shareRootToRemove)) {
				remoteName = entry.getKey();
				break;
			}
		}
		if (remoteName != null) {
			shareables.remove(remoteName);
		}
	}
	/**
	 * Records, for each share root, existing shares of this component at parentFolder in its
	 * sandbox's copy file area. A sandbox without such a share is remembered and skipped for later
	 * roots; where a share exists and the area has item info for parentFolder, one ShareOverlap
	 * per root is created on first need and the share is added to it.
	 */
	public void determineOverlaps(HashMap<IShareable,ShareOverlap> overlaps, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, shareables.size());
		Set<ISandbox> goodSandbox = new HashSet<ISandbox>();
		for (IShareable shareable : shareables.values()) {
			ISandbox sandbox = shareable.getSandbox();
			if (!goodSandbox.contains(sandbox)) {
				ICopyFileArea cfa = ICopyFileAreaManager.instance.getCopyFileAreaForPath(sandbox.getRoot());
				IShare share = cfa.getShare(workspace.getContextHandle(), component, parentFolder, progress.newChild(1));
				if (share == null) {
					// No overlaps here
					goodSandbox.add(sandbox);
				} else {
					// We don't have to worry about shares that aren't in this folder
					if (cfa.getItemInfo(parentFolder, component, workspace.getContextHandle(), false) != null) {
						ShareOverlap overlap = overlaps.get(shareable);
						if (overlap == null) {
							overlap = new ShareOverlap(workspace, component, shareable);
							overlaps.put(shareable, overlap);
						}
						overlap.addShareOverlap(share);
					}
				}
			}
		}
	}
}
