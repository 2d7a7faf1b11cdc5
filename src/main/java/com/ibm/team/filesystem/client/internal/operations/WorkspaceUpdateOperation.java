package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.EclipseReadException;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IFileSystemView;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileContentMerger;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.utils.ChangeSetRefreshUtils;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.client.internal.utils.ExclusiveFileLockPatternUtil;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.IAutoResolveConflictsOperation;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.client.operations.IResumeOperation;
import com.ibm.team.filesystem.client.operations.IUnshareOperation;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateOperation;
import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateReport;
import com.ibm.team.filesystem.client.operations.UpdateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.WorkspaceUpdateDilemmaHandler;
import com.ibm.team.filesystem.common.IContentChangeDetail;
import com.ibm.team.filesystem.common.IEncodingChangeDetail;
import com.ibm.team.filesystem.common.ILineDelimiterChangeDetail;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.internal.util.StringMatcher;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.HistoryReorderingCausesNWayConflictException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.FlowUtils;
import com.ibm.team.scm.common.AcceptSuspendedChangeSetException;
import com.ibm.team.scm.common.ActiveChangeSetsException;
import com.ibm.team.scm.common.ActiveChangeSetsOverlapException;
import com.ibm.team.scm.common.ChangeSetAlreadyInHistoryException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IHierarchyNode;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LockOperationFailureException;
import com.ibm.team.scm.common.PatchInProgressException;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReport;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.SyncTime;
import com.ibm.team.scm.common.internal.flow.FlowTable;
import com.ibm.team.scm.common.internal.subcomponents.SubcomponentCommonUtils;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Registration methods may be called any number of times before run; run state such as the update
 * report, added and removed components and the Eclipse read failure is exposed through getters
 * afterwards.
 */
