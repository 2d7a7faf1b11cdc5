/*
 * Describes one pending update to a target workspace: which change sets, baselines and component
 * additions, replacements or removals it should receive. The source can be another workspace, a
 * snapshot, a single baseline, a history reference or a plain list of change sets. Constructors
 * and the two factories pick a RequestType and fill the input collections, and the add and set
 * methods change those inputs later. decideChanges turns the inputs into cached results:
 * componentOperations, replaceCandidates, allBaselines and allChangeSets. It computes them only
 * while componentOperations is null, and resetCachedInfo sets it back to null so the next getter
 * recomputes. The sync report against a source workspace is also computed lazily, through
 * workspace.compareTo. createNewComponents writes into the cached operation map, so decideChanges
 * has to run before it.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.FlowUtils;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Class to form requests to update a workspace with change sets, baselines
 * and component operations. The request type decides which kinds of data
 * are taken into account.
 *
 * This class is not synchronized
 */
public class WorkspaceUpdateRequest {
    /**
     * Selects the branch of decideChanges that runs. Each constructor fixes it, and only
     * setWorkspaceContext changes it afterwards.
     */
    private RequestType type;
    /**
     * Target of every operation: its componentOpFactory builds all component ops, and it is the
     * workspace passed to each ConfigurationFacade.
     */
    private IWorkspaceConnection workspace;

    // properties for workspace sync requests
    private IWorkspaceConnection sourceWorkspace;
    /**
     * Set only by the single-baseline constructor. With it set, the WORKSPACE_CONTEXT_REPLACE
     * branch and getAffectedComponents look at that one baseline's component and ignore the
     * workspace's other components.
     */
    private IBaselineConnection sourceBaselineConnection;
    /**
     * Snapshot whose baselines feed the snapshot branches of decideChanges. It is fetched in full
     * on each recompute.
     */
    private IBaselineSetHandle sourceSnapshot;
    /**
     * Set only by the add and replace factories. Besides driving the history branch of
     * decideChanges, it stops the fetch of addComponents from a foreign repository, so those
     * additions come only from the history branch.
     */
    private IHistoryReference sourceHistoryReference;
    /**
     * Passed unchanged to the add and replace ops that are built from snapshot or baseline
     * connections.
     */
    private IWorkspaceHandle operationSource;
    /**
     * Comparison of the target with sourceWorkspace. Null until computed by getSyncReport or given
     * by a constructor or updateSyncReport, and recomputeSyncReport keeps its flags.
     */
    private IChangeHistorySyncReport syncReport;

    /**
     * Cache for getAffectedConfigurations. resetCachedInfo clears it along with the other derived
     * results.
     */
    private HashSet<ConfigurationFacade> affectedConfigurations;
    /**
     * Keyed by component item id, so a later put for the same component replaces the earlier op.
     * The removal loop at the end of decideChanges relies on this to override any earlier op.
     */
    private Map<UUID, IFlowNodeConnection.IComponentOp> componentOperations; // null if the result hasn't been computed
    /**
     * Replacement ops that a caller still has to decide on. excludeComponentOps drops one and
     * falls back to that component's incoming changes.
     */
    private Map<UUID, IFlowNodeConnection.IComponentReplacementOp> replaceCandidates; // null if the result hasn't been computed
    /**
     * In CHANGE_SET_ONLY mode this ends up as a copy of changeSets. In other modes it holds the
     * filtered or report-derived baselines.
     */
    private List<IBaselineHandle> allBaselines; // all additional baselines to apply - null if the result hasn't been computed
    private List<IChangeSetHandle> allChangeSets; // all additional change sets to apply - null if the result hasn't been computed

    // properties for change set requests without workspace context
    private ITeamRepository sourceRepository;
    /**
     * Caller-chosen baselines. In CHOICE mode with a source workspace they are filtered by
     * decideIndividualChanges before reaching allBaselines.
     */
    private List<IBaselineHandle> baselines;
    /**
     * Caller-chosen change sets. The workspace-accept constructor replaces this list with its own
     * copy, and setWorkspaceContext empties it.
     */
    private List<IChangeSetHandle> changeSets;

    // properties for replacing/accepting components
    private Map<UUID, IComponentHandle> acceptComponents;
    /**
     * Components to replace, keyed by item id. addComponents refuses a component that is already
     * present in acceptComponents, or the reverse.
     */
    private Map<UUID, IComponentHandle> replaceComponents;

    // properties for add/remove components
    private List<String> newComponentNames;
    /**
     * Existing components to add. They are turned into add ops at the end of decideChanges, after
     * the type-specific branch.
     */
    private Map<UUID, IComponentHandle> addComponents;
    /**
     * Components to remove. Their ops are written last in decideChanges, so they win over any
     * other op for the same component.
     */
    private Map<UUID, IComponentHandle> removeComponents;
    /**
     * Components made by createNewComponents, exposed read-only through getCreatedComponents.
     */
    private List<IComponent> createdComponents;

    /**
     * Each value corresponds to one top-level case of the switch in decideChanges. CHOICE further
     * branches on which source field is non-null.
     */
    enum RequestType {
        // provide Change sets for apply
        CHANGE_SET_ONLY,
        // request to accept all changes from another workspace
        WORKSPACE_CONTEXT_ACCEPT,
        // request to replace all components with info from another workspace
        WORKSPACE_CONTEXT_REPLACE,
        // request to accept using change set / baselines
        CHOICE
    }

    /**
     * Common constructor for all requests
     *
     * @param requestType
     * @param workspace
     */
    private WorkspaceUpdateRequest(final RequestType requestType, final IWorkspaceConnection workspace) {
        // Every input collection is created here, so the adders can put and add without null
        // checks. The derived result fields stay null, so the first getter computes them.
        this.type = requestType;
        this.workspace = workspace;
        this.sourceWorkspace = null;
        this.syncReport = null;
        this.baselines = new ArrayList<IBaselineHandle>();
        this.acceptComponents = new HashMap<UUID, IComponentHandle>();
        this.replaceComponents = new HashMap<UUID, IComponentHandle>();
        this.changeSets = new ArrayList<IChangeSetHandle>();
        this.newComponentNames = new ArrayList<String>();
        this.addComponents = new HashMap<UUID, IComponentHandle>();
        this.createdComponents = new ArrayList<IComponent>();
        this.removeComponents = new HashMap<UUID, IComponentHandle>();
    }

