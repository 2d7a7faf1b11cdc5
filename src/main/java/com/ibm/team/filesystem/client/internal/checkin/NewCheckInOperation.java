/*
 * Checks local file-system changes into repository workspaces as committed change sets. Callers
 * first queue work through either requestCheckin overload, which groups shareables or local
 * changes by sandbox and configuration into ComponentCheckInRequest objects. execute then locks
 * the affected workspaces and copy file areas and handles one workspace connection at a time. For
 * each one, runRequest gathers changes, verifies the sandbox is in sync, adds dependent changes
 * and picks a change set per change; commitChanges uploads content, commits configuration
 * operations and rewrites local metadata. savedVersionable and savedExternalLinks carry the items
 * built for the commit into that metadata update.
 */
package com.ibm.team.filesystem.client.internal.checkin;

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
import com.ibm.team.filesystem.client.internal.IKeywordExpansionContext;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.LinkInfo;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Sandbox;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.api.storage.IRetryRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.exceptions.ContentRetrievalFailure;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChange;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeTracker;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictManager;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.operations.UpdateOperation;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.NonCancellingProgressMonitor;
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
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.ConfigurationDescriptor;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.FolderEntryConflictException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.gc.ExternalLinksDTOUtils;
import com.ibm.team.scm.common.internal.util.NewCollection;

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

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Holds queued requests in componentRequests until execute runs them, so every requestCheckin call
 * must come before the operation runs. After a run, getCommittedChangeSets reports what was
 * committed. The non-atomic settings and refreshBeforeRun are plain flags read during execute, so
 * they must also be set beforehand.
 */