public class WorkspaceUpdateOperation extends ChangeHistoryChangeSetsOperation implements
        IWorkspaceUpdateOperation, IResumeOperation {

    /**
     * Bitmask passed to every accept and resume call. Bit 1 marks a preflight run and 0x40 is
     * toggled by setReportDeleteDeleteConflicts. performAcceptRequest copies it into a local value
     * per request, so bits added during one request's retries never reach another request.
     */
    private int acceptFlags;

    /**
     * Organized by target workspace
     */
    protected Map<IWorkspaceConnection, List<WorkspaceUpdateRequest>> acceptRequests;
    /**
     * Organized by target workspace
     */
    protected Map<IWorkspaceConnection, List<HierarchicalRequest>> hierarchicalRequests;
    /**
     * Organized by target workspace
     */
    protected Map<IWorkspaceConnection, Set<HierarchicalRemoveRequest>> removeComponentRequests;
    /**
     * Never null: the constructor falls back to the default handler. Every prompt in this class
     * goes through it, and it also supplies the auto-resolve, lock and current-patch sub-handlers.
     */
    private final WorkspaceUpdateDilemmaHandler problemHandler;
    /**
     * Filled by performComponentOperations only after the component operations were applied on the
     * server, one entry per added component per target workspace; the getter hands out this live
     * set.
     */
    private Set<ConfigurationFacade> componentsAdded;
    /**
     * Filled the same way for deletion operations; doAccept uses a non-empty set to unshare and
     * delete the local content of those configurations.
     */
    private Set<ConfigurationFacade> componentsRemoved;
    /**
     * Components created by name for requests, appended after the component operations were
     * applied.
     */
    private List<IComponent> componentsCreated;
    /**
     * Set by handleChangeSetAlreadyInHistory whenever a change set was found already in history;
     * only the constructor clears it, so it stays true across later runs of the same instance.
     */
    private boolean redundantChangeSets;
    /**
     * Set whenever a batch was resumed rather than accepted; like the flag above, only the
     * constructor clears it.
     */
    private boolean resumedChangeSets;
    /**
     * Reset at the start of execute and set by handleProblem and by a failed auto-resolve. Loops
     * over requests and retries check it to stop early, and it decides whether current-patch
     * content changes are auto-resolved.
     */
    private boolean problemsEncountered;
    /**
     * Passed unchanged to each UpdateOperation that brings the sandboxes up to date; may be null
     * when never set.
     */
    private IDownloadListener downloadListener;
    /**
     * Chosen per batch in performAcceptRequest. The exception handlers read it to know which kind
     * of call failed: RESUME changes how already-in-history answers are kept, and only
     * ACCEPT_COMBINED allows the n-way conflict retry.
     */
    private enum AcceptAction {
        UNSPECIFIED,
        ACCEPT_CHANGE_SETS,
        ACCEPT_COMBINED,
        RESUME
    }

    /**
     * A hierarchical replace or add, seeded either by one baseline or by a source workspace with
     * selected components. processHierarchicalRequests later turns all of a workspace's
     * hierarchical requests into flat requests.
     */
    private static class HierarchicalRequest {

        /**
         * BASELINE and WORKSPACE are values of seedType, while ADDITION and REPLACE are values of
         * type; the two pairs share the numbers 0 and 1 but belong to different fields.
         */
        public final static int BASELINE = 0;
        public final static int WORKSPACE = 1;
        public final static int ADDITION = 0;
        public final static int REPLACE = 1;

        private int seedType;
        /**
         * Only meaningful for WORKSPACE seeds; a baseline-seeded request keeps the default 0 here,
         * and the code does not read it for that seed type.
         */
        private int type;
        private IBaselineConnection fBaselineConnection;
        private IWorkspaceConnection fWorkspaceConnection;
        /**
         * Keyed by component item id so that two handles for the same component collapse to one
         * entry. It stays null for baseline-seeded requests.
         */
        private Map<UUID, IComponentHandle> components;
        /**
         * Only set for baseline seeds, and may be null; it is carried through to the flat replace
         * call for that baseline.
         */
        private IWorkspaceHandle operationSource;

        public HierarchicalRequest(IBaselineConnection baselineConnection, IWorkspaceHandle operationSource) {
            if (baselineConnection == null) {
                throw new IllegalArgumentException("'baselineConnection' must not be null"); //$NON-NLS-1$
            }
            this.seedType = BASELINE;
            this.operationSource = operationSource;
            fBaselineConnection = baselineConnection;
        }

        /**
         * add picks the type: true gives ADDITION, false gives REPLACE. Duplicate handles in the
         * list keep only the last one per item id.
         */
        public HierarchicalRequest(IWorkspaceConnection sourceWorkspace, List<? extends IComponentHandle> components, boolean add) {
            if (sourceWorkspace == null) {
                throw new IllegalArgumentException("'connection' must not be null"); //$NON-NLS-1$
            }
            this.seedType = WORKSPACE;
            this.type = add ? ADDITION : REPLACE;
            fWorkspaceConnection = sourceWorkspace;
            this.components = new HashMap<UUID, IComponentHandle>();
            for (IComponentHandle handle: components) {
                this.components.put(handle.getItemId(), handle);
            }
        }

        public int getSeedType() {
            return seedType;
        }

        public int getType() {
            return type;
        }

        public IBaselineConnection getBaselineConnection() {
            return fBaselineConnection;
        }

        public IWorkspaceHandle getOperationSource() {
            return operationSource;
        }

        public IWorkspaceConnection getWorkspaceConnection() {
            return fWorkspaceConnection;
        }

        public Map<UUID, IComponentHandle> getComponents() {
            return components;
        }

        /**
         * Merges further components into a workspace-seeded request; a handle whose item id is
         * already present replaces the stored handle.
         */
        public void addComponents(List<? extends IComponentHandle> components2) {
            for (IComponentHandle handle: components2) {
                components.put(handle.getItemId(), handle);
            }
        }
    }

    /**
     * A request to remove one component, together with its subcomponents, from one workspace.
     * Instances live in a HashSet per workspace, so equal requests collapse.
     */
    private static class HierarchicalRemoveRequest {
        private IWorkspaceConnection fWorkspaceConnection;
        private IComponentHandle fComponent;

        public HierarchicalRemoveRequest(IWorkspaceConnection workspaceConnection, IComponentHandle component) {
            this.fWorkspaceConnection = workspaceConnection;
            this.fComponent = component;
        }

        public IWorkspaceConnection getWorkspaceConnection() {
            return fWorkspaceConnection;
        }

        public IComponentHandle getComponent() {
            return fComponent;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((fComponent == null) ? 0 : fComponent.hashCode());
            result = prime * result + ((fWorkspaceConnection == null) ? 0 : fWorkspaceConnection.hashCode());
            return result;
        }

        /**
         * Two requests are equal when their component handles share an item id and their workspace
         * connections are equal; null fields only equal null fields.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            HierarchicalRemoveRequest other = (HierarchicalRemoveRequest) obj;
            if (fComponent == null) {
                if (other.fComponent != null)
                    return false;
            } else if (!fComponent.sameItemId(other.fComponent))
                return false;
            if (fWorkspaceConnection == null) {
                if (other.fWorkspaceConnection != null)
                    return false;
            } else if (!fWorkspaceConnection.equals(other.fWorkspaceConnection))
                return false;
            return true;
        }
    }

    /**
     * Must be chosen before the first run, because setPopulateUpdateReport throws once changes
     * exists.
     */
    private boolean populateUpdateReport = false;
    /**
     * Null until execute first runs. It then holds either a real report or a reporter that
     * discards everything, so recording calls never need a null check.
     */
    private IWorkspaceUpdateReporter changes;
    /**
     * Set when an UpdateOperation fails with EclipseReadException. The run then continues, and
     * callers read the failure through the getters instead.
     */
    private boolean isEclipseMetadataReadFailure;
    /**
     * Accumulates the message of the failing status and of all its children, depth first; only the
     * constructor creates the list, so messages from several runs add up.
     */
    private List<String> eclipseReadMessages;
    private EclipseReadException savedEclipseReadException;
    /**
     * When true, refreshLocks acquires every proposed lock without asking the handler which ones
     * to take.
     */
    private boolean autoAcquireLocks = false;
    /**
     * Summed over every auto-resolve operation in doAccept and reported to the handler only when
     * greater than zero.
     */
    private int numberOfConflictsResolved;

    /**
     * A null handler is replaced by the default one, both for the superclass and for this class's
     * own field, so no prompt call needs a null check.
     */
    public WorkspaceUpdateOperation(WorkspaceUpdateDilemmaHandler dilemmaHandler) {
        super(dilemmaHandler == null ? WorkspaceUpdateDilemmaHandler.getDefault_2() : dilemmaHandler);

        this.problemHandler = dilemmaHandler == null ? WorkspaceUpdateDilemmaHandler.getDefault_2() : dilemmaHandler;
        acceptRequests = new HashMap<IWorkspaceConnection, List<WorkspaceUpdateRequest>>();
        hierarchicalRequests = new HashMap<IWorkspaceConnection, List<HierarchicalRequest>>();
        removeComponentRequests = new HashMap<IWorkspaceConnection, Set<HierarchicalRemoveRequest>>();
        componentsAdded = new HashSet<ConfigurationFacade>();
        componentsRemoved = new HashSet<ConfigurationFacade>();
        componentsCreated = new ArrayList<IComponent>();
        redundantChangeSets = false;
        resumedChangeSets = false;
        acceptFlags = 0;
        problemsEncountered = false;
        isEclipseMetadataReadFailure = false;
        eclipseReadMessages = new ArrayList<String>();
    }

    /**
     * Tests only bit 1 of acceptFlags: flags 0x41 give true and 0x40 give false. In preflight,
     * doAccept still runs the preconditions and the accept calls, but skips component operations,
     * unsharing, local updates, auto-resolve and lock refresh.
     */
    public boolean isPreflightOnly() {
        if ((acceptFlags & 1) == 1)
            return true;
        return false;
    }

    @Override
    public void setDownloadListener(IDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Groups change sets by source repository. Two calls for the same workspace and repository end
     * in one change-set-context request whose change-set list is extended, while a second
     * repository gets its own request.
     */
    @Override
    public void acceptChangeSets(IWorkspaceConnection workspace, ITeamRepository sourceRepository, List<? extends IChangeSetHandle> changeSets) {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (sourceRepository == null) {
            throw new IllegalArgumentException("'sourceRepository' must not be null"); //$NON-NLS-1$
        }
        if (changeSets == null) {
            throw new IllegalArgumentException("'changeSets' must not be null"); //$NON-NLS-1$
        }

        // Each registration method lazily creates the per-workspace list, so a later lookup in
        // acceptRequests finds every request for that workspace.
        List<WorkspaceUpdateRequest> existingRequests = acceptRequests.get(workspace);
        WorkspaceUpdateRequest existingRequest = null;

        if (existingRequests == null) {
            existingRequests = new ArrayList<WorkspaceUpdateRequest>();
            acceptRequests.put(workspace, existingRequests);
        }

        for (WorkspaceUpdateRequest request : existingRequests) {
            if (request.isChangeSetContext()) {
                if (sourceRepository.equals(request.getSourceRepository())) {
                    existingRequest = request;
                    break;
                }
            }
        }

        if (existingRequest == null) {
            existingRequests
                    .add(new WorkspaceUpdateRequest(workspace, sourceRepository, changeSets));
        }
        else {
            existingRequest.addChangeSets(changeSets);
        }
    }

    /**
     * Matches an earlier non-change-set request by equal source workspace and extends its
     * baselines, change sets and components and updates its sync report; otherwise it appends a
     * new request. Any null argument is rejected before the map is touched.
     */
    @Override
    public void accept(IWorkspaceConnection workspace, IWorkspaceConnection sourceWorkspace, IChangeHistorySyncReport syncReport, List<? extends IBaselineHandle> baselines, List<? extends IChangeSetHandle> changeSets, List<? extends IComponentHandle> components) throws TeamRepositoryException {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (sourceWorkspace == null) {
            throw new IllegalArgumentException("'sourceWorkspace' must not be null"); //$NON-NLS-1$
        }
        if (syncReport == null) {
            throw new IllegalArgumentException("'syncReport' must not be null"); //$NON-NLS-1$
        }
        if (baselines == null) {
            throw new IllegalArgumentException("'baselines' must not be null"); //$NON-NLS-1$
        }
        if (changeSets == null) {
            throw new IllegalArgumentException("'changeSets' must not be null"); //$NON-NLS-1$
        }
        if (components == null) {
            throw new IllegalArgumentException("'components' must not be null"); //$NON-NLS-1$
        }

        List<WorkspaceUpdateRequest> existingRequests = acceptRequests.get(workspace);
        WorkspaceUpdateRequest existingRequest = null;

        if (existingRequests == null) {
            existingRequests = new ArrayList<WorkspaceUpdateRequest>();
            acceptRequests.put(workspace, existingRequests);
        }

        for (WorkspaceUpdateRequest request : existingRequests) {
            if (!request.isChangeSetContext()) {
                if (sourceWorkspace.equals(request.getSourceWorkspace())) {
                    existingRequest = request;
                    break;
                }
            }
        }

        // Merging into the existing request keeps one accept call per source workspace at run
        // time.
        if (existingRequest != null) {
            existingRequest.addBaselines(baselines);
            existingRequest.addChangeSets(changeSets);
            existingRequest.addComponents(components, false);
            existingRequest.updateSyncReport(syncReport);
        }
        else {
            WorkspaceUpdateRequest request = new WorkspaceUpdateRequest(
                    workspace, sourceWorkspace, syncReport, baselines, changeSets, components);
            existingRequests.add(request);
        }
    }

    /**
     * Accepts everything the sync report offers from the source. An earlier matching request has
     * its workspace-context flag cleared and its sync report updated instead of getting a second
     * request.
     */
    @Override
    public void accept(IWorkspaceConnection workspace, IWorkspaceConnection sourceWorkspace, IChangeHistorySyncReport syncReport) throws TeamRepositoryException {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (sourceWorkspace == null) {
            throw new IllegalArgumentException("'sourceWorkspace' must not be null"); //$NON-NLS-1$
        }
        if (syncReport == null) {
            throw new IllegalArgumentException("'syncReport' must not be null"); //$NON-NLS-1$
        }

        List<WorkspaceUpdateRequest> existingRequests = acceptRequests.get(workspace);
        WorkspaceUpdateRequest existingRequest = null;

        if (existingRequests == null) {
            existingRequests = new ArrayList<WorkspaceUpdateRequest>();
            acceptRequests.put(workspace, existingRequests);
        }

        for (WorkspaceUpdateRequest request : existingRequests) {
            if (!request.isChangeSetContext()) {
                if (sourceWorkspace.equals(request.getSourceWorkspace())) {
                    existingRequest = request;
                    break;
                }
            }
        }

        if (existingRequest != null) {
            existingRequest.setWorkspaceContext(false);
            existingRequest.updateSyncReport(syncReport);
        }
        else {
            WorkspaceUpdateRequest request = new WorkspaceUpdateRequest(
                    workspace, sourceWorkspace, syncReport, false);
            existingRequests.add(request);
        }
    }

    /**
     * Accept limited to the listed components. Components are added to a matching request with the
     * same false flag as the full accept, and the sync report is refreshed.
     */
    @Override
    public void accept(IWorkspaceConnection workspace, IWorkspaceConnection sourceWorkspace, IChangeHistorySyncReport syncReport, List<? extends IComponentHandle> components) throws TeamRepositoryException {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (sourceWorkspace == null) {
            throw new IllegalArgumentException("'sourceWorkspace' must not be null"); //$NON-NLS-1$
        }
        if (syncReport == null) {
            throw new IllegalArgumentException("'syncReport' report must not be null"); //$NON-NLS-1$
        }
        if (components == null) {
            throw new IllegalArgumentException("'components' must not be null"); //$NON-NLS-1$
        }

        List<WorkspaceUpdateRequest> existingRequests = acceptRequests.get(workspace);
        WorkspaceUpdateRequest existingRequest = null;

        if (existingRequests == null) {
            existingRequests = new ArrayList<WorkspaceUpdateRequest>();
            acceptRequests.put(workspace, existingRequests);
        }

        for (WorkspaceUpdateRequest request : existingRequests) {
            if (!request.isChangeSetContext()) {
                if (sourceWorkspace.equals(request.getSourceWorkspace())) {
                    existingRequest = request;
                    break;
                }
            }
        }

        if (existingRequest != null) {
            existingRequest.addComponents(components, false);
            existingRequest.updateSyncReport(syncReport);
        }
        else {
            WorkspaceUpdateRequest request = new WorkspaceUpdateRequest(
                    workspace, sourceWorkspace, syncReport, components, false);
            existingRequests.add(request);
        }

    }

    /**
     * Routed through acceptChangeSets with the target workspace's own repository. At run time
     * getAcceptAction picks RESUME only for handles found in the workspace's suspended list, so a
     * handle that is not suspended there is accepted instead.
     */
    @Override
    public void resume(IWorkspaceConnection workspace, Collection<? extends IChangeSetHandle> changeSets) {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (changeSets == null) {
            throw new IllegalArgumentException("'changeSets' must not be null"); //$NON-NLS-1$
        }

        // Copies the collection into a list because acceptChangeSets and the request take a List.
        List<IChangeSetHandle> needAList = new ArrayList<IChangeSetHandle>();
        needAList.addAll(changeSets);

        acceptChangeSets(workspace, workspace.teamRepository(), needAList);
    }

    /**
     * Replaces the workspace from each of its accept flow sources. Only sources that are workspace
     * handles are used, each resolved through the given resolver. Progress has one tick per flow
     * entry, and only the workspace sources consume theirs while opening the source connection.
     */
    @Override
    public void replace(IWorkspaceConnection workspace, IRepositoryResolver resolver, IProgressMonitor progress) throws TeamRepositoryException {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (resolver == null) {
            throw new IllegalArgumentException("'resolver' must not be null"); //$NON-NLS-1$
        }

        IFlowTable flowTable = workspace.getFlowTable();
        SubMonitor monitor = SubMonitor.convert(progress, flowTable.acceptSources().size());

        for (IFlowEntry flowEntry: flowTable.acceptSources()) {
            IFlowNodeHandle source = flowEntry.getFlowNode();
            if (source instanceof IWorkspaceHandle) {
                ITeamRepository repository = resolver.getRepoFor(flowEntry.getRemoteRepositoryURI(), flowEntry.getRemoteRepositoryIdentifier());
                IWorkspaceConnection sourceWorkspace = SCMPlatform.getWorkspaceManager(repository).getWorkspaceConnection((IWorkspaceHandle) source, monitor.newChild(1));

                // An empty scope list for the flow source makes this a whole-workspace replace;
                // otherwise only the scoped components are replaced.
                List<IComponentHandle> componentScopes = new ArrayList<IComponentHandle>(flowTable.getComponentScopes(source));
                if (componentScopes.isEmpty()) {
                    // they want everything
                    replace(workspace, sourceWorkspace);
                }
                else {
                    replace(workspace, sourceWorkspace, componentScopes);
                }
            }
        }
    }

    /**
     * Same as the five-argument form with no operation source recorded.
     */
    @Override
    public void replace(IWorkspaceConnection workspace, ITeamRepository sourceRepository, IBaselineSetHandle sourceSnapshot, List<? extends IComponentHandle> components) throws TeamRepositoryException {
        replace(workspace, sourceRepository, sourceSnapshot, null, components);
    }

    /**
     * Requests from one snapshot are merged by snapshot item id. Later component lists are added
     * with the replace flag set to true.
     */
    @Override
    public void replace(IWorkspaceConnection workspace, ITeamRepository sourceRepository, IBaselineSetHandle sourceSnapshot, IWorkspaceHandle operationSource, List<? extends IComponentHandle> components) throws TeamRepositoryException {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (sourceRepository == null) {
            throw new IllegalArgumentException("'sourceRepository' must not be null"); //$NON-NLS-1$
        }
        if (sourceSnapshot == null) {
            throw new IllegalArgumentException("'sourceSnapshot' must not be null"); //$NON-NLS-1$
        }
        if (components == null) {
            throw new IllegalArgumentException("'components' must not be null"); //$NON-NLS-1$
        }

        List<WorkspaceUpdateRequest> existingRequests = acceptRequests.get(workspace);
        WorkspaceUpdateRequest existingRequest = null;

        if (existingRequests == null) {
            existingRequests = new ArrayList<WorkspaceUpdateRequest>();
            acceptRequests.put(workspace, existingRequests);
        }

        for (WorkspaceUpdateRequest request : existingRequests) {
            if (!request.isChangeSetContext()) {
                if (sourceSnapshot.sameItemId(request.getSourceSnapshot())) {
                    existingRequest = request;
                    break;
                }
            }
        }

        if (existingRequest != null) {
            existingRequest.addComponents(components, true);
        }
        else {
            WorkspaceUpdateRequest request = new WorkspaceUpdateRequest(
                    workspace, sourceRepository, sourceSnapshot, operationSource, components);
            existingRequests.add(request);
        }
    }


    /**
     * Whole-workspace replace from another workspace, created with no sync report. Unlike the
     * other overloads, this one compares the source connection by reference, so a different
     * connection object for the same workspace produces a separate request.
     */
    @Override
    public void replace(IWorkspaceConnection workspace,
            IWorkspaceConnection sourceWorkspace) {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (sourceWorkspace == null) {
            throw new IllegalArgumentException("'sourceWorkspace' must not be null"); //$NON-NLS-1$
        }

        List<WorkspaceUpdateRequest> existingRequests = acceptRequests.get(workspace);
        WorkspaceUpdateRequest existingRequest = null;

        if (existingRequests == null) {
            existingRequests = new ArrayList<WorkspaceUpdateRequest>();
            acceptRequests.put(workspace, existingRequests);
        }

        for (WorkspaceUpdateRequest request : existingRequests) {
            if (!request.isChangeSetContext()) {
                if (sourceWorkspace == request.getSourceWorkspace() ){
                    existingRequest = request;
                    break;
                }
            }
        }

        if (existingRequest != null) {
            // Marks the matched request as a workspace-context request instead of adding another
            // request.
            existingRequest.setWorkspaceContext(true);
        }
        else {
            WorkspaceUpdateRequest request = new WorkspaceUpdateRequest(
                    workspace, sourceWorkspace, null, true);
            existingRequests.add(request);
        }
    }



    /**
     * With hierarchical set, the request is stored as a REPLACE HierarchicalRequest and merged
     * with an earlier REPLACE from the same resolved source workspace, so subcomponents get pulled
     * in during processHierarchicalRequests. Otherwise it is a plain flat component replace.
     */
    @Override
    public void replace(IWorkspaceConnection workspace, IWorkspaceConnection sourceWorkspace, List<? extends IComponentHandle> components, boolean hierarchical) throws TeamRepositoryException {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (sourceWorkspace == null) {
            throw new IllegalArgumentException("'sourceWorkspace' must not be null"); //$NON-NLS-1$
        }
        if (components == null) {
            throw new IllegalArgumentException("'components' must not be null"); //$NON-NLS-1$
        }

        if (hierarchical) {
            List<HierarchicalRequest> existingRequests = hierarchicalRequests.get(workspace);
            if (existingRequests == null) {
                existingRequests = new ArrayList<HierarchicalRequest>();
                hierarchicalRequests.put(workspace, existingRequests);
            }
            HierarchicalRequest existingRequest = null;
            for (HierarchicalRequest request: existingRequests) {
                if (request.getSeedType() == HierarchicalRequest.WORKSPACE) {
                    // Source workspaces are compared by resolved workspace item id, so two
                    // connections to the same workspace merge into one request.
                    if (sourceWorkspace.getResolvedWorkspace().sameItemId(request.getWorkspaceConnection().getResolvedWorkspace())) {
                        if (request.getType() == HierarchicalRequest.REPLACE) {
                            existingRequest = request;
                            break;
                        }
                    }
                }
            }
            if (existingRequest == null) {
                HierarchicalRequest request = new HierarchicalRequest(
                        sourceWorkspace, components, false);
                existingRequests.add(request);
            }
            else {
                existingRequest.addComponents(components);
            }

        }
        else {
            replace(workspace, sourceWorkspace, components);
        }
    }

    /**
     * Hierarchical additions are stored apart from hierarchical replaces from the same source,
     * because the lookup also requires the ADDITION type. The non-hierarchical branch records a
     * flat component replace.
     */
    @Override
    public void add(IWorkspaceConnection workspace, IWorkspaceConnection sourceWorkspace, List<? extends IComponentHandle> components, boolean hierarchical) throws TeamRepositoryException {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (sourceWorkspace == null) {
            throw new IllegalArgumentException("'sourceWorkspace' must not be null"); //$NON-NLS-1$
        }
        if (components == null) {
            throw new IllegalArgumentException("'components' must not be null"); //$NON-NLS-1$
        }

        if (hierarchical) {
            List<HierarchicalRequest> existingRequests = hierarchicalRequests.get(workspace);
            if (existingRequests == null) {
                existingRequests = new ArrayList<HierarchicalRequest>();
                hierarchicalRequests.put(workspace, existingRequests);
            }
            HierarchicalRequest existingRequest = null;
            for (HierarchicalRequest request: existingRequests) {
                if (request.getSeedType() == HierarchicalRequest.WORKSPACE) {
                    if (sourceWorkspace.getResolvedWorkspace().sameItemId(request.getWorkspaceConnection().getResolvedWorkspace())) {
                        if (request.getType() == HierarchicalRequest.ADDITION) {
                            existingRequest = request;
                            break;
                        }
                    }
                }
            }
            if (existingRequest == null) {
                HierarchicalRequest request = new HierarchicalRequest(
                        sourceWorkspace, components, true);
                existingRequests.add(request);
            }
            else {
                existingRequest.addComponents(components);
            }

        }
        else {
            replace(workspace, sourceWorkspace, components);
        }
    }

    /**
     * Flat component replace: merges into the request with an equal source workspace, adding
     * components with the replace flag true, or appends a new request without a sync report.
     */
    @Override
    public void replace(IWorkspaceConnection workspace, IWorkspaceConnection sourceWorkspace, List<? extends IComponentHandle> components) throws TeamRepositoryException {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (sourceWorkspace == null) {
            throw new IllegalArgumentException("'sourceWorkspace' must not be null"); //$NON-NLS-1$
        }
        if (components == null) {
            throw new IllegalArgumentException("'components' must not be null"); //$NON-NLS-1$
        }

        List<WorkspaceUpdateRequest> existingRequests = acceptRequests.get(workspace);
        WorkspaceUpdateRequest existingRequest = null;

        if (existingRequests == null) {
            existingRequests = new ArrayList<WorkspaceUpdateRequest>();
            acceptRequests.put(workspace, existingRequests);
        }


        for (WorkspaceUpdateRequest request : existingRequests) {
            if (!request.isChangeSetContext()) {
                if (sourceWorkspace.equals(request.getSourceWorkspace()) ){
                    existingRequest = request;
                    break;
                }
            }
        }

        if (existingRequest != null) {
            existingRequest.addComponents(components, true);
        }
        else {
            WorkspaceUpdateRequest request = new WorkspaceUpdateRequest(
                    workspace, sourceWorkspace, null, components, true);
            existingRequests.add(request);
        }
    }

    /**
     * Same as the three-argument form with no operation source.
     */
    @Override
    public void replaceFromHierarchicalBaseline(IWorkspaceConnection workspace, IBaselineConnection sourceBaseline) {
        replaceFromHierarchicalBaseline(workspace, sourceBaseline, null);
    }

    /**
     * Records a baseline-seeded hierarchical replace. A second call for the same baseline item id
     * is ignored, so the operation source of the first call is kept.
     */
    @Override
    public void replaceFromHierarchicalBaseline(IWorkspaceConnection workspace, IBaselineConnection sourceBaseline, IWorkspaceHandle operationSource) {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (sourceBaseline == null) {
            throw new IllegalArgumentException("'sourceBaseline' must not be null"); //$NON-NLS-1$
        }
        List<HierarchicalRequest> existingRequests = hierarchicalRequests.get(workspace);
        HierarchicalRequest existingRequest = null;

        if (existingRequests == null) {
            existingRequests = new ArrayList<HierarchicalRequest>();
            hierarchicalRequests.put(workspace, existingRequests);
        }

        // TODO should avoid replacing seed baselines at module top of hierarchy
        // Need to make sure that it is safe to even check for sub-baselines in the same component
        for (HierarchicalRequest request: existingRequests) {
            if (sourceBaseline.getBaseline().sameItemId(request.getBaselineConnection().getBaseline())) {
                existingRequest = request;
                break;
            }
        }

        if (existingRequest == null) {
            HierarchicalRequest request = new HierarchicalRequest(sourceBaseline, operationSource);
            existingRequests.add(request);
        }
    }


    @Override
    public void replace(IWorkspaceConnection workspace,
            IBaselineConnection sourceBaseline) {
        replace(workspace, sourceBaseline, null);
    }

    /**
     * Flat replace of one component from a baseline. An earlier request for the same baseline item
     * id only gets its workspace-context flag set.
     */
    @Override
    public void replace(IWorkspaceConnection workspace,
            IBaselineConnection sourceBaseline, IWorkspaceHandle operationSource) {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (sourceBaseline == null) {
            throw new IllegalArgumentException("'sourceBaseline' must not be null"); //$NON-NLS-1$
        }

        List<WorkspaceUpdateRequest> existingRequests = acceptRequests.get(workspace);
        WorkspaceUpdateRequest existingRequest = null;

        if (existingRequests == null) {
            existingRequests = new ArrayList<WorkspaceUpdateRequest>();
            acceptRequests.put(workspace, existingRequests);
        }

        // Only requests that carry a source baseline can match; requests from workspaces or
        // snapshots are skipped.
        for (WorkspaceUpdateRequest request : existingRequests) {
            if (!request.isChangeSetContext()) {
                if (request.getSourceBaseline() != null) {
                    if (sourceBaseline.getBaseline().sameItemId(request.getSourceBaseline().getBaseline())) {
                        existingRequest = request;
                        break;
                    }
                }
            }
        }

        if (existingRequest != null) {
            existingRequest.setWorkspaceContext(true);
        }
        else {
            WorkspaceUpdateRequest request = new WorkspaceUpdateRequest(
                    workspace, sourceBaseline, operationSource);
            existingRequests.add(request);
        }

    }

    @Override
    public void replace(IWorkspaceConnection workspace,
            ITeamRepository sourceRepository, IBaselineSetHandle sourceSnapshot) {
        // The cast picks the overload whose last parameter is an IWorkspaceHandle; a bare null
        // would also fit the overload that takes a component list.
        replace(workspace, sourceRepository, sourceSnapshot, (IWorkspaceHandle) null);
    }

    /**
     * Whole-snapshot replace, merged with an earlier request for the same snapshot item id by
     * setting its workspace-context flag.
     */
    @Override
    public void replace(IWorkspaceConnection workspace,
            ITeamRepository sourceRepository, IBaselineSetHandle sourceSnapshot, IWorkspaceHandle operationSource) {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (sourceRepository == null) {
            throw new IllegalArgumentException("'sourceRepository' must not be null"); //$NON-NLS-1$
        }
        if (sourceSnapshot == null) {
            throw new IllegalArgumentException("'sourceSnapshot' must not be null"); //$NON-NLS-1$
        }

        List<WorkspaceUpdateRequest> existingRequests = acceptRequests.get(workspace);
        WorkspaceUpdateRequest existingRequest = null;

        if (existingRequests == null) {
            existingRequests = new ArrayList<WorkspaceUpdateRequest>();
            acceptRequests.put(workspace, existingRequests);
        }

        for (WorkspaceUpdateRequest request : existingRequests) {
            if (!request.isChangeSetContext()) {
                if (sourceSnapshot.sameItemId(request.getSourceSnapshot())) {
                    existingRequest = request;
                    break;
                }
            }
        }

        if (existingRequest != null) {
            existingRequest.setWorkspaceContext(true);
        }
        else {
            WorkspaceUpdateRequest request = new WorkspaceUpdateRequest(
                    workspace, sourceRepository, sourceSnapshot, operationSource);
            existingRequests.add(request);
        }

    }

    /**
     * The name is attached to the first non-change-set request of the workspace, whatever its
     * source, or to a new request. The component is actually created during
     * performComponentOperations through createNewComponents.
     */
    @Override
    public void addComponent(IWorkspaceConnection workspace, String newComponentName) {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (newComponentName == null) {
            throw new IllegalArgumentException("'newComponentName' must not be null"); //$NON-NLS-1$
        }

        List<WorkspaceUpdateRequest> existingRequests = acceptRequests.get(workspace);
        WorkspaceUpdateRequest existingRequest = null;

        if (existingRequests == null) {
            existingRequests = new ArrayList<WorkspaceUpdateRequest>();
            acceptRequests.put(workspace, existingRequests);
        }

        for (WorkspaceUpdateRequest request : existingRequests) {
            if (!request.isChangeSetContext()) {
                existingRequest = request;
                break;
            }
        }

        if (existingRequest != null) {
            existingRequest.addNewComponent(newComponentName);
        }
        else {
            WorkspaceUpdateRequest request = new WorkspaceUpdateRequest(
                    workspace, newComponentName);
            existingRequests.add(request);
        }
    }

    /**
     * Adding an existing component is grouped by source repository, so components from one
     * repository share a request.
     */
    @Override
    public void addComponent(IWorkspaceConnection workspace, ITeamRepository sourceRepository, IComponentHandle component) {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (sourceRepository == null) {
            throw new IllegalArgumentException("'sourceRepository' must not be null"); //$NON-NLS-1$
        }
        if (component == null) {
            throw new IllegalArgumentException("'component' must not be null"); //$NON-NLS-1$
        }

        List<WorkspaceUpdateRequest> existingRequests = acceptRequests.get(workspace);
        WorkspaceUpdateRequest existingRequest = null;

        if (existingRequests == null) {
            existingRequests = new ArrayList<WorkspaceUpdateRequest>();
            acceptRequests.put(workspace, existingRequests);
        }

        for (WorkspaceUpdateRequest request : existingRequests) {
            if (!request.isChangeSetContext()) {
                if (sourceRepository.equals(request.getSourceRepository())) {
                    existingRequest = request;
                    break;
                }
            }
        }

        if (existingRequest != null) {
            existingRequest.addNewComponent(sourceRepository, component);
        }
        else {
            WorkspaceUpdateRequest request = new WorkspaceUpdateRequest(
                    workspace, sourceRepository, component);
            existingRequests.add(request);
        }
    }

    /**
     * Unlike the public overloads, this and replaceComponent always append a fresh request and
     * never merge into an existing one.
     */
    protected void addComponent(IWorkspaceConnection workspace, IHistoryReference history, IComponentHandle component) {
        if (workspace == null || history == null || component == null) {
            throw new IllegalArgumentException();
        }

        List<WorkspaceUpdateRequest> existingRequests = acceptRequests.get(workspace);
        if (existingRequests == null) {
            existingRequests = new ArrayList<WorkspaceUpdateRequest>();
            acceptRequests.put(workspace, existingRequests);
        }

        WorkspaceUpdateRequest request = WorkspaceUpdateRequest.add(workspace, history, component);
        existingRequests.add(request);
    }

    protected void replaceComponent(IWorkspaceConnection workspace, IHistoryReference history, IComponentHandle component) {
        if (workspace == null || history == null || component == null) {
            throw new IllegalArgumentException();
        }

        List<WorkspaceUpdateRequest> existingRequests = acceptRequests.get(workspace);
        if (existingRequests == null) {
            existingRequests = new ArrayList<WorkspaceUpdateRequest>();
            acceptRequests.put(workspace, existingRequests);
        }

        WorkspaceUpdateRequest request = WorkspaceUpdateRequest.replace(workspace, history, component);
        existingRequests.add(request);
    }

    /**
     * Only recorded here. processHierarchicalRequests later expands the component into its
     * hierarchy and turns the result into flat removal requests.
     */
    @Override
    public void removeComponent(IWorkspaceConnection workspace,
            IComponentHandle componentHandle) {
        addHierarchicalRemoveRequest(workspace, componentHandle);
    }


    /**
     * Null arguments are rejected. The per-workspace HashSet drops a repeated request for the same
     * component item id and connection.
     */
    private void addHierarchicalRemoveRequest(IWorkspaceConnection workspace, IComponentHandle componentHandle) {
        if (workspace == null) {
            throw new IllegalArgumentException("'workspace' must not be null"); //$NON-NLS-1$
        }
        if (componentHandle == null) {
            throw new IllegalArgumentException("'componentHandle' must not be null"); //$NON-NLS-1$
        }

        HierarchicalRemoveRequest request = new HierarchicalRemoveRequest(workspace, componentHandle);
        Set<HierarchicalRemoveRequest> existingRequests = removeComponentRequests.get(request.getWorkspaceConnection());

        if (existingRequests == null) {
            existingRequests = new HashSet<HierarchicalRemoveRequest>();
            removeComponentRequests.put(workspace, existingRequests);
        }

        existingRequests.add(request);
    }

    /**
     * Order matters. Affected configurations are computed first because that step also expands
     * hierarchical and removal requests into acceptRequests and decides what must be locked. The
     * workspace write lock is then held around the sync check and the file-system-locked accept,
     * and it is released in the finally block even when cancelled or failing.
     */
    @Override
    protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        ThreadCheck.checkLongOpsAllowed();

        // The report object is created on every run, and its existence also blocks later calls to
        // setPopulateUpdateReport.
        if (populateUpdateReport) {
            changes = new WorkspaceUpdateReport();
        } else {
            // Only collect the update report when it was requested
            changes = new NullWorkspaceUpdateReporter();
        }

        SubMonitor progress = SubMonitor.convert(monitor, Messages.WorkspaceUpdateOperation_5, 100);

        // Reset before getAffectedConfigurations, so a problem raised while computing
        // configurations, such as declining the no-backup prompt, stays set for doAccept.
        problemsEncountered = false;

        List<IAuditable> determinants = new ArrayList<IAuditable>();
        Set<IContextHandle> affectedContexts = new HashSet<IContextHandle>();
        Set<ConfigurationFacade> affectedConfigurations = new HashSet<ConfigurationFacade>();
        List<ICopyFileAreaLockRequest> cfaLockRequests = new ArrayList<ICopyFileAreaLockRequest>();
        getAffectedConfigurations(affectedContexts, affectedConfigurations, cfaLockRequests, progress.newChild(2));
        FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWriteForConfigurations(affectedConfigurations, affectedContexts, determinants, progress.newChild(1));

        // Of the 100 ticks, 3 went to configuration gathering and locking. The rest is resized to
        // 97 plus one tick per configuration, and each configuration's connection lookup below
        // uses one. With 4 configurations that is 101 ticks, 4 of them for lookups and 2 for the
        // verify run.
        progress.setWorkRemaining(97 + affectedConfigurations.size());

        try {
            // The in-sync check is skipped when it is disabled or when the out-of-sync handler
            // will ignore every out-of-sync share anyway.
            if (verifyInSyncEnabled() && !problemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
                IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());
                for (ConfigurationFacade configuration : affectedConfigurations) {
                    verifyOp.addToVerify(configuration.getConnection(progress.newChild(1)), configuration.getComponentHandle());
                }
                verifyOp.run(progress.newChild(2));
            }

            // Drops whatever the verify step left unused, so the file-system-locked part always
            // gets 95 ticks.
            progress.setWorkRemaining(95);

            // The runnable may only throw InvocationTargetException or InterruptedException, so
            // repository failures are wrapped.
            IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    SubMonitor progress = SubMonitor.convert(monitor, 100);
                    try {
                        // The copy-file-area lock is taken inside the file-system lock and
                        // released in finally even if doAccept throws; the three children take 1 +
                        // 98 + 1 = 100 ticks.
                        ICopyFileAreasLock copyFileAreaLock = ICopyFileAreaManager.instance.lock(cfaLockRequests, progress.newChild(1));
                        try {
                            doAccept(affectedConfigurations, progress.newChild(98));
                        } finally {
                            copyFileAreaLock.release(progress.newChild(1));
                        }
                    } catch (TeamRepositoryException e) {
                        throw new InvocationTargetException(e);
                    }
                }
            };

            runWithinFileSystemLock(runnableWithProgress, Messages.WorkspaceUpdateOperation_6, progress.newChild(95));
        } finally {
            WorkspaceLockUtil.release(workspaceLock);
        }
    }

    /**
     * Same lock sequence as execute but runs only the preconditions: prompts, checkin, exclusions
     * and validation. It neither resets problemsEncountered nor creates the update report, and a
     * FileSystemException is wrapped because this method may only throw TeamRepositoryException.
     */
    @Override
    public void runPreConditionsOnly(IProgressMonitor progress) throws TeamRepositoryException {
        ThreadCheck.checkLongOpsAllowed();

        SubMonitor monitor = SubMonitor.convert(progress, Messages.WorkspaceUpdateOperation_3, 100);

        List<IAuditable> determinants = new ArrayList<IAuditable>();
        Set<IContextHandle> affectedContexts = new HashSet<IContextHandle>();
        Set<ConfigurationFacade> affectedConfigurations = new HashSet<ConfigurationFacade>();
        List<ICopyFileAreaLockRequest> cfaLockRequests = new ArrayList<ICopyFileAreaLockRequest>();
        getAffectedConfigurations(affectedContexts, affectedConfigurations, cfaLockRequests, monitor.newChild(1));
        FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWriteForConfigurations(affectedConfigurations, affectedContexts, determinants, monitor.newChild(1));

        try {
            if (verifyInSyncEnabled() && !problemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
                IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());
                for (ConfigurationFacade configuration : affectedConfigurations) {
                    // Connections are looked up without progress here, unlike execute, which gives
                    // each lookup its own tick.
                    verifyOp.addToVerify(configuration.getConnection(null), configuration.getComponentHandle());
                }
                verifyOp.run(monitor.newChild(3));
            }

            IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    SubMonitor progress = SubMonitor.convert(monitor, 100);
                    try {
                        ICopyFileAreasLock copyFileAreaLock = ICopyFileAreaManager.instance.lock(cfaLockRequests, progress.newChild(1));
                        try {
                            runPreConditions(affectedConfigurations, progress.newChild(98));
                        } finally {
                            copyFileAreaLock.release(progress.newChild(1));
                        }
                    } catch (TeamRepositoryException e) {
                        throw new InvocationTargetException(e);
                    }
                }
            };

            runWithinFileSystemLock(runnableWithProgress, Messages.WorkspaceUpdateOperation_7, monitor.newChild(95));
        } catch (FileSystemException e) {
            throw new TeamRepositoryException(e);
        } finally {
            WorkspaceLockUtil.release(workspaceLock);
        }
    }

    /**
     * These three getters return the live collections filled during the run.
     */
    @Override
    public Collection<ConfigurationFacade> getComponentsAdded() {
        return componentsAdded;
    }

    @Override
    public Collection<ConfigurationFacade> getComponentsRemoved() {
        return componentsRemoved;
    }

    @Override
    public List<IComponent> getComponentsCreated() {
        return componentsCreated;
    }

    /**
     * Progress is 100 plus 100 per target workspace, so 2 workspaces give 300 ticks. Preconditions
     * run first, then each workspace applies its component operations before its accept requests.
     * The collected update reports drive the local update, auto-resolve and current-patch steps
     * afterwards. Any recorded problem stops the remaining requests and workspaces.
     */
    private void doAccept(Set<ConfigurationFacade> affectedConfigurations, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        SubMonitor monitor = SubMonitor.convert(progress, 100 + 100 * acceptRequests.size());

        Map<IWorkspaceConnection, List<IUpdateReport>> updateReports = new HashMap<IWorkspaceConnection, List<IUpdateReport>>();

        runPreConditions(affectedConfigurations, monitor.newChild(8));

        Map<IWorkspaceConnection, List<IChangeSetHandle>> workspaceResumedChangeSets = new HashMap<IWorkspaceConnection, List<IChangeSetHandle>>();

        for (Map.Entry<IWorkspaceConnection, List<WorkspaceUpdateRequest>> entry : acceptRequests
                .entrySet()) {
            SubMonitor iterProgress = monitor.newChild(100);
            IWorkspaceConnection workspace = entry.getKey();

            List<WorkspaceUpdateRequest> requests = entry.getValue();

            if (!isPreflightOnly()) {

                // One applyComponentOperations call covers all requests of this workspace and runs
                // before any of its change sets or baselines are accepted.
                performComponentOperations(workspace, requests, updateReports, iterProgress.newChild(5));

            }

            List<IChangeSetHandle> resumedChangeSetsList = new ArrayList<IChangeSetHandle>();
            // Budgets 10 ticks per request for the accept loop plus 20 for the resume handling
            // after it.
            iterProgress.setWorkRemaining(20 + 10 * requests.size());
            for (WorkspaceUpdateRequest acceptRequest : requests) {
                performAcceptRequest(acceptRequest, updateReports, resumedChangeSetsList, iterProgress.newChild(10));
                // A problem recorded by one request skips the rest of this workspace's requests,
                // and the outer check below skips the remaining workspaces.
                if (problemsEncountered) {
                    break;
                }
                checkCancelled(monitor);
            }

            // Budgets 10 ticks for choosing current change sets plus one per component for the
            // setCurrentChangeSet calls.
            iterProgress.setWorkRemaining(10 + workspace.getComponents().size());

            // Resumed change sets are also kept per workspace so that exclusive locks can be
            // refreshed for them after the local update.
            if (!resumedChangeSetsList.isEmpty()) {

                //keep the changeSets for locks
                List<IChangeSetHandle> resumedChangeSetHandles = workspaceResumedChangeSets.get(entry.getKey());
                if (resumedChangeSetHandles == null) {
                    resumedChangeSetHandles = new ArrayList<IChangeSetHandle>(resumedChangeSetsList.size());
                    workspaceResumedChangeSets.put(entry.getKey(), resumedChangeSetHandles);
                }
                resumedChangeSetHandles.addAll(resumedChangeSetsList);

                // Only components without a current change set that received exactly one active
                // resumed change set get that change set made current; see
                // shouldMakeResumedCurrent.
                Map<IComponentHandle, IChangeSetHandle> changeSetsToBeCurrent = shouldMakeResumedCurrent(workspace, resumedChangeSetsList, iterProgress.newChild(10));
                for (IChangeSetHandle toMakeCurrent: changeSetsToBeCurrent.values()) {
                    workspace.setCurrentChangeSet(toMakeCurrent, iterProgress.newChild(1));
                }
            }
            if (problemsEncountered) {
                break;
            }
        }

        if (!isPreflightOnly()) {
            // Ten ticks for unsharing and ten for each workspace that produced update reports;
            // each workspace's update and auto-resolve steps draw from its share.
            SubMonitor iterMonitor = monitor.setWorkRemaining(10 + updateReports.size() * 10);

            if (!componentsRemoved.isEmpty()) {
                try {
                    // Failing to unshare removed components is only collected as a status; it does
                    // not set problemsEncountered, so the local updates still run.
                    IFileSystemOperation op = getUnshareProjectsOperation(componentsRemoved);
                    op.run(iterMonitor.newChild(10));
                }
                catch (TeamRepositoryException e) {
                    collectStatus(FileSystemStatusUtil.getStatusFor(e));
                }
            }

            // Each workspace's update reports go to one UpdateOperation. Verify-in-sync is turned
            // off on it because execute already checked the configurations before accepting.
            for (Map.Entry<IWorkspaceConnection, List<IUpdateReport>> entry : updateReports.entrySet()) {
                IFileSystemOperation updateOperation = new UpdateOperation(entry.getKey(), entry.getValue(),
                        3, problemHandler, downloadListener);
                disableVerifyInSync(updateOperation);

                try {
                    updateOperation.run(iterMonitor.newChild(10));
                } catch (EclipseReadException e) {
                    isEclipseMetadataReadFailure = true;
                    IStatus s = FileSystemStatusUtil.getStatusFor(e);
                    saveRecursiveMessages(s, eclipseReadMessages);
                    savedEclipseReadException = e;
                } catch (FileSystemException e) {
                    collectStatus(FileSystemStatusUtil.getStatusFor(e));
                } catch (TeamRepositoryException e) {
                    collectStatus(FileSystemStatusUtil.getStatusFor(e));
                }

                // Auto-resolve runs per workspace after its local update, using the conflict
                // report of that workspace's file system view and the same merger as the
                // operation.
                if (problemHandler.isAutoResolveEnabled()) {
                    IAutoResolveConflictsOperation op = IOperationFactory.instance.getAutoResolveConflictsOperation(
                        problemHandler.getAutoResolveConflictsDilemmaHandler(), IRepositoryResolver.EXISTING_SHARED);
                    op.setFileContentMerger(getFileContentMerger());
                    IFileSystemView fsv = FileSystemCore.getFileSystemManager(
                            entry.getKey().teamRepository()).getFileSystemView(entry.getKey());
                    ILogicalConflictReport conflictReport = fsv.conflictReport(iterMonitor.newChild(1));

                    // Only auto-resolve changes for components that participated in this operation
                    Set<UUID> componentIds = getComponentIds(entry.getValue());
                    // Conflicts and auto-mergeable changes are queued only when their component
                    // appears in this workspace's update reports, so older conflicts in untouched
                    // components are left alone.
                    for (ILogicalConflict lc : conflictReport.conflicts()) {
                        if (componentIds.contains(lc.component().getItemId())) {
                            op.autoResolveConflict(entry.getKey(), conflictReport, lc);
                        }
                    }
                    for (ILogicalChange lc : conflictReport.autoMergeChanges()) {
                        if (componentIds.contains(lc.component().getItemId())) {
                            op.autoResolveConflict(entry.getKey(), conflictReport, lc);
                        }
                    }

                    // Any exception from auto-resolve is collected and marks a problem. That turns
                    // off the later current-patch content auto-resolve unless acceptFlags asks for
                    // it.
                    try {
                        op.run(iterMonitor.newChild(1));
                    } catch (Exception e) {
                        collectStatus(FileSystemStatusUtil.getStatusFor(e));
                        problemsEncountered = true;
                    }
                    // The count is added even after a failed run, reading whatever the operation
                    // reports.
                    numberOfConflictsResolved += op.numberOfConflictsResolved();
                }
            }


            // Lock refresh uses the workspace lists of resumed change sets kept above, each with
            // its own 10-tick child.
            if (!workspaceResumedChangeSets.isEmpty()) {
                for (Map.Entry<IWorkspaceConnection, List<IChangeSetHandle>> entry : workspaceResumedChangeSets.entrySet()) {
                    refreshLocks(entry.getKey(), entry.getValue(), affectedConfigurations, monitor.newChild(10));
                }
            }
        }

        // The check uses the operation's acceptFlags, not the per-request copies, so bits added
        // during retries do not count. Example: with a problem recorded and acceptFlags 0x04, 0x04
        // & 0xc is 4, so the current-patch content changes are still handled.
        boolean autoResolveCurrentPatchContentChanges = !problemsEncountered;
        autoResolveCurrentPatchContentChanges |= (acceptFlags & 8) != 0;
        autoResolveCurrentPatchContentChanges |= (acceptFlags & 0xc) != 0;

        // After a successful run or if auto-resolving content changes was requested then handle CP content changes
        if (autoResolveCurrentPatchContentChanges) {
            // The false argument limits the candidates to components whose current-port time
            // changed, ignoring changes only to the pending list.
            for (IWorkspaceConnection workspace : acceptRequests.keySet()) {
                performAutoResolveCurrentPatchContentChanges(workspace,
                        getComponentsWithCurrentPatch(workspace, updateReports, false),
                        monitor.newChild(1));
            }
        }
        if (numberOfConflictsResolved > 0) {
            problemHandler.setConflictsAutoResolved(numberOfConflictsResolved);
        }
    }

    /**
     * @param reports
     * @return the component ids that are mentioned in the changes
     */
    private Set<UUID> getComponentIds(List<IUpdateReport> reports) {
        Set<UUID> ids = new HashSet<UUID>();
        for(IUpdateReport ur : reports) {
            for (IComponentHandle ch : ur.getAffectedComponents()) {
                ids.add(ch.getItemId());
            }
        }
        return ids;
    }

    /**
     * Creates locks for files matching the server lock patterns and the user created the changeSet.
     * @param workspaceConnection
     * @param resumedChangeSets
     * @param affectedConfigurations
     * @param progress
     * @throws TeamRepositoryException
     */
    private void refreshLocks(IWorkspaceConnection workspaceConnection, List<IChangeSetHandle> resumedChangeSets, Set<ConfigurationFacade> affectedConfigurations, SubMonitor progress) throws TeamRepositoryException{
        // Every repository or file system failure in here is collected as a status and never
        // rethrown, and problemsEncountered is left unchanged, so a lock problem never aborts the
        // update. Each early return means there is nothing left to lock.
        try {
            //get lock patterns
            List<StringMatcher> matchers = ExclusiveFileLockPatternUtil.getPatternsToMatch(workspaceConnection, progress.newChild(1));
            if (matchers.size() == 0) {
                //no lock patterns, no work to be done
                return;
            }

            //get the changesets
            List<IChangeSet> fullChangeSets = workspaceConnection.teamRepository().itemManager().fetchCompleteItems(resumedChangeSets, 0, progress.newChild(1));
            // Only change sets authored by the logged-in contributor are considered for locks,
            // compared by item id.
            if (fullChangeSets.size() == 0) {
                //no change sets, no work to be done
                return;
            }

            //get only what the user created
            List<IChangeSet> userChangeSets = new ArrayList<IChangeSet>();
            for (IChangeSet changeSet : fullChangeSets) {
                if (changeSet.getAuthor().getItemId().equals(workspaceConnection.teamRepository().loggedInContributor().getItemId())) {
                    userChangeSets.add(changeSet);
                }
            }

            //get a map of the locks held by the user that were not already there.
            Map<IStreamLockReport, IWorkspaceConnection> locksHeldByUsers = ExclusiveFileLockPatternUtil.getLocksHeldByUsers(workspaceConnection, userChangeSets, progress.newChild(50));
            Map<IStreamLockReport, IWorkspaceConnection> locksHeldByOtherUsers = ExclusiveFileLockPatternUtil.getLocksHeldByOtherUsers(workspaceConnection, locksHeldByUsers, progress.newChild(50));
            // When other users already hold any of the needed locks, the handler is told and
            // nothing is acquired for this workspace.
            if (locksHeldByOtherUsers != null && locksHeldByOtherUsers.size() > 0) {
                problemHandler.locksWereHeld(locksHeldByOtherUsers);
                return;
            }
            Map<IStreamLockReport, IWorkspaceConnection> locksToAcquire = ExclusiveFileLockPatternUtil.getLocksToAcquire(workspaceConnection, locksHeldByUsers, userChangeSets, progress.newChild(50));

            if (locksToAcquire != null && locksToAcquire.size() > 0) {

                Map<IStreamLockReport, IWorkspaceConnection> locksToAcquire2;

                // Either all proposed locks or the subset the handler returns are acquired; an
                // empty selection skips both the acquire and the attribute refresh.
                if(autoAcquireLocks) {
                    // skip the prompt and just try to acquire them
                    locksToAcquire2 = locksToAcquire;
                } else {
                    // ask the user if they want these locks
                    locksToAcquire2 = problemHandler.locksToAcquire(locksToAcquire);
                }

                if(!locksToAcquire2.isEmpty()) {
                    try {
                        // File attributes are refreshed only after a successful acquire; a
                        // LockOperationFailureException is collected and the attribute refresh is
                        // skipped.
                        ExclusiveFileLockPatternUtil.acquireLocks(locksToAcquire2, workspaceConnection, problemHandler.getLockDilemmaHandler(), progress.newChild(10));
                        ExclusiveFileLockPatternUtil.refreshFileAttributes(locksToAcquire2, affectedConfigurations, workspaceConnection, matchers, false, progress.newChild(10));
                    } catch (LockOperationFailureException e) {
                        collectStatus(FileSystemStatusUtil.getStatusFor(e));
                    }
                }
            }
        } catch (FileSystemException e) {
            collectStatus(FileSystemStatusUtil.getStatusFor(e));
        } catch (TeamRepositoryException e) {
            collectStatus(FileSystemStatusUtil.getStatusFor(e));
        }
    }

    /**
     * Saves all messages to a list
     *
     * @param status
     * @param savedMessages
     */
    private void saveRecursiveMessages(IStatus status,
            List<String> savedMessages) {
        // Pre-order walk: a status with two children yields its own message, then the first
        // child's subtree, then the second's.
        savedMessages.add(status.getMessage());
        for (IStatus sChild : status.getChildren()) {
            saveRecursiveMessages(sChild, savedMessages);
        }
    }


    /**
     * Three passes over the requests. The first creates new components and collects each request's
     * component operations and replace candidates. The second asks about additions from sources
     * with active change sets. The last, after one combined server call, records sync state and
     * the added, removed and created components.
     */
    private void performComponentOperations(IWorkspaceConnection workspace, List<WorkspaceUpdateRequest> requests, Map<IWorkspaceConnection, List<IUpdateReport>> updateReports, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        // Five ticks for the server call plus ten per request, spread over the passes.
        SubMonitor monitor = SubMonitor.convert(progress, 5 + 10 * requests.size());

        List<IFlowNodeConnection.IComponentOp> componentOps = new ArrayList<IFlowNodeConnection.IComponentOp>();

        for (WorkspaceUpdateRequest acceptRequest : requests) {
            acceptRequest.createNewComponents(monitor.newChild(1));
            componentOps.addAll(acceptRequest.getComponentOperations(monitor.newChild(1)));
            componentOps.addAll(acceptRequest.getReplaceCandidates(monitor.newChild(1)));
        }

        for (WorkspaceUpdateRequest acceptRequest : requests) {
            Collection<IFlowNodeConnection.IComponentOp> componentOpsDone = acceptRequest.getComponentOperations(monitor.newChild(1));

            SubMonitor iterProgress = monitor.newChild(6);
            iterProgress.setWorkRemaining(componentOpsDone.size());

            for (IFlowNodeConnection.IComponentOp componentOp: componentOpsDone) {
                IWorkspaceConnection sourceWorkspace = acceptRequest.getSourceWorkspace();
                // Only requests from a source workspace can have active change sets in the
                // component being added; requests from baselines, snapshots or change sets skip
                // the check.
                if (sourceWorkspace != null) {
                    if (componentOp instanceof IFlowNodeConnection.IComponentAdditionOp) {
                        List activeChangeSets = sourceWorkspace.activeChangeSets(componentOp.getComponent());
                        if (!activeChangeSets.isEmpty()) {
                            int result = problemHandler.activeChangeSetsComponent(workspace, componentOp.getComponent(), activeChangeSets);
                            // Handler answer 0 continues, 1 cancels the whole operation, and any
                            // other value fails it with a FileSystemException.
                            if (result == 1) {
                                throw new OperationCanceledException();
                            } else if (result != 0) {
                                throw new FileSystemException(Messages.WorkspaceUpdateOperation_ActiveChangeSetsComponent_FailMessage);
                            }
                        }
                    }
                }
            }

        }

        checkCancelled(monitor);

        // Nothing is applied if a problem was already recorded, so componentsAdded,
        // componentsRemoved and componentsCreated stay untouched.
        if (!componentOps.isEmpty() && !problemsEncountered) {
            // The single call returns one update report for all operations; it is held so the
            // local sandbox update later brings in the component changes.
            IUpdateReport updateReport = workspace.applyComponentOperations(componentOps, true, monitor.newChild(5));
            changes.recordComponentOps(workspace, componentOps);
            holdUpdateReport(workspace, updateReport, updateReports);

            for (WorkspaceUpdateRequest acceptRequest : requests) {
                Collection<IFlowNodeConnection.IComponentOp> componentOpsDone = acceptRequest.getComponentOperations(monitor.newChild(1));

                SubMonitor iterProgress = monitor.newChild(6);
                iterProgress.setWorkRemaining(componentOpsDone.size());

                for (IFlowNodeConnection.IComponentOp componentOp: componentOpsDone) {
                    IWorkspaceConnection sourceWorkspace = acceptRequest.getSourceWorkspace();
                    if (componentOp instanceof IFlowNodeConnection.IComponentAdditionOp) {
                        FlowTable flowTable = (FlowTable)acceptRequest.getWorkspace().getFlowTable();
                        // Sync state between the two workspaces is kept only when the target's
                        // flow table has a deliver flow to the resolved source workspace; the
                        // configuration is recorded as added either way.
                        if (sourceWorkspace != null && flowTable.getDeliverFlow(sourceWorkspace.getResolvedWorkspace(), true) != null) {
                            FlowUtils.addComponentSyncState(workspace, sourceWorkspace,
                                    componentOp.getComponent(), iterProgress.newChild(1));
                        }
                        componentsAdded.add(new ConfigurationFacade(workspace, componentOp.getComponent()));
                    }
                    else if (componentOp instanceof IFlowNodeConnection.IComponentDeletionOp) {
                        FlowTable flowTable = (FlowTable)acceptRequest.getWorkspace().getFlowTable();
                        // For deletions the sync state is removed under the same deliver-flow
                        // condition, and the configuration is queued for unsharing.
                        if (sourceWorkspace != null && (flowTable).getDeliverFlow(sourceWorkspace.getResolvedWorkspace(), true) != null) {
                            FlowUtils.removeComponentSyncState(acceptRequest.getWorkspace(), sourceWorkspace,
                                    componentOp.getComponent(), iterProgress.newChild(1));
                        }
                        componentsRemoved.add(new ConfigurationFacade(workspace, componentOp.getComponent()));
                    }
                }
                componentsCreated.addAll(acceptRequest.getCreatedComponents());
            }
        }

    }

    /**
     * Fifty ticks, ten per step. Component additions and removals are confirmed or excluded first,
     * then pending changes are checked in through the inherited step, then replacements are
     * confirmed, unloaded configurations are flagged, and the requests are validated last, after
     * every exclusion.
     */
    private void runPreConditions(Set<ConfigurationFacade> affectedConfigurations, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        SubMonitor monitor = SubMonitor.convert(progress, 50);

        verifyComponentFlowing(monitor.newChild(10));

        checkinPendingChanges(affectedConfigurations, problemHandler, true, monitor.newChild(10));

        verifyReplaceComponents(monitor.newChild(10));

        disconnectedComponents(affectedConfigurations, monitor.newChild(10));

        validateRequests(monitor.newChild(10));
    }

    /**
     * Gathers every replacement candidate across all workspaces and asks the handler once. 0
     * proceeds, 1 cancels, 3 drops those replacements from each request and continues, and any
     * other answer fails. With no candidates there is no prompt.
     */
    private void verifyReplaceComponents(IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 10 + 10 * acceptRequests.size());

        Set<ConfigurationFacade> replaceConfigurations = new HashSet<ConfigurationFacade>();
        Map<WorkspaceUpdateRequest, List<IComponentHandle>> replaces = new HashMap<WorkspaceUpdateRequest, List<IComponentHandle>>();

        // Each target workspace gets 10 ticks, split evenly over its requests.
        for (List<WorkspaceUpdateRequest> requests : acceptRequests.values()) {
            SubMonitor iterProgress = SubMonitor.convert(monitor.newChild(10), 10 * requests.size());
            for (WorkspaceUpdateRequest request : requests) {
                Collection<IFlowNodeConnection.IComponentReplacementOp> componentOps = request.getReplaceCandidates(iterProgress.newChild(10));
                List<IComponentHandle> components = new ArrayList<IComponentHandle>();
                for (IFlowNodeConnection.IComponentReplacementOp op : componentOps) {
                    replaceConfigurations.add(new ConfigurationFacade(request.getWorkspace(), op.getComponent()));
                    components.add(op.getComponent());
                }
                replaces.put(request, components);
            }
        }

        if (!replaceConfigurations.isEmpty()) {
            int direction = getAcceptDilemmaHandler().componentReplacementCandidates(replaceConfigurations);
            if (direction == 0) {
                return;
            } else if (direction == 1) {
                throw new OperationCanceledException();
            } else if (direction == 3) {
                SubMonitor iterProgress = SubMonitor.convert(monitor.newChild(10), replaces.size());
                for (Map.Entry<WorkspaceUpdateRequest, List<IComponentHandle>> entry : replaces.entrySet()) {
                    WorkspaceUpdateRequest acceptRequest = entry.getKey();
                    acceptRequest.excludeComponentOps(entry.getValue(), iterProgress.newChild(1));
                }
                return;
            } else {
                throw new FileSystemException(Messages.WorkspaceUpdateOperation_1);
            }
        }

    }

    /**
     * Fills the three output collections. workspacesToLock receives the context of any workspace
     * whose requests add, delete or create components. configurationsAffected receives each
     * request's configurations. cfaLockRequests receives one copy-file-area lock request covering
     * those configurations plus the added components.
     */
    private void getAffectedConfigurations(Set<IContextHandle> workspacesToLock, Set<ConfigurationFacade> configurationsAffected, List<ICopyFileAreaLockRequest> cfaLockRequests, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 10 + acceptRequests.size());

        Set<ConfigurationFacade> configurationsNoBackup = new HashSet<ConfigurationFacade>();

        // Must run before the loop, because it appends the flat requests produced from
        // hierarchical and removal requests to acceptRequests; their configurations are then
        // counted and locked like any other.
        processHierarchicalRequests(configurationsNoBackup, progress.newChild(10));

        Set<ConfigurationFacade> cfaConfigurationsAffected = new HashSet<ConfigurationFacade>();

        for (List<WorkspaceUpdateRequest> requests : acceptRequests.values()) {
            SubMonitor outerLoopProgress = progress.newChild(1).setWorkRemaining(requests.size());
            IWorkspaceConnection workspace = null;
            for (WorkspaceUpdateRequest acceptRequest : requests) {
                SubMonitor innerLoopProgress = outerLoopProgress.newChild(1).setWorkRemaining(3);

                workspace = acceptRequest.getWorkspace();

                configurationsAffected
                        .addAll(acceptRequest.getAffectedConfigurations(innerLoopProgress.newChild(1)));

                Collection<IFlowNodeConnection.IComponentOp> componentOps = acceptRequest.getComponentOperations(innerLoopProgress.newChild(1));
                for (IFlowNodeConnection.IComponentOp componentOp: componentOps) {
                    if (componentOp instanceof IFlowNodeConnection.IComponentAdditionOp) {
                        // One addition or deletion is enough to need the context lock, so the scan
                        // stops at the first one.
                        workspacesToLock.add(workspace.getContextHandle());
                        break;
                    }
                    else if (componentOp instanceof IFlowNodeConnection.IComponentDeletionOp) {
                        workspacesToLock.add(workspace.getContextHandle());
                        break;
                    }
                }
                innerLoopProgress.done();

                // Configurations of added components are not yet part of the workspace, so they
                // are added to the copy-file-area lock set separately.
                for (IFlowNodeConnection.IComponentOp componentOp: componentOps) {
                    if (componentOp instanceof IFlowNodeConnection.IComponentAdditionOp) {
                        cfaConfigurationsAffected.add(new ConfigurationFacade(workspace, componentOp.getComponent()));
                    }
                }

                if (!acceptRequest.getNewComponentNames().isEmpty())
                    workspacesToLock.add(workspace.getContextHandle());
            }
        }

        if (configurationsNoBackup != null && !configurationsNoBackup.isEmpty()) {
            progress.setWorkRemaining(10);
            // Handler answer 0 continues, 1 cancels, and any other value records a problem without
            // throwing, so the caller still gets its locks but doAccept later stops at the
            // recorded problem.
            int instructions = problemHandler.noBackupBaselineForComponent(configurationsNoBackup, progress.newChild(10));

            if (instructions != 0) {
                if (instructions == 1) {
                    throw new OperationCanceledException();
                } else {
                    handleProblem(new FileSystemException(Messages.WorkspaceUpdateOperation_12));
                }
            }

        }

        // The lock request also covers the configurations affected that were passed in
        cfaConfigurationsAffected.addAll(configurationsAffected);
        // One lock request covers every configuration gathered across all workspaces.
        ICopyFileAreaLockRequest lockRequest = ICopyFileAreaManager.instance.lockRequestFactory().getLockRequest(cfaConfigurationsAffected, true);
        cfaLockRequests.add(lockRequest);
    }

    /**
     * Three phases. Flat requests from baselines or replaced components are checked for
     * subcomponents in the target, which means those components have no backup baseline. Each
     * workspace's hierarchical requests are expanded through performHierarchialReplace. Removal
     * roots are expanded into their hierarchy and recorded as flat removal requests.
     */
    private void processHierarchicalRequests(
            Set<ConfigurationFacade> configurationsNoBackup, IProgressMonitor monitor) throws TeamRepositoryException {
        // get workspace hierarchy
        for (Map.Entry<IWorkspaceConnection, List<WorkspaceUpdateRequest>> entry : acceptRequests.entrySet()) {
            // The target workspace's hierarchy gives the parent-to-children map used to see
            // whether a replaced component currently has subcomponents.
            IWorkspaceConnection workspace = entry.getKey();
            IComponentHierarchyResult result = workspace.getComponentHierarchy(null);
            Map<UUID, Collection<IComponentHandle>> subcomponentStructure = result.getParentToChildrenMap();
            for (WorkspaceUpdateRequest request : entry.getValue()) {
                IBaselineConnection sourceBaseline = request.getSourceBaseline();
                if (sourceBaseline != null) {
                    IComponentHandle componentHandle = sourceBaseline.getComponent();
                    Collection<IComponentHandle> subcomponents = subcomponentStructure
                            .get(componentHandle.getItemId());
                    if (subcomponents != null && !subcomponents.isEmpty()) {
                        configurationsNoBackup.add(new ConfigurationFacade(workspace, componentHandle));
                    }
                }
                else {
                    for (IComponentHandle handle : request.getReplacedComponents()) {
                        Collection<IComponentHandle> subcomponents = subcomponentStructure
                                .get(handle.getItemId());
                        if (subcomponents != null && !subcomponents.isEmpty()) {
                            configurationsNoBackup.add(new ConfigurationFacade(workspace, handle));
                        }
                    }
                }
            }
        }
        // One tick per workspace with hierarchical requests and one per workspace with removal
        // requests.
        SubMonitor progress = SubMonitor.convert(monitor, hierarchicalRequests.size() + removeComponentRequests.size());
        for (Map.Entry<IWorkspaceConnection, List<HierarchicalRequest>> entry : hierarchicalRequests.entrySet()) {
            List<HierarchicalRequest> requests = entry.getValue();
            List<IBaselineConnection> baselines = new ArrayList<IBaselineConnection>();
            Map<UUID, Map<UUID, IComponentHandle>> components = new HashMap<UUID, Map<UUID, IComponentHandle>>();
            Map<UUID, IWorkspaceConnection> sourceWorkspaces = new HashMap<UUID, IWorkspaceConnection>();
            Map<UUID, IWorkspaceHandle> operationSources = new HashMap<UUID, IWorkspaceHandle>();
            boolean fromBaselines = false;
            boolean fromWorkspaces = false;
            // Starts as REPLACE, so a baseline-only set keeps it. For workspace seeds the type of
            // the last request wins: an ADDITION followed by a REPLACE for the same target gives
            // REPLACE.
            int requestType = HierarchicalRequest.REPLACE;
            for (HierarchicalRequest request : requests) {
                switch (request.getSeedType()) {

                case HierarchicalRequest.BASELINE:
                    baselines.add(request.getBaselineConnection());
                    if (request.getOperationSource() != null) {
                        operationSources.put(request.getBaselineConnection().getBaseline().getItemId(), request.getOperationSource());
                    }
                    fromBaselines = true;
                    break;

                case HierarchicalRequest.WORKSPACE:
                    fromWorkspaces = true;
                    requestType = request.getType();
                    // Components are merged per resolved source workspace id, and the first
                    // connection seen for that id is the one used later.
                    UUID key = request.getWorkspaceConnection().getResolvedWorkspace().getItemId();
                    Map<UUID, IComponentHandle> sourceWorkspaceComponents = components.get(key);
                    if (sourceWorkspaceComponents == null) {
                        sourceWorkspaceComponents = new HashMap<UUID, IComponentHandle>();
                        components.put(key, sourceWorkspaceComponents);
                    }
                    sourceWorkspaceComponents.putAll(request.getComponents());
                    if (!sourceWorkspaces.containsKey(key)) {
                        sourceWorkspaces.put(key, request.getWorkspaceConnection());
                    }
                    break;

                }
            }
            // Baseline seeds and workspace seeds for the same target cannot be combined in one
            // run; the mix is rejected with an IllegalStateException.
            if (fromBaselines && fromWorkspaces) {
                throw new IllegalStateException("Cannot replace from baselines and workspaces at the same time"); //$NON-NLS-1$
            }
            IWorkspaceConnection workspace = entry.getKey();
            performHierarchialReplace(configurationsNoBackup, workspace, baselines,
                    components, sourceWorkspaces, operationSources, requestType, progress.newChild(1));
        }

        for (final Map.Entry<IWorkspaceConnection, Set<HierarchicalRemoveRequest>> entry : removeComponentRequests.entrySet()) {
            // Roots requested for removal in this workspace only
            Map<UUID, IComponentHandle> roots = new HashMap<UUID, IComponentHandle>();
            // Roots are keyed by component item id, so the same component requested twice is
            // removed once.
            for (final HierarchicalRemoveRequest request : entry.getValue()) {
                roots.put(request.getComponent().getItemId(), request.getComponent());
            }
            if (!roots.isEmpty()) {

                final IWorkspaceConnection workspace = entry.getKey();
                List<IComponentHandle> componentsInWorkspace = workspace.getComponents();
                // Only hierarchy members present in this workspace are fetched and removed.
                Set<UUID> componentIdsInWorkspace = componentsInWorkspace.stream().map(IItemHandle::getItemId).collect(Collectors.toSet());
                IComponentHierarchyResult result = workspace.getComponentHierarchy(null);
                Map<UUID, Collection<IComponentHandle>> subcomponentStructure = result.getParentToChildrenMap();
                // A root with subcomponents in this workspace is reported as having no backup
                // baseline.
                for (IComponentHandle handle : roots.values()) {
                    Collection<IComponentHandle> subcomponents = subcomponentStructure
                            .get(handle.getItemId());
                    if (subcomponents != null && !subcomponents.isEmpty()) {
                        configurationsNoBackup.add(new ConfigurationFacade(workspace, handle));
                    }
                }

                // get all components that need to be removed
                Collection<UUID> toRemove = SubcomponentCommonUtils.determineUniqueHierarchy(roots.keySet(),
                        subcomponentStructure);

                IItemManager itemManager = workspace.teamRepository().itemManager();
                List<IComponentHandle> toFetch = new ArrayList<IComponentHandle>();

                // Only fetch the components that are in the workspace
                for (UUID id : toRemove) {
                    // Handles are rebuilt from ids with no state, enough for the fetch below.
                    if (componentIdsInWorkspace.contains(id)) {
                        toFetch.add((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(id, null));
                    }
                }

                // The permission-aware fetch returns only readable items, and only retrieved
                // components are removed, so unreadable members of the hierarchy are skipped
                // without error.
                IFetchResult fetchResult = itemManager.fetchCompleteItemsPermissionAware(
                        toFetch, 0, progress.newChild(1));

                List<IComponentHandle> componentsToRemove = NewCollection.arrayList();
                for (Object retrievedItem : fetchResult.getRetrievedItems()) {
                    if (retrievedItem instanceof IComponent) {
                        IComponent component = (IComponent) retrievedItem;
                        componentsToRemove.add(component);
                    }
                }

                // Each removal goes into the first non-change-set request for the workspace, or
                // into a new removal request when there is none.
                for (IComponentHandle componentHandle : componentsToRemove) {
                    List<WorkspaceUpdateRequest> existingRequests = acceptRequests.get(workspace);
                    WorkspaceUpdateRequest existingRequest = null;

                    if (existingRequests == null) {
                        existingRequests = new ArrayList<WorkspaceUpdateRequest>();
                        acceptRequests.put(workspace, existingRequests);
                    }

                    for (WorkspaceUpdateRequest request : existingRequests) {
                        if (!request.isChangeSetContext()) {
                            existingRequest = request;
                            break;
                        }
                    }

                    if (existingRequest != null) {
                        existingRequest.removeComponent(componentHandle);
                    } else {
                        WorkspaceUpdateRequest request = new WorkspaceUpdateRequest(workspace, componentHandle);
                        existingRequests.add(request);
                    }
                }
            }
        }
        // Completes the monitor even when some workspaces had no roots and never consumed their
        // tick.
        progress.done();
    }

    /**
     * Expands one target workspace's hierarchical requests into flat replace calls. It collects
     * the selected components, their subcomponents and a local parent-to-children structure,
     * checks whether any of them would sit in more than one hierarchy, and finally issues replace
     * calls for the whole hierarchy or, if the handler asks for it, only for the seeds.
     */
    private void performHierarchialReplace(
            Set<ConfigurationFacade> configurationsNoBackup,
            IWorkspaceConnection workspace,
            Collection<IBaselineConnection> sourceBaselines,
            Map<UUID, Map<UUID, IComponentHandle>> sourceComponents,
            Map<UUID, IWorkspaceConnection> sourceWorkspaces,
            Map<UUID, IWorkspaceHandle> operationSources,
            int requestType, IProgressMonitor monitor) throws TeamRepositoryException {
        // 100 ticks per seed baseline when there are baselines, otherwise 100 per source
        // workspace, plus 10 for the multi-hierarchy check. Two baselines give 210 ticks, each
        // split 20 + 30 + 50.
        SubMonitor progress = SubMonitor.convert(monitor, (sourceBaselines
                .isEmpty() ? 100 * sourceWorkspaces.size()
                : 100 * sourceBaselines.size()) + 10);
        // examine workspace hierarchies
        IComponentHierarchyResult hierarchy = workspace.getComponentHierarchy(null);
        // Parent-to-children map of the target workspace as it is now, used both for no-backup
        // checks and for the multi-hierarchy check.
        Map<UUID, Collection<IComponentHandle>> subcomponentStructure = hierarchy.getParentToChildrenMap();

        // Components chosen directly by the caller: seed baseline components or the selected
        // source components.
        Map<UUID, IComponentHandle> allSelectedComponents = new HashMap<UUID, IComponentHandle>();
        // Parent-to-children structure of the incoming hierarchy, built from sub-baselines or from
        // the visited source hierarchy.
        Map<UUID, Collection<IComponentHandle>> localStructure = new HashMap<UUID, Collection<IComponentHandle>>();
        // Every incoming subcomponent, with the selected components removed again so each
        // component is checked in only one of the two roles.
        Map<UUID, IComponentHandle> allSubcomponents = new HashMap<UUID, IComponentHandle>();
        // Seed baselines plus every sub-baseline connection; all of them are replaced unless flat
        // replace is chosen.
        Collection<IBaselineConnection> allConnections = new ArrayList<IBaselineConnection>();
        // The component list later passed to the flat workspace replace calls.
        Map<UUID, IComponentHandle> allComponents = new HashMap<UUID, IComponentHandle>();
        if (!sourceBaselines.isEmpty()) {
            // REPLACE by baselines
            for (IBaselineConnection sourceBaseline : sourceBaselines) {
                IComponentHandle componentHandle = sourceBaseline.getComponent();
                allSelectedComponents.put(componentHandle.getItemId(), componentHandle);
                // The baseline hierarchy gives the sub-baseline structure and a flattened map of
                // every baseline in it.
                IBaselineHierarchyResult baselineHierarchy = sourceBaseline.getBaselineHierarchy(progress.newChild(20));
                Map<UUID, Collection<IBaselineHandle>> subBaselinesStructure = baselineHierarchy.getParentToChildrenMap();
                Map<UUID, IBaselineHandle> flattenedBaselines = baselineHierarchy.getFlattenedElementsMap();

                List<IBaselineHandle> baselineHandles = new ArrayList<IBaselineHandle>(flattenedBaselines.values());
                IFetchResult result = sourceBaseline.teamRepository().itemManager()
                        .fetchCompleteItemsPermissionAware(baselineHandles, 0, progress.newChild(30));

                // Every baseline in the hierarchy must be readable; a single missing one aborts
                // with an exception.
                if (result.hasMissingItems()) {
                    throw new TeamRepositoryException(Messages.InaccessibleBaselinesInHierarchy);
                }

                List<IBaseline> baselines = result.getRetrievedItems();
                Map<UUID, IBaseline> baselineMap = new HashMap<UUID, IBaseline>();
                for (IBaseline baseline : baselines) {
                    baselineMap.put(baseline.getItemId(), baseline);
                }
                allConnections.add(sourceBaseline);
                IWorkspaceManager workspaceManager = SCMPlatform
                        .getWorkspaceManager(sourceBaseline.teamRepository());
                // One tick per parent baseline, subdivided per child connection.
                SubMonitor loopPropress = progress.newChild(50).setWorkRemaining(subBaselinesStructure.size());
                for (Map.Entry<UUID, Collection<IBaselineHandle>> entry : subBaselinesStructure
                        .entrySet()) {
                    // Parents are resolved through the fetched map; a parent absent from it
                    // contributes no local structure.
                    IBaseline iBaseline = baselineMap.get(entry.getKey());
                    if (iBaseline != null) {
                        List<IComponentHandle> components = new ArrayList<IComponentHandle>();
                        SubMonitor innerLoopPropress = loopPropress.newChild(1).setWorkRemaining(entry
                                .getValue().size());
                        for (IBaselineHandle handle : entry.getValue()) {
                            IBaselineConnection baselineConnection = workspaceManager
                                    .getBaselineConnection(handle, innerLoopPropress.newChild(1));
                            allConnections.add(baselineConnection);
                            IBaseline localBaseline = baselineMap.get(handle.getItemId());
                            if (localBaseline != null) {
                                IComponentHandle component = localBaseline.getComponent();
                                components.add(component);
                                allSubcomponents.put(component.getItemId(), component);
                            }
                        }
                        localStructure.put(iBaseline.getComponent().getItemId(), components);
                    }
                }
                // The seed component is removed so it is checked only as a selected component, not
                // also as a subcomponent.
                allSubcomponents.remove(componentHandle.getItemId());
                Collection<IComponentHandle> subcomponents = subcomponentStructure
                        .get(componentHandle.getItemId());
                if (subcomponents != null && !subcomponents.isEmpty()) {
                    configurationsNoBackup.add(new ConfigurationFacade(workspace, componentHandle));
                }
            }
        }
        else {
            // ADD and REPLACE with multiple workspaces is handled in a single
            // replace operation
            // But not with multiple hierarchies
            for (Map.Entry<UUID, IWorkspaceConnection> entry : sourceWorkspaces.entrySet()) {
                // The selected components of this source, as merged per resolved workspace id in
                // processHierarchicalRequests.
                Map<UUID, IComponentHandle> components = sourceComponents.get(entry.getKey());
                final IWorkspaceConnection seedWorkspaceConnection = entry.getValue();
                allSelectedComponents.putAll(components);
                // For a replace, the selected components are always part of the final replace
                // list; for an addition, only visited nodes found in the seed workspace are.
                if (requestType == HierarchicalRequest.REPLACE) {
                    allComponents.putAll(components);
                }

                // Collect the components in the seed workspace
                Set<UUID> componentsInSeedWorkspace = new HashSet<>();
                // Membership in the seed workspace decides below whether a visited component can
                // be replaced directly or must be fetched first.
                for (IComponentHandle workspaceComponent : seedWorkspaceConnection.getComponents()) {
                    componentsInSeedWorkspace.add(workspaceComponent.getItemId());
                }

                // Ids already in the target workspace, used to skip nodes for additions and for
                // no-backup checks.
                Set<UUID> componentsInWorkspace = new HashSet<UUID>();
                for (IComponentHandle workspaceComponent : workspace.getComponents()) {
                    componentsInWorkspace.add(workspaceComponent.getItemId());
                }

                // Selected components that have subcomponents in the workspace have no backup baseline
                for (IComponentHandle componentHandle : components.values()) {
                    Collection<IComponentHandle> subcomponents = subcomponentStructure
                            .get(componentHandle.getItemId());
                    if (subcomponents != null && !subcomponents.isEmpty()) {
                        configurationsNoBackup.add(new ConfigurationFacade(workspace, componentHandle));
                    }
                }

                // Get the hierarchy, we will be asking for the missing subcomponents
                IComponentHierarchyResult incomingHierarchy = seedWorkspaceConnection.getComponentHierarchy(components.values());
                final List<IComponentHandle> componentsNotInSeedWorkspace = new ArrayList<IComponentHandle>();
                // The visitor records each visited node's children into localStructure and every
                // visited component into allSubcomponents, and sorts it into allComponents or into
                // the to-fetch list.
                SubcomponentCommonUtils.visitHierarchy(incomingHierarchy, new SubcomponentCommonUtils.IHierarchyVisitor() {
                    @Override
                    public boolean visit(IHierarchyNode node) {
                        IComponentHandle componentHandle = node.getComponentHandle();
                        UUID id = componentHandle.getItemId();

                        // For an addition, a component already in the target is neither recorded
                        // nor added, and the visitor returns false for it.
                        if (requestType == HierarchicalRequest.ADDITION && componentsInWorkspace.contains(id)) {
                            return false;
                        }

                        // only need to consider the subcomponents of the selected components since others will be
                        // subject to the same rules
                        Collection<IComponentHandle> collection = localStructure.get(id);
                        // Children of one parent collect into a single list even when the parent
                        // is visited more than once.
                        if (collection == null) {
                            collection = new ArrayList<IComponentHandle>();
                            localStructure.put(id, collection);
                        }
                        Collection<IComponentHierarchyNode> children = node.getChildren();
                        for (IComponentHierarchyNode hierarchyNode : children) {
                            collection.add(hierarchyNode.getComponentHandle());
                        }
                        // if any of the selected components are already in
                        // the workspace it may not be in more than one hierarchy
                        allSubcomponents.put(id, componentHandle);
                        // A visited component already in the target with subcomponents there gets
                        // no backup baseline either.
                        if (componentsInWorkspace.contains(componentHandle.getItemId())) {
                            Collection<IComponentHandle> subcomponents = subcomponentStructure.get(componentHandle.getItemId());
                            if (subcomponents != null && !subcomponents.isEmpty()) {
                                configurationsNoBackup.add(new ConfigurationFacade(workspace, componentHandle));
                            }
                        }

                        // Some components might not be resolvable yet. Keep track of those.
                        if (componentsInSeedWorkspace.contains(id)) {
                            // Components present in the seed workspace go straight into the
                            // replace list; others are only collected and checked below, and are
                            // not added to allComponents.
                            allComponents.put(id, componentHandle);
                        } else {
                            componentsNotInSeedWorkspace.add(componentHandle);
                        }

                        return true;
                    }
                });

                // 100 ticks per source: 50 for the fetch and 50 for a possible prompt.
                SubMonitor conditionalBlockProgress = progress.newChild(100).setWorkRemaining(100);
                if (!componentsNotInSeedWorkspace.isEmpty()) {
                    // Fetch the ids of the components that we cannot resolve normally
                    IFetchResult result = seedWorkspaceConnection.teamRepository().itemManager()
                            .fetchCompleteItemsPermissionAware(componentsNotInSeedWorkspace, 1, conditionalBlockProgress.newChild(50));

                    Set<ConfigurationFacade> inaccessibleSubcomponentsNotInSeedWorkspace = new HashSet<>();
                    // Missing items are split. Components the seed workspace lists as unreadable
                    // abort at once with an exception naming the component's UUID. The others are
                    // gathered for one prompt.
                    if (result.hasMissingItems()) {
                        // separate the missing components that are not marked unreadable in the seed workspace
                        Set<UUID> unreadableComponents = new HashSet<>();
                        for (IComponentHandle handle : seedWorkspaceConnection.getUnreadableComponents()) {
                            unreadableComponents.add(handle.getItemId());
                        }

                        for (Object o : result.getMissingItems()) {
                            if (o instanceof IComponentHandle) {
                                IComponentHandle componentHandle = (IComponentHandle) o;
                                if (!unreadableComponents.contains(componentHandle.getItemId())) {
                                    inaccessibleSubcomponentsNotInSeedWorkspace.add(new ConfigurationFacade(seedWorkspaceConnection,
                                            componentHandle));
                                } else {
                                    String uuid = componentHandle.getItemId().getUuidValue();
                                    // The message differs only in naming a stream or a workspace
                                    // as the seed.
                                    if (seedWorkspaceConnection.isStream()) {
                                        throw new TeamRepositoryException(
                                                NLS.bind(Messages.InaccessibleSubcomponentInStream, uuid));
                                    }
                                    throw new TeamRepositoryException(
                                            NLS.bind(Messages.InaccessibleSubcomponentInWorkspace, uuid));
                                }
                            }
                        }
                    }
                    conditionalBlockProgress.setWorkRemaining(50);
                    // Handler answer 0 continues, 1 cancels, and any other value records a problem
                    // worded for a stream or a workspace seed.
                    if (!inaccessibleSubcomponentsNotInSeedWorkspace.isEmpty()) {
                        int instructions = problemHandler
                                .inaccessibleComponentsNotInSeedWorkspace(
                                inaccessibleSubcomponentsNotInSeedWorkspace,
                                conditionalBlockProgress.newChild(50));
                        if (instructions != 0) {
                            if (instructions == 1) {
                                throw new OperationCanceledException();
                            }
                            if (seedWorkspaceConnection.isStream()) {
                                handleProblem(new FileSystemException(
                                        Messages.InaccessibleSubcomponentsNotInStream));
                            } else {
                                handleProblem(new FileSystemException(
                                        Messages.InaccessibleSubcomponentsNotInWorkspace));
                            }
                        }
                    }
                }
                conditionalBlockProgress.done();
                // Selected ids are removed from the subcomponent map after each source, so a
                // component selected by any source so far is checked only as a selected component.
                for (UUID key : allSelectedComponents.keySet()) {
                    allSubcomponents.remove(key);
                }
            }
        }
        progress.setWorkRemaining(10);
        // The utility is given both the target's current structure and the incoming structure to
        // find components that would belong to more than one hierarchy.
        Collection<IComponentHandle> selectedComponentsInMultiHierarchies = SubcomponentCommonUtils
                .inMultipleHierarchies(allSelectedComponents, subcomponentStructure, localStructure);
        Collection<IComponentHandle> subComponentsInMultiHierarchies = SubcomponentCommonUtils
                .inMultipleHierarchies(allSubcomponents, subcomponentStructure, localStructure);
        boolean flatReplace = false;
        // With no overlap nothing is asked, and flatReplace stays false, so the whole hierarchy is
        // replaced.
        if (selectedComponentsInMultiHierarchies.isEmpty()
                && subComponentsInMultiHierarchies.isEmpty()) {
            progress.done();
        }
        else {
            // TODO need to check for unchanged, conflicting, and add all result statuses
            int instructions = problemHandler.componentInMultipleHierarchies(workspace,
                    selectedComponentsInMultiHierarchies, subComponentsInMultiHierarchies,
                    progress.newChild(10));
            // Handler answer 0 continues with the full hierarchy, 1 cancels, 3 switches to
            // replacing only the seeds, and any other value records a problem; the replace calls
            // below are still issued after a recorded problem.
            if (instructions != 0) {
                if (instructions == 1) {
                    throw new OperationCanceledException();
                } else if (instructions == 3) {
                    flatReplace = true;
                } else {
                    handleProblem(new FileSystemException(Messages.WorkspaceUpdateOperation_11));
                }
            }
        }
        if (!sourceBaselines.isEmpty()) {

            // Flat replace uses only the seed baselines; otherwise every sub-baseline connection
            // gathered above is replaced too, each with the operation source recorded for its
            // seed, or null.
            Collection<IBaselineConnection> baselines = flatReplace ? sourceBaselines : allConnections;
            for (IBaselineConnection sourceBaseline : baselines) {
                replace(workspace, sourceBaseline,
                        operationSources.get(sourceBaseline.getBaseline().getItemId()));
            }
        }
        else {
            // Without flat replace every source workspace gets the same combined list. With
            // sources A and B selecting c1 and c2 in a replace, both calls receive c1, c2 and the
            // subcomponents found in the seeds.
            List<IComponentHandle> fullComponentList = new ArrayList<IComponentHandle>(
                    allComponents.values());
            for (Map.Entry<UUID, IWorkspaceConnection> entry : sourceWorkspaces
                    .entrySet()) {
                List<IComponentHandle> components = fullComponentList;
                // Flat replace narrows each source's call to the components selected from that
                // source.
                if (flatReplace) {
                    components = new ArrayList<IComponentHandle>(sourceComponents.get(entry.getKey()).values());
                }
                replace(workspace, entry.getValue(), components);
            }
        }
    }

    /**
     * Finds affected configurations that are not loaded in any sandbox and asks the handler about
     * them. Answer 0 continues, 1 cancels, and any other value fails. Example: affected A and B
     * with only A loaded prompts for B.
     */
    private void disconnectedComponents(Set<ConfigurationFacade> configurationsAffected, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);

        Set<ConfigurationFacade> configurations = new HashSet<ConfigurationFacade>(configurationsAffected);

        // The inherited lookup maps each sandbox to the affected configurations loaded in it;
        // whatever is left after removing those is disconnected.
        Map<ISandbox, Set<ConfigurationFacade>> areasAffected = getCopyFileAreasAffected(
                configurationsAffected, monitor.newChild(10));

        for (Set<ConfigurationFacade> configurationsLoaded : areasAffected.values()) {
            configurations.removeAll(configurationsLoaded);
        }

        if (!configurations.isEmpty()) {
            int reaction = problemHandler
                    .disconnectedComponents(configurations);
            if (reaction == 1) {
                throw new OperationCanceledException();
            } else if (reaction != 0) {
                throw new FileSystemException(Messages.WorkspaceUpdateOperation_2);
            }
        }

    }


    /**
     * Checks each target workspace's requests against each other: component operations may not
     * come from more than one source repository, and a component may be touched by two requests
     * only when the later one is a change-set request.
     */
    private void validateRequests(IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 10 * acceptRequests.size());
        for (List<WorkspaceUpdateRequest> requests : acceptRequests.values()) {
            SubMonitor iterProgress = monitor.newChild(10).setWorkRemaining(requests.size() * 10);
            // Both sets are per target workspace, so the same component may appear in requests for
            // different workspaces.
            Set<ITeamRepository> repositoriesAffected = new HashSet<ITeamRepository>();
            Collection<UUID> componentsAffected = new HashSet<UUID>();
            for (WorkspaceUpdateRequest request : requests) {

                ITeamRepository sourceRepository = request.getSourceRepository();
                repositoriesAffected.add(sourceRepository);

                Set<UUID> componentIds = new HashSet<UUID>();
                Collection<ConfigurationFacade> configurations = request.getAffectedConfigurations(iterProgress.newChild(1));
                for (ConfigurationFacade configuration : configurations) {
                    componentIds.add(configuration.getComponentHandle().getItemId());
                }

                Collection<? extends IFlowNodeConnection.IComponentOp> componentOps = request.getComponentOperations(iterProgress.newChild(1));

                for (IFlowNodeConnection.IComponentOp op: componentOps) {
                    componentIds.add(op.getComponent().getItemId());
                    // The repository check only fires while a request has component operations. If
                    // request one comes from repository R1 and request two from R2 with one
                    // operation, the set holds 2 and the run fails.
                    if (repositoriesAffected.size() > 1) {
                        throw new FileSystemException(Messages.WorkspaceUpdateOperation_8);
                    }
                }

                for (UUID id: componentIds) {
                    // add returns false for an id already claimed by an earlier request of this
                    // workspace.
                    if (!componentsAffected.add(id)) {
                        if (!request.isChangeSetContext()) {
                            // The component is fetched only to put its name in the error message.
                            IComponent component = (IComponent) request.getWorkspace().teamRepository()
                                    .itemManager().fetchCompleteItem(IComponent.ITEM_TYPE.createItemHandle(id, null),
                                            0, iterProgress.newChild(1));
                            throw new FileSystemException(NLS.bind(Messages.WorkspaceUpdateOperation_4, component.getName(), request.getWorkspace().getResolvedWorkspace().getName()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts or resumes one request's change sets and baselines in a loop of at most ten passes.
     * Each failure is passed to a handler that may narrow the list, set extra flags and ask for a
     * retry, or record a problem, which ends the loop. Progress is 10 + 16 × 10 = 170 ticks.
     */
    private void performAcceptRequest(WorkspaceUpdateRequest acceptRequest, Map<IWorkspaceConnection, List<IUpdateReport>> updateReports, List<IChangeSetHandle> resumedChangeSetsList, IProgressMonitor progress) throws TeamRepositoryException {
        // The post-decrement test lets the loop run with the values 10 down to 1, so at most ten
        // passes even if handlers keep asking to retry.
        int paranoiaCheck = 10;
        // Starts at 3, so redundant change sets are dropped from the list. After an
        // already-in-history failure during a resume, the handler's answer replaces it. An answer
        // of 0 keeps such change sets in the list and adds 0x80 to later resume calls.
        int clearSuspendedChangeSetsAlreadyInHistoryFlag = 3;

        SubMonitor monitor = SubMonitor.convert(progress, 10 + 16 * paranoiaCheck);

        // Copies, so removing accepted or rejected entries never changes the request itself.
        List<IChangeSetHandle> changeSetsToAccept = new ArrayList<IChangeSetHandle>(acceptRequest.getChangeSets(monitor.newChild(1)));
        List<IBaselineHandle> baselinesToAccept = new ArrayList<IBaselineHandle>(acceptRequest.getBaselines(monitor.newChild(1)));

        if (!changeSetsToAccept.isEmpty() || !baselinesToAccept.isEmpty()) {

            boolean retryAccept = true;
            // The first stale-data failure may trigger a recompute and a retry; the second is
            // reported as a problem.
            int staleDataRetries = 0;

            int flagsForAccept = acceptFlags;

            IWorkspaceConnection workspaceConnection = acceptRequest.getWorkspace();

            // Read once before the loop, so RESUME or accept is decided from the suspended state
            // at the start of this request.
            List<IChangeSetHandle> suspendedChangeSets = workspaceConnection.suspendedChangeSets();
            Map<UUID, IChangeSetHandle> suspendedMap = itemHandleListToMap(suspendedChangeSets);

            while (retryAccept && !problemsEncountered && paranoiaCheck-- > 0) {
                checkCancelled(monitor);
                // Each pass retries only if some handler sets this back to true.
                retryAccept = false;

                AcceptAction action = AcceptAction.UNSPECIFIED;

                try {

                    // Change-set-only requests go through the batching path; any baselines, or a
                    // workspace source, take the single combined accept below.
                    if (acceptRequest.isChangeSetContext() && baselinesToAccept.isEmpty()) {
                        // Accept and resume change sets in batches of the same action
                        while (!changeSetsToAccept.isEmpty()) {
                            // The first remaining change set decides the action, and the batch is
                            // the longest run of following change sets with the same action.
                            action = getAcceptAction(changeSetsToAccept.get(0), suspendedMap);

                            List<IChangeSetHandle> batch = batchAcceptOrResume(changeSetsToAccept, suspendedMap, action);
                            IUpdateReport updateReport = null;
                            if (action == AcceptAction.ACCEPT_CHANGE_SETS) {
                                // Plain accepts are fetched from the request's source repository.
                                updateReport = workspaceConnection.accept(flagsForAccept, batch, acceptRequest.getSourceRepository(), monitor.newChild(8));
                            } else if (action == AcceptAction.RESUME) {
                                // Only after the handler answered 0 to an already-in-history
                                // failure during a resume do later resumes carry 0x80.
                                if (clearSuspendedChangeSetsAlreadyInHistoryFlag == 0)
                                    flagsForAccept |= 0x80;
                                updateReport = workspaceConnection.resume(flagsForAccept, batch, monitor.newChild(8));
                                resumedChangeSets = true;
                                // Kept for choosing current change sets and for the later lock
                                // refresh.
                                resumedChangeSetsList.addAll(batch);
                            }
                            changes.recordChangeSets(workspaceConnection, batch, monitor.newChild(1));
                            holdUpdateReport(workspaceConnection, updateReport, updateReports);

                            // Finished batches leave the list, so a retry after a failure in a
                            // later batch resends only what is left.
                            for (IChangeSetHandle changeSetHandle : batch) {
                                changeSetsToAccept.remove(changeSetHandle);
                            }
                        }
                    } else if (changeSetsToAccept.isEmpty() && baselinesToAccept.isEmpty()) {
                        // Reached when handlers emptied both lists and asked to retry; retryAccept
                        // is already false, so the loop exits.
                        continue;
                    } else {
                        action = AcceptAction.ACCEPT_COMBINED;
                        // One server call accepts baselines and change sets together against the
                        // request's source workspace and sync report.
                        IUpdateReport updateReport = workspaceConnection.accept(flagsForAccept, acceptRequest.getSourceWorkspace(), acceptRequest.getSyncReport(monitor.newChild(1)), baselinesToAccept, changeSetsToAccept, monitor.newChild(7));
                        changes.recordChangeSets(workspaceConnection, changeSetsToAccept, monitor.newChild(1));
                        changes.recordBaselines(workspaceConnection, baselinesToAccept, monitor.newChild(1));
                        holdUpdateReport(workspaceConnection, updateReport, updateReports);
                        // TODO how would the update report be affected when the combined content in both change sets and baselines was against multiple components...
                        // For now we will only get a single update report
                        changeSetsToAccept.clear();
                        // Clearing both lists ends the loop; a retry handler never sees leftovers
                        // from a successful combined accept.
                        baselinesToAccept.clear();
                    }
                } catch (ActiveChangeSetsOverlapException e) {
                    // The overlap handler may close the workspace's active change sets in the list
                    // and retry.
                    retryAccept = handleActiveChangeSetsOverlap(acceptRequest, changeSetsToAccept, e, monitor.newChild(3));
                } catch (PatchInProgressException e) {
                    // Only the first patch-in-progress failure prompts, while bit 2 is clear.
                    // Answer 0 retries with bits 2 and 8 set, 1 cancels, and other answers record
                    // the problem. A second failure with bit 2 already set is recorded without
                    // retry.
                    if ((flagsForAccept & 2) == 0) {
                        int instructions = problemHandler.portInProgress(workspaceConnection, changeSetsToAccept);
                        switch (instructions) {
                        case 0:
                            retryAccept = true;
                            break;
                        case 1:
                            throw new OperationCanceledException();
                        default:
                            handleProblem(e);
                        }
                    } else {
                        retryAccept = false;
                    }
                    if (retryAccept) {
                        flagsForAccept |= 2;
                        flagsForAccept |= 8;
                    }
                    // If there is a problem and we haven't been able to auto-resolve handle the problem
                    if ((flagsForAccept & 2) != 0 && !retryAccept) {
                        // Reports the failure once bit 2 was set by an earlier retry and no
                        // further retry is possible.
                        handleProblem(e);
                    }
                } catch (GapException e) {
                    // The gap is handled only while bit 2 is clear; once an earlier retry set it,
                    // the gap is reported without prompting.
                    if ((flagsForAccept & 2) == 0) {

                        // Order-keeping maps keyed by item id let the code compare the change sets
                        // being accepted with those the server proposes to fill the gap.
                        LinkedHashMap<UUID, IChangeSetHandle> changeSetsWithGapUuidMap = itemHandleListToMap(changeSetsToAccept);
                        // A failed lookup yields an empty map, which leads to the plain gap
                        // prompt.
                        Map<IComponentHandle, List<IChangeSetHandle>> gapFillingComponentMap = getGapFillingChangeSets(workspaceConnection, changeSetsToAccept, monitor.newChild(1));
                        LinkedHashMap<UUID, IChangeSetHandle> gapFillingUuidMap = collapseMapOfLists(gapFillingComponentMap);

                        // The initial value is always overwritten by one of the three branches
                        // below.
                        int instructions = 2;

                        // We get a gap exception for a suspended changeset we are resuming.
                        boolean handlingSuspended = action == AcceptAction.RESUME;

                        // Does the list of changesets need expansion to repair the gap?
                        boolean setsAreSame = changeSetsWithGapUuidMap.keySet().equals(gapFillingUuidMap.keySet());

                        // When the proposed gap fillers are exactly the change sets already being
                        // accepted, the handler is not asked and the code goes straight to the
                        // answer 3 path.
                        if (setsAreSame) {
                            // Just report the problem.
                            instructions = 3;
                        } else if (gapFillingUuidMap.isEmpty()) {
                            // There is nothing to do but report the gap problem
                            instructions = problemHandler.gap(workspaceConnection, changeSetsToAccept, handlingSuspended);
                        } else {
                            instructions = problemHandler.gap(workspaceConnection, changeSetsToAccept, gapFillingComponentMap, handlingSuspended);
                        }

                        // add the changesets with gaps to make the gap fill list up to date just in case
                        // we need to use the list.
                        gapFillingUuidMap.putAll(changeSetsWithGapUuidMap);

                        // Answer 0 retries with bits 2 and 8 set and with only the original change
                        // sets, in the order they have in the merged gap map.
                        if (instructions == 0) {
                            retryAccept = true;
                            flagsForAccept |= 2;
                            flagsForAccept |= 8;
                            // The merged map holds fillers followed by originals that were not
                            // fillers; removing every key not in the original map leaves just the
                            // originals.
                            Iterator<Map.Entry<UUID, IChangeSetHandle>> iterator = gapFillingUuidMap.entrySet().iterator();

                            // Keep only the changesets that had the gap.
                            while (iterator.hasNext()) {
                                Map.Entry<UUID, IChangeSetHandle> entry = iterator.next();
                                if (!changeSetsWithGapUuidMap.containsKey(entry.getKey())) {
                                    iterator.remove();
                                }
                            }

                            changeSetsToAccept.clear();
                            changeSetsToAccept.addAll(gapFillingUuidMap.values());
                        } else if (instructions == 3) {
                            // Check if something has actually changed. If not, we can't auto-accept them
                            List<UUID> changeSetsWithGapUuidList = new ArrayList<>(changeSetsWithGapUuidMap.keySet());
                            // After putAll the gap map lists the fillers first, then originals
                            // that were not fillers, so its key order differs from the original
                            // list whenever fillers were added.
                            List<UUID> gapFillingUuidList = new ArrayList<>(gapFillingUuidMap.keySet());

                            // Example: accepting C3 with fillers C1 and C2 gives the lists [C3]
                            // and [C1, C2, C3]. They differ, so the retry accepts C1, C2 and C3
                            // with 0x10 set. When both lists are equal, nothing can be added and
                            // the gap is reported.
                            retryAccept = !changeSetsWithGapUuidList.equals(gapFillingUuidList);

                            if (retryAccept) {
                                flagsForAccept |= 0x10;
                                changeSetsToAccept.clear();
                                changeSetsToAccept.addAll(gapFillingUuidMap.values());
                            } else {
                                handleProblem(e);
                            }
                        } else {
                            // Answer 1 cancels the whole operation; any other value records the
                            // gap problem.
                            if (instructions == 1) {
                                throw new OperationCanceledException();
                            }
                            handleProblem(e);
                        }
                    } else {
                        retryAccept = false;
                    }
                    // Problem, if only skipping the changesets handle it
                    if ((flagsForAccept & 2) != 0 && !retryAccept) {
                        // Covers the case where bit 2 was already set on entry; the retry after an
                        // answer of 0 is not reported.
                        handleProblem(e);
                    }
                } catch (HistoryReorderingCausesNWayConflictException e) {
                    // The n-way handler is tried once, only for a combined accept that carries
                    // baselines, and 0x20 records that the retry was allowed. In every other case
                    // the exception escapes this method and doAccept.
                    if (action == AcceptAction.ACCEPT_COMBINED && !baselinesToAccept.isEmpty() && (flagsForAccept & 0x20) == 0) {
                        Object data = e.getData();
                        IComponentHandle ch = null;
                        if (data instanceof IComponentHandle) {
                            ch = (IComponentHandle) data;
                        }
                        // The component may arrive as the exception's data; when it does not,
                        // handleNWayConflict takes it from the first affected baseline.
                        retryAccept = handleNWayConflict(workspaceConnection, changeSetsToAccept, baselinesToAccept, ch, e, monitor);
                        if (retryAccept) {
                            flagsForAccept |= 0x20;
                        }
                    } else {
                        throw e;
                    }
                } catch (ChangeSetAlreadyInHistoryException e) {
                    if (action == AcceptAction.RESUME) {
                        // During a resume the handler's answer is kept and decides whether
                        // redundant change sets are dropped now and on later passes.
                        clearSuspendedChangeSetsAlreadyInHistoryFlag = problemHandler.changeSetAlreadyInHistoryDilemmaHandler();
                    }
                    // A retry happens when any change set was found already in history; otherwise
                    // the failure is recorded.
                    retryAccept = handleChangeSetAlreadyInHistory(acceptRequest, changeSetsToAccept, e, clearSuspendedChangeSetsAlreadyInHistoryFlag, monitor.newChild(3));
                    if (!retryAccept) {
                        handleProblem(e);
                    }
                } catch (ActiveChangeSetsException e) {
                    retryAccept = handleActiveChangeSets(acceptRequest, changeSetsToAccept, e, monitor.newChild(3));
                } catch (AcceptSuspendedChangeSetException e) {
                    // Accepting a suspended change set this way is never retried.
                    handleProblem(e);
                } catch (StaleDataException e) {
                    // The counter goes up after each stale-data failure, so handleStaleData
                    // prompts only the first time.
                    retryAccept = handleStaleData(acceptRequest, staleDataRetries, e, monitor.newChild(3));
                    staleDataRetries++;
                } catch (TeamRepositoryException e) {
                    // For any other repository failure, change sets already in history are dropped
                    // first and active ones next; only when neither helps is the failure recorded.
                    retryAccept = handleChangeSetAlreadyInHistory(acceptRequest, changeSetsToAccept, e, 3, monitor.newChild(1));
                    if (!retryAccept)
                        retryAccept = handleActiveChangeSets(acceptRequest, changeSetsToAccept, e, monitor.newChild(1));

                    if (!retryAccept) {
                        handleProblem(e);
                    }
                }
            }

            // When a retry set bit 2, the handler is told which components now have a current
            // patch, counting pending-list changes as well.
            if (!problemsEncountered && (flagsForAccept & 2) != 0) {
                handleCurrentPatches(workspaceConnection, getComponentsWithCurrentPatch(workspaceConnection, updateReports, true), monitor.newChild(1));
            }
        }
    }

    /**
     * Returns whether the caller should retry with 0x20 set. With no affected baselines the
     * original exception is rethrown. Otherwise the handler answer decides: 0 retries, 3 gives up
     * without a problem, 1 cancels, and any other value records a problem.
     */
    private boolean handleNWayConflict(IWorkspaceConnection workspaceConnection, List<IChangeSetHandle> changeSetsToAccept, List<IBaselineHandle> baselinesToAccept, IComponentHandle componentH, HistoryReorderingCausesNWayConflictException exception, SubMonitor monitor) throws TeamRepositoryException {
        // The component is fetched in full only so the handler can show it.
        IComponent component = null;
        if (componentH != null) {
            component = (IComponent) workspaceConnection.teamRepository().itemManager()
                    .fetchCompleteItem(componentH, 0, monitor.newChild(10));
        }
        List<IBaseline> affectedBaselines = getAffectedBaselines(workspaceConnection, componentH, baselinesToAccept, monitor.newChild(1));
        if (affectedBaselines.isEmpty()) {
            throw exception;
        } else if (component == null) {
            // Without a component from the exception, the first affected baseline's component is
            // used.
            componentH = affectedBaselines.get(0).getComponent();
            component = (IComponent) workspaceConnection.teamRepository().itemManager()
                    .fetchCompleteItem(componentH, 0, monitor.newChild(10));
        }
        int direction = problemHandler.nWayConflict(workspaceConnection, component, affectedBaselines, monitor.newChild(1));
        if (direction == 0) {
            // try again with the auto-resolve flag in place
            return true;
        }
        if (direction == 3) {
            return false;
        } else if (direction == 1) {
            throw new OperationCanceledException();
        } else {
            handleProblem(exception);
            return false;
        }
    }

    /**
     * With no component handle, every fetched baseline is returned; otherwise only those whose
     * component has the same item id.
     */
    private List<IBaseline> getAffectedBaselines(IWorkspaceConnection workspaceConnection, IComponentHandle ch, List<IBaselineHandle> baselinesToAccept,
            SubMonitor subMonitor) throws TeamRepositoryException {
        List<IBaseline> baselines = workspaceConnection.teamRepository().itemManager()
                .fetchCompleteItems(baselinesToAccept, 0, subMonitor);
        if (ch == null)
            return baselines;
        List<IBaseline> result = new ArrayList<IBaseline>();
        for (IBaseline bl : baselines) {
            // Entries that could not be fetched are skipped when filtering by component.
            if (bl != null) {
                if (bl.getComponent().sameItemId(ch)) {
                    result.add(bl);
                }
            }
        }
        return result;
    }

    /**
     * Returns the prefix of the list with the given action. Example: A and B suspended, then C not
     * suspended, gives [A, B] for RESUME; after those are removed, [C] follows as a plain accept.
     */
    private List<IChangeSetHandle> batchAcceptOrResume(List<IChangeSetHandle> changeSetsToAccept, Map<UUID, IChangeSetHandle> suspendedMap, AcceptAction action) {
        List<IChangeSetHandle> batch = new ArrayList<IChangeSetHandle>();
        for (int i = 0; i < changeSetsToAccept.size(); i++) {
            IChangeSetHandle changeSetHandle = changeSetsToAccept.get(i);
            AcceptAction nextAction = getAcceptAction(changeSetHandle, suspendedMap);
            if (nextAction != action)
                break;
            batch.add(changeSetHandle);
        }
        return batch;
    }

    /**
     * A change set is resumed exactly when its item id is in the workspace's suspended map;
     * otherwise it is accepted.
     */
    private AcceptAction getAcceptAction(IChangeSetHandle changeSetHandle, Map<UUID, IChangeSetHandle> suspendedMap) {
        AcceptAction result = suspendedMap.containsKey(changeSetHandle.getItemId()) ? AcceptAction.RESUME : AcceptAction.ACCEPT_CHANGE_SETS;
        return result;
    }

    /**
     * A component qualifies when one of this workspace's update reports modified it, its
     * current-port time changed (or, if requested, its pending list time), and the workspace still
     * has a current patch for it. A workspace without reports yields an empty list.
     */
    private List<IComponentHandle> getComponentsWithCurrentPatch(IWorkspaceConnection workspace,
            Map<IWorkspaceConnection, List<IUpdateReport>> updateReports, boolean includeAcceptQueueChanges) {

        List<IComponentHandle> componentsWithCurrentPatch = new ArrayList<IComponentHandle>();
        List<IUpdateReport> updateReportList = updateReports.get(workspace);
        if (updateReportList != null) {
            for (IUpdateReport ur : updateReportList) {

                for (IComponentHandle ch : ur.getModifiedComponents()) {

                    if (mayHaveCurrentPatchChange(ur, ch) || (includeAcceptQueueChanges && mayHaveAcceptQueueChange(ur, ch))) {
                        if (workspace.getCurrentPatch(ch) != null) {
                            componentsWithCurrentPatch.add(ch);
                        }
                    }
                }
            }
            return componentsWithCurrentPatch;
        }
        return componentsWithCurrentPatch;
    }

    /**
     * No summary before counts as a change because the component is new to the workspace; no
     * summary after counts as no change.
     */
    private boolean mayHaveCurrentPatchChange(IUpdateReport updateReport, IComponentHandle componentHandle) {
        IComponentStateSummary componentSummaryBefore = updateReport.getComponentSummaryBefore(componentHandle);
        IComponentStateSummary componentSummaryAfter = updateReport.getComponentSummaryAfter(componentHandle);
        if (componentSummaryBefore == null)
            return true;
        if (componentSummaryAfter == null)
            return false;

        // Compares the raw SyncTime values: 100 before and 100 after gives false, 100 before and
        // 120 after gives true.
        if (((SyncTime) componentSummaryBefore.getCurrentPortTime()).getValue() != ((SyncTime) componentSummaryAfter.getCurrentPortTime()).getValue())
            return true;
        return false;
    }

    /**
     * Same rule as mayHaveCurrentPatchChange, but compares the pending-ports list time.
     */
    private boolean mayHaveAcceptQueueChange(IUpdateReport updateReport, IComponentHandle componentHandle) {
        IComponentStateSummary componentSummaryBefore = updateReport.getComponentSummaryBefore(componentHandle);
        IComponentStateSummary componentSummaryAfter = updateReport.getComponentSummaryAfter(componentHandle);
        if (componentSummaryBefore == null)
            return true;
        if (componentSummaryAfter == null)
            return false;

        if (((SyncTime) componentSummaryBefore.getPendingPortsListTime()).getValue() != ((SyncTime) componentSummaryAfter.getPendingPortsListTime()).getValue())
            return true;
        return false;
    }

    /**
     * For each component, content changes of the current patch are auto-resolved with the
     * operation's own update-current-port handler and merger, and the operation runs only when
     * something was queued. Encoding and line-delimiter changes are handled next in every case.
     */
    private void performAutoResolveCurrentPatchContentChanges(IWorkspaceConnection workspace, List<IComponentHandle> components,
            IProgressMonitor progress) {

        for (IComponentHandle component: components) {
            UpdateCurrentPortOperation updateOperation = (UpdateCurrentPortOperation)
                IOperationFactory.instance.getUpdateCurrentPortOperation(problemHandler.getUpdateCurrentPortDilemmaHandler());
            updateOperation.setFileContentMerger(getFileContentMerger());
            updateOperation.setContext(workspace, component);
            if (updateOperation.autoResolveChanges(IContentChangeDetail.class, true)) {
                try {
                    // A failure is recorded as a problem and the loop continues with the remaining
                    // components.
                    updateOperation.run(progress);
                } catch (TeamRepositoryException e) {
                    handleProblem(e);
                }
                // The current patch content changed so we now must check for more encoding and line-delimiter changes
            }
            performPostContentChangeEncodingChanges(workspace, component, progress);
        }
    }

    /**
     * Uses the default update-current-patch handler rather than the operation's handler, and runs
     * only when encoding or line-delimiter changes were queued.
     */
    private void performPostContentChangeEncodingChanges(IWorkspaceConnection workspace, IComponentHandle component,
            IProgressMonitor progress) {
        UpdateCurrentPortOperation updateOperation = (UpdateCurrentPortOperation)
            IOperationFactory.instance.getUpdateCurrentPortOperation(UpdateCurrentPatchDilemmaHandler.getDefault_2());
        updateOperation.setFileContentMerger(getFileContentMerger());
        updateOperation.setContext(workspace, component);
        boolean hasMoreChanges = updateOperation.autoResolveChanges(IEncodingChangeDetail.class, true);
        // The OR keeps the encoding result, and the line-delimiter changes are queued even when
        // there were no encoding changes.
        hasMoreChanges |= updateOperation.autoResolveChanges(ILineDelimiterChangeDetail.class, true);
        if (hasMoreChanges) {
            try {
                updateOperation.run(progress);
            } catch (TeamRepositoryException e) {
                handleProblem(e);
            }
        }
    }

    /**
     * Only forwards the components to the handler; the return value, if any, is not used.
     */
    private void handleCurrentPatches(IWorkspaceConnection workspace, List<IComponentHandle> components,
            IProgressMonitor progress) {
        problemHandler.currentPortsPresent(workspace, components, progress);
    }

    /**
     * The first stale-data failure asks the handler. Answer 1 cancels, 0 recomputes the sync
     * report and retries, and any other value records a problem. Any later failure is recorded at
     * once.
     */
    private boolean handleStaleData(WorkspaceUpdateRequest acceptRequest, int staleDataRetries, StaleDataException exception, IProgressMonitor progress) {
        boolean retry = false;

        if (staleDataRetries > 0) {
            handleProblem(exception);
        }
        else {
            int reaction = problemHandler.staleData(acceptRequest.getWorkspace(), acceptRequest.getSourceWorkspace());

            if (reaction == 1) {
                throw new OperationCanceledException();
            }
            else if (reaction == 0) {
                try {
                    // The retry uses the recomputed report, because the combined accept reads the
                    // sync report from the request on each pass.
                    acceptRequest.recomputeSyncReport(progress);
                    retry = true;
                } catch (TeamRepositoryException e) {
                    collectStatus(FileSystemStatusUtil.getStatusFor(e));
                    handleProblem(e);
                }
            } else {
                handleProblem(exception);
            }
        }
        return retry;
    }

    /**
     * Records without throwing; callers keep going and rely on loops and later steps checking
     * problemsEncountered.
     */
    private void handleProblem(TeamRepositoryException e) {
        collectStatus(FileSystemStatusUtil.getStatusFor(e));
        this.problemsEncountered = true;
    }

    /**
     * Asks the workspace which of the change sets are already in history. With a nonzero flag they
     * are removed from the list; with 0 they stay. Either way any match sets redundantChangeSets
     * and asks for a retry.
     */
    private boolean handleChangeSetAlreadyInHistory(WorkspaceUpdateRequest acceptRequest, List<IChangeSetHandle> changeSets, TeamRepositoryException exception, int flag, IProgressMonitor progress) {
        boolean retry = false;

        SubMonitor monitor = SubMonitor.convert(progress, 2);

        try {
            List<IChangeSetHandle> changeSetsAlreadyInHistory = acceptRequest.getWorkspace()
                    .changeSetsInHistory(changeSets, monitor.newChild(2));

            if (!changeSetsAlreadyInHistory.isEmpty()) {
                Set<UUID> redundant = new HashSet<UUID>();
                for (IChangeSetHandle cs : changeSetsAlreadyInHistory) {
                    redundant.add(cs.getItemId());
                }
                for (Iterator<IChangeSetHandle> iChangeSets = changeSets.iterator(); iChangeSets.hasNext();) {
                    IChangeSetHandle cs = iChangeSets.next();
                    if (redundant.contains(cs.getItemId())) {
                        // Example: the list [A, B] with A in history gives [B] for flag 3, but
                        // stays [A, B] for flag 0, which the resume path pairs with 0x80.
                        if (flag != 0) {
                            iChangeSets.remove();
                        }
                        redundantChangeSets = true;
                        retry = true;
                    }
                }
            }

        } catch (TeamRepositoryException failure) {
            // the check failed, so report the original exception as well
            collectStatus(FileSystemStatusUtil.getStatusFor(exception));
            // If the history lookup itself fails, the original exception's status is collected
            // too, and the lookup failure is recorded as the problem.
            handleProblem(failure);
        }

        return retry;
    }

    /**
     * Finds which of the change sets are still active. For a workspace-sourced request that is the
     * source's active list; otherwise the change sets are fetched from the source repository and
     * checked one by one. Actives are removed from the list before the handler is asked.
     */
    private boolean handleActiveChangeSets(WorkspaceUpdateRequest acceptRequest, List<IChangeSetHandle> changeSetsToAccept, TeamRepositoryException exception, IProgressMonitor progress) {

        SubMonitor monitor = SubMonitor.convert(progress, 100);

        boolean retry = false;

        Set<UUID> open = new HashSet<UUID>();
        List<IChangeSetHandle> activeChangeSets = new ArrayList<IChangeSetHandle>();
        try {
            if (!acceptRequest.isChangeSetContext() && acceptRequest.getSourceWorkspace() != null) {

                List<IChangeSetHandle> active = acceptRequest.getSourceWorkspace().activeChangeSets();
                for (IChangeSetHandle changeSet : active) {
                    open.add(changeSet.getItemId());
                }
            } else {
                List<IChangeSet> fullChangeSets = acceptRequest.getSourceRepository().itemManager().fetchCompleteItems(changeSetsToAccept, 0, monitor);
                for (IChangeSet changeSet : fullChangeSets) {
                    if (changeSet != null && changeSet.isActive()) {
                        open.add(changeSet.getItemId());
                    }
                }
            }

            // Removed actives are not put back: after answer 0 the retry goes without them, and
            // after 3 the list stays reduced without a retry.
            if (!open.isEmpty()) {
                for (Iterator<IChangeSetHandle> iChangeSets = changeSetsToAccept.iterator(); iChangeSets.hasNext();) {
                    IChangeSetHandle cs = iChangeSets.next();
                    if (open.contains(cs.getItemId())) {
                        iChangeSets.remove();
                        activeChangeSets.add(cs);
                    }
                }

                if (!activeChangeSets.isEmpty()) {
                    int direction = problemHandler.activeChangeSets(acceptRequest.getWorkspace(),
                            activeChangeSets);

                    // Answer 0 retries, 3 gives up quietly, 1 cancels, and any other value records
                    // the original exception.
                    if (direction == 0) {
                        retry = true;
                    }
                    else if (direction != 3) {
                        if (direction == 1) {
                            throw new OperationCanceledException();
                        }
                        else {
                            handleProblem(exception);
                        }
                    }
                }

            }
        }
        catch (TeamRepositoryException e) {
            collectStatus(FileSystemStatusUtil.getStatusFor(exception));
            handleProblem(e);
        }
        return retry;
    }

    /**
     * Fetches the change sets to resume, picks the active ones and asks the handler. Answer 0
     * closes them in the target workspace and retries, 3 gives up quietly, 1 cancels, and other
     * answers record a problem.
     */
    private boolean handleActiveChangeSetsOverlap(WorkspaceUpdateRequest acceptRequest, List<IChangeSetHandle> toResume, ActiveChangeSetsOverlapException exception, IProgressMonitor progress) {


        SubMonitor monitor = SubMonitor.convert(progress, 100);

        boolean retry = false;

        try {
            List<IChangeSet> fullChangeSets = acceptRequest.getWorkspace().teamRepository().itemManager().fetchCompleteItems(toResume, 0, monitor.newChild(50));
            List<IChangeSet> activeChangeSets = new ArrayList<IChangeSet>();
            for (IChangeSet changeSet : fullChangeSets) {
                if (changeSet.isActive()) {
                    activeChangeSets.add(changeSet);
                }
            }
            int instructions = problemHandler.activeChangeSetsOverlap(acceptRequest.getWorkspace(), activeChangeSets);
            if (instructions == 0) {
                acceptRequest.getWorkspace().closeChangeSets(activeChangeSets, monitor.newChild(50));
                retry = true;
            } else if (instructions != 3) {
                if (instructions == 1) {
                    throw new OperationCanceledException();
                } else {
                    handleProblem(exception);
                }
            }
        }
        catch (TeamRepositoryException e) {
            collectStatus(FileSystemStatusUtil.getStatusFor(exception));
            handleProblem(e);
        }
        return retry;
    }

    /**
     * Merges the per-component lists into one order-keeping map. Order within each list is kept; a
     * change set listed twice keeps its first position and takes the later handle.
     */
    private LinkedHashMap<UUID, IChangeSetHandle> collapseMapOfLists(Map<IComponentHandle, List<IChangeSetHandle>> map) {
        LinkedHashMap<UUID, IChangeSetHandle> collapsedList = new LinkedHashMap<UUID, IChangeSetHandle>();
        for (List<IChangeSetHandle> changeSets : map.values()) {
            for (IChangeSetHandle changeSethandle : changeSets) {
                collapsedList.put(changeSethandle.getItemId(), changeSethandle);
            }
        }
        return collapsedList;
    }

    /**
     * Same order-keeping map built from a plain list; used both for the suspended lookup and for
     * gap comparisons.
     */
    private LinkedHashMap<UUID, IChangeSetHandle> itemHandleListToMap(List<IChangeSetHandle> changeSetsWithGapHandles) {
        LinkedHashMap<UUID, IChangeSetHandle> uuidMap = new LinkedHashMap<UUID, IChangeSetHandle>();

        for (IChangeSetHandle changeSetHandle : changeSetsWithGapHandles) {
            uuidMap.put(changeSetHandle.getItemId(), changeSetHandle);
        }
        return uuidMap;
    }

    /**
     * Asks the workspace which change sets would fill the gap, grouped by component. A repository
     * failure leaves the map empty rather than failing the accept.
     */
    private Map<IComponentHandle, List<IChangeSetHandle>> getGapFillingChangeSets(IWorkspaceConnection workspace, List<IChangeSetHandle> changeSetsWithGapHandles, IProgressMonitor monitor) {

        SubMonitor subMonitor = SubMonitor.convert(monitor, 1);

        Map<IComponentHandle, List<IChangeSetHandle>> gapFillingChangeSets = new HashMap<IComponentHandle, List<IChangeSetHandle>>();

        try {
            IGapFillingChangeSetsReportList reports = workspace.findChangeSetsToAcceptToFillGap(changeSetsWithGapHandles.toArray(new IChangeSetHandle[changeSetsWithGapHandles.size()]), subMonitor.newChild(1));
            for (IGapFillingChangeSetsReport report : reports.getReports()) {
                gapFillingChangeSets.put(report.getComponent(), report.getChangeSets());
            }
        } catch (TeamRepositoryException e) {
            // gapFillingChangeSets will be left empty
        }

        return gapFillingChangeSets;
    }

    /**
     * Reports are kept per workspace in the order received: the component-operation report first,
     * then one per accept or resume call.
     */
    private void holdUpdateReport(IWorkspaceConnection workspace, IUpdateReport updateReport, Map<IWorkspaceConnection, List<IUpdateReport>> updateReports) {
        List<IUpdateReport> reports = updateReports.get(workspace);
        if (reports == null) {
            reports = new ArrayList<IUpdateReport>();
            updateReports.put(workspace, reports);
        }
        reports.add(updateReport);

    }

    /**
     * Collects every component addition and deletion from non-change-set requests and asks the
     * handler once. Answer 1 cancels, 3 drops those operations from their requests and continues,
     * 0 continues, and any other value fails. With no such operations there is no prompt.
     */
    private void verifyComponentFlowing(IProgressMonitor progress) throws TeamRepositoryException {

        SubMonitor monitor = SubMonitor.convert(progress, 10 + acceptRequests.size() * 10);

        Map<WorkspaceUpdateRequest, List<IComponentHandle>> componentsFlowedForRequest = new HashMap<WorkspaceUpdateRequest, List<IComponentHandle>>();
        List<ConfigurationFacade> added = new ArrayList<ConfigurationFacade>();
        List<ConfigurationFacade> removed = new ArrayList<ConfigurationFacade>();

        for (List<WorkspaceUpdateRequest> requests: acceptRequests.values()) {
            SubMonitor iterMonitor = monitor.newChild(10).setWorkRemaining(requests.size());

            for (WorkspaceUpdateRequest acceptRequest : requests) {
                if (!acceptRequest.isChangeSetContext()) {
                    Collection<IFlowNodeConnection.IComponentOp> componentOps = acceptRequest.getComponentOperations(iterMonitor.newChild(1));
                    for (IFlowNodeConnection.IComponentOp componentOp : componentOps) {
                        if (componentOp instanceof IFlowNodeConnection.IComponentAdditionOp
                            || componentOp instanceof IFlowNodeConnection.IComponentDeletionOp) {
                            if (componentOp instanceof IFlowNodeConnection.IComponentAdditionOp) {
                                added.add(new ConfigurationFacade(acceptRequest.getWorkspace(), componentOp.getComponent()));
                            } else {
                                removed.add(new ConfigurationFacade(acceptRequest.getWorkspace(), componentOp.getComponent()));
                            }
                            // Components are remembered per request so that answer 3 can exclude
                            // exactly the operations each request contributed.
                            List<IComponentHandle> flowsForRequest = componentsFlowedForRequest.get(acceptRequest);
                            if (flowsForRequest == null) {
                                flowsForRequest = new ArrayList<IComponentHandle>();
                                componentsFlowedForRequest.put(acceptRequest, flowsForRequest);
                            }

                            flowsForRequest.add(componentOp.getComponent());
                        }
                    }
                }
            }
        }

        if (added.size() > 0 || removed.size() > 0) {
            int result = getAcceptDilemmaHandler().componentsToBeAddedOrRemoved(added, removed);

            if (result == 1) {
                throw new OperationCanceledException();
            } else if (result == 3) {
                SubMonitor iterProgress = monitor.newChild(10);
                iterProgress.setWorkRemaining(componentsFlowedForRequest.entrySet().size());
                for (Map.Entry<WorkspaceUpdateRequest, List<IComponentHandle>> entry : componentsFlowedForRequest.entrySet()) {
                    WorkspaceUpdateRequest acceptRequest = entry.getKey();
                    acceptRequest.excludeComponentOps(entry.getValue(), iterProgress.newChild(1));
                }
                return;
            } else if (result != 0) {
                throw new FileSystemException(Messages.WorkspaceUpdateOperation_0);
            }
        }
    }

    /**
     * Final so subclasses always prompt through the same handler that the rest of this class uses.
     */
    protected final WorkspaceUpdateDilemmaHandler getAcceptDilemmaHandler() {
        return problemHandler;
    }

    @Override
    public boolean changeSetsAlreadyInHistory() {
        return redundantChangeSets;
    }

    @Override
    public boolean acceptedSuspendedChangeSets() {
        return resumedChangeSets;
    }


    /**
     * Builds a resolver from the removed configurations, keyed by repository id. A configuration
     * whose repository cannot be obtained is skipped, and the resolver ignores the URI and returns
     * null for any id it does not hold.
     */
    private IRepositoryResolver getRepositoryResolver(Set<ConfigurationFacade> componentsRemoved) {
        final Map<UUID, ITeamRepository> repos = new HashMap<UUID, ITeamRepository>();
        for (ConfigurationFacade configuration : componentsRemoved) {
            ITeamRepository teamRepository = null;
            try {
                teamRepository = configuration.getTeamRepository();
            } catch (TeamRepositoryException e) {
            }
            if (teamRepository != null) {
                repos.put(configuration.getRepositoryId(), teamRepository);
            }
        }

        return new IRepositoryResolver() {
            @Override
            public ITeamRepository getRepoFor(String uri, UUID id) throws TeamRepositoryException {
                return repos.get(id);
            }
        };
    }

    /**
     * The unshare also deletes the local content of the removed configurations.
     */
    private IUnshareOperation getUnshareProjectsOperation(Set<ConfigurationFacade> componentsRemoved) {
        IUnshareOperation op = IOperationFactory.instance.getUnshareOperation(null, getRepositoryResolver(componentsRemoved));
        op.requestUnshare(componentsRemoved);
        op.setDeleteContent(true);
        return op;
    }

    /**
     * Only valid after a run started; before that there is no reporter, so it throws
     * IllegalStateException.
     */
    @Override
    public IWorkspaceUpdateReport getUpdateReport() {
        if (changes == null)
            throw new IllegalStateException();
        return changes.getReport();
    }

    /**
     * Only valid before the first run, since execute creates the reporter from this flag.
     */
    @Override
    public void setPopulateUpdateReport(boolean shouldPopulate) {
        if (changes != null)
            throw new IllegalStateException();
        this.populateUpdateReport = shouldPopulate;
    }

    /**
     * For each request, queues sandbox refreshes for component operations, for the baselines
     * accepted from the source repository and for the change sets added, using every affected
     * sandbox.
     */
    @Override
    protected void refreshLocal(IFilesystemRefresher refresher, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
        int totalReqs = 0;
        for (Map.Entry<IWorkspaceConnection, List<WorkspaceUpdateRequest>> wsConnPair : acceptRequests.entrySet()) {
            totalReqs += wsConnPair.getValue().size();
        }

        SubMonitor monitor = SubMonitor.convert(progress, totalReqs);
        for (Map.Entry<IWorkspaceConnection, List<WorkspaceUpdateRequest>> wsConnPair : acceptRequests.entrySet()) {
            for (WorkspaceUpdateRequest req : wsConnPair.getValue()) {
                Collection<IFlowNodeConnection.IComponentOp> ops = req.getComponentOperations(monitor.newChild(1));
                SubMonitor compMon = monitor.newChild(1);
                compMon.setWorkRemaining(ops.size() * 3);
                for (IFlowNodeConnection.IComponentOp op : ops) {
                    // Any operation other than an addition queues a refresh of that component in
                    // every affected sandbox; additions only advance progress.
                    if (!(op instanceof IFlowNodeConnection.IComponentAdditionOp)) {
                        SubMonitor sbMon = compMon.newChild(1);
                        sbMon.setWorkRemaining(affectedAreas.size());
                        refresher.addToRefresh(affectedAreas.keySet(), wsConnPair.getKey().getContextHandle(), op.getComponent(), compMon.newChild(1));
                    } else {
                        compMon.worked(1);
                    }
                }

                // Four ticks remain: fetching baselines, refreshing them, fetching change sets and
                // refreshing those.
                compMon.setWorkRemaining(4);

                List<IBaselineHandle> baselines = req.getBaselines(compMon.newChild(1));

                List<ConnectionFacade> baselineDescriptors = new ArrayList<ConnectionFacade>();
                for (Iterator<IBaselineHandle> baselineIterator = baselines.iterator(); baselineIterator
                        .hasNext();) {
                    IBaselineHandle baseline = baselineIterator.next();
                    ITeamRepository source = req.getSourceRepository();
                    // Each baseline is wrapped with the request's source repository so the refresh
                    // can open it.
                    ConnectionFacade baselineDescriptor = new ConnectionFacade(source, baseline);
                    baselineDescriptors.add(baselineDescriptor);

                }
                ChangeSetRefreshUtils.refreshForBaselineConnectionDescriptorChange(refresher, affectedAreas.keySet(), wsConnPair.getKey(), baselineDescriptors, compMon.newChild(1));

                List<IChangeSetHandle> cses = req.getChangeSets(compMon.newChild(1));

                // The change-set refresh runs only when the request has change sets.
                if (!cses.isEmpty()) {
                    ChangeSetRefreshUtils.refreshLocalForAddition(refresher, affectedAreas, req.getSourceRepository(), wsConnPair.getKey(), cses, compMon.newChild(1));
                }
            }
        }
    }

    @Override
    public boolean isEclipseMetadataReadFailure() {
        return isEclipseMetadataReadFailure;
    }

    @Override
    public List<String> getEclipseMetadataReadFailureMessage() {
        return eclipseReadMessages;
    }

    @Override
    public EclipseReadException getSavedEclipseReadException() {
        return savedEclipseReadException;
    }

    /**
     * Picks at most one change set per component to make current. Example: resumed A and B active
     * in X, C active in Y and D inactive in Z, with no current change sets, gives only Y mapped to
     * C. X has two candidates, Z none, and a component that already has a current change set is
     * skipped.
     */
    public static Map<IComponentHandle, IChangeSetHandle> shouldMakeResumedCurrent(IWorkspaceConnection workspaceConnection, List<IChangeSetHandle> changeSetHandles, IProgressMonitor monitor) throws TeamRepositoryException {
        Map<UUID, List<IChangeSet>> groupedByComponent = new HashMap<UUID, List<IChangeSet>>();
        Map<IComponentHandle, IChangeSetHandle> changeSetsToMakeCurrent = new HashMap<IComponentHandle, IChangeSetHandle>();
        List<IChangeSet> changeSets = workspaceConnection.teamRepository().itemManager().fetchCompleteItems(changeSetHandles, 0, monitor);
        for (IChangeSet changeSet : changeSets) {
            if (changeSet.isActive()) {
                IComponentHandle component = changeSet.getComponent();
                List<IChangeSet> gCsets = groupedByComponent.get(component.getItemId());
                if (gCsets == null) {
                    gCsets = new ArrayList<IChangeSet>();
                    groupedByComponent.put(component.getItemId(), gCsets);
                }
                gCsets.add(changeSet);
            }
        }
        for (UUID componentUUID : groupedByComponent.keySet()) {
            // A state-less handle rebuilt from the id is enough to look up the current change set
            // and to key the result.
            IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentUUID, null);
            IChangeSetHandle currentChangeSetHandle = workspaceConnection.getCurrentChangeSet(componentHandle);
            List<IChangeSet> changeSetsInComponent = groupedByComponent.get(componentUUID);
            if (currentChangeSetHandle == null && changeSetsInComponent.size() == 1) {
                changeSetsToMakeCurrent.put(componentHandle, changeSetsInComponent.get(0));
            }
        }
        return changeSetsToMakeCurrent;
    }

    /**
     * The handler's merger wins when it provides one; otherwise the superclass's merger is used.
     */
    @Override
    public IFileContentMerger getFileContentMerger() {
        if (problemHandler != null && problemHandler.getFileContentMerger() != null) {
            return problemHandler.getFileContentMerger();
        }
        return super.getFileContentMerger();
    }

    @Override
    public void setAutoAcquireLocks(boolean value) {
        this.autoAcquireLocks = value;
    }

    /**
     * Sets or clears bit 0x40 of acceptFlags. Clearing subtracts 64 only when the bit is set, so
     * 0x41 becomes 0x01 and a second clear leaves it unchanged.
     */
    @Override
    public void setReportDeleteDeleteConflicts(boolean value) {
        if (value) {
            acceptFlags |= 0x40;
        } else if ((acceptFlags & 0x40) != 0) {
            acceptFlags -= 64;
        }
    }

}