    /**
     * Constructor for Change Set request
     *
     * @param workspace
     * @param sourceRepository
     * @param changeSets
     */
    public WorkspaceUpdateRequest(final IWorkspaceConnection workspace, final ITeamRepository sourceRepository, final List<? extends IChangeSetHandle> changeSets) {
        // A CHANGE_SET_ONLY request: decideChanges copies these change sets into allChangeSets and
        // builds no component ops from them.
        this(RequestType.CHANGE_SET_ONLY, workspace);
        this.changeSets.addAll(changeSets);
        this.sourceRepository = sourceRepository;
    }

    /**
     * Constructor for replacing components from a snapshot
     *
     * @param workspace
     * @param sourceRepository
     * @param sourceSnapshot
     * @param operationSource
     * @param components
     */
    public WorkspaceUpdateRequest(final IWorkspaceConnection workspace, final ITeamRepository sourceRepository, final IBaselineSetHandle sourceSnapshot, final IWorkspaceHandle operationSource,
            final List<? extends IComponentHandle> components) {
        // With this type and the snapshot set, decideChanges looks up each listed component's
        // baseline in the snapshot. It throws FileSystemException when a component has none.
        this(RequestType.CHOICE, workspace);
        this.sourceSnapshot = sourceSnapshot;
        this.sourceRepository = sourceRepository;
        this.operationSource = operationSource;
        // Keying by item id collapses duplicates: two handles to the same component leave one
        // entry.
        for (final IComponentHandle componentHandle : components) {
            this.replaceComponents.put(componentHandle.getItemId(), componentHandle);
        }
    }

    /**
     * Constructor for replace snapshot/workspace request
     *
     * @param workspace
     * @param sourceRepository
     * @param sourceSnapshot
     * @param operationSource
     */
    public WorkspaceUpdateRequest(final IWorkspaceConnection workspace, final ITeamRepository sourceRepository, final IBaselineSetHandle sourceSnapshot, final IWorkspaceHandle operationSource) {
        // No components are listed, so decideChanges makes the whole workspace match the snapshot.
        // Components in both are replaced, those only in the workspace are removed, and those only
        // in the snapshot are added.
        this(RequestType.WORKSPACE_CONTEXT_REPLACE, workspace);
        this.sourceSnapshot = sourceSnapshot;
        this.sourceRepository = sourceRepository;
        this.operationSource = operationSource;
    }

    /**
     * Create a request to add a component from a history reference
     *
     * @param workspace
     * @param history
     * @param component
     */
    public static WorkspaceUpdateRequest add(final IWorkspaceConnection workspace, final IHistoryReference history, final IComponentHandle component) {
        // No sourceRepository is set here. The repository check at the end of decideChanges
        // therefore goes to its else branch, where the non-null history reference skips the fetch,
        // leaving the add op from the history branch in place.
        final WorkspaceUpdateRequest result = new WorkspaceUpdateRequest(RequestType.CHOICE, workspace);
        result.sourceHistoryReference = history;
        result.addComponents.put(component.getItemId(), component);
        return result;
    }

    /**
     * Create a request to replace a component with history reference
     *
     * @param workspace
     * @param history
     * @param component
     */
    public static WorkspaceUpdateRequest replace(final IWorkspaceConnection workspace, final IHistoryReference history, final IComponentHandle component) {
        // Like add, but the component goes into replaceComponents, which the history branch of
        // decideChanges turns into a replace op.
        final WorkspaceUpdateRequest result = new WorkspaceUpdateRequest(RequestType.CHOICE, workspace);
        result.sourceHistoryReference = history;
        result.replaceComponents.put(component.getItemId(), component);
        return result;
    }

    /**
     * Constructor for replace baseline/workspace request
     *
     * @param workspace
     * @param sourceBaseline
     * @param source
     */
    public WorkspaceUpdateRequest(final IWorkspaceConnection workspace, final IBaselineConnection sourceBaseline, final IWorkspaceHandle source) {
        // The source repository is taken from the baseline connection. decideChanges later adds or
        // replaces only that baseline's component, depending on whether the target workspace
        // already has it.
        this(RequestType.WORKSPACE_CONTEXT_REPLACE, workspace);
        this.sourceBaselineConnection = sourceBaseline;
        this.sourceRepository = sourceBaseline.teamRepository();
        this.operationSource = source;
    }

    /**
     * Constructor for new component request
     *
     * @param workspace
     * @param newComponentName
     */
    public WorkspaceUpdateRequest(final IWorkspaceConnection workspace, final String newComponentName) {
        // The name is only recorded here. The component itself is created by createNewComponents,
        // which must run after decideChanges.
        this(RequestType.CHOICE, workspace);
        this.sourceRepository = workspace.teamRepository();
        this.newComponentNames.add(newComponentName);
    }

    /**
     * Constructor for add component request
     *
     * @param workspace
     * @param sourceRepository
     * @param componentToAdd
     */
    public WorkspaceUpdateRequest(final IWorkspaceConnection workspace, final ITeamRepository sourceRepository, final IComponentHandle componentToAdd) {
        // If sourceRepository equals the target's repository, decideChanges builds a plain add op.
        // Otherwise it fetches the component and adds it from its initial baseline.
        this(RequestType.CHOICE, workspace);
        this.sourceRepository = sourceRepository;
        this.addComponents.put(componentToAdd.getItemId(), componentToAdd);
    }

    /**
     * Constructor for remove component request
     *
     * @param workspace
     * @param componentToRemove
     */
    public WorkspaceUpdateRequest(final IWorkspaceConnection workspace, final IComponentHandle componentToRemove) {
        // sourceRepository stays null. Removal needs no fetch, and its op is written at the end of
        // decideChanges regardless of type.
        this(RequestType.CHOICE, workspace);
        this.removeComponents.put(componentToRemove.getItemId(), componentToRemove);
    }

    /**
     * Constructor for accepting change sets, baselines and components from a workspace
     *
     * @param workspace
     * @param sourceWorkspace
     * @param syncReport
     * @param baselines
     * @param changeSets
     * @param components
     */
    public WorkspaceUpdateRequest(final IWorkspaceConnection workspace, final IWorkspaceConnection sourceWorkspace, final IChangeHistorySyncReport syncReport, final List<? extends IBaselineHandle> baselines,
            final List<? extends IChangeSetHandle> changeSets, final List<? extends IComponentHandle> components) {
        // The change set and baseline lists are copied into new lists that replace the empty ones
        // made by the common constructor. Later changes to the caller's lists do not reach this
        // request.
        this(RequestType.CHOICE, workspace);
        this.sourceWorkspace = sourceWorkspace;
        this.sourceRepository = sourceWorkspace.teamRepository();
        this.syncReport = syncReport;
        this.changeSets = new ArrayList<IChangeSetHandle>(changeSets);
        this.baselines = new ArrayList<IBaselineHandle>(baselines);
        for (final IComponentHandle componentHandle : components) {
            this.acceptComponents.put(componentHandle.getItemId(), componentHandle);
        }
    }

