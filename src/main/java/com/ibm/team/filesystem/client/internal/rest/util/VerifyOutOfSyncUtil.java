/*
 * Runs a verify-in-sync operation on a whole workspace or chosen components and answers its
 * questions from instructions in the request instead of prompting. verifyInSync builds the handler
 * through getOutOfSyncDilemmaHandler, which maps instruction strings to numbers with
 * getInstruction and writes out-of-sync shares straight into the result DTO's list. Backup and
 * deleted-content questions are passed to a SandboxUpdateDilemmaUtil built from the request's
 * sandbox-update parameters. A cancelled run is recorded as a flag in the result rather than
 * thrown.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsOutOfSyncInstructions;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxUpdateDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsVerifyInSync;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.FilesystemRestClientDTOsyncFactory;
import com.ibm.team.filesystem.common.internal.rest.client.sync.VerifyInSyncResultDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class VerifyOutOfSyncUtil {

    /**
     * Progress is split 10 to building the handler, 1 to the connection and 89 to the run. With no
     * component IDs the whole workspace is verified; otherwise each ID string is parsed as a UUID
     * into a component handle.
     */
    public static VerifyInSyncResultDTO verifyInSync(final ParmsVerifyInSync parms, IProgressMonitor progress) throws TeamRepositoryException {
        final SubMonitor monitor = SubMonitor.convert(progress, 100);

        final VerifyInSyncResultDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createVerifyInSyncResultDTO();

        // The handler is given the result's own lists, so shares reported during the run appear in
        // the returned DTO.
        final OutOfSyncDilemmaHandler dilemmaHandler = getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, result.getOutOfSyncShares(), 
                parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma(), monitor.newChild(10));
        final IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(dilemmaHandler);
        IWorkspaceConnection workspace = parms.workspace.getWorkspaceConnection(monitor.newChild(1));
        if (parms.componentItemIds == null || parms.componentItemIds.length == 0)
            verifyOp.addToVerify(workspace);
        else {
            for (final String componentItemId : parms.componentItemIds) {
                IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(workspace, UUID.valueOf(componentItemId), null);
                verifyOp.addToVerify(workspace, componentHandle);
            }
        }
        try {
            verifyOp.run(monitor.newChild(89));
        } catch (OperationCanceledException e) {
            result.setCancelled(true);
        }

        return result;
    }

    public static OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler(final ParmsOutOfSyncInstructions outOfSyncInstructions,
                                                                final List<ShareDTO> sharesOutOfSyncReported, 
                                                                final ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler,
                                                                final SandboxUpdateDilemmaDTO sandboxUpdateDilemma,
                                                                final IProgressMonitor monitor) {
        SubMonitor dilemmaMonitor = SubMonitor.convert(monitor, 100);
        // Without instructions the default handler is used and the sandbox-update parameters are
        // ignored.
        if (outOfSyncInstructions == null) {
            return OutOfSyncDilemmaHandler.getDefault();
        }

        final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(sandboxUpdateDilemmaHandler, sandboxUpdateDilemma);
        
        // A missing instruction string is null and maps to 2 through getInstruction.
        final int noPendingChangesInstruction = getInstruction(outOfSyncInstructions.outOfSyncNoPendingChanges);
        final int withPendingChangesInstruction = getInstruction(outOfSyncInstructions.outOfSyncWithPendingChanges);
        // Missing Boolean flags count as false.
        final boolean removedSharesInstruction = (outOfSyncInstructions.deleteRemovedShares == null)? false : outOfSyncInstructions.deleteRemovedShares.booleanValue();
        final boolean preserveLocalChangesInstruction = (outOfSyncInstructions.preserveLocalChanges == null)? false : outOfSyncInstructions.preserveLocalChanges.booleanValue();
        final OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = new OutOfSyncDilemmaHandler() {


            @Override
            public int outOfSync(Collection<IShareOutOfSync> sharesOutOfSync) {

                if (sharesOutOfSyncReported != null) {
                    // Remaining work is reset on every call, one unit per share reported.
                    dilemmaMonitor.setWorkRemaining(sharesOutOfSync.size());
                    for(final IShareOutOfSync shareOutOfSync : sharesOutOfSync) {
                        sharesOutOfSyncReported.add(CoreUtil.translateShare(shareOutOfSync.getShare(), dilemmaMonitor.newChild(1)));
                    }
                }

                final IShare shares[] = new IShare[sharesOutOfSync.size()];
                int shareIndex = 0;
                for(final IShareOutOfSync shareOutOfSync : sharesOutOfSync) {
                    shares[shareIndex++] = shareOutOfSync.getShare();
                }
                final ILocalChange[] changes = FileSystemCore.getSharingManager().getLocalChangeManager().getPendingChanges(shares);
                if (changes.length == 0) {
                    return noPendingChangesInstruction;
                } else {
                    return withPendingChangesInstruction;
                }
            }


            @Override
            public boolean willIgnoreAllSharesOutOfSync() {
                // True only when nothing is to be reported and both instructions are "continue".
                if (sharesOutOfSyncReported == null && noPendingChangesInstruction == 0 && withPendingChangesInstruction == 0) {
                    return true;
                }
                return false;
            }


            @Override
            public int collision(Collection<ICollision> collisions,
                                 Collection<IRemovedShare> removedShares,
                                 Collection<IShareOutOfSync> sharesOutOfSync) {
                for(final ICollision collision : collisions) {
                    if (collision.getLocations().size() == 1) {
                        collision.setLoadLocation(collision.getLocations().iterator().next());
                    } else {
                        return 2;
                    }
                }
                for(final IRemovedShare removedShare : removedShares) {
                    removedShare.isToBeDeleted(removedSharesInstruction);
                }
                return 0;
            }


            @Override
            public BackupDilemmaHandler getBackupDilemmaHandler() {
                return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
            }


            @Override
            public int deletedContent(Collection<IShareable> contentDeleted) {
                return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
            }


            @Override
            public boolean isPreserveLocalChangesOnLoadOutOfSync() {
                return preserveLocalChangesInstruction;
            }

        };
        return outOfSyncDilemmaHandler;
    }


    /**
     * Maps "load" to 100, "cancel" to 1 and "continue" to 0; anything else, null included, gives
     * 2, the same value collision returns for an unresolved collision.
     */
    private static int getInstruction(String instruction) {
        if ("load".equals(instruction)) {
            return 100;
        } else if ("cancel".equals(instruction)) {
            return 1;
        } else if ("continue".equals(instruction)) {
            return 0;
        } else {
            // unrecognised instruction
            return 2;
        }
    }

}
