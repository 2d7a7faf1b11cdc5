/*
 * Loads repository content into a copy file area rooted at a local directory. execute holds a read
 * lock on the affected configurations while doLoad runs. The inherited load flow calls back here
 * for the mutator that writes files, for the shares in the area, and for deleting a share. The
 * load flags choose between a merging mutator and a plain one, and decide whether share info is
 * kept.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.ShareableFile;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaStore;
import com.ibm.team.filesystem.client.internal.load.LocalFileSystemLoadMutator;
import com.ibm.team.filesystem.client.internal.load.LocalFileSystemMergeLoadMutator;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.DilemmaHandler;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class LocalFileSystemLoadOperation extends LoadOperation {
    
    /**
     * Standard load.
     */
    public static final int NONE = 0;
    
    /**
     * Maintain the original load information for explicit shares.
     * 
     */
    public static final int MAINTAIN_SHARE_INFO = 1;
    
    /**
     * If the load results in a config collision, merge instead.
     */
    public static final int MERGE_LOAD = 2;

    private final IPath fileAreaRoot;
    /**
     * Bit set built from MAINTAIN_SHARE_INFO and MERGE_LOAD; NONE (0) means a standard load.
     */
    private final int loadFlags;
    /**
     * Looked up once for the root and reused by getCopyFileArea and getAllShares.
     */
    private CopyFileAreaStore cfa;

    public LocalFileSystemLoadOperation(IPath fileAreaRoot, int loadFlags, LoadDilemmaHandler dilemmaHandler) {
        super(dilemmaHandler);
        this.fileAreaRoot = fileAreaRoot;
        this.loadFlags = loadFlags;
        this.cfa = CopyFileAreaStore.getCopyFileArea(fileAreaRoot);
    }
    
    @Override
    public void requestReLoad(Collection shares, IProgressMonitor monitor)
            throws TeamRepositoryException {
        for (Object o : shares) {
            IShare share = (IShare)o;
            // Every share must be anchored at this operation's root. The first mismatch throws
            // before any reload is requested.
            if (!share.getAnchor().equals(fileAreaRoot)) {
                throw new IllegalArgumentException();
            }
        }
        super.requestReLoad(shares, monitor);
    }

    protected void execute(IProgressMonitor monitor)
            throws FileSystemClientException, TeamRepositoryException {
        // The lock is released in the finally block even if doLoad throws.
        FlowNodeLock lock = WorkspaceLockUtil.acquireRead(getAffectedConfigurations());
        try {
            doLoad(monitor);
        }
        finally {
            WorkspaceLockUtil.release(lock);
        }
    }

    protected FileSystemOperation getLoadMutator(IConnection connection, IComponentHandle rootFolder,
            Collection projectsToClean, Collection componentsToClean, LoadTree loadTree,
            LoadDilemmaHandler dilemmaHandler) throws TeamRepositoryException {
        // MERGE_LOAD takes precedence: with loadFlags 3 (both bits set) the merge mutator is
        // returned and MAINTAIN_SHARE_INFO has no effect on the mutator. The merge mutator gets a
        // one-entry map from the configuration to the projects to clean.
        if ((loadFlags & MERGE_LOAD) == MERGE_LOAD) {
            Map configurations = Collections.singletonMap(new ConfigurationDescriptor(connection, rootFolder), projectsToClean);
            return new LocalFileSystemMergeLoadMutator(connection, configurations, loadTree, fileAreaRoot, componentsToClean, (DilemmaHandler) dilemmaHandler);
        }
        int flags = NONE;
        if ((loadFlags & MAINTAIN_SHARE_INFO) == MAINTAIN_SHARE_INFO) {
            // Turns the MAINTAIN_SHARE_INFO bit into the plain mutator's flag value 1; otherwise
            // the mutator gets 0.
            flags = 1;
        }
        return new LocalFileSystemLoadMutator(connection, rootFolder, projectsToClean, loadTree, fileAreaRoot, componentsToClean, flags, dilemmaHandler);
    }

    protected boolean maintainShareInfo() {
        // True when either defined bit is set, that is for flags 1, 2 or 3, and false for 0.
        return ((loadFlags & MERGE_LOAD) == MERGE_LOAD || (loadFlags & MAINTAIN_SHARE_INFO) == MAINTAIN_SHARE_INFO);
    }

    protected IShareable getShareable(String directory) {
        // The directory is taken relative to the root.
        return new ShareableFile(fileAreaRoot, fileAreaRoot.append(directory).toFile());
    }
    
    protected boolean existsOnMirror(String path) {
        return fileAreaRoot.append(path).toFile().exists();
    }

    @Override
    protected CopyFileAreaStore getCopyFileArea() {
        return cfa;
    }
    
    /**
     * Depth first: children are deleted before their directory, because File.delete does not
     * remove a non-empty directory.
     */
    private void deleteSubtree(File file) throws FileSystemClientException {
        if (file.isDirectory()) {
            File [] children = file.listFiles();
            for (int i = 0; i < children.length; i++) {
                deleteSubtree(children[i]);
            }
        }
        file.delete();
    }

    @Override
    protected IShare[] getAllShares() throws FileSystemClientException {
        return SharingManager.getInstance().allShares(cfa);
    }

    @Override
    protected void deleteShare(IShareable shareable,
            IProgressMonitor monitor) throws FileSystemClientException {
        // A shareable whose local path has no segments (the area root itself) is only unshared,
        // and its files stay on disk.
        if (shareable.getLocalFullPath().segmentCount() > 0) {
            deleteSubtree(((ShareableFile)shareable).getFile());
        }
        ((Shareable)shareable).unshare(monitor);
    }

    protected IVerifyInSyncOperation getVerifyInSyncOperation(OutOfSyncDilemmaHandler verifyInSyncDilemmaHandler) {
        // Checks sync against the same root that this load writes to.
        return new LocalFileSystemVerifySharesOperation(fileAreaRoot, verifyInSyncDilemmaHandler);
    }
}