    /**
     * Constructor for workspace replace/accept requests
     *
     * @param workspace
     * @param sourceWorkspace
     * @param syncReport
     * @param components
     * @param replaceComponents true if we are dealing with a replace operation
     */
    public WorkspaceUpdateRequest(final IWorkspaceConnection workspace, final IWorkspaceConnection sourceWorkspace, final IChangeHistorySyncReport syncReport, final List<? extends IComponentHandle> components,
            boolean replaceComponents) {
        // The flag only chooses which map receives the components. The type is CHOICE in both
        // cases.
        this(RequestType.CHOICE, workspace);
        this.sourceWorkspace = sourceWorkspace;
        this.sourceRepository = sourceWorkspace.teamRepository();
        this.syncReport = syncReport;
        // With replaceComponents true the components go to the replace map, and false sends them
        // to the accept map.
        final Map<UUID, IComponentHandle> componentsToSynchronize = replaceComponents ? this.replaceComponents : this.acceptComponents;
        for (final IComponentHandle componentHandle : components) {
            componentsToSynchronize.put(componentHandle.getItemId(), componentHandle);
        }
    }

    /**
     * Constructor for workspaceReplace/workspaceAccept requests
     *
     * @param workspace
     * @param sourceWorkspace
     * @param syncReport
     * @param replace true if this is a replace request
     */
    public WorkspaceUpdateRequest(final IWorkspaceConnection workspace, final IWorkspaceConnection sourceWorkspace, final IChangeHistorySyncReport syncReport, final boolean replace) {
        // A whole-workspace request: with no per-item inputs, decideChanges treats every workspace
        // component according to the sync report.
        this(replace ? RequestType.WORKSPACE_CONTEXT_REPLACE : RequestType.WORKSPACE_CONTEXT_ACCEPT, workspace);
        this.sourceWorkspace = sourceWorkspace;
        this.sourceRepository = sourceWorkspace.teamRepository();
        this.syncReport = syncReport;
    }

    /**
     * Add components to a request
     *
     * @param components List<IComponentHandle>
     * @param replace Boolean to indicate whether to replace or accept
     */
    public void addComponents(final List<? extends IComponentHandle> components, final boolean replace) throws TeamRepositoryException {
        // Only CHOICE requests take components. For other types the call does nothing and throws
        // nothing.
        if (this.type == RequestType.CHOICE) {
            // Accepting needs a source workspace because accept ops and incoming changes come from
            // its sync report. Replacing can also use a snapshot or history source.
            if (!replace && this.sourceWorkspace == null) {
                throw new FileSystemException(Messages.WorkspaceUpdateRequest_2);
            }
            // The map this call fills and the opposite map are chosen together, so a component
            // cannot be both accepted and replaced.
            Map<UUID, IComponentHandle> componentsToSynchronize = replace ? this.replaceComponents : this.acceptComponents;
            Map<UUID, IComponentHandle> alternative = replace ? this.acceptComponents : this.replaceComponents;
            for (final IComponentHandle componentHandle : components) {
                // The put comes before the conflict check, so when FileSystemException is thrown
                // the conflicting component and any earlier ones from this list remain in the map,
                // and the cache is not reset.
                componentsToSynchronize.put(componentHandle.getItemId(), componentHandle);
                if (alternative.containsKey(componentHandle.getItemId())) {
                    throw new FileSystemException(Messages.WorkspaceUpdateRequest_0);
                }
            }
            // Cleared so the next getter rebuilds ops and changes with the new components.
            resetCachedInfo();
        }
    }

    /**
     * Add change set handles to a request
     *
     * @param changeSets
     */
    public void addChangeSets(final List<? extends IChangeSetHandle> changeSets) {
        // Baselines and components are not accepted in CHANGE_SET_ONLY mode, but change sets are.
        // Workspace-context requests ignore the call.
        if (this.type == RequestType.CHANGE_SET_ONLY || this.type == RequestType.CHOICE) {
            this.changeSets.addAll(changeSets);
            resetCachedInfo();
        }
    }

    /**
     * Add baseline handles to a request
     *
     * @param baselines
     */
    public void addBaselines(final List<? extends IBaselineHandle> baselines) {
        // Only CHOICE requests take baselines. Other types ignore the call.
        if (this.type == RequestType.CHOICE) {
            this.baselines.addAll(baselines);
            resetCachedInfo();
        }
    }

    /**
     * Add a new component name to a request
     *
     * @param newComponentName
     */
    public void addNewComponent(final String newComponentName) {
        // Names are consumed and removed by createNewComponents. No cached result depends on them.
        this.newComponentNames.add(newComponentName);
    }

    /**
     * Add an existing component to be added to the workspace
     *
     * @param repository
     * @param component
     */
    public void addNewComponent(final ITeamRepository repository, final IComponentHandle component) {
        // All added components must come from one repository. The first call fixes
        // sourceRepository when none was set, and a later call with a different repository throws
        // IllegalStateException.
        if (this.sourceRepository != null && !repository.equals(this.sourceRepository)) {
            throw new IllegalStateException();
        }
        this.sourceRepository = repository;
        // decideChanges reads addComponents after its type-specific branch, so the component's op
        // is built on the next computation.
        this.addComponents.put(component.getItemId(), component);
    }

    /**
     * Add a component handle to be removed to a request
     *
     * @param removeComponent
     */
    public void removeComponent(final IComponentHandle removeComponent) {
        // Read at the very end of decideChanges, so this removal replaces any add or replace op
        // computed for the same component.
        this.removeComponents.put(removeComponent.getItemId(), removeComponent);
    }

    /**
     * Update the sync report. This may happen because the repositories have
     * been refreshed between the generation of this object and the contents
     * being used.
     *
     * @param compareReport
     */
    public void updateSyncReport(final IChangeHistorySyncReport compareReport) {
        // Every derived result depends on the report, so all of them are dropped.
        this.syncReport = compareReport;
        resetCachedInfo();
    }

    /**
     * Change the context of this request to a replace or accept request.
     *
     * @param replace if true, replace else accept
     */
    public void setWorkspaceContext(final boolean replace) {
        // An accept request needs a source workspace because it is driven by the sync report. A
        // snapshot- or baseline-based request can only switch to replace.
        if (!replace && this.sourceWorkspace == null) {
            throw new IllegalArgumentException("Can only accept from workspaces"); //$NON-NLS-1$
        }
        // Switching to a workspace context clears the per-item selections, since that mode derives
        // changes from the whole workspace. addComponents, removeComponents and newComponentNames
        // are kept and still run at the end of decideChanges.
        this.type = replace ? RequestType.WORKSPACE_CONTEXT_REPLACE : RequestType.WORKSPACE_CONTEXT_ACCEPT;
        this.changeSets.clear();
        this.replaceComponents.clear();
        this.acceptComponents.clear();
        this.baselines.clear();
        resetCachedInfo();
    }

