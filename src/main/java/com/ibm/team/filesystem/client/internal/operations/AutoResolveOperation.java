/*
 * Resolves registered SCM conflicts automatically inside the local sandboxes that load the
 * affected items, or on the server when no sandbox loads them. autoResolveConflict is called
 * first, once per logical change. It sorts each request into one of three maps: evil-twin folder
 * conflicts, content conflicts and structurally auto-mergeable changes, each keyed by the item id
 * of its context handle. execute then takes a workspace write lock, the file system lock and an
 * exclusive copy-file-area lock, in that order, and releases them in reverse. Inside the locks it
 * runs the evil-twin merges, then the apply-accepted merges, then the content merges. Each merge
 * path ends in mark-as-merged or commit operations, and the number of resolved changes builds up
 * in conflictsResolvedCount.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IApplyAcceptedOperation;
import com.ibm.team.filesystem.client.IFileContentManagerSession;
import com.ibm.team.filesystem.client.IMarkAsMergedOperation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.LinkInfo;
import com.ibm.team.filesystem.client.internal.LinkType;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Sandbox;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.checkin.ChangeSetChooser;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.ApplyAcceptedDilemmaHandler;
import com.ibm.team.filesystem.client.operations.AutoResolveConflictsDilemmaHandler;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ChangePropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IAutoResolveConflictsOperation;
import com.ibm.team.filesystem.client.operations.IChangePropertiesOperation;
import com.ibm.team.filesystem.client.operations.IChangePropertiesRequest;
import com.ibm.team.filesystem.client.operations.IFailedAutoResolveRequest;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.MarkAsMergedDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.linktypes.client.ILinkTypeClientLibrary;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.ConnectionDescriptor;
import com.ibm.team.scm.client.internal.WorkspaceManager;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.ProducesOrphansInConfigurationException;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.gc.ExternalLink;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.gc.ExternalLinksVisitor;
import com.ibm.team.scm.common.internal.gc.LinkDiffReport;
import com.ibm.team.scm.common.internal.gc.LinkUtils;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.links.LinkTypeIdentifier;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The three request maps and the workspace map are filled only by autoResolveConflict, and execute
 * does not clear them. The non-atomic commit settings are read each time a mark-as-merged
 * operation is built during execute, so they must be set before the operation runs.
 */
public class AutoResolveOperation extends FileSystemOperation implements IAutoResolveConflictsOperation {

	/**
	 * Records, for one conflict in one sandbox, which aspects of the merge have succeeded. Every
	 * flag starts false and is set by the content merge pass or by a later retry; isMerged then
	 * decides whether the conflict can be marked as merged.
	 */
	public final class AutoResolveState {
		boolean executableMerged;
		boolean propertiesMerged;
		boolean userPropertiesMerged;
		boolean externalDataMerged;
		boolean contentMerged;
		boolean addMerged;
		ResourceType mergeType;

		/**
		 * The handle's class picks the merge type: file handles give FILE and folder handles give
		 * FOLDER. Any other handle, including null because instanceof fails on null, is treated as
		 * a symbolic link.
		 */
		public AutoResolveState(IVersionableHandle type) {
			if (type instanceof IFileItemHandle) {
				mergeType = ResourceType.FILE;
			} else if (type instanceof IFolderHandle) {
				mergeType = ResourceType.FOLDER;
			} else {
				mergeType = ResourceType.SYMBOLIC_LINK;
			}
		}

		/**
		 * A file needs all six flags set, a symbolic link needs user properties, content and add,
		 * and a folder needs only user properties and add. For example, a folder with
		 * userPropertiesMerged and addMerged set counts as merged even though contentMerged is
		 * still false.
		 */
		boolean isMerged() {
			if (mergeType == ResourceType.FILE) {
				if (executableMerged && propertiesMerged && contentMerged && addMerged && userPropertiesMerged
						&& externalDataMerged) {
					return true;
				} else {
					return false;
				}
			} else if (mergeType == ResourceType.SYMBOLIC_LINK) {
				if (userPropertiesMerged && contentMerged && addMerged) {
					return true;
				} else {
					return false;
				}
			} else if (mergeType == ResourceType.FOLDER) {
				if (userPropertiesMerged && addMerged) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Unit of work for one logical change. It holds the item conflict report whose states drive
	 * the merge, the logical conflict report used for grouping and dependency walks, and a
	 * ConfigurationFacade. That facade is both the key for finding sandboxes and the set member
	 * that execute locks.
	 */
	public final class AutoResolveRequest {
		private final IItemConflictReport conflict;
		private final ILogicalChange logicalChange;
		private final ILogicalConflictReport conflictReport;
		private IWorkspaceConnection connection;
		private final ConfigurationFacade configurationDescriptor;
		/**
		 * Cache for computeFlattenedDependencies; it stays null until the first call and is then
		 * reused for the lifetime of the request.
		 */
		private List<ILogicalChange> dependencyTree = null;

		public AutoResolveRequest(IWorkspaceConnection workspaceConnection, ILogicalConflictReport conflictReport,
				ILogicalChange logicalChange, IItemConflictReport conflict) {
			super();
			this.conflict = conflict;
			this.logicalChange = logicalChange;
			this.conflictReport = conflictReport;
			this.connection = workspaceConnection;

			// The facade is built from the change's component, so logicalChange must be non-null
			// here; autoResolveConflict rejects a null change before it creates a request.
			this.configurationDescriptor = new ConfigurationFacade(workspaceConnection, logicalChange.component());
		}

		public ILogicalChange getLogicalChange() {
			return logicalChange;
		}

		public ConfigurationFacade getAffectedConfiguation() {
			return configurationDescriptor;
		}

		/**
		 * The three state accessors delegate to the item conflict report, and any of them may
		 * return null. Callers check the ancestor and proposed states for null before fetching
		 * them, and fetch the selected state only for same-folder add-add conflicts.
		 */
		public IVersionableHandle getProposedContributorState() {
			return conflict.getProposedContributorState();
		}

		public IVersionableHandle getCommonAncestorState() {
			return conflict.getCommonAncestorState();
		}

		public IVersionableHandle getSelectedContributorState() {
			return conflict.getSelectedContributorState();
		}

		/**
		 * Returns true only for a kind 1 change whose conflict type is 1 or 9. A null change, any
		 * other kind and any other conflict type all give false.
		 */
		public boolean isContentConflict() {
			// Kind 1 is a logical conflict
			if (logicalChange != null && logicalChange.kind() == 1) {
				ILogicalConflict logicalConflict = (ILogicalConflict) logicalChange;
				int conflictType = logicalConflict.conflictType();
				if (conflictType == 1 || conflictType == 9) {
					return true;
				}
			} else {
				return false;
			}
			return false;
		}

		/**
		 * Only kind 2 changes are routed to the apply-accepted path in performStructuralAutoMerge.
		 */
		public boolean isAutoMergeable() {
			if (logicalChange != null && logicalChange.kind() == 2) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Walks the dependency graph of this change breadth-first through getDependentChanges,
		 * keeping each item once and leaving out the root's own item. For example, root A depends
		 * on B and C, and B depends on C and A: the queue goes B,C then C,C,A. B and C are added,
		 * the second C is skipped as seen, and A is marked seen but not added, so the result is
		 * [B, C].
		 */
		public List<ILogicalChange> computeFlattenedDependencies() {
			if (dependencyTree == null) {
				ArrayList<ILogicalChange> toReturn = new ArrayList<ILogicalChange>();
				LinkedList<ILogicalChange> depsToProcess = new LinkedList<ILogicalChange>();
				HashSet<UUID> seenUuids = new HashSet<UUID>();
				depsToProcess.addAll(conflictReport.getDependentChanges(logicalChange));
				// An item can be queued twice before it is first processed, as C is in the
				// example, so the seen check is repeated when each entry is dequeued.
				while (depsToProcess.size() > 0) {
					ILogicalChange current = depsToProcess.removeFirst();
					if (seenUuids.contains(current.item().getItemId()))
						continue;

					// The root item is not in the seen set at the start, so if it reappears as a
					// dependent it is expanded once more but never added to the result.
					if (!logicalChange.item().sameItemId(current.item())) {
						toReturn.add(current);
					}
					seenUuids.add(current.item().getItemId());
					List<ILogicalChange> deps = conflictReport.getDependentChanges(current);
					toReturn.ensureCapacity(toReturn.size() + deps.size());
					for (ILogicalChange change : deps) {
						if (seenUuids.contains(change.item().getItemId()))
							continue;
						depsToProcess.add(change);
					}
				}
				// The cached list itself is returned to every caller, so changing it would change
				// what later calls return.
				dependencyTree = toReturn;
			}
			return dependencyTree;
		}

		public ILogicalConflictReport getLogicalConflictReport() {
			return conflictReport;
		}
	}

	/**
	 * Never null: the constructor falls back to the default handler when none is given, and the
	 * sub-handlers below are pulled from it the same way.
	 */
	private final AutoResolveConflictsDilemmaHandler problemHandler;

	private ApplyAcceptedDilemmaHandler applyAcceptedDilemmaHandler;
	private MarkAsMergedDilemmaHandler markAsMergedDilemmaHandler;
	private OutOfSyncDilemmaHandler outOfSyncDilemmaHandler;
	/**
	 * Counts conflicts that autoResolveConflict found already gone from the update report, plus
	 * every resolution reported by execute.
	 */
	private int conflictsResolvedCount;
	/**
	 * A single backup area shared by every content merge in this operation, built from the problem
	 * handler's backup handler.
	 */
	private Shed shed;
	/**
	 * Resolved workspace item id to connection; when a connection is registered again for the same
	 * workspace, the newer one replaces the older. The perform methods look these entries up with
	 * the request-map keys, so each context handle's item id must match a registered workspace id.
	 */
	private final HashMap<UUID, IWorkspaceConnection> workspaces = new HashMap<UUID, IWorkspaceConnection>();
	/**
	 * Keyed by the item id of the request's context handle; each list keeps requests in the order
	 * they were registered.
	 */
	private final HashMap<UUID, List<AutoResolveRequest>> contentConflicts;
	private final HashMap<UUID, List<AutoResolveRequest>> autoMergeableConflicts;
	private final HashMap<UUID, List<AutoResolveRequest>> evilTwinConflicts;

	/**
	 * These two values are copied onto every mark-as-merged operation that the content paths
	 * create. By default non-atomic commit is on, with an upload limit of 200.
	 */
	private boolean nonAtomicCommitIsAnOption = true;
	private int nonAtomicCommitFileUploadLimit = 200;
	/**
	 * Used only by chooseEvilTwinWinner, to obtain the repository named by an incoming
	 * collaboration descriptor's URI and id.
	 */
	private final IRepositoryResolver resolver;

	public AutoResolveOperation(AutoResolveConflictsDilemmaHandler dilemmaHandler, IRepositoryResolver resolver) {
		// A null handler is swapped for the default both here and for problemHandler, so the
		// superclass and this class see the same handler.
		super(dilemmaHandler == null ? AutoResolveConflictsDilemmaHandler.getDefault() : dilemmaHandler);
		this.resolver = resolver;
		if (dilemmaHandler == null) {
			problemHandler = AutoResolveConflictsDilemmaHandler.getDefault();
		} else {
			problemHandler = dilemmaHandler;
		}
		// Each sub-handler falls back to its own default when the problem handler supplies none,
		// so the merge paths never need a null check.
		applyAcceptedDilemmaHandler = problemHandler.getApplyAcceptedDilemmaHandler();
		if (applyAcceptedDilemmaHandler == null)
			applyAcceptedDilemmaHandler = ApplyAcceptedDilemmaHandler.getTypedDefault();

		markAsMergedDilemmaHandler = problemHandler.getMarkAsMergedDilemmaHandler();
		if (markAsMergedDilemmaHandler == null)
			markAsMergedDilemmaHandler = MarkAsMergedDilemmaHandler.getDefault();
		outOfSyncDilemmaHandler = problemHandler.getOutOfSyncDilemmaHandler();
		if (outOfSyncDilemmaHandler == null)
			outOfSyncDilemmaHandler = OutOfSyncDilemmaHandler.getDefault();
		contentConflicts = new HashMap<UUID, List<AutoResolveRequest>>();
		autoMergeableConflicts = new HashMap<UUID, List<AutoResolveRequest>>();
		evilTwinConflicts = new HashMap<UUID, List<AutoResolveRequest>>();
		shed = new Shed(problemHandler.getBackupDilemmaHandler());
		conflictsResolvedCount = 0;
	}

	/**
	 * Splits progress into 1 unit for the workspace lock and 99 for the locked work. Inside that,
	 * 7 go to sync verification, 1 to the copy-file-area lock, 1 to collecting sandboxes, 90 to
	 * merging and 1 to releasing the lock.
	 */
	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		//Acquire a write lock on all the configurations of all the affected workspaces
		final Set<ConfigurationFacade> affectedConfigurations = getAffectedConfigurations();
		// The configurations come from all three maps before anything is locked, so one write lock
		// covers every workspace any merge path will touch.
		FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(affectedConfigurations, progress.newChild(1));
		try {
			IRunnableWithProgress op = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					SubMonitor progress = SubMonitor.convert(monitor, 100);
					try {
						// Verification is skipped when it is disabled for this operation or when
						// the out-of-sync handler has said it will ignore every out-of-sync share.
						if (verifyInSyncEnabled()
								&& !outOfSyncDilemmaHandler.willIgnoreAllSharesOutOfSync()) {
							//Verify that the affected configurations are in sync
							IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(outOfSyncDilemmaHandler);
							for (ConfigurationFacade configuration : affectedConfigurations) {
								verifyOp.addToVerify(configuration.getConnection(null), configuration.getComponentHandle());
							}
							verifyOp.run(progress.newChild(7));
						}
						//Obtain exclusive access to all shares in each affected configuration
						ICopyFileAreaManager cfaManager = ICopyFileAreaManager.instance;
						// A single lock request covers every affected configuration, so all loaded
						// shares are held exclusively for the whole merge.
						ICopyFileAreaLockRequest lockRequest = cfaManager.lockRequestFactory().getLockRequest(affectedConfigurations, true);
						ICopyFileAreasLock lock = cfaManager.lock(Collections.singleton(lockRequest), progress.newChild(1));
						try {
							//Collect the sandboxes of each affected configuration
							Map<ConfigurationFacade, List<ISandbox>> sandboxes = getAffectedCFA(affectedConfigurations, progress.newChild(1));
							//Perform an auto merge
							conflictsResolvedCount += performAutoMerge(sandboxes, progress.newChild(90));
						} finally {
							// Released in a finally block so the shares are unlocked even when a
							// merge throws.
							lock.release(progress.newChild(1));
						}
					} catch (TeamRepositoryException e) {
						// The runnable may only throw InvocationTargetException or
						// InterruptedException, so repository failures are wrapped before they
						// leave run.
						throw new InvocationTargetException(e);
					}
				}
			};
			runWithinFileSystemLock(op, Messages.AutoResolveOperation_2, progress.newChild(99));
		} finally {
			// Released after the file system lock work has returned or thrown, keeping the reverse
			// order of acquisition.
			WorkspaceLockUtil.release(workspaceLock);
		}
		progress.done();
	}

