/*
 * Queues moves of versionable items to new parent folders, optionally renaming them, and then
 * commits each move into a workspace, folding it into a pending conflict resolution when the
 * logical conflict report allows. Callers queue work through the move overloads and then run the
 * operation. Execute first verifies in one pass that the affected components are in sync, then,
 * for each queued move in insertion order, fetches the item, edits a working copy, picks a change
 * set, commits, and applies the returned update report locally. The static candidateForMove check
 * lets callers test a logical change before queueing it.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.MoveDilemmaHandler;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IVersionableManager;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class MoveToResolveConflictOperation extends FileSystemOperation {

    /**
     * Filled by the move overloads and read only by execute, in insertion order; nothing here
     * clears it, so running again would replay the same moves.
     */
    private ArrayList<MoveToDo> movesToDo = new ArrayList<>();
    /**
     * Never null after construction; falls back to the default handler, though the superclass
     * still receives the argument as passed.
     */
    private MoveDilemmaHandler moveProblemHandler;
    
    /**
     * Immutable record of one queued move; newName is null when the item keeps its name, and
     * conflictReport may be null because the move overloads do not check it.
     */
    private static class MoveToDo {
        public final IWorkspaceConnection workspaceConnection;
        public final IComponentHandle currentComponent;
        public final IVersionableHandle itemToMove;
        public final IComponentHandle newComponent;
        public final IFolderHandle newParent;
        public final String newName;
        public final ILogicalConflictReport conflictReport;
        public MoveToDo(IWorkspaceConnection workspaceConnection,
            IComponentHandle currentComponent, IVersionableHandle itemToMove, IComponentHandle newComponent,
            IFolderHandle newParent, ILogicalConflictReport conflictReport) {
            this(workspaceConnection, currentComponent, itemToMove, newComponent, newParent, null, conflictReport);
        }
        public MoveToDo(IWorkspaceConnection workspaceConnection,
            IComponentHandle currentComponent, IVersionableHandle itemToMove, IComponentHandle newComponent,
            IFolderHandle newParent, String newName, ILogicalConflictReport conflictReport) {
            this.workspaceConnection = workspaceConnection;
            this.currentComponent = currentComponent;
            this.itemToMove = itemToMove;
            this.newComponent = newComponent;
            this.newParent = newParent;
            this.newName = newName;
            this.conflictReport = conflictReport;
            // The move overloads always pass the current component as the new one, so this guard
            // only fires for other callers of the constructor.
            if (!currentComponent.sameItemId(newComponent)) {
                throw new UnsupportedOperationException("Move between components not supported yet");
            }
        }
        
    }
    
    public MoveToResolveConflictOperation(MoveDilemmaHandler problemHandler) {
        super(problemHandler);
        this.moveProblemHandler = problemHandler != null ? problemHandler : MoveDilemmaHandler.getDefault();
    }
    
    /**
     * Queues a move that keeps the item's name; the conflict report is optional and nothing runs
     * until the operation is executed.
     */
    public void move(IWorkspaceConnection workspaceConnection, IComponentHandle currentComponent, IVersionableHandle itemToMove, IFolderHandle folder, ILogicalConflictReport logicalConflictReport) {
        if (workspaceConnection == null) throw new IllegalArgumentException();
        if (currentComponent == null) throw new IllegalArgumentException();
        if (itemToMove == null) throw new IllegalArgumentException();
        if (folder == null) throw new IllegalArgumentException();
        movesToDo.add(new MoveToDo(workspaceConnection, currentComponent, itemToMove, currentComponent, folder, logicalConflictReport));
    }

    /**
     * Same as the other overload but also renames the item, so a null name is rejected here
     * instead of being treated as keep-the-name.
     */
    public void move(IWorkspaceConnection workspaceConnection, IComponentHandle currentComponent, IVersionableHandle itemToMove, IFolderHandle folder, String name, ILogicalConflictReport logicalConflictReport) {
        if (workspaceConnection == null) throw new IllegalArgumentException();
        if (currentComponent == null) throw new IllegalArgumentException();
        if (itemToMove == null) throw new IllegalArgumentException();
        if (folder == null) throw new IllegalArgumentException();
        if (name == null) throw new IllegalArgumentException();
        movesToDo.add(new MoveToDo(workspaceConnection, currentComponent, itemToMove, currentComponent, folder, name, logicalConflictReport));
    }

    protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        // One unit for verification plus four per move (fetch, change set choice, commit, update);
        // for example two moves give 1 + 2 * 4 = 9 units, and the first unit goes unused when
        // verification is skipped.
        SubMonitor mon = SubMonitor.convert(monitor, 1 + movesToDo.size() * 4);
        // Verification is skipped when it is disabled for this operation or when the handler would
        // ignore every out-of-sync share anyway.
        if (verifyInSyncEnabled() && !moveProblemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
            IVerifyInSyncOperation verify = IOperationFactory.instance.getVerifyInSyncOperation(moveProblemHandler.getOutOfSyncDilemmaHandler());
            // All components are collected first so the verify operation runs once for the whole
            // batch rather than once per move.
            for (Iterator it = movesToDo.iterator(); it.hasNext();) {
                MoveToDo todo = (MoveToDo) it.next();
                verify.addToVerify(todo.workspaceConnection, todo.currentComponent);
                // The target component is added only when it differs from the source; with the
                // move overloads it never does.
                if (!todo.currentComponent.sameItemId(todo.newComponent)) {
                    verify.addToVerify(todo.workspaceConnection, todo.newComponent);
                }
            }
            verify.run(mon.newChild(1));
        }
        checkCancelled(mon);
        
        for (Iterator it = movesToDo.iterator(); it.hasNext();) {
            MoveToDo todo = (MoveToDo) it.next();
            
            IConfiguration configuration = todo.workspaceConnection.configuration(todo.currentComponent);

            IVersionableManager workspaceManager = SCMPlatform.getWorkspaceManager(todo.workspaceConnection.teamRepository()).versionableManager();
            IVersionable itemToMove;
            // A handle carrying a state id names one specific state, fetched from the repository;
            // otherwise the item's current state in the workspace configuration is used.
            if (todo.itemToMove.hasStateId()) {
                itemToMove = workspaceManager.fetchCompleteState(todo.itemToMove, mon.newChild(1));
            } else {
                itemToMove = configuration.fetchCompleteItem(todo.itemToMove, mon.newChild(1));
            }
            // The fetched state is not edited directly; the parent and name changes go onto a
            // working copy that the save operation carries.
            itemToMove = (IVersionable) itemToMove.getWorkingCopy();
            itemToMove.setParent(todo.newParent);
            if (todo.newName != null) {
                itemToMove.setName(todo.newName);
            }
            
            IWorkspaceConnection.ISaveOp save = todo.workspaceConnection.configurationOpFactory().save(itemToMove);
            
            // Chosen before the commit so the move lands in a change set that already touches this
            // item when one exists.
            IChangeSetHandle changeSet = getBestCs(todo.workspaceConnection, todo.currentComponent, itemToMove, mon.newChild(1));
            
            Collection save2;
            if (shouldRemoveConflict(todo.itemToMove, todo.currentComponent, todo.conflictReport)) {
                // Only reached when shouldRemoveConflict returned true, which needs a non-null
                // report; findConflictReport can still return null if no item conflict matches,
                // and the move is then saved without a merge.
                IItemConflictReport conflictReport = findConflictReport(todo.itemToMove, todo.currentComponent, todo.conflictReport);
                // The merge pairs the save with the selected and proposed contributor states, so
                // committing it records the move as the conflict's resolution.
                save2 = conflictReport == null ? Collections.singleton(save) : Collections.singleton(todo.workspaceConnection.configurationOpFactory().merge(save, conflictReport.getSelectedContributorState(), conflictReport.getProposedContributorState()));
            } else {
                save2 = Collections.singleton(save);
            }
            // The commit yields an update report describing local changes, which the update
            // operation below applies.
            IUpdateReport updateReport = todo.workspaceConnection.commit(changeSet, save2, mon.newChild(1));
                
            UpdateOperation updateOp = new UpdateOperation(todo.workspaceConnection, Collections.singletonList(updateReport), 3, moveProblemHandler, null);
            // The components were already verified at the start, so the nested update must not
            // verify them again.
            disableVerifyInSync(updateOp);
            updateOp.run(mon.newChild(1));
        }
    }

    /**
     * Returns the first item conflict in the component whose item id matches, or null when there
     * is no report or no match.
     */
    private IItemConflictReport findConflictReport(IVersionableHandle itemToMove, IComponentHandle component, ILogicalConflictReport conflictReport) {
        if (conflictReport != null) {
            for (Iterator it = conflictReport.conflictReport().getConflictsForComponent(component).iterator(); it.hasNext();) {
                IItemConflictReport itemReport = (IItemConflictReport) it.next();
                if (itemReport.item().sameItemId(itemToMove)) {
                    return itemReport;
                }
            }
        }
        return null;
    }

    // Decides from the first logical change of the item whether the move should also resolve its conflict
    private boolean shouldRemoveConflict(IVersionableHandle itemToMove, IComponentHandle component, ILogicalConflictReport conflictReport) {
        // The first change is taken from the returned collection and removed from it, so the later
        // loops scan only the item's remaining changes. Any non-conflict change resolves; for a
        // conflict the code decides: code 10 true, code 9 false, a conflict of change type 2
        // false, and codes 6, 7 and 8 true unless another conflict of code 9 remains. Example: a
        // first conflict of code 7 with one further conflict of code 9 gives false.
        if (conflictReport == null) return false;
        Collection changes = conflictReport.getChange(component, itemToMove);
        if (changes.isEmpty()) return false;
        ILogicalChange logicalChange = (ILogicalChange) changes.iterator().next();
        changes.remove(logicalChange);
        if (logicalChange.kind() == 1) {
            ILogicalConflict conflict = (ILogicalConflict) logicalChange;
            if (conflict.conflictType() == 1) {
                // For the code 1 case a folder always resolves; for other items, any conflicting
                // item with the same id as the conflict's own item blocks resolution.
                if (logicalChange.item() instanceof IFolderHandle) return true;
                for (Iterator it = conflict.conflictingItems().iterator(); it.hasNext();) {
                    IVersionableHandle item = (IVersionableHandle) it.next();
                    if (item.sameItemId(conflict.item())) return false;
                }
                return true;
            } else if (conflict.conflictType() == 2) {
                // For the code 2 case a folder resolves; otherwise any remaining conflict of code
                // 1 on the same item blocks it.
                if (logicalChange.item() instanceof IFolderHandle) return true;
                for (Iterator it = changes.iterator(); it.hasNext();) {
                    ILogicalChange changei = (ILogicalChange) it.next();
                    if (changei.kind() == 1) {
                        ILogicalConflict confli = (ILogicalConflict) changei;
                        if (confli.conflictType() == 1) return false;
                    }
                }
                return true;
            } else if (conflict.isChangeType(2)) {
                return false;
            } else if (conflict.conflictType() == 10) {
                return true;
            } else if (conflict.conflictType() == 9) {
                return false;
            } else if (conflict.conflictType() == 7) {
                for (Iterator it = changes.iterator(); it.hasNext();) {
                    ILogicalChange changei = (ILogicalChange) it.next();
                    if (changei.kind() == 1) {
                        ILogicalConflict confli = (ILogicalConflict) changei;
                        if (confli.conflictType() == 9) return false;
                    }
                }
                return true;
            } else if (conflict.conflictType() == 8) {
                for (Iterator it = changes.iterator(); it.hasNext();) {
                    ILogicalChange changei = (ILogicalChange) it.next();
                    if (changei.kind() == 1) {
                        ILogicalConflict confli = (ILogicalConflict) changei;
                        if (confli.conflictType() == 9) return false;
                    }
                }
                return true;
            } else if (conflict.conflictType() == 6) {
                for (Iterator it = changes.iterator(); it.hasNext();) {
                    ILogicalChange changei = (ILogicalChange) it.next();
                    if (changei.kind() == 1) {
                        ILogicalConflict confli = (ILogicalConflict) changei;
                        if (confli.conflictType() == 9) return false;
                    }
                }
                return true;
            } else {
                // Any conflict code not listed above leaves the conflict in place.
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Scans the active change sets of the component and returns the first one holding a change to
     * this item. When none matches it uses the current change set, and only when there is none
     * creates one with an empty comment. The second progress unit is consumed only on that
     * creation path.
     */
    private IChangeSetHandle getBestCs(IWorkspaceConnection workspaceConnection, IComponentHandle component, IVersionable itemToMove, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor mon = SubMonitor.convert(monitor, 2);
        List changeSets = workspaceConnection.activeChangeSets(component);
        // Handles are fetched as full items because the changes of each set are needed for the
        // scan.
        changeSets = workspaceConnection.teamRepository().itemManager().fetchCompleteItems(changeSets, 0, mon.newChild(1));
        for (Iterator csIt = changeSets.iterator(); csIt.hasNext();) {
            IChangeSet changeSet = (IChangeSet) csIt.next();
            for (Iterator changeIt = changeSet.changes().iterator(); changeIt.hasNext();) {
                IChange change = (IChange) changeIt.next();
                IVersionableHandle itemHandle = change.item();
                if (itemToMove.sameItemId(itemHandle)) return changeSet;
            }
        }
        IChangeSetHandle retval = workspaceConnection.getCurrentChangeSet(component);
        if (retval == null) {
            retval = workspaceConnection.createChangeSet(component, "", true, mon.newChild(1));
        }
        return retval;
    }

    /**
     * Tells whether a logical change can be resolved by a move. Kind 2 never can, and kind 3 is
     * refused only when it has change type 20 but neither 2 nor 8. Any other kind is treated as a
     * conflict and refused for change type 2, code 9, or code 1 when its own item appears among
     * the conflicting items.
     */
    public static boolean candidateForMove(ILogicalChange logicalChange) {
        if (logicalChange.kind() == 2) {
            return false;
        } else if (logicalChange.kind() == 3) {
            if (!logicalChange.isChangeType(2) && logicalChange.isChangeType(20) && !logicalChange.isChangeType(8)) {
                return false;
            }
        } else {
            if (logicalChange.isChangeType(2)) return false;
            if (((ILogicalConflict)logicalChange).conflictType() == 9) return false;
            if (((ILogicalConflict)logicalChange).conflictType() == 1) {
                for (Iterator j = ((ILogicalConflict)logicalChange).conflictingItems().iterator(); j.hasNext();) {
                    IVersionableHandle item = (IVersionableHandle) j.next();
                    if (item.sameItemId(logicalChange.item())) return false;
                }
            }
        }
        return true;
    }

}