    /**
     * Get whether this has a change set only request
     */
    public boolean isChangeSetContext() {
        // True only for requests made by the change-set constructor. No method changes a request
        // into this type later.
        if (this.type == RequestType.CHANGE_SET_ONLY) {
            return true;
        }
        return false;
    }

    /**
     * Get whether this is a workspace accept request
     */
    public boolean isWorkspaceAcceptContext() {
        // True after the boolean workspace constructor with replace false, or after
        // setWorkspaceContext(false).
        if (this.type == RequestType.WORKSPACE_CONTEXT_ACCEPT) {
            return true;
        }
        return false;
    }

    /**
     * Get the baselines to be applied to complete the request.
     *
     * @return List<IBaselineHandle>
     */
    public List<IBaselineHandle> getBaselines(IProgressMonitor progress) throws TeamRepositoryException {
        // Computes on the first call only. The returned view wraps the list cached at this moment,
        // and a later reset assigns a new list without changing an earlier view.
        decideChanges(progress);
        return Collections.unmodifiableList(this.allBaselines);
    }

    /**
     * This method computes the change sets to be brought in to complete the
     * request
     *
     * @return List<IChangeSetHandle>
     */
    public List<IChangeSetHandle> getChangeSets(IProgressMonitor progress) throws TeamRepositoryException {
        // Same caching as getBaselines. In CHANGE_SET_ONLY mode the result is the caller's change
        // sets.
        decideChanges(progress);
        return Collections.unmodifiableList(this.allChangeSets);
    }

    /**
     * Shrinks as createNewComponents consumes the names.
     */
    public List<String> getNewComponentNames() {
        return Collections.unmodifiableList(this.newComponentNames);
    }

    /**
     * Filled by createNewComponents in creation order.
     */
    public Collection<IComponent> getCreatedComponents() {
        return Collections.unmodifiableList(this.createdComponents);
    }

    /**
     * Get the workspace that is the target of this update request.
     *
     * @return IWorkspaceConnection or null
     */
    public IWorkspaceConnection getWorkspace() {
        return this.workspace;
    }

    /**
     * Get the source workspace (null if no applicable)
     *
     * @return IWorkspaceConnection or null
     */
    public IWorkspaceConnection getSourceWorkspace() {
        return this.sourceWorkspace;
    }

    /**
     * Get the source repository (null if not applicable)
     *
     * @return ITeamRepository
     */
    public ITeamRepository getSourceRepository() {
        return this.sourceRepository;
    }

    /**
     * Get a source snapshot, or null if not applicable.
     *
     * @return IBaselineSetHandle or null
     */
    public IBaselineSetHandle getSourceSnapshot() {
        return this.sourceSnapshot;
    }

    /**
     * Get a source baseline, or null if not applicable.
     *
     * @return IBaselineConnection or null
     */
    public IBaselineConnection getSourceBaseline() {
        // Non-null only for requests made by the single-baseline constructor.
        return this.sourceBaselineConnection;
    }

    /**
     * Get a source history reference or null if not applicable
     *
     * @return IHistoryReference
     */
    public IHistoryReference getSourceHistoryReference() {
        return this.sourceHistoryReference;
    }

    /**
     * Get the sync report against the source workspace, computing it if
     * needed. Without a source workspace and without a given report this
     * returns null. This method is guaranteed to return a non-null result if
     * isWorkspaceAcceptContext() is true.
     *
     * @return IChangeHistorySyncReport or null
     */
    public IChangeHistorySyncReport getSyncReport(IProgressMonitor progress) throws TeamRepositoryException {
        // The report is computed once and then reused. Requests with a snapshot, baseline or
        // history source have no source workspace and get null here.
        if (this.syncReport == null && this.sourceWorkspace != null) {
            recomputeSyncReport(progress);
        }
        return this.syncReport;
    }

    /**
     * Get the component operations to be performed.
     *
     * @return Collection<IComponentOp>
     */
    public Collection<IFlowNodeConnection.IComponentOp> getComponentOperations(IProgressMonitor progress) throws TeamRepositoryException {
        decideChanges(progress);
        // Throws TeamRepositoryException if a fetch during the computation fails.
        return Collections.unmodifiableCollection(this.componentOperations.values());
    }

    /**
     * Return a collection of component replacement operations that have
     * decisions yet to be made.
     */
    public Collection<IFlowNodeConnection.IComponentReplacementOp> getReplaceCandidates(IProgressMonitor progress) throws TeamRepositoryException {
        decideChanges(progress);
        // Stays empty unless a branch that calls decideComponentChanges ran: workspace accept, or
        // CHOICE with a source workspace.
        return Collections.unmodifiableCollection(this.replaceCandidates.values());
    }

    public Collection<IComponentHandle> getReplacedComponents() {
        // Live values of the replace map, not an unmodifiable copy and not dependent on
        // decideChanges.
        return this.replaceComponents.values();
    }

    /**
     * @return a collection of components which are being replaced by an
     *         incoming snapshot or workspace or being accepted using a change
     *         set.
     * @throws TeamRepositoryException
     */
    private Collection<IComponentHandle> getAffectedComponents(IProgressMonitor progress) throws TeamRepositoryException {
        // The budget of 100 is split into 50 for the change set fetch and 50 for the baseline
        // fetch.
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        final HashMap<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
        // Workspace-context requests touch every workspace component, except a single-baseline
        // request, which touches only that baseline's component.
        if (this.type == RequestType.WORKSPACE_CONTEXT_ACCEPT || this.type == RequestType.WORKSPACE_CONTEXT_REPLACE) {
            if (this.sourceBaselineConnection == null) {
                for (final IComponentHandle componentHandle : this.workspace.getComponents()) {
                    components.put(componentHandle.getItemId(), componentHandle);
                }
            } else {
                components.put(this.sourceBaselineConnection.getComponent().getItemId(), this.sourceBaselineConnection.getComponent());
            }
        }
        if (!this.changeSets.isEmpty()) {
            // Full items are needed because a handle does not carry its component.
            final List<IChangeSet> fullChangeSets = this.sourceRepository.itemManager().fetchCompleteItems(this.changeSets, 0, monitor.newChild(50));
            for (IChangeSet changeSet : fullChangeSets) {
                components.put(changeSet.getComponent().getItemId(), changeSet.getComponent());
            }
        }
        if (!this.baselines.isEmpty()) {
            // The permission-aware fetch reports unreadable or missing baselines instead of
            // returning nulls. The first of either kind aborts the whole request.
            final IFetchResult result = this.sourceRepository.itemManager().fetchCompleteItemsPermissionAware(this.baselines, 0, monitor.newChild(50));
            if (result.hasPermissionDeniedItems()) {
                throw new PermissionDeniedException(Messages.WorkspaceUpdateRequest_3);
            } else if (result.hasMissingItems()) {
                // Only the first missing handle is reported, even if several are missing.
                throw new ItemNotFoundException((IItemHandle) result.getMissingItems().get(0));
            }
            final List<IBaseline> fullBaselines = result.getRetrievedItems();
            for (IBaseline baseline : fullBaselines) {
                components.put(baseline.getComponent().getItemId(), baseline.getComponent());
            }
        }
        // Keying by item id merges all sources. For example, a change set in component A plus A in
        // acceptComponents yields a single entry for A.
        for (final IComponentHandle componentHandle : this.acceptComponents.values()) {
            components.put(componentHandle.getItemId(), componentHandle);
        }
        for (final IComponentHandle componentHandle : this.replaceComponents.values()) {
            components.put(componentHandle.getItemId(), componentHandle);
        }
        return components.values();
    }