	/**
	 * Collects one facade per request across the three maps into a set, so duplicates collapse
	 * according to ConfigurationFacade equality.
	 */
	private Set<ConfigurationFacade> getAffectedConfigurations() throws FileSystemException {
		HashSet<ConfigurationFacade> configurations = new HashSet<ConfigurationFacade>();
		getAffectedConfigurations(contentConflicts, configurations);
		getAffectedConfigurations(autoMergeableConflicts, configurations);
		getAffectedConfigurations(evilTwinConflicts, configurations);
		return configurations;
	}

	/**
	 * Maps each configuration to Sandbox wrappers over every copy file area loaded for it. A
	 * configuration loaded nowhere maps to an empty list, so its content requests find no
	 * shareable and later take the server-side path.
	 */
	private Map<ConfigurationFacade, List<ISandbox>> getAffectedCFA(Set<ConfigurationFacade> affectedConfigurations,
			IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, affectedConfigurations.size());
		Map<ConfigurationFacade, List<ISandbox>> result = new HashMap<ConfigurationFacade, List<ISandbox>>();

		ICopyFileAreaManager cfaManager = ICopyFileAreaManager.instance;

		for (ConfigurationFacade descriptor : affectedConfigurations) {
			List<ISandbox> sandboxes = new ArrayList<ISandbox>(2);
			result.put(descriptor, sandboxes);
			Collection<ICopyFileArea> cfas = cfaManager.getCopyFileAreasForConfiguration(descriptor, progress.newChild(1));
			for (ICopyFileArea cfa : cfas) {
				sandboxes.add(new Sandbox(cfa));
			}
		}
		return result;
	}

	/**
	 * Adds each request's facade from one of the three maps into the shared set.
	 */
	private void getAffectedConfigurations(HashMap<UUID, List<AutoResolveRequest>> requests,
			HashSet<ConfigurationFacade> configurations) {
		for (List<AutoResolveRequest> requestByReport : requests.values()) {
			for (AutoResolveRequest request : requestByReport) {
				configurations.add(request.getAffectedConfiguation());
			}
		}
	}

	public int numberOfConflictsResolved() {
		return conflictsResolvedCount;
	}