public class NewCheckInOperation extends FileSystemOperation implements
		ICheckinOperation {
	/**
	 * One unit of check-in work for a single workspace connection, component and sandbox.
	 * Subclasses supply the changes and their own validation. The private fields are filled in
	 * stages by the outer class: allChanges by determineChangesAndVerifyInSync, then
	 * changesToCommit and changeSetsToCommit by runRequest. commitChanges reads all three, so they
	 * are only valid in that order.
	 */
	public abstract static class ComponentCheckInRequest {
		abstract public ILocalChange[] getChanges(boolean refresh, IProgressMonitor monitor) throws FileSystemException;

		public final IComponentHandle getComponent() { return component; }
		public final IWorkspaceConnection getWorkspace() { return workspace; }
		
		protected ComponentCheckInRequest(ISandbox sb, IWorkspaceConnection workspace, IComponentHandle component, IChangeSetHandle csHandle, String commentForNewChangeSet) {
			this.sandbox = sb;
			this.workspace = workspace;
			this.component = component;
			this.changeSet = csHandle;
			this.commentForNewChangeSet = commentForNewChangeSet;
		}
		
		abstract public void validate(IProgressMonitor monitor) throws FileSystemException;
		
		/**
		 * Looks the tracker up on every call through the local change manager, keyed by the
		 * resolved workspace, component and sandbox root. A null result makes execute skip
		 * validate for this request and makes determineChangesAndVerifyInSync skip adding
		 * dependent changes.
		 */
		public final LocalChangeTracker getTracker(IProgressMonitor monitor) throws FileSystemException {
			LocalChangeManager lcm = (LocalChangeManager) FileSystemCore.getSharingManager().getLocalChangeManager();
			return lcm.findTracker(getWorkspace().getResolvedWorkspace(), getComponent(), getSandbox().getRoot(), monitor);		
		}
		
		public final String getCommentForNewChangeSet() {
			return this.commentForNewChangeSet;
		}
		
		/**
		 * Called by runRequest once each change has been given a change set; commitChanges reads
		 * the field directly afterwards.
		 */
		public final void setChangesToCommit(HashMap<UUID, Set<ILocalChange>> changesToCommit) {
			this.changesToCommit = changesToCommit;
		}

		public final void setChangeSetsToCommit(Map<UUID, IChangeSetHandle> changeSetsToCommit) {
			this.changeSetsToCommit = changeSetsToCommit;
		}
		
		/**
		 * Not cached: each call asks the copy file area manager for the area at the sandbox root,
		 * so it reflects the manager's state at that moment.
		 */
		public final ICopyFileArea getCfa() { return CopyFileAreaManager.instance.getCopyFileAreaForPath(getSandbox().getRoot()); }
		
		public final ISandbox getSandbox() { return sandbox; }
		
		public final IChangeSetHandle getPreferredChangeSet() { return changeSet; }
		
		/**
		 * True only when a preferred change set was given, the workspace connection exists, the
		 * component has a current patch, and the preferred set's item id equals the patch's target
		 * change set. With no preferred set the answer is false without asking the workspace.
		 * commitChanges relies on this to know that getCurrentPatch is non-null before it reads
		 * patch changes.
		 */
		public final boolean isTargetPatchCheckIn() {
			if (getPreferredChangeSet() == null) {
				return false;
			} else {
				if(workspace!= null &&
						workspace.getCurrentPatch(getComponent())!=null){
					IChangeSetHandle patchTargetChangeSet = workspace.getCurrentPatch(getComponent()).getTargetChangeSet();
					return getPreferredChangeSet().getItemId().equals(patchTargetChangeSet.getItemId());
				}
				return false;
			}
		}

		protected final ISandbox sandbox;
		protected final IChangeSetHandle changeSet; //Null means use current change set
		protected final String commentForNewChangeSet;
		protected final IWorkspaceConnection workspace;
		protected final IComponentHandle component;
		private Map<UUID, Set<ILocalChange>> changesToCommit; //ChangeSetId (possibly null) to changes for a configuration
		/**
		 * The full set of changes to check in for this request, including dependent changes;
		 * cleared when the sandbox has no copy file area so nothing from it is uploaded or
		 * committed.
		 */
		private Set<ILocalChange> allChanges;
		/**
		 * Change set item id to handle, only for changes that got a concrete change set; the null
		 * key of changesToCommit has no entry here.
		 */
		private Map<UUID, IChangeSetHandle> changeSetsToCommit;
	}

    /**
     * A LinkedList keeps the order in which requests were queued; that order is lost once execute
     * groups them by workspace through a HashMap.
     */
    private final Collection<ComponentCheckInRequest> componentRequests = new LinkedList<ComponentCheckInRequest>();

    /**
     * All component requests that share one workspace connection item id. The constructor takes
     * the workspace from the first request, so the list must not be empty;
     * groupRequestsByConnection only builds it from non-empty lists.
     */
    private static class WorkspaceCheckInRequest {
        public WorkspaceCheckInRequest(List<ComponentCheckInRequest> reqs) {
            this.reqs = reqs;
            this.workspace = reqs.iterator().next().getWorkspace();
        }
        public IWorkspaceConnection getWorkspace() { return workspace; }
        /**
         * Built lazily on first call and then cached; the set collapses requests whose sandboxes
         * share one copy file area.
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
        
        final List<ComponentCheckInRequest> reqs;
        final IWorkspaceConnection workspace;
        Set<ICopyFileArea> allSandboxes = null;
    }
    
    
    /**
     * Collects the symbolic links that the commit should warn about, held in parallel lists. Index
     * i in every getter's array describes the same link, in the order push recorded them, so the
     * lists must always grow together.
     */
    public static class SymbolicLinkDetails {
        List<IShareable> shareables = new ArrayList<IShareable>();
        List<String> targets = new ArrayList<String>();
        List<Boolean> linkTypes = new ArrayList<Boolean>();
        List<Boolean> brokens = new ArrayList<Boolean>();
        List<Boolean> nonInteroperables = new ArrayList<Boolean>();
        boolean anyBroken = false;
        boolean anyNonInteroperable = false;
        
        /**
         * Records a link only when it is broken or not interoperable and raises the matching any
         * flag. For example push(a, "t", true, false, false) records nothing, while push(b, "u",
         * false, true, false) adds one entry to each list and sets anyBroken only.
         */
        public void push(IShareable shareable, String target, boolean directoryLink, boolean broken, boolean nonInteroperable) {
            if (broken || nonInteroperable) {
                shareables.add(shareable);
                targets.add(target);
                linkTypes.add(directoryLink);
                brokens.add(broken);
                nonInteroperables.add(nonInteroperable);
                if (broken) {
                    anyBroken = true;
                }
                if (nonInteroperable) {
                    anyNonInteroperable = true;
                }
            } 
        }
        
        public IShareable[] getShareables() {
            return shareables.toArray(new IShareable[shareables.size()]);
        }
        
        public String[] getTargets() {
            return targets.toArray(new String[targets.size()]);
        }
        
        public Boolean[] getDirectoryLinks() {
            return linkTypes.toArray(new Boolean[linkTypes.size()]);
        }
        

        public Boolean[] getBroken() {
            return brokens.toArray(new Boolean[brokens.size()]);
        }
        
        public Boolean[] getNonInteroperable() {
            return nonInteroperables.toArray(new Boolean[nonInteroperables.size()]);
        }
        
        /**
         * True when no link was recorded; commitChanges then skips the linkWarnings callback
         * entirely.
         */
        public boolean isEmpty() {
            return shareables.isEmpty();
        }
        
        public boolean isAnyBroken() {
            return anyBroken;
        }
        
        public boolean isAnyNonInteroperable() {
            return anyNonInteroperable;
        }
    }
    
	/**
	 * Keyed by change set item id and filled only after workspace.commit returns, so a set reached
	 * from several workspace groups is listed once and failed commits add nothing.
	 */
	final protected Map<UUID, IChangeSetHandle> changeSetsCommitted = new HashMap<UUID, IChangeSetHandle>();
	final protected CommitDilemmaHandler commitProblemHandler;
	
	public Collection<IChangeSetHandle> getCommittedChangeSets() {
		return changeSetsCommitted.values();
	}
	
	private boolean refreshBeforeRun = false;
	
	/**
	 * Component item id to item id to the versionable built by addConfigOp for the commit.
	 * updateMetadata reads it back to write local metadata and to know which properties were
	 * saved; savedExternalLinks is keyed the same way and both are replaced with empty maps after
	 * each successful commit.
	 */
	private Map<UUID, Map<UUID, IVersionable>> savedVersionable = NewCollection.hashMap();
	private Map<UUID, Map<UUID, ExternalLinks>> savedExternalLinks = NewCollection.hashMap();
	private final Shed backupShed;
	private final IRepositoryResolver resolver;
	/**
	 * Together with uploadLimit decides whether a large check-in may commit even though some
	 * uploads failed; see the decision in commitChanges.
	 */
	private boolean nonAtomicCommitIsAnOption = true;
	private int uploadLimit = 200;
	/**
	 * Null unless a log existed and had trace enabled when the operation was built.
	 */
	private final Log traceLog;
	/**
	 * A null handler is replaced by a default: the superclass receives
	 * CommitDilemmaHandler.getDefault while the typed field gets getTypedDefault. A null resolver
	 * throws at once because every repository lookup in requestCheckin goes through it. The backup
	 * shed is bound to the handler's backup dilemma handler and is later used to convert uploaded
	 * files.
	 */
	public NewCheckInOperation(CommitDilemmaHandler commitProblemHandler, IRepositoryResolver resolver) {
		super(commitProblemHandler == null ? CommitDilemmaHandler.getDefault():commitProblemHandler);
		if(resolver == null)
			throw new IllegalArgumentException();
		this.commitProblemHandler = commitProblemHandler == null ? CommitDilemmaHandler.getTypedDefault():commitProblemHandler;
		this.resolver = resolver;
		this.backupShed = new Shed(this.commitProblemHandler.getBackupDilemmaHandler());
		Log log = LoggingHelper.getLog(NewCheckInOperation.class);
		if (log == null || !log.isTraceEnabled())
		    traceLog = null;
		else
		    traceLog = log;
	}

    /**
     * Checks the trace level again because it can be turned off after construction; when traceLog
     * is null nothing is logged.
     */
    private void traceIfEnabled(String message) {
        if (traceLog != null && traceLog.isTraceEnabled()) {
            traceLog.trace(message);
        }
    }
	
	/**
	 * Groups the shareables first by sandbox and then by configuration facade built from the
	 * repository and sharing descriptor, so each queued ShareableCheckinRequest covers one sandbox
	 * and one configuration. A null array is a caller error; an empty array queues nothing. Any
	 * shareable without a share or with an unresolvable repository aborts the whole call before
	 * anything is queued.
	 */
	public void requestCheckin(IShareable[] toCommit, IChangeSetHandle changeSet, String commentForNewChangeSet, IProgressMonitor progress) throws FileSystemException {
		if (toCommit == null) {
			throw new IllegalArgumentException("Call requestCheckin() with just the workspace/component");
		}
		HashMap<ISandbox, HashMap<ConfigurationFacade, List<IShareable>>> grouped = new HashMap<ISandbox, HashMap<ConfigurationFacade, List<IShareable>>>();
		// Six units per shareable as a first estimate, for example 10 shareables give 60; later
		// stages reset the remaining work to fit the number of groups.
		SubMonitor monitor = SubMonitor.convert(progress, Messages.NewCheckInOperation_GETTING_READY_TO_UPLOAD, toCommit.length * 6);
		monitor.subTask(Messages.NewCheckInOperation_ORDERING_CHANGES_TO_LOCAL_FILES_AND_FOLDERS);
		for (IShareable shareable : toCommit) {
			HashMap<ConfigurationFacade, List<IShareable>> configs = grouped.get(shareable.getSandbox());
			if (configs == null) {
				configs = new HashMap<ConfigurationFacade, List<IShareable>>();
				grouped.put(shareable.getSandbox(), configs);
			}
			IShare share = shareable.getShare((monitor.newChild(1)));
			if (share == null) {
				throw new FileSystemException(Messages.NewCheckInOperation_MISSING_SHARE);
			}
			ITeamRepository repository;
			try {
				repository = resolver.getRepoFor(null, share.getSharingDescriptor().getRepositoryId());
			} catch (TeamRepositoryException e) {
				throw new FileSystemException(NLS.bind(Messages.NewCheckInOperation_26, shareable.getLocalPath().toString(), new Object[] { share.getSharingDescriptor().getConnectionName() }));
			}
			ConfigurationFacade descriptor = null;
			descriptor = new ConfigurationFacade(repository,share.getSharingDescriptor());
			// Shareables whose facades are equal are collected into one list, which later becomes
			// one request.
			List<IShareable> configShareables = configs.get(descriptor);
			if (configShareables == null) {
				configShareables = new LinkedList<IShareable>();
				configs.put(descriptor, configShareables);			
			}
			configShareables.add(shareable);			
		}
		
		// When a target change set is given, it must belong to the component of every
		// configuration in every sandbox group; validateChangeset throws on the first mismatch.
		if (changeSet != null) {
			monitor.setWorkRemaining(grouped.size() * 2);
			monitor.subTask(Messages.NewCheckInOperation_ENSURE_CHANGESET_SANE);
			for (Map.Entry<ISandbox, HashMap<ConfigurationFacade, List<IShareable>>> group : grouped.entrySet()) {
				validateChangeset(group.getValue().keySet(), changeSet, monitor.newChild(1));
			}
		}
		
		monitor.subTask(Messages.NewCheckInOperation_ORDERING_CHANGES_TO_FILES);
		monitor.setWorkRemaining(grouped.size());
		// Second pass: resolve each configuration's connection and queue one request per sandbox
		// and configuration. Each configuration gets two units, one for the connection and one for
		// validation.
		for (Map.Entry<ISandbox, HashMap<ConfigurationFacade, List<IShareable>>> group : grouped.entrySet()) {
			SubMonitor subMonitor = SubMonitor.convert(monitor.newChild(1), group.getValue().size() * 2);
			for (Map.Entry<ConfigurationFacade, List<IShareable>> req : group.getValue().entrySet()) {
				IWorkspaceConnection wsConn;
				try {
					IConnection conn = req.getKey().getConnection(subMonitor.newChild(1));
					// Without a connection the message is made specific with the connection name
					// when the first shareable of the group still has a share; otherwise the
					// generic message is used.
					if (conn == null) {
						String error = Messages.NewCheckInOperation_27;
						if (!req.getValue().isEmpty()) {
							IShareable shareable = req.getValue().get(0);
							if (shareable != null) {
								IShare share = shareable.getShare(subMonitor.newChild(1));
								if (share != null)
									error = NLS.bind(Messages.NewCheckInOperation_28, share.getSharingDescriptor().getConnectionName());
							}
						}
						throw new FileSystemException(error);
					}
					// Only workspace connections can receive check-ins; other connection kinds
					// fail here with a FileSystemException.
					if (!(conn instanceof IWorkspaceConnection)) {
						throw new FileSystemException(NLS.bind(Messages.NewCheckInOperation_25, conn.toString()));
					}
					wsConn = (IWorkspaceConnection)conn;
				} catch (TeamRepositoryException e) {
					throw new FileSystemException(Messages.NewCheckInOperation_COULD_NOT_GET_CONNECTION, e);
				}
				IComponentHandle myComponent = req.getKey().getComponentHandle();
				// Confirms every shareable of the group is in this sandbox, has a share and is in
				// this component before the request is queued.
				validateShareableRequest(group.getKey(), wsConn, myComponent, req.getValue(), subMonitor.newChild(1));
				IShareable[] shareablesArray = req.getValue().toArray(new IShareable[req.getValue().size()]);
				componentRequests.add(new ShareableCheckinRequest(wsConn, myComponent, group.getKey(), shareablesArray, changeSet, commentForNewChangeSet));
			}
		}
	}
	
	/**
	 * Fetches the complete change set from each configuration's repository, one fetch per
	 * configuration even when they share a repository, and rejects it if its component is not that
	 * configuration's component.
	 */
	private void validateChangeset(Set<ConfigurationFacade> configs, IChangeSetHandle changeSet, SubMonitor monitor) throws FileSystemException {
		monitor = SubMonitor.convert(monitor, configs.size());		
		for (ConfigurationFacade desc : configs) {
			IChangeSet cs;
			try {
				cs = (IChangeSet) desc.getTeamRepository().itemManager().fetchCompleteItem(changeSet, 0, monitor.newChild(1));
			} catch (TeamRepositoryException e) {
				throw new FileSystemException(Messages.NewCheckInOperation_FAILURE_GETTING_COMPLETE_ITEM_STATE, e);
			}
			if (!desc.getComponentHandle().sameItemId(cs.getComponent()))
				throw new FileSystemException(Messages.NewCheckInOperation_INCONSISTENT_COMPONENT);
		}
	}

	/**
	 * Same grouping as the shareable overload, but keyed by the copy file area root of each
	 * change, so every element must be a LocalChange. The share is found from the change's
	 * connection, component and target rather than from the shareable. A change without a
	 * shareable or share aborts the call before anything is queued.
	 */
	public void requestCheckin(ILocalChange[] toCommit, IChangeSetHandle changeSet, String commentForNewChangeSet, IProgressMonitor progress) throws FileSystemException {
		if (toCommit == null) {
			throw new IllegalArgumentException("Call requestCheckin() with just the workspace/component");
		}
		// Two units per change; the work is reset to the number of groups once grouping is done.
		SubMonitor monitor = SubMonitor.convert(progress, toCommit.length * 2);
		HashMap<ILocation, HashMap<ConfigurationFacade, List<ILocalChange>>> grouped = new HashMap<ILocation, HashMap<ConfigurationFacade, List<ILocalChange>>>();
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
			IShare desc = SharingManager.getInstance().getShare(shareable.getSandbox().getRoot(), change.getConnection(), change.getComponent(), change.getTarget(), monitor.newChild(1));
			if (desc == null) {
				throw new FileSystemException(Messages.NewCheckInOperation_NOT_SHARED);
			}
			ITeamRepository repository;
			try {
				repository = resolver.getRepoFor(null, desc.getSharingDescriptor().getRepositoryId());
			} catch (TeamRepositoryException e) {
				throw new FileSystemException(NLS.bind(Messages.NewCheckInOperation_24, shareable.getLocalPath().toString(), new Object[] { desc.getSharingDescriptor().getConnectionName() }), e);
			}
			ConfigurationFacade configurationDescriptor = new ConfigurationFacade(repository, desc.getSharingDescriptor());
			List<ILocalChange> configChanges = connections.get(configurationDescriptor);
			if (configChanges == null) {
				configChanges = new LinkedList<ILocalChange>();
				connections.put(configurationDescriptor, configChanges);
			}
			configChanges.add(change);
		}
		
		if (changeSet != null) {
			monitor.setWorkRemaining(grouped.size() * 2);
			monitor.subTask(Messages.NewCheckInOperation_ENSURE_CHANGESET_SANE);
			for (Map.Entry<ILocation, HashMap<ConfigurationFacade, List<ILocalChange>>> group : grouped.entrySet()) {
				validateChangeset(group.getValue().keySet(), changeSet, monitor.newChild(1));
			}
		}
		
		monitor.setWorkRemaining(grouped.size());
		for (Map.Entry<ILocation, HashMap<ConfigurationFacade, List<ILocalChange>>> group : grouped.entrySet()) {
			SubMonitor subMonitor = SubMonitor.convert(monitor.newChild(1), group.getValue().size() * 2);
			for (Map.Entry<ConfigurationFacade, List<ILocalChange>> req : group.getValue().entrySet()) {
				IWorkspaceConnection wsConn;
				try {
					IConnection conn = req.getKey().getConnection(subMonitor.newChild(1));
					if (conn == null) {
						String error = Messages.NewCheckInOperation_27;
						if (!req.getValue().isEmpty()) {
							ILocalChange change = req.getValue().get(0);
							if (change.getShareable() != null) {
								IShare share = change.getShareable().getShare(subMonitor.newChild(1));
								if (share != null)
									error = NLS.bind(Messages.NewCheckInOperation_28, share.getSharingDescriptor().getConnectionName());
							}
						}
						throw new FileSystemException(error);
					}
					// Unlike the shareable overload, a non-workspace connection here raises
					// IllegalArgumentException, not FileSystemException.
					if (!(conn instanceof IWorkspaceConnection)) {
						throw new IllegalArgumentException("Attempt to commit into a non-workspace connection");
					}
					wsConn = (IWorkspaceConnection)conn;
				} catch (TeamRepositoryException e) {
					throw new FileSystemException(Messages.NewCheckInOperation_COULD_NOT_GET_CONNECTION, e);
				}
				IComponentHandle myComponent = req.getKey().getComponentHandle();
				// The sandbox is rebuilt from the grouping location, and no
				// validateShareableRequest check is made for local change requests.
				componentRequests.add(new LocalChangeCheckinRequest(wsConn, myComponent, new Sandbox(group.getKey()), req.getValue().toArray(new ILocalChange[req.getValue().size()]), changeSet, commentForNewChangeSet));
			}
		}
	}
	
	/**
	 * Builds a scheduling rule over the share roots of those changes whose share belongs to this
	 * workspace connection and this component. Every change must have a shareable with a share,
	 * since the share is used without a null check. The set removes duplicate shares, so ten
	 * changes under one share yield a rule over a single root.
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
	 * Throws IllegalArgumentException when a shareable lies in another sandbox, has no share, or
	 * is shared from a different component; any one failure stops the loop.
	 */
	private void validateShareableRequest(ISandbox sandbox, IConnection workspace, IComponentHandle component, List<IShareable> shareables, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, shareables.size());
		for (IShareable shareable : shareables) {
			if (!shareable.getSandbox().equals(sandbox)) {
				throw new IllegalArgumentException("Shareable "+shareable.getFullPath().toString()+" does not have the same root path as Sandbox ("+sandbox.getRoot() +")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			IShare share = shareable.getShare(progress.newChild(1)); 
			if (share == null) {
				throw new IllegalArgumentException("Shareable "+shareable+" has no share"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (!share.getSharingDescriptor().getComponent().sameItemId(component))
				throw new IllegalArgumentException("Shareable "+shareable+" is not in component "+component); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	/**
	 * Keys on the workspace context item id, so two connection objects for the same workspace are
	 * merged into one group. Group order follows the HashMap and is not the queue order; within a
	 * group the queue order is kept.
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
	
	/**
	 * Locks in a fixed order: the write flow lock over all workspace and component pairs, then the
	 * file system lock, then the copy file area lock; they are released in reverse. Checked
	 * exceptions are wrapped in InvocationTargetException to pass through the runnable.
	 * commitComplete is reached only if every workspace group finished without throwing.
	 */
	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException,
			TeamRepositoryException {
		SubMonitor mon = SubMonitor.convert(monitor, Messages.NewCheckInOperation_0, 100);
		mon.setTaskName(Messages.NewCheckInOperation_1);
		
        // Working from the ComponentCheckInRequests, we create a set of some abstract representation of a thread,
        // that represents a configuration and a user, or in other words, a WorkspaceConnection.  This is something
        // we will be able to lock
        Set<ConfigurationFacade> workspaceLocks = new HashSet<ConfigurationFacade>();
        for (ComponentCheckInRequest req : componentRequests) {
            // One facade per workspace and component pair; the set drops duplicates when several
            // sandboxes load the same pair.
            ConfigurationFacade desc = new ConfigurationFacade(req.getWorkspace(), req.getComponent());
            workspaceLocks.add(desc);
        }
        IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException,
                    InterruptedException {
                SubMonitor mon = SubMonitor.convert(monitor, 100);
                try {
                // Set up locks for all the CFAs
                    ICopyFileAreaManager.ICopyFileAreaLockRequestFactory factory = ICopyFileAreaManager.instance.lockRequestFactory();
                    // One lock request covers every facade, so all affected copy file areas are
                    // locked together for the whole run.
                    ICopyFileAreasLock cfaLock = ICopyFileAreaManager.instance.lock(Collections.singleton(factory.getLockRequest(workspaceLocks, true)),
                            mon.newChild(1));
                    SubMonitor subProgress = mon.newChild(98);
                    try {
                        ArrayList<IAuditable> determinants = new ArrayList<IAuditable>();
                        // Twenty units per component request as a budget; each group uses one unit
                        // per request for the tracker, one for validation, and nine for
                        // runRequest.
                        subProgress.setWorkRemaining(componentRequests.size() * 20);
                                            List<WorkspaceCheckInRequest> workspaceReqs = NewCheckInOperation.this.groupRequestsByConnection();                        
                        for (WorkspaceCheckInRequest workspaceReq : workspaceReqs) {
                            for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
                                // Make sure the components have a Tracker
                                if (compReq.getTracker(subProgress.newChild(1)) == null)
                                    continue;
                                // These checks here can sometimes be long-running...
                                compReq.validate(subProgress.newChild(1));
                            }
                            NewCheckInOperation.this.runRequest(workspaceReq, determinants, subProgress.newChild(9));
                        }
                    } finally {
                        // Released in finally so a failing group does not leave the copy file
                        // areas locked.
                        cfaLock.release(mon.newChild(1));
                    }
                } catch (FileSystemException e) {
                    throw new InvocationTargetException(e);
                } catch (TeamRepositoryException e) {
                    throw new InvocationTargetException(e);
                }
            }            
        };
        
	    // Taken before the file system lock and released in finally even when the runnable throws.
	    FlowNodeLock jazzWorkspaceLock = WorkspaceLockUtil.acquireWrite(workspaceLocks, mon.newChild(1));
        try {
            runWithinFileSystemLock(runnableWithProgress, Messages.NewCheckInOperation_21, mon.newChild(99));
        } finally {
            WorkspaceLockUtil.release(jazzWorkspaceLock);
        }

        commitProblemHandler.commitComplete();
        mon.done();
	}

    /**
     * Runs one workspace group: gathers and verifies changes, then for each component refreshes
     * local conflicts, picks a change set for each change and notes conflicted ones, asks the
     * handler about conflicts, and finally commits. The monitor has 100 plus one unit per request;
     * determining changes uses 1 and the commit 99.
     */
    protected void runRequest(WorkspaceCheckInRequest workspaceReq, Collection<IAuditable> determinants, SubMonitor mon) throws FileSystemException, TeamRepositoryException {
        String checkInMsg = NLS.bind(Messages.NewCheckInOperation_2, workspaceReq.getWorkspace().getResolvedWorkspace().getName());
        mon = SubMonitor.convert(mon, checkInMsg, 100 + workspaceReq.reqs.size());
        
        determineChangesAndVerifyInSync(workspaceReq, mon.newChild(1));

        List<IShareable> conflictedLocalChanges = new ArrayList<IShareable>();
        
        int ct = 0;
        for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
            SubMonitor iterMon = mon.newChild(2);
            iterMon.subTask(NLS.bind(Messages.NewCheckInOperation_FINDING_LOCAL_CHANGES, ct++, workspaceReq.reqs.size()));
            iterMon.setWorkRemaining(100);
            IWorkspaceConnection workspace = compReq.getWorkspace();
            IComponentHandle component = compReq.getComponent();
            // First, check for conflicts with existing local changes and refresh our conflicts before continuing on
            LocalConflictManager.getInstance().synchronizeConflicts(workspace, component, compReq.getSandbox(), iterMon.newChild(1));
        
            // Get the local changes for the component
            // a) figure out which change set each change will go into
            ChangeSetChooser organizer = new ChangeSetChooser(workspace, determinants);
            // Keys are change set item ids; the null key collects changes with no chosen change
            // set, which commitChanges later sends to the current or a new change set. HashMap is
            // used because it accepts that null key.
            HashMap<UUID, IChangeSetHandle> changeSetsToCommit = new HashMap<UUID, IChangeSetHandle>();
            HashMap<UUID, Set<ILocalChange>> changesToCommit = new HashMap<UUID, Set<ILocalChange>>();
            iterMon.setWorkRemaining(compReq.allChanges.size() + 8);			
            for (ILocalChange change : compReq.allChanges) {
            	// find the correct change set to commit the change to
                IChangeSetHandle bestChangeSet = organizer.getBestChangeSet(component, change.getTarget(), compReq.getPreferredChangeSet(), iterMon.newChild(1));
                UUID key = null;
                if (bestChangeSet != null) {
                    key = bestChangeSet.getItemId();
                    changeSetsToCommit.put(key, bestChangeSet);
                }
                Set<ILocalChange> changes = changesToCommit.get(key);
                if (changes == null) {
                    changes = new HashSet<ILocalChange>();
                    changesToCommit.put(key, changes);
                }
                changes.add(change);
                // Check for local conflict
                if (LocalConflictManager.getInstance().hasConflict(change)) {
                	conflictedLocalChanges.add(change.getShareable());
                }
            }
            iterMon.worked(8);
            checkCancelled(iterMon);
            compReq.setChangesToCommit(changesToCommit);
            compReq.setChangeSetsToCommit(changeSetsToCommit);
        }
        // The handler answer 1 cancels and 2 fails with a local-conflicts error; any other value
        // goes on and commits the conflicted changes too.
        if (!conflictedLocalChanges.isEmpty()) {
        	int instruction = commitProblemHandler.localConflicts(conflictedLocalChanges);
        	switch (instruction) {
        	case 1: throw new OperationCanceledException();
        	case 2: throw new FileSystemException(Messages.NewCheckInOperation_LOCAL_CONFLICTS);
        	}
        }
        
        commitChanges(workspaceReq, checkInMsg, mon.newChild(99));
    }

    /**
     * Works in three passes over the group. First it fetches each request's changes, finds the
     * share of each change and queues those shares for verification; then it runs one in-sync
     * verification for the whole group; last it expands each request's changes with the dependent
     * changes they need. A non-commit dilemma handler is replaced by the default commit handler so
     * the out-of-sync handler can be read.
     */
    private void determineChangesAndVerifyInSync(WorkspaceCheckInRequest workspaceReq, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
        SubMonitor mon = SubMonitor.convert(progress, workspaceReq.reqs.size() * 3 + 10);
        int ct = 1;
        IDilemmaHandler problemHandler = this.getDilemmaHandler();
        if (!(problemHandler instanceof CommitDilemmaHandler)) {
            problemHandler = CommitDilemmaHandler.getDefault();
        }
        IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(((CommitDilemmaHandler)problemHandler).getOutOfSyncDilemmaHandler());
        for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
            SubMonitor iterMon = mon.newChild(1);
            iterMon.subTask(NLS.bind(Messages.NewCheckInOperation_FINDING_LOCAL_CHANGES, ct++, workspaceReq.reqs.size()));
            iterMon.setWorkRemaining(100);
            
            // The refresh flag set through setRefreshBeforeRun is passed on, so requests can
            // rescan the disk first.
            ILocalChange[] toCommit = compReq.getChanges(getRefreshBeforeRun(), iterMon.newChild(10));
            
            compReq.allChanges = new HashSet<ILocalChange>();
            for (ILocalChange chg : toCommit) {
                compReq.allChanges.add(chg);                
            }
            
            ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(compReq.getSandbox().getRoot());
            // A missing copy file area is recorded as an error status, not thrown; clearing
            // allChanges keeps this request out of uploads and commit while other requests still
            // run.
            if (cfa == null) {
                this.collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.NewCheckInOperation_19, compReq.getSandbox().getRoot().toString()), null));
                compReq.allChanges.clear();
                continue;
            }
            IWorkspaceConnection workspace = compReq.getWorkspace();
            HashSet<IShare> toVerify = new HashSet<IShare>();
            SharingManager sharingManager = SharingManager.getInstance();
            SubMonitor subProgress = iterMon.newChild(10);
			subProgress.setWorkRemaining(toCommit.length);
            for (int i = 0; i < toCommit.length; i++) {
                IShare share = null;
                ILocalChange localChange = toCommit[i];
                // The share lookup key depends on the change type: type 16 looks up by resulting
                // path, type 4 by connection, component and target, and all others by current
                // path. A change whose share is not found is logged as a warning and left out of
                // verification.
                if (localChange.isType(16)) {
                    share = sharingManager.getShare(cfa.getRoot(), localChange.getResultingPath(), subProgress.newChild(1));
                } else if (localChange.isType(4)) {
                	share = sharingManager.getShare(cfa.getRoot(), localChange.getConnection(), localChange.getComponent(), localChange.getTarget(), subProgress.newChild(1));
                } else {
                    share = sharingManager.getShare(cfa.getRoot(), localChange.getPath(), subProgress.newChild(1));
                }
                if (share != null) {
                    toVerify.add(share);
            	} else {
            		LoggingHelper.log(new Status(IStatus.WARNING, "com.ibm.team.filesystem.client", NLS.bind("Could not get share for ILocalChange {0}", String.valueOf(localChange)))); //$NON-NLS-1$ //$NON-NLS-2$
            	}
            }
    		subProgress.done();
    		// Shares are queued only when verification is enabled, the out-of-sync handler does
    		// not ignore every share, and the set is not empty.
    		if (this.verifyInSyncEnabled()) {
    			if (!(((CommitDilemmaHandler)problemHandler).getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) && !toVerify.isEmpty()) {
    				verifyOp.addToVerify(workspace, toVerify);
    			}
    		}
        }
    	// Verification runs once for the whole group, after all requests added their shares, and
    	// only under the same two conditions used when queuing.
    	if (this.verifyInSyncEnabled() && !(((CommitDilemmaHandler)problemHandler).getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync())) {
    		verifyOp.run(mon.newChild(10));
    	}
        // this might be a long-running operation; don't begin scheduling uploads before the verify-in-sync is done
        ct = 0;
        for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
            mon.subTask(NLS.bind(Messages.NewCheckInOperation_FINDING_LOCAL_CHANGES, ct++, workspaceReq.reqs.size()));
            LocalChangeTracker tracker = compReq.getTracker(mon.newChild(1));
            if (tracker != null) {
                ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(compReq.getSandbox().getRoot());
                // Replaces allChanges with a new set holding the original changes plus their
                // dependencies; requests without a tracker keep the changes as fetched.
                compReq.allChanges = addRequiredChanges(cfa, compReq, compReq.allChanges, tracker, mon.newChild(1));
            }
        }        
    }

    /**
     * Commits one workspace group in stages: count uploads and check patch membership, decide
     * whether failures may be tolerated, upload file content and resolve upload problems, build
     * configuration operations per change set, commit them, then update local metadata, change and
     * conflict managers and sync times. All collected problems are reported together at the end.
     */
    private void commitChanges(WorkspaceCheckInRequest workspaceReq, String checkInMsg, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
		/*
		 * Put content and save new metadata
		 */
        SubMonitor mon = SubMonitor.convert(progress, 100);
		CancellationMonitor cMon = new CancellationMonitor(mon);
		final IWorkspaceConnection workspace = workspaceReq.getWorkspace();
		final boolean canStartTransaction = nonAtomicCommitIsAnOption;
		boolean isNonAtomicCommitAllowed = canStartTransaction;
		CheckinUploadData uploadData = new CheckinUploadData();
		
		IFileContentManagerSession session = null;
		int numUploads = 0;
		int numChanges = 0;
		
		SubMonitor iterMon = mon.newChild(1).setWorkRemaining(workspaceReq.reqs.size());
		List<IStatus> sessionStatuses = new ArrayList<IStatus>();
		for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
			// Symbolic link support is asked per request because requests may use different
			// repositories.
			boolean serverSupportsSymbolicLinks = FileSystemCore.getFileSystemManager(compReq.getWorkspace().teamRepository()).serverSupportsSymbolicLinks(iterMon.newChild(1));
			numChanges += compReq.allChanges.size();
			ICurrentPatch currentPatch = workspace.getCurrentPatch(compReq.component);
			Collection<IShareable> nonPatchContent = new ArrayList<IShareable>();
			for (ILocalChange chg : compReq.allChanges) {
				// For a patch check-in, any change whose target has no versionable change in the
				// current patch is collected; the handler answer 1 cancels, 2 fails, and any other
				// value continues.
				if (compReq.isTargetPatchCheckIn()) {
					IVersionableChange patchChange = currentPatch.getVersionableChange(chg.getTarget().getItemId());
					if (patchChange == null) {
						// We are checking in a part of the workspace that is not part of the current patch
						nonPatchContent.add(chg.getShareable());
					}
				}
				// A change needs an upload when its target is a file item, it is not type 16, and
				// its type has bit 1 or 2 set. The same test is repeated in the upload loop, so
				// both must stay identical or the session's transfer count will not match.
				if (chg.getTarget() instanceof IFileItemHandle
						&& !chg.isType(16)
						&& (chg.getType() & 3) != 0) {
					++numUploads;
				} else if (!serverSupportsSymbolicLinks &&
				        chg.getTarget() instanceof ISymbolicLinkHandle) {
				    IStatus status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.NewCheckInOperation_20, chg.getPath().toString()), null);
				    sessionStatuses.add(status);
				}
			}
			if (!nonPatchContent.isEmpty()) {
				int instruction = commitProblemHandler.nonPatchShareables(nonPatchContent);
				switch (instruction) {
				case 1:
					throw new OperationCanceledException();
				case 2:
					throw new FileSystemException(Messages.NewCheckInOperation_UNRELATED_CHANGE);
				default:
				}
			}
		}
		
		// Non-atomic mode needs both the option and at least uploadLimit uploads. With the default
		// limit of 200, 199 uploads stay atomic and 200 allow non-atomic commit.
		if (canStartTransaction && numUploads >= uploadLimit && isNonAtomicCommitAllowed) {
			isNonAtomicCommitAllowed = true;
		} else {
			isNonAtomicCommitAllowed = false;
		}

		// In atomic mode any link-support error aborts before anything is uploaded.
		if (!isNonAtomicCommitAllowed && !sessionStatuses.isEmpty()) {
		    RepositoryUtils.throwAppropriateException(Messages.NewCheckInOperation_22, sessionStatuses.toArray(new IStatus[sessionStatuses.size()]));
		}
		
		/*
		 * Actually perform the content upload
		 */
		
		if (numUploads != 0) {
			// The session is told to expect numUploads transfers; every upload that cannot be
			// stored decrements that count so the session can still finish.
			session = FileSystemCore.getContentManager(workspace.teamRepository()).createSession(NLS.bind(Messages.NewCheckInOperation_3, workspace.getName()), true, numUploads, mon.newChild(40));
			for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
				ICopyFileArea cfa = compReq.getCfa();			
				for (ILocalChange chg : compReq.allChanges) {
					if (chg.getTarget() instanceof IFileItemHandle
							&& !chg.isType(16)
							&& (chg.getType() & 3) != 0) {
						// The handler is told whether failures are fatal, records its results in
						// the shared uploadData, and watches cMon for cancellation.
						CheckinUploadHandler uh = new CheckinUploadHandler(cfa, compReq, chg, !isNonAtomicCommitAllowed, uploadData, cMon);
						try {
							session.storeContent(uh);
						} catch (TeamRepositoryException e) {
							//TODO handle these exceptions. they might occur when the state of the upload changes at the very last moment.
							uploadData.uploadFailure(new UploadFailure(chg.getShareable(), uh, e));
							session.decrementTransferCount(1);
						}
					}
				}
			}
			// Waits for all uploads to finish before retries and dilemma handling read their
			// results.
			session.join();
			doRetries(session, uploadData, mon.newChild(10));
            doDilemmaHandling(workspace, isNonAtomicCommitAllowed, session, sessionStatuses, uploadData, mon.newChild(20));            
            
            // Conversions run after all uploads are settled; in non-atomic mode a failed
            // conversion becomes a status, otherwise it aborts the commit.
            Collection<CheckinUploadHandler> filesNeedingConversion = uploadData.clearFilesNeedingConversion();
            SubMonitor subProgress = mon.newChild(4);
            subProgress.setWorkRemaining(filesNeedingConversion.size());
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
		
		/*
		 * Perform commit; store new metadata
		 */

		Map<UUID, Map<UUID, ILocalChange>> changes = new HashMap<UUID, Map<UUID, ILocalChange>>();
		Collection<ILocalChange> allLocalChangesCommitted = new ArrayList<ILocalChange>(numChanges);
		Map<UUID, IChangeSetHandle> changeSets = new HashMap<UUID, IChangeSetHandle>();
		Map<UUID, Collection<IWorkspaceConnection.IConfigurationOp>> configOps = new HashMap<UUID, Collection<IWorkspaceConnection.IConfigurationOp>>();
		// Last cancellation point: from here on the monitor ignores cancel so the commit and the
		// metadata update cannot stop halfway.
		checkCancelled(mon);
		mon = SubMonitor.convert(new NonCancellingProgressMonitor(mon));
		SubMonitor subProgress = mon.newChild(5);
		subProgress.setWorkRemaining(numChanges * 2 + workspaceReq.reqs.size());
		SymbolicLinkDetails linkWarnings = new SymbolicLinkDetails();
		for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
		    boolean serverSupportsSymbolicLinks = FileSystemCore.getFileSystemManager(compReq.getWorkspace().teamRepository()).serverSupportsSymbolicLinks(iterMon.newChild(1));
		    for (Map.Entry<UUID, Set<ILocalChange>> entry : compReq.changesToCommit.entrySet()) {
				Collection<ILocalChange> allChanges = entry.getValue();
				Collection<IWorkspaceConnection.IConfigurationOp> allOps = new ArrayList<IWorkspaceConnection.IConfigurationOp>(allChanges.size());
				SubMonitor iterProgress = subProgress.newChild(1).setWorkRemaining(allChanges.size());
				for (ILocalChange chg : allChanges) {
					// Only changes that addConfigOp reports as committed are later handed to the
					// local change and conflict managers.
					if (addConfigOp(compReq.getCfa(), uploadData, compReq, chg, workspace.configurationOpFactory(), allOps, serverSupportsSymbolicLinks, linkWarnings, iterProgress.newChild(1)))
						allLocalChangesCommitted.add(chg);
				}
				// A change set group that produced no operation gets no change set and adds
				// nothing to changes. Canceled changes and those with bit 0x10 in their type are
				// left out of changes even here; failed or skipped uploads are filtered later in
				// updateMetadata.
				if (!allOps.isEmpty()) {
					for (ILocalChange changeToCommit : allChanges) {
						if (!changeToCommit.isCanceled() && (changeToCommit.getType() & 0x10) == 0) {
							Map<UUID, ILocalChange> localChanges = changes.get(compReq.getComponent().getItemId());
							if (localChanges == null) {
								localChanges = new LinkedHashMap<UUID, ILocalChange>(numChanges * 4 / 3);
								changes.put(compReq.getComponent().getItemId(), localChanges);
							}
							localChanges.put(changeToCommit.getTarget().getItemId(), changeToCommit);
						}
					}
					IChangeSetHandle cs;
					// The null key means no chosen change set: the workspace's current one is
					// used, or a new one is created with the request's comment, an absent comment
					// becoming an empty string.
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
					// Groups that resolve to the same change set have their operations merged, for
					// example a null-key group whose current set is X and an explicit group for X
					// end up as one list.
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
		
		/*
		 * Commit all the change sets using the user-provided comment
		 */
		mon.setWorkRemaining(75);
		// Change sets and operation lists are added in step so index i of one list pairs with
		// index i of the other in workspace.commit.
		if (!changeSets.isEmpty()) {
			List<IChangeSetHandle> changeSetsToCommit = new ArrayList<IChangeSetHandle>(
					changeSets.size());
			List<Collection<? extends IWorkspaceConnection.IConfigurationOp>> configOpsToCommit = new ArrayList<Collection<? extends IWorkspaceConnection.IConfigurationOp>>();
			for (Map.Entry<UUID, IChangeSetHandle> entry : changeSets.entrySet()) {
				changeSetsToCommit.add(entry.getValue());
				configOpsToCommit.add(configOps.get(entry.getKey()));
			}
			boolean unsetWorkspaceComponentState = false;
			// The error count before the local updates tells the finally block whether those
			// updates added errors.
			final int errorsBeforeSandboxChanges = getErrors().length;
			try {
				IUpdateReport updateReport = workspace.commit(changeSetsToCommit, configOpsToCommit, mon.newChild(50));
				changeSetsCommitted.putAll(changeSets);
				Set<IShare> inconsistentShares = new HashSet<IShare>();
				// Must run before the saved versionables and upload info are cleared, because it
				// reads both; clearing afterwards keeps them from leaking into the next workspace
				// group.
				updateMetadata(workspaceReq, uploadData, updateReport, changes, inconsistentShares, mon.newChild(5));
				savedVersionable = NewCollection.hashMap();
				savedExternalLinks = NewCollection.hashMap();
				uploadData.clearUploadInfo();

				// Update the local changes of the configuration
				LocalChangeManager lcm = (LocalChangeManager) FileSystemCore.getSharingManager().getLocalChangeManager();
				ILocalChange committedLocalChanges[]= allLocalChangesCommitted.toArray(new ILocalChange[allLocalChangesCommitted.size()]);				
				lcm.commitChanges(committedLocalChanges, mon.newChild(4));
				// Update the conflict manager
				LocalConflictManager localConflictManager = FileSystemCore.getSharingManager().getLocalConflictManager();
				localConflictManager.commitChanges(committedLocalChanges, mon.newChild(1));

				// Update the config states of CFAs (as well as store at the share level) for each component and then similarly update the unknown states for any inconsistent shares left
				if (!updateReport.incidentalResolutionUpdates().isEmpty()) {
					UpdateOperation op = new UpdateOperation(workspace, Collections.singletonList(updateReport), 2, this.commitProblemHandler, null);
					this.disableVerifyInSync(op);
					op.run(mon.newChild(5));
				} else
					mon.worked(5);
				updateCFAConfigStateAndWCState(workspaceReq, allLocalChangesCommitted, updateReport, inconsistentShares, mon.newChild(9));
			} catch (FolderEntryConflictException e) {
				IStatus status = FileSystemStatusUtil.getStatusFor(e);
				collectStatus(status);
			} catch (Exception e) {
				unsetWorkspaceComponentState = true;
				throw e;
			} finally {
				// Either a rethrown failure or new collected errors make the recorded workspace
				// component state of every request unknown, so it is not trusted later.
				if (unsetWorkspaceComponentState || getErrors().length > errorsBeforeSandboxChanges) {
					traceIfEnabled(NLS.bind("NewCheckinOperation#commitChanges: There were errors while performing checkin operation. Set the workspace component state of all the components being updated, belonging to workspace: \"{0}\", to UNKNOWN, in the metadata.", workspaceReq.getWorkspace().getName()));
					updateWorkspaceComponentStateToUnknown(workspaceReq, mon.newChild(1));
				}
				else
					mon.worked(1); // just in case, to keep the progress monitor nice
			}
		}
		// Link warnings are reported even when no change set was committed.
		if (!linkWarnings.isEmpty()) {
		    commitProblemHandler.linkWarnings(linkWarnings.isAnyBroken(), linkWarnings.isAnyNonInteroperable(), linkWarnings.getShareables(), linkWarnings.getTargets(), linkWarnings.getDirectoryLinks(), linkWarnings.getBroken(), linkWarnings.getNonInteroperable());
		}
        //Report failed conditions
        IStatus[] failures = uploadData.getUploadFailureStatuses();
        IStatus[] moreErrors = getErrors();
        IStatus[] toReport = sessionStatuses.toArray(new IStatus[sessionStatuses.size()
                + failures.length + moreErrors.length]);
        System.arraycopy(failures, 0, toReport, sessionStatuses.size(), failures.length);
        System.arraycopy(moreErrors, 0, toReport, sessionStatuses.size()+failures.length, moreErrors.length);
        RepositoryUtils.throwAppropriateException(Messages.NewCheckInOperation_6, toReport);
        mon.done();
    }
	
    /**
     * Takes and resets the pending retry requests and runs each one's pre-retry step with the
     * handler. RETRY stores the upload again; any other direction marks it skipped; exceptions,
     * including the cause of an InvocationTargetException, become upload failures. The final join
     * waits for the retried uploads.
     */
    private void doRetries(IFileContentManagerSession session,
            CheckinUploadData uploadData, SubMonitor mon) throws TeamRepositoryException {
        Collection<CheckinUploadData.RetryRequest> retryRequests = uploadData.getAndResetRetryRequests();
        mon.beginTask(Messages.NewCheckInOperation_OUT_OF_SYNC_STATUS_MESSAGE, retryRequests.size());
        for (CheckinUploadData.RetryRequest req : retryRequests) {
            try {
                IRetryRequest.RetryDirection direction = req.getBeforeRetry().run(commitProblemHandler, mon.newChild(1));
                if (IRetryRequest.RetryDirection.RETRY != direction) {
                    uploadData.skipped(new UploadFailure(req.getUpload().getShareable(), req.getUpload(), null));
                } else {
                    session.storeContent(req.getUpload());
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
     * Repeats passes until a pass stores no new content or MAX_RETRY passes are reached. Each pass
     * gathers all errors; in non-atomic mode only a cancel status stops it, in atomic mode any
     * error throws, with a special message when a repository exception was caused by a content
     * retrieval failure. It then asks the handler about deleted-predecessor, line-delimiter and
     * encoding failures, re-uploads what it is told to, and retries.
     */
    private void doDilemmaHandling(IWorkspaceConnection workspace,
            boolean isNonAtomicCommitAllowed, IFileContentManagerSession session,
            List<IStatus> sessionStatuses, CheckinUploadData uploadData, SubMonitor mon)
            throws FileSystemException, TeamRepositoryException {
        boolean storedContent;
        /*
         * Check the upload results... not all uploads succeed
         */
        int paranoiaCount = 0;
		final int MAX_RETRY = 500; // for debugging, make this smaller
		Log log = LoggingHelper.getLog(NewCheckInOperation.class);
        //Check for upload failures
        do {
        	storedContent = false;
            IStatus[] uploadFailureStatuses = uploadData.getUploadFailureStatuses();
            IStatus[] statuses = session.getErrorStatus();
            // Session statuses fill the front, then upload failures, then session errors; for 2, 1
            // and 3 entries the failure lands at 2 and the session errors at 3 to 5.
            IStatus[] allErrors = new IStatus[sessionStatuses.size() + uploadFailureStatuses.length  + statuses.length];
            allErrors = sessionStatuses.toArray(allErrors);
            System.arraycopy(uploadFailureStatuses, 0, allErrors, sessionStatuses.size(), uploadFailureStatuses.length);
            System.arraycopy(statuses, 0, allErrors, sessionStatuses.size() + uploadFailureStatuses.length, statuses.length);
            if (isNonAtomicCommitAllowed) {
                checkCancellationStatus(allErrors);
            } else {
                if (allErrors.length > 0) {
                    for (IStatus desc : allErrors) {
						Throwable e = desc.getException();
						if (e instanceof TeamRepositoryException) {
							if (e.getCause() instanceof ContentRetrievalFailure) {
								RepositoryUtils.throwAppropriateExceptionWithLog(Messages.NewCheckInOperation_RESOURCES_CHANGED, allErrors, log);
							}
                        }
					}
                	RepositoryUtils.throwAppropriateExceptionWithLog(Messages.NewCheckInOperation_4, allErrors, log);
                }
            }
            // Later passes read errors from the session created below in the previous pass; a pass
            // that stored content always created one.
            session = null;
            Collection<LineDelimiterUploadFailure> lineDelimiterFailures = uploadData.clearLineDelimiterFailures();
            Collection<EncodingUploadFailure> encodingFailures = uploadData.clearEncodingFailures();
            Collection<DeletedPredecessorUploadFailure> deletedPredecessorFailures = uploadData.clearDeletedPrecessorFailures();
            if (!lineDelimiterFailures.isEmpty() || !encodingFailures.isEmpty() || !deletedPredecessorFailures.isEmpty()) {
                mon.setWorkRemaining(100);
                //If there are failed content uploads, pop-up a message and offer to cancel or proceed with line-delimiter /encoding failures skipped
                session = FileSystemCore.getContentManager(workspace.teamRepository()).createSession(NLS.bind(Messages.NewCheckInOperation_3, workspace.getName()), true, lineDelimiterFailures.size() + encodingFailures.size() + deletedPredecessorFailures.size(), mon.newChild(40));
                try {
	                // Handler answer 1 cancels, 3 marks all as skipped, 0 allows the upload over
	                // deleted predecessor content and stores each again, and any other value
	                // records every outstanding failure of the three kinds and fails.
	                if (!deletedPredecessorFailures.isEmpty()) {
	                    Collection<IShareable> predecessorContentDeleted = new ArrayList<IShareable>(deletedPredecessorFailures.size());
	                    for (DeletedPredecessorUploadFailure failure : deletedPredecessorFailures) {
	                        predecessorContentDeleted.add(failure.getShareable());
	                    }
	                    int reaction = commitProblemHandler.predecessorContentDeletedErrors(predecessorContentDeleted);
	                    if (reaction == 1) {
	                        throw new OperationCanceledException();
	                    }
	                    if (reaction == 3) {
	                        for (UploadFailure failure : deletedPredecessorFailures) {
	                            uploadData.skipped(failure);
	                        }
	                        session.decrementTransferCount(deletedPredecessorFailures.size());
	                    } else {                    
		                    if (reaction == 0) {
		                        for (DeletedPredecessorUploadFailure failure : deletedPredecessorFailures) {
		                            try {
		                                failure.allowUploadWithDeletedPredecessorContent();
		                                session.storeContent(failure.getUploadHandler());
		                                storedContent = true;
		                            } catch (TeamRepositoryException e) {
		                                //TODO reduce work remaining
		                                uploadData.uploadFailure(failure);
		                                session.decrementTransferCount(1);
		                            }
		                        }
		                    } else {
		                        for (UploadFailure failure : deletedPredecessorFailures) {                        
		                            uploadData.uploadFailure(failure);
		                        }
		                        for (LineDelimiterUploadFailure failure : lineDelimiterFailures) {
		                            uploadData.uploadFailure(failure);
		                        }
		                        for (EncodingUploadFailure failure : encodingFailures) {
		                            uploadData.uploadFailure(failure);
		                        }
		                        uploadFailureStatuses = uploadData.getUploadFailureStatuses();
		                        RepositoryUtils.throwAppropriateExceptionWithLog(Messages.NewCheckInOperation_4, uploadFailureStatuses, log);
		                    }
	                    }
	                }
                    // Answer 1 cancels; 3 in non-atomic mode records them as failures; 0 stores
                    // again all but those flagged as skip failures; 100 only lowers the transfer
                    // count without recording them; any other answer, including 3 in atomic mode,
                    // records line-delimiter and encoding failures and fails.
                    if (!lineDelimiterFailures.isEmpty()) {
                        int reaction = commitProblemHandler.lineDelimiterErrors(lineDelimiterFailures, mon.newChild(1));
                        if (reaction == 1) {
                            throw new OperationCanceledException();
                        }
                        if (reaction == 3 && isNonAtomicCommitAllowed) {
                            for (LineDelimiterUploadFailure failure : lineDelimiterFailures) {
                                uploadData.uploadFailure(failure);
                            }
                            session.decrementTransferCount(lineDelimiterFailures.size());
                        } else {
                            if (reaction == 0) {
                            	mon.setWorkRemaining(100);
                                for (LineDelimiterUploadFailure failure : lineDelimiterFailures) {
                                	if (failure.isSkipFailure()) {
                                		uploadData.uploadFailure(failure);
                                		session.decrementTransferCount(1);
                                	} else {
	                                    try {
	                                    	session.storeContent(failure.getUploadHandler());
	                                    	storedContent = true;
	                                    } catch (TeamRepositoryException e) {
	                                        //TODO reduce work remaining
	                                        uploadData.uploadFailure(failure);
	                                        session.decrementTransferCount(1);
	                                    }
                                	}
                                }
                            } else if (reaction == 100) {
                            	session.decrementTransferCount(lineDelimiterFailures.size());
                            } else {
                                for (LineDelimiterUploadFailure failure : lineDelimiterFailures) {
                                    uploadData.uploadFailure(failure);
                                }
                                for (EncodingUploadFailure failure : encodingFailures) {
                                    uploadData.uploadFailure(failure);
                                }
                                uploadFailureStatuses = uploadData.getUploadFailureStatuses();
                                RepositoryUtils.throwAppropriateExceptionWithLog(Messages.NewCheckInOperation_4, uploadFailureStatuses, log);
                            }
                        }
                    }
                    if (!encodingFailures.isEmpty()) {
                    	int reaction = commitProblemHandler.encodingErrors(encodingFailures, mon.newChild(1));
                        if (reaction == 1) {
                            throw new OperationCanceledException();
                        }
                        if (reaction == 3 && isNonAtomicCommitAllowed) {
                            for (EncodingUploadFailure failure : encodingFailures) {
                                uploadData.uploadFailure(failure);
                            }
                            session.decrementTransferCount(encodingFailures.size());
                        } else {
                            if (reaction == 0) {
                            	mon.setWorkRemaining(100);
                            	
                                // In atomic mode answer 0 still ends the check-in: failures that
                                // do not ignore encoding and whose encoding equals the alternative
                                // are recorded and all failure statuses are passed on to be
                                // thrown.
                                if (!isNonAtomicCommitAllowed) {
                                	for (EncodingUploadFailure failure : encodingFailures) {
                                		if (!failure.isIgnoreEncoding() && (failure.getEncoding().equals(failure.getAlternativeEncoding()))) {
                                            uploadData.uploadFailure(failure);
                                		}
                                	}
                                	
                                    uploadFailureStatuses = uploadData.getUploadFailureStatuses();
                                    RepositoryUtils.throwAppropriateExceptionWithLog(Messages.NewCheckInOperation_4, uploadFailureStatuses, log);
                                }
                                for (EncodingUploadFailure failure : encodingFailures) {
                                	if (failure.isSkipFailure()) {
                                		uploadData.uploadFailure(failure);
                                		session.decrementTransferCount(1);
                                	} else {
	                                    try {
	                                        session.storeContent(failure.getUploadHandler());
	                                        storedContent = true;
	                                    } catch (TeamRepositoryException e) {
	                                        //TODO reduce work remaining
	                                        uploadData.uploadFailure(failure);
	                                        session.decrementTransferCount(1);
	                                    }
                                	}
                                }
                            } else {
                                for (EncodingUploadFailure failure : encodingFailures) {
                                    uploadData.uploadFailure(failure);
                                }
                                uploadFailureStatuses = uploadData.getUploadFailureStatuses();
                                RepositoryUtils.throwAppropriateExceptionWithLog(Messages.NewCheckInOperation_4, uploadFailureStatuses, log);
                            }
                        }
                    }
                } finally {
                    // In finally so that content already stored in this pass is joined and retried
                    // even when a later handler answer throws.
                    if (session != null && storedContent) {
                        session.join();
                        doRetries(session, uploadData, mon);
                    }
                }
            }
            // After MAX_RETRY passes every outstanding failure is recorded and thrown, which
            // bounds the loop when the handler keeps asking for new uploads.
            ++paranoiaCount;
            if (paranoiaCount >= MAX_RETRY) {
                for (UploadFailure failure : deletedPredecessorFailures) {
                    uploadData.uploadFailure(failure);
                }
                for (LineDelimiterUploadFailure failure : lineDelimiterFailures) {
                    uploadData.uploadFailure(failure);
                }
                for (EncodingUploadFailure failure : encodingFailures) {
                    uploadData.uploadFailure(failure);
                }
                uploadFailureStatuses = uploadData.getUploadFailureStatuses();
                RepositoryUtils.throwAppropriateExceptionWithLog(Messages.NewCheckInOperation_4, uploadFailureStatuses, log);
            }
        } while (storedContent && paranoiaCount < MAX_RETRY);
    }

    /**
     * Only a cancel status matters here; other errors are left for the final report.
     */
    private void checkCancellationStatus(IStatus[] errorStatus) {
        for (IStatus status : errorStatus) {
            if (status.matches(IStatus.CANCEL)) {
                throw new OperationCanceledException();
            }
        }
    }

	/**
	 * Adds the configuration operation for one change and returns whether the change counts as
	 * committed. Type 4 becomes a delete, a subtree delete for folders. Failed or skipped uploads
	 * add nothing and return false. Other non type 16 changes are rebuilt as new versionables from
	 * the copy file area metadata and stored in savedVersionable and savedExternalLinks for
	 * updateMetadata. Type 16 changes and targets of other kinds add nothing but still return
	 * true.
	 */
	private boolean addConfigOp(ICopyFileArea cfa, CheckinUploadData uploadData, ComponentCheckInRequest req, ILocalChange chg, IWorkspaceConnection.IConfigurationOpFactory configOpFactory, Collection<? super IWorkspaceConnection.IConfigurationOp> allOps, boolean serverSupportsSymbolicLinks, SymbolicLinkDetails linkWarnings, IProgressMonitor mon) throws FileSystemException, TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(mon, 10);
		IComponentHandle component = req.getComponent();
		IWorkspaceConnection workspace = req.getWorkspace();
		boolean toBeCommitted = true;
		if (chg.isType(4)) {
			if (chg.getTarget() instanceof IFolderHandle) {
				allOps.add(configOpFactory.deleteSubtree((IFolderHandle) chg
						.getTarget()));
			} else {
                allOps.add(configOpFactory.delete(chg.getTarget()));
            }
		} else if (uploadData.isUploadFailed(chg.getComponent(), chg.getTarget()) || uploadData.wasSkipped(component, chg.getTarget())) {
		    toBeCommitted = false;
		} else if (!chg.isType(16)) { 
			UUID componentItemId = chg.getComponent().getItemId();
			Map<UUID,IVersionable> versionables = savedVersionable.get(componentItemId);
			Map<UUID,ExternalLinks> externalLinksForVersionable = savedExternalLinks.get(componentItemId);
			// The two maps for a component are always created together, so a null versionables map
			// means the links map is missing too.
			if(versionables == null) {
			    versionables = NewCollection.hashMap();
			    externalLinksForVersionable = NewCollection.hashMap();
			    savedVersionable.put(componentItemId,versionables);
			    savedExternalLinks.put(componentItemId, externalLinksForVersionable);
			}
			InverseFileItemInfo info = cfa.getItemInfo(
					chg.getTarget(), component,
					workspace.getResolvedWorkspace(), true);
			// The current properties are merged by MetadataProperties from the original, changed
			// and removed property maps of the item.
			Map<String, String> currentProperties = new MetadataProperties(info
					.getOriginalProperties(), info.getChangedProperties(), info
					.getRemovedProperties()).getCurrentProperties();
			String name;
			// A share root loaded under another name keeps its repository name, or an empty name
			// when none is stored; everything else uses the local name.
			if (chg.getShareable() != null && chg.getShareable().isShare(progress.newChild(1))
					&& info.isLoadedWithAnotherName()) {
				name = info.getName();
				if(name == null) {
				    name = ""; //$NON-NLS-1$
				}
			} else {
				name = info.getLocalName();
			}
			ExternalLinks externaLinks = info.getExternalLinks();
			Collection<ExternalLinkEntry> externaLinkDTO = externaLinks == null?null:ExternalLinksDTOUtils.asLinkEntries(externaLinks);
			if (chg.getTarget() instanceof IFolderHandle) {
				Folder folder = ScmFactory.eINSTANCE.createFolder();
				folder.initNew();
				folder.setItemId((UUID) chg.getTarget().getItemId());
				folder.setParent(info.getLocalParent());
				folder.setName(name);
				folder.getProperties().putAll(currentProperties);
				allOps.add(configOpFactory.save(folder, externaLinkDTO));
				versionables.put(folder.getItemId(),folder);
				externalLinksForVersionable.put(folder.getItemId(), externaLinks);
			} else if(chg.getTarget() instanceof IFileItemHandle){
				FileItem file = FilesystemFactory.eINSTANCE.createFileItem();
				file.initNew();
				file.setItemId((UUID) chg.getTarget().getItemId());
				file.setParent(info.getLocalParent());
				file.setName(name);
				// The shareable recorded during upload is preferred, with the change's own
				// shareable as fallback.
				IShareable shareable = uploadData.getShareable(component, chg.getTarget());
				if (shareable == null) {
					shareable = chg.getShareable();
				}
				IFileStorage storage = ((Shareable) shareable).getFileStorage();
				boolean isExecutable = storage.isExecutable(progress.newChild(1));
				file.setExecutable(isExecutable);
				long localTimeStamp=storage.getLocalTimeStamp();
				// A negative local timestamp is replaced by the current time.
				if(localTimeStamp<0){
					localTimeStamp=System.currentTimeMillis();
				}
				file.setFileTimestamp(new Date(localTimeStamp));
				
				file.getProperties().putAll(currentProperties);
				
				// check to see if we have local content
				FileContent content = uploadData.getContent(component, chg.getTarget());
				// Uploaded content wins; otherwise the content fields are copied from stored
				// metadata, which must hold a hash or the method throws IllegalStateException.
				if (content != null) {
					// yes, we just uploaded the content (it's 'current') 
					file.setContent(content);
					String currentContentType = uploadData.getContentType(
							component, chg.getTarget());
					file.setContentType(currentContentType);
				} else {
					if(info.getHash() == null) {
						throw new IllegalStateException();
					}
					// no, there was no upload; use content values from old metadata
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
				allOps.add(configOpFactory.save(file, externaLinkDTO));
				versionables.put(file.getItemId(), file);
				externalLinksForVersionable.put(file.getItemId(), externaLinks);
			} else if ( chg.getTarget() instanceof ISymbolicLinkHandle ) {
                if (serverSupportsSymbolicLinks) {
                    SymbolicLink symbolicLink = FilesystemFactory.eINSTANCE.createSymbolicLink();
                    symbolicLink.initNew();
                    symbolicLink.setItemId((UUID) chg.getTarget().getItemId());
                    symbolicLink.setParent(info.getLocalParent());
                    symbolicLink.setName(name);
                    IShareable shareable = chg.getShareable();
                    IFileStorage storage = ((Shareable) shareable).getFileStorage();
                    symbolicLink.setLinkTimestamp(new Date(storage.getLocalTimeStamp()));
                    symbolicLink.getProperties().putAll(currentProperties);
                    LinkInfo targetInfo = storage.getLinkInfo(progress.newChild(1));
                    boolean isDirectoryLink = ((Shareable) chg.getShareable()).getFileItemInfo(progress.newChild(1)).isDirectoryLink();
                    // Only broken or non-interoperable links are kept by push; the link is saved
                    // either way.
                    linkWarnings.push(shareable, targetInfo.getTarget(), isDirectoryLink, storage.isBrokenLink(progress.newChild(1)), !storage.isInteroperableLink(targetInfo, isDirectoryLink, progress.newChild(1)));
                    symbolicLink.setTarget(targetInfo.getTarget());
                    symbolicLink.setIsDirectoryLink(isDirectoryLink);
                    allOps.add(configOpFactory.save(symbolicLink, externaLinkDTO));
                    versionables.put(symbolicLink.getItemId(), symbolicLink);
                    externalLinksForVersionable.put(symbolicLink.getItemId(), externaLinks);
                }else {
                    toBeCommitted = false;
                }
			}
		}
		return toBeCommitted;
	}

	/**
	 * Worklist expansion: pops the last change, skips canceled ones, adds the change and its
	 * counterpart, and queues dependencies found by the helper methods. A dependency is queued
	 * only when the result set did not hold it, so each change is expanded at most once after it
	 * is added. For example an added file whose parent folder is also pending type 2 pulls that
	 * folder in, and the folder is then expanded in turn.
	 */
	private Set<ILocalChange> addRequiredChanges(ICopyFileArea cfa,
			ComponentCheckInRequest req, Set<ILocalChange> changesToBeCommitted,
			LocalChangeTracker lct, IProgressMonitor monitor)
			throws FileSystemException {
		List<ILocalChange> toCommit = new ArrayList<ILocalChange>(changesToBeCommitted);
		Set<ILocalChange> changes = new HashSet<ILocalChange>(changesToBeCommitted.size() * 4 / 3);
		SubMonitor progress = SubMonitor.convert(monitor, toCommit.size());
		while (!toCommit.isEmpty()) {
			ILocalChange change = toCommit.remove(toCommit.size() - 1);
			if (change.isCanceled()) {
				progress.worked(1);
				continue;
			}
			changes.add(change);
			if (change.getCounterpart() != null) {
				changes.add(change.getCounterpart());
				// For a type 16 change the dependency search runs on its counterpart instead.
				if (change.isType(16)) {
					change = change.getCounterpart(); // only act on adds with
					// new parent
				}
				addDependentChangesForNewParent(cfa, req, change, toCommit, changes,
						lct);
			} else if (change.isType(2)) {
				addDependentChangesForNewParent(cfa, req, change, toCommit, changes,
						lct);
			} else if (change.isType(4)) {
				addDependentChangesForDeletion(cfa, req, change, toCommit, changes, lct);
			}
			// The work estimate is reset each round because the worklist grows while it is
			// processed.
			progress.setWorkRemaining(toCommit.size() + 1);
			progress.worked(1);
		}
		progress.done();
		return changes;
	}

	/**
	 * Only folder deletions have dependents. It walks the remote children depth first: a child
	 * with any pending change is asserted to be type 8 and queued, while an unchanged child folder
	 * is opened and its children visited.
	 */
	private void addDependentChangesForDeletion(ICopyFileArea cfa,
			ComponentCheckInRequest req, ILocalChange change,
			List<ILocalChange> toCommit, Set<ILocalChange> changes,
			LocalChangeTracker lct) throws FileSystemException {
		if (!(change.getTarget() instanceof IFolderHandle))
			return;
		IComponentHandle component = req.getComponent();
		IWorkspaceConnection workspace = req.getWorkspace();
		InverseFileItemInfo info = cfa.getItemInfo(change.getTarget(), component,
				workspace.getContextHandle(), true);
		List<IVersionableHandle> toVisit = new ArrayList<IVersionableHandle>(info.getRemoteChildren().values());
		while (!toVisit.isEmpty()) {
			IVersionableHandle item = toVisit.remove(toVisit.size() - 1);
			ILocalChange chg = lct.getPendingChange(item);
			if (chg.getType() != 0) {
				Assert.isTrue(chg.isType(8));
				if (changes.add(chg)) {
					toCommit.add(chg);
				}
			} else {
				if (item instanceof IFolderHandle) {
					info = cfa.getItemInfo(item, component, workspace.getContextHandle(), true);
					toVisit.addAll(info.getRemoteChildren().values());
				}
			}
		}
	}
	

	/**
	 * Two dependencies are possible: a pending change of the item now holding the same name in the
	 * target parent, and the pending change of the parent itself when that is type 2.
	 */
	private void addDependentChangesForNewParent(ICopyFileArea cfa,
			ComponentCheckInRequest req, ILocalChange change,
			List<ILocalChange> toCommit, Set<ILocalChange> changes,
			LocalChangeTracker lct) throws FileSystemException {
		ILocalChange dep = getDependentChangeForNewParent(cfa, req, change, lct);
		if (dep != null && changes.add(dep)) {
			toCommit.add(dep);
		}
		IFolderHandle parent = change.getTargetParent();
		dep = lct.getPendingChange(parent);
		if (dep.isType(2)) {
			if (changes.add(dep)) {
				toCommit.add(dep);
			}
		}
	}

	/**
	 * Returns the pending change of the item that holds the same name under the target parent. It
	 * returns null when the parent is pending type 2, the parent is unknown to the copy file area,
	 * no such item exists, or that item is the parent itself. Case-insensitive areas compare names
	 * after fileSystemNormalization of both sides; case-sensitive ones use an exact lookup.
	 */
	private ILocalChange getDependentChangeForNewParent(ICopyFileArea cfa,
			ComponentCheckInRequest req, ILocalChange change,
			LocalChangeTracker lct) throws FileSystemException {
		IFolderHandle parent = change.getTargetParent();
		if (lct.getPendingChange(parent).isType(2))
			return null; // if the parent is added, its not dependent on
		// siblings.
		IComponentHandle component = req.getComponent();
		IWorkspaceConnection workspace = req.getWorkspace();
		String name = change.getResultingPath().getName();
		InverseFileItemInfo info;
		info = cfa.getItemInfo(parent, component, workspace.getContextHandle(), false);
		if (info == null)
			return null; // the parent is not known
		IVersionableHandle conflicting;
		if (!cfa.isCaseSensitive()) {
			conflicting = null;
			name = LocaleUtil.fileSystemNormalization(name);
			for (Map.Entry<String, IVersionableHandle> e : info.getRemoteChildren().entrySet()) {
				String rName = LocaleUtil.fileSystemNormalization(e.getKey());
				if (name.equals(rName)) {
					conflicting = e.getValue();
					break;
				}
			}
		} else {
			conflicting = info.getRemoteChildren().get(name);
		}
		if (conflicting != null && !conflicting.sameItemId(parent)) {
			ILocalChange dep = lct.getPendingChange(conflicting);
			// must be an outgoing change, for the name space to work out
			Assert.isTrue((dep.getType() & 0xc) != 0);
			return dep;
		}
		return null;
	}

    /**
     * Rewrites local metadata from the commit's update report. Each updated item not skipped is
     * matched to its local change, which is removed from changes, and written with the versionable
     * saved by addConfigOp into the right copy file area. Changes still left in changes must be
     * deletions and are forgotten in their area; any other leftover becomes an error status.
     * FileSystemExceptions are collected as statuses so one item does not stop the rest.
     */
    private void updateMetadata(WorkspaceCheckInRequest workspaceReq,
            CheckinUploadData uploadData, IUpdateReport updateReport,
            Map<UUID, Map<UUID, ILocalChange>> changes,
            Set<IShare> inconsistentShares, //We add any shares which we cannot find an associated CFA in here
            IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
		IWorkspaceConnection workspace = workspaceReq.getWorkspace();
		IKeywordExpansionContext keywordExpansionContext = null;
		try {
			//we create a context even when there is no keyword to expand there in no big performance penalty for this
			//we could avoid this if we cached this information in the upload data
			keywordExpansionContext = uploadData.createKeywordExpansionContext(SCMPlatform.getWorkspaceManager(workspace.teamRepository()), updateReport.updates(), progress.newChild(10));
		} catch (TeamRepositoryException e) {
			LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
		}
		progress.setWorkRemaining(updateReport.updates().size() * 2);
		int completed = 0;
		int size = updateReport.updates().size();
		for (IItemUpdateReport report : updateReport.updates()) {
		    IComponentHandle component = report.getComponent();
		    if (uploadData.wasSkipped(component, report.item())) {
		        //Skip content that failed or skipped
		        continue;
		    }

		    SubMonitor loopMon = progress.newChild(1);
		    Collection<ICopyFileArea> cfas = getCfasContaining(workspaceReq, component, progress.newChild(1));
			if (cfas.isEmpty()) {
				// The component that contained this item is no longer loaded in any sandbox.
			} else {
				boolean multiCFA = (cfas.size() > 1);
				String s = Messages.NewCheckInOperation_8;
				completed++;
				// With several copy file areas the total shown is doubled, for example 3 updates
				// show as 1 of 6.
				loopMon.subTask(NLS.bind(s,  completed, size * (multiCFA ? 2 : 1)));
				ICopyFileArea cfa = null;
				if (!multiCFA)
				    cfa = cfas.iterator().next();
				try {
					if (report.getNewCurrentState() != null) {
						ILocalChange change = changes.get(component.getItemId()).remove(report.item().getItemId());
						if (multiCFA)
						    cfa = findCFA(cfas, workspace, report.getComponent(), report.item(), change, inconsistentShares, loopMon.newChild(1));
						IVersionable versionable = savedVersionable.get(report.getComponent().getItemId()).get(report.item().getItemId());
						ExternalLinks externalLinks = savedExternalLinks.get(report.getComponent().getItemId()).get(report.item().getItemId());
						MetadataProperties properties = new MetadataProperties(versionable.getUserProperties());
						FileItemInfoProxy info;
						if (report.item() instanceof IFolderHandle) {
							// A folder change with bit 2 or 8 set takes its new parent and name
							// from the change; otherwise the old info is kept with the new state,
							// after checking that its name still matches the local path.
							if (change != null && (change.getType() & 0xa) != 0) {
								info = new FileItemInfoProxy(report.getNewCurrentState(), change.getTargetParent(), change.getResultingPath().getName(), false);
							} else {
								FileItemInfo oldInfo = cfa.getItemInfo(report.item(),
										report.getComponent(), workspace
												.getResolvedWorkspace(), true);
								if (change != null && !oldInfo.isLoadedWithAnotherName() && oldInfo.getName() != null && !oldInfo.getName().equals(change.getPath().getName())) {
									throw new IllegalStateException("Name should have been " + oldInfo.getName() + " but the path is " + change.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
								}
								info = new FileItemInfoProxy(oldInfo);
								info.setItemState(report.getNewCurrentState());
							}
						} else if (report.item() instanceof IFileItemHandle) {
						    if (keywordExpansionContext != null && uploadData.wasKeywordsEncountered(report.item())) {
						        uploadData.expandKeywords(keywordExpansionContext, report, progress.newChild(1));
						    }
							FileItemInfo oldInfo = cfa.getItemInfo(report.item(),
									report.getComponent(), workspace.getResolvedWorkspace(), false);
							if (oldInfo != null) {
								info = new FileItemInfoProxy(oldInfo);
								info.setItemState(report.getNewCurrentState());
								if ((change.getType() & 0xa) == 0) {
							        if (!oldInfo.getName().equals(change.getPath().getName()) && !oldInfo.isLoadedWithAnotherName()) {
					                    throw new IllegalStateException("Name should have been " + oldInfo.getName() + " but the path is " + change.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
							        }
								} else {
							        info.changeIdentity(change.getTargetParent(), change.getResultingPath().getName());														
								}
							} else {
								info = new FileItemInfoProxy(report.getNewCurrentState(),
										change.getTargetParent(), change
												.getResultingPath().getName());
							}
							// Content details are set only when this item was uploaded, which is
							// when a local size was recorded for it.
							Long contentSize = uploadData.getLocalContentSize(component, versionable);
							if(contentSize!=null){
								ContentHash hash = uploadData.getLocalHashCode(component, versionable);
								long contentLength = contentSize;
								Long modTime = uploadData.getModTime(component, versionable);
								FileContent contentUploaded = uploadData.getContent(component, versionable);
								info.setContentInfo(modTime, hash, contentLength, contentUploaded);
							}
						} else { // symbolic link
			                FileItemInfo oldInfo = cfa.getItemInfo(report.item(), report.getComponent(), workspace.getResolvedWorkspace(), false);
			                ISymbolicLink link = (ISymbolicLink) versionable;
			                if (oldInfo != null) {
			                    info = new FileItemInfoProxy(oldInfo);
			                    info.setItemState(report.getNewCurrentState());
			                    if ((change.getType() & 0xa) == 0) {
			                        if (!oldInfo.getName().equals(change.getPath().getName()) && !oldInfo.isLoadedWithAnotherName()) {
			                            throw new IllegalStateException("Name should have been " + oldInfo.getName() + " but the path is " + change.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
			                        }
			                    } else {
			                        info.changeIdentity(change.getTargetParent(), change.getResultingPath().getName());                                                      
			                    }
			                } else {
			                    info = new FileItemInfoProxy(report.getNewCurrentState(),
			                            change.getTargetParent(), change
			                                    .getResultingPath().getName());
			                }
	                        // The link target is stored both in repository form and converted to
	                        // local form, along with the file's modification stamp.
	                        String target = link.getTarget();
                            target = ((Shareable) change.getShareable()).getFileStorage().convertTargetIntoLocalForm(target);
			                info.setTarget(((Shareable) change.getShareable()).getFileStorage().getModificationStamp(), link.getTarget(), target, link.isDirectoryLink());
						}
						info.setProperties(versionable, externalLinks);
						assert(change.getResultingPath() != null);						
						cfa.setItemMetaData(change.getResultingPath(), info.getFileItemInfo(), ICopyFileArea.PropertyUpdate.REPLACE, properties, loopMon.newChild(1));
					}
				} catch (FileSystemException e) {
					collectStatus(FileSystemStatusUtil.getStatusFor(e));
				}
			}
		}
		// Leftover entries are changes with no matching update report; failed or skipped uploads
		// among them are ignored.
		for (Map<UUID, ILocalChange> localChanges : changes.values()) {
			for (ILocalChange change : localChanges.values()) {
			    //Filter out changes that failed or were skipped from metadata updating
		        if (uploadData.wasSkipped(change.getComponent(), change.getTarget()) || uploadData.isUploadFailed(change.getComponent(), change.getTarget())) {
		            continue;
		        }			    
                if (!change.isType(4)) {
					collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.NewCheckInOperation_EXPECTED_FILE_OR_FOLDER_DELETION+change));
					continue;
                }
				Collection<ICopyFileArea> cfas = getCfasContaining(workspaceReq, change.getComponent(), progress.newChild(1));
				if (cfas.isEmpty()) {
					// The component that contained this item is no longer loaded in any sandbox.
				} else {
					ICopyFileArea cfa = findCFA(cfas, workspace, change.getComponent(), change.getTarget(), change, inconsistentShares, progress.newChild(1));
					try {
						cfa.forget(workspace.getContextHandle(), change.getComponent(), change.getTarget(), progress.newChild(1));
					} catch (FileSystemException e) {
						collectStatus(FileSystemStatusUtil.getStatusFor(e));
					}
				}
			}
		}
		progress.done();
	}

	/**
	 * Chooses the copy file area for an item: first the one whose root is the change's sandbox
	 * root, otherwise the first area holding metadata for the item, otherwise just the first area.
	 * Areas passed over that still hold a matching share are added to inconsistentShares so their
	 * state can be marked unknown.
	 */
	private ICopyFileArea findCFA(Collection<ICopyFileArea> cfas, IWorkspaceConnection workspace,IComponentHandle component, IVersionableHandle updatedItem, ILocalChange change, Set<IShare> inconsistentShares, IProgressMonitor monitor) throws FileSystemException {
		ICopyFileArea cfa = null;
		SubMonitor childMon = SubMonitor.convert(monitor, 3);
		if (change != null) {
			ILocation cfaRoot = change.getSandboxRoot();
			for (ICopyFileArea candidate : cfas) {
				if (cfaRoot.sameLocation(candidate.getRoot(), candidate.isCaseSensitive())) {
					cfa = candidate;
				} else {
					checkForShare(inconsistentShares, candidate, workspace
							.getContextHandle(), component, change, childMon);
				}
			}
		}
		if (cfa == null) {
			for (ICopyFileArea candidate : cfas) {
				FileItemInfo infoForItem = candidate.getItemInfo(updatedItem, component, workspace.getResolvedWorkspace(), false);
				if (infoForItem != null) {
					if (cfa == null)
						cfa = candidate;
					else {
						IShare share = candidate.getShare(workspace.getContextHandle(), component, updatedItem, childMon.newChild(1));
						if (share != null) {
							inconsistentShares.add(share);
						}
					}
				}
			}
		}

		if (cfa == null) {
			// this could occur if the shareable is in a sandbox at one moment and then is moved to another location
			cfa = cfas.iterator().next();
		} 
		return cfa;
	}
	
	/**
	 * Checks three places in order, the target's parent, the counterpart's parent and the target
	 * itself, and adds only the first share found.
	 */
	private void checkForShare(Set<IShare> inconsistentShares,
			ICopyFileArea cfa, IContextHandle workspace,
			IComponentHandle component, ILocalChange change, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 3);
		if (change.getTargetParent() != null) {
			IShare share = cfa.getShare(workspace,component, change.getTargetParent(), monitor.newChild(1));
			if (share != null) {
				inconsistentShares.add(share);
				return;
			}
		}			
		if (change.getCounterpart() != null && change.getCounterpart().getTargetParent() != null) {
			IShare share = cfa.getShare(workspace, component, change.getCounterpart().getTargetParent(), monitor.newChild(1));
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
	 * Records each committed component's state after the commit. It maps each component to the
	 * copy file areas of its requests and fails if the report names a component no request used.
	 * Each of those areas gets the new workspace component state, and every area loading the
	 * configuration moves from the before to the after sync time. Inconsistent shares are then
	 * marked with an unknown state.
	 */
	private void updateCFAConfigStateAndWCState(WorkspaceCheckInRequest workspaceReq,
			Collection<ILocalChange> allLocalChangesCommitted, IUpdateReport updateReport,
			Set<IShare> inconsistentShares, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, updateReport.getComponentStatesAfter().size() * 3 + inconsistentShares.size());

		HashMap<UUID, ISyncTime> beforeStates = new HashMap<UUID, ISyncTime>();
		for (Iterator<IComponentStateSummary> stateBeforeIter = updateReport.getComponentStatesBefore().iterator(); stateBeforeIter.hasNext();) {
			IComponentStateSummary summary = stateBeforeIter.next();
			beforeStates.put(summary.getComponent().getItemId(), summary.getConfigurationTime());
		}
		progress.beginTask(Messages.NewCheckInOperation_UPDATING_SYNC_TIME, updateReport.getComponentStatesAfter().size()*2 + inconsistentShares.size());
		
		IWorkspaceConnection workspace = workspaceReq.getWorkspace();
		
		Map<UUID, Set<ICopyFileArea>> componentItemIdsToCFAList = new HashMap<UUID, Set<ICopyFileArea>>();
		for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
		    if (componentItemIdsToCFAList.containsKey(compReq.getComponent().getItemId())) {
		        componentItemIdsToCFAList.get(compReq.getComponent().getItemId()).add(compReq.getCfa());
		    } else {
                Set<ICopyFileArea> cfaList = new HashSet<ICopyFileArea>();
                cfaList.add(compReq.getCfa());
                componentItemIdsToCFAList.put(compReq.getComponent().getItemId(), cfaList);
		    }
		}

		// Shared across calls as a cache so loaded configurations are read at most once per
		// sandbox root.
		Map<ILocation, Collection<LoadedConfigurationDescriptor>> cfaRootToLoadedComponentConfigurations = new HashMap<ILocation, Collection<LoadedConfigurationDescriptor>>();
		for (Iterator<IComponentStateSummary> stateAfterIterator = updateReport.getComponentStatesAfter().iterator(); stateAfterIterator.hasNext();) {
			IComponentStateSummary summary = stateAfterIterator.next();
			IComponentHandle component = summary.getComponent();
            
            Set<ICopyFileArea> cfaList = componentItemIdsToCFAList.get(component.getItemId());
            if (cfaList == null) {
                throw new FileSystemException(Messages.CopyFileAreaUtil_ErrorUpdatingWorkspaceComponentStateInMetadata);
            }
            SubMonitor wcStateUpdateMonitor = progress.newChild(1);
            wcStateUpdateMonitor.setWorkRemaining(cfaList.size());
            for (ICopyFileArea cfa : cfaList) {
                updateWorkspaceComponentState(cfaRootToLoadedComponentConfigurations, workspace.getContextHandle().getItemId(), cfa.getRoot(), summary, wcStateUpdateMonitor.newChild(1));
            }
			Collection<ICopyFileArea> cfas = getCfasContaining(workspaceReq, component, progress.newChild(1));
			SubMonitor cfaLoopMonitor = progress.newChild(1);
			cfaLoopMonitor.setWorkRemaining(cfas.size());
			for (ICopyFileArea cfa : cfas) {
				ISyncTime beforeState = beforeStates.get(component.getItemId());
			    cfa.setConfigurationState(workspace.getResolvedWorkspace(), component, beforeState, summary.getConfigurationTime(), cfaLoopMonitor.newChild(1));
			}
		}
		for (IShare inconsistentShare : inconsistentShares) {
			ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(inconsistentShare.getSandbox().getRoot());
			cfa.setUnknownConfigurationState(workspaceReq.workspace.getContextHandle(), inconsistentShare.getSharingDescriptor().getComponent(), inconsistentShare.getPath(), progress.newChild(1));
		}
	}
        
    /**
     * Updates the workspace component state only when the component is loaded in this sandbox for
     * this workspace; otherwise it just reports the work done.
     */
    private void updateWorkspaceComponentState(Map<ILocation, Collection<LoadedConfigurationDescriptor>> cfaRootToLoadedComponentConfigurations, UUID workspaceItemId, ILocation cfaRoot, IComponentStateSummary summary, IProgressMonitor monitor) throws FileSystemException {
        traceIfEnabled("NewCheckInOperation#updateWorkspaceComponentState: Start."); //$NON-NLS-1$
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        traceIfEnabled(NLS.bind("NewCheckInOperation#updateWorkspaceComponentState: Processing the sandbox at location: \"{0}\".", cfaRoot)); //$NON-NLS-1$
        traceIfEnabled("NewCheckInOperation#updateWorkspaceComponentState: Fetching all the loaded configuration descriptors for the sandbox."); //$NON-NLS-1$
        Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations = SharingManager.getInstance().allLoadedConfigurations(cfaRoot, cfaRootToLoadedComponentConfigurations, progress.newChild(50));
        UUID componentItemId = summary.getComponent().getItemId();
        traceIfEnabled(NLS.bind("NewCheckInOperation#updateWorkspaceComponentState: Retrieving the loaded configuration descriptor for the component with itemId \"{0}\".", componentItemId.getUuidValue())); //$NON-NLS-1$
        LoadedConfigurationDescriptor loadedComponentConfiguration = CopyFileAreaUtil.getFilteredLoadedConfigurationForComponent(workspaceItemId, componentItemId, loadedComponentConfigurations);
        if (loadedComponentConfiguration != null) {
            traceIfEnabled("NewCheckInOperation#updateWorkspaceComponentState: Invoking CopyFileAreaUtil#updateWorkspaceComponentState()."); //$NON-NLS-1$
            CopyFileAreaUtil.updateWorkspaceComponentState(cfaRoot, summary.getWorkspaceComponentState(), false, loadedComponentConfiguration, traceLog, progress.newChild(50));
        } else {
            traceIfEnabled(NLS.bind("NewCheckInOperation#updateWorkspaceComponentState: The component with itemId \"{0}\" is not loaded, hence we do not update it's workspace component state in the metadata.", componentItemId.getUuidValue())); //$NON-NLS-1$
            progress.worked(50);
        }
        traceIfEnabled("NewCheckInOperation#updateWorkspaceComponentState: End."); //$NON-NLS-1$
    }

    /**
     * Groups component ids by sandbox root, then marks the loaded configurations of those
     * components for this workspace as unknown, one sandbox at a time.
     */
    private void updateWorkspaceComponentStateToUnknown(WorkspaceCheckInRequest workspaceReq, IProgressMonitor monitor) throws FileSystemException {
        traceIfEnabled("NewCheckinOperation#updateWorkspaceComponentStateToUnknown: Start.");
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        Map<ILocation, Set<UUID>> cfaRootToComponentIds = new HashMap<ILocation, Set<UUID>>();
        for (ComponentCheckInRequest compReq : workspaceReq.reqs) {
            ILocation cfaRoot = compReq.getCfa().getRoot();
            UUID compId = compReq.getComponent().getItemId();
            if (cfaRootToComponentIds.containsKey(cfaRoot)) {
                cfaRootToComponentIds.get(cfaRoot).add(compId);
            } else {
                Set<UUID> compIds = new HashSet<UUID>();
                compIds.add(compId);
                cfaRootToComponentIds.put(cfaRoot, compIds);
            }
        }
        SubMonitor subProgress = progress.newChild(100);
        subProgress.setWorkRemaining(cfaRootToComponentIds.size() * 2);
        for (ILocation cfaRoot : cfaRootToComponentIds.keySet()) {
            traceIfEnabled(NLS.bind("NewCheckinOperation#updateWorkspaceComponentStateToUnknown: Processing the sandbox at location: \"{0}\".", cfaRoot));
            traceIfEnabled("NewCheckinOperation#updateWorkspaceComponentStateToUnknown: Fetching all the loaded configuration descriptors for the sandbox.");
            Collection<LoadedConfigurationDescriptor> allLoadedComponentConfigurations = SharingManager.getInstance().allLoadedConfigurations(cfaRoot, subProgress.newChild(1));
            traceIfEnabled("NewCheckinOperation#updateWorkspaceComponentStateToUnknown: Retrieving the loaded configuration descriptors for the components.");
            Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations = CopyFileAreaUtil.getFilteredLoadedConfigurationForComponents(workspaceReq.getWorkspace().getContextHandle().getItemId(), cfaRootToComponentIds.get(cfaRoot), allLoadedComponentConfigurations);
            traceIfEnabled("NewCheckinOperation#updateWorkspaceComponentStateToUnknown: Invoking CopyFileAreaUtil#updateWorkspaceComponentStateToUnknown().");
            CopyFileAreaUtil.updateWorkspaceComponentStateToUnknown(cfaRoot, loadedComponentConfigurations, traceLog, subProgress.newChild(1));
        }
        traceIfEnabled("NewCheckinOperation#updateWorkspaceComponentStateToUnknown: End.");
    }

	/**
	 * Asks the manager for every copy file area loading this workspace and component, which may
	 * include areas that belong to no request of the group.
	 */
	private Collection<ICopyFileArea> getCfasContaining(WorkspaceCheckInRequest workspaceReq, IComponentHandle component, SubMonitor monitor) throws FileSystemException {
		Collection<ICopyFileArea> cfas = new HashSet<ICopyFileArea>();
		monitor = SubMonitor.convert(monitor, workspaceReq.allCfas().size());
		IWorkspaceConnection workspace = workspaceReq.getWorkspace();
		cfas = ICopyFileAreaManager.instance.getCopyFileAreasForConfiguration(new ConfigurationDescriptor(workspace.teamRepository().getId(), workspace.teamRepository().getRepositoryURI(), workspace.getContextHandle(), component), monitor);
		return cfas;
	}

	protected String getTraceMessage() {
		return "No trace message"; //$NON-NLS-1$
	}
	
	public boolean getRefreshBeforeRun() {
		return refreshBeforeRun;
	}
	
	public void setRefreshBeforeRun(boolean newValue) {
		this.refreshBeforeRun = newValue;
	}
	
	/**
	 * Afterwards every commit is atomic, whatever the upload count.
	 */
	public void disableNonAtomicCommit() {
		this.nonAtomicCommitIsAnOption = false;
	}
	
	/**
	 * Enables non-atomic commits from the given number of uploads on; for example 50 lets a
	 * check-in of 50 or more uploads commit despite some upload failures.
	 */
	public void enableNonAtomicCommit(int numberUploads) {
		this.nonAtomicCommitIsAnOption = true;
		this.uploadLimit = numberUploads;
	}
}
