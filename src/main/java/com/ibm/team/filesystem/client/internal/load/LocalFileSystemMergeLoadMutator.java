/*
 * Applies a merge-style load plan to the local disk under a root directory, giving
 * MergeLoadMutator its disk operations: create, replace, modify, delete and list files and
 * folders, and locate shareables. Paths arrive as String[] segments or IPaths and are all resolved
 * against root through PathUtils.getFile. New and modified file content is fetched through
 * contentSession with a DownloadHandler built from the deferred update information, the file item
 * and this mutator.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileSystemStatus;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.LocalFileStorage;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.ShareableFile;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaStore;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.operations.DilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

public class LocalFileSystemMergeLoadMutator extends MergeLoadMutator {

    /**
     * Root directory; the constructor requires it to exist and be a directory.
     */
    private final File root;

    public LocalFileSystemMergeLoadMutator(IConnection repositoryConnection, Map configurations, 
            LoadTree loadPlan, IPath fileSystemRoot, Collection subtractiveLocations, DilemmaHandler dilemmaHandler)
            throws TeamRepositoryException {

        super(repositoryConnection, configurations, loadPlan, fileSystemRoot, subtractiveLocations, dilemmaHandler);

        root = fileSystemRoot.toFile();
        if (!root.exists() || !root.isDirectory())
            throw new IllegalArgumentException(NLS.bind(Messages.LocalFileSystemMergeLoadMutator_0, fileSystemRoot));
    }

    protected void createNewFile(IComponentHandle wcHandle, String[] relativePath,
            IVersionableHandle fileItem, Date lastModified,
            ITeamRepository repo, IContent content, DeferredUpdateInformation i,
            IProgressMonitor monitor) throws FileSystemClientException,
            TeamRepositoryException {
        File newFile = PathUtils.getFile(root, relativePath);
        newFile.setLastModified(lastModified.getTime());
        // An existing file or folder at the path is removed first, so the file is always created
        // fresh.
        if (newFile.exists()){
            deleteSubtree(newFile);
        }

        try {
            newFile.createNewFile();
        } catch (IOException e) {
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR,
                    367, 
                    NLS.bind(Messages.LocalFileSystemMergeLoadMutator_1, newFile.getPath()), e));
        }

        // A null content leaves a new empty file. Otherwise the DownloadHandler receives the bytes
        // along with the deferred update information.
        if (content != null) {
            contentSession.retrieveContent(content, new DownloadHandler(i, fileItem, this));
        } 

    }

    protected IFileStorage createNewFolder(IComponentHandle configuration, String[] path,
            IVersionableHandle newFolder,
            IProgressMonitor monitor) throws FileSystemClientException {
        File newFolderFile =  PathUtils.getFile(root, path);
        // An existing folder is reused with its contents untouched. mkdir makes one level only, so
        // the parent folder must already exist.
        if (!newFolderFile.exists() && !newFolderFile.mkdir()){
            throw new FileSystemClientException(new FileSystemStatus(IStatus.ERROR,
                    368, NLS.bind(Messages.LocalFileSystemMergeLoadMutator_2, path)));
        }
        // The monitor is optional, so it is marked done only when given.
        if (monitor != null)
            monitor.done();
        return new LocalFileStorage(getRoot(), newFolderFile);
        }

    /**
     * @param file
     * @throws FileSystemClientException
     */
    private void deleteSubtree(File file) throws FileSystemClientException{
        // Children are deleted before the directory itself, since File.delete removes only empty
        // directories.
        if (file.isDirectory()){
            File[] children = file.listFiles();
            for (int i=0; i < children.length; i++){
                deleteSubtree(children[i]);
            }
        }
        file.delete();
    }

    protected void deleteSubtree(IPath path, IProgressMonitor monitor) throws FileSystemClientException, TeamRepositoryException {

        File localFile = PathUtils.getFile(root, path.segments());
        // A path with no segments resolves to the root itself, so it is refused rather than wiping
        // the whole load area.
        if (path.segmentCount() == 0){
                throw new IllegalArgumentException();
        }

        if (localFile.exists()){
            deleteSubtree(localFile);
        }
    }

    protected List getChildren(IPath full) throws FileSystemClientException {
        File folder = PathUtils.getFile(root, full.segments());
        File[] childFiles = folder.listFiles();
        // listFiles gives null when the folder is missing or is not a directory. Both null and an
        // empty folder return the shared immutable empty list, so callers must not add to the
        // result.
        if (childFiles == null || childFiles.length == 0)
            return Collections.EMPTY_LIST;
        ArrayList children = new ArrayList();
        for (int i = 0; i < childFiles.length; i++) {
            children.add(new ShareableFile(getRoot(), childFiles[i]));
        }
        return children;
    }

    protected Shareable getShareable(IPath full) {
        File file = PathUtils.getFile(root, full.segments());
        // Returns null when nothing exists at the path, so callers must check before use.
        if (file.exists()){
            return new ShareableFile(getRoot(), file);
        } else {
            return null;
        }
    }

    /**
     * Always false: every file under a local root is reachable directly on disk.
     */
    protected boolean isSpecialCase(IShareable shareable) {
        // all files on disk in the local file system are accessible
        return false;
    }

    protected IFileStorage pathToIFileStorage(IPath file) {
        File localFile = PathUtils.getFile(root, file.segments());
        return new LocalFileStorage(getRoot(), localFile);
    }

    protected void modifyFile(IComponentHandle configuration, IVersionableHandle fileItem,
            ITeamRepository repository, Date lastModified,
            DeferredUpdateInformation i, IProgressMonitor monitor)
            throws FileSystemClientException, TeamRepositoryException {

        // The existing file is not deleted first; the DownloadHandler writes i.content over it.
        contentSession.retrieveContent(i.content, new DownloadHandler(i, fileItem, this));

    }

    protected Shareable getNonExistantShareable(FileItemInfo info,
            IComponentHandle configuration, IContextHandle root, IProgressMonitor monitor) throws FileSystemClientException {
        CopyFileAreaStore copyFileAreaStore = CopyFileAreaStore.getCopyFileArea(getRoot());
        // The local path comes from what the copy file area store recorded for this item,
        // component and context. The resulting file may not exist on disk.
        IPath localPath = copyFileAreaStore.getLocalPathFor(info.getVersionableHandle(), configuration, root, monitor);
        File localFile = PathUtils.getFile(this.root, localPath.segments());
        return new ShareableFile(getRoot(), localFile);
    }
}