	/**
	 * Runs evil-twin merges first, then structural merges, then content merges, and sums their
	 * counts. Progress is weighted by the number of contexts in each map, not the number of
	 * requests: two evil-twin contexts, one structural and three content give six units.
	 */
	private int performAutoMerge(Map<ConfigurationFacade, List<ISandbox>> affectedCFA, IProgressMonitor monitor)
			throws TeamRepositoryException, FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, contentConflicts.size() + autoMergeableConflicts.size()
				+ evilTwinConflicts.size());
		int mergeCount = 0;
		mergeCount += performEvilTwinAutoMerge(affectedCFA, progress.newChild(evilTwinConflicts.size()));
		mergeCount += performStructuralAutoMerge(progress.newChild(autoMergeableConflicts.size()));
		mergeCount += performContentAutoMerge(affectedCFA, progress.newChild(contentConflicts.size()));
		return mergeCount;
	}

	/**
	 * Handles each context in turn. A first pass filters requests and gathers the states to fetch,
	 * which are then fetched in one batch. A second pass merges user properties, external links,
	 * executable flag, content type, line delimiter and content into each sandbox share and
	 * records flags in an AutoResolveState. Merges that fail for lack of a merger go to the
	 * problem handler. Merged requests are then marked as merged per report, and requests loaded
	 * nowhere are passed to performContentAutoMergeForUnloaded.
	 */
	private int performContentAutoMerge(Map<ConfigurationFacade, List<ISandbox>> affectedCFA, SubMonitor progress)
			throws TeamRepositoryException, FileSystemException {
		int mergeCount = 0;
		for (Map.Entry<UUID, List<AutoResolveRequest>> requestsByContext : contentConflicts.entrySet()) {
			SubMonitor contextProgress = progress.newChild(1);
			// 101 units per context: 25 for fetching, 25 for the per-item pass and 25 for the
			// dilemma step. The rest is reset later to one unit per group to mark and the unloaded
			// step.
			contextProgress.setWorkRemaining(101);
			ArrayList<IVersionableHandle> itemsToFetch = new ArrayList<IVersionableHandle>();
			IWorkspaceConnection wc = workspaces.get(requestsByContext.getKey());
			int workRemaining = 0;
			for (AutoResolveRequest request : requestsByContext.getValue()) {
				// Requests that are no longer in conflict, lack details or have an unknown
				// conflict type add nothing to the fetch list. The second pass still visits them,
				// and passes over one only when its proposed state is absent from the fetched map.
				if (!isStillInConflict(request)) {
					continue;
				}
				if (isMissingDetails(request)) {
					continue;
				}

				if (isUnknownConflictType(request)) {
					continue;
				}

				//Fetch the proposed, ancestor, and selected states
				if (request.getCommonAncestorState() != null)
					itemsToFetch.add(request.getCommonAncestorState());
				if (request.getProposedContributorState() != null)
					itemsToFetch.add(request.getProposedContributorState());
				if (isSameFolderAddAddConflict(request.logicalChange)) {
					if (request.getSelectedContributorState() != null) {
						itemsToFetch.add(request.getSelectedContributorState());
					}
				}
				// Counts only requests that passed the filters; this sizes the monitor of the
				// second pass.
				workRemaining++;
			}
			// Fetched versionables are keyed by state id; states the server did not return are
			// simply missing from the map.
			Map<UUID, IVersionable> fetched = fetchItems(wc, itemsToFetch, contextProgress.newChild(25));
			Collection<IFailedAutoResolveRequest> unknownTypes = new ArrayList<IFailedAutoResolveRequest>();
			Collection<IFailedAutoResolveRequest> itemsWithNoHandlers = new ArrayList<IFailedAutoResolveRequest>();
			List<AutoResolveRequest> resolvedConflicts = new ArrayList<AutoResolveRequest>();
			List<AutoResolveRequest> conflictsWithNoShareable = new ArrayList<AutoResolveRequest>();
			SubMonitor subProgress = contextProgress.newChild(25).setWorkRemaining(workRemaining);
			for (AutoResolveRequest conflict : requestsByContext.getValue()) {
				IVersionableHandle commonAncestor = conflict.getCommonAncestorState();
				IVersionableHandle proposed = conflict.getProposedContributorState();
				// A request with no proposed state, or whose proposed state was not fetched, is
				// skipped without any status.
				if (proposed == null)
					continue;
				IVersionable commonAncestorItem = null;
				if (commonAncestor != null)
					commonAncestorItem = fetched.get(commonAncestor.getStateId());
				IVersionable proposedItem = fetched.get(proposed.getStateId());
				if (proposedItem == null)
					continue;
				try {
					// Every request's facade was part of the set given to getAffectedCFA, so this
					// lookup finds a list, which may be empty.
					List<ISandbox> sandboxes = affectedCFA.get(conflict.configurationDescriptor);
					SubMonitor itemProgress = subProgress.newChild(1).setWorkRemaining(sandboxes.size());
					boolean conflictFoundInSandbox = false;
					// Each sandbox that shares the item gets its own AutoResolveState, and each
					// one that ends up merged adds the conflict to resolvedConflicts.
					for (ISandbox sandbox : sandboxes) {
						SubMonitor sandboxItemProgress = itemProgress.newChild(1).setWorkRemaining(100);
						// Find out if the conflicting item is shared in this sandbox.
						Shareable shareable = (Shareable) sandbox.findShareable(conflict.connection.getContextHandle(),
								conflict.configurationDescriptor.getComponentHandle(), conflict.logicalChange.item(),
								sandboxItemProgress.newChild(2));
						if (shareable != null) {
							conflictFoundInSandbox = true;
							ResourceType type = shareable.getResourceType(sandboxItemProgress.newChild(1));
							IVersionableHandle shareableVersionable = shareable.getVersionable(sandboxItemProgress
									.newChild(1));
							AutoResolveState resolveState = new AutoResolveState(conflict.logicalChange.item());
							// addMerged starts true unless the change carries change type 1; with
							// that type it can only become true through the add-add checks below.
							if (!conflict.logicalChange.isChangeType(1)) {
								resolveState.addMerged = true;
							}
							// For a same-item add-add change there is no usable ancestor, so the
							// local user properties must already equal the proposed ones exactly;
							// otherwise a three-way property merge is applied.
							if (isSameItemAddAddChange(conflict.logicalChange)) {
								resolveState.userPropertiesMerged = isSameProperties(proposedItem, shareable,
										sandboxItemProgress.newChild(3));
							} else {
								resolveState.userPropertiesMerged = performUserPropertyAutoMerge(commonAncestorItem,
										proposedItem, shareable, sandboxItemProgress.newChild(3));
							}
							// performExternalDataMerge returns true unless it throws, so
							// externalDataMerged is set whenever this point is reached without an
							// exception.
							resolveState.externalDataMerged = performExternalDataMerge(wc, commonAncestorItem,
									proposedItem, shareable, sandboxItemProgress.newChild(3));
							// Each branch runs only when the local resource type and the type of
							// the share's remote versionable agree. With a mismatch none of the
							// type-specific flags is set, so a file or link cannot count as
							// merged.
							if (type == ResourceType.FOLDER
									&& (ResourceType.getResourceType(shareableVersionable) == ResourceType.FOLDER)) {
								// A folder add-add counts as merged when the selected and proposed
								// folders have the same name and parent and the local folder has
								// that name. In addition, the share must either be a share root or
								// have a parent whose remote state is the proposed parent.
								if (isSameFolderAddAddConflict(conflict.logicalChange)) {
									IVersionable selectedItem = fetched.get(conflict.getSelectedContributorState()
											.getStateId());
									if (selectedItem != null && selectedItem.getName().equals(proposedItem.getName())
											&& shareable.getLocalPath().getName().equals(proposedItem.getName())
											&& selectedItem.getParent().sameItemId(proposedItem.getParent())) {
										if (!shareable.isShare(sandboxItemProgress.newChild(45))) {
											if (proposedItem.getParent().sameItemId(
													shareable.getParent().getRemote(sandboxItemProgress.newChild(45)))) {
												resolveState.addMerged = true;
											}
										} else {
											resolveState.addMerged = true;
										}
									}
								}
							} else if (type == ResourceType.FILE
									&& (ResourceType.getResourceType(shareableVersionable) == ResourceType.FILE)) {
								// The executable bit and the file properties are merged first; the
								// content merge below runs only after the properties have merged.
								resolveState.executableMerged = performExecutablePropertyMerge(
										(IFileItem) commonAncestorItem, (IFileItem) proposedItem, shareable,
										sandboxItemProgress.newChild(1));
								resolveState.propertiesMerged = performFilePropertyAutoMerge(
										(IFileItem) commonAncestorItem, (IFileItem) proposedItem, shareable,
										sandboxItemProgress.newChild(3));
								//If the conflict is a delete change we are just looking to merge the properties.
								if (conflict.logicalChange.isChangeType(4)
										&& !conflict.logicalChange.isModificationChange(4)) {
									resolveState.contentMerged = true;
								}
								if (resolveState.propertiesMerged) {
									// Content is merged when it is not yet merged or the add is
									// not yet merged. For a same-item add-add change, addMerged is
									// still false here, so the content merge runs before the add
									// check further down.
									if (!resolveState.contentMerged || !resolveState.addMerged) {
										boolean resetToReadOnly = false;
										// A read-only file is made writable only for the merge.
										// The finally block restores read-only only when this code
										// changed it, which is when setWritable returned true.
										File file = (File) shareable.getAdapter(File.class);
										try {
											if (file.exists() && !file.canWrite()) {
												resetToReadOnly = file.setWritable(true);
											}
											// The merge runs with no default content-type merger
											// and backs up into the shared shed. Status 1002 goes
											// to unknownTypes and 1001 to itemsWithNoHandlers;
											// both keep the state and shareable so a retry can
											// finish the same state. Any other failing code leaves
											// contentMerged false and records nothing.
											IStatus status = getFileContentMerger().performAutoMerge(
													wc.teamRepository(), (IFileItem) commonAncestorItem,
													(IFileItem) proposedItem, shareable, null, shed,
													sandboxItemProgress.newChild(83));
											if (status.isOK()) {
												resolveState.contentMerged = true;
											} else if (status.getCode() == 1002) {
												unknownTypes.add(new FailedAutoResolveRequest(conflict,
														1002, shareable, shareable
																.getLocalPath(),
														conflict.configurationDescriptor.getComponentHandle(),
														shareableVersionable, true, resolveState));
											} else if (status.getCode() == 1001) {
												itemsWithNoHandlers.add(new FailedAutoResolveRequest(conflict,
														1001, shareable, shareable
																.getLocalPath(),
														conflict.configurationDescriptor.getComponentHandle(),
														shareableVersionable, true, resolveState));
											}
										} finally {
											if (resetToReadOnly) {
												file.setWritable(false);
											}
										}
									}
								}
								// Same add-add test as for folders, but without comparing against
								// the selected state: the names must match, and the share must be
								// a share root or its parent's remote must be the proposed parent.
								if (isSameItemAddAddChange(conflict.logicalChange)) {
									if (proposedItem.getName().equals(shareable.getLocalPath().getName())) {
										if (!shareable.isShare(sandboxItemProgress.newChild(2))) {
											if (proposedItem.getParent().sameItemId(
													shareable.getParent().getRemote(sandboxItemProgress.newChild(1)))) {
												resolveState.addMerged = true;
											}
										} else {
											resolveState.addMerged = true;
										}
									}
								}

							} else if (type == ResourceType.SYMBOLIC_LINK
									&& (ResourceType.getResourceType(shareableVersionable) == ResourceType.SYMBOLIC_LINK)) {
								// The delete-only case is handled as for files: the content counts
								// as merged and only the user properties decide.
								if (conflict.logicalChange.isChangeType(4)
										&& !conflict.logicalChange.isModificationChange(4)) {
									resolveState.contentMerged = true;
								}
								if (resolveState.userPropertiesMerged) {
									if (!resolveState.contentMerged || !resolveState.addMerged) {
										boolean resetToReadOnly = false;
										File file = (File) shareable.getAdapter(File.class);
										try {
											if (file.exists() && !file.canWrite()) {
												resetToReadOnly = file.setWritable(true);
											}

											// The symbolic link branch only compares and writes
											// nothing to disk. The proposed target is converted to
											// local form and checked against the local link's
											// target and directory flag. When the link info
											// reports type NONE, the directory flag comes from the
											// stored file item info.
											ISymbolicLink remoteLink = (ISymbolicLink) proposedItem;
											String remoteTarget = remoteLink.getTarget();
											remoteTarget = shareable.getFileStorage().convertTargetIntoLocalForm(
													remoteTarget);
											boolean remoteIsDirectoryLink = remoteLink.isDirectoryLink();

											LinkInfo info = shareable.getFileStorage().getLinkInfo(null);
											String localTarget = info.getTarget();
											boolean localIsDirectoryLink = (info.getType() == LinkType.NONE) ? shareable
													.getFileItemInfo(null).isDirectoryLink()
													: (info.getType() == LinkType.DIRECTORY);

											if (remoteTarget.equals(localTarget)
													&& remoteIsDirectoryLink == localIsDirectoryLink) {
												resolveState.contentMerged = true;
											}
										} finally {
											if (resetToReadOnly) {
												file.setWritable(false);
											}
										}
									}
								}
								if (isSameItemAddAddChange(conflict.logicalChange)) {
									if (proposedItem.getName().equals(shareable.getLocalPath().getName())) {
										if (!shareable.isShare(sandboxItemProgress.newChild(89))) {
											if (proposedItem.getParent().sameItemId(
													shareable.getParent().getRemote(sandboxItemProgress.newChild(1)))) {
												resolveState.addMerged = true;
											}
										} else {
											resolveState.addMerged = true;
										}
									}
								}
							}
							// Only states that satisfy isMerged for their resource type reach the
							// mark-as-merged step; partial merges stay applied on disk but remain
							// in conflict.
							if (resolveState.isMerged()) {
								resolvedConflicts.add(conflict);
							}
						}
					}
					// Set only when findShareable returned a share in at least one sandbox. An
					// empty sandbox list therefore sends the conflict to the server-side path.
					if (!conflictFoundInSandbox) {
						conflictsWithNoShareable.add(conflict);
					}
				} catch (Exception e) {
					// A failure in one conflict is recorded and the loop moves on to the next
					// conflict.
					collectStatus(FileSystemStatusUtil.getStatusFor(e));
				}
			}

			// The handler's answer decides what happens next: 0 retries the recorded merges, while
			// 1 and 2 make this method throw. The throw comes only after the already resolved
			// conflicts have been marked merged, and before any unloaded conflicts are handled.
			int directive = 0;
			if (!itemsWithNoHandlers.isEmpty() || !unknownTypes.isEmpty()) {
				//Ask the handler how to deal with the items that could not be merged.
				subProgress = contextProgress.newChild(25).setWorkRemaining(100);
				directive = problemHandler.missingStorageMerger(Collections.unmodifiableCollection(unknownTypes),
						Collections.unmodifiableCollection(itemsWithNoHandlers), subProgress.newChild(5));
				if (directive == 0) {
					ITeamRepository teamRepository = wc.teamRepository();
					subProgress.setWorkRemaining(unknownTypes.size() + itemsWithNoHandlers.size());
					// Only entries flagged for retry are merged again. retryFileContentMerge adds
					// each one that becomes fully merged to resolvedConflicts before the marking
					// step.
					for (IFailedAutoResolveRequest request : unknownTypes) {
						SubMonitor itemProgress = subProgress.newChild(1).setWorkRemaining(100);
						FailedAutoResolveRequest failedRequest = (FailedAutoResolveRequest) request;
						if (failedRequest.isRetryMerge()) {
							retryFileContentMerge(teamRepository, failedRequest, fetched, resolvedConflicts,
									itemProgress);
						}
					}
					for (IFailedAutoResolveRequest request : itemsWithNoHandlers) {
						SubMonitor itemProgress = subProgress.newChild(1).setWorkRemaining(100);
						FailedAutoResolveRequest failedRequest = (FailedAutoResolveRequest) request;
						if (failedRequest.isRetryMerge()) {
							retryFileContentMerge(teamRepository, failedRequest, fetched, resolvedConflicts,
									itemProgress);
						}
					}
				}
			}

			//Now mark the resolved conflicts as merged
			contextProgress.setWorkRemaining(resolvedConflicts.size() + conflictsWithNoShareable.size());
			// Requests are grouped by report because each mark-as-merged operation takes a single
			// connection and report as its context.
			Map<ILogicalConflictReport, List<AutoResolveRequest>> requestsByReport = groupRequestsByReport(resolvedConflicts);
			for (Map.Entry<ILogicalConflictReport, List<AutoResolveRequest>> entry : requestsByReport.entrySet()) {
				try {
					List<ILogicalChange> conflictsToAutoResolve = new ArrayList<ILogicalChange>();
					for (AutoResolveRequest request : entry.getValue()) {
						conflictsToAutoResolve.add(request.logicalChange);
					}

					IMarkAsMergedOperation mergedOp = IOperationFactory.instance
							.getMarkAsMergedOperation(markAsMergedDilemmaHandler);
					mergedOp.setContext(wc, entry.getKey());
					mergedOp.addChangesToResolve(conflictsToAutoResolve);
					// Sync verification already ran in execute over these configurations while
					// they were locked.
					disableVerifyInSync(mergedOp);

					if (nonAtomicCommitIsAnOption) {
						mergedOp.enableNonAtomicCommit(nonAtomicCommitFileUploadLimit);
					} else {
						mergedOp.disableNonAtomicCommit();
					}

					mergedOp.run(contextProgress.newChild(1));
					// The count grows by the number of requests in the group only after the
					// operation ran without throwing; a failed group adds nothing and is only
					// recorded as a status.
					mergeCount += entry.getValue().size();
				} catch (Exception e) {
					collectStatus(FileSystemStatusUtil.getStatusFor(e));
				}
			}

			// Unloaded conflicts are merged on the server only when the handler answered 0 or was
			// never asked.
			if (directive == 1) {
				throw new OperationCanceledException();
			} else if (directive == 2) {
				throw new FileSystemException(Messages.AutoResolveOperation_0);
			} else if (!conflictsWithNoShareable.isEmpty()) {
				//We need to perform an independent commit
				mergeCount += performContentAutoMergeForUnloaded(wc, conflictsWithNoShareable, fetched,
						contextProgress.newChild(conflictsWithNoShareable.size()));
			}
		}
		return mergeCount;
	}

	/**
	 * Merges content for conflicts that no sandbox loads. Current states are fetched per
	 * component, and a RemoteAutoResolver merges each proposed state into its current content.
	 * Failures for lack of a merger go to the problem handler for retry. Generated content is
	 * uploaded in one session, committed through one ChangeSetChooser, and then marked merged per
	 * report. Every resolver is disposed in the finally block, even when a step throws.
	 */
	private int performContentAutoMergeForUnloaded(IWorkspaceConnection workspace,
			List<AutoResolveRequest> conflictsWithNoShareable, Map<UUID, IVersionable> fetched, SubMonitor monitor)
			throws TeamRepositoryException {
		int mergeCount = 0;
		//Group the items which have a content conflict by their component
		Map<ItemId<IComponent>, List<IVersionableHandle>> findStatesFor = new HashMap<ItemId<IComponent>, List<IVersionableHandle>>();

		for (AutoResolveRequest autoResolveRequest : conflictsWithNoShareable) {
			// Grouped by component because current states are read through each component's
			// configuration in one batch.
			IVersionableHandle versionableHandle = autoResolveRequest.conflict.item();
			IComponentHandle component = autoResolveRequest.conflict.getComponent();
			ItemId<IComponent> componentId = new ItemId<IComponent>(component);

			List<IVersionableHandle> thoseListedByComponent = findStatesFor.get(componentId);
			if (thoseListedByComponent == null) {
				thoseListedByComponent = new ArrayList<IVersionableHandle>();
				findStatesFor.put(componentId, thoseListedByComponent);
			}

			thoseListedByComponent.add(versionableHandle);
		}

		//Now batch all of our state lookups, by component.
		SubMonitor fetchMonitor = monitor.newChild(1);
		fetchMonitor.setWorkRemaining(findStatesFor.size());
		Map<ItemId<IComponent>, Map<UUID, IVersionable>> selected = new HashMap<ItemId<IComponent>, Map<UUID, IVersionable>>();
		for (Map.Entry<ItemId<IComponent>, List<IVersionableHandle>> entry : findStatesFor.entrySet()) {
			IConfiguration configuration = workspace.configuration((IComponentHandle) entry.getKey().toHandle());
			// Current states are added to the caller's fetched map by state id and to a
			// per-component map by item id. The item-id map lets each conflict find its current
			// state below; null entries in the result are skipped.
			List fetchedItems = configuration.fetchCompleteItems(entry.getValue(), fetchMonitor.newChild(1));
			for (Object object : fetchedItems) {
				IVersionable versionable = (IVersionable) object;
				if (versionable != null) {
					fetched.put(versionable.getStateId(), versionable);
					Map<UUID, IVersionable> selectedForComponent = selected.get(entry.getKey());
					if (selectedForComponent == null) {
						selectedForComponent = new HashMap<UUID, IVersionable>();
						selected.put(entry.getKey(), selectedForComponent);
					}
					selectedForComponent.put(versionable.getItemId(), versionable);
				}
			}
		}

		SubMonitor resolveMonitor = monitor.newChild(1);
		resolveMonitor.setWorkRemaining(conflictsWithNoShareable.size());
		List<RemoteAutoResolver> results = new ArrayList<RemoteAutoResolver>();
		try {
			int numUploads = 0;
			List<RemoteAutoResolver> toRetry = new ArrayList<RemoteAutoResolver>();
			//For each conflict, try to merge into the current content of the item
			for (AutoResolveRequest conflict : conflictsWithNoShareable) {
				IVersionableHandle versionableHandle = conflict.conflict.item();
				IComponentHandle component = conflict.conflict.getComponent();
				ItemId<IComponent> componentId = new ItemId<IComponent>(component);
				Map<UUID, IVersionable> selectedByComponent = selected.get(componentId);
				// A conflict is skipped without any status when its component, current state,
				// proposed state or fetched proposed item is missing.
				if (selectedByComponent == null)
					continue;
				IVersionable current = selectedByComponent.get(versionableHandle.getItemId());
				if (current == null)
					continue;
				IVersionableHandle proposed = conflict.getProposedContributorState();
				if (proposed == null)
					continue;
				IVersionable proposedItem = fetched.get(proposed.getStateId());
				if (proposedItem == null)
					continue;
				IVersionableHandle commonAncestor = conflict.getCommonAncestorState();
				IVersionable commonAncestorItem = null;
				if (commonAncestor != null)
					commonAncestorItem = fetched.get(commonAncestor.getStateId());
				RemoteAutoResolver remoteAutoResolver = new RemoteAutoResolver(workspace, conflict, component, current,
						commonAncestorItem, proposedItem);
				results.add(remoteAutoResolver);
				try {
					// A true result means merged content is ready to upload and counts toward the
					// session size. A false result with a failure report queues a retry, and an
					// IOException is only logged.
					if (remoteAutoResolver.mergeContent(getFileContentMerger(), resolveMonitor.newChild(1))) {
						numUploads++;
					} else if (remoteAutoResolver.getFailureReport() != null) {
						toRetry.add(remoteAutoResolver);
					}
				} catch (IOException e) {
					LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
				}
			}
			int directive = 0;
			if (!toRetry.isEmpty()) {
				SubMonitor reresolveMonitor = monitor.newChild(1);
				reresolveMonitor.setWorkRemaining(2);
				List<IFailedAutoResolveRequest> unknownTypes = new ArrayList<IFailedAutoResolveRequest>();
				List<IFailedAutoResolveRequest> itemsWithNoHandlers = new ArrayList<IFailedAutoResolveRequest>();
				for (RemoteAutoResolver rar : toRetry) {
					FailedAutoResolveRequest failureReport = rar.getFailureReport();
					// Reason 1001 goes to the list of items with no handler; every other reason
					// goes to the unknown-types list.
					if (failureReport.getReason() == 1001) {
						itemsWithNoHandlers.add(failureReport);
					} else {
						unknownTypes.add(failureReport);
					}
				}

				if (!itemsWithNoHandlers.isEmpty() || !unknownTypes.isEmpty()) {
					//Ask the handler how to deal with the items that could not be merged.
					directive = problemHandler.missingStorageMerger(Collections.unmodifiableCollection(unknownTypes),
							Collections.unmodifiableCollection(itemsWithNoHandlers), reresolveMonitor.newChild(1));
					// On directive 0, flagged entries are merged again, and unflagged ones are
					// marked as unable to resolve. Any other directive marks every failed resolver
					// as unable to resolve, and the cancel or failure is thrown only after the
					// commit and marking below.
					if (directive == 0) {
						reresolveMonitor.setWorkRemaining(itemsWithNoHandlers.size() + unknownTypes.size());
						for (IFailedAutoResolveRequest request : unknownTypes) {
							try {
								FailedAutoResolveRequest failedRequest = (FailedAutoResolveRequest) request;
								if (failedRequest.isRetryMerge()) {
									if (((RemoteAutoResolver) failedRequest.getResolveState()).mergeContent(
											getFileContentMerger(), reresolveMonitor.newChild(1))) {
										numUploads++;
									}
								} else {
									((RemoteAutoResolver) failedRequest.getResolveState()).setCanResolve(false);
								}
							} catch (IOException e) {
								LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
							}
						}
						for (IFailedAutoResolveRequest request : itemsWithNoHandlers) {
							try {
								FailedAutoResolveRequest failedRequest = (FailedAutoResolveRequest) request;
								if (failedRequest.isRetryMerge()) {
									if (((RemoteAutoResolver) failedRequest.getResolveState()).mergeContent(
											getFileContentMerger(), reresolveMonitor.newChild(1))) {
										numUploads++;
									}
								} else {
									((RemoteAutoResolver) failedRequest.getResolveState()).setCanResolve(false);
								}
							} catch (IOException e) {
								LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
							}
						}
					} else {
						for (IFailedAutoResolveRequest request : unknownTypes) {
							FailedAutoResolveRequest failedRequest = (FailedAutoResolveRequest) request;
							((RemoteAutoResolver) failedRequest.getResolveState()).setCanResolve(false);
						}
						for (IFailedAutoResolveRequest request : itemsWithNoHandlers) {
							FailedAutoResolveRequest failedRequest = (FailedAutoResolveRequest) request;
							((RemoteAutoResolver) failedRequest.getResolveState()).setCanResolve(false);
						}
					}
				}

			}

			//Now upload all the content we generated
			if (numUploads > 0) {
				// The session is sized by numUploads, which counts merges that succeeded in the
				// first pass or the retry.
				IFileContentManagerSession session = FileSystemCore.getContentManager(workspace.teamRepository())
						.createSession(
								NLS.bind(Messages.NewCheckInOperation_3, workspace.getName(), new Object[] {}), true,
								numUploads, monitor.newChild(1));
				for (RemoteAutoResolver remoteAutoResolver : results) {
					//They may not all have succeeded in generating the merged content
					if (remoteAutoResolver.hasContentToUpload()) {
						try {
							remoteAutoResolver.uploadContent(session);
						} catch (TeamRepositoryException e) {
							//ignored
						}
					}
				}
				session.join();
				// Any session error throws before prepareCommit runs, so nothing is committed or
				// marked when an upload fails.
				if (session.getErrorStatus().length > 0) {
					RepositoryUtils.throwAppropriateException(Messages.NewCheckInOperation_4,
							session.getErrorStatus());
				}
			}

			boolean hasChangeToCommit = false;
			List<RemoteAutoResolver> toMarkAsMerged = new ArrayList<RemoteAutoResolver>();
			SubMonitor prepareCommitMonitor = monitor.newChild(1);
			prepareCommitMonitor.setWorkRemaining(conflictsWithNoShareable.size());
			// One chooser collects the prepared changes from every resolver so they commit
			// together below.
			ChangeSetChooser changeSetChooser = new ChangeSetChooser(workspace, null,
					Messages.MarkAsMergedOperation_ChangeSetDefaultComment);
			for (RemoteAutoResolver remoteAutoResolver : results) {
				//Prepare the new content for commit.
				hasChangeToCommit |= remoteAutoResolver.prepareCommit(changeSetChooser, prepareCommitMonitor
						.newChild(1));
				if (remoteAutoResolver.canBeResolved()) {
					toMarkAsMerged.add(remoteAutoResolver);
				}
			}
			if (hasChangeToCommit) {
				// The commit runs before any conflict is marked as merged.
				changeSetChooser.commit(monitor.newChild(1));
			}
			if (!toMarkAsMerged.isEmpty()) {
				//Now mark the resolved conflicts as merged
				Map<ILogicalConflictReport, List<RemoteAutoResolver>> requestsByReport = groupRemoteRequestsByReport(toMarkAsMerged);
				for (Map.Entry<ILogicalConflictReport, List<RemoteAutoResolver>> entry : requestsByReport.entrySet()) {
					try {
						List<ILogicalChange> conflictsToAutoResolve = new ArrayList<ILogicalChange>();
						for (RemoteAutoResolver request : entry.getValue()) {
							conflictsToAutoResolve.add(request.getLogicalChange());
						}

						IMarkAsMergedOperation mergedOp = IOperationFactory.instance
								.getMarkAsMergedOperation(markAsMergedDilemmaHandler);
						mergedOp.setContext(workspace, entry.getKey());
						mergedOp.addChangesToResolve(conflictsToAutoResolve);
						disableVerifyInSync(mergedOp);

						if (nonAtomicCommitIsAnOption) {
							mergedOp.enableNonAtomicCommit(nonAtomicCommitFileUploadLimit);
						} else {
							mergedOp.disableNonAtomicCommit();
						}

						mergedOp.run(monitor.newChild(1));
						// As in the loaded path, the count grows only for groups whose operation
						// ran without throwing.
						mergeCount += entry.getValue().size();
					} catch (Exception e) {
						collectStatus(FileSystemStatusUtil.getStatusFor(e));
					}
				}
			}
			if (directive == 1) {
				throw new OperationCanceledException();
			} else if (directive == 2) {
				throw new FileSystemException(Messages.AutoResolveOperation_0);
			}
		} finally {
			// Disposed in finally so resolvers are cleaned up even when uploading, committing or
			// the handler's directive throws.
			for (RemoteAutoResolver remoteAutoResolver : results) {
				remoteAutoResolver.dispose();
			}
		}
		return mergeCount;
	}

	/**
	 * True only for a kind 1 conflict whose conflict type is 11; such requests are skipped by the
	 * content pass.
	 */
	private boolean isUnknownConflictType(AutoResolveRequest request) {
		if (request.logicalChange.kind() == 1) {
			if (((ILogicalConflict) request.logicalChange).conflictType() == 11)
				return true;
		}
		return false;
	}

	/**
	 * Requests with change type 32 are skipped by the content pass.
	 */
	private boolean isMissingDetails(AutoResolveRequest request) {
		return request.logicalChange.isChangeType(32);
	}

	/**
	 * Reads the component's current conflict report from the connection for each request. It
	 * returns true when any listed conflict has the same ancestor item id, or as soon as either
	 * side lacks an ancestor. For example, a request with no ancestor is still in conflict if the
	 * report lists any conflict at all, while an empty report gives false.
	 */
	private boolean isStillInConflict(AutoResolveRequest request) throws TeamRepositoryException {
		IWorkspaceConnection wc = request.connection;
		IVersionableHandle one = request.getCommonAncestorState();
		// check and see that this conflict is still a conflict
		IUpdateReport conflictReport = wc.conflictReport(request.getAffectedConfiguation().getComponentHandle());
		for (IItemConflictReport conflict : conflictReport.conflicts()) {
			IVersionableHandle two = conflict.getCommonAncestorState();
			if (one != null && two != null) {
				if (one.getItemId().equals(two.getItemId()))
					return true;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each context, fetches in one batch the conflict's after state, the before and after
	 * states of every flattened dependency, and the remote of the local conflicting folder in each
	 * sandbox. It then merges each request once per sandbox, and the returned total adds the
	 * result from every sandbox.
	 */
	private int performEvilTwinAutoMerge(Map<ConfigurationFacade, List<ISandbox>> affectedCFA, SubMonitor monitor)
			throws TeamRepositoryException {
		monitor.setWorkRemaining(evilTwinConflicts.size() * 3);
		int merged = 0;
		for (Map.Entry<UUID, List<AutoResolveRequest>> requestsByContext : evilTwinConflicts.entrySet()) {
			ArrayList<IVersionableHandle> itemsToFetch = new ArrayList<IVersionableHandle>();
			IWorkspaceConnection wc = workspaces.get(requestsByContext.getKey());
			for (AutoResolveRequest request : requestsByContext.getValue()) {
				ILogicalConflict log = (ILogicalConflict) request.logicalChange;
				//Fetch afterState
				itemsToFetch.add(log.afterState());

				//Fetch states of all dependents
				List<ILogicalChange> dependentChanges = request.computeFlattenedDependencies();
				for (ILogicalChange dep : dependentChanges) {
					if (dep.afterState() != null) {
						itemsToFetch.add(dep.afterState());
					}
					if (dep.beforeState() != null) {
						itemsToFetch.add(dep.beforeState());
					}
				}

				// isEvilTwinResolvable already required exactly one conflicting item, and that it
				// is a folder, so the first element is the local folder.
				IVersionableHandle local = log.conflictingItems().iterator().next();

				List<ISandbox> sandboxes = affectedCFA.get(request.configurationDescriptor);
				SubMonitor sbMonitor = monitor.newChild(1);
				sbMonitor.setWorkRemaining(sandboxes.size() * 2);
				for (ISandbox sb : sandboxes) {
					IShareable shareable = sb.findShareable(request.configurationDescriptor.getConnectionHandle(),
							request.configurationDescriptor.getComponentHandle(), local, sbMonitor.newChild(1));
					if (shareable != null) {
						itemsToFetch.add(shareable.getRemote(sbMonitor.newChild(1)));
					}
				}
			}
			// The batch is keyed by state id, and mergeEvilTwinFolderConflict and
			// mergeEvilTwinHierarchy read every state they need from it.
			Map<UUID, IVersionable> fetched = fetchItems(wc, itemsToFetch, monitor.newChild(1));
			SubMonitor contextProgress = monitor.newChild(1);
			contextProgress.setWorkRemaining(requestsByContext.getValue().size());
			for (AutoResolveRequest conflict : requestsByContext.getValue()) {
				List<ISandbox> sandboxes = affectedCFA.get(conflict.configurationDescriptor);
				SubMonitor sbProgress = contextProgress.newChild(1);
				sbProgress.setWorkRemaining(sandboxes.size());
				for (ISandbox sandbox : sandboxes) {
					merged += mergeEvilTwinFolderConflict(conflict, sandbox, fetched, sbProgress.newChild(1));
				}
			}
		}
		return merged;
	}

	/**
	 * Accepts only a logical conflict of type 1 on a folder with exactly one conflicting item.
	 * That item must be a folder with a different item id from the conflict's own item.
	 */
	protected boolean isEvilTwinResolvable(AutoResolveRequest conflict) {
		if (!(conflict.logicalChange instanceof ILogicalConflict))
			return false;

		ILogicalConflict lc = (ILogicalConflict) conflict.logicalChange;
		Collection<IVersionableHandle> others = lc.conflictingItems();
		if (lc.conflictType() != 1 || !(conflict.logicalChange.item() instanceof IFolderHandle)
				|| others.size() != 1 || lc.item().sameItemId(others.iterator().next())) {
			return false;
		}
		return others.iterator().next() instanceof IFolderHandle;
	}

	/**
	 * Resolves one evil-twin folder conflict inside one sandbox. It returns 0 unless the local and
	 * proposed folders have the same name and the same user properties. Otherwise the hierarchy
	 * merge is queued in a ChangeSetChooser and committed, and the resulting update report is
	 * applied to the sandbox. The result is the number of changes the hierarchy merge handled.
	 */
	private int mergeEvilTwinFolderConflict(AutoResolveRequest conflict, ISandbox sandbox,
			Map<UUID, IVersionable> fetched, SubMonitor monitor) throws TeamRepositoryException {
		monitor.setWorkRemaining(10);
		IFolderHandle current = (IFolderHandle) ((ILogicalConflict) conflict.logicalChange).conflictingItems()
				.iterator().next();

		// Without a state, look up the current state from the local share.
		if (current.getStateId() == null) {
			IShareable shareable = SharingManager.getInstance().findShareable(sandbox.getRoot(),
					conflict.configurationDescriptor.getConnectionHandle(),
					conflict.configurationDescriptor.getComponentHandle(), current, monitor.newChild(1));
			current = (IFolderHandle) shareable.getRemote(monitor.newChild(1));
		} else {
			monitor.worked(2); // simulate some progress for the two calls above
		}
		IFolderHandle proposed = (IFolderHandle) conflict.conflict.getProposedContributorState();

		// A folder state missing from the batch makes the pair non-mergeable, so the conflict is
		// left as it is.
		if (!isMergeableWithEvilTwin((IFolder) fetched.get(current.getStateId()),
				(IFolder) fetched.get(proposed.getStateId())))
			return 0;

		ChangeSetChooser chooser = new ChangeSetChooser(conflict.connection, null,
				Messages.MarkAsMergedOperation_ChangeSetDefaultComment);

		int resolved = mergeEvilTwinHierarchy(conflict, sandbox, current, proposed, fetched, chooser, monitor
				.newChild(1));

		IUpdateReport updateReport = null;
		try {
			updateReport = chooser.commit(monitor.newChild(1));
		} catch (ProducesOrphansInConfigurationException e) {
			return 0;
		}

		// Applying the commit's update report brings the sandbox in line with the change sets just
		// committed.
		UpdateOperation op = new UpdateOperation(conflict.connection, Collections.singletonList(updateReport),
				3, applyAcceptedDilemmaHandler, null);
		disableVerifyInSync(op);
		monitor.setWorkRemaining(1);
		op.run(monitor.newChild(1));

		return resolved;

	}

	/**
	 * Finds the target context and repository. It uses the component's current incoming
	 * collaboration first; failing that, the workspace's default incoming collaboration in the
	 * same repository; and with neither it returns true. It then searches for at most one change
	 * set in the target that contains the proposed state. The result is true exactly when none is
	 * found, and it decides which branch mergeEvilTwinHierarchy takes for the whole tree.
	 */
	private boolean chooseEvilTwinWinner(AutoResolveRequest conflict, IVersionableHandle current,
			IVersionableHandle proposed, SubMonitor monitor) throws TeamRepositoryException {
		monitor.setWorkRemaining(1);
		IWorkspaceConnection wsConn = conflict.connection;
		ConnectionDescriptor desc = FlowTableUtil.getCurrentIncomingCollaborationDescriptor(wsConn,
				conflict.configurationDescriptor.getComponentHandle());
		IContextHandle targetCtx;
		ITeamRepository targetRepo;
		if (desc == null) {
			ConnectionDescriptor target = FlowTableUtil.getDefaultIncomingCollaborationDescriptor(wsConn);
			if (target == null)
				return true;
			targetCtx = target.connectionHandle;
			targetRepo = wsConn.teamRepository();
		} else {
			targetCtx = desc.connectionHandle;
			targetRepo = resolver.getRepoFor(desc.uri, desc.id);

		}
		// Check if the source change is new relative to the target context.
		IChangeSetSearchCriteria crit = IChangeSetSearchCriteria.FACTORY.newInstance();
		crit.setItem(proposed);
		crit.setContext(targetCtx);
		List<IChangeSetHandle> targetChangeSets = SCMPlatform.getWorkspaceManager(targetRepo).findChangeSets(crit, 1,
				monitor.newChild(1));
		return targetChangeSets.isEmpty();
	}

	/**
	 * Records pairs of old and new parent folders, plus item ids that must stay where they are.
	 * run moves every other child of each old parent under its paired new parent through the
	 * shared chooser, so it is called after all adds and excludes.
	 */
	private static class DeferredReparentingOperands {

		ArrayList<IFolderHandle> oldParents = new ArrayList<IFolderHandle>();
		ArrayList<IFolderHandle> newParents = new ArrayList<IFolderHandle>();
		HashSet<UUID> doNotReparent = new HashSet<UUID>();

		public void add(IFolderHandle oldParent, IFolderHandle newParent) {
			oldParents.add(oldParent);
			newParents.add(newParent);
		}

		public void exclude(IVersionableHandle v) {
			doNotReparent.add(v.getItemId());
		}

		public void run(AutoResolveRequest req, ISandbox sandbox, ChangeSetChooser chooser, SubMonitor monitor)
				throws TeamRepositoryException {
			monitor.setWorkRemaining(3);
			monitor.beginTask("Adjusting parent hierarchy", 3);
			IWorkspaceConnection.IConfigurationOpFactory opFactory = req.connection.configurationOpFactory();

			// Batch fetch the child entries of the old parents
			IConfiguration config = req.connection.configuration(req.configurationDescriptor.getComponentHandle());
			// childEntries is expected to return one name-to-child map per old parent, in the same
			// order, because children.get(i) is paired with newParents.get(i) below.
			List<Map<String, IVersionableHandle>> children = config.childEntries(oldParents, monitor.newChild(1));

			// Batch fetch all of the children
			ArrayList<IVersionableHandle> toFetch = new ArrayList<IVersionableHandle>();
			for (Map<String, IVersionableHandle> family : children) {
				toFetch.addAll(family.values());
			}
			IWorkspaceManager manager = SCMPlatform.getWorkspaceManager(req.connection.teamRepository());
			List<IVersionable> fetched = manager.versionableManager().fetchCompleteStates(toFetch, monitor.newChild(1));
			// Fetched children are indexed by item id so each child entry can find its full state
			// for the working copy.
			Map<UUID, IVersionable> kids = new HashMap<UUID, IVersionable>(fetched.size());
			for (IVersionable v : fetched) {
				kids.put(v.getItemId(), v);
			}

			monitor.setWorkRemaining(oldParents.size());
			for (int i = 0; i < oldParents.size(); i++) {
				IFolderHandle newParent = newParents.get(i);
				SubMonitor childMonitor = monitor.newChild(1);
				// Each parent's monitor is sized to all fetched children, not just the children of
				// that parent.
				childMonitor.setWorkRemaining(kids.size());
				for (IVersionableHandle child : children.get(i).values()) {
					if (doNotReparent.contains(child.getItemId()))
						continue;
					IVersionable full = kids.get(child.getItemId());
					IVersionable workingCopy = (IVersionable) full.getWorkingCopy(); //Already fetched
					workingCopy.setParent(newParent);
					IWorkspaceConnection.IConfigurationOp op = opFactory.save(workingCopy);
					//Checking these in will complete the eviction of the local alternate
					chooser.toCommit(req.configurationDescriptor.getComponentHandle(), child, op, childMonitor
							.newChild(1));
				}
				childMonitor.done();
			}
		}
	}

	/**
	 * Walks breadth-first from the root conflict through its dependent changes. parentMapping maps
	 * a remote folder id to the local folder that plays its part, and it is seeded with the
	 * current folder's parent mapped to itself. Each remote item is matched by name to a local
	 * child under its mapped parent. Depending on useCurrent, it is then saved and merged, marked
	 * merged, or replaces the local alternate. Skipped changes do not queue their dependents, so a
	 * mismatch prunes its subtree.
	 */
	private int mergeEvilTwinHierarchy(AutoResolveRequest req, ISandbox sandbox, IFolderHandle current,
			IFolderHandle proposedHandle, Map<UUID, IVersionable> fetched, ChangeSetChooser chooser, SubMonitor monitor)
			throws TeamRepositoryException {
		// Given a single folder to commit on two sides and carrying a new item with the same name
		// Traverse down the tree and commit any items which don't conflict
		// with an existing item on the target side.
		IWorkspaceConnection.IConfigurationOpFactory opFactory = req.connection.configurationOpFactory();

		DeferredReparentingOperands reparenting = new DeferredReparentingOperands();

		boolean useCurrent;
		// This table maps uuids of remote hierarchy fetched to the uuids of the corresponding folders on disk.
		Map<UUID, IFolderHandle> parentMapping = new HashMap<UUID, IFolderHandle>();
		{
			IVersionable currFolder = fetched.get(current.getStateId());
			IFolderHandle parent = currFolder.getParent();
			parentMapping.put(parent.getItemId(), parent);
		}

		int fixed = 0;
		HashSet<UUID> processedItems = new HashSet<UUID>();
		List<ILogicalChange> toProcess = new LinkedList<ILogicalChange>();
		{
			AutoResolveRequest root = req;
			toProcess.add(root.logicalChange);
		}
		// The winner is chosen once, and the same branch applies to every item in the hierarchy.
		useCurrent = chooseEvilTwinWinner(req, /* target */current, /* source */proposedHandle, monitor);
		while (!toProcess.isEmpty()) {
			ILogicalChange chg = toProcess.remove(0);
			// Items are marked processed by item id, so a change reached along several dependency
			// paths is handled once.
			if (processedItems.contains(chg.item().getItemId()))
				continue;
			processedItems.add(chg.item().getItemId());

			IVersionableHandle afterState = chg.afterState();
			if (afterState == null)
				continue;
			IVersionable remoteItem = fetched.get(afterState.getStateId());
			if (remoteItem == null) {
				if (fetched.containsKey(afterState.getStateId()))
					continue; //In fetched, but null? This item is gone, so just continue
				//Otherwise log and carry on.
				LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
						"Progamming error - failed to fetch " + afterState.getItemId() + "/" + afterState.getStateId())); //$NON-NLS-1$//$NON-NLS-2$
				continue;
			}
			IItemConflictReport rpt = findItemConflictReport(req, remoteItem);

			// When a remote parent has no mapping, no local counterpart is searched for and
			// localVer stays null, so the item is handled as new.
			IFolderHandle mappedParent = parentMapping.get(remoteItem.getParent().getItemId());
			IVersionableHandle localVer = null;

			if (mappedParent != null) {
				// Look for a local that is equivalent to remote item under mapped parent.
				IShareable shareable = localChildEntryShareable(req, sandbox, mappedParent, remoteItem.getName(),
						monitor.newChild(1));
				if (shareable != null) {
					// Best effort to make forward progress, so if the path doesn't match, bail out, but don't throw an error because the
					// user has useful stuff under the path which might be worth inspecting by hand.
					localVer = shareable.getRemote(monitor.newChild(1));
					// A local item of a different type, or with different user properties, is left
					// alone, and its dependents are not queued either.
					if (localVer != null && (!remoteItem.getItemType().equals(localVer.getItemType()) || !isSameProperties(
							remoteItem, shareable, monitor.newChild(1)))) {
						continue; //Ignore this one if they don't match, so we don't mess up something they care about
					}
				}
			}

			if (useCurrent) {
				if (localVer == null) {
					//Item is new, commit it
					if (mappedParent == null)
						mappedParent = remoteItem.getParent();
					// In this branch a new remote item is reparented under the local folder mapped
					// from its remote parent, or keeps its remote parent when there is no mapping.
					IVersionable toReparent = (IVersionable) remoteItem.getWorkingCopy();
					toReparent.setParent(mappedParent);
					saveAndMerge(req, opFactory, rpt, toReparent, chooser, reparenting, monitor);
				} else {
					// An existing local equivalent is marked merged rather than saved, and a
					// folder is mapped so that remote children look for their counterparts inside
					// it.
					IWorkspaceConnection.IMarkAsMergedOp mergeOp = opFactory.markAsMerged(remoteItem, rpt.getOriginalSelectedContributorState(),
							rpt.getProposedContributorState());
					chooser.toCommit(req.configurationDescriptor.getComponentHandle(), remoteItem, mergeOp, monitor
							.newChild(1));
					if (localVer instanceof IFolderHandle) {
						parentMapping.put(remoteItem.getItemId(), (IFolderHandle) localVer);
					}
				}
			} else {
				if (localVer == null) {
					//Remote name not found in local. Commit the remote item.
					if (mappedParent == null)
						mappedParent = remoteItem.getParent();
					// In this branch the working copy keeps its remote parent as it is.
					IVersionable toReparent = (IVersionable) remoteItem.getWorkingCopy();
					saveAndMerge(req, opFactory, rpt, toReparent, chooser, reparenting, monitor);
				} else if (remoteItem.sameItemId(localVer)) {
					//The local item is the same item; commit the remote state merged over it.
					saveAndMerge(req, opFactory, rpt, (IVersionable) remoteItem.getWorkingCopy(), chooser, reparenting,
							monitor);
				} else {
					//Delete the local alternate
					IWorkspaceConnection.IDeleteOp delOp = opFactory.delete(localVer);
					chooser.toCommit(req.configurationDescriptor.getComponentHandle(), remoteItem, delOp, monitor
							.newChild(1));
					//Mark this item for not being reparented
					reparenting.exclude(localVer);

					if (localVer instanceof IFolderHandle && remoteItem instanceof IFolderHandle) {
						//And remember to move anything else it contains to the remote folder
						reparenting.add((IFolderHandle) localVer, (IFolderHandle) remoteItem);
						parentMapping.put(remoteItem.getItemId(), (IFolderHandle) localVer);
					}
				}
			}
			// Counts every change that reached one of the commit decisions above; only those
			// changes queue their dependents.
			fixed++;
			toProcess.addAll(req.conflictReport.getDependentChanges(chg));
		}

		// Reparent the children of the replaced local folders.
		reparenting.run(req, sandbox, chooser, monitor.newChild(1));
		return fixed;
	}

	/**
	 * Wraps a save of the working copy in a merge operation built from the report's original
	 * selected and proposed states. It queues the merge under the request's component and excludes
	 * the item from reparenting, since its parent was set here.
	 */
	protected void saveAndMerge(AutoResolveRequest req, IWorkspaceConnection.IConfigurationOpFactory opFactory,
			IItemConflictReport rpt, IVersionable toSave, ChangeSetChooser chooser, DeferredReparentingOperands reparenting,
			SubMonitor monitor) throws TeamRepositoryException {
		IWorkspaceConnection.IMergeOp mergeOp = opFactory.merge(opFactory.save(toSave), rpt.getOriginalSelectedContributorState(), rpt
				.getProposedContributorState());

		chooser.toCommit(req.configurationDescriptor.getComponentHandle(), toSave, mergeOp, monitor.newChild(1));
		reparenting.exclude(toSave);
	}

	/**
	 * Queues the dependents of the given change on the conflict report, as the traversal in
	 * mergeEvilTwinHierarchy does inline.
	 */
	protected void addConflictsToQueue(AutoResolveRequest req, List<ILogicalChange> toProcess, ILogicalChange chg) {
		toProcess.addAll(req.conflictReport.getDependentChanges(chg));
	}

	/**
	 * Finds the share of the parent folder in this sandbox and then the child storage with the
	 * given name. It returns null when either is missing.
	 */
	private IShareable localChildEntryShareable(AutoResolveRequest conflict, ISandbox sandbox,
			IFolderHandle parentToUse, String name, SubMonitor monitor) throws FileSystemException {
		monitor.setWorkRemaining(10);
		Shareable shareable = (Shareable) sandbox.findShareable(conflict.configurationDescriptor.getConnectionHandle(),
				conflict.configurationDescriptor.getComponentHandle(), parentToUse, monitor.newChild(1));
		if (shareable == null)
			return null;
		IFileStorage storage = shareable.getFileStorage();
		IFileStorage child = storage.getChild(name, monitor.newChild(1));
		if (child == null)
			return null;
		return child.getShareable();
	}

	/**
	 * Only two folders qualify. The local folder must be shared in the sandbox, or an
	 * IllegalStateException names the report; the result is whether its local user properties
	 * exactly match the remote ones.
	 */
	protected boolean isMergeableEvilTwinFolder(AutoResolveRequest conflict, ISandbox sandbox, IVersionable remote,
			IItemConflictReport rpt, IVersionableHandle local, SubMonitor monitor) throws FileSystemException {
		if (!(remote instanceof IFolderHandle) || !(local instanceof IFolderHandle))
			return false;
		Shareable s = (Shareable) sandbox.findShareable(conflict.configurationDescriptor.getConnectionHandle(),
				conflict.configurationDescriptor.getComponentHandle(), local, monitor.newChild(1));
		if (s == null)
			throw new IllegalStateException("Missing " + rpt);
		return isSameProperties(remote, s, monitor.newChild(1));
	}

	/**
	 * Linear scan over the component's conflicts for the first report on the same item id; it
	 * returns null when there is none.
	 */
	private IItemConflictReport findItemConflictReport(AutoResolveRequest conflict, IVersionableHandle toParent) {
		for (IItemConflictReport rpt : conflict.conflictReport.conflictReport().getConflictsForComponent(
				conflict.configurationDescriptor.getComponentHandle())) {
			if (rpt.item().sameItemId(toParent))
				return rpt;
		}
		return null;
	}

	/**
	 * False when either folder is missing; otherwise true only for the same name and no user
	 * property changes between the two folders.
	 */
	private boolean isMergeableWithEvilTwin(IFolder current, IFolder proposed) {
		return current != null
				&& proposed != null
				&& current.getName().equals(proposed.getName())
				&& MetadataProperties.calcPropertyChanges(current.getUserProperties(), proposed.getUserProperties())
						.isEmpty();
	}

	/**
	 * Exact equality of user properties: the sizes must match and there must be no changes from
	 * current to proposed. A failure reading local metadata counts as not equal.
	 */
	private boolean isSameProperties(IVersionable proposedItem, IShareable shareable, IProgressMonitor progress) {
		Map<String, String> proposed = proposedItem.getUserProperties();
		Map<String, String> current;
		try {
			current = shareable.getMetadataProperties(progress).getCurrentProperties();
		} catch (FileSystemException e) {
			return false;
		}
		if (proposed.size() != current.size())
			return false;
		return MetadataProperties.calcPropertyChanges(current, proposed).isEmpty();
	}

	/**
	 * Three-way merge of user properties onto the share. A changed proposed value is applied when
	 * the local value is absent and the ancestor lacks it too, or when the local value still
	 * equals the ancestor. For example, ancestor {a=1}, proposed {a=2,b=3}, local {a=1,c=4} gives
	 * {a=2,b=3,c=4} and true. With local a=5, b is still applied but the result is false.
	 */
	private boolean performUserPropertyAutoMerge(IVersionable commonAncestorItem, IVersionable proposedItem,
			Shareable shareable, IProgressMonitor progress) throws TeamRepositoryException {

		SubMonitor monitor = SubMonitor.convert(progress, 100);
		Map<String, String> commonProperties;
		if (commonAncestorItem == null) {
			commonProperties = Collections.emptyMap();
		} else {
			commonProperties = commonAncestorItem.getUserProperties();
		}
		Map<String, String> proposedProperties = proposedItem.getUserProperties();
		Map<String, String> currentProperties;
		try {
			// Copied into a new map so the merged values can be edited without touching the map
			// returned by the metadata.
			currentProperties = new HashMap<String, String>(shareable.getMetadataProperties(monitor.newChild(5))
					.getCurrentProperties());
		} catch (FileSystemException e) {
			return false;
		}

		// Figure out what the changes were between the ancestor and proposed 
		MetadataProperties proposedDelta = new MetadataProperties(commonProperties, proposedProperties);
		boolean unmergedChanges = false; // Were there any changes which weren't applied
		boolean changeProperties = false;

		// First iterate over the user properties which have changed in the proposed
		// and see if we can apply them.
		for (Map.Entry<String, String> proposedEntry : proposedDelta.getChangedProperties().entrySet()) {
			String propertyName = proposedEntry.getKey();
			String proposedValue = proposedEntry.getValue();
			String currentValue = currentProperties.get(propertyName);

			// if the proposed value is the same as the current value, no changes are necessary
			if (proposedValue.equals(currentValue)) {
				// do nothing
			}
			// If both current and ancestor are not set, apply the change
			else {
				String commonValue = commonProperties.get(propertyName);
				if (commonValue == null && currentValue == null) {
					currentProperties.put(propertyName, proposedValue);
					changeProperties = true;
				}
				// If the current value is the same as the ancestor then it is safe to apply the change 
				else if (commonValue != null && commonValue.equals(currentValue)) {
					currentProperties.put(propertyName, proposedValue);
					changeProperties = true;
				}
				// If current and ancestor don't match then the changes to this property aren't merged
				else {
					unmergedChanges = true;
				}
			}
		}

		// Next iterate over the user properties which have been removed in the proposed
		// and see if we can apply those changes
		for (String propertyName : proposedDelta.getRemovedProperties()) {

			// If the current has this property set
			String currentValue = currentProperties.get(propertyName);
			if (currentValue != null) {
				// Unset it if its in the ancestor and unchanged, otherwise leave it alone and report it as unmerged
				String commonValue = commonProperties.get(propertyName);
				if (currentValue.equals(commonValue)) {
					currentProperties.remove(propertyName);
					changeProperties = true;
				} else {
					unmergedChanges = true;
				}
			}
		}

		// Apply any merged property changes
		if (changeProperties) {

			// This handler returns 0 for invalid content types and reuses the operation's backup
			// handler.
			ChangePropertiesDilemmaHandler dilemmaHandler = new ChangePropertiesDilemmaHandler() {
				public int invalidContentTypes(List<? extends IChangePropertiesRequest> invalidContentTypeChangeRequests,
						IProgressMonitor monitor) throws FileSystemException {
					return 0;
				}

				public BackupDilemmaHandler getBackupDilemmaHandler() {
					return problemHandler.getBackupDilemmaHandler();
				}
			};

			IChangePropertiesOperation changePropertiesOp = IOperationFactory.instance
					.getChangePropertiesOperation(dilemmaHandler);
			changePropertiesOp.setProperties(shareable, currentProperties);
			disableVerifyInSync(changePropertiesOp);
			changePropertiesOp.run(monitor.newChild(95));
		}

		// True even when nothing had to change; false when at least one proposed change conflicted
		// with a local edit, whether or not other changes were applied.
		return !unmergedChanges;
	}

	/**
	 * Reads the ancestor and proposed links from the server and the local links from the copy file
	 * area, with no local links treated as an empty set. It merges them three-way and writes the
	 * result back through a change-properties operation every time, even when it equals the local
	 * links.
	 */
	private boolean performExternalDataMerge(IWorkspaceConnection wc, IVersionable commonAncestorItem,
			IVersionable proposedItem, Shareable shareable, IProgressMonitor progress) throws TeamRepositoryException {

		SubMonitor monitor = SubMonitor.convert(progress, 100);
		// Compute common ancestor, proposed, and selected file links
		WorkspaceManager manager = (WorkspaceManager) SCMPlatform.getWorkspaceManager(wc.teamRepository());
		IScmService service = manager.getServerConfigurationService();
		ExternalLinks commonAncestorLinks = LinkUtils.getLinks(commonAncestorItem, service, monitor.newChild(1));
		ExternalLinks proposedLinks = LinkUtils.getLinks(proposedItem, service, monitor.newChild(1));

		// Retrieve the file links from the copy file area, deal with possible null value
		FileItemInfo selectedInfo = shareable.getFileItemInfo(monitor.newChild(1));
		ExternalLinks selectedExternalLinks = selectedInfo.getExternalLinks();
		ExternalLinks selectedLinks = selectedExternalLinks != null ? selectedExternalLinks : ExternalLinks.create();

		// Compute changes and merges
		ITeamRepository repo = wc.teamRepository();
		ExternalLinks mergedLinks = autoMergeLinks(commonAncestorLinks, selectedLinks, proposedLinks, repo);

		// Save the merged external links out to the copy file area and update local changes.
		ChangePropertiesDilemmaHandler dilemmaHandler = new ChangePropertiesDilemmaHandler() {
			public int invalidContentTypes(List<? extends IChangePropertiesRequest> invalidContentTypeChangeRequests,
					IProgressMonitor monitor) throws FileSystemException {
				return 0;
			}

			public BackupDilemmaHandler getBackupDilemmaHandler() {
				return problemHandler.getBackupDilemmaHandler();
			}
		};

		IChangePropertiesOperation changeFileLinksOp = IOperationFactory.instance
				.getChangePropertiesOperation(dilemmaHandler);
		changeFileLinksOp.setExternalLink(shareable, mergedLinks);
		disableVerifyInSync(changeFileLinksOp);
		changeFileLinksOp.run(monitor.newChild(95));

		// Return success
		return true;
	}

	/**
	 * Keeps every link from either side that neither side removed relative to the ancestor. For
	 * example, ancestor {L1,L2}, local {L1,L3} and proposed {L2,L4} give removed {L2} ∪ {L1} and
	 * all {L1,L2,L3,L4}, so the merge is {L3,L4}. Links whose type instance changed are then added
	 * again with the latest type for their id.
	 */
	private ExternalLinks autoMergeLinks(ExternalLinks commonAncestorLinks, ExternalLinks selectedLinks,
			ExternalLinks proposedLinks, ITeamRepository repo) throws TeamRepositoryException {
		ExternalLinks removedSelected = LinkUtils.difference(commonAncestorLinks, selectedLinks);
		ExternalLinks removedProposed = LinkUtils.difference(commonAncestorLinks, proposedLinks);
		ExternalLinks allRemoved = LinkUtils.union(removedSelected, removedProposed);
		ExternalLinks allLinks = LinkUtils.union(selectedLinks, proposedLinks);
		/* Every link that is not marked as removed is in the merged result. */
		Collection<ExternalLink> mergedLinks = LinkUtils.difference(allLinks, allRemoved).getAllExternalLinks();

		/* Links that changed only in their link type instance are added again
		 * using the latest link type for their type id.
		 */
		ExternalLinks linksWithCurrentInstance = findInstanceChanges(
				selectedLinks, ExternalLinks.createFromExternalLinkCollection(mergedLinks), repo);
		linksWithCurrentInstance.visitAllExternalLinks(new ExternalLinksVisitor() {
			public void visitLink(ExternalLink link) throws TeamRepositoryException {
				mergedLinks.add(ExternalLink.create(link.getLinkTypeId(), link.getUri()));
			}
		});

		return ExternalLinks.createFromExternalLinkCollection(mergedLinks);
	}

	/**
	 * Diffs the original links against the merged ones and indexes the deleted URIs by
	 * link-service type id. An added link with the same type id and URI as a deletion differs only
	 * in type instance, and it is rebuilt with the latest registered type; links with no
	 * registered type are dropped.
	 */
	private ExternalLinks findInstanceChanges(ExternalLinks originalLinks, ExternalLinks mergedLinks,
			final ITeamRepository repo) throws TeamRepositoryException {

		LinkDiffReport differences = LinkUtils.makeDifferenceReport(originalLinks, mergedLinks);

		final ExternalLinks needToRemove = differences.getDeletions();
		final ExternalLinks needToAdd = differences.getAdditions();

		final Collection<ExternalLink> instanceChanges = NewCollection.arrayList();
		final Map<String, Collection<URI>> removalsByTypeId = NewCollection.hashMap();
		needToRemove.visitAllExternalLinks(new ExternalLinksVisitor() {
			public void visitLink(ExternalLink link) {
				String id = link.getLinkTypeId().toLinkServiceId();
				Collection<URI> linksForTypeId = removalsByTypeId.get(id);
				if (linksForTypeId == null) {
					linksForTypeId = NewCollection.hashSet();
					removalsByTypeId.put(id, linksForTypeId);
				}
				linksForTypeId.add(link.getUri());
			}
		});

		needToAdd.visitAllExternalLinks(new ExternalLinksVisitor() {
			public void visitLink(ExternalLink link) throws TeamRepositoryException {
				String id = link.getLinkTypeId().toLinkServiceId();
				Collection<URI> linksForTypeId = removalsByTypeId.get(id);

				if (linksForTypeId == null || !linksForTypeId.contains(link.getUri())) {
					// no match to be had
					return;
				}

				ExternalLink mergedLink = createMergedLink(link, repo);
				if (mergedLink != null) {
					instanceChanges.add(mergedLink);
				}
			}
		});

		return ExternalLinks.createFromExternalLinkCollection(instanceChanges);
	}

	/**
	 * Creates a new external link to the same URI as the given link, using the latest link type
	 * registered for the link's type id.
	 * 
	 * @param link the original external link
	 * @param repo the repository used to look up the link type
	 * @return the new external link, or <code>null</code> if no link type was found
	 * @throws TeamRepositoryException if the link type lookup fails
	 */
	private ExternalLink createMergedLink(ExternalLink link, ITeamRepository repo) throws TeamRepositoryException {
		ILinkTypeClientLibrary library = (ILinkTypeClientLibrary) repo.getClientLibrary(ILinkTypeClientLibrary.class);

		ILinkType mergedType = library.getLatestLinkTypeForLinkTypeId(link.getLinkTypeId().toLinkServiceId());
		if (mergedType == null) {
			return null;
		}
		LinkTypeIdentifier mergedId = LinkTypeIdentifier.create(mergedType);
		return ExternalLink.create(mergedId, link.getUri());
	}

	/**
	 * A same-item add-add change whose item is a folder.
	 */
	private boolean isSameFolderAddAddConflict(ILogicalChange change) {
		if (change.item() instanceof IFolderHandle) {
			if (isSameItemAddAddChange(change)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True for a kind 1 conflict of type 1 with exactly one conflicting item, when that item has
	 * the same item id as the conflict's own item.
	 */
	private boolean isSameItemAddAddChange(ILogicalChange change) {
		if (change.kind() == 1) {
			if (((ILogicalConflict) change).conflictType() == 1) {
				ILogicalConflict conflict = (ILogicalConflict) change;
				if (conflict.conflictingItems().size() == 1) {
					IVersionableHandle versionableConflictedWith = conflict.conflictingItems().iterator().next();
					if (versionableConflictedWith.sameItemId(conflict.item())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * It returns true when the local flag already equals the proposed one, and false when no
	 * ancestor is available. It also returns true when the proposed side did not change the flag
	 * from the ancestor, so the local value stays. Otherwise it writes the proposed flag and
	 * recomputes local changes when that succeeds. For example, ancestor false, proposed true and
	 * local false lead to setExecutable(true).
	 */
	private boolean performExecutablePropertyMerge(IFileItem commonAncestorItem, IFileItem proposedItem,
			IShareable selectedItem, IProgressMonitor progress) throws FileSystemException {

		SubMonitor monitor = SubMonitor.convert(progress, 100);
		if (proposedItem.isExecutable() == ((Shareable) selectedItem).getFileStorage().isExecutable(
				monitor.newChild(30))) {
			//Properties are already merged.
			return true;
		}

		if (commonAncestorItem == null) {
			//Common ancestor state not available.
			return false;
		}

		if (proposedItem.isExecutable() == commonAncestorItem.isExecutable()) {
			//Nothing to change
			return true;
		}

		// Try merging the executable property onto the file system
		boolean merged = ((Shareable) selectedItem).getFileStorage().setExecutable(proposedItem.isExecutable(),
				monitor.newChild(65));
		if (merged) {
			LocalChangeManager.getInstance().computeChanges(selectedItem, monitor.newChild(5));
		}
		return merged;
	}

	/**
	 * Merges a file's content again after the problem handler answered 0, this time with the
	 * request's default content-type merger. It updates the stored AutoResolveState and recomputes
	 * local changes. The request is added to resolvedConflicts only when the state now passes
	 * isMerged; failures are recorded as statuses.
	 */
	private void retryFileContentMerge(ITeamRepository teamRepository, FailedAutoResolveRequest request,
			Map<UUID, IVersionable> fetched, List<AutoResolveRequest> resolvedConflicts, IProgressMonitor progress) {
		SubMonitor itemProgress = SubMonitor.convert(progress, 100);
		AutoResolveRequest modModConflict = request.getRequest();
		IVersionableHandle commonAncestor = modModConflict.getCommonAncestorState();
		IVersionableHandle proposed = modModConflict.getProposedContributorState();

		// Only file items are retried; for any other item type the request is left as it is.
		if (!(modModConflict.logicalChange.item() instanceof IFileItemHandle))
			return;

		IFileItem commonAncestorItem = null;
		if (commonAncestor != null)
			commonAncestorItem = (IFileItem) fetched.get(commonAncestor.getStateId());

		IFileItem proposedItem = (IFileItem) fetched.get(proposed.getStateId());
		if (proposedItem == null)
			return;
		try {
			IShareable shareable = request.getConflictedShareable();
			ResourceType type = shareable.getResourceType(itemProgress.newChild(1));
			if (type == ResourceType.FILE) {
				IStatus status = getFileContentMerger().performAutoMerge(teamRepository, commonAncestorItem,
						proposedItem, shareable, request.getDefaultContentTypeMerger(), shed, itemProgress
								.newChild(94));
				if (status.isOK()) {
					((AutoResolveState) request.getResolveState()).contentMerged = true;
					LocalChangeManager.getInstance().computeChanges(shareable, itemProgress.newChild(5));
					if (((AutoResolveState) request.getResolveState()).isMerged()) {
						resolvedConflicts.add(modModConflict);
					}
				}
			}
		} catch (Exception e) {
			collectStatus(FileSystemStatusUtil.getStatusFor(e));
		}
	}

	/**
	 * Groups each context's auto-mergeable requests by report and runs one apply-accepted
	 * operation per group. The count comes from how many changes the operation itself reports as
	 * resolved, and a failing group is recorded with its own message while the others continue.
	 */
	private int performStructuralAutoMerge(IProgressMonitor progress) {
		int mergeCount = 0;
		for (Map.Entry<UUID, List<AutoResolveRequest>> requestsByContext : autoMergeableConflicts.entrySet()) {
			IWorkspaceConnection wc = workspaces.get(requestsByContext.getKey());
			Map<ILogicalConflictReport, List<AutoResolveRequest>> requestsByReport = groupRequestsByReport(requestsByContext
					.getValue());
			for (Map.Entry<ILogicalConflictReport, List<AutoResolveRequest>> entry : requestsByReport.entrySet()) {
				ILogicalConflictReport conflictReport = entry.getKey();
				List<ILogicalChange> conflictsToAutoResolve = new ArrayList<ILogicalChange>();
				for (AutoResolveRequest request : entry.getValue()) {
					conflictsToAutoResolve.add(request.logicalChange);
				}
				try {
					IApplyAcceptedOperation op = IOperationFactory.instance
							.getApplyAcceptedOperation(applyAcceptedDilemmaHandler);
					op.setContext(wc, conflictReport);
					op.addChangesToResolve(conflictsToAutoResolve);
					disableVerifyInSync(op);
					op.run(progress);
					mergeCount += op.numChangesResolved();
				} catch (Exception e) {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
							Messages.AutoResolveOperation_1, e));
				}
			}
		}
		return mergeCount;
	}

	/**
	 * Groups by report in a hash map, so the order of the groups is not the order of the requests;
	 * within a group the request order is kept.
	 */
	private Map<ILogicalConflictReport, List<AutoResolveRequest>> groupRequestsByReport(
			List<AutoResolveRequest> requests) {
		Map<ILogicalConflictReport, List<AutoResolveRequest>> result = new HashMap<ILogicalConflictReport, List<AutoResolveRequest>>();
		for (AutoResolveRequest autoResolveRequest : requests) {
			List<AutoResolveRequest> grouping = result.get(autoResolveRequest.getLogicalConflictReport());
			if (grouping == null) {
				grouping = new ArrayList<AutoResolveRequest>();
				result.put(autoResolveRequest.getLogicalConflictReport(), grouping);
			}
			grouping.add(autoResolveRequest);
		}
		return result;
	}

	/**
	 * Same grouping as groupRequestsByReport, applied to server-side resolvers.
	 */
	private Map<ILogicalConflictReport, List<RemoteAutoResolver>> groupRemoteRequestsByReport(
			List<RemoteAutoResolver> requests) {
		Map<ILogicalConflictReport, List<RemoteAutoResolver>> result = new HashMap<ILogicalConflictReport, List<RemoteAutoResolver>>();
		for (RemoteAutoResolver request : requests) {
			List<RemoteAutoResolver> grouping = result.get(request.getLogicalConflictReport());
			if (grouping == null) {
				grouping = new ArrayList<RemoteAutoResolver>();
				result.put(request.getLogicalConflictReport(), grouping);
			}
			grouping.add(request);
		}
		return result;
	}

	/**
	 * Fetches the complete states in one call and keys them by state id, dropping nulls. An empty
	 * list makes no server call and gives an empty map; a state requested twice appears once.
	 */
	private static Map<UUID, IVersionable> fetchItems(IWorkspaceConnection wc, List<IVersionableHandle> toFetch,
			IProgressMonitor progress) throws TeamRepositoryException {
		Map<UUID, IVersionable> result = new HashMap<UUID, IVersionable>();
		IWorkspaceManager manager = SCMPlatform.getWorkspaceManager(wc.teamRepository());
		if (!toFetch.isEmpty()) {
			List<IVersionable> fetched = manager.versionableManager().fetchCompleteStates(toFetch, progress);

			for (IVersionable item : fetched) {
				if (item != null) {
					result.put(item.getStateId(), item);
				}
			}
			return result;
		}
		return result;
	}

	/**
	 * Three-way merge of content type and line delimiter onto the share, both queued on at most
	 * one change-properties operation. success is a one-element array so the anonymous handler can
	 * clear it when line delimiters are inconsistent or properties invalid. Those callbacks are
	 * then forwarded to the real handler, which means a problem found while the operation runs
	 * still makes this return false.
	 */
	private boolean performFilePropertyAutoMerge(IFileItem commonAncestorItem, IFileItem proposedItem,
			Shareable shareable, SubMonitor progress) throws FileSystemException, TeamRepositoryException {
		final boolean[] success = new boolean[] { true };

		ChangePropertiesDilemmaHandler changePropertiesDilemmaHandler = new ChangePropertiesDilemmaHandler() {
			public int invalidContentTypes(List<? extends IChangePropertiesRequest> invalidContentTypeChangeRequests,
					IProgressMonitor monitor) throws FileSystemException {
				return 0;
			}

			public int inconsistentLineDelimiters(
					List<? extends IChangePropertiesRequest> inconsistentLineDelimiterChangeRequests,
					IProgressMonitor monitor) throws FileSystemException {
				success[0] = false;
				return problemHandler.getChangePropertiesDilemmaHandler().inconsistentLineDelimiters(
						inconsistentLineDelimiterChangeRequests, monitor);
			}

			public int invalidProperties(List<? extends IChangePropertiesRequest> invalidPropertyChangeRequests,
					IProgressMonitor monitor) throws FileSystemException {
				success[0] = false;
				return problemHandler.getChangePropertiesDilemmaHandler().invalidProperties(
						invalidPropertyChangeRequests, monitor);
			}

			public BackupDilemmaHandler getBackupDilemmaHandler() {
				return problemHandler.getBackupDilemmaHandler();
			}
		};

		IChangePropertiesOperation op = null;
		IFileContent proposedContent = proposedItem.getContent();
		IFileContent commonAncestorContent = null;
		if (commonAncestorItem != null) {
			commonAncestorContent = commonAncestorItem.getContent();
		}
		progress.setWorkRemaining(100);

		String currentContentType = shareable.getContentType(progress.newChild(10));
		String proposedContentType = proposedItem.getContentType();
		// With no ancestor the ancestor type is the empty string, so any proposed content type
		// counts as changed.
		String commonAncestorContentType = "";
		if (commonAncestorItem != null) commonAncestorContentType = commonAncestorItem.getContentType(); 
		// A changed type is applied when the local type is unknown or still equals the ancestor's.
		// Otherwise the merge fails unless the local type already equals the proposed one; for
		// example, ancestor A, proposed B and local A give B.
		if (!commonAncestorContentType.equals(proposedContentType)) {
			if (currentContentType == null || currentContentType.equals(commonAncestorContentType)) {
				op = IOperationFactory.instance.getChangePropertiesOperation(changePropertiesDilemmaHandler);
				op.setContentType(shareable, proposedContentType);
			} else {
				if (!currentContentType.equals(proposedContentType)) {
					success[0] = false;
				}
			}
		}
		FileLineDelimiter currentLineDelimiter = shareable.getLineDelimiter(progress.newChild(10));
		FileLineDelimiter proposedLineDelimiter = proposedContent.getLineDelimiter();
		FileLineDelimiter commonAncestorLineDelimiter = null;
		if (commonAncestorContent != null) {
			commonAncestorLineDelimiter = commonAncestorContent.getLineDelimiter();
		}
		// The line delimiter is only considered while success is still true, and the same rule
		// applies with enum identity. A missing ancestor gives a null delimiter, so a non-null
		// proposed delimiter counts as changed.
		if (success[0]) {
			if (commonAncestorLineDelimiter != proposedLineDelimiter) {
				if (currentLineDelimiter == null || currentLineDelimiter == commonAncestorLineDelimiter) {
					if (op == null) {
						op = IOperationFactory.instance.getChangePropertiesOperation(changePropertiesDilemmaHandler);
					}
					op.setLineDelimiter(shareable, proposedLineDelimiter);
				} else {
					if (currentLineDelimiter != proposedLineDelimiter) {
						success[0] = false;
					}
				}
			}
		}
		// Nothing is written unless both checks succeeded and at least one change was queued.
		if (success[0] && op != null) {
			disableVerifyInSync(op);
			op.run(progress.newChild(80));
		}

		return success[0];
	}

	/**
	 * Rejects null arguments and records the connection under its resolved workspace id. It then
	 * looks for the item conflict on the same item. With none found, the change counts as resolved
	 * at once. Otherwise the evil-twin test runs first, then the content test, then the
	 * auto-mergeable test; a request matching none of them is dropped.
	 */
	public void autoResolveConflict(IWorkspaceConnection connection, ILogicalConflictReport conflictReport,
			ILogicalChange logicalChange) {
		if (conflictReport == null) {
			throw new IllegalArgumentException();
		}
		if (logicalChange == null) {
			throw new IllegalArgumentException();
		}
		if (connection == null) {
			throw new IllegalArgumentException();
		}
		workspaces.put(connection.getResolvedWorkspace().getItemId(), connection);
		IUpdateReport report = conflictReport.conflictReport();
		IItemConflictReport conflictFound = null;

		for (IItemConflictReport conflictedItem : report.conflicts()) {
			if (conflictedItem.item().sameItemId(logicalChange.item())) {
				conflictFound = conflictedItem;
				break;
			}
		}

		if (conflictFound == null) {
			conflictsResolvedCount++;
		} else {
			AutoResolveRequest request = new AutoResolveRequest(connection, conflictReport, logicalChange, conflictFound);
			if (isEvilTwinResolvable(request)) {
				addRequest(evilTwinConflicts, request);
			} else if (request.isContentConflict()) {
				addRequest(contentConflicts, request);
			} else if (request.isAutoMergeable()) {
				addRequest(autoMergeableConflicts, request);
			}
		}
	}

	/**
	 * Buckets requests by the item id of the facade's context handle; the perform methods later
	 * use that same key to look up the workspace connection.
	 */
	private void addRequest(HashMap<UUID, List<AutoResolveRequest>> requests, AutoResolveRequest request) {
		IContextHandle context = request.getAffectedConfiguation().getConnectionHandle();
		List<AutoResolveRequest> requestsForContext = requests.get(context.getItemId());
		if (requestsForContext == null) {
			requestsForContext = new ArrayList<AutoResolveRequest>();
			requests.put(context.getItemId(), requestsForContext);
		}
		requestsForContext.add(request);
	}

	/**
	 * Mark-as-merged operations created after this call disable non-atomic commit.
	 */
	public void disableNonAtomicCommit() {
		nonAtomicCommitIsAnOption = false;
	}

	/**
	 * Turns non-atomic commit back on, and every later mark-as-merged operation receives the given
	 * upload limit.
	 */
	public void enableNonAtomicCommit(int numberUploads) {
		nonAtomicCommitIsAnOption = true;
		nonAtomicCommitFileUploadLimit = numberUploads;
	}
}
