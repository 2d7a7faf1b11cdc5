/*
 * Loads a component's files and folders onto the local disk under a root directory, acting as the
 * disk-backed side of LoadMutator. deleteRootArea clears space before a load. When the root is
 * shared with this connection, it removes only this component's top-level shared entries;
 * otherwise it removes everything under the load locations. createNewFolder records each folder's
 * local path in foldersCreated, keyed by item id, and both create methods look up their parent
 * there, so a parent folder must be created before its children. File content is streamed to disk
 * by a download adapter that reports checksum and size back to the deferred download information,
 * and updateMetaData builds stored item info from that information.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileSystemStatus;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.LocalFileStorage;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.ShareableFile;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaStore;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.repository.client.IDownloadHandler;
import com.ibm.team.repository.client.internal.ContentManager;
import com.ibm.team.repository.client.util.DownloadAdapter;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.utils.HashComputingInputStream;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class LocalFileSystemLoadMutator extends LoadMutator {

    /**
     * Directory form of fileSystemRoot. The constructor rejects it unless it exists and is a
     * directory, and every local path is resolved beneath it.
     */
    private final File root;
    private final IComponentHandle component;
    /**
     * Top-level load locations, held as IPaths built from the String[] segment arrays passed in.
     * An empty set means the whole root is the load location.
     */
    private final HashSet loadLocations;
    /**
     * Maps a created folder's item id to its path relative to root. A child can only be placed
     * once its parent has an entry here, or once the child is itself top-level.
     */
    private HashMap foldersCreated;
    /**
     * Holds item ids rather than handles, so isShareRoot matches a folder by id whatever handle
     * instance it is given.
     */
    private final HashSet shareRoots;
    private IPath fileSystemRoot;

    public LocalFileSystemLoadMutator(IConnection repostoryConnection,
            IComponentHandle configuration, Collection shareRoots, LoadTree loadPlan,
            IPath fileSystemRoot, Collection loadLocations, int maintainShareables,
            LoadDilemmaHandler dilemmaHandler) throws TeamRepositoryException {

        super(repostoryConnection, loadPlan, fileSystemRoot, maintainShareables, dilemmaHandler);
        this.component = configuration;

        this.fileSystemRoot = fileSystemRoot;
        root = fileSystemRoot.toFile();
        // Fails fast, before any deletion or creation, if the root is missing or is a plain file.
        if (!root.exists() || !root.isDirectory())
            throw new IllegalArgumentException(NLS.bind(
                    Messages.LocalFileSystemLoadMutator_0, fileSystemRoot));

        this.loadLocations = new HashSet();
        for (Iterator iter = loadLocations.iterator(); iter.hasNext();) {
            String[] element = (String[]) iter.next();
            this.loadLocations.add(PathUtils.getPath(element));
        }

        foldersCreated = new HashMap();

        this.shareRoots = new HashSet();
        for (Iterator iter = shareRoots.iterator(); iter.hasNext();) {
            IVersionableHandle shareRoot = (IVersionableHandle) iter.next();
            this.shareRoots.add(shareRoot.getItemId());
        }
    }

    /**
     * Delete all the files in this area
     * @param monitor
     * @throws FileSystemClientException
     */
    protected void deleteRootArea(IProgressMonitor monitor) throws FileSystemClientException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IPath sharedRoot = getRoot();
        IConnection connection = getConnection();
        CopyFileAreaStore copyStore = CopyFileAreaStore.getCopyFileArea(sharedRoot);
        // Shared case: the root may hold entries from other components or connections, so each
        // top-level entry is checked before it is removed.
        if (SharingManager.getInstance().isConnectionShared(getRoot(), getConnectionHandle())) {
            // the root is shared with this connection
            // delete each of the shared files associated with this configuration
            File[] files = sharedRoot.toFile().listFiles();
            for (int i = 0; i < files.length; i++) {
                // Resets the remaining work on each pass so every remaining top-level entry is
                // given one tick, whether or not it is deleted.
                progress.setWorkRemaining(files.length - i);
                ISharingDescriptor desc = copyStore.getSharingInfo(new Path(files[i].getName()));
                // An entry is removed only if its sharing descriptor belongs to this connection
                // and this component, and it is inside the load locations when any are given.
                // Example: with entries A and B and loadLocations {A}, only A can be deleted, and
                // only if A's descriptor matches.
                if (desc != null && desc.isAssociatedWithConnection(connection)
                        && desc.getComponent().sameItemId(component)
                        && (loadLocations.isEmpty() || loadLocations.contains(new Path(files[i].getName())))) {
                    deleteSubtree(files[i]);
                    // After the files are gone, the sharing record for that top-level entry is
                    // dropped so the copy file area no longer tracks it.
                    new ShareableFile(sharedRoot, files[i]).forget(progress.newChild(1));
                }
            }
        } else {
            // the root is not shared, so we can delete everything beneath location
            if (loadLocations.isEmpty()) {
                // load location is top of the root
                File[] children = root.listFiles();
                for (int i = 0; i < children.length; i++) {
                    deleteSubtree(children[i]);
                }
            } else {
                for (Iterator iter = loadLocations.iterator(); iter.hasNext();) {
                    IPath element = (IPath) iter.next();
                    // Each load location is resolved relative to root and its whole subtree is
                    // removed.
                    deleteSubtree(PathUtils.getFile(root, element.segments()));
                }
            }
        }
        progress.done();
    }

    private IDownloadHandler getDownloadAdapter(
            final DeferredDownloadInformation information, final ShareableFile shareable, final IProgressMonitor monitor) {
        return new DownloadAdapter() {
            public void downloadStreamAcquired(IContent content, InputStream in) throws TeamRepositoryException {
                File target = shareable.getFile();
                boolean ok = false;
                try {
                    // Opening the stream creates or truncates the target, which createNewFile has
                    // already created empty.
                    FileOutputStream out = new FileOutputStream(target);
                    try {
                        // The checksum and size are computed while the bytes are copied, so the
                        // file is read only once.
                        HashComputingInputStream hashIS = new HashComputingInputStream(in);
                        ContentManager.read(hashIS, out);
                        information.setContentUpdated(shareable, hashIS.getChecksum(), hashIS.getContentSize());
                        ok = true;
                    } finally {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // ignore
                        }
                        // On a failed copy the partly written file is removed, so no truncated
                        // content is left with no item info recorded for it.
                        if (!ok && target.exists()) {
                            target.delete();
                        }
                    }
                } catch (IOException e) {
                    throw new TeamRepositoryException(NLS.bind(Messages.LocalFileSystemLoadMutator_1, target), e);
                }
            }

            public void downloadFailed(IContent content, TeamRepositoryException e) {
                // The failure is stored against this shareable in the deferred information instead
                // of being thrown from the callback.
                information.setFailure(shareable, e);
            }
        };
    }

    /**
     * @param file
     * @throws FileSystemClientException
     */
    private void deleteSubtree(File file) throws FileSystemClientException {
        // Depth-first, so a directory's children are deleted before the directory itself, because
        // File.delete removes only empty directories.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (int i = 0; i < children.length; i++) {
                deleteSubtree(children[i]);
            }
        }
        file.delete();
    }

    protected IFileStorage pathToIFileStorage(IPath file) {
        File localFile = PathUtils.getFile(root, file.segments());
        return new LocalFileStorage(getRoot(), localFile);
    }

    protected void createNewFile(IComponent configuration,
            DeferredDownloadInformation info, Date timeStamp, IProgressMonitor monitor)
            throws FileSystemClientException, TeamRepositoryException {

        IFolderHandle parent = info.getParent();
        String name = info.getName();
        IPath filePath;
        // Parent path comes from foldersCreated. Example: parent recorded as proj/src and name
        // A.java give proj/src/A.java. If the parent is the component's own root folder, the file
        // is top-level, as in A.java.
        IPath root = (IPath) foldersCreated.get(parent.getItemId());
        if (root != null) {
            filePath = root.append(name);
        } else if (configuration.sameItemId(parent)) {
            filePath = new Path(name);
        } else {
            // we were passed a resource that has no parent and is not in our
            // configuration
            throw new FileSystemClientException(new FileSystemStatus(IStatus.ERROR,
                    367, NLS.bind(
                            Messages.LocalFileSystemLoadMutator_2, name,
                            configuration.getName())));

        }

        // The relative path is resolved against the root directory field, not the local IPath
        // named root.
        File newFile = PathUtils.getFile(this.root, filePath.segments());
        newFile.setLastModified(timeStamp.getTime());

        // Whatever already sits at the path, file or folder, is removed so the file is created
        // fresh.
        if (newFile.exists()) {
            deleteSubtree(newFile);
        }

        try {
            newFile.createNewFile();
        } catch (IOException e) {
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR,
                    367, NLS.bind(
                            Messages.LocalFileSystemLoadMutator_3, newFile.getPath()), e));
        }

        // With no content the file is left empty. Otherwise the adapter writes the bytes into
        // newFile and records the checksum or the failure. The monitor is handed to
        // getDownloadAdapter, but the adapter does not use it.
        if (info.getContent() != null) {
            contentSession.retrieveContent(info.getContent(), getDownloadAdapter(info,
                    new ShareableFile(getRoot(), newFile), monitor));
        }

    }

    protected IFileStorage createNewFolder(IComponent configuration, IFolderHandle parent,
            String name, IVersionableHandle newFolder, IProgressMonitor monitor)
            throws FileSystemClientException, TeamRepositoryException {

        IPath folderPath;
        IPath parentPath;
        // Parent lookup matches createNewFile. Here a parentless folder is accepted only if its
        // own id is a share root, and it then lands directly under root.
        if ((parentPath = (IPath) foldersCreated.get(parent.getItemId())) != null) {
            folderPath = parentPath.append(name);
        } else if (isShareRoot(configuration, newFolder)) {
            folderPath = new Path(name);
        } else {
            // we were passed a resource that has no parent and is not in our
            // configuration
            throw new FileSystemClientException(new FileSystemStatus(IStatus.ERROR,
                    368, NLS.bind(
                            Messages.LocalFileSystemLoadMutator_4, name,
                            configuration.getName())));
        }
        File newFolderFile = PathUtils.getFile(root, folderPath.segments());
        // An existing folder at the path is emptied and deleted. For a top-level folder (one
        // segment) its sharing record is also forgotten, because that folder was a share root.
        if (newFolderFile.exists()) {
            deleteSubtree(newFolderFile);
            if (folderPath.segmentCount() == 1) {
                ShareableFile folder = new ShareableFile(getRoot(), newFolderFile);
                folder.forget(monitor);
            }
        }

        // mkdir creates a single level, so the parent path must already exist on disk.
        if (!newFolderFile.mkdir()) {
            throw new FileSystemClientException(new FileSystemStatus(IStatus.ERROR,
                    368, NLS.bind(
                            Messages.LocalFileSystemLoadMutator_5, folderPath.toString())));
        }
        // Recording the path here lets later children of this folder be placed beneath it.
        foldersCreated.put(newFolder.getItemId(), folderPath);

        return new LocalFileStorage(getRoot(), newFolderFile);

    }

    private boolean isShareRoot(IComponent configuration, IVersionableHandle folder) {
        return shareRoots.contains(folder.getItemId());
    }

    protected void updateMetaData(DeferredDownloadInformation info, IProgressMonitor monitor)
            throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        Shareable shareable = info.getShareable();
        // Shareables that are not ShareableFile get no metadata and no executable update.
        if (shareable instanceof ShareableFile) {

            File file = ((ShareableFile) shareable).getFile();

            // Item info is stored only when shareables are maintained, but the executable flag on
            // disk is set in both cases.
            if (isMaintainShareable()) {
                FileItemInfo itemInfo;
                Content content = (Content) info.getContent();
                LineDelimiter contentDelimiter = content.getLineDelimiter();
                String contentType = content.getContentType();
                // Line delimiter, content type and executable flag are each passed twice, so both
                // slots of each pair start with the same value. The checksum and size come from
                // the download, while the remaining values come from the repository Content.
                itemInfo = new FileItemInfo((IVersionableHandle) info.getFileItem(), file
                        .lastModified(), info.getParent(), info.getName(), new HashCode(info
                        .getChecksum()), info.getContentSize(), contentDelimiter,
                        contentDelimiter, contentType, contentType, content.getContentId(),
                        content.getDeltaPredecessor(), content.getContentLength(), content
                                .getCharacterEncoding(), content.getChecksum(), content
                                .getLineDelimiterCount(), info.isExecutable(), info.isExecutable());

                try {
                    CopyFileAreaStore.getCopyFileArea(getRoot()).setItemInfo(
                            info.getShareable(), itemInfo, progress.newChild(50));
                } catch (FileSystemClientException e) {
                    // Storage errors are rewrapped as TeamRepositoryException, naming the file's
                    // full local path.
                    throw new TeamRepositoryException(NLS.bind(
                            Messages.LocalFileSystemLoadMutator_6,
                            info.getShareable().getLocalFullPath()), e);
                }

            }
            ((ShareableFile) shareable).getFileStorage().setExecutable(info.isExecutable(),
                    progress.newChild(50));
            progress.done();
        }

    }

}
