/*
 * Supplies the default answers to dilemmas raised during delivery. Combined problems, history
 * reordering, incoming replaces and replaced components answer FAIL, while non-default targets,
 * component adds or removes and held locks answer CONTINUE, and no locks are chosen for release.
 * Two lazily created shared instances exist: the plain default and a variant that answers NO to
 * unchecked-in changes. The constructor is protected, so callers outside the package use the
 * static getters or subclass to change single answers.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.internal.operations.ChangeHistoryChangeSetsDilemmaHandler;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Default handler for hierarchy. Set non-default handlers to configure other
 * behavior.
 * <p>
 * Any dilemma handler which does not NOT already extend this class may do so,
 * or they may extend IDilemmaHandler directly.
 * 
 * @see DilemmaHandler
 */
public class DeliverDilemmaHandler extends ChangeHistoryChangeSetsDilemmaHandler {
    private static DeliverDilemmaHandler instance = null;
    /**
     * Cached separately so that the no-check-ins variant never replaces the plain default.
     */
    private static DeliverDilemmaHandler noCheckedInInstance = null;
    
    public static DeliverDilemmaHandler getDefault_2() {
        if (instance == null) {
            instance = new DeliverDilemmaHandler();
        }
        return instance;
    }
    
    public static DeliverDilemmaHandler getDefaultNoCheckIns() {
        if (noCheckedInInstance == null) {
            // Anonymous subclass that overrides only uncheckedInChanges; NO declines checking in
            // local changes, and every other answer is inherited.
            noCheckedInInstance = new DeliverDilemmaHandler() {
                @Override
                public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> changes) {
                    return IDilemmaHandler.NO;
                }
            };
        }
        return noCheckedInInstance;
    }
    
    /**
     * Outside this package, only subclasses can construct instances.
     */
    protected DeliverDilemmaHandler() {
        // hide constructor
    }

    public int notDefaultTarget(Collection<IWorkspaceConnection> targets) {
        return IDilemmaHandler.CONTINUE;
    }

    public int componentsToBeAddedOrRemoved(List<IComponentHandle> added, List<IComponentHandle> removed) {
        return IDilemmaHandler.CONTINUE;
    }
    
    /**
     * Fails if any component would be replaced; otherwise defers to
     * {@link #componentsToBeAddedOrRemoved(List, List)}.
     * @param workspaceComponentOperationsList
     * @param monitor
     * @throws TeamRepositoryException 
     */
    public int componentsToBeAddedRemovedOrReplaced(List<IWorkspaceComponentOperations> workspaceComponentOperationsList, IProgressMonitor monitor) throws TeamRepositoryException {
    	// Components from every operation are merged into three flat lists, so the same component
    	// reported by two operations appears twice.
    	List<IComponentHandle> added = new ArrayList<IComponentHandle>();
    	List<IComponentHandle> removed = new ArrayList<IComponentHandle>();
    	List<IComponentHandle> replaced = new ArrayList<IComponentHandle>();
    	
    	for (IWorkspaceComponentOperations ops : workspaceComponentOperationsList) {
    		added.addAll(ops.getAddedComponents());
    		removed.addAll(ops.getRemovedComponents());
    		replaced.addAll(ops.getReplacedComponents());
    	}
    	
    	// Example: operations with added [A] and [B] and nothing replaced give
    	// componentsToBeAddedOrRemoved([A, B], []), which is CONTINUE by default. A single
    	// replaced component in any operation gives FAIL without consulting that method. An empty
    	// operation list reaches it with two empty lists.
    	if (replaced.isEmpty()) {
            return componentsToBeAddedOrRemoved(added, removed);
    	}
        return IDilemmaHandler.FAIL;
    }

    public int deliverCombinedProblem(IWorkspaceConnection workspaceConnection, IChangeHistorySyncReport syncReport, List<IBaselineHandle> baselines, List<IChangeSetHandle> changeSets, TeamRepositoryException exception) {
        return IDilemmaHandler.FAIL;
    }

    public Map<IStreamLockReport, IWorkspaceConnection> locksToRelease(Map<IStreamLockReport, IWorkspaceConnection> locks) {
        // An empty map means no held lock is chosen for release; Collections.EMPTY_MAP is
        // immutable, so callers cannot add to it.
        return Collections.EMPTY_MAP;
    }

    /**
     * Does nothing.
     * 
     * @param locks
     */
    public void locksWereHeld(Map<IStreamLockReport, IWorkspaceConnection>  locks) {
        // do nothing
    }

    /**
     * When acquiring locks, the requestsLeft will be 0 if its the last attempt before failing.
     * 
     * @param lock
     * @param workspaceConnection
     * @param requestsLeft
     */
    public int lockBeingHeld(IStreamLockReport lock, IWorkspaceConnection workspaceConnection, int requestsLeft) {
        // The answer does not depend on requestsLeft, not even on the final attempt where it is 0.
        return IDilemmaHandler.CONTINUE;
    }

    public LockDilemmaHandler getLockDilemmaHandler() {
        // Builds a new LockDilemmaHandler on each call instead of caching one.
        return new LockDilemmaHandler();
    }

    public int deliveryRequiresHistoryReordering(IWorkspaceConnection source, IWorkspaceConnection target, IComponent component) {
        return IDilemmaHandler.FAIL;
    }

	public int deliveryWithIncomingReplace(List<IComponentHandle> components, IProgressMonitor monitor) {
		return IDilemmaHandler.FAIL;
	}


    /**
     * One source and target pair's component changes; componentsToBeAddedRemovedOrReplaced reads
     * only the three component lists, never the workspaces.
     */
    public static interface IWorkspaceComponentOperations {
    	public IWorkspaceConnection getSourceWorkspace ();
    	public IWorkspaceConnection getTargetWorkspace ();
    	public List<IComponentHandle> getAddedComponents();
    	public List<IComponentHandle> getRemovedComponents();
    	public List<IComponentHandle> getReplacedComponents();
    }


    /**
     * Returns the plain default instance, never the no-check-ins variant, typed as
     * UpdateDilemmaHandler.
     */
    public static UpdateDilemmaHandler getDefault() {
	    return DeliverDilemmaHandler.getDefault_2();
    }
}