    /**
     * Returns a list of ConfigurationFacade objects representing the
     * configurations to be affected by this request.
     *
     * @throws TeamRepositoryException
     */
    public Collection<ConfigurationFacade> getAffectedConfigurations(IProgressMonitor progress) throws TeamRepositoryException {
        // Computed once per cache generation. resetCachedInfo sets this field back to null.
        if (this.affectedConfigurations == null) {
            SubMonitor monitor = SubMonitor.convert(progress, 100);
            // The operations must exist first, because each group below is read from the cached
            // results.
            decideChanges(monitor.newChild(80));
            this.affectedConfigurations = new HashSet<ConfigurationFacade>();
            if (!this.replaceCandidates.isEmpty()) {
                for (final IFlowNodeConnection.IComponentReplacementOp componentOp : this.replaceCandidates.values()) {
                    // Every pending replacement counts as affecting its component's configuration,
                    // even before a decision is made.
                    this.affectedConfigurations.add(new ConfigurationFacade(this.workspace, componentOp.getComponent()));
                }
            }
            if (!this.componentOperations.isEmpty()) {
                for (final IFlowNodeConnection.IComponentOp componentOp : this.componentOperations.values()) {
                    // Addition ops are left out because an added component has no existing
                    // configuration in the workspace.
                    if (!(componentOp instanceof IFlowNodeConnection.IComponentAdditionOp)) {
                        this.affectedConfigurations.add(new ConfigurationFacade(this.workspace, componentOp.getComponent()));
                    }
                }
            }
            if (!this.allChangeSets.isEmpty()) {
                // This fetch is not permission-aware, so unreadable change sets come back as null
                // entries and are skipped below.
                final List<IChangeSet> fullChangeSets = this.sourceRepository.itemManager().fetchCompleteItems(this.allChangeSets, 0, monitor.newChild(50));
                for (IChangeSet changeSet : fullChangeSets) {
                    if (changeSet != null) { // changeset might be permission denied
                        this.affectedConfigurations.add(new ConfigurationFacade(this.workspace, changeSet.getComponent()));
                    }
                }
            }
            if (!this.allBaselines.isEmpty()) {
                final List<IBaseline> fullBaselines = this.sourceRepository.itemManager().fetchCompleteItems(this.allBaselines, 0, monitor.newChild(50));
                for (IBaseline baseline : fullBaselines) {
                    if (baseline != null) { // baseline might be permission denied
                        this.affectedConfigurations.add(new ConfigurationFacade(this.workspace, baseline.getComponent()));
                    }
                }
            }
        }
        return Collections.unmodifiableCollection(this.affectedConfigurations);
    }

    /**
     * Remove the component operations for the given components. Excluded
     * replacement candidates fall back to taking their incoming changes.
     *
     * @param progress
     *
     * @throws TeamRepositoryException
     */
    public void excludeComponentOps(List<IComponentHandle> componentsToExclude, IProgressMonitor progress) throws TeamRepositoryException {
        // Ensures the maps exist before removing entries, since the removals operate on the cached
        // results.
        decideChanges(progress);
        for (IComponentHandle componentToExclude : componentsToExclude) {
            // Removing an op drops only that component's op. Changes already gathered into
            // allChangeSets or allBaselines remain.
            if (this.componentOperations.containsKey(componentToExclude.getItemId())) {
                this.componentOperations.remove(componentToExclude.getItemId());
            }
            if (this.replaceCandidates.containsKey(componentToExclude.getItemId())) {
                // An excluded replacement candidate is not dropped outright:
                // decideComponentChanges adds its incoming change sets, and possibly its remote
                // basis baseline, to the cached lists.
                this.replaceCandidates.remove(componentToExclude.getItemId());
                decideComponentChanges(componentToExclude);
            }
        }
    }

    /**
     * Accumulate any changes that will be applied with the completion of this
     * request.
     */
    private void decideComponentChanges(IComponentHandle component) {
        // Initialized here too, because this method can be reached from excludeComponentOps as
        // well as from decideChanges.
        if (this.allChangeSets == null) {
            this.allChangeSets = new ArrayList<IChangeSetHandle>();
        }
        if (this.allBaselines == null) {
            this.allBaselines = new ArrayList<IBaselineHandle>();
        }
        // With no sync report there is nothing to compare against, and the component contributes
        // no changes.
        if (this.syncReport != null) {
            // When the lowest flag bit is set, the remote basis baseline is added only if it is
            // also among this component's incoming baselines, followed by just the change sets
            // after that basis.
            if ((this.syncReport.getFlags() & 1) == 1) {
                IBaselineHandle baseline = (IBaselineHandle) this.syncReport.remoteBases().get(component);
                for (IBaselineHandle incomingBaseline : this.syncReport.incomingBaselines(component)) {
                    // The loop stops at the first match, so the basis baseline is added at most
                    // once per call.
                    if (incomingBaseline.sameItemId(baseline)) {
                        this.allBaselines.add(baseline);
                        break;
                    }
                }
                this.allChangeSets.addAll(this.syncReport.incomingChangeSetsAfterBasis(component));
            } else {
                // Without that flag bit, every incoming change set for the component is taken.
                this.allChangeSets.addAll(this.syncReport.incomingChangeSets(component));
            }
        }
    }

