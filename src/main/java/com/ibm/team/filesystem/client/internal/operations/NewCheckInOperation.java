/*
 * Checks in pending local file-system changes to the repository workspaces they are shared with.
 * Callers queue work with either requestCheckin overload, which groups shareables or local changes
 * by sandbox and configuration into per-component requests; execute must follow. execute regroups
 * the requests by workspace connection, takes a workspace write lock and then a copy file area
 * lock, and runs each group through runRequest. For each group, runRequest gathers the changes
 * plus the changes they depend on, verifies them in sync, and picks a change set for each.
 * commitChanges then uploads file content, builds configuration ops, commits them and writes the
 * results back to the copy file areas. savedVersionable is filled by addConfigOp and read by
 * updateMetadata, and changeSetsCommitted collects every committed change set across the run.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IFileContentManagerSession;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Sandbox;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChange;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeTracker;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICheckinOperation;
import com.ibm.team.filesystem.client.operations.IDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.FilesystemFactory;
import com.ibm.team.filesystem.common.internal.SymbolicLink;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.ConfigurationDescriptor;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.ScmFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * An operation that checks in local changes to the repository workspaces
 * they are shared with. The operation may require additional programmatic
 * input through its dilemma handler when a problem is detected.
 */
public class NewCheckInOperation extends FileSystemOperation implements
		ICheckinOperation {

	private static final String MULTI_SANDBOX_WARNING = "Component ''{0}'' loaded in multiple sandboxes. Not setting metadata."; //$NON-NLS-1$
	
	/**
	 * A single request to checkin changes of one component.
	 */
	public static abstract class ComponentCheckInRequest {
		/**
		 * Null until determineChangesAndVerifyInSync fills it from getChanges; addRequiredChanges
		 * then widens it, and it is emptied when the sandbox has no copy file area. The outer
		 * class reads it directly in runRequest and commitChanges, so those must run after that
		 * method.
		 */
		private Set<ILocalChange> allChanges;
		/**
		 * Keyed by the item id of the change set chosen for each change; the null key holds
		 * changes for which ChangeSetChooser found no change set, and commitChanges sends those to
		 * the workspace's current change set or a new one.
		 */
		private Map<UUID, Set<ILocalChange>> changesToCommit;
		/**
		 * Maps each non-null key of changesToCommit back to its change set handle, so
		 * commitChanges can turn a key into the handle to commit into.
		 */
		private Map<UUID, IChangeSetHandle> changeSetsToCommit;
		
		protected final ISandbox sandbox;
		/**
		 * The preferred change set, which may be null; runRequest passes it to ChangeSetChooser
		 * for every change of this request.
		 */
		protected final IChangeSetHandle changeSet;
		protected final String commentForNewChangeSet;
		protected final IWorkspaceConnection workspace;
		protected final IComponentHandle component;
		
		/**
		 * Stores the arguments as given with no null checks; subclasses supply how changes are
		 * found and validated.
		 */
		protected ComponentCheckInRequest(ISandbox sb, IWorkspaceConnection workspace, 
				IComponentHandle component, IChangeSetHandle csHandle, String commentForNewChangeSet) {
			this.sandbox = sb;
			this.workspace = workspace;
			this.component = component;
			this.changeSet = csHandle;
			this.commentForNewChangeSet = commentForNewChangeSet;
		}
		
		/** 
		 * Get all changes for the request
		 * @param refresh -- if true, attempts to refresh the local file system and
		 * sync the changes in pending state.
		 * @param monitor -- progress monitor
		 * @return the changes of this request
		 * @throws FileSystemException
		 */
		public abstract ILocalChange[] getChanges(boolean refresh, IProgressMonitor monitor) throws FileSystemException;
		
		public final IComponentHandle getComponent() {
			return component;
		}
		
		public final IWorkspaceConnection getWorkspace() {
			return workspace;
		}
		
		/**
		 * Verifies that the request is valid.
		 * @param monitor -- progress monitor
		 * @throws FileSystemException
		 */
		public abstract void validate(IProgressMonitor monitor) throws FileSystemException;
		
		/**
		 * Looks the tracker up afresh on each call by resolved workspace, component and sandbox
		 * root. A null result makes execute skip validate and determineChangesAndVerifyInSync skip
		 * addRequiredChanges for this request, though it is still committed.
		 */
		public final LocalChangeTracker getTracker() throws FileSystemException {
			LocalChangeManager lcm = (LocalChangeManager) FileSystemCore.getSharingManager().getLocalChangeManager();
			return lcm.findTracker(getWorkspace().getResolvedWorkspace(), getComponent(), getSandbox().getRoot());
		}
		
		public final String getCommentForNewChangeSet() {
			return commentForNewChangeSet;
		}
		
		public final void setChangesToCommit(HashMap<UUID, Set<ILocalChange>> changesToCommit) {
			this.changesToCommit = changesToCommit;
		}

		public final void setChangeSetsToCommit(Map<UUID, IChangeSetHandle> changeSetsToCommit) {
			this.changeSetsToCommit = changeSetsToCommit;
		}

		/**
		 * Looked up by sandbox root on each call; WorkspaceCheckInRequest.allCfas and
		 * commitChanges both use this lookup, while determineChangesAndVerifyInSync uses
		 * getExistingCopyFileArea and treats its null result as an error.
		 */
		public final ICopyFileArea getCfa() {
			return CopyFileAreaManager.instance.getCopyFileAreaForPath(getSandbox().getRoot());
		}
		
		public final ISandbox getSandbox() {
			return sandbox;
		}

		public final IChangeSetHandle getPreferredChangeSet() {
			return changeSet;
		}
	}
	
	/**
	 * Each requestCheckin call appends to this list and execute processes every entry, so requests
	 * from several calls are committed in one run.
	 */
	private final Collection<ComponentCheckInRequest> componentRequests = new LinkedList<ComponentCheckInRequest>();
	
	/**
	 * Groups the component requests that share one workspace connection item id. The workspace is
	 * taken from the first request, so the list must be non-empty; groupRequestsByConnection only
	 * builds it from non-empty lists.
	 */
	private static class WorkspaceCheckInRequest {
		final List<ComponentCheckInRequest> reqs;
		final IWorkspaceConnection workspace;
		Set<ICopyFileArea> allSandboxes = null;
		public WorkspaceCheckInRequest(List<ComponentCheckInRequest> reqs) {
			this.reqs = reqs;
			this.workspace = reqs.iterator().next().getWorkspace();
		}
		public IWorkspaceConnection getWorkspace() {
			return workspace;
		}
		/**
		 * Built on first call and cached; the set collapses sandboxes that several component
		 * requests share, so two components loaded in one sandbox count as one copy file area.
		 */
		public Set<ICopyFileArea> allCfas() {
			if (allSandboxes == null) {
				allSandboxes = new HashSet<ICopyFileArea>();
				for (ComponentCheckInRequest compReq : reqs) {
					allSandboxes.add(compReq.getCfa());
				}
			}
			return allSandboxes;
		}
	}
	
	/**
	 * Keyed by change set item id and filled with putAll after each workspace commit, so it covers
	 * all workspaces in the run and a change set committed twice appears once.
	 */
	protected final Map<UUID, IChangeSetHandle> changeSetsCommitted = new HashMap<UUID, IChangeSetHandle>();
	
	/**
	 * The resolved handler, never null after construction; it supplies the backup, out-of-sync,
	 * line-delimiter, encoding and non-atomic-commit decisions.
	 */
	protected final CommitDilemmaHandler commitProblemHandler;
	
	/**
	 * If set to true, refresh before the local state is acquired.
	 * Default is false.
	 */
	private boolean refreshBeforeRun = false;

	/**
	 * Get the collection of change sets committed.
	 * @return collection of change set handles actually committed.
	 */
	public Collection<IChangeSetHandle> getCommittedChangeSets() {
		// Returns the live values view of changeSetsCommitted, so it reflects commits made after
		// the call.
		return changeSetsCommitted.values();
	}

	/**
	 * Mapping from component UUID to item UUID to versionable.
	 */
	private Map<UUID, Map<UUID, IVersionable>> savedVersionable = new HashMap<UUID, Map<UUID, IVersionable>>();
	
	/**
	 * Passed to CheckinUploadHandler.convert for every uploaded file that needs conversion after
	 * the upload.
	 */
	private Shed backupShed;
	
	private final IRepositoryResolver resolver;
	
	/**
	 * When false, commitChanges never asks the handler about a non-atomic commit and commits
	 * atomically.
	 */
	private boolean nonAtomicCommitIsAnOption = true;
	
	/**
	 * Threshold on the number of file uploads at which commitChanges offers a non-atomic commit;
	 * with the default, 199 uploads stay atomic and 200 trigger the question.
	 */
	private int uploadLimit = 200;
	
	/**
	 * Create a new commit operation using a specific problem handler.  If null
	 * is passed for the handler, the default problem handler for commit
	 * operations is used.
	 * @param commitProblemHandler the problem handler
	 * @param resolver the repository resolver; must not be null
	 */
	public NewCheckInOperation(CommitDilemmaHandler commitProblemHandler, IRepositoryResolver resolver) {
		// The same null-to-default choice is made for the superclass and for commitProblemHandler,
		// so both use one handler.
		super(commitProblemHandler == null ? CommitDilemmaHandler.getDefault_2() : commitProblemHandler);
		// The resolver is checked only after the superclass is built, so a null resolver still
		// throws before any request can be made.
		if (resolver == null) {
			throw new IllegalArgumentException();
		}
		this.commitProblemHandler = commitProblemHandler == null
			? CommitDilemmaHandler.getDefault_2() : commitProblemHandler;
		this.resolver = resolver;
		// Uses the resolved field rather than the argument, so a null argument still yields a shed
		// from the default handler's backup dilemma handler.
		backupShed = new Shed(this.commitProblemHandler.getBackupDilemmaHandler());
	}
	
	/**
	 * Request a set of shareables to be checked in.  If a change set handle is
	 * passed, it will be used as the preferred change set for all checkins.
	 * 
	 * @param toCommit -- list of shareables to checkin 
	 * @param changeSet -- preferred changeset to commit into; must belong
	 * 		     to the same component as each shareable being checked in.  May be null.
	 * @param commentForNewChangeSet -- comment to associate with a new changeset,
	 * 		     if one is created
	 * @param progress -- progress monitor
	 * @throws FileSystemException
	 */
	public void requestCheckin(IShareable[] toCommit, IChangeSetHandle changeSet, String commentForNewChangeSet, IProgressMonitor progress) throws FileSystemException {
		// A null array is rejected; an empty array creates no requests.
		if (toCommit == null) {
			throw new IllegalArgumentException("Call requestCheckin() with just the workspace/component"); //$NON-NLS-1$
		}
		// Two-level grouping: sandbox, then configuration (workspace and component), then the
		// shareables that go into one ShareableCheckinRequest.
		HashMap<ISandbox, HashMap<ConfigurationFacade, List<IShareable>>> grouped = new HashMap<ISandbox, HashMap<ConfigurationFacade,List<IShareable>>>();
		// Six units per shareable; for example 10 shareables give 60 units, of which each share
		// lookup below uses one before the later phases reset the remaining work.
		SubMonitor monitor = SubMonitor.convert(progress, Messages.NewCheckInOperation_GETTING_READY_TO_UPLOAD, toCommit.length*6);
		
		// get the components requested into a data structure we can refer to (and do some sanity checks)
		monitor.subTask(Messages.NewCheckInOperation_ORDERING_CHANGES_TO_LOCAL_FILES_AND_FOLDERS);
		for (IShareable shareable : toCommit) {
			HashMap<ConfigurationFacade, List<IShareable>> configs = grouped.get(shareable.getSandbox());
			if (configs == null) {
				configs = new HashMap<ConfigurationFacade, List<IShareable>>();
				grouped.put(shareable.getSandbox(), configs);
			}
			// A shareable with no share aborts the whole call before any request is added to
			// componentRequests.
			IShare share = shareable.getShare(monitor.newChild(1));
			if (share == null) {
				throw new FileSystemException(Messages.NewCheckInOperation_MISSING_SHARE);
			}
			ConfigurationFacade descriptor = null;
			descriptor = new ConfigurationFacade(share.getSharingDescriptor(), resolver);
			List<IShareable> shareables = configs.get(descriptor);
			if (shareables == null) {
				shareables = new LinkedList<IShareable>();
				configs.put(descriptor, shareables);
			}
			shareables.add(shareable);
		}
		
		// The preferred change set is checked against the component of every configuration in each
		// sandbox group before any request is created.
		if (changeSet != null) {
			// Do some sanity checking
			monitor.setWorkRemaining(grouped.size() * 2);
			monitor.subTask(Messages.NewCheckInOperation_ENSURE_CHANGESET_SANE);
			for (Map.Entry<ISandbox, HashMap<ConfigurationFacade, List<IShareable>>> group : grouped.entrySet()) {
				validateChangeset(group.getValue().keySet(), changeSet, monitor.newChild(1));
			}
		}
			
		// actually organize the work to be done
		monitor.subTask(Messages.NewCheckInOperation_ORDERING_CHANGES_TO_FILES);
		monitor.setWorkRemaining(grouped.size());
		
		// One request per distinct sandbox and configuration pair; for example three shareables in
		// one sandbox, two in component A and one in B, give two requests.
		for (Map.Entry<ISandbox, HashMap<ConfigurationFacade, List<IShareable>>> group : grouped.entrySet()) {
			// Create the requests themselves
			SubMonitor subMonitor = SubMonitor.convert(monitor.newChild(1), group.getValue().size() * 2);
			for (Map.Entry<ConfigurationFacade, List<IShareable>> req : group.getValue().entrySet()) {
				IWorkspaceConnection wsConn;
				try {
					// Connection lookup may contact the repository; anything other than a
					// workspace connection, such as a stream, is refused.
					IConnection conn = req.getKey().getConnection(subMonitor.newChild(1));
					if (!(conn instanceof IWorkspaceConnection)) {
						throw new FileSystemException("Attempt to commit into a non-workspace connection"); //$NON-NLS-1$
					}
					wsConn = (IWorkspaceConnection) conn;
				} catch (TeamRepositoryException e) {
					throw new FileSystemException(Messages.NewCheckInOperation_COULD_NOT_GET_CONNECTION, e);
				}
				IComponentHandle myComponent = req.getKey().componentHandle;
				// Throws IllegalArgumentException if any shareable lies in another sandbox, has no
				// share, or belongs to another component.
				validateShareableRequest(group.getKey(), wsConn, myComponent, req.getValue(), subMonitor.newChild(1));
				IShareable[] shareables = req.getValue().toArray(new IShareable[req.getValue().size()]);
				componentRequests.add(new ShareableCheckinRequest(wsConn, myComponent, group.getKey(), 
						shareables, changeSet, commentForNewChangeSet));
			}
		}
	}
	
	/**
	 * Fetches the complete change set once per configuration and requires its component to match
	 * that configuration's. For example shareables in components A and B with a change set of A
	 * fail on B with INCONSISTENT_COMPONENT, so a preferred change set fits only single-component
	 * requests.
	 */
	private void validateChangeset(Set<ConfigurationFacade> configs, IChangeSetHandle changeSet, SubMonitor monitor) throws FileSystemException {
		monitor = SubMonitor.convert(monitor, configs.size());
		for (ConfigurationFacade desc : configs) {
			IChangeSet cs;
			try {
				cs = (IChangeSet) desc.getTeamRepository().itemManager()
					.fetchCompleteItem(changeSet, 0, monitor.newChild(1));
			} catch (TeamRepositoryException e) {
				throw new FileSystemException(Messages.NewCheckInOperation_FAILURE_GETTING_COMPLETE_ITEM_STATE, e);
			}
			if (!desc.componentHandle.sameItemId(cs.getComponent())) {
				throw new FileSystemException(Messages.NewCheckInOperation_INCONSISTENT_COMPONENT);
			}
		}
	}

	/**
	 * Same as the shareable overload but keyed by each change's copy file area root; every change
	 * must be a LocalChange because of the cast below, and a change without a shareable or share
	 * aborts the call.
	 */
	public void requestCheckin(ILocalChange[] toCommit, IChangeSetHandle changeSet, String commentForNewChangeSet, IProgressMonitor progress) throws FileSystemException {
		if (toCommit == null) {
			throw new IllegalArgumentException("Call requestCheckin() with just the workspace/component");
		}
		SubMonitor monitor = SubMonitor.convert(progress, toCommit.length*2);
		HashMap<ILocation, HashMap<ConfigurationFacade, List<ILocalChange>>> grouped = new HashMap<ILocation, HashMap<ConfigurationFacade,List<ILocalChange>>>();
		
		for (ILocalChange change : toCommit) {
			ILocation cfaPath = ((LocalChange) change).getCfaRoot();
			HashMap<ConfigurationFacade, List<ILocalChange>> connections = grouped.get(cfaPath);
			if (connections == null) {
				connections = new HashMap<ConfigurationFacade, List<ILocalChange>>();
				grouped.put(cfaPath, connections);
			}
			IShareable shareable = change.getShareable();
			if (shareable == null) {
				throw new FileSystemException(Messages.NewCheckInOperation_MISSING_FILE_OR_FOLDER_FOR_CHANGE);
			}
			// Resolves the share from the change's connection, component and target rather than
			// from the shareable, so a change is grouped under the configuration it was tracked
			// against.
			IShare desc = SharingManager.getInstance().getShare(shareable.getSandbox().getRoot(),
					change.getConnection(), change.getComponent(), change.getTarget(), monitor.newChild(1));
			if  (desc == null) {
				throw new FileSystemException(Messages.NewCheckInOperation_NOT_SHARED);
			}
			ConfigurationFacade configurationDescriptor = new ConfigurationFacade(desc.getSharingDescriptor(), resolver);
			List<ILocalChange> changes = connections.get(configurationDescriptor);
			if (changes == null) {
				changes = new LinkedList<ILocalChange>();
				connections.put(configurationDescriptor, changes);
			}
			changes.add(change);
		}
		
		if (changeSet != null) {
			// Do some sanity checking
			monitor.setWorkRemaining(grouped.size() * 2);
			monitor.subTask(Messages.NewCheckInOperation_ENSURE_CHANGESET_SANE);
			for (Map.Entry<ILocation, HashMap<ConfigurationFacade, List<ILocalChange>>> group : grouped.entrySet()) {
				validateChangeset(group.getValue().keySet(), changeSet, monitor.newChild(1));
			}
		}

		// Now create the requests
		monitor.setWorkRemaining(grouped.size());
		for (Map.Entry<ILocation, HashMap<ConfigurationFacade, List<ILocalChange>>> group : grouped.entrySet()) {
			// Actually create the requests themselves
			SubMonitor subMonitor = SubMonitor.convert(monitor.newChild(1), group.getValue().size() * 2);
			for (Map.Entry<ConfigurationFacade, List<ILocalChange>> req : group.getValue().entrySet()) {
				IWorkspaceConnection wsConn;
				try {
					IConnection conn = req.getKey().getConnection(subMonitor.newChild(1));
					if (!(conn instanceof IWorkspaceConnection)) {
						throw new IllegalArgumentException("Attempt to commit into a non-workspace connection");
					}
					wsConn = (IWorkspaceConnection) conn;
				} catch (TeamRepositoryException e) {
					throw new FileSystemException(Messages.NewCheckInOperation_COULD_NOT_GET_CONNECTION, e);
				}
				IComponentHandle myComponent = req.getKey().componentHandle;
				// The Sandbox is rebuilt from the copy file area root used as the grouping key, so
				// all changes of one request share that root.
				componentRequests.add(new LocalChangeCheckinRequest(wsConn, myComponent,
						new Sandbox(group.getKey()), req.getValue().toArray(new ILocalChange[req.getValue().size()]), 
						changeSet, commentForNewChangeSet));
			}
		}
	}
	
	/**
	 * Collects the shares of the given changes that belong to this workspace and component, dedups
	 * them in a set, and builds a scheduling rule over their root shareables; changes from other
	 * configurations add nothing to the rule.
	 */
	static ISchedulingRule generateRuleFor(IWorkspaceConnection wsConn, IComponentHandle component, ILocalChange[] changes, IProgressMonitor monitor) throws FileSystemException {
		HashSet<IShare> shares = new HashSet<IShare>();
		SubMonitor progress = SubMonitor.convert(monitor, changes.length);
		for (ILocalChange change : changes) {
			IShare share = change.getShareable().getShare(progress.newChild(1));
			ISharingDescriptor desc = share.getSharingDescriptor();
			if (desc.getConnectionHandle().sameItemId(wsConn.getContextHandle()) && desc.getComponent().sameItemId(component)) {
				shares.add(share);
			}
		}
		Collection<IShareable> roots = new ArrayList<IShareable>(shares.size());
		for (IShare share : shares) {
			roots.add(share.getShareable());
		}
		return SharingManager.getInstance().makeSchedulingRuleForIDE(roots);
	}
	
	/**
	 * Checks that every shareable sits in the given sandbox, has a share, and that the share's
	 * component matches; the workspace argument is not consulted.
	 */
	private void validateShareableRequest(ISandbox sandbox, IConnection workspace, IComponentHandle component, List<IShareable> shareables, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, shareables.size());
		for (IShareable shareable : shareables) {
			if (!shareable.getSandbox().equals(sandbox)) {
				throw new IllegalArgumentException("Shareable "+shareable.getFullPath().toString()+" does not have the same root path as Sandbox ("+sandbox.getRoot()+")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			IShare share = shareable.getShare(progress.newChild(1));
			if (share == null) {
				throw new IllegalArgumentException("Shareable "+shareable+" has no share"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (!share.getSharingDescriptor().getComponent().sameItemId(component)) {
				throw new IllegalArgumentException("Shareable "+shareable+" is not in component "+component); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
	}
	
	/**
	 * Groups componentRequests by the item id of their workspace connection. The groups come out
	 * in HashMap order, so workspaces are not processed in request order.
	 */
	private List<WorkspaceCheckInRequest> groupRequestsByConnection() {
		HashMap<UUID, List<ComponentCheckInRequest>> groupedRequests = new HashMap<UUID, List<ComponentCheckInRequest>>();
		for (ComponentCheckInRequest req : componentRequests) {
			IWorkspaceConnection conn = req.getWorkspace();
			UUID connId = conn.getContextHandle().getItemId();
			CollectionUtil.addToMapOfLists(groupedRequests, connId, req);
		}
		List<WorkspaceCheckInRequest> bulkRequests = new ArrayList<WorkspaceCheckInRequest>(groupedRequests.size());
		for (List<ComponentCheckInRequest> reqs : groupedRequests.values()) {
			bulkRequests.add(new WorkspaceCheckInRequest(reqs));
		}
		return bulkRequests;
	}
	
	@Override
    protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
    	// 100 units: one for taking the workspace lock and 99 for the work done inside the
    	// file-system lock.
    	SubMonitor mon = SubMonitor.convert(monitor, Messages.NewCheckInOperation_0, 100);
    	mon.setTaskName(Messages.NewCheckInOperation_1);
    	
    	// One lock entry per workspace and component pair named by the requests; the same set
    	// later forms the copy file area lock request.
    	Set<ConfigurationFacade> workspaceLocks = new HashSet<ConfigurationFacade>();
    	
    	for (ComponentCheckInRequest req : componentRequests) {
    		ConfigurationFacade desc = new ConfigurationFacade(req.getWorkspace(), req.getComponent());
    		workspaceLocks.add(desc);
    	}
    	
    	/*
    	 * The flow node lock is acquired first; the copy file areas lock is
    	 * acquired inside the runnable.
    	 */
    	IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				SubMonitor mon = SubMonitor.convert(monitor, 100);
				try {
					ICopyFileAreaManager.ICopyFileAreaLockRequestFactory factory = ICopyFileAreaManager.instance.lockRequestFactory();
					// One lock request covers every configuration of the run, so all copy file
					// areas involved are locked together before any validation.
					ICopyFileAreasLock cfaLock = ICopyFileAreaManager.instance.lock(Collections.singleton(factory.getLockRequest(workspaceLocks, true)), mon.newChild(1));
					try {
						// Shared across all workspace groups and handed to every ChangeSetChooser,
						// so choices made for one group are visible to the next.
						ArrayList<IAuditable> determinants = new ArrayList<IAuditable>();
						SubMonitor subProgress = mon.newChild(98);
						// Ten units per component request: one for its validate call, and nine for
						// each workspace group's runRequest.
						subProgress.setWorkRemaining(componentRequests.size() * 10);
						List<WorkspaceCheckInRequest> workspaceReqs = groupRequestsByConnection();
						for (WorkspaceCheckInRequest workspaceReq : workspaceReqs) {
							for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
								// A request without a tracker is not validated but still goes
								// through runRequest with the rest of its group.
								if (compReq.getTracker() == null) {
									// no tracker for this request, skip validation
									continue;
								}
								compReq.validate(subProgress.newChild(1));
							}
							runRequest(workspaceReq, determinants, subProgress.newChild(9));
						}
					} finally {
						// Released in finally so a failed validation or commit does not leave the
						// copy file areas locked.
						cfaLock.release(mon.newChild(1));
					}
				} catch (FileSystemException e) {
					// IRunnableWithProgress only allows InvocationTargetException and
					// InterruptedException, so the checked repository exceptions are wrapped.
					throw new InvocationTargetException(e);
				} catch (TeamRepositoryException e) {
					throw new InvocationTargetException(e);
				}
			}    		
    	};
    	
    	// And now run the request with only ONE FlowNode lock
    	FlowNodeLock jazzWorkspaceLock = WorkspaceLockUtil.acquireWrite(workspaceLocks, mon.newChild(1));
    	// The write lock is released in finally; commitComplete below is only reached when the
    	// whole run succeeded.
    	try {
    		runWithinFileSystemLock(runnableWithProgress, 
    				Messages.NewCheckInOperation_21,
    				mon.newChild(99));
    	} finally {
        	WorkspaceLockUtil.release(jazzWorkspaceLock);
    	}
    	commitProblemHandler.commitComplete();
    	mon.done();
    }
	
	/**
	 * Work is 100 plus one per component: one for gathering and verifying changes, one per
	 * component for choosing change sets, and 99 for the commit; three components give 103 units.
	 */
	protected void runRequest(WorkspaceCheckInRequest workspaceReq, Collection<IAuditable> determinants, SubMonitor mon) throws FileSystemException, TeamRepositoryException {
		String checkInMsg = NLS.bind(Messages.NewCheckInOperation_2, workspaceReq.getWorkspace().getResolvedWorkspace().getName());
		
		mon = SubMonitor.convert(mon, checkInMsg, 100 + workspaceReq.reqs.size());

		// Must run first, because it fills allChanges, which the loop below reads.
		determineChangesAndVerifyInSync(workspaceReq, mon.newChild(1));

		// finally, run through each component
		int ct = 0;
		for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
			SubMonitor iterMon = mon.newChild(1);
			iterMon.subTask(NLS.bind(Messages.NewCheckInOperation_FINDING_LOCAL_CHANGES, ct++, workspaceReq.reqs.size()));
			iterMon.setWorkRemaining(100);
			
			IWorkspaceConnection workspace = compReq.getWorkspace();
			IComponentHandle component = compReq.getComponent();

			// organize the work to be done
			ChangeSetChooser organizer = new ChangeSetChooser(workspace, determinants);
			HashMap<UUID, IChangeSetHandle> changeSetsToCommit = new HashMap<UUID, IChangeSetHandle>();
			HashMap<UUID, Set<ILocalChange>> changesToCommit = new HashMap<UUID, Set<ILocalChange>>();
			iterMon.setWorkRemaining(compReq.allChanges.size() + 8);
			// Groups changes by chosen change set. For example changes a and b choosing X and c
			// choosing none give changesToCommit {X: {a, b}, null: {c}} and changeSetsToCommit {X:
			// X}.
			for (ILocalChange change : compReq.allChanges) {
				IChangeSetHandle bestChangeSet = organizer.getBestChangeSet(component, change.getTarget(), compReq.getPreferredChangeSet(), iterMon.newChild(1));
				UUID key;
				if (bestChangeSet != null) {
					key = bestChangeSet.getItemId();
					changeSetsToCommit.put(key, bestChangeSet);
				} else {
					key = null;
				}
				Set<ILocalChange> changes = changesToCommit.get(key);
				if (changes == null) {
					changes = new HashSet<ILocalChange>();
					changesToCommit.put(key, changes);
				}
				changes.add(change);
			}
			iterMon.worked(8);
			// Checks for cancellation after each component, before anything has been uploaded or
			// committed.
			checkCancelled(iterMon);
			compReq.setChangesToCommit(changesToCommit);
			compReq.setChangeSetsToCommit(changeSetsToCommit);
		}
		
		commitChanges(workspaceReq, checkInMsg, mon.newChild(99));
	}
	
	/**
	 * Runs in two passes: the first gathers each request's changes and their shares and queues
	 * them for one in-sync check, and the second, after that check, adds the changes each request
	 * depends on.
	 */
	private void determineChangesAndVerifyInSync(WorkspaceCheckInRequest workspaceReq, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
		// first, get all the local changes, gather the sandboxes, and verify that they are in sync
		SubMonitor mon = SubMonitor.convert(progress, workspaceReq.reqs.size()*2 + 10);
		int ct = 1;
		
		// Falls back to the default commit handler when the operation's handler is of another
		// kind, so the casts to CommitDilemmaHandler below succeed.
		IDilemmaHandler problemHandler = getDilemmaHandler();
		if (!(problemHandler instanceof CommitDilemmaHandler)) {
			problemHandler = CommitDilemmaHandler.getDefault_2();
		}
		IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(((CommitDilemmaHandler) problemHandler).getOutOfSyncDilemmaHandler());

		for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
			SubMonitor iterMon = mon.newChild(1);
			iterMon.subTask(NLS.bind(Messages.NewCheckInOperation_FINDING_LOCAL_CHANGES, ct++, workspaceReq.reqs.size()));
			iterMon.setWorkRemaining(100);
			// With refreshBeforeRun set, the request refreshes the file system first, so the
			// returned changes may differ from those requested.
			ILocalChange[] toCommit = compReq.getChanges(getRefreshBeforeRun(), iterMon.newChild(10));
			// and tell the check-in how to get this
			compReq.allChanges = new HashSet<ILocalChange>();
			for (ILocalChange chg : toCommit) {
				compReq.allChanges.add(chg);
			}
			ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(compReq.getSandbox().getRoot());
			// A missing copy file area is recorded as an error status and the sandbox's changes
			// are dropped, so none of them is checked in.
			if (cfa == null) {
				// Severity 4 is IStatus.ERROR; the status is collected rather than thrown, so the
				// other sandboxes in the group still proceed.
				collectStatus(FileSystemStatusUtil.getStatusFor(4, NLS.bind(Messages.NewCheckInOperation_19, compReq.getSandbox().getRoot().toString()), null));
				compReq.allChanges.clear();
				continue;
			}
			IWorkspaceConnection workspace = compReq.getWorkspace();
			HashSet<IShare> toVerify = new HashSet<IShare>();
			SharingManager sharingManager = SharingManager.getInstance();
			
			// find the shares of the local changes
			SubMonitor subProgress = iterMon.newChild(10);
			subProgress.setWorkRemaining(toCommit.length);
			for (int i = 0; i < toCommit.length; ++i) {
				IShare share;
				// How the share is found depends on the change type: type 16 changes use their
				// resulting path, type 4 changes use their connection, component and target, and
				// all others use their current path.
				if (toCommit[i].isType(16)) {
					share = sharingManager.getShare(cfa.getRoot(), toCommit[i].getResultingPath(), subProgress.newChild(1));
				} else if (toCommit[i].isType(4)) {
					share = sharingManager.getShare(cfa.getRoot(), toCommit[i].getConnection(), toCommit[i].getComponent(), toCommit[i].getTarget(), subProgress.newChild(1));
				} else {
					share = sharingManager.getShare(cfa.getRoot(), toCommit[i].getPath(), subProgress.newChild(1));
				}
				toVerify.add(share);
			}
			subProgress.done();
			// A share set is queued only when verification is enabled, the out-of-sync handler
			// will not ignore all shares, and the set is non-empty.
			if (verifyInSyncEnabled()
					&& !((CommitDilemmaHandler) problemHandler).getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()
					&& !toVerify.isEmpty()) {
				verifyOp.addToVerify(workspace, toVerify);
			}
		}
		
		// next, we have to see that every change we have causes a given configuration to not be out of sync
		if (verifyInSyncEnabled()
				&& !((CommitDilemmaHandler) problemHandler).getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
			// verify changes are in sync
			verifyOp.run(mon.newChild(10));
		}
		
		ct = 0;
		
		for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
			mon.subTask(NLS.bind(Messages.NewCheckInOperation_FINDING_LOCAL_CHANGES, ct++, workspaceReq.reqs.size()));
			
			// add any other changes that must be committed along with the requested ones
			ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(compReq.getSandbox().getRoot());
			LocalChangeTracker tracker = compReq.getTracker();
			if (tracker != null) {
				compReq.allChanges = addRequiredChanges(cfa, compReq, compReq.allChanges, tracker, mon.newChild(1));
			}
		}

	}
	
	/**
	 * Counts uploads, settles atomic or non-atomic mode, uploads content and resolves upload
	 * problems, builds configuration ops grouped by change set, commits them, and updates local
	 * metadata, local change tracking and copy file area sync state.
	 */
	private void commitChanges(WorkspaceCheckInRequest workspaceReq, String checkInMsg, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
		SubMonitor mon = SubMonitor.convert(progress, 100);

		// Now that we have figured out what changes need to be committed, we
		// can proceed.

		CancellationMonitor cMon = new CancellationMonitor(mon);
		IWorkspaceConnection workspace = workspaceReq.getWorkspace();
		// A local copy so the handler's answer can change the mode for this commit without
		// altering the field.
		boolean isNonAtomicCommitAllowed = nonAtomicCommitIsAnOption;
		CheckinUploadData uploadData = new CheckinUploadData();

		// how many files do we need to upload?
		int numUploads = 0;
		int numChanges = 0;
		int numberChanges = 0;
		SubMonitor iterMon = mon.newChild(1).setWorkRemaining(workspaceReq.reqs.size());
		List<IStatus> sessionStatuses = new ArrayList<IStatus>();
		for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
			boolean serverSupportsSymbolicLinks = FileSystemCore.getFileSystemManager(compReq.getWorkspace().teamRepository()).serverSupportsSymbolicLinks(iterMon.newChild(1));
			numChanges += compReq.allChanges.size();
			for (ILocalChange chg : compReq.allChanges) {
				// File items whose type has bit 1 or 2 set need content uploaded; for example type
				// 2 gives 2 & 3 = 2 and counts, while type 4 gives 0 and does not.
				if (chg.getTarget() instanceof IFileItemHandle && ((chg.getType() & 3) != 0)) {
					numUploads++;
				} else if (!serverSupportsSymbolicLinks && chg.getTarget() instanceof ISymbolicLinkHandle) {
					IStatus status = FileSystemStatusUtil.getStatusFor(4, NLS.bind(Messages.NewCheckInOperation_20, chg.getPath().toString()), null);
					sessionStatuses.add(status);
				}
				// numberChanges, shown to the handler, leaves out canceled changes and those with
				// bit 16, while numChanges counts all and sizes the later collections.
				if (!chg.isCanceled() && (chg.getType() & 0x10) == 0) {
					numberChanges++;
				}
			}
		}

		// The handler is asked only when the option is on and uploads reach uploadLimit; for
		// example 250 uploads with the default limit of 200 ask it, and 150 commit atomically.
		if (nonAtomicCommitIsAnOption && numUploads >= uploadLimit && isNonAtomicCommitAllowed) {
			int direction = commitProblemHandler.nonAtomicCommit(workspace, numberChanges, numUploads);
			// 0 allows a non-atomic commit, 3 keeps it atomic, 1 cancels, and any other answer
			// fails with the change count and workspace name.
			if (direction == 0) {
				isNonAtomicCommitAllowed = true;
			} else if (direction == 3) {
				isNonAtomicCommitAllowed = false;
			} else if (direction == 1) {
				throw new OperationCanceledException();
			} else {
				throw new FileSystemException(NLS.bind(Messages.NewCheckInOperation_23, new Integer(numChanges), workspace.getName()));
			}
		} else {
			isNonAtomicCommitAllowed = false;
		}
		// In atomic mode any collected status, such as an unsupported link, aborts before a single
		// file is uploaded.
		if (!isNonAtomicCommitAllowed && !sessionStatuses.isEmpty()) {
			RepositoryUtils.throwAppropriateException(
					Messages.NewCheckInOperation_22,
					sessionStatuses.toArray(new IStatus[sessionStatuses.size()]));
		}
		if (numUploads != 0) {
			// The session is told to expect numUploads transfers; each failed storeContent below
			// calls decrementTransferCount so that expected count stays consistent with what was
			// actually stored.
			IFileContentManagerSession session = FileSystemCore.getContentManager(workspace.teamRepository()).createSession(NLS.bind(Messages.NewCheckInOperation_3, workspace.getName()), true, numUploads, mon.newChild(40));

			for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
				ICopyFileArea cfa = compReq.getCfa();
				for (ILocalChange chg : compReq.allChanges) {
					if (chg.getTarget() instanceof IFileItemHandle && ((chg.getType() & 3) != 0)) {
						CheckinUploadHandler uh = new CheckinUploadHandler(cfa, compReq, chg, !isNonAtomicCommitAllowed, uploadData, cMon);
						try {
							session.storeContent(uh);
						} catch (TeamRepositoryException e) {
							// A failed upload start is recorded rather than thrown, so the other
							// files still upload and doDilemmaHandling decides the outcome.
							uploadData.uploadFailure(new UploadFailure(chg.getShareable(), uh, e));
							session.decrementTransferCount(1);
						}
					}
				}
			}
			session.join(); // force all files to be uploaded

			// Retries run only after join, because retry requests are raised by uploads that have
			// finished.
			doRetries(session, uploadData, mon.newChild(10));

			// check to see what errors we have
			doDilemmaHandling(workspace, isNonAtomicCommitAllowed, session, sessionStatuses, uploadData, mon.newChild(20));
			
			// convert the uploaded files that need it
			Collection<CheckinUploadHandler> filesNeedingConversion = uploadData.clearFilesNeedingConversion();
			SubMonitor subProgress = mon.newChild(4);
			subProgress.setWorkRemaining(filesNeedingConversion.size());
			// In non-atomic mode a failed conversion is recorded and the rest continue; in atomic
			// mode the first failure aborts before anything is committed.
			for (CheckinUploadHandler uh : filesNeedingConversion) {
				try {
					uh.convert(backupShed, subProgress.newChild(1));
				} catch (FileSystemException e) {
					if (isNonAtomicCommitAllowed) {
						sessionStatuses.add(FileSystemStatusUtil.getStatusFor(e));
					} else {
						throw e;
					}
				}
			}
		}
		
		// now commit these
		Map<UUID,Map<UUID, ILocalChange>> changes = new HashMap<UUID, Map<UUID,ILocalChange>>();
		// Only changes for which addConfigOp returned true; these are the ones the local change
		// manager is told were committed.
		Collection<ILocalChange> allLocalChangesCommitted = new ArrayList<ILocalChange>(numChanges);
		Map<UUID, IChangeSetHandle> changeSets = new HashMap<UUID, IChangeSetHandle>();
		// Keyed by change set id so ops from different groups that end in one change set are
		// merged; for example a null-key group whose current change set is X joins the ops of an
		// explicit X group.
		Map<UUID, Collection<IWorkspaceConnection.IConfigurationOp>> configOps = new HashMap<UUID, Collection<IWorkspaceConnection.IConfigurationOp>>();
		SubMonitor subProgress = mon.newChild(5);
		subProgress.setWorkRemaining(numChanges*2 + workspaceReq.reqs.size());
		for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
			boolean serverSupportsSymbolicLinks = FileSystemCore.getFileSystemManager(compReq.getWorkspace().teamRepository()).serverSupportsSymbolicLinks(iterMon.newChild(1));
			for (Map.Entry<UUID, Set<ILocalChange>> entry : compReq.changesToCommit.entrySet()) {
				Collection<ILocalChange> allChanges = entry.getValue();
				Collection<IWorkspaceConnection.IConfigurationOp> allOps = new ArrayList<IWorkspaceConnection.IConfigurationOp>(allChanges.size());
				// Every one of these changes runs through addConfigOp; those that return false are
				// not recorded in allLocalChangesCommitted.
				SubMonitor iterProgress = subProgress.newChild(1).setWorkRemaining(allChanges.size());
				// First build the op + changes
				for (ILocalChange chg : allChanges) {
					if (addConfigOp(compReq.getCfa(), uploadData, compReq, chg, workspace.configurationOpFactory(), allOps, serverSupportsSymbolicLinks, iterProgress.newChild(1))) {
						allLocalChangesCommitted.add(chg);
					}
				}
				
				// now store this group
				if (!allOps.isEmpty()) {
					// need a change set to store everything in
					for (ILocalChange changeToCommit : allChanges) {
						// Canceled and bit-16 changes are left out here, matching numberChanges,
						// because they are not expected to get their own update report.
						if (!changeToCommit.isCanceled() && (changeToCommit.getType() & 0x10) == 0) {
							Map<UUID, ILocalChange> localChanges = changes.get(compReq.getComponent().getItemId());
							if (localChanges == null) {
								// Sized at numChanges*4/3 so the map holds numChanges entries
								// without rehashing at the default 0.75 load factor; for example
								// 30 changes give an initial capacity of 40.
								localChanges = new LinkedHashMap<UUID, ILocalChange>(numChanges*4/3);
								changes.put(compReq.getComponent().getItemId(), localChanges);
							}
							localChanges.put(changeToCommit.getTarget().getItemId(), changeToCommit);
						}
					}
					IChangeSetHandle cs;
					// The null key means no change set was chosen: the workspace's current change
					// set for the component is used, or a new one is created with the request's
					// comment, or an empty comment when that is null.
					if (entry.getKey() == null) {
						IComponentHandle component = compReq.getComponent();
						cs = workspace.getCurrentChangeSet(component);
						if (cs == null) {
							String comment = compReq.getCommentForNewChangeSet();
							if (comment == null) {
								comment = ""; //$NON-NLS-1$
							}
							cs = workspace.createChangeSet(component, comment, true, subProgress.newChild(1));
						}
					} else {
						cs = compReq.changeSetsToCommit.get(entry.getKey());
					}
					changeSets.put(cs.getItemId(), cs);
					Collection<IWorkspaceConnection.IConfigurationOp> existingOps = configOps.get(cs.getItemId());
					if (existingOps == null) {
						configOps.put(cs.getItemId(), allOps);
					} else {
						existingOps.addAll(allOps);
					}
				}
			}
		}
		subProgress.done();
		mon.setTaskName(checkInMsg);
		
		checkCancelled(mon);
		
		mon.setWorkRemaining(70);
		
		// Then actually do the commit
		if (!changeSets.isEmpty()) {
			// Both lists are filled in the same map iteration, so the ops at each index belong to
			// the change set at the same index.
			List<IChangeSetHandle> changeSetsToCommit = new ArrayList<IChangeSetHandle>(changeSets.size());
			List<Collection<? extends IWorkspaceConnection.IConfigurationOp>> configOpsToCommit = new ArrayList<Collection<? extends IWorkspaceConnection.IConfigurationOp>>();
			for (Map.Entry<UUID, IChangeSetHandle> entry : changeSets.entrySet()) {
				changeSetsToCommit.add(entry.getValue());
				configOpsToCommit.add(configOps.get(entry.getKey()));
			}

			// One commit call for every change set of this workspace; its report drives the
			// metadata and sync-state updates below.
			IUpdateReport updateReport = workspace.commit(changeSetsToCommit, configOpsToCommit, mon.newChild(50));
			changeSetsCommitted.putAll(changeSets);
			
			Set<IShare> inconsistentShares = new HashSet<IShare>();
			// Needs savedVersionable and the upload data, so it must run before both are cleared
			// below.
			updateMetadata(workspaceReq, uploadData, updateReport, changes, inconsistentShares, mon.newChild(5));
			
			// the saved versionables are no longer needed
			savedVersionable = new HashMap<UUID, Map<UUID, IVersionable>>();
			
			// note that we no longer need to keep the various hash codes
			uploadData.clearUploadInfo();
			
			LocalChangeManager lcm = (LocalChangeManager) FileSystemCore.getSharingManager().getLocalChangeManager();
			// Only after a successful commit do the local change records for the committed changes
			// get updated.
			lcm.commitChanges(allLocalChangesCommitted.toArray(new ILocalChange[allLocalChangesCommitted.size()]));

			// When the commit produced incidental resolution updates, they are applied locally
			// with an UpdateOperation whose in-sync verification is turned off.
			if (!updateReport.incidentalResolutionUpdates().isEmpty()) {
				// apply the incidental resolution updates locally
				UpdateOperation op = new UpdateOperation(workspace, Collections.singletonList(updateReport), 2, commitProblemHandler, null);
				disableVerifyInSync(op);
				op.run(mon.newChild(5));
			}

			// now we can update the configuration state of the affected CFAs
			updateCFAConfigState(workspaceReq, allLocalChangesCommitted, updateReport, inconsistentShares, mon.newChild(10));
		}
		
		// other errors from upload handlers (deferred until now)
		if (isNonAtomicCommitAllowed) {
			// Non-atomic mode defers upload problems until after the commit so successful files
			// are committed before the failures are reported.
			IStatus[] failures = uploadData.getUploadFailureStatuses();
			IStatus[] toReport = sessionStatuses.toArray(new IStatus[sessionStatuses.size() + failures.length]);
			// List.toArray writes null just past the list's elements when the array is larger, but
			// this copy overwrites that slot with the first upload failure.
			System.arraycopy(failures, 0, toReport, sessionStatuses.size(), failures.length);
			RepositoryUtils.throwAppropriateException(Messages.NewCheckInOperation_6, toReport);
		}
		
		mon.done();
	}

	/**
	 * Each retry first runs its before-retry step with the commit handler; RETRY stores the upload
	 * again, any other answer marks the file unreadable, and exceptions become upload failures.
	 * The final join waits for the re-stored uploads even when there were no retries.
	 */
	private void doRetries(IFileContentManagerSession session, CheckinUploadData uploadData, SubMonitor mon) throws TeamRepositoryException {
		Collection<CheckinUploadData.RetryRequest> retryRequests = uploadData.getAndResetRetryRequests();
		mon.beginTask(Messages.NewCheckInOperation_OUT_OF_SYNC_STATUS_MESSAGE, retryRequests.size());
		
		for (CheckinUploadData.RetryRequest req : retryRequests) {
			try {
				CheckinUploadData.RetryDirection direction = req.getBeforeRetry().run(commitProblemHandler, mon.newChild(1));
				if (CheckinUploadData.RetryDirection.RETRY == direction) {
					session.storeContent(req.getUpload());
				} else {
					uploadData.unreadable(new UploadFailure(req.getUpload().getShareable(), req.getUpload(), null));
				}
			} catch (InvocationTargetException e) {
				uploadData.uploadFailure(new UploadFailure(req.getUpload().getShareable(), req.getUpload(), e.getTargetException()));
			} catch (TeamRepositoryException e) {
				uploadData.uploadFailure(new UploadFailure(req.getUpload().getShareable(), req.getUpload(), e));
			}
		}
		session.join();
	}

	/**
	 * Repeats until no content is re-uploaded or 500 passes are reached. Each pass gathers all
	 * errors, throws on any in atomic mode or only on cancellation in non-atomic mode, then lets
	 * the handler settle line-delimiter and encoding failures in a new session; re-uploads are
	 * joined and retried, and can raise new failures for the next pass.
	 */
	private void doDilemmaHandling(IWorkspaceConnection workspace, boolean isNonAtomicCommitAllowed, IFileContentManagerSession session, List<IStatus> sessionStatuses, CheckinUploadData uploadData, SubMonitor mon)
			throws FileSystemException, TeamRepositoryException {
		int paranoiaCount = 0;
		boolean moreContentUploaded;
		do {
			moreContentUploaded = false;
			IStatus[] uploadFailureStatuses = uploadData.getUploadFailureStatuses();
			IStatus[] statuses = session.getErrorStatus();
			// The three error sources are laid out in order: session statuses, then recorded
			// upload failures, then the current session's errors.
			IStatus[] allErrors = new IStatus[sessionStatuses.size() + uploadFailureStatuses.length + statuses.length];
			allErrors = sessionStatuses.toArray(allErrors);
			System.arraycopy(uploadFailureStatuses, 0, allErrors, sessionStatuses.size(), uploadFailureStatuses.length);
			System.arraycopy(statuses, 0, allErrors, sessionStatuses.size() + uploadFailureStatuses.length, statuses.length);
			if (isNonAtomicCommitAllowed) {
				checkCancellationStatus(allErrors);
			} else if (allErrors.length > 0) {
				RepositoryUtils.throwAppropriateException(Messages.NewCheckInOperation_4, allErrors);
			}
			// Cleared so that when there are no delimiter or encoding failures, the finally block
			// below neither joins nor retries an old session.
			session = null;

			Collection<LineDelimiterUploadFailure> lineDelimiterFailures = uploadData.clearLineDelimiterFailures();
			Collection<EncodingUploadFailure> encodingFailures = uploadData.clearEncodingFailures();

			if (!lineDelimiterFailures.isEmpty() || !encodingFailures.isEmpty()) {
				mon.setWorkRemaining(100);
				// The new session expects one transfer per failure; each failure that is not
				// re-stored calls decrementTransferCount.
				session = FileSystemCore.getContentManager(workspace.teamRepository()).createSession(NLS.bind(Messages.NewCheckInOperation_3, workspace.getName()), true, lineDelimiterFailures.size() + encodingFailures.size(),mon.newChild(40));

				try {
					// deal with line delimiter failures first
					if (!lineDelimiterFailures.isEmpty()) {
						// 1 cancels; 3 in non-atomic mode records every failure; 0 re-uploads
						// those not marked to skip; any other answer, including 3 in atomic mode,
						// records both failure kinds and throws.
						int reaction = commitProblemHandler.lineDelimiterErrors(lineDelimiterFailures, mon.newChild(1));
						if (reaction == 1) {
							throw new OperationCanceledException();
						} else if (reaction == 3 && isNonAtomicCommitAllowed) {
							for (LineDelimiterUploadFailure failure : lineDelimiterFailures){
								uploadData.uploadFailure(failure);
							}
							session.decrementTransferCount(lineDelimiterFailures.size());
						} else if (reaction == 0) {
							mon.setWorkRemaining(100);
							for (LineDelimiterUploadFailure failure : lineDelimiterFailures) {
								// A failure marked to skip is recorded and its transfer count
								// released instead of being uploaded again.
								if (failure.isSkipFailure()) {
									uploadData.uploadFailure(failure);
									session.decrementTransferCount(1);
								} else {
									try {
										session.storeContent(failure.getUploadHandler());
										moreContentUploaded = true;
									} catch (TeamRepositoryException e) {
										uploadData.uploadFailure(failure);
										session.decrementTransferCount(1);
									}
								}
							}
						} else {
							for (LineDelimiterUploadFailure failure : lineDelimiterFailures){
								uploadData.uploadFailure(failure);
							}
							for (EncodingUploadFailure failure : encodingFailures){
								uploadData.uploadFailure(failure);
							}
							uploadFailureStatuses = uploadData.getUploadFailureStatuses();
							RepositoryUtils.throwAppropriateException(Messages.NewCheckInOperation_4, uploadFailureStatuses);
						}
					}
					if (!encodingFailures.isEmpty()) {
						int reaction = commitProblemHandler.encodingErrors(encodingFailures, mon.newChild(1));
						if (reaction == 1) {
							throw new OperationCanceledException();
						} else if (reaction == 3 && isNonAtomicCommitAllowed) {
							for (EncodingUploadFailure failure : encodingFailures){
								uploadData.uploadFailure(failure);
							}
							session.decrementTransferCount(encodingFailures.size());
						} else if (reaction == 0) {
							mon.setWorkRemaining(100);
							// In atomic mode, before any re-upload, failures that are not ignoring
							// encoding and whose alternative encoding equals the current one are
							// recorded, and all upload failure statuses are passed to
							// throwAppropriateException.
							if (!isNonAtomicCommitAllowed) {
								// we have to do this first before we return this to the session
								for (EncodingUploadFailure failure : encodingFailures) {
									if (!failure.isIgnoreEncoding() && failure.getEncoding().equals(failure.getAlternativeEncoding())) {
										uploadData.uploadFailure(failure);
									}
								}
								uploadFailureStatuses = uploadData.getUploadFailureStatuses();
								RepositoryUtils.throwAppropriateException(Messages.NewCheckInOperation_4, uploadFailureStatuses);
							}
							for (EncodingUploadFailure failure : encodingFailures) {
								if (failure.isSkipFailure()) {
									uploadData.uploadFailure(failure);
									session.decrementTransferCount(1);
								} else {
									try {
										session.storeContent(failure.getUploadHandler());
										moreContentUploaded = true;
									} catch (TeamRepositoryException e) {
										uploadData.uploadFailure(failure);
										session.decrementTransferCount(1);
									}
								}
							}
						} else {
							for (EncodingUploadFailure failure : encodingFailures){
								uploadData.uploadFailure(failure);
							}
							uploadFailureStatuses = uploadData.getUploadFailureStatuses();
							RepositoryUtils.throwAppropriateException(Messages.NewCheckInOperation_4, uploadFailureStatuses);
						}
					}

				} finally {
					// Joins and retries only when something was stored again; this also runs when
					// a handler answer threw.
					if (session != null) {
						if (moreContentUploaded) {
							session.join();
							doRetries(session, uploadData, mon);
						}
					}
				}
			}
			
			// stop after 500 iterations
			if (++ paranoiaCount >= 500) {
				for (LineDelimiterUploadFailure failure : lineDelimiterFailures){
					uploadData.uploadFailure(failure);
				}
				for (EncodingUploadFailure failure : encodingFailures){
					uploadData.uploadFailure(failure);
				}
				uploadFailureStatuses = uploadData.getUploadFailureStatuses();
				RepositoryUtils.throwAppropriateException(Messages.NewCheckInOperation_4, uploadFailureStatuses);
			}
		} while (moreContentUploaded && paranoiaCount < 500);
	}

	/**
	 * IStatus.matches tests the severity bits, so a multi-status whose severity includes CANCEL
	 * also cancels.
	 */
	private void checkCancellationStatus(IStatus[] errorStatus) {
		for (IStatus status : errorStatus) {
			if (status.matches(IStatus.CANCEL)) {
				throw new OperationCanceledException();
			}
		}
	}

	/**
	 * Helper method to add the appropriate configuration operations.
	 * @param cfa -- Copy File Area
	 * @param uploadData -- The {@link CheckinUploadData} object that stores the
	 *             state of the uploaded content.
	 * @param req -- Request being fulfilled.
	 * @param chg -- A single local change to add
	 * @param configOpFactory -- the configuration operation factory
	 * @param allOps -- a collection of all the configuration operations in the
	 *             request
	 * @param serverSupportsSymbolicLinks -- true if the target server understands
	 *             symbolic links
	 * @param monitor -- progress monitor
	 * @return true if this operation is part of the commit request
	 * @throws FileSystemException
	 * @throws TeamRepositoryException 
	 */
	private boolean addConfigOp(ICopyFileArea cfa, CheckinUploadData uploadData, ComponentCheckInRequest req, ILocalChange chg, IWorkspaceConnection.IConfigurationOpFactory configOpFactory, Collection<? super IWorkspaceConnection.IConfigurationOp> allOps, boolean serverSupportsSymbolicLinks, IProgressMonitor monitor)
			throws FileSystemException, TeamRepositoryException {
		
		// Returns whether the change counts as committed; a false result leaves it out of
		// allLocalChangesCommitted even though other changes in its group proceed.
		SubMonitor progress = SubMonitor.convert(monitor, 10);
		IComponentHandle component = req.getComponent();
		IWorkspaceConnection workspace = req.getWorkspace();
		boolean toBeCommitted = true;
		
		// Type 4 changes become delete ops: a folder removes its whole subtree, anything else only
		// the item; they need no upload and always count as committed.
		if (chg.isType(4)) {
			if (chg.getTarget() instanceof IFolderHandle) {
				allOps.add(configOpFactory.deleteSubtree((IFolderHandle) chg.getTarget()));
			} else {
				allOps.add(configOpFactory.delete(chg.getTarget()));
			}
		} else {
			// A change whose upload failed or was unreadable gets no op and is not committed.
			if (!uploadData.isUploadFailed(chg.getComponent(), chg.getTarget()) && !uploadData.wasUnreadable(component, chg.getTarget())) {
				// Type 16 changes add no op here yet still return true, so they are handed to the
				// local change manager as committed.
				if (!chg.isType(16)) {
					// remember the saved versionable for the metadata update
					UUID componentItemId = chg.getComponent().getItemId();
					Map<UUID, IVersionable> versionables = savedVersionable.get(componentItemId);
					if (versionables == null) {
						versionables = new HashMap<UUID, IVersionable>();
						savedVersionable.put(componentItemId, versionables);
					}
					InverseFileItemInfo info = cfa.getItemInfo(chg.getTarget(), component, workspace.getResolvedWorkspace(), true);
					// The properties sent are the item's current ones, built from the original,
					// changed and removed property sets.
					Map<String, String> currentProperties = new MetadataProperties(info.getOriginalProperties(), info.getChangedProperties(), info.getRemovedProperties()).getCurrentProperties();
					String name;
					// A share root loaded under another name keeps its repository name, an empty
					// string when that is null, so the local name is not committed as a rename.
					if (chg.getShareable() != null && chg.getShareable().isShare(progress.newChild(1)) && info.isLoadedWithAnotherName()) {
						name = info.getName();
						if (name == null) {
							name = ""; //$NON-NLS-1$
						}
					} else {
						name = info.getLocalName();
					} 
					if (chg.getTarget() instanceof IFolderHandle) {
						Folder folder = ScmFactory.eINSTANCE.createFolder();
						folder.initNew();
						folder.setItemId(chg.getTarget().getItemId());
						folder.setParent(info.getLocalParent());
						folder.setName(name);
						folder.getProperties().putAll(currentProperties);
						allOps.add(configOpFactory.save(folder));
						versionables.put(folder.getItemId(), folder);
					} else if (chg.getTarget() instanceof IFileItemHandle) {
						FileItem file = FilesystemFactory.eINSTANCE.createFileItem();
						file.initNew();
						file.setItemId(chg.getTarget().getItemId());
						file.setParent(info.getLocalParent());
						file.setName(name);
						// Get appropriate state from file system (in addition to from info)					
						IShareable shareable = uploadData.getShareable(component, chg.getTarget());
						if (shareable == null) {
							shareable = chg.getShareable();
						}
						IFileStorage storage = ((Shareable)shareable).getFileStorage();
						boolean isExecutable = storage.isExecutable(progress.newChild(1));
						file.setExecutable(isExecutable);
						long localTimeStamp = storage.getLocalTimeStamp();
						// A negative local timestamp is replaced by the current time before it is
						// stored on the file.
						if (localTimeStamp < 0) {
							localTimeStamp = System.currentTimeMillis();
						}
						file.setFileTimestamp(new Date(localTimeStamp));
						file.getProperties().putAll(currentProperties);
						// Uploaded content is used when present; otherwise the content description
						// is rebuilt from the stored info, which requires a hash, or
						// IllegalStateException is thrown.
						FileContent content = uploadData.getContent(component, chg.getTarget());
						if (content != null) {
							file.setContent(content);
							String currentContentType = uploadData.getContentType(component, chg.getTarget());
							file.setContentType(currentContentType);
						} else {						
							// construct the object directly
							if (info.getHash() == null) {
								throw new IllegalStateException();
							}
							content = FilesystemFactory.eINSTANCE.createFileContent();
							ContentHash predecessorHintHash = info.getStoredPredecessorHintHash();
							content.setPredecessorHint(predecessorHintHash);
							content.setLineDelimiter(info.getOriginalLineDelimiter());
							content.setSize(info.getStoredSize());
							content.setCharacterEncoding(info.getStoredEncoding());
							content.setHash(info.getStoredHash());
							content.setLineDelimiterCount(info.getStoredNumLineDelimiters());
							content.setOriginalContainingState(info.getVersionableHandle());
							file.setContent(content);
							file.setContentType(info.getContentType());
						}
						allOps.add(configOpFactory.save(file));
						versionables.put(file.getItemId(), file);								
					} else if (chg.getTarget() instanceof ISymbolicLinkHandle) {
						// Links for servers without link support add no op and return false,
						// matching the error status recorded in commitChanges.
						if (serverSupportsSymbolicLinks) {
							SymbolicLink symbolicLink = FilesystemFactory.eINSTANCE.createSymbolicLink();
							symbolicLink.initNew();
							symbolicLink.setItemId(chg.getTarget().getItemId());
							symbolicLink.setParent(info.getLocalParent());
							symbolicLink.setName(name);
							IShareable shareable = chg.getShareable();
							IFileStorage storage = ((Shareable)shareable).getFileStorage();
							symbolicLink.setLinkTimestamp(new Date(storage.getLocalTimeStamp()));
							symbolicLink.getProperties().putAll(currentProperties);
							symbolicLink.setTarget(storage.getTarget(progress.newChild(1)));
							allOps.add(configOpFactory.save(symbolicLink));
							versionables.put(symbolicLink.getItemId(), symbolicLink);								
						} else {
							toBeCommitted = false;
						}
					}
				}
			} else {
				toBeCommitted = false;
			}
		}
		return toBeCommitted;
	}
	
	/**
	 * Updates the collection of changes to be committed so that it includes all required changes.
	 * @param cfa -- copy file area
	 * @param req -- checkin request
	 * @param changesToBeCommitted -- tentatively required changes
	 * @param lct -- the change tracking for the workspace being committed to
	 * @param monitor -- progress monitor
	 * @return a full list of required changes
	 * @throws FileSystemException
	 */
	private Set<ILocalChange> addRequiredChanges(ICopyFileArea cfa, ComponentCheckInRequest req, Set<ILocalChange> changesToBeCommitted, LocalChangeTracker lct, IProgressMonitor monitor) throws FileSystemException {
		// Works through a list used as a stack, with changes as the set of results. Helpers append
		// to the list only when the set did not yet hold the change, so each change is processed
		// at most once even with cyclic dependencies.
		List<ILocalChange> toCommit = new ArrayList<ILocalChange>(changesToBeCommitted);
        Set<ILocalChange> changes = new HashSet<ILocalChange>(changesToBeCommitted.size()*4/3);
		SubMonitor progress = SubMonitor.convert(monitor, toCommit.size());
        while (!toCommit.isEmpty()) {
            // Removing from the end keeps each step cheap on the ArrayList.
            ILocalChange change = toCommit.remove(toCommit.size() - 1);
            // Canceled changes are dropped, not added to the result.
            if (change.isCanceled()) {
                progress.worked(1);
                continue;
            }
            changes.add(change);
            // A change with a counterpart brings it along; for type 16 the counterpart is used for
            // the parent lookup so its parent's changes are found.
            if (change.getCounterpart() != null) {
                changes.add(change.getCounterpart());
                if (change.isType(16)) {
                    change = change.getCounterpart();
                }
                addDependentChangesForNewParent(cfa, req, change, toCommit, changes, lct);
            } else if (change.isType(2)) {
                addDependentChangesForNewParent(cfa, req, change, toCommit, changes, lct);
            } else if (change.isType(4)) {
                addDependentChangesForDeletion(cfa, req, change, toCommit, changes, lct);
            }
            // Progress grows with the list, as dependencies can be discovered faster than they are
            // processed.
            progress.setWorkRemaining(toCommit.size()+1);
            progress.worked(1);
        }
        progress.done();
		return changes;
	}
	
    /**
     * Adds the pending changes found in the subtree of a deleted folder, so
     * that they are committed together with the deletion.
     * 
     * @param cfa -- Copy File Area
     * @param req -- checkin request
     * @param change -- a deletion change to process
     * @param toCommit -- a list of additional changes still to be processed;
     *            newly found changes are appended to it
     * @param changes -- the set of all changes found so far; newly found
     *            changes are added to it
     * @param lct -- the change tracking for the workspace being committed to
     * @throws FileSystemException
     */
	private void addDependentChangesForDeletion(ICopyFileArea cfa, ComponentCheckInRequest req, ILocalChange change, List<ILocalChange> toCommit, Set<ILocalChange> changes, LocalChangeTracker lct) throws FileSystemException {
		// There might be a change to a file or folder in the subtree, too.
        if (!(change.getTarget() instanceof IFolderHandle)) {
            return;
        }
        IComponentHandle component = req.getComponent();
        IWorkspaceConnection workspace = req.getWorkspace();
        // we need to know everything that is in this folder
        InverseFileItemInfo info = cfa.getItemInfo(change.getTarget(), component, workspace.getContextHandle(), true);
        List<IVersionableHandle> toVisit = new ArrayList<IVersionableHandle>(info.getRemoteChildren().values());
        
        while (!toVisit.isEmpty()) {
            IVersionableHandle item = toVisit.remove(toVisit.size() - 1);
            ILocalChange chg = lct.getPendingChange(item);
            // A pending change below the folder must be of type 8, which is asserted; it is queued
            // for commit and its own subtree is not walked here.
            if (chg.getType() != 0) {
                Assert.isTrue(chg.isType(8));
                if (changes.add(chg)) {
                    toCommit.add(chg);                            
                }
                continue;
            }
            // Unchanged subfolders are expanded so changes deeper in the tree are found too.
            if (item instanceof IFolderHandle) {
                // we need to visit this
                info = cfa.getItemInfo(item, component, workspace.getContextHandle(), true);
                toVisit.addAll(info.getRemoteChildren().values());
            }
        }
	}
	
	/**
	 * Helper method to add any change that must be committed along with a change
	 * that gives an item a new parent.
	 * @param cfa
	 * @param req
	 * @param change - a change to process
	 * @param toCommit - a list of additional changes found so far
	 * @param changes - the set of all changes and changes required for all other changes found so far
	 * @param lct
	 * @throws FileSystemException
	 */
	private void addDependentChangesForNewParent(ICopyFileArea cfa, ComponentCheckInRequest req, ILocalChange change, List<ILocalChange> toCommit, Set<ILocalChange> changes, LocalChangeTracker lct) throws FileSystemException {
		ILocalChange dep = getDependentChangeForNewParent(cfa, req, change, lct);
		if (dep != null && changes.add(dep)) {
			toCommit.add(dep);
		}
		// also include the pending change of the parent folder when it is needed
		IFolderHandle parent = change.getTargetParent();
		// The code expects a pending change object for the parent even when unchanged; a type 2
		// parent change is pulled in as well.
		dep = lct.getPendingChange(parent);
		if (dep.isType(2) && changes.add(dep)) {
			toCommit.add(dep);
		}
	}

	/**
	 * Helper method to find a change that must be committed along with a change
	 * that gives an item a new parent, such as a change to an item with a
	 * conflicting name in the parent folder.
	 * @param cfa
	 * @param req
	 * @param change
	 * @param lct
	 * @return the dependent change, or null if there is none
	 * @throws FileSystemException
	 */
	private ILocalChange getDependentChangeForNewParent(ICopyFileArea cfa, ComponentCheckInRequest req, ILocalChange change, LocalChangeTracker lct) throws FileSystemException {
		// For file/folder creations we have to handle namespace collisions
		IFolderHandle parent = change.getTargetParent();
		// When the parent itself has a type 2 change, no name collision is looked for and null is
		// returned.
		if (lct.getPendingChange(parent).isType(2)) {
			// this is handled by a change to the parent
			return null;
		}
		IComponentHandle component = req.getComponent();
		IWorkspaceConnection workspace = req.getWorkspace();
		String name = change.getResultingPath().getName();
		InverseFileItemInfo info = cfa.getItemInfo(parent, component, workspace.getContextHandle(), false);
		// A parent unknown to the copy file area has no recorded children, so no collision is
		// possible.
		if (info == null) {
			return null;
		}
		IVersionableHandle conflicting = null;
		if (!cfa.isCaseSensitive()) {
			// compare the names case-insensitively
			name = name.toUpperCase().toLowerCase();
			for (Map.Entry<String, IVersionableHandle> e : info.getRemoteChildren().entrySet()) {
				String rName = e.getKey().toUpperCase().toLowerCase();
				if (name.equals(rName)) {
					conflicting = e.getValue();
					break;
				}
			}
		} else {
			conflicting = info.getRemoteChildren().get(name);	  		
		}
		if (conflicting != null) {
			// A child with the same id as the parent is ignored; otherwise its pending change must
			// have bit 4 or 8, which is asserted, and it becomes the dependency.
			if (!conflicting.sameItemId(parent)) {
				ILocalChange dep = lct.getPendingChange(conflicting);
				Assert.isTrue((dep.getType() & 0xc) != 0);
				return dep;
			}
		}
		return null;
	}

	/**
	 * For each item updated by the commit, chooses the copy file area, rebuilds the item's info
	 * from the new state and the saved versionable, and writes it; errors are collected per item.
	 * Changes left in changes afterwards must be deletions and are forgotten by their copy file
	 * area.
	 */
	private void updateMetadata(WorkspaceCheckInRequest workspaceReq, CheckinUploadData uploadData, IUpdateReport updateReport, Map<UUID, Map<UUID, ILocalChange>> changes, Set<IShare> inconsistentShares, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		IWorkspaceConnection workspace = workspaceReq.getWorkspace();
		progress.setWorkRemaining(updateReport.updates().size() * 2);
		int completed = 0;
		int size = updateReport.updates().size();
		for (Iterator<?> i = updateReport.updates().iterator(); i.hasNext();) {
			IItemUpdateReport report = (IItemUpdateReport) i.next();
			IComponentHandle component = report.getComponent();
			// Unreadable uploads were not committed, so their reports are skipped.
			if (uploadData.wasUnreadable(component, report.item())) {
				continue;
			}
			SubMonitor loopMon = progress.newChild(1);
			Collection<ICopyFileArea> cfas = getCfasContaining(workspaceReq, component, progress.newChild(1));
			if (cfas.isEmpty()) {
				continue;
			}
            boolean multiCFA = cfas.size() > 1;
			// With several copy file areas the shown total doubles; for example five updates
			// across two areas show as "1 of 10".
			loopMon.subTask(NLS.bind(Messages.NewCheckInOperation_8, ++completed, size * (multiCFA ? 2 : 1)));
			ICopyFileArea cfa = null;
			if (!multiCFA) {
				cfa = (ICopyFileArea) cfas.iterator().next();
			}
			try {
				if (report.getNewCurrentState() != null) {
					// Removing the matched change leaves in the map only the changes without a new
					// state, which the second loop handles.
					ILocalChange change = changes.get(component.getItemId()).remove(report.item().getItemId());
					if (multiCFA) {
						cfa = findCFA(cfas, workspace, report.getComponent(), report.item(), change, inconsistentShares, loopMon.newChild(1));
					}
					IVersionable versionable = savedVersionable.get(report.getComponent().getItemId()).get(report.item().getItemId());
					MetadataProperties properties = new MetadataProperties(versionable.getUserProperties());
					FileItemInfoProxy info;
					if (report.item() instanceof IFolderHandle) {
						// For folders with bit 2 or 8, parent and name come from the change;
						// otherwise the old info is kept and its name must match the change's path
						// unless the item is loaded under another name.
						if (change!= null && (change.getType() & 0xa) != 0) {
							info = new FileItemInfoProxy(report.getNewCurrentState(), change.getTargetParent(), change.getResultingPath().getName(), false);
						} else {
							FileItemInfo oldInfo = cfa.getItemInfo(report.item(), report.getComponent(), workspace.getResolvedWorkspace(), true);
							if (change != null && !oldInfo.isLoadedWithAnotherName() && oldInfo.getName() != null && !oldInfo.getName().equals(change.getPath().getName())) {
								throw new IllegalStateException("Name should have been "+oldInfo.getName()+" but the path is "+change.getPath());
							}						
							info = new FileItemInfoProxy(oldInfo);
							info.setItemState(report.getNewCurrentState());
						}
					} else if (report.item() instanceof IFileItemHandle) {
						FileItemInfo oldInfo = cfa.getItemInfo(report.item(), report.getComponent(), workspace.getResolvedWorkspace(), false);
						if (oldInfo != null) {
							info = new FileItemInfoProxy(oldInfo);
							info.setItemState(report.getNewCurrentState());
							// Without bit 2 or 8 the stored name must match the path; with them
							// the info takes the change's new parent and resulting name.
							if ((change.getType() & 0xa) == 0) {
								if (!oldInfo.getName().equals(change.getPath().getName()) && !oldInfo.isLoadedWithAnotherName()) {
									throw new IllegalStateException("Name should have been "+oldInfo.getName()+" but the path is "+change.getPath());
								}						
							} else {
								info.changeIdentity(change.getTargetParent(), change.getResultingPath().getName());
							}
						} else {
							info = new FileItemInfoProxy(report.getNewCurrentState(), change.getTargetParent(), change.getResultingPath().getName());
						}
						// A content size is present only for uploaded content, and then the hash,
						// size, modification time and content are recorded.
						Long contentSize = uploadData.getLocalContentSize(component, versionable);
						if (contentSize != null) {
							ContentHash hash = uploadData.getLocalHashCode(component, versionable);
							long contentLength = contentSize;
							Long modTime = uploadData.getModTime(component, versionable);
							FileContent contentUploaded = uploadData.getContent(component, versionable);
							info.setContentInfo( modTime, hash, contentLength, contentUploaded);
						}
					} else {
						FileItemInfo oldInfo = cfa.getItemInfo(report.item(), report.getComponent(), workspace.getResolvedWorkspace(), false);
						ISymbolicLink link = (ISymbolicLink) versionable;
						if (oldInfo != null) {
							info = new FileItemInfoProxy(oldInfo);
							info.setItemState(report.getNewCurrentState());
							if ((change.getType() & 0xa) == 0) {
								if (!oldInfo.getName().equals(change.getPath().getName()) && !oldInfo.isLoadedWithAnotherName()) {
									throw new IllegalStateException("Name should have been "+oldInfo.getName()+" but the path is "+change.getPath());
								}						
							} else {
								info.changeIdentity(change.getTargetParent(), change.getResultingPath().getName());
							}
						} else {
							info = new FileItemInfoProxy(report.getNewCurrentState(), change.getTargetParent(), change.getResultingPath().getName());
						}
						// Links record the target from the saved versionable and the local file's
						// modification stamp.
						info.setTarget(((Shareable)change.getShareable()).getFileStorage().getModificationStamp(), link.getTarget());
					}
					info.setProperties(versionable);
					assert (change.getResultingPath() != null);
					// REPLACE swaps the stored properties for the committed ones.
					cfa.setItemMetaData(change.getResultingPath(), info.getFileItemInfo(), ICopyFileArea.PropertyUpdate.REPLACE, properties, loopMon.newChild(1));
				}
			} catch (FileSystemException e) {
				collectStatus(FileSystemStatusUtil.getStatusFor(e));
			}
		}
		
		// Each remaining change must be a deletion; anything else yields an error status, and
		// deletions are forgotten by their copy file area.
		for (Map<UUID, ILocalChange> localChanges : changes.values()) {
			for (ILocalChange change : localChanges.values()) {
				if (uploadData.wasUnreadable(change.getComponent(), change.getTarget())) {
					continue;
				}
				if (!change.isType(4)) {
					collectStatus(FileSystemStatusUtil.getStatusFor(4, Messages.NewCheckInOperation_EXPECTED_FILE_OR_FOLDER_DELETION + change));
					continue;
				}
				Collection<ICopyFileArea> cfas = getCfasContaining(workspaceReq, change.getComponent(), progress.newChild(1));
				if (cfas.isEmpty()) {
					continue;
				}
				ICopyFileArea cfa = findCFA(cfas, workspace, change.getComponent(), change.getTarget(), change, inconsistentShares, progress.newChild(1));
				
				try {
					cfa.forget(workspace.getContextHandle(), change.getComponent(), change.getTarget(), progress.newChild(1));
				} catch (FileSystemException e) {
					collectStatus(FileSystemStatusUtil.getStatusFor(e));
				}
			}
		}
		progress.done();
	}
	
	/**
	 * Prefers the copy file area whose root matches the change's sandbox and marks shares of the
	 * same item in the others as inconsistent. Failing that, the first area that knows the item is
	 * used, and further areas holding it add their share as inconsistent. As a last resort the
	 * first area in the collection's iteration order is returned.
	 */
	private ICopyFileArea findCFA(Collection<ICopyFileArea> cfas, IWorkspaceConnection workspace, IComponentHandle component, IVersionableHandle updatedItem, ILocalChange change, Set<IShare> inconsistentShares, IProgressMonitor monitor) throws FileSystemException {
		ICopyFileArea cfa = null;
		SubMonitor childMon = SubMonitor.convert(monitor, 3);
		// use the sandbox of the change
		if (change != null) {
			ILocation cfaRoot = change.getSandboxRoot();
			for (ICopyFileArea candidate : cfas) {
				if (cfaRoot.sameLocation(candidate.getRoot(), candidate.isCaseSensitive())) {
					cfa = candidate;
				} else {
					checkForShare(inconsistentShares, candidate, workspace.getContextHandle(), component, change, childMon);
				}
			}
		}
		
		if (cfa == null) {
			for (ICopyFileArea candidate : cfas) {
				FileItemInfo infoForItem = candidate.getItemInfo(updatedItem, component, workspace.getResolvedWorkspace(), false);
				if (infoForItem != null) {
					if (cfa == null) {
						cfa = candidate;
					} else {
					    IShare share = candidate.getShare(workspace.getContextHandle(), component, updatedItem, childMon.newChild(1));
					    if (share != null) {
					    	inconsistentShares.add(share);
					    }
					}
				}
			}
		}

		if (cfa == null) {
			cfa = (ICopyFileArea) cfas.iterator().next();
		}
		return cfa;
	}

	/**
	 * Tries the change's target parent, then the counterpart's target parent, then the target
	 * itself, and adds only the first share found.
	 */
	private void checkForShare(Set<IShare> inconsistentShares, ICopyFileArea cfa, IContextHandle workspace, IComponentHandle component, ILocalChange change, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 3);
		if (change.getTargetParent() != null) {
			IShare share = cfa.getShare(workspace, component, change.getTargetParent(), monitor.newChild(1));
			if (share != null) {
				inconsistentShares.add(share);
				return;
			}
		}
		if (change.getCounterpart() != null && change.getCounterpart().getTargetParent() != null) {
			IShare share;
			share = cfa.getShare(workspace, component, change.getCounterpart().getTargetParent(), monitor.newChild(1));
			if (share != null) {
				inconsistentShares.add(share);
				return;
			}
		}
		IShare share = cfa.getShare(workspace, component, change.getTarget(), monitor.newChild(1));
		if (share != null) {
			inconsistentShares.add(share);
			return;
		}
	}

	/**
	 * Records the before-commit configuration time per component, then sets each copy file area
	 * holding a changed component from that time to the after-commit time; the before time is null
	 * when the report has none. Inconsistent shares are marked as in an unknown configuration
	 * state.
	 */
	private void updateCFAConfigState(WorkspaceCheckInRequest workspaceReq, Collection<ILocalChange> allLocalChangesCommitted, IUpdateReport updateReport, Set<IShare> inconsistentShares, IProgressMonitor monitor) throws FileSystemException {  
		String message = Messages.NewCheckInOperation_UPDATING_SYNC_TIME;
		SubMonitor progress = SubMonitor.convert(monitor, updateReport.getComponentStatesAfter().size()*2 + inconsistentShares.size());
		HashMap<UUID, ISyncTime> beforeStates = new HashMap<UUID, ISyncTime>();
		for (Iterator<?> i = updateReport.getComponentStatesBefore().iterator(); i.hasNext();) {
			IComponentStateSummary summary = (IComponentStateSummary) i.next();
			beforeStates.put(summary.getComponent().getItemId(), summary.getConfigurationTime());
		}
		progress.beginTask(message, updateReport.getComponentStatesAfter().size() * 2 + inconsistentShares.size());

		IWorkspaceConnection workspace = workspaceReq.getWorkspace();
		for (Iterator<?> i = updateReport.getComponentStatesAfter().iterator(); i.hasNext();) {
			IComponentStateSummary summary = (IComponentStateSummary) i.next();
			IComponentHandle component = summary.getComponent();
			SubMonitor loopMon = progress.newChild(1);
			Collection<ICopyFileArea> cfas = getCfasContaining(workspaceReq, component, loopMon.newChild(1));
			loopMon.setWorkRemaining((cfas.size()) + 10);
			for (ICopyFileArea cfa : cfas) {
				ISyncTime beforeState = beforeStates.get(component.getItemId());
				cfa.setConfigurationState(workspace.getResolvedWorkspace(), component, beforeState, summary.getConfigurationTime(), loopMon.newChild(10));
			}
		}
		for (IShare inconsistentShare : inconsistentShares) {
			// Each share is resolved through its sandbox root to the existing copy file area
			// before being marked unknown.
			ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(inconsistentShare.getSandbox().getRoot());
			cfa.setUnknownConfigurationState(workspaceReq.workspace.getContextHandle(), inconsistentShare.getSharingDescriptor().getComponent(), inconsistentShare.getPath(), progress.newChild(1));
		}
	}
	
	/**
	 * Asks the copy file area manager for every area loaded from this repository, workspace and
	 * component; the monitor is sized by the number of areas in the group.
	 */
	private Collection<ICopyFileArea> getCfasContaining(WorkspaceCheckInRequest workspaceReq, IComponentHandle component, SubMonitor monitor) throws FileSystemException {
	    Collection<ICopyFileArea> cfas = new HashSet<ICopyFileArea>();
		monitor = SubMonitor.convert(monitor, workspaceReq.allCfas().size());
		IWorkspaceConnection workspace = workspaceReq.getWorkspace();
		cfas = ICopyFileAreaManager.instance.getCopyFileAreasForConfiguration(new ConfigurationDescriptor(workspace.teamRepository().getId(), workspace.teamRepository().getRepositoryURI(), workspace.getContextHandle(), component), monitor);
		return cfas;
	}

	@Override
	protected String getTraceMessage() {
		return "No trace message"; //$NON-NLS-1$
	}

	/**
	 * Get the refreshBeforeRun value for this operation.  It is passed to
	 * {@link ComponentCheckInRequest#getChanges(boolean, IProgressMonitor)}.
	 * Set to false by default.
	 * @return the refreshBeforeRun
	 */
	public boolean getRefreshBeforeRun() {
		return refreshBeforeRun;
	}

	/**
	 * Set the refreshBeforeRun for this operation.  It is passed to
	 * {@link ComponentCheckInRequest#getChanges(boolean, IProgressMonitor)}.
	 * Set to false by default.
	 * @param newValue
	 */
	public void setRefreshBeforeRun(boolean newValue) {
		this.refreshBeforeRun = newValue;
	}

	/**
	 * Refreshes the local file system for the given changes and synchronizes
	 * any pending changes.
	 * @param toRefresh
	 * @param contextHandle
	 * @param componentHandle
	 * @param sandbox
	 * @param progress
	 * @return a new set of changes.  This may not include the changes actually
	 * 			      requested if they are no longer pending.
	 * @throws FileSystemException 
	 */
	private ILocalChange[] refreshLocalFilesystem(ILocalChange[] toRefresh, IContextHandle contextHandle, IComponentHandle componentHandle, ISandbox sandbox, IProgressMonitor progress) throws FileSystemException {
		// Refreshes each shareable's cached subtree at full depth, refreshes and syncs pending
		// changes, and returns the current pending change for each requested target in request
		// order. For example, of three requested changes where one was reverted on disk, two come
		// back.
		SubMonitor monitor = SubMonitor.convert(progress, 5+toRefresh.length);
		LocalChangeManager lcm = LocalChangeManager.getInstance();
		ArrayList<IShareable> shareables = new ArrayList<IShareable>(toRefresh.length);
		for (ILocalChange change : toRefresh) {
			IShareable shareable = change.getShareable();
			if (shareable != null) {
				((Shareable) shareable).getFileStorage().refreshCachedSubTree(Integer.MAX_VALUE, monitor.newChild(1));
				shareables.add(shareable);
			}
		}
		lcm.refreshChanges(shareables, monitor.newChild(2));
		lcm.syncPendingChanges(contextHandle, componentHandle, sandbox, monitor.newChild(3));
		ILocalChange[] fromLCM = lcm.getPendingChanges(contextHandle, componentHandle, sandbox);
		
		// Now return the changes asked for
		HashMap<UUID, ILocalChange> newChanges = new HashMap<UUID, ILocalChange>(fromLCM.length);
		for (ILocalChange change : fromLCM) {
			newChanges.put(change.getTarget().getItemId(), change);
		}
		ArrayList<ILocalChange> toReturn = new ArrayList<ILocalChange>(toRefresh.length);
		for (ILocalChange change : toRefresh) {
			ILocalChange current = newChanges.get(change.getTarget().getItemId());
			if (current != null) {
				toReturn.add(current);
			}
		}
		return toReturn.toArray(new ILocalChange[toReturn.size()]);
	}
	
	/**
	 * Commits then stay atomic whatever the upload count.
	 */
	public void disableNonAtomicCommit() {
		nonAtomicCommitIsAnOption = false;
	}
	
	/**
	 * Sets the upload count at which commitChanges offers a non-atomic commit.
	 */
	public void enableNonAtomicCommit(int numberUploads) {
		nonAtomicCommitIsAnOption = true;
		uploadLimit = numberUploads;
	}
}
