/*
 * Verifies shares under a local root and reloads any that are out of sync. reloadOutOfSync takes
 * the share from each out-of-sync entry and passes them all to a merge load on the same root.
 * Progress is split 10 to 90 between requesting the reload and running it.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class LocalFileSystemVerifySharesOperation extends VerifySharesOperation {

    public LocalFileSystemVerifySharesOperation(IPath fs, OutOfSyncDilemmaHandler verifyDilemmaHandler) {
        super(fs, verifyDilemmaHandler);
    }

    protected void reloadOutOfSync(HashMap sharesByInputConfig, HashMap outdatedConfigs,
            HashMap outOfSync, IProgressMonitor monitor) throws FileSystemClientException, TeamRepositoryException {
        SubMonitor sub = SubMonitor.convert(monitor, 100);
        // With no out-of-sync entries nothing is reloaded and the monitor gets no work.
        if (!outOfSync.isEmpty()) {
            Collection sharesToReload = new ArrayList(outOfSync.size());
            for (Iterator i = outOfSync.values().iterator(); i.hasNext();) {
                IShareOutOfSync oos = (IShareOutOfSync)i.next();
                sharesToReload.add(oos.getShare());
            }
            // MERGE_LOAD makes the load merge when it hits a config collision. The handler must
            // also be a LoadDilemmaHandler, or the cast throws.
            LocalFileSystemLoadOperation op = new LocalFileSystemLoadOperation(copyFileAreaRoot, LocalFileSystemLoadOperation.MERGE_LOAD, (LoadDilemmaHandler) verifyInSyncDilemmaHandler);
            // The reload must be requested before run. requestReLoad rejects any share whose
            // anchor differs from copyFileAreaRoot.
            op.requestReLoad(sharesToReload, sub.newChild(10));
            op.run(sub.newChild(90));
        }
    }
}