    /**
     * Builds all cached results in one pass when componentOperations is null, and returns at once
     * otherwise. Order matters: first the type-specific branch, then addComponents, then
     * removeComponents, so later puts override earlier ones for the same component.
     */
    public void decideChanges(IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        // componentOperations doubles as the marker that the results are computed. All four
        // results are created together so that every branch can write to them.
        if (this.componentOperations == null) {
            this.componentOperations = new HashMap<UUID, IFlowNodeConnection.IComponentOp>();
            // Created empty here, so getReplaceCandidates works even in branches that never fill
            // it.
            this.replaceCandidates = new HashMap<UUID, IFlowNodeConnection.IComponentReplacementOp>();
            this.allBaselines = new ArrayList<IBaselineHandle>();
            this.allChangeSets = new ArrayList<IChangeSetHandle>();
            switch (this.type) {
            case CHANGE_SET_ONLY:
                this.allChangeSets = new ArrayList<IChangeSetHandle>();
                // Change-set-only requests take the caller's list as is, with no component ops and
                // no filtering.
                this.allChangeSets.addAll(this.changeSets);
                break;
            case WORKSPACE_CONTEXT_ACCEPT: {
                // With the flag true, the helper is given every workspace component. Computing the
                // sync report, if needed, uses 90 of the 100 units.
                final List<IFlowNodeConnection.IComponentOp> componentOps = FlowUtils.getAcceptComponentSynchronizationOps(true, this.workspace.getComponents(), this.sourceWorkspace, this.workspace,
                        getSyncReport(monitor.newChild(90)));
                for (final IFlowNodeConnection.IComponentOp op : componentOps) {
                    this.componentOperations.put(op.getComponent().getItemId(), op);
                }
                // For workspace components without an op: replaced components that have outgoing
                // change sets become replacement candidates, and the rest get their incoming
                // changes.
                decideComponentChanges(this.workspace.getComponents());
            }

                break;
            case WORKSPACE_CONTEXT_REPLACE:
                // Sources are checked in this order: workspace, snapshot, baseline. The first
                // non-null one decides the ops.
                if (this.sourceWorkspace != null) {
                    final IChangeHistorySyncReport synchronizationReport = getSyncReport(monitor.newChild(10));
                    // Local components are removed from this map as they are matched, so whatever
                    // remains afterwards exists only in the source workspace.
                    final HashMap<UUID, IComponentHandle> remoteComponents = new HashMap<UUID, IComponentHandle>();
                    for (final IComponentHandle component : synchronizationReport.remoteComponents()) {
                        remoteComponents.put(component.getItemId(), component);
                    }
                    for (final IComponentHandle component : synchronizationReport.localComponents()) {
                        final IComponentHandle remoteComponent = remoteComponents.remove(component.getItemId());
                        if (remoteComponent != null) {
                            // A component is skipped only if both change sets and baselines show
                            // nothing incoming and nothing outgoing.
                            if (synchronizationReport.incomingChangeSets(component).isEmpty() && synchronizationReport.outgoingChangeSets(component).isEmpty()) {
                                // no outgoing and no incoming change sets, so no update needed
                                if (synchronizationReport.incomingBaselines(component).isEmpty() && synchronizationReport.outgoingBaselines(component).isEmpty()) {
                                    continue; // no outgoing and no incoming baseline, so no update needed;
                                }
                            }
                            // replaceComponent is used to change baselines
                            this.componentOperations.put(component.getItemId(), this.workspace.componentOpFactory().replaceComponent(component, this.sourceWorkspace, true));
                        } else {
                            // A component present only in the target is removed, so the target
                            // ends up with the source's component set.
                            this.componentOperations.put(component.getItemId(), this.workspace.componentOpFactory().removeComponent(component, false));
                        }
                    }
                    for (final IComponentHandle component : remoteComponents.values()) {
                        // Components present only in the source workspace are added to the target.
                        this.componentOperations.put(component.getItemId(), this.workspace.componentOpFactory().addComponent(component, this.sourceWorkspace, false));
                    }
                } else if (this.sourceSnapshot != null) {
                    // The full snapshot is needed for its baseline list.
                    final IBaselineSet snapShot = (IBaselineSet) this.sourceRepository.itemManager().fetchCompleteItem(this.sourceSnapshot, 0, monitor.newChild(10));
                    final IWorkspaceManager wsm = SCMPlatform.getWorkspaceManager(this.sourceRepository);
                    // Two units per baseline: one for opening the connection and one marked as
                    // worked after it succeeds.
                    final SubMonitor iterMonitor = monitor.newChild(10).setWorkRemaining(snapShot.getBaselines().size() * 2);
                    final HashMap<UUID, IBaselineConnection> remoteComponents = new HashMap<UUID, IBaselineConnection>();
                    boolean workspaceRefreshed = false;
                    for (final IBaselineHandle baseline : snapShot.getBaselines()) {
                        try {
                            final IBaselineConnection baselineConnection = wsm.getBaselineConnection(baseline, iterMonitor.newChild(1));
                            iterMonitor.worked(1);
                            remoteComponents.put(baselineConnection.getComponent().getItemId(), baselineConnection);
                        } catch (PermissionDeniedException e) {
                            if (!workspaceRefreshed) {
                                workspaceRefreshed = true;
                                this.workspace.refresh(iterMonitor.newChild(1));
                            }
                        }
                    }
                    // Matching by item id: shared components are replaced from their snapshot
                    // baseline, and workspace-only components are removed.
                    for (final IComponentHandle component : this.workspace.getComponents()) {
                        final IBaselineConnection baseline = remoteComponents.remove(component.getItemId());
                        if (baseline != null) {
                            this.componentOperations.put(component.getItemId(), this.workspace.componentOpFactory().replaceComponent(component, baseline, this.operationSource, true));
                        } else {
                            this.componentOperations.put(component.getItemId(), this.workspace.componentOpFactory().removeComponent(component, false));
                        }
                    }
                    // Snapshot components the workspace lacks are added from their baselines.
                    for (final IBaselineConnection baseline : remoteComponents.values()) {
                        this.componentOperations.put(baseline.getComponent().getItemId(),
                                this.workspace.componentOpFactory().addComponent(baseline.getComponent(), baseline, this.operationSource, false));
                    }
                } else if (this.sourceBaselineConnection != null) {
                    // Scans the workspace for the baseline's component. Present means replace,
                    // absent means add.
                    boolean found = false;
                    for (final IComponentHandle component : this.workspace.getComponents()) {
                        if (component.sameItemId(this.sourceBaselineConnection.getComponent())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        this.componentOperations.put(this.sourceBaselineConnection.getComponent().getItemId(),
                                this.workspace.componentOpFactory().addComponent(this.sourceBaselineConnection.getComponent(), this.sourceBaselineConnection, this.operationSource, false));
                    } else {
                        this.componentOperations.put(this.sourceBaselineConnection.getComponent().getItemId(),
                                this.workspace.componentOpFactory().replaceComponent(this.sourceBaselineConnection.getComponent(), this.sourceBaselineConnection, this.operationSource, true));
                    }
                }
                break;
            case CHOICE:
                // A CHOICE request with a source workspace: the flag false restricts the helper to
                // the components this request touches rather than the whole workspace.
                if (this.sourceWorkspace != null) {
                    final Collection<IComponentHandle> affectedComponents = getAffectedComponents(monitor.newChild(10));
                    final List<IFlowNodeConnection.IComponentOp> componentOps = FlowUtils.getAcceptComponentSynchronizationOps(false, affectedComponents, this.sourceWorkspace, this.workspace,
                            getSyncReport(monitor.newChild(90)));
                    for (final IFlowNodeConnection.IComponentOp op : componentOps) {
                        this.componentOperations.put(op.getComponent().getItemId(), op);
                    }

                    // compare the workspace's components with the affected comps
                    // find components to replace or add.
                    final List<IComponentHandle> components = this.workspace.getComponents();
                    // Collects the target's component ids to find affected components that the
                    // target does not contain.
                    final List<UUID> componentIds = new ArrayList<UUID>();
                    for (IComponentHandle componentHandle : components) {
                        componentIds.add(componentHandle.getItemId());
                    }
                    // An affected component is added from the source workspace only if the helper
                    // made no op for it and the target lacks it.
                    for (final IComponentHandle componentHandle : affectedComponents) {
                        if (!this.componentOperations.containsKey(componentHandle.getItemId()) && !componentIds.contains(componentHandle.getItemId())) {
                            this.componentOperations.put(componentHandle.getItemId(), this.workspace.componentOpFactory().addComponent(componentHandle, this.sourceWorkspace, true));
                        }
                    }
                    // Explicit replacements get a replace op unless the helper already produced
                    // one for that component.
                    for (final IComponentHandle componentHandle : this.replaceComponents.values()) {
                        if (!this.componentOperations.containsKey(componentHandle.getItemId())) {
                            this.componentOperations.put(componentHandle.getItemId(), this.workspace.componentOpFactory().replaceComponent(componentHandle, this.sourceWorkspace, true));
                        }
                    }
                    // Accepted components take their incoming changes, or become replacement
                    // candidates when replaced upstream with outgoing change sets.
                    decideComponentChanges(this.acceptComponents.values());
                    // Caller-chosen baselines and change sets are included last, once the
                    // component ops they are filtered against exist.
                    decideIndividualChanges(monitor.newChild(1));
                } else if (this.sourceSnapshot != null) {
                    final IBaselineSet snapShot = (IBaselineSet) this.sourceRepository.itemManager().fetchCompleteItem(this.sourceSnapshot, 0, monitor.newChild(10));
                    final IWorkspaceManager wsm = SCMPlatform.getWorkspaceManager(this.sourceRepository);
                    // The fetch can return null entries, which the lookup below skips.
                    final List<IBaseline> baselines = this.sourceRepository.itemManager().fetchCompleteItems(snapShot.getBaselines(), 0, monitor.newChild(10));
                    final HashMap<UUID, IBaselineConnection> remoteBaselines = new HashMap<UUID, IBaselineConnection>();
                    // Resets the budget to 10 units per component to replace, one baseline
                    // connection each.
                    monitor.setWorkRemaining(10 * this.replaceComponents.size());
                    for (IComponentHandle componentHandle : this.replaceComponents.values()) {
                        IBaselineConnection baseline = null;
                        // Takes the first baseline in the snapshot for the same component. A
                        // component with no baseline in the snapshot stops the request.
                        for (IBaseline baselineInSnapshot : baselines) {
                            if (baselineInSnapshot != null && componentHandle.sameItemId(baselineInSnapshot.getComponent())) {
                                baseline = wsm.getBaselineConnection(baselineInSnapshot, monitor.newChild(10));
                                break;
                            }
                        }
                        if (baseline == null) {
                            throw new FileSystemException(Messages.WorkspaceUpdateRequest_1);
                        }
                        remoteBaselines.put(componentHandle.getItemId(), baseline);
                    }
                    // Unlike a whole-snapshot replace, workspace components that were not selected
                    // are left alone and no remove ops are made.
                    for (final IComponentHandle componentHandle : this.workspace.getComponents()) {
                        final IBaselineConnection baseline = remoteBaselines.remove(componentHandle.getItemId());
                        if (baseline != null) {
                            this.componentOperations.put(componentHandle.getItemId(), this.workspace.componentOpFactory().replaceComponent(componentHandle, baseline, this.operationSource, true));
                        }
                    }
                    // Selected components that the workspace lacks are added from their snapshot
                    // baselines.
                    for (final IBaselineConnection baseline : remoteBaselines.values()) {
                        this.componentOperations.put(baseline.getComponent().getItemId(),
                                this.workspace.componentOpFactory().addComponent(baseline.getComponent(), baseline, this.operationSource, false));
                    }
                } else if (this.sourceHistoryReference != null) {
                    // Each component chosen through add or replace becomes one op against the
                    // history reference.
                    for (final IComponentHandle component : this.addComponents.values()) {
                        this.componentOperations.put(component.getItemId(), this.workspace.componentOpFactory().addComponent(component, this.sourceHistoryReference, true));
                    }
                    for (final IComponentHandle component : this.replaceComponents.values()) {
                        this.componentOperations.put(component.getItemId(), this.workspace.componentOpFactory().replaceComponent(component, this.sourceHistoryReference, true));
                    }
                }

                break;
            }
            // If sourceRepository is null, equals returns false and the else branch runs. In that
            // branch nothing is fetched when addComponents is empty or a history reference is
            // present.
            if (this.workspace.teamRepository().equals(this.sourceRepository)) {
                for (final IComponentHandle componentHandle : this.addComponents.values()) {
                    // Within one repository the component can be added directly, with no baseline
                    // connection.
                    this.componentOperations.put(componentHandle.getItemId(), this.workspace.componentOpFactory().addComponent(componentHandle, false));
                }
            } else {
                final List<IComponentHandle> toFetch = new ArrayList<IComponentHandle>(this.addComponents.values());
                if (!this.addComponents.isEmpty() && this.sourceHistoryReference == null) {
                    // From another repository each component is fetched in full so that its
                    // initial baseline can be opened and used as the add source.
                    final List<IComponent> componentsBeingAdded = this.sourceRepository.itemManager().fetchCompleteItems(toFetch, 0, monitor.newChild(1));
                    IWorkspaceManager wsm = SCMPlatform.getWorkspaceManager(this.sourceRepository);
                    for (IComponent component : componentsBeingAdded) {
                        IBaselineConnection baseline = wsm.getBaselineConnection(component.getInitialBaseline(), monitor.newChild(1));
                        this.componentOperations.put(component.getItemId(), this.workspace.componentOpFactory().addComponent(component, baseline, false));
                    }
                }
            }

            // Written last, so a removal overrides any add or replace op built above for the same
            // component.
            for (final IComponentHandle componentHandle : this.removeComponents.values()) {
                this.componentOperations.put(componentHandle.getItemId(), this.workspace.componentOpFactory().removeComponent(componentHandle, false));
            }
        }
    }

    /**
     * Adds the caller's own baselines and change sets, but only for components not already covered
     * by a component op, a replacement candidate or an accepted component. For example, a change
     * set in component B is dropped when B has a replace op.
     */
    private void decideIndividualChanges(IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        // Initialized defensively, as in decideComponentChanges, although decideChanges has
        // already created both lists.
        if (this.allChangeSets == null) {
            this.allChangeSets = new ArrayList<IChangeSetHandle>();
        }
        if (this.allBaselines == null) {
            this.allBaselines = new ArrayList<IBaselineHandle>();
        }
        if (!this.baselines.isEmpty()) {
            // Full items are fetched because the component of each baseline is needed for the
            // filter.
            final List<IBaseline> completeBaselines = this.sourceRepository.itemManager().fetchCompleteItems(this.baselines, 0, monitor.newChild(10));
            for (IBaseline baseline : completeBaselines) {
                final UUID key = baseline.getComponent().getItemId();
                if (!this.componentOperations.containsKey(key) && !this.replaceCandidates.containsKey(key) && !this.acceptComponents.containsKey(key)) {
                    this.allBaselines.add(baseline);
                }
            }
        }
        if (!this.changeSets.isEmpty()) {
            // Full change sets are needed for their components. The full items, not the original
            // handles, are added to allChangeSets.
            final List<IChangeSet> completeChangeSets = this.sourceRepository.itemManager().fetchCompleteItems(this.changeSets, 0, monitor.newChild(10));
            for (IChangeSet changeSet : completeChangeSets) {
                final UUID key = changeSet.getComponent().getItemId();
                if (!this.componentOperations.containsKey(key) && !this.replaceCandidates.containsKey(key) && !this.acceptComponents.containsKey(key)) {
                    this.allChangeSets.add(changeSet);
                }
            }
        }
    }

    /**
     * Rebuilds replaceCandidates from scratch on each call, so only the candidates from the most
     * recent call are kept.
     */
    private void decideComponentChanges(Collection<IComponentHandle> componentsToConsider) {
        final HashSet<UUID> replacedComponents = new HashSet<UUID>();
        // Only components replaced upstream that also have outgoing change sets become candidates.
        // For those, taking incoming changes alone is not enough.
        if (this.syncReport != null && !this.syncReport.getIncomingReplacedComponents().isEmpty()) {
            // we must have a source workspace since we only compute sync report w/ workspaces
            if (this.sourceWorkspace != null) {
                // any replaced components which have outgoing changes should be replaced.
                for (IComponentHandle componentHandle : this.syncReport.getIncomingReplacedComponents()) {
                    if (!this.syncReport.outgoingChangeSets(componentHandle).isEmpty()) {
                        replacedComponents.add(componentHandle.getItemId());
                    }
                }
            }
        }

        // A fresh map replaces the previous one, so candidates from an earlier call are discarded.
        this.replaceCandidates = new HashMap<UUID, IFlowNodeConnection.IComponentReplacementOp>();
        for (final IComponentHandle componentHandle : componentsToConsider) {
            if (replacedComponents.contains(componentHandle.getItemId())) {
                this.replaceCandidates.put(componentHandle.getItemId(), this.workspace.componentOpFactory().replaceComponent(componentHandle, this.sourceWorkspace, true));
            } else if (!this.componentOperations.containsKey(componentHandle.getItemId())) {
                decideComponentChanges(componentHandle);
            }
        }
    }

    /**
     * Compare the workspace with the source workspace, keeping the flags of
     * the previous sync report.
     */
    public void recomputeSyncReport(IProgressMonitor progress) throws TeamRepositoryException {
        // Reports exist only between two workspaces. Snapshot, baseline and history sources have
        // none.
        if (this.sourceWorkspace == null) {
            throw new IllegalStateException("Can only obtain sync reports for workspaces"); //$NON-NLS-1$
        }
        // Flags from the previous report are carried over. They are zero when there was none.
        int flags = 0;
        if (this.syncReport != null) {
            flags = this.syncReport.getFlags();
        }
        this.syncReport = this.workspace.compareTo(this.sourceWorkspace, flags, Collections.EMPTY_LIST, progress);
    }

    /**
     * Reset cached info to cause updated info to be computed
     */
    private void resetCachedInfo() {
        // Nulling componentOperations is what makes the next decideChanges call recompute
        // everything.
        this.componentOperations = null;
        this.replaceCandidates = null;
        this.affectedConfigurations = null;
        this.allBaselines = null;
        this.allChangeSets = null;
    }

    /**
     * Creates each named component in the target's repository and records an add op for it.
     * componentOperations must already exist, so decideChanges has to run first, or the put throws
     * NullPointerException.
     */
    public void createNewComponents(IProgressMonitor progress) throws TeamRepositoryException {
        // One unit of work per name to create.
        SubMonitor iterMonitor = SubMonitor.convert(progress, this.newComponentNames.size());
        IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(this.workspace.teamRepository());
        IAuditableHandle owner;
        // For a stream, the new components belong to the stream's owner. Otherwise they belong to
        // the contributor logged into the target's repository.
        if (this.workspace.isStream()) {
            owner = this.workspace.getOwner();
        } else {
            owner = RepositoryUtils.getLoggedInContributor(workspace.teamRepository());
        }
        for (Iterator<String> iNames = this.newComponentNames.iterator(); iNames.hasNext();) {
            final String name = iNames.next();
            IComponent component = wm.createComponent(name, owner, iterMonitor);
            // Recorded in addComponents too, so a later recompute after a reset still produces the
            // add op even though the name is gone.
            this.addComponents.put(component.getItemId(), component);
            this.componentOperations.put(component.getItemId(), this.workspace.componentOpFactory().addComponent(component, false));
            this.createdComponents.add(component);
            // Removing each name as it is processed keeps a second call from creating the same
            // components again. If creation fails partway, only the names not yet processed
            // remain.
            iNames.remove();
        }
    }
}
