/*
 * Stores the metadata of one copy file area on disk, in several stores. Each loaded directory has
 * its own item-info store. A descriptor map links share paths to share roots and has an inverse.
 * An inverse item-info map links item ids to per-connection infos, and there are also a
 * loaded-components map and a meta-meta property store. Each store opens lazily, only after the
 * exclusive lock file in the metadata folder is held, and writes of the non-directory maps first
 * set a persistent busy flag and then request an asynchronous save. At startup, any flag still
 * busy, or a set corruption bit, marks the area corrupt, and listeners hear of every change of
 * that state. Directory maps are guarded by the global read/write lock; the other maps use their
 * own monitors, which are taken in the order inverse infos, loaded components, then this object.
 */
package com.ibm.team.filesystem.client.internal.core;

import com.ibm.team.filesystem.client.CopyFileAreaLockedByOtherProcess;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.AsyncSavePDBHMJob;
import com.ibm.team.filesystem.client.internal.DiskBackedMapManager;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.ILocalConflictMetadata;
import com.ibm.team.filesystem.client.internal.IRemoteVisitor;
import com.ibm.team.filesystem.client.internal.ISharingMetadata;
import com.ibm.team.filesystem.client.internal.IVisitor;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.ItemHandleHelper;
import com.ibm.team.filesystem.client.internal.LockableMap;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.PersistentHeapManager;
import com.ibm.team.filesystem.client.internal.ReadWriteLock;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.SharingDescriptorsMap;
import com.ibm.team.filesystem.client.internal.SharingMetaMetaDataProperties;
import com.ibm.team.filesystem.client.internal.Store;
import com.ibm.team.filesystem.client.internal.StringWrapper;
import com.ibm.team.filesystem.client.internal.TempHelper;
import com.ibm.team.filesystem.client.internal.api.storage.AbstractSharingMetadata;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICorruptCopyFileAreaEvent;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICorruptCopyFileAreaListener;
import com.ibm.team.filesystem.client.internal.utils.FilesystemLock;
import com.ibm.team.filesystem.client.internal.utils.IPersistentFlag;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.PersistentBusyFlag;
import com.ibm.team.filesystem.client.internal.utils.PersistentFlag;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.internal.repository.rcp.dbhm.DBHMException;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.gc.LinkUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The instance is also the monitor for all descriptor access and for both descriptor save jobs, so
 * the synchronized methods below and those jobs never touch the descriptor maps at the same time.
 */
public class SharingMetadata2 extends AbstractSharingMetadata {

    /**
     * Name of the lock file inside the metadata folder. clear(false) skips it while deleting, so
     * the exclusive lock held through it survives the wipe.
     */
    public static final String JAZZLOCK_NAME= ".jazzlock"; //$NON-NLS-1$

    /** Marker file for case sensitivity mode */
    public static final String JAZZ_CASEMODE_NAME = ".case-sensitivity-mode"; //$NON-NLS-1$
    /**
     * The exact text written into the case-mode marker. validateCaseModeFile compares the whole
     * file text against one of these two strings, so any extra character counts as a mismatch.
     */
    private static final String JAZZ_CASE_SENSITIVE_MODE = "case-sensitive"; //$NON-NLS-1$
    private static final String JAZZ_CASE_INSENSITIVE_MODE = "case-insensitive"; //$NON-NLS-1$

    /**
     * Lower bound for the descriptor map page size. Neither initPagingSize nor setPagingSize ever
     * goes below it, and clear and close reset to it.
     */
    public static final int DEFAULT_PAGING_SIZE = 2500; // Number of entries per DBHM page

    /**
     * An immutable combination of a version control connection and component.
     */
    public static class ConnectionComponent implements ISharingMetadata.IConnectionComponent {

        private final IContextHandle connectionHandle;
        private final IComponentHandle component;

        public ConnectionComponent(IContextHandle connectionHandle, IComponentHandle component) {
            this.connectionHandle= connectionHandle;
            this.component= component;
        }

        @Override
        public IComponentHandle getComponent() {
            return component;
        }

        @Override
        public IContextHandle getConnection() {
            return connectionHandle;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // XOR of the UUID string hashes of connection and component. This agrees with equals,
            // which compares item ids only; state ids play no part in either.
            return this.connectionHandle.getItemId().getUuidValue().hashCode()
                    ^ this.component.getItemId().getUuidValue().hashCode();
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            // Only ConnectionComponent instances can be equal, so another implementation of the
            // interface with the same ids still compares unequal.
            if (!(obj instanceof ConnectionComponent))
                return false;
            ConnectionComponent other= (ConnectionComponent)obj;
            if (this.connectionHandle.sameItemId(other.connectionHandle)
                    && this.component.sameItemId(other.component))
                return true;
            return false;
        }

        /**
         * This is useful for debugging.
         */
        @Override
        public String toString() {
            return "Connection: " + this.connectionHandle.getItemId().toString() + " Component: " + this.component.getItemId().toString(); //$NON-NLS-1$ //$NON-NLS-2$
        }


    }

    /**
     * Combination of a root versionable and a ConnectionComponent.
     */
    public static class ShareRoot implements Serializable {

        private static final long serialVersionUID= 1L;

        /**
         * Both fields are transient because writeObject and readObject below store them in their
         * own compact text form instead of default serialization.
         */
        private transient IVersionableHandle root;
        private transient ConnectionComponent cc;

        public ShareRoot(IVersionableHandle root, IComponentHandle component, IContextHandle connection) {
            // A null root is refused at once, since equals, hashCode, toString and writeObject all
            // dereference it; connection and component are not checked here.
            if (root == null)
                throw new IllegalArgumentException();
            this.cc= new ConnectionComponent(connection, component);
            this.root= root;
        }

        public IVersionableHandle getRootVersionable() {
            return this.root;
        }

        public ConnectionComponent getConnectionComponent() {
            return this.cc;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof ShareRoot))
                return false;
            ShareRoot other= (ShareRoot)obj;
            // Needs the same root item id and an equal ConnectionComponent; state ids on any of
            // the three handles are ignored.
            if (this.root.sameItemId(other.root) && other.cc.equals(this.cc))
                return true;
            return false;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Uses the root's item id object and the pair's hash, both of which depend only on
            // item ids, so equal roots always hash alike.
            return this.root.getItemId().hashCode()
                    ^ this.cc.hashCode();
        }

        /**
         * Format version written first by writeObject. readObject throws ClassNotFoundException
         * for any other value, so a stream in another format is rejected instead of being misread.
         */
        private static int METADATA_VERSION= 0;

        /**
         * Type tags written before the root handle, so readObject knows which item type to rebuild
         * the root as.
         */
        private static final byte FILE= 0;

        private static final byte FOLDER= 1;

        private static final byte LINK= 2;

        private void writeObject(ObjectOutputStream out) throws IOException {
            // Writes, in order: the version, the component handle, a flag that is true for a
            // baseline connection, the connection handle, the root's type tag and the root handle.
            // readObject must read the fields in exactly this order. A root of any other handle
            // type throws IllegalStateException before the handle is written.
            out.writeInt(METADATA_VERSION);
            out.writeUTF(ItemHandleHelper.toString(this.cc.getComponent()));
            out.writeBoolean(this.cc.getConnection().getItemType() == IBaseline.ITEM_TYPE);
            out.writeUTF(ItemHandleHelper.toString(this.cc.getConnection()));
            if (root instanceof IFileItemHandle)
                out.writeByte(FILE);
            else if (root instanceof IFolderHandle)
                out.writeByte(FOLDER);
            else if (root instanceof ISymbolicLinkHandle)
                out.writeByte(LINK);
            else
                throw new IllegalStateException();
            out.writeUTF(ItemHandleHelper.toString(root));
        }

        private void readObject(java.io.ObjectInputStream in)
                throws IOException, ClassNotFoundException {

            // version
            int version= in.readInt();
            if (version != METADATA_VERSION)
                throw new ClassNotFoundException(NLS.bind(Messages.SharingDescriptor_0, new Object[] { version, METADATA_VERSION }, new Object[0]));

            // read cc
            IComponentHandle component= (IComponentHandle)ItemHandleHelper.fromString(IComponent.ITEM_TYPE, in.readUTF());
            // Only two connection kinds fit this format: true gives a baseline handle and false
            // gives a workspace handle.
            IItemType connectionType= in.readBoolean() ? IBaseline.ITEM_TYPE : IWorkspace.ITEM_TYPE;
            IContextHandle connectionHandle= (IContextHandle)ItemHandleHelper.fromString(connectionType, in.readUTF());
            this.cc= new ConnectionComponent(connectionHandle, component);

            // read root
            byte type= in.readByte();
            if (type == FILE)
                this.root= (IVersionableHandle)ItemHandleHelper.fromString(IFileItem.ITEM_TYPE, in.readUTF());
            else if (type == FOLDER)
                this.root= (IVersionableHandle)ItemHandleHelper.fromString(IFolder.ITEM_TYPE, in.readUTF());
            else if (type == LINK) {
                this.root= (IVersionableHandle)ItemHandleHelper.fromString(ISymbolicLink.ITEM_TYPE, in.readUTF());
            }
        }

        /**
         * This is useful for debugging.
         */
        @Override
        public String toString() {
            return "Versionable: " + this.root.getItemId().toString() + "(" + this.root.getItemType().getName() + ") " + this.cc.toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        }
    }

    /**
     * Location variant used for case-insensitive areas. It computes its canonical form once and
     * caches it, because allShares(parent) converts every share on each call.
     */
    static class RelativeLocationWithCF extends RelativeLocation {

        private static final long serialVersionUID= -5816281151597283137L;

        IRelativeLocation canonicalForm;

        public RelativeLocationWithCF(String[] locationParts) {
            super(locationParts);

        }

        @Override
        public IRelativeLocation getCanonicalForm(boolean isCaseSensitive, boolean convertCase) {
            // For a case-sensitive comparison, a call that does not convert, or an empty location,
            // the location is its own canonical form and nothing is cached.
            if (isCaseSensitive || !convertCase || isEmpty())
                return this;
            // Filled by the first converting call and reused afterwards. The cached value is the
            // superclass result for these same argument values.
            if (this.canonicalForm == null)
                this.canonicalForm= super.getCanonicalForm(isCaseSensitive, convertCase);
            return this.canonicalForm;
        }
    }

    /**
     * Hands out one Directory map per metadata folder and passes the outer instance to the
     * superclass. closeAll lets the outer class drop every open map below a path before folders
     * are moved, deleted or wiped.
     */
    class MetadataDiskBackedMapManager extends DiskBackedMapManager<StringWrapper, FileItemInfo> {

        public MetadataDiskBackedMapManager(ReadWriteLock lock, PersistentBusyFlag busyFlag) {
            super(lock, busyFlag, SharingMetadata2.this);
        }

        /* (non-Javadoc)
         * @see com.ibm.team.filesystem.client.internal.DiskBackedMapManager#getLockableMap(org.eclipse.core.runtime.IPath, org.eclipse.core.runtime.IPath)
         */
        @Override
        protected LockableMap<StringWrapper, FileItemInfo> getLockableMap(IPath path, IPath realPath) {
            // The canonical path keys the map. realPath keeps the original spelling, which names
            // the mirror folder on disk.
            return new Directory(path, realPath);
        }

        /**
         * Closes all open maps at or below the given path.
         *
         * @param basePath
         * @throws FileSystemException
         */
        public void closeAll(IPath basePath) throws FileSystemException {
            // Normalized with case folding, in the same way loadDirectory keys the maps. The
            // prefix test below then matches every open map at or under basePath, whatever the
            // spelling.
            basePath= getCanonicalPath(basePath, true);
            // Callers must already hold the global write lock; otherwise the assertion fails
            // before any map is touched.
            Assert.isTrue(this.lock.threadWrites() > 0);
            MultiStatus result= new MultiStatus("com.ibm.team.filesystem.client", 0, //$NON-NLS-1$
                    Messages.SharingMetadata2_4,
                    null);
            // Matching maps are removed through the iterator, so the in-use table is not changed
            // behind the loop. Example: closing /a closes /a and /a/b but not /ab, because
            // isPrefixOf compares whole segments.
            for (Iterator<LockableMap<StringWrapper, FileItemInfo>> i= this.inUse.values().iterator(); i.hasNext();) {
                LockableMap<StringWrapper, FileItemInfo> current= i.next();
                if (basePath.isPrefixOf(current.getPath())) {
                    try {
                        // The entry is removed before close is called, so a map that fails to
                        // close is still dropped. Its error is recorded, and the loop goes on to
                        // the next map.
                        i.remove();
                        current.close();
                    } catch (DBHMException e) {
                        // A storage-level failure also marks the area corrupt. A plain I/O failure
                        // only adds an error status.
                        setCorrupt(true, "Corruption detected on " + basePath, e); //$NON-NLS-1$
                        result.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.SharingMetadata2_5, current.getPath(), new Object[0]), e));
                    } catch (IOException e) {
                        result.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.SharingMetadata2_6, current.getPath(), new Object[0]), e));
                    }
                    // Removed from the exclusive set whether or not close succeeded, so no stale
                    // exclusive holder remains.
                    this.lockedExclusively.remove(current.getPath());
                }
            }
            // Once no map is held exclusively, the save job's busy flag is marked complete,
            // carrying whatever errors were collected.
            if (this.lockedExclusively.isEmpty()) {
                getSaveJob().getBusyFlag().setComplete(result);
            }
            // Errors are reported only after every matching map has been tried, all together in
            // one status exception.
            if (!result.isOK())
                throw new FileSystemStatusException(result);
        }

    }

    /**
     * Disk-backed map from entry names to FileItemInfo for one directory. Each key is stored as a
     * UTF string. Each value is a compact record that starts with a short of bit flags telling
     * which optional fields follow.
     */
    class MetadataStore extends Store<StringWrapper, FileItemInfo> {

        /**
         * Written after the superclass metadata. A store whose recorded version differs throws
         * IllegalArgumentException when it is opened.
         */
        private static final int METADATA_VERSION = 1;

        /**
         * Bits of the first flag word. All sixteen bits are in use; the top bit says a second flag
         * word follows.
         */
        private final static int IS_FOLDER = 1;

        private final static int IS_CONTENT_CHANGED = 2;

        private final static int HAS_PARENT = 4;

        private final static int IS_REMOTE = 8;

        private final static int IS_ORIGINAL_EXECUTABLE = 16;

        private final static int HAS_LINE_DELIMITER = 32;

        private final static int HAS_CURRENT_PROPERTIES = 64;

        private final static int IS_EXECUTABLE = 128;

        private final static int HAS_PREDECESSOR_HINT_HASH = 256;

        private final static int HAS_ORIGINAL_ENCODING = 512;

        private final static int HAS_ORIGINAL_PROPERTIES = 1024;

        private final static int HAS_LAST_CONTENT_CHANGE_CHECK_STAMP = 2048;

        private final static int IS_LOADED_WITH_ANOTHER_NAME = 4096;

        private final static int IS_SYMBOLIC_LINK = 8192;
        private final static int IS_DIRECTORY_LINK = 16384;
        /**
         * The top bit of the short. readShort sign-extends it, but every test below masks a single
         * bit, so the tests still see the right values.
         */
        private final static int IS_FLAGS_EXTENDED = 32768;


        /**
         * Bits of the second flag word, which is present only when IS_FLAGS_EXTENDED is set in the
         * first.
         */
        private final static int IS_ORIGINAL_DIRECTORY_LINK = 1;

        private final static int HAS_EXTERNAL_LINKS = 2;
        private final static int HAS_ORIGINAL_EXTERNAL_LINKS = 4;


        public MetadataStore(File f) {
            super(f, SharingMetadata2.this.heapMgr);
        }


        @Override
        protected void writeCustomMetadata(DataOutputStream out) throws IOException {
            super.writeCustomMetadata(out);
            out.writeInt(METADATA_VERSION);
        }

        @Override
        protected void readCustomMetadata(DataInputStream in) throws IOException {
            super.readCustomMetadata(in);
            int v= in.readInt();
            if (v != METADATA_VERSION)
                throw new IllegalArgumentException("Metadata version mismatch " + v + " != " + METADATA_VERSION); //$NON-NLS-1$ //$NON-NLS-2$
        }

        protected long persistStream(ByteArrayOutputStream out) throws IOException {
            // Allocates exactly the buffered length on the shared heap and copies the bytes there.
            // The returned offset is what the store keeps for this key or value.
            long offset= this.heap.allocate(out.size());
            out.writeTo(this.heap.getOutputStream(offset));
            return offset;
        }

        @Override
        protected long writeObject(Object o, int flags) throws IOException {
            // Each record is built in memory first, so its exact length is known before heap space
            // is allocated.
            ByteArrayOutputStream out= new ByteArrayOutputStream();
            DataOutputStream dos= new DataOutputStream(out);
            // flag bit 1 marks a key
            if ((flags & 1) != 0) {
                dos.writeUTF(o.toString());
                return persistStream(out);
            } else {
                FileItemInfo info= (FileItemInfo)o;
                // An item counts as remote when its handle carries a state id. Only then are the
                // state id, the hashes and the original content fields written.
                boolean isRemote = info.getVersionableHandle().hasStateId();
                int fiFlags= isRemote ? IS_REMOTE : 0;

                int fiFlags2 = 0;

                boolean hasParent = info.getParent() != null;
                if (hasParent) {
                    fiFlags |= HAS_PARENT;
                }

                // Folder, file, or otherwise symbolic link. The flags collected in each branch
                // decide which optional fields are written below, and they must match what
                // readObject tests.
                boolean folder = info.isFolder();
                boolean file = info.isFile();
                boolean hasLineDelimiter = false;
                boolean hasContentType = false;
                boolean hasPredecessorHintHash = false;
                boolean hasOriginalEncoding = false;
                boolean hasOriginalContentProperties = false;
                boolean hasLastContentChangeCheckStamp = false;
                if (folder) {
                    fiFlags |= IS_FOLDER;
                } else if (file) {
                    if (info.isContentChanged()) {
                        fiFlags |= IS_CONTENT_CHANGED;
                    }
                    if (info.isOriginalExecutable()) {
                        fiFlags |= IS_ORIGINAL_EXECUTABLE;
                    }
                    if (info.getLineDelimiter() != null) {
                        hasLineDelimiter = true;
                        fiFlags |= HAS_LINE_DELIMITER;
                    }
                    if (info.getContentType() != null) {
                        hasContentType = true;
                        fiFlags |= HAS_CURRENT_PROPERTIES;
                    }
                    // Every remote file gets an original-property block holding its original
                    // content type, so this bit follows isRemote rather than the presence of any
                    // property.
                    if (isRemote) {
                        fiFlags |= HAS_ORIGINAL_PROPERTIES;
                    }
                    if (info.isExecutable()) {
                        fiFlags |= IS_EXECUTABLE;
                    }
                    if (info.getStoredPredecessorHintHash() != null) {
                        hasPredecessorHintHash = true;
                        fiFlags |= HAS_PREDECESSOR_HINT_HASH;
                    }
                    if (info.getStoredEncoding() != null) {
                        hasOriginalEncoding = true;
                        fiFlags |= HAS_ORIGINAL_ENCODING;
                    }
                    // No flag bit marks this. Every remote file record carries a count of zero or
                    // one for the line-delimiter-count property.
                    if (info.getStoredNumLineDelimiters() != -1) {
                        hasOriginalContentProperties = true;
                    }
                    // -1 means no stamp was recorded, so the stamp is omitted from the record.
                    if (info.getLastContentChangeCheckStamp() != -1) {
                        hasLastContentChangeCheckStamp = true;
                        fiFlags |= HAS_LAST_CONTENT_CHANGE_CHECK_STAMP;
                    }
                } else {
                    // An item that is neither folder nor file is stored as a symbolic link.
                    fiFlags |= IS_SYMBOLIC_LINK;
                    if (info.isContentChanged()) {
                        fiFlags |= IS_CONTENT_CHANGED;
                    }

                    if (info.isDirectoryLink()) {
                        fiFlags |= IS_DIRECTORY_LINK;
                    }

                    if (info.isOriginalDirectoryLink()) {
                        // The second word is written only for links with this bit or for items
                        // with external links, which keeps most records to a single flag short.
                        fiFlags |= IS_FLAGS_EXTENDED;
                        fiFlags2 |= IS_ORIGINAL_DIRECTORY_LINK;
                    }
                }
                if (info.isLoadedWithAnotherName()) {
                    fiFlags |= IS_LOADED_WITH_ANOTHER_NAME;
                }

                if (info.getExternalLinks() != null) {
                    fiFlags |= IS_FLAGS_EXTENDED;
                    fiFlags2 |= HAS_EXTERNAL_LINKS;
                }

                if (info.getOriginalExternalLinks() != null) {
                    fiFlags |= IS_FLAGS_EXTENDED;
                    fiFlags2 |= HAS_ORIGINAL_EXTERNAL_LINKS;
                }

                // Written as a short, so only the low sixteen bits survive; every constant above
                // fits there.
                dos.writeShort(fiFlags);

                if ((fiFlags & IS_FLAGS_EXTENDED) != 0) {
                    dos.writeShort(fiFlags2);
                }

                // From here on, the field order must match readObject exactly, since only the
                // flags tell the reader which fields are present.
                IVersionableHandle h= info.getVersionableHandle();
                dos.writeUTF(h.getItemId().getUuidValue());
                if (isRemote) {
                    dos.writeUTF(h.getStateId().getUuidValue());
                }
                if (hasParent) {
                    dos.writeUTF(info.getParent().getItemId().getUuidValue());
                    dos.writeUTF(info.getName());
                }
                // File body: an optional current line delimiter, then a count of current
                // properties (1 with the content type, else 0). Remote files add the optional
                // check stamp, hash, length, original delimiter, original content type, optional
                // predecessor hash, stored size, optional encoding, stored hash, and a count of
                // line-delimiter-count properties.
                if (file) {
                    if (hasLineDelimiter) {
                        dos.writeInt(info.getLineDelimiter().dbValue());
                    }
                    if (hasContentType) {
                        dos.writeInt(1);
                        dos.writeUTF("contentType"); //$NON-NLS-1$
                        dos.writeUTF(info.getContentType());
                    } else {
                        dos.writeInt(0);
                    }
                    // A local-only file ends after its current properties, so a reader gets no
                    // hash or size for it.
                    if (isRemote) {
                        if (hasLastContentChangeCheckStamp) {
                            dos.writeLong(info.getLastContentChangeCheckStamp());
                        }
                        dos.writeUTF(info.getHash().toString());
                        dos.writeLong(info.getContentLength());
                        // Written without a null check for every remote file, so a remote file
                        // info must have an original line delimiter and an original content type.
                        dos.writeInt(info.getOriginalLineDelimiter().dbValue());
                        dos.writeInt(1);
                        dos.writeUTF("contentType"); //$NON-NLS-1$
                        dos.writeUTF(info.getOriginalContentType());
                        if (hasPredecessorHintHash) {
                            dos.writeUTF(info.getStoredPredecessorHintHash().toString());
                        }
                        dos.writeLong(info.getStoredSize());
                        if (hasOriginalEncoding) {
                            dos.writeUTF(info.getStoredEncoding());
                        }
                        dos.writeUTF(info.getStoredHash().toString());
                        // Stored as a decimal string inside a name/value pair. Example: 42
                        // delimiters is written as a count of 1, the name numLineDelim, then the
                        // text 42.
                        if (hasOriginalContentProperties) {
                            dos.writeInt(1);
                            dos.writeUTF("numLineDelim"); //$NON-NLS-1$
                            dos.writeUTF(Long.toString(info.getStoredNumLineDelimiters()));
                        } else {
                            dos.writeInt(0);
                        }
                    }
                } else if (!folder) {
                    // Symbolic links carry their two hashes only when remote. Folders have no body
                    // beyond the common fields.
                    if (isRemote) {
                        String hashString = info.getHash().toString();
                        dos.writeUTF(hashString);
                        String storedHashString = info.getStoredHash().toString();
                        dos.writeUTF(storedHashString);
                    }
                }

                // External link blocks come last, the current one before the original one, which
                // is the order readObject expects.
                if (info.getExternalLinks() != null) {
                    LinkUtils.writeToStream(info.getExternalLinks(), dos);
                }

                if (info.getOriginalExternalLinks() != null) {
                    LinkUtils.writeToStream(info.getOriginalExternalLinks(), dos);
                }

                return persistStream(out);
            }
        }

        @Override
        protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {

            DataInputStream dis= new DataInputStream(in);
            // flag bit 1 marks a key
            if ((flags & 1) != 0) {
                // Keys are wrapped with the area's case sensitivity, so map lookups compare names
                // the way the area requires.
                return new StringWrapper(dis.readUTF(), SharingMetadata2.this.isCaseSensitive);
            } else {
                // Read as a signed short; sign extension of the top bit does not affect the
                // single-bit tests below.
                int fiFlags= dis.readShort();
                int fiFlags2= 0;
                if ((fiFlags & IS_FLAGS_EXTENDED) != 0) {
                    fiFlags2= dis.readShort();
                }

                boolean isRemote= (fiFlags & IS_REMOTE) != 0;
                UUID itemId= UUID.valueOf(dis.readUTF());
                UUID stateId;
                if (isRemote) {
                    stateId= UUID.valueOf(dis.readUTF());
                } else {
                    stateId= null;
                }

                IFolderHandle parent;
                String name;
                if ((fiFlags & HAS_PARENT) != 0) {
                    UUID parentId= UUID.valueOf(dis.readUTF());
                    // The parent is rebuilt without a state id, because only its item id is
                    // stored.
                    parent= (IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(parentId, null);
                    name= dis.readUTF();
                } else {
                    parent= null;
                    name= null;
                }
                boolean loadedWithAnotherName;
                if ((fiFlags & IS_LOADED_WITH_ANOTHER_NAME) != 0) {
                    loadedWithAnotherName= true;
                } else {
                    loadedWithAnotherName= false;
                }
                // The defaults below stand for absent fields: -1 for sizes, stamps and counts, and
                // null or false for everything else.
                IVersionableHandle versionable;
                boolean contentChanged= false;
                boolean directoryLink = false;
                boolean originalDirectoryLink = false;
                ContentHash hash = null;
                ContentHash storedHash = null;
                long storedContentSize = -1;
                long lastContentChangeCheckStamp= -1;
                FileLineDelimiter lineDelimiter = null;
                String contentType = null;
                boolean executable = false;
                boolean originalExecutable = false;
                long contentLength = -1;
                FileLineDelimiter originalLineDelimiter = null;
                String originalContentType = null;
                ContentHash predecessorHintHash = null;
                String originalEncoding = null;
                long storedNumLineDelimiters = -1;
                // The link bit is tested before the folder bit, and a record with neither bit is
                // read as a file.
                if ((fiFlags & IS_SYMBOLIC_LINK) != 0) {
                    versionable= (ISymbolicLinkHandle)ISymbolicLink.ITEM_TYPE.createItemHandle(itemId, stateId);
                    contentChanged= (fiFlags & IS_CONTENT_CHANGED) != 0;
                    directoryLink = (fiFlags & IS_DIRECTORY_LINK) != 0;
                    originalDirectoryLink = (fiFlags2 & IS_ORIGINAL_DIRECTORY_LINK) != 0;
                    if (isRemote) {
                        String hashString = dis.readUTF();
                        hash= ContentHash.valueOf(hashString);
                        String storedHashString = dis.readUTF();
                        storedHash= ContentHash.valueOf(storedHashString);
                    } else {
                        // A local-only link is never reported as content-changed, whatever the
                        // stored bit says.
                        contentChanged= false;
                    }
                } else if ((fiFlags & IS_FOLDER) != 0) {
                    versionable= (IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(itemId, stateId);
                } else {
                    versionable= (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(itemId, stateId);
                    contentChanged= (fiFlags & IS_CONTENT_CHANGED) != 0;
                    executable= (fiFlags & IS_EXECUTABLE) != 0;
                    originalExecutable= (fiFlags & IS_ORIGINAL_EXECUTABLE) != 0;
                    if ((fiFlags & HAS_LINE_DELIMITER) != 0) {
                        lineDelimiter= FileLineDelimiter.getLineDelimiter(dis.readInt());
                    }
                    // When the flag is clear, the writer still put a zero count here. It is read
                    // and discarded to keep the stream aligned.
                    if ((fiFlags & HAS_CURRENT_PROPERTIES) != 0) {
                        int numFileItemProperties= dis.readInt();
                        // Only contentType is kept; any other property pair is read and dropped.
                        for(int i= 0; i < numFileItemProperties; i++) {
                            String propertyName= dis.readUTF();
                            String propertyValue= dis.readUTF();
                            if (propertyName.equals("contentType")) { //$NON-NLS-1$
                                contentType= propertyValue;
                            }
                        }
                    } else {
                        dis.readInt();
                    }
                    if (isRemote) {
                        if ((fiFlags & HAS_LAST_CONTENT_CHANGE_CHECK_STAMP) != 0) {
                            lastContentChangeCheckStamp= dis.readLong();
                        }
                        hash= ContentHash.valueOf(dis.readUTF());
                        contentLength= dis.readLong();
                        originalLineDelimiter= FileLineDelimiter.getLineDelimiter(dis.readInt());
                        // The count is read only under this flag. The writer sets the flag for
                        // every remote file, so the two stay in step.
                        if ((fiFlags & HAS_ORIGINAL_PROPERTIES) != 0) {
                            int numFileItemProperties= dis.readInt();
                            for(int i= 0; i < numFileItemProperties; i++) {
                                String propertyName= dis.readUTF();
                                String propertyValue= dis.readUTF();
                                if (propertyName.equals("contentType")) { //$NON-NLS-1$
                                    originalContentType= propertyValue;
                                }
                            }
                        }
                        if ((fiFlags & HAS_PREDECESSOR_HINT_HASH) != 0) {
                            predecessorHintHash= ContentHash.valueOf(dis.readUTF());
                        }
                        storedContentSize= dis.readLong();
                        if ((fiFlags & HAS_ORIGINAL_ENCODING) != 0) {
                            originalEncoding= dis.readUTF();
                        }
                        storedHash= ContentHash.valueOf(dis.readUTF());
                        // Always present for remote files. Pairs other than numLineDelim are
                        // skipped. Example: count 1, numLineDelim, 42 gives
                        // storedNumLineDelimiters 42.
                        int originalContentPropertiesSize= dis.readInt();
                        for(int i= 0; i < originalContentPropertiesSize; i++) {
                            String propertyName= dis.readUTF();
                            String propertyValue= dis.readUTF();
                            if (propertyName.equals("numLineDelim")) { //$NON-NLS-1$
                                storedNumLineDelimiters= Long.parseLong(propertyValue);
                            }
                        }
                    }
                }

                ExternalLinks externalLinks = null;
                // External links are read only when the second word carried their bits. Without an
                // extended word, fiFlags2 stays 0 and both values stay null.
                if ((fiFlags2 & HAS_EXTERNAL_LINKS) != 0) {
                    externalLinks = ExternalLinks.createFromStream(dis);
                }

                ExternalLinks originalExternalLinks = null;
                if ((fiFlags2 & HAS_ORIGINAL_EXTERNAL_LINKS) != 0) {
                    originalExternalLinks = ExternalLinks.createFromStream(dis);
                }

                return new FileItemInfo(versionable, contentChanged, lastContentChangeCheckStamp, parent, name, loadedWithAnotherName, hash, contentLength,
                        originalLineDelimiter, lineDelimiter, originalContentType, contentType, predecessorHintHash,
                        storedContentSize, originalEncoding, storedHash, storedNumLineDelimiters, executable, originalExecutable,
                        directoryLink, originalDirectoryLink, externalLinks, originalExternalLinks);
            }
        }
    }

    /**
     * Disk-backed map from an item UUID string to that item's infos, one for each connection and
     * component pair that loads it. A value is stored as a pair count followed by one record per
     * pair, each starting with its key.
     */
    class InverseMetadataStore extends Store<String, Map<ISharingMetadata.IConnectionComponent, InverseFileItemInfo>> {

        private static final int METADATA_VERSION = 1;

        private final static int IS_FOLDER = 1;

        private final static int IS_CONTENT_CHANGED = 2;

        private final static int HAS_PARENT = 4;

        private final static int IS_REMOTE = 8;

        private final static int IS_ORIGINAL_EXECUTABLE = 16;

        private final static int HAS_LINE_DELIMITER = 32;

        /**
         * Has the same value as HAS_LINE_DELIMITER. It is treated as the extended-word marker only
         * when IS_FOLDER is also set, so a record without IS_FOLDER that has bit 32 set means a
         * line delimiter follows.
         */
        private final static int IS_FLAGS_EXTENDED = 32;

        private final static int HAS_CHANGED_PROPERTIES = 64;

        private final static int IS_EXECUTABLE = 128;

        private final static int HAS_PREDECESSOR_HINT_HASH = 256;

        private final static int HAS_ORIGINAL_ENCODING = 512;

        private final static int HAS_ORIGINAL_PROPERTIES = 1024;

        private final static int HAS_LAST_CONTENT_CHANGE_CHECK_STAMP = 2048;

        private final static int HAS_LOCAL_PARENT = 4096;

        private final static int HAS_REMOTE_CHILDREN = 8192;
        private final static int HAS_LOCAL_NAME = 16384;
        /**
         * The top bit of the first word. readShort sign-extends it, and the single-bit masks
         * ignore that.
         */
        private final static int IS_LOADED_WITH_ALTERNATIVE_NAME = 32768;



        /**
         * Bits of the second flag word. IS_FOLDER (1) is reused there to mark a real folder, once
         * the first word's IS_FOLDER bit has been borrowed to announce the extended word.
         */
        private final static int IS_SYMBOLIC_LINK = 2;
        private final static int HAS_REMOVED_PROPERTIES = 4;
        private final static int IS_DIRECTORY_LINK = 8;
        private final static int IS_ORIGINAL_DIRECTORY_LINK = 16;

        private final static int HAS_EXTERNAL_LINKS = 64;
        private final static int HAS_ORIGINAL_EXTERNAL_LINKS = 128;

        /**
         * Per-child type tags for the tagged child layout. The reader maps any unknown tag to a
         * file.
         */
        private final static byte FILE_TYPE = 1;
        private final static byte FOLDER_TYPE = 2;
        private final static byte LINK_TYPE = 3;

        public InverseMetadataStore(File f) {
            super(f, SharingMetadata2.this.heapMgr);
        }

        @Override
        protected void writeCustomMetadata(DataOutputStream out) throws IOException {
            super.writeCustomMetadata(out);
            out.writeInt(METADATA_VERSION);
        }

        @Override
        protected void readCustomMetadata(DataInputStream in) throws IOException {
            super.readCustomMetadata(in);
            int v= in.readInt();
            if (v != METADATA_VERSION)
                throw new IllegalArgumentException("Metadata version mismatch " + v + " != " + METADATA_VERSION); //$NON-NLS-1$ //$NON-NLS-2$
        }

        protected long persistStream(ByteArrayOutputStream out) throws IOException {
            // Same scheme as the item-info store: exact-length heap allocation, then a copy of the
            // buffered bytes.
            long offset= this.heap.allocate(out.size());
            out.writeTo(this.heap.getOutputStream(offset));
            return offset;
        }

        @Override
        protected long writeObject(Object o, int flags) throws IOException {
            ByteArrayOutputStream out= new ByteArrayOutputStream();
            DataOutputStream dos= new DataOutputStream(out);
            // flag bit 1 marks a key
            if ((flags & 1) != 0) {
                dos.writeUTF((String)o);
                return persistStream(out);
            } else {
                @SuppressWarnings("unchecked")
                Map<ISharingMetadata.IConnectionComponent, InverseFileItemInfo> inverseMap= (Map<ISharingMetadata.IConnectionComponent, InverseFileItemInfo>)o;
                // The pair count comes first, and readObject loops exactly that many times.
                dos.writeInt(inverseMap.size());
                for (Iterator<Map.Entry<ISharingMetadata.IConnectionComponent, InverseFileItemInfo>> i= inverseMap.entrySet().iterator(); i.hasNext();) {
                    Map.Entry<ISharingMetadata.IConnectionComponent, InverseFileItemInfo> e= i.next();
                    ISharingMetadata.IConnectionComponent component= e.getKey();
                    InverseFileItemInfo info= e.getValue();
                    // The connection's item type is stored by name and namespace, so the reader
                    // can look it up in the type registry and rebuild either a workspace or a
                    // baseline handle.
                    dos.writeUTF(component.getConnection().getItemType().getName());
                    dos.writeUTF(component.getConnection().getItemType().getNamespaceURI());
                    dos.writeUTF(component.getConnection().getItemId().getUuidValue());
                    dos.writeUTF(component.getComponent().getItemId().getUuidValue());
                    boolean isRemote = info.getVersionableHandle().hasStateId();
                    int fiFlags= isRemote ? IS_REMOTE : 0;

                    int fiFlags2 = 0;

                    boolean hasParent = info.getParent() != null;
                    if (hasParent) {
                        fiFlags |= HAS_PARENT;
                    }

                    // Local name and local parent are flagged separately, so either may be present
                    // without the other.
                    boolean hasLocalName = info.getLocalName() != null;
                    if (hasLocalName) {
                        fiFlags |= HAS_LOCAL_NAME;
                    }

                    boolean hasLocalParent = info.getLocalParent() != null;
                    if (hasLocalParent) {
                        fiFlags |= HAS_LOCAL_PARENT;
                    }

                    if (info.isLoadedWithAnotherName()) {
                        fiFlags |= IS_LOADED_WITH_ALTERNATIVE_NAME;
                    }

                    boolean folder = info.isFolder();
                    boolean file = info.isFile();
                    boolean hasLineDelimiter = false;
                    boolean hasPredecessorHintHash = false;
                    boolean hasOriginalEncoding = false;
                    boolean hasOriginalProperties = false;
                    boolean hasChangedProperties = false;
                    boolean hasRemovedProperties = false;
                    boolean hasOriginalContentProperties = false;
                    boolean hasLastContentChangeCheckStamp = false;
                    boolean hasRemoteChildren = false;
                    // Folders flag remote children only when there are any. An empty child map
                    // writes nothing and reads back as the shared empty map.
                    if (folder) {
                        fiFlags |= IS_FOLDER;
                        if (!info.getRemoteChildren().isEmpty()) {
                            hasRemoteChildren = true;
                            fiFlags |= HAS_REMOTE_CHILDREN;
                        }
                    } else if (file) {
                        if (info.isContentChanged()) {
                            fiFlags |= IS_CONTENT_CHANGED;
                        }
                        if (info.isOriginalExecutable()) {
                            fiFlags |= IS_ORIGINAL_EXECUTABLE;
                        }
                        if (info.getLineDelimiter() != null) {
                            hasLineDelimiter = true;
                            fiFlags |= HAS_LINE_DELIMITER;
                        }
                        if (info.getContentType() != null) {
                            hasChangedProperties = true;
                            fiFlags |= HAS_CHANGED_PROPERTIES;
                        }
                        // Every remote file gets an original-property block, because the body
                        // below always writes the original content type into it.
                        if (isRemote) {
                            hasOriginalProperties = true;
                            fiFlags |= HAS_ORIGINAL_PROPERTIES;
                        }
                        if (info.isExecutable()) {
                            fiFlags |= IS_EXECUTABLE;
                        }
                        if (info.getStoredPredecessorHintHash() != null) {
                            hasPredecessorHintHash = true;
                            fiFlags |= HAS_PREDECESSOR_HINT_HASH;
                        }
                        if (info.getStoredEncoding() != null) {
                            hasOriginalEncoding = true;
                            fiFlags |= HAS_ORIGINAL_ENCODING;
                        }
                        // Reuses the original-properties bit. The numLineDelim count for remote
                        // files is written later in any case.
                        if (info.getStoredNumLineDelimiters() != -1) {
                            hasOriginalContentProperties = true;
                            fiFlags |= HAS_ORIGINAL_PROPERTIES;
                        }
                        if (info.getLastContentChangeCheckStamp() != -1) {
                            hasLastContentChangeCheckStamp = true;
                            fiFlags |= HAS_LAST_CONTENT_CHANGE_CHECK_STAMP;
                        }
                    } else {
                        fiFlags |= IS_FOLDER; //together with IS_FLAGS_EXTENDED this marks the extended flags as present
                        fiFlags |= IS_FLAGS_EXTENDED;
                        // The link bit lives in the second word. readObject tests it before the
                        // folder branch, so the borrowed IS_FOLDER bit never makes a link read as
                        // a folder.
                        fiFlags2 |= IS_SYMBOLIC_LINK;
                        if (info.isContentChanged()) {
                            fiFlags |= IS_CONTENT_CHANGED;
                        }

                        if (info.isDirectoryLink()) {
                            fiFlags2 |= IS_DIRECTORY_LINK;
                        }

                        if (info.isOriginalDirectoryLink()) {
                            fiFlags2 |= IS_ORIGINAL_DIRECTORY_LINK;
                        }
                    }

                    // Any item type may carry extra original, changed or removed properties. These
                    // checks run after the type-specific ones and may set bits that are already
                    // set.
                    if (!info.getOriginalProperties().isEmpty()) {
                        hasOriginalProperties = true;
                        fiFlags |= HAS_ORIGINAL_PROPERTIES;
                    }
                    if (!info.getChangedProperties().isEmpty()) {
                        hasChangedProperties = true;
                        fiFlags |= HAS_CHANGED_PROPERTIES;
                    }
                    // Removed properties live in the second word, so the extended marker is
                    // forced. A real folder also sets IS_FOLDER in the second word, so the reader
                    // can still tell it is a folder.
                    if (!info.getRemovedProperties().isEmpty()) {
                        hasRemovedProperties = true;
                        fiFlags2 |= HAS_REMOVED_PROPERTIES;
                        if (folder) {
                            fiFlags2 |= IS_FOLDER;
                        }
                        fiFlags |= IS_FOLDER;
                        fiFlags |= IS_FLAGS_EXTENDED;
                    }
                    if (info.getExternalLinks() != null) {
                        // External links force the extended word in the same way as removed
                        // properties, again repeating IS_FOLDER for real folders.
                        if (folder) {
                            fiFlags2 |= IS_FOLDER;
                        }
                        fiFlags |= IS_FOLDER;
                        fiFlags |= IS_FLAGS_EXTENDED;
                        fiFlags2 |= HAS_EXTERNAL_LINKS;
                    }
                    if (info.getOriginalExternalLinks() != null) {
                        if (folder) {
                            fiFlags2 |= IS_FOLDER;
                        }
                        fiFlags |= IS_FOLDER;
                        fiFlags |= IS_FLAGS_EXTENDED;
                        fiFlags2 |= HAS_ORIGINAL_EXTERNAL_LINKS;
                    }

                    dos.writeShort(fiFlags);

                    // The second word is written only when both marker bits are set; readObject
                    // applies the identical test.
                    if ((fiFlags & IS_FOLDER) != 0 && (fiFlags & IS_FLAGS_EXTENDED) != 0) {
                        dos.writeShort(fiFlags2);
                    }

                    IVersionableHandle h= info.getVersionableHandle();
                    dos.writeUTF(h.getItemId().getUuidValue());
                    if (isRemote) {
                        dos.writeUTF(h.getStateId().getUuidValue());
                    }
                    if (hasParent) {
                        dos.writeUTF(info.getParent().getItemId().getUuidValue());
                        dos.writeUTF(info.getName());
                    }

                    if (hasLocalName) {
                        dos.writeUTF(info.getLocalName());
                    }

                    if (hasLocalParent) {
                        dos.writeUTF(info.getLocalParent().getItemId().getUuidValue());
                    }

                    // Folder body: remote children if flagged, then the original, changed and
                    // removed property blocks, each with its own count.
                    if (folder) {
                        if (hasRemoteChildren) {
                            // The compact encoding of eight folder bits per byte cannot describe
                            // links, so a child map with any link uses the one-tag-per-child
                            // layout instead.
                            if (hasLinks(info.getRemoteChildren())) {
                                writeRemoteFilesFoldersAndLinks(dos, info.getRemoteChildren());
                            } else {
                                writeRemoteFilesAndFolders(dos, info.getRemoteChildren());
                            }
                        }
                        if (hasOriginalProperties) {
                            dos.writeInt(info.getOriginalProperties().size());
                            for (Map.Entry<String,String> entry : info.getOriginalProperties().entrySet()) {
                                dos.writeUTF(entry.getKey());
                                dos.writeUTF(entry.getValue());
                            }
                        }
                        if (hasChangedProperties) {
                            dos.writeInt(info.getChangedProperties().size());
                            for (Map.Entry<String,String> entry : info.getChangedProperties().entrySet()) {
                                dos.writeUTF(entry.getKey());
                                dos.writeUTF(entry.getValue());
                            }
                        }
                        if (hasRemovedProperties) {
                            dos.writeInt(info.getRemovedProperties().size());
                            for (String entry : info.getRemovedProperties()) {
                                dos.writeUTF(entry);
                            }
                        }
                    } else if (file) {
                        if (hasLineDelimiter) {
                            dos.writeInt(info.getLineDelimiter().dbValue());
                        }
                        // For files, a set content type is counted as an extra first pair of the
                        // changed block. Example: a content type plus two other changed properties
                        // gives a count of 3.
                        if (hasChangedProperties) {
                            if (info.getContentType() != null) {
                                dos.writeInt(1 + info.getChangedProperties().size());
                                dos.writeUTF("contentType"); //$NON-NLS-1$
                                dos.writeUTF(info.getContentType());
                            } else {
                                dos.writeInt(info.getChangedProperties().size());
                            }
                            for (Map.Entry<String,String> entry : info.getChangedProperties().entrySet()) {
                                dos.writeUTF(entry.getKey());
                                dos.writeUTF(entry.getValue());
                            }
                        }
                        if (isRemote) {
                            if (hasLastContentChangeCheckStamp) {
                                dos.writeLong(info.getLastContentChangeCheckStamp());
                            }
                            dos.writeUTF(info.getHash().toString());
                            dos.writeLong(info.getContentLength());
                            dos.writeInt(info.getOriginalLineDelimiter().dbValue());
                        }
                        // For remote files, the original content type likewise leads the original
                        // block and adds one to its count.
                        if (hasOriginalProperties) {
                            if (isRemote) {
                                dos.writeInt(1 + info.getOriginalProperties().size());
                                dos.writeUTF("contentType"); //$NON-NLS-1$
                                dos.writeUTF(info.getOriginalContentType());
                            } else {
                                dos.writeInt(info.getOriginalProperties().size());
                            }
                            for (Map.Entry<String,String> entry : info.getOriginalProperties().entrySet()) {
                                dos.writeUTF(entry.getKey());
                                dos.writeUTF(entry.getValue());
                            }
                        }
                        if (isRemote) {
                            if (hasPredecessorHintHash) {
                                dos.writeUTF(info.getStoredPredecessorHintHash().toString());
                            }
                            dos.writeLong(info.getStoredSize());
                            if (hasOriginalEncoding) {
                                dos.writeUTF(info.getStoredEncoding());
                            }
                            dos.writeUTF(info.getStoredHash().toString());
                            // The count is always written for remote files, as 1 with the stored
                            // delimiter count or 0 without it.
                            if (hasOriginalContentProperties) {
                                dos.writeInt(1);
                                dos.writeUTF("numLineDelim"); //$NON-NLS-1$
                                dos.writeUTF(Long.toString(info.getStoredNumLineDelimiters()));
                            } else {
                                dos.writeInt(0);
                            }
                        }
                        if (hasRemovedProperties) {
                            dos.writeInt(info.getRemovedProperties().size());
                            for (String entry : info.getRemovedProperties()) {
                                dos.writeUTF(entry);
                            }
                        }
                    } else {
                        // Link body: both hashes when remote, then the three property blocks in
                        // the same order as for folders.
                        if (isRemote) {
                            String hashString = info.getHash().toString();
                            dos.writeUTF(hashString);
                            String storedHashString = info.getStoredHash().toString();
                            dos.writeUTF(storedHashString);
                        }

                        if (hasOriginalProperties) {
                            dos.writeInt(info.getOriginalProperties().size());
                            for (Map.Entry<String,String> entry : info.getOriginalProperties().entrySet()) {
                                dos.writeUTF(entry.getKey());
                                dos.writeUTF(entry.getValue());
                            }
                        }
                        if (hasChangedProperties) {
                            dos.writeInt(info.getChangedProperties().size());
                            for (Map.Entry<String,String> entry : info.getChangedProperties().entrySet()) {
                                dos.writeUTF(entry.getKey());
                                dos.writeUTF(entry.getValue());
                            }
                        }
                        if (hasRemovedProperties) {
                            dos.writeInt(info.getRemovedProperties().size());
                            for (String entry : info.getRemovedProperties()) {
                                dos.writeUTF(entry);
                            }
                        }

                    }

                    // External link blocks are appended last, current before original, as
                    // readObject expects.
                    if (info.getExternalLinks() != null) {
                        LinkUtils.writeToStream(info.getExternalLinks(), dos);
                    }

                    if (info.getOriginalExternalLinks() != null) {
                        LinkUtils.writeToStream(info.getOriginalExternalLinks(), dos);
                    }

                }
                // All pairs share one buffer, so an item's whole map is persisted as a single heap
                // record.
                return persistStream(out);
            }
        }

        private boolean hasLinks(Map<String, IVersionableHandle> remoteChildren) {
            // Stops at the first symbolic link found. An empty map gives false.
            for (IVersionableHandle child: remoteChildren.values()) {
                if (child instanceof ISymbolicLinkHandle) {
                    return true;
                }
            }
            return false;
        }

        private void writeRemoteFilesFoldersAndLinks(DataOutputStream dos, Map<String, IVersionableHandle> remoteChildren) throws IOException {
            // -1 is written before the real count. Counts are never negative, so the reader can
            // tell this layout from the compact one. Each child then follows as a type tag, its
            // name and its item UUID.
            dos.writeInt(-1);
            dos.writeInt(remoteChildren.size());
            for (Map.Entry<String, IVersionableHandle> childEntry: remoteChildren.entrySet()) {
                String name = childEntry.getKey();
                IVersionableHandle child = childEntry.getValue();

                // A child of any other handle type is tagged 0, which the reader treats as a file.
                byte itemType = 0;
                if (child instanceof IFileItemHandle) {
                    itemType = FILE_TYPE;
                } else if (child instanceof IFolderHandle) {
                    itemType = FOLDER_TYPE;
                } else if (child instanceof ISymbolicLinkHandle) {
                    itemType = LINK_TYPE;
                }

                dos.writeByte(itemType);
                dos.writeUTF(name);
                dos.writeUTF(child.getItemId().getUuidValue());
            }
        }

        /**
         * Writes the children in groups of up to eight, each group preceded by a byte whose bits mark the folders.
         */
        private void writeRemoteFilesAndFolders(DataOutputStream dos, Map<String, IVersionableHandle> remoteChildren) throws IOException {
            // Example with three children, a folder, a file and a folder: the loop packs bits 1,
            // 0, 1, so the byte is 5; k ends at 5, and the inner loop writes 8-5=3 name and id
            // pairs. The first child of each group lands in the highest used bit.
            dos.writeInt(remoteChildren.size());
            // Two iterators walk the same map in step. j only reads handle types to build the flag
            // byte, and entryIt then writes the names and ids of that same group.
            Iterator<Map.Entry<String,IVersionableHandle>> entryIt= remoteChildren.entrySet().iterator();
            for(Iterator<IVersionableHandle> j= remoteChildren.values().iterator(); j.hasNext();) {
                int folderFlags= 0;
                int k;
                // Takes up to eight children, or fewer at the end. After the loop, k is the number
                // of unused slots in the group.
                for (k= 8; k != 0 && j.hasNext(); k--) {
                    folderFlags= (folderFlags << 1) | (j.next() instanceof IFolderHandle ? 1 : 0);
                }
                dos.writeByte(folderFlags);
                for (k= 8 - k; k != 0; k--) {
                    Map.Entry<String,IVersionableHandle> childEntry= entryIt.next();
                    String name= childEntry.getKey();
                    IVersionableHandle child= childEntry.getValue();
                    dos.writeUTF(name);
                    dos.writeUTF(child.getItemId().getUuidValue());
                }
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {

            DataInputStream dis= new DataInputStream(in);
            // flag bit 1 marks a key
            if ((flags & 1) != 0) {
                return dis.readUTF();
            } else {
                int size= dis.readInt();
                // Sized so the count fits under the default load factor without rehashing.
                // Insertion order is kept, so a later rewrite preserves the stored order.
                Map<ConnectionComponent, InverseFileItemInfo> inverseMap= new LinkedHashMap<>((int)(size/.75F));
                for(int i= size; i != 0; i--) {
                    String name= dis.readUTF();
                    String namespace= dis.readUTF();
                    // The connection handle type comes from the registry, using the stored name
                    // and namespace. The handle carries no state id.
                    IItemType type= IItemType.IRegistry.INSTANCE.getItemType(name, namespace);
                    String itemId= dis.readUTF();
                    IContextHandle connectionHandle= (IContextHandle)type.createItemHandle(UUID.valueOf(itemId), null);
                    itemId= dis.readUTF();
                    IComponentHandle component= (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
                    ConnectionComponent key= new ConnectionComponent(connectionHandle, component);
                    int fiFlags= dis.readShort();
                    int fiFlags2;
                    // Same test as the writer: the second word exists only when IS_FOLDER and
                    // IS_FLAGS_EXTENDED are both set.
                    if ((fiFlags & IS_FOLDER) != 0 && (fiFlags & IS_FLAGS_EXTENDED) != 0) {
                        fiFlags2= dis.readShort();
                    } else {
                        fiFlags2= 0;
                    }
                    boolean isRemote= (fiFlags & IS_REMOTE) != 0;
                    boolean hasOriginalProperties= (fiFlags & HAS_ORIGINAL_PROPERTIES) != 0;
                    boolean hasChangedProperties= (fiFlags & HAS_CHANGED_PROPERTIES) != 0;
                    boolean hasRemovedProperties= (fiFlags2 & HAS_REMOVED_PROPERTIES) != 0;

                    itemId= dis.readUTF();
                    UUID stateId;
                    if (isRemote) {
                        stateId= UUID.valueOf(dis.readUTF());
                    } else {
                        stateId= null;
                    }

                    IFolderHandle parent;
                    String localName;
                    IFolderHandle localParent;

                    if ((fiFlags & HAS_PARENT) != 0) {
                        UUID parentId= UUID.valueOf(dis.readUTF());
                        parent= (IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(parentId, null);
                        name= dis.readUTF();
                    } else {
                        parent= null;
                        name= null;
                    }

                    // Local name and local parent are read independently, in the order the writer
                    // emitted them.
                    if ((fiFlags & HAS_LOCAL_NAME) != 0) {
                        localName= dis.readUTF();
                    } else {
                        localName= null;
                        localParent= null;
                    }

                    if ((fiFlags & HAS_LOCAL_PARENT) != 0) {
                        UUID parentId= UUID.valueOf(dis.readUTF());
                        localParent= (IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(parentId, null);
                    } else {
                        localParent= null;
                    }

                    // Fresh collections for each record; they are handed to the info built at the
                    // end.
                    Map<String, String> originalProperties= new HashMap<>();
                    Map<String, String> changedProperties= new HashMap<>();
                    Set<String> removedProperties = new HashSet<>();

                    boolean isLoadedWithAlternativeName;
                    if ((fiFlags & IS_LOADED_WITH_ALTERNATIVE_NAME) != 0) {
                        isLoadedWithAlternativeName= true;
                    } else {
                        isLoadedWithAlternativeName= false;
                    }
                    IVersionableHandle versionable;
                    boolean contentChanged= false;
                    // Stays the shared immutable empty map unless this record lists remote
                    // children.
                    Map<String, IVersionableHandle> remoteChildren= Collections.EMPTY_MAP;
                    boolean directoryLink = false;
                    boolean originalDirectoryLink = false;

                    ContentHash hash = null;
                    ContentHash storedHash = null;

                    long contentLength = -1;
                    long storedContentSize = -1;
                    long lastContentChangeCheckStamp= -1;
                    FileLineDelimiter lineDelimiter = null;
                    String contentType = null;
                    boolean executable = false;
                    boolean originalExecutable = false;
                    FileLineDelimiter originalLineDelimiter = null;
                    String originalContentType = null;
                    String originalEncoding = null;
                    ContentHash predecessorHintHash = null;
                    long storedNumLineDelimiters = -1;
                    // The link test comes first, because link records also carry the borrowed
                    // IS_FOLDER bit.
                    if ((fiFlags2 & IS_SYMBOLIC_LINK) != 0) {
                        versionable= (ISymbolicLinkHandle)ISymbolicLink.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), stateId);
                        contentChanged= (fiFlags & IS_CONTENT_CHANGED) != 0;
                        directoryLink = (fiFlags2 & IS_DIRECTORY_LINK) != 0;
                        originalDirectoryLink = (fiFlags2 & IS_ORIGINAL_DIRECTORY_LINK) != 0;
                        if (isRemote) {
                            String hashString = dis.readUTF();
                            hash= ContentHash.valueOf(hashString);
                            String storedHashString = dis.readUTF();
                            storedHash= ContentHash.valueOf(storedHashString);
                        }

                        if (hasOriginalProperties) {
                            int count= dis.readInt();
                            for(int j= 0; j < count; j++) {
                                String propertyName= dis.readUTF();
                                String value= dis.readUTF();
                                originalProperties.put(propertyName, value);
                            }
                        }
                        if (hasChangedProperties) {
                            int count= dis.readInt();
                            for(int j= 0; j < count; j++) {
                                String propertyName= dis.readUTF();
                                String value= dis.readUTF();
                                changedProperties.put(propertyName, value);
                            }
                        }
                        if (hasRemovedProperties) {
                            int count= dis.readInt();
                            for(int j= 0; j < count; j++) {
                                String propertyName= dis.readUTF();
                                removedProperties.add(propertyName);
                            }
                        }
                    } else if ((fiFlags & IS_FOLDER) != 0 && (fiFlags & IS_FLAGS_EXTENDED) == 0 || (fiFlags2 & IS_FOLDER) != 0) {
                        // Reached for a folder when IS_FOLDER is set without the extended marker,
                        // or when the second word repeats IS_FOLDER. Every other record without
                        // the link bit falls to the file branch.
                        versionable= (IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), stateId);
                        contentChanged= false;
                        if ((fiFlags & HAS_REMOTE_CHILDREN) != 0) {
                            int numChildren= dis.readInt();
                            // -1 announces the tagged layout, and the real count follows it.
                            if (numChildren == -1) {
                                numChildren = dis.readInt();
                                remoteChildren= readRemoteFilesFoldersAndLinks(dis, numChildren);
                            } else {
                                remoteChildren= readRemoteFilesAndFolders(dis, numChildren);
                            }
                        }
                        if (hasOriginalProperties) {
                            int count= dis.readInt();
                            for(int j= 0; j < count; j++) {
                                String propertyName= dis.readUTF();
                                String value= dis.readUTF();
                                originalProperties.put(propertyName, value);
                            }
                        }
                        if (hasChangedProperties) {
                            int count= dis.readInt();
                            for(int j= 0; j < count; j++) {
                                String propertyName= dis.readUTF();
                                String value= dis.readUTF();
                                changedProperties.put(propertyName, value);
                            }
                        }
                        if (hasRemovedProperties) {
                            int count= dis.readInt();
                            for(int j= 0; j < count; j++) {
                                String propertyName= dis.readUTF();
                                removedProperties.add(propertyName);
                            }
                        }
                    } else {
                        versionable= (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), stateId);
                        contentChanged= (fiFlags & IS_CONTENT_CHANGED) != 0;
                        executable= (fiFlags & IS_EXECUTABLE) != 0;
                        originalExecutable= (fiFlags & IS_ORIGINAL_EXECUTABLE) != 0;
                        if ((fiFlags & HAS_LINE_DELIMITER) != 0) {
                            lineDelimiter= FileLineDelimiter.getLineDelimiter(dis.readInt());
                        }
                        // contentType pairs are split out of the block and the rest go into
                        // changedProperties. Example: a count of 3 with contentType, a and b gives
                        // the content type plus a two-entry map.
                        if ((fiFlags & HAS_CHANGED_PROPERTIES) != 0) {
                            int numFileItemProperties= dis.readInt();
                            for(int j= 0; j < numFileItemProperties; j++) {
                                String propertyName= dis.readUTF();
                                String propertyValue= dis.readUTF();
                                if (propertyName.equals("contentType")) { //$NON-NLS-1$
                                    contentType= propertyValue;
                                } else {
                                    changedProperties.put(propertyName, propertyValue);
                                }
                            }
                        }
                        if (isRemote) {
                            if ((fiFlags & HAS_LAST_CONTENT_CHANGE_CHECK_STAMP) != 0) {
                                lastContentChangeCheckStamp= dis.readLong();
                            }
                            hash= ContentHash.valueOf(dis.readUTF());
                            contentLength= dis.readLong();
                            originalLineDelimiter= FileLineDelimiter.getLineDelimiter(dis.readInt());
                        }
                        // The original content type is split out in the same way; other pairs go
                        // into originalProperties.
                        if ((fiFlags & HAS_ORIGINAL_PROPERTIES) != 0) {
                            int numFileItemProperties= dis.readInt();
                            for(int j= 0; j < numFileItemProperties; j++) {
                                String propertyName= dis.readUTF();
                                String propertyValue= dis.readUTF();
                                if (propertyName.equals("contentType")) { //$NON-NLS-1$
                                    originalContentType= propertyValue;
                                } else {
                                    originalProperties.put(propertyName, propertyValue);
                                }
                            }
                        }
                        if (isRemote) {
                            if ((fiFlags & HAS_PREDECESSOR_HINT_HASH) != 0) {
                                predecessorHintHash= ContentHash.valueOf(dis.readUTF());
                            }
                            storedContentSize= dis.readLong();
                            if ((fiFlags & HAS_ORIGINAL_ENCODING) != 0) {
                                originalEncoding= dis.readUTF();
                            }
                            storedHash= ContentHash.valueOf(dis.readUTF());
                            // Always present for remote files; only numLineDelim is kept, parsed
                            // as a long.
                            int originalContentPropertiesSize= dis.readInt();
                            for(int j= 0; j < originalContentPropertiesSize; j++) {
                                String propertyName= dis.readUTF();
                                String propertyValue= dis.readUTF();
                                if (propertyName.equals("numLineDelim")) { //$NON-NLS-1$
                                    storedNumLineDelimiters= Long.parseLong(propertyValue);
                                }
                            }
                        }
                        if (hasRemovedProperties) {
                            int count= dis.readInt();
                            for(int j= 0; j < count; j++) {
                                String propertyName= dis.readUTF();
                                removedProperties.add(propertyName);
                            }
                        }
                    }

                    ExternalLinks externalLinks = null;
                    if ((fiFlags2 & HAS_EXTERNAL_LINKS) != 0) {
                        externalLinks = ExternalLinks.createFromStream(dis);
                    }

                    ExternalLinks originalExternalLinks = null;
                    if ((fiFlags2 & HAS_ORIGINAL_EXTERNAL_LINKS) != 0) {
                        originalExternalLinks = ExternalLinks.createFromStream(dis);
                    }

                    InverseFileItemInfo value= new InverseFileItemInfo(versionable, contentChanged, lastContentChangeCheckStamp, parent,
                            name, isLoadedWithAlternativeName, remoteChildren, localParent, localName,
                            hash, contentLength,
                            originalLineDelimiter, lineDelimiter, originalContentType,
                            contentType, predecessorHintHash, storedContentSize,
                            originalEncoding, storedHash, storedNumLineDelimiters,
                            executable, originalExecutable, directoryLink, originalDirectoryLink,
                            originalProperties, removedProperties, changedProperties,
                            externalLinks, originalExternalLinks);
                    inverseMap.put(key, value);
                }
                // Returned read-only, which is why setFileItemInfo copies a stored map before
                // changing it.
                return Collections.unmodifiableMap(inverseMap);
            }
        }

        private Map<String, IVersionableHandle> readRemoteFilesAndFolders(DataInputStream dis, int numChildren) throws IOException {
            Map<String, IVersionableHandle> remoteChildren;
            // Capacity derived from the count, as in readObject.
            remoteChildren= new LinkedHashMap<>((int)(numChildren/.75));
            // Each pass reads one flag byte and then up to eight children. Example: 10 children
            // give one group of eight, with masks 128 down to 1, then a group of two, with masks 2
            // and 1.
            while(numChildren != 0) {
                int folderFlags= dis.readUnsignedByte();
                // The mask starts at the highest bit used in this group, which matches the writer
                // shifting the first child's bit furthest left.
                for(int mask= 1 << Math.min(numChildren - 1, 7); mask != 0; mask= mask >> 1) {
                    String childName= dis.readUTF();
                    // A set bit means folder; every other child becomes a file handle. Neither
                    // kind carries a state id.
                    IItemType childType= (folderFlags & mask) == 0 ? IFileItem.ITEM_TYPE : IFolder.ITEM_TYPE;
                    IVersionableHandle childHandle= (IVersionableHandle)childType.createItemHandle(UUID.valueOf(dis.readUTF()), null);
                    remoteChildren.put(childName, childHandle);
                    numChildren--;
                }
            }
            remoteChildren= Collections.unmodifiableMap(remoteChildren);
            return remoteChildren;
        }

        private Map<String, IVersionableHandle> readRemoteFilesFoldersAndLinks(DataInputStream dis, int numChildren) throws IOException {
            Map<String, IVersionableHandle> remoteChildren;
            remoteChildren= new LinkedHashMap<>((int)(numChildren/.75));
            for (;numChildren!=0; numChildren--) {
                // Tagged layout: per child a type byte, then its name and item UUID, until the
                // given count is used up.
                int typeFlag = dis.readUnsignedByte();
                IItemType childType;
                switch(typeFlag) {
                case FILE_TYPE: {
                    childType = IFileItem.ITEM_TYPE;
                    break;
                }
                case FOLDER_TYPE: {
                    childType = IFolder.ITEM_TYPE;
                    break;
                }
                case LINK_TYPE: {
                    childType = ISymbolicLink.ITEM_TYPE;
                    break;
                }
                // An unknown tag is read as a file, so the stream stays aligned.
                default: {
                    childType = IFileItem.ITEM_TYPE;
                    break;
                }

                }
                String childName= dis.readUTF();
                IVersionableHandle childHandle= (IVersionableHandle)childType.createItemHandle(UUID.valueOf(dis.readUTF()), null);
                remoteChildren.put(childName, childHandle);
            }
            remoteChildren= Collections.unmodifiableMap(remoteChildren);
            return remoteChildren;
        }
    }

    /**
     * Maps each share root back to its share path, the reverse of the descriptors map. Keys use
     * ShareRoot's own serialization, and values are stored as path strings. It also caches the
     * share locations returned by allShares.
     */
    static class InverseSharingDescriptorMap extends PersistentDiskBackedHashMap<ShareRoot, IPath> {

        public InverseSharingDescriptorMap(File f) {
            this(f, DEFAULT_PAGING_SIZE);

        }

        public InverseSharingDescriptorMap(File f, int pagingSize) {
            // pagingSize is passed through to the disk-backed map along with the other sizing
            // arguments.
            super(17, .75, pagingSize, f);

        }

        /**
         * This is the version of the metadata for the inverse descriptors store.
         */
        private static final int METADATA_VERSION= 1;

        @Override
        protected long writeObject(Object o, int flags) throws IOException {
            // flag bit 1 marks a key
            if ((flags & 1) != 0)
                return super.writeObject(o, flags);
            else {
                // Paths are stored as OS-specific strings and rebuilt into Path objects when read.
                return super.writeObject(((IPath)o).toOSString(), flags);
            }
        }

        @Override
        protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
            // flag bit 1 marks a key
            if ((flags & 1) != 0)
                return (new ObjectInputStream(in)).readObject();
            else {
                // The superclass reads the value back as a String, which is then wrapped. Keys
                // above are read with plain Java deserialization, which runs ShareRoot.readObject.
                return new org.eclipse.core.runtime.Path((String)super.readObject(in, flags));
            }
        }

        @Override
        protected void writeCustomMetadata(DataOutputStream out) throws IOException {
            super.writeCustomMetadata(out);
            out.writeInt(METADATA_VERSION);
        }

        @Override
        protected void readCustomMetadata(DataInputStream in) throws IOException {
            super.readCustomMetadata(in);
            // A store written without a version ends before this int. The EOFException is
            // swallowed so such stores still open, while a different recorded version is refused.
            try {
                int v= in.readInt();
                if (v != METADATA_VERSION)
                    throw new IllegalArgumentException("Metadata version mismatch " + v + " != " + METADATA_VERSION); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (EOFException e) {
                // The metadata version was not recorded
            }
        }

        // Cache for {@see #allShares}
        IRelativeLocation[] sharesCache;

        /**
         * Get the cached list of shares. Do not modify these items or the returned array.
         * @param isCaseSensitive
         * @return the shares
         */
        public synchronized IRelativeLocation[] allShares(boolean isCaseSensitive) {
            // Built once and reused until put, remove or close clears it. The flag argument only
            // matters for the call that builds the array.
            if (this.sharesCache != null)
                return this.sharesCache;
            Collection<IPath> paths= values();
            // Sized from size() and filled from values(). Each stored path becomes a location with
            // the same segments.
            IRelativeLocation[] result= new IRelativeLocation[size()];
            int i= 0;
            for (Iterator<IPath> p= paths.iterator(); p.hasNext();) {
                final IRelativeLocation location;
                IPath current= p.next();
                if (isCaseSensitive)
                    location= new RelativeLocation(current.segments());
                else
                    location= new RelativeLocationWithCF(current.segments());
                result[i++]= location;
            }
            this.sharesCache= result;
            return this.sharesCache;
        }

        @Override
        public synchronized IPath put(ShareRoot key, IPath value) {
            // The cache is cleared before the map changes, so the next allShares call rebuilds it
            // from the new contents.
            this.sharesCache= null;
            return super.put(key, value);
        }

        @Override
        public synchronized void close() throws IOException {
            this.sharesCache= null;
            super.close();
        }

        @Override
        public synchronized IPath remove(Object key) {
            this.sharesCache= null;
            return super.remove(key);
        }
    }

    /**
     * Current page size for the descriptor maps. clear and close reset it to the default, and the
     * system property takes precedence when set.
     */
    private int pagingSize = DEFAULT_PAGING_SIZE;

    /**
     * Accepts directories only. Directory.children uses it to list the child mirror folders.
     */
    static final FileFilter DIRECTORY_FILTER= new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };

    /**
     * File names inside the metadata root. Item infos live in one SCM_ITEM_INFOS file per
     * directory mirror folder; the other stores exist once, at the root.
     */
    public static final String SCM_DESCRIPTORS= ".descriptors.dat"; //$NON-NLS-1$

    public static final String SCM_INVERSE_DESCRIPTORS= ".inversedescriptors.dat"; //$NON-NLS-1$

    public static final String SCM_ITEM_INFOS= ".iteminfo.dat"; //$NON-NLS-1$

    public static final String SCM_INVERSE_ITEM_INFOS= ".inverseiteminfo.dat"; //$NON-NLS-1$

    public static final String SCM_LOADED_COMPONENTS= ".components"; //$NON-NLS-1$

    public static final String SCM_META_META= ".metameta"; //$NON-NLS-1$

    /**
     * Folder under the metadata root that holds one busy-flag file per store, plus the corruption
     * flag.
     */
    public static final String SCM_COMPLETED_FLAGS= ".flags"; //$NON-NLS-1$

    protected static final String SCM_FLAG_MAP_MGR= ".mapMgr"; //$NON-NLS-1$

    protected static final String SCM_FLAG_DESCRIPTORS= ".descriptors"; //$NON-NLS-1$

    protected static final String SCM_FLAG_INVERSE_ITEM_INFOS= ".inverseItemInfos"; //$NON-NLS-1$

    protected static final String SCM_FLAG_LOADED_COMPONENTS= ".loadedComponents"; //$NON-NLS-1$

    public static final String SCM_FLAG_IS_CORRUPT= ".isCorrupt"; //$NON-NLS-1$

    /**
     * Root of the copy file area. getRoot and corruption events return it, while the metadata
     * itself lives under metadataRoot.
     */
    private final ILocation cfaRootLocation;

    private final IPath metadataRoot;

    /**
     * Guards the directory maps and whole-area operations such as close, clear, moves and deletes.
     * Local-conflict metadata has its own lock, so it is closed separately.
     */
    private ReadWriteLock globalLock;

    private ReadWriteLock globalLockForLocalConflicts;

    /**
     * Maps a share path string to its descriptor. It is null until initDescriptors runs, null
     * again after close or clear, and touched only under this object's monitor.
     */
    private PersistentDiskBackedHashMap<StringWrapper, ISharingDescriptor> descriptors;

    private InverseSharingDescriptorMap inverseDescriptors;

    private SharingMetaMetaDataProperties metaMeta;
    /**
     * Monitor for metaMeta and its save job.
     */
    private Object metaMetaLock;

    private PersistentDiskBackedHashMap<String, Map<ISharingMetadata.IConnectionComponent, InverseFileItemInfo>> inverseItemInfos;
    /**
     * Monitor for the inverse item-info map and its save job; it is taken before
     * loadedComponentsLock and this object whenever they nest.
     */
    private Object inverseItemInfosLock;

    private PersistentDiskBackedHashMap<ISharingMetadata.IConnectionComponent, LoadedConfigurationDescriptor> loadedComponents;
    /**
     * Monitor for the loaded-components map and its save job.
     */
    private Object loadedComponentsLock;

    private MetadataDiskBackedMapManager mapMgr;

    private PersistentHeapManager heapMgr;

    private boolean isCaseSensitive;

    /**
     * Each flag is set busy before its store is changed and marked complete by close. A flag still
     * busy at the next start makes validateFlags mark the area corrupt.
     */
    private final PersistentBusyFlag mapMgrFlag;
    private final PersistentBusyFlag descriptorsFlag;
    private final PersistentBusyFlag inverseDescriptorsFlag;
    private final PersistentBusyFlag metaMetaFlag;
    private final PersistentBusyFlag inverseItemInfosFlag;
    private final PersistentBusyFlag loadedComponentsFlag;
    private final PersistentBusyFlag persistentMetadataFlag;
    private final PersistentBusyFlag localConflictFlag;

    /**
     * Background savers, one per map. Writers request a save after each change instead of writing
     * the map synchronously.
     */
    private AsyncSavePDBHMJob saveInverseDescriptorsJob;
    private AsyncSavePDBHMJob saveDescriptorsJob;
    private AsyncSavePDBHMJob saveMetaMetaJob;
    private AsyncSavePDBHMJob saveInverseMapJob;
    private AsyncSavePDBHMJob saveLoadedComponentsJob;

    /**
     * Process-level lock on the .jazzlock file. Every lazy init and every directory load first
     * makes sure it is held.
     */
    final FilesystemLock fsLock;

    public SharingMetadata2(ILocation copyFileAreaRoot, boolean isCaseSensitive, ILocation metadataRootLocation) throws FileSystemException {
        this.cfaRootLocation= copyFileAreaRoot;
        this.metadataRoot = metadataRootLocation.getAdapter(IPath.class);
        // The metadata location must adapt to a local IPath; otherwise the area cannot be opened
        // at all.
        if (this.metadataRoot == null)
            throw new IllegalStateException("Invalid metadata root " + metadataRootLocation.toString()); //$NON-NLS-1$
        this.globalLock= new ReadWriteLock();
        this.globalLockForLocalConflicts= new ReadWriteLock();
        // Checked before this constructor creates anything, so it tells whether metadata existed
        // already. It decides whether the case-mode marker is written or validated.
        boolean metadataRootAlreadyExists = this.metadataRoot.toFile().exists();
        this.fsLock= new FilesystemLock(this.metadataRoot.append(JAZZLOCK_NAME));
        // Taken before any flag is read, so a second process on the same folder fails here with
        // CopyFileAreaLockedByOtherProcess.
        ensureExclusiveCFAAccess(null);
        IPath flagDir= metadataRoot.append(SCM_COMPLETED_FLAGS);
        this.mapMgrFlag= new PersistentBusyFlag(flagDir.append(".metadata.isComplete").toFile()); //$NON-NLS-1$
        this.descriptorsFlag= new PersistentBusyFlag(flagDir.append(SCM_FLAG_DESCRIPTORS + ".isComplete").toFile()); //$NON-NLS-1$
        this.inverseDescriptorsFlag= new PersistentBusyFlag(flagDir.append(".inverseDescriptors.isComplete").toFile()); //$NON-NLS-1$
        this.metaMetaFlag= new PersistentBusyFlag(flagDir.append(SCM_META_META + ".isComplete").toFile()); //$NON-NLS-1$
        this.inverseItemInfosFlag= new PersistentBusyFlag(flagDir.append(SCM_FLAG_INVERSE_ITEM_INFOS + ".isComplete").toFile()); //$NON-NLS-1$
        this.loadedComponentsFlag= new PersistentBusyFlag(flagDir.append(SCM_FLAG_LOADED_COMPONENTS + ".isComplete").toFile()); //$NON-NLS-1$
        this.persistentMetadataFlag = new PersistentBusyFlag(flagDir.append(".persistentMetadata.isComplete").toFile()); //$NON-NLS-1$
        this.localConflictFlag = new PersistentBusyFlag(flagDir.append(".localConflict.isComplete").toFile()); //$NON-NLS-1$
        // A local-conflict flag left busy is reset before validation, so only the other flags can
        // mark the area corrupt at startup. The reset runs only when the flag folder exists, since
        // validateFlags treats a missing folder as a first run.
        if (flagDir.toFile().exists() && this.localConflictFlag.isBusy())
            this.localConflictFlag.setComplete(null);
        this.isCorruptFlag= new PersistentFlag(flagDir.append(SCM_FLAG_IS_CORRUPT).toFile());
        // Runs after every flag object exists, because it reads or resets all of them.
        validateFlags(flagDir);
        this.mapMgr= new MetadataDiskBackedMapManager(this.globalLock, this.mapMgrFlag);
        this.heapMgr= new PersistentHeapManager();
        // Both descriptor save jobs synchronize on this object, matching the synchronized
        // descriptor methods. The map is fetched when the job runs, so the job sees the field
        // after lazy init or close.
        this.saveDescriptorsJob= new AsyncSavePDBHMJob(Messages.SharingMetadata2_7, this.descriptorsFlag, this, this) {
            @Override
            protected PersistentDiskBackedHashMap<?, ?> getMapToPesist() {
                return descriptors;
            }
        };
        this.saveInverseDescriptorsJob= new AsyncSavePDBHMJob(Messages.SharingMetadata2_7, this.inverseDescriptorsFlag, this, this) {
            @Override
            protected PersistentDiskBackedHashMap<?, ?> getMapToPesist() {
                return inverseDescriptors;
            }
        };
        this.inverseItemInfosLock= new Object();
        this.saveInverseMapJob= new AsyncSavePDBHMJob(Messages.SharingMetadata2_8, this.inverseItemInfosFlag, this.inverseItemInfosLock, this) {
            @Override
            protected PersistentDiskBackedHashMap<?, ?> getMapToPesist() {
                return inverseItemInfos;
            }
        };
        this.loadedComponentsLock= new Object();
        this.saveLoadedComponentsJob= new AsyncSavePDBHMJob(Messages.SharingMetadata2_9, this.loadedComponentsFlag, this.loadedComponentsLock, this) {
            @Override
            protected PersistentDiskBackedHashMap<?, ?> getMapToPesist() {
                return loadedComponents;
            }
        };
        this.metaMetaLock= new Object();
        this.saveMetaMetaJob= new AsyncSavePDBHMJob(Messages.SharingMetadata2_67, this.metaMetaFlag, this.metaMetaLock, this) {
            @Override
            protected PersistentDiskBackedHashMap<?, ?> getMapToPesist() {
                // metaMeta may not be opened yet; in that case the job gets null.
                if (SharingMetadata2.this.metaMeta != null)
                    return SharingMetadata2.this.metaMeta.getMapToPersist();
                return null;
            }
        };
        // Set before the case-mode marker is written or validated, since both of those read it.
        this.isCaseSensitive= isCaseSensitive;
        if (!metadataRootAlreadyExists) {
            updateCaseModeFile();
        } else {
            validateCaseModeFile();
        }
        // Created last, once the lock and flags are in place, with the same global lock that
        // guards the directory maps.
        this.metadataChangeTracker= new MetadataChangeTracker(this, this.metadataRoot, this.persistentMetadataFlag, this.globalLock);
    }

    public void updateCaseModeFile() throws FileSystemException {
        Path metadataRootPath = this.metadataRoot.toFile().toPath();
        Path caseModeMarkerPath = metadataRootPath.resolve(JAZZ_CASEMODE_NAME);
        File caseModeMarkerFile = caseModeMarkerPath.toFile();
        try {
            // If createNewFile reports that another creator got there first, the method returns
            // without writing. Otherwise the file is truncated and holds just the mode string.
            if (!caseModeMarkerFile.exists()) {
                if (!caseModeMarkerFile.createNewFile()) {
                    return;
                }
            }
            FileWriter out = new FileWriter(caseModeMarkerFile, false);
            out.write(this.isCaseSensitive ? JAZZ_CASE_SENSITIVE_MODE : JAZZ_CASE_INSENSITIVE_MODE);
            out.close();
        } catch(IOException e) {
            throw new FileSystemException(e);
        }
    }

    private void validateCaseModeFile() throws FileSystemException {
        // Checked only when the OS name contains mac; every other system skips validation
        // entirely.
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            Path metadataRootPath = this.metadataRoot.toFile().toPath();
            Path caseModeMarkerPath = metadataRootPath.resolve(JAZZ_CASEMODE_NAME);
            File caseModeMarkerFile = caseModeMarkerPath.toFile();
            // No marker: a case-sensitive area writes one now, while a case-insensitive area is
            // marked corrupt and must be repaired.
            if (!caseModeMarkerFile.exists()) {
                if (this.isCaseSensitive) {
                    updateCaseModeFile();
                } else {
                    setCorrupt(true, "MacOS file system is case-insensitive. Sandbox is pre-6.0.5, must be upgraded by repairing the sandbox.", null);
                }
            } else {
                try {
                    // The whole file text, decoded with the platform charset, must equal the
                    // expected mode string exactly.
                    String savedCaseMode = new String(Files.readAllBytes(caseModeMarkerPath));
                    String fileSystemCaseMode = this.isCaseSensitive ? JAZZ_CASE_SENSITIVE_MODE : JAZZ_CASE_INSENSITIVE_MODE;
                    if (!savedCaseMode.equals(fileSystemCaseMode)) {
                        setCorrupt(true, "MacOS file system case sensitivity mode does not match the sandbox. Sandbox must be repaired.", null);
                    }
                } catch(IOException e) {
                    throw new FileSystemException(e);
                }
            }
        }
    }

    private void validateFlags(IPath flagDir) {
        // After shutdown, nothing is checked or written.
        if (FileSystemCore.isShutDown())
            return;
        // A missing flag folder means a first run, so every flag is marked complete and the
        // corruption bit is cleared. If the folder cannot be created, an error is logged and the
        // flags stay untouched.
        if (!flagDir.toFile().exists()) {
            if (!flagDir.toFile().mkdirs()) {
                LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_10, null));
                return;
            }
            this.mapMgrFlag.setComplete(null);
            this.descriptorsFlag.setComplete(null);
            this.metaMetaFlag.setComplete(null);
            this.inverseDescriptorsFlag.setComplete(null);
            this.inverseItemInfosFlag.setComplete(null);
            this.loadedComponentsFlag.setComplete(null);
            this.persistentMetadataFlag.setComplete(null);
            this.localConflictFlag.setComplete(null);
            setCorrupt(false, "First run", null); //$NON-NLS-1$
            return;
        }
        // Corrupt when the stored bit is already set or any store's flag is still busy. The
        // meta-meta flag counts only when its store file exists.
        if (this.isCorruptFlag.getState()
                || this.mapMgrFlag.isBusy()
                || this.descriptorsFlag.isBusy()
                || this.inverseDescriptorsFlag.isBusy()
                // metaMeta flag only counts when the meta meta file exists
                || ((this.metadataRoot.append(SCM_META_META).toFile().exists()) && this.metaMetaFlag.isBusy())
                || this.inverseItemInfosFlag.isBusy()
                || this.loadedComponentsFlag.isBusy()
                || this.persistentMetadataFlag.isBusy()
                || this.localConflictFlag.isBusy()
                ) {
            // The explanation lists each flag's state, so the log shows which stores were left
            // busy.
            setCorrupt(true, "isCorruptFlag: " + this.isCorruptFlag.getState() //$NON-NLS-1$
                      + " mapMgrFlag: " + this.mapMgrFlag.isBusy() //$NON-NLS-1$
                      + " descriptorsFlag: " + this.descriptorsFlag.isBusy() //$NON-NLS-1$
                      + " metaMetaFlag: " + ((this.metadataRoot.append(SCM_META_META).toFile().exists()) && this.metaMetaFlag.isBusy()) //$NON-NLS-1$
                      + " inverseDescriptorsFlag: " + this.inverseDescriptorsFlag.isBusy() //$NON-NLS-1$
                      + " inverseItemInfosFlag: " + this.inverseItemInfosFlag.isBusy() //$NON-NLS-1$
                      + " loadedComponentsFlag: " + this.loadedComponentsFlag.isBusy() //$NON-NLS-1$
                      + " persistentMetadataFlag: " + this.persistentMetadataFlag.isBusy() //$NON-NLS-1$
                      + " localConflictFlag: " + this.localConflictFlag.isBusy(), //$NON-NLS-1$
                      null);
        }
    }

    private IPath getLocation(IPath path) {
        // Maps an area-relative path onto the metadata tree, so each directory has a mirror folder
        // under metadataRoot.
        return this.metadataRoot.append(path);
    }

    private void initInverseItemInfos() throws IOException, FileSystemException {
        // Opened once, on first use, while the caller holds inverseItemInfosLock. A storage
        // failure while opening marks the area corrupt and is rethrown.
        if (this.inverseItemInfos == null) {
            ensureExclusiveCFAAccess(TempHelper.MONITOR);
            File f= this.metadataRoot.append(SCM_INVERSE_ITEM_INFOS).toFile();
            try {
                    this.inverseItemInfos= new InverseMetadataStore(f);
            } catch (DBHMException e) {
                setCorrupt(true, "Corruption on inverseItemItemInfos load: " + f.toString(), e); //$NON-NLS-1$
                throw e;
            }
            this.inverseItemInfos.persist();
        }
    }

    private void initLoadedComponents() throws IOException, FileSystemException {
        // Opened once, on first use, while the caller holds loadedComponentsLock. A storage
        // failure marks the area corrupt and is rethrown.
        if (this.loadedComponents == null) {
            ensureExclusiveCFAAccess(TempHelper.MONITOR);
            File f= this.metadataRoot.append(SCM_LOADED_COMPONENTS).toFile();
            try {
                    this.loadedComponents= new LoadedComponentsStore(this.heapMgr, f);
            } catch (DBHMException e) {
                setCorrupt(true, "Corruption on loadedComponents load: " + f.toString(), e); //$NON-NLS-1$
                throw e;
            }
            this.loadedComponents.persist();
        }
    }

    private void initDescriptors() throws IOException, FileSystemException {
        if (this.descriptors == null) {
            ensureExclusiveCFAAccess(TempHelper.MONITOR);
            File f= this.metadataRoot.append(SCM_DESCRIPTORS).toFile();
            // The page size must be settled before either descriptor map is built, because both
            // maps receive it.
            initPagingSize();
            try {
                this.descriptors= new SharingDescriptorsMap(f, this.isCaseSensitive, this.pagingSize);
            } catch (DBHMException e) {
                setCorrupt(true, "Corruption on descriptors load: " + f.toString(), e); //$NON-NLS-1$
                throw e;
            }
            this.descriptors.persist();
            File f2= this.metadataRoot.append(SCM_INVERSE_DESCRIPTORS).toFile();
            try {
                this.inverseDescriptors= new InverseSharingDescriptorMap(f2, this.pagingSize);
            } catch (DBHMException e) {
                setCorrupt(true, "Corruption on inverse descriptors load: " + f2.toString(), e); //$NON-NLS-1$
                throw e;
            }
            // The two maps are compared by size only. If the counts differ, the inverse map is
            // cleared and refilled from the forward map. Example: three descriptors but two
            // inverse entries give three fresh root-to-path entries.
            if (this.descriptors.size() != this.inverseDescriptors.size()) {
                // we need to recreate inverse descriptors
                this.inverseDescriptors.clear();
                for (Iterator<Map.Entry<StringWrapper, ISharingDescriptor>> i= this.descriptors.entrySet().iterator(); i.hasNext();) {
                    Map.Entry<StringWrapper, ISharingDescriptor> e= i.next();
                    // The key string is parsed with no device, matching keys that getCanonicalPath
                    // stored without one.
                    IPath path= new org.eclipse.core.runtime.Path(null, e.getKey().toString());
                    ISharingDescriptor desc= e.getValue();
                    this.inverseDescriptors.put(new ShareRoot(desc.getRootVersionable(), desc.getComponent(), desc.getConnectionHandle()), path);
                }
            }
            this.inverseDescriptors.persist();
        }
    }

    private void initMetaMeta() throws IOException, FileSystemException {
        if (this.metaMeta == null) {
            // Opened once, on first use, while the caller holds metaMetaLock. A storage failure
            // marks the area corrupt and is rethrown.
            ensureExclusiveCFAAccess(TempHelper.MONITOR);
            File f= this.metadataRoot.append(SCM_META_META).toFile();
            try {
                this.metaMeta= new SharingMetaMetaDataProperties(f);
            } catch (DBHMException e) {
                setCorrupt(true, "Corruption on meta meta load: " + f.toString(), e); //$NON-NLS-1$
                throw e;
            }
            this.metaMeta.getMapToPersist().persist();
        }
    }

    private void initLocalConflicts() throws FileSystemException {
        // Synchronizes on the same object whose read/write lock is passed to
        // LocalConflictMetadata, so creation cannot overlap closeLocalConflictMetadata.
        synchronized(this.globalLockForLocalConflicts) {
            if (this.localConflictMetadata == null) {
                ensureExclusiveCFAAccess(TempHelper.MONITOR);
                this.localConflictMetadata= new LocalConflictMetadata(this, this.metadataRoot, this.localConflictFlag, this.globalLockForLocalConflicts);
            }
        }
    }

    /**
     * The item-info map of one directory, stored in the SCM_ITEM_INFOS file of that directory's
     * mirror folder under the metadata root.
     */
    class Directory extends LockableMap<StringWrapper, FileItemInfo> {

        protected final IPath realPath;

        /**
         * Any init call made while the superclass constructor runs sees this field still false and
         * is ignored. The real init runs only after realPath is set.
         */
        protected boolean doInit;

        public Directory(IPath path, IPath realPath) {
            super(path, null);
            this.realPath= realPath;
            this.doInit= true;
            // Runs after realPath is assigned, since the store file's location depends on it.
            init(getLocation(realPath).append(SCM_ITEM_INFOS).toFile());

        }

        @Override
        protected void init(File f) {
            if (this.doInit)
                super.init(f);
        }

        /* (non-Javadoc)
         * @see com.ibm.team.filesystem.client.internal.LockableMap#initEntries()
         */
        @Override
        protected void initEntries() {
            try {
                // Opens the store from the mirror folder. A storage failure marks the area corrupt
                // before it is rethrown.
                this.entries= new MetadataStore(getLocation(getRealPath()).append(SCM_ITEM_INFOS).toFile());
            } catch (DBHMException e) {
                setCorrupt(e);
                throw e;
            }
        }

        public IPath[] children() {
            // Child folders on disk become child paths under realPath. A missing or unreadable
            // folder gives an empty array rather than null.
            File[] childDirs= getLocation(getRealPath()).toFile().listFiles(DIRECTORY_FILTER);
            if (childDirs == null)
                return new IPath[0];
            IPath[] childPaths= new IPath[childDirs.length];
            for(int i= 0; i < childDirs.length; i++) {
                childPaths[i]= getRealPath().append(childDirs[i].getName());
            }
            return childPaths;
        }

        public IPath getRealPath() {
            return this.realPath;
        }
    }

    @Override
    public void accept(IVisitor visitor, IRelativeLocation base, int depth, boolean mutable, IProgressMonitor monitor) throws FileSystemException {

        Directory initial= null;
        SubMonitor progress= SubMonitor.convert(monitor, 100);
        try {
            // For a non-empty base, its own entry lives in the parent's map, so the parent is
            // loaded and the base visited first. A false result ends the whole walk.
            if (!base.isEmpty()) {
                initial= loadDirectory(base.getParent().toPath(), mutable);
                FileItemInfo info;
                try {
                    info= initial.entries().get(new StringWrapper(base.getName(), this.isCaseSensitive));
                } catch (DBHMException e) {
                    setCorrupt(e);
                    throw new FileSystemException(NLS.bind(Messages.SharingMetadata2_11, base.toString(), new Object[0]), e);
                }
                if (info != null) {
                    if (!visitor.visit(base, info, progress.newChild(5)))
                        return;
                }
            }
            // Depth 0 visits only the base entry.
            if (depth == 0)
                return;
            // Locations of shares at or under base are collected, and acceptAll skips those
            // entries and their folders.
            Collection<IRelativeLocation> allShares= allShares(base);
            Set<IRelativeLocation> shares= new HashSet<>(allShares);
            acceptAll(visitor, base, depth, mutable, shares, progress.newChild(95));
        } finally {
            // The parent directory is released on every exit path, including an early return after
            // the visitor stops.
            if (initial != null)
                releaseDirectory(initial);
            progress.done();
        }
    }

    private void acceptAll(IVisitor visitor, IRelativeLocation base, int depth, boolean mutable, Set<IRelativeLocation> shares, IProgressMonitor monitor) throws FileSystemException {

        SubMonitor progress= SubMonitor.convert(monitor, 100);

        // Loaded with the caller's mutable flag, which selects exclusive or shared access.
        Directory current= loadDirectory(base.toPath(), mutable);
        try {
            Set<StringWrapper> skip= new HashSet<>();
            IPath[] childPaths= null;
            Map<StringWrapper, FileItemInfo> copy;
            try {
                // Entries are copied and child folders listed while the map's monitor is held. The
                // directory is then released before any visitor runs, so callbacks never hold it.
                synchronized (current.entries()) {
                    copy= new HashMap<>(current.entries());
                    childPaths= current.children();
                }
            } finally {
                releaseDirectory(current);
                current= null;
            }
            SubMonitor subProgress= progress.newChild(10);
            subProgress.setWorkRemaining(copy.size());
            for(Iterator<Map.Entry<StringWrapper, FileItemInfo>> i= copy.entrySet().iterator();i.hasNext();) {
                Map.Entry<StringWrapper, FileItemInfo> entry= i.next();
                FileItemInfo info= entry.getValue();
                StringWrapper sw= entry.getKey();
                IRelativeLocation entryPath= base.append(sw.toString());
                // Share locations are skipped. A false visit result only stops descent into the
                // same-named child folder.
                if (!shares.contains(entryPath)) {
                    if (!visitor.visit(entryPath, info, subProgress.newChild(1))) {
                        skip.add(sw);
                    }
                }
            }
            subProgress.done();
            // Depth 1 visits only this directory's entries. A negative depth never equals 1, so
            // the descent then has no limit.
            if (depth == 1)
                return;
            depth= depth - 1;
            // Expected work is one unit per child folder not already skipped.
            progress.setWorkRemaining(childPaths.length - skip.size());
            for(int childIndex= 0; childIndex < childPaths.length; childIndex++) {
                IPath childPath= childPaths[childIndex];
                // A child folder is walked only if it is not a share location and the visit of its
                // entry did not return false.
                if (!shares.contains(new RelativeLocation(childPath.segments())) && !skip.contains(new StringWrapper(childPath.lastSegment(), this.isCaseSensitive))) {
                    acceptAll(visitor, new RelativeLocation(childPath.segments()), depth, mutable, shares, progress.newChild(1));
                }
            }
        } catch (DBHMException e) {
            setCorrupt(e);
            throw new FileSystemException(Messages.SharingMetadata2_12, e);
        } finally {
            progress.done();
        }

    }

    private IPath getRemotePath(IVersionableHandle base, IComponentHandle component, IContextHandle connection) throws FileSystemException {
        synchronized(this.inverseItemInfosLock) {
            try {
                initInverseItemInfos();
                List<String> segments= new ArrayList<>();
                int pathLength= 0;
                IPath path;
                // Walks up from base through the inverse infos, collecting names, until it reaches
                // an item that is itself a share root. Example: a.txt in folder src, whose share
                // root is src at proj/src, gives proj/src/a.txt.
                for(;;) {
                    IRelativeLocation root= getPathForShareRoot(base, component, connection);
                    if (root != null) {
                        String rootPath= root.toPath().removeTrailingSeparator().toString();
                        // Capacity covers the root path, every collected name, and one separator
                        // per segment.
                        StringBuffer path1= new StringBuffer(rootPath.length() + pathLength + segments.size());
                        path1.append(rootPath);
                        // Names were collected child first, so they are appended in reverse order.
                        for(ListIterator<String> i= segments.listIterator(segments.size());i.hasPrevious();) {
                            String segment= i.previous();
                            path1.append('/');
                            path1.append(segment);
                        }
                        path= new org.eclipse.core.runtime.Path(null, path1.toString());
                        break;
                    }
                    Map<ISharingMetadata.IConnectionComponent, InverseFileItemInfo> inverseMap;
                    try {
                        inverseMap= this.inverseItemInfos.get(base.getItemId().getUuidValue());
                    } catch (DBHMException e) {
                        setCorrupt(e);
                        throw e;
                    }
                    // A missing inverse map, a missing pair, or an item without parent or name
                    // before a share root is reached each end the walk with an error.
                    if (inverseMap == null)
                        throw new FileSystemException(NLS.bind(Messages.SharingMetadata2_13, base.getItemId().getUuidValue(), new Object[0]));
                    InverseFileItemInfo info= inverseMap.get(new ConnectionComponent(connection, component));
                    if (info == null)
                        throw new FileSystemException(NLS.bind(Messages.SharingMetadata2_14, base.getItemId().getUuidValue(), new Object[0]));
                    if (info.getParent() == null || info.getName() == null)
                        throw new FileSystemException(NLS.bind(Messages.SharingMetadata2_15, base.getItemId().getUuidValue(), new Object[0]));
                    pathLength= pathLength + info.getName().length();
                    segments.add(info.getName());
                    base= info.getParent();
                }
                return path;
            } catch (DBHMException e) {
                throw new FileSystemException(Messages.SharingMetadata2_16, e);
            } catch (IOException e) {
                throw new FileSystemException(Messages.SharingMetadata2_17, e);
            }
        }
    }

    @Override
    public void accept(IRemoteVisitor visitor, IVersionableHandle base, IComponentHandle component, IContextHandle connection, int depth, boolean mutable, IProgressMonitor monitor) throws FileSystemException {

        SubMonitor progress= SubMonitor.convert(monitor, 100);
        // The global write lock and the inverse-info monitor are held for the whole walk, so the
        // inverse map cannot change between visits.
        this.globalLock.acquireWrite();
        try {
            synchronized(this.inverseItemInfosLock) {
                initInverseItemInfos();
                // Three parallel lists form a stack of item, path and depth. Popping the last
                // element makes the walk depth-first.
                List<IVersionableHandle> toVisitItem= new ArrayList<>();
                List<IPath> toVisitPath= new ArrayList<>();
                List<Integer> toVisitDepth= new ArrayList<>();
                toVisitItem.add(base);
                // The starting path is resolved once from the share roots; every deeper path is
                // the parent path plus the child's name.
                toVisitPath.add(getRemotePath(base, component, connection));
                toVisitDepth.add(Integer.valueOf(0));
                ConnectionComponent cc= new ConnectionComponent(connection, component);
                do {
                    int idx= toVisitItem.size() - 1;
                    IVersionableHandle item= toVisitItem.remove(idx);
                    Map<ISharingMetadata.IConnectionComponent, InverseFileItemInfo> inverseMap= this.inverseItemInfos.get(item.getItemId().getUuidValue());
                    IPath path= toVisitPath.remove(idx);
                    // A missing inverse map and a missing pair produce the same error message,
                    // naming the item, its path, component and connection.
                    if (inverseMap == null)
                        throw new FileSystemException(NLS.bind(Messages.SharingMetadata2_18,
                                item.getItemId().getUuidValue(), new Object[] {
                                path.toOSString(),
                                component.getItemId().getUuidValue(),
                                connection.getItemId().getUuidValue() }));
                    InverseFileItemInfo info= inverseMap.get(cc);
                    if (info == null)
                        throw new FileSystemException(NLS.bind(Messages.SharingMetadata2_18,
                                item.getItemId().getUuidValue(), new Object[] {
                                path.toOSString(),
                                component.getItemId().getUuidValue(),
                                connection.getItemId().getUuidValue() }));
                    Integer visitingDepth= toVisitDepth.remove(idx);
                    // Remaining work is recalculated on every pop from the current stack size.
                    progress.setWorkRemaining(toVisitItem.size() + 1);
                    boolean visitChildren= visitor.visit(info, progress.newChild(1));
                    // Children are pushed only when the visitor asks for them and the item's depth
                    // has not reached the limit. Example: depth 1 visits base at 0 and its
                    // children at 1, but no grandchildren. A negative depth never matches, so the
                    // walk is then unbounded.
                    if (depth != visitingDepth.intValue() && visitChildren) {
                        Integer childDepth= visitingDepth.intValue() + 1;
                        for(Iterator<Map.Entry<String, IVersionableHandle>> i= info.getRemoteChildren().entrySet().iterator(); i.hasNext();) {
                            Map.Entry<String, IVersionableHandle> entry= i.next();
                            String name= entry.getKey();
                            IVersionableHandle child= entry.getValue();
                            toVisitItem.add(child);
                            toVisitPath.add(path.append(name));
                            toVisitDepth.add(childDepth);
                        }
                    }
                } while (!toVisitItem.isEmpty());
            }
        } catch (DBHMException e) {
            setCorrupt(e);
            throw new FileSystemException(Messages.SharingMetadata2_20, e);
        } catch (IOException e) {
            throw new FileSystemException(Messages.SharingMetadata2_21, e);
        } finally {
            this.globalLock.release();
            progress.done();
        }
    }

    /**
     * @param path
     * @param exclusive - true for exclusive access, false for shared access
     * @return the loaded directory
     * @throws FileSystemException
     */
    private Directory loadDirectory(IPath path, boolean exclusive) throws FileSystemException {
        // Case-folded when the area is case-insensitive, so differently spelled paths share one
        // map. The original spelling is passed along to locate the folder.
        IPath canonicalPath= getCanonicalPath(path, true);
        try {
            // The exclusive file lock must be held before any map file is opened.
            ensureExclusiveCFAAccess(TempHelper.MONITOR);
            return (Directory)this.mapMgr.loadMap(canonicalPath, exclusive, path);
        } catch (DBHMException e) {
            setCorrupt(true, "Problem reading Directory at " + canonicalPath, e);
            throw new FileSystemException(Messages.DiskBackedMapManager_0, e);
        }
    }

    private IPath getCanonicalPath(IPath path, boolean convertCase) {
        // Case-insensitive areas normalize each segment with LocaleUtil.fileSystemNormalization
        // and join the segments under a leading slash, with no device.
        if (!this.isCaseSensitive && convertCase) {
            StringBuilder sb= new StringBuilder();
            for(String segment : path.segments()) {
                sb.append('/');
                sb.append(LocaleUtil.fileSystemNormalization(segment));
            }
            return new org.eclipse.core.runtime.Path(null, sb.toString()).makeAbsolute();
        }
        // Otherwise only the form is normalized: no device, not UNC, absolute, and no trailing
        // separator. Example: c:/a/b/ becomes /a/b.
        return path.setDevice(null).makeUNC(false).makeAbsolute().removeTrailingSeparator();
    }

    private void releaseDirectory(Directory dir) throws FileSystemException {
        this.mapMgr.releaseMap(dir);
    }

    @Override
    public synchronized IRelativeLocation[] allShares() throws FileSystemException {
        try {
            initDescriptors();
            // Returns the shared cached array, so callers must not modify it or its elements.
            return this.inverseDescriptors.allShares(this.isCaseSensitive);
        } catch (DBHMException e) {
            throw new FileSystemException(Messages.SharingMetadata2_22, e);
        } catch (IOException e) {
            throw new FileSystemException(Messages.SharingMetadata2_23, e);
        }
    }

    @Override
    public synchronized Collection<IRelativeLocation> allShares(IRelativeLocation parent) throws FileSystemException {
        try {
            initDescriptors();
            ArrayList<IRelativeLocation> result= new ArrayList<>();
            // Both sides are compared in canonical form, so on a case-insensitive area a
            // differently spelled parent still matches. Results keep their stored spelling.
            // Example: parent a with shares a/b and c returns only a/b.
            parent= parent.getCanonicalForm(this.isCaseSensitive, true);
            for(IRelativeLocation p : allShares()) {
                if (parent.isPrefixOf(p.getCanonicalForm(this.isCaseSensitive, true))) {
                    result.add(p);
                }
            }
            return result;
        } catch (DBHMException e) {
            throw new FileSystemException(Messages.SharingMetadata2_22, e);
        } catch (IOException e) {
            throw new FileSystemException(Messages.SharingMetadata2_23, e);
        }
    }

    @Override
    public void clear() throws FileSystemException {
        clear(false);
    }

    /**
     * @param releaseCfaLock if true this method will release the cfa metadata folder lock as well as delete the
     * underlying metadata files.
     * @throws FileSystemException
     */
    private void clear(boolean releaseCfaLock) throws FileSystemException {
        // Local conflicts are closed first, under their own lock. No status is passed, so their
        // flag is not updated there.
        closeLocalConflictMetadata(null);
        this.globalLock.acquireWrite();
        try {
            this.metadataChangeTracker.close();
            // Every directory map is closed before the stores are touched; the nested monitor
            // order below matches close().
            this.mapMgr.closeAll(org.eclipse.core.runtime.Path.ROOT);
            synchronized(this.inverseItemInfosLock) {
                synchronized(this.loadedComponentsLock) {
                    synchronized(this) {
                        try {
                            DBHMException exception= null;
                            // Each store is closed even if an earlier one failed. Only the first
                            // storage exception is kept and rethrown after all are released.
                            if (this.descriptors != null) {
                                try {
                                    this.descriptors.close();
                                } catch (DBHMException e) {
                                    if (exception == null)
                                        exception= e;
                                }
                                this.descriptors= null;
                            }
                            if (this.inverseDescriptors != null) {
                                try {
                                    this.inverseDescriptors.close();
                                } catch (DBHMException e) {
                                    if (exception == null)
                                        exception= e;
                                }
                                this.inverseDescriptors= null;
                            }
                            if (this.metaMeta != null) {
                                try {
                                    this.metaMeta.getMapToPersist().close();
                                } catch (DBHMException e) {
                                    if (exception == null)
                                        exception= e;
                                }
                                this.metaMeta= null;
                            }
                            if (this.loadedComponents != null) {
                                try {
                                    this.loadedComponents.close();
                                } catch (DBHMException e) {
                                    if (exception == null)
                                        exception= e;
                                }
                                this.loadedComponents= null;
                            }
                            if (this.inverseItemInfos != null) {
                                try {
                                    this.inverseItemInfos.close();
                                } catch (DBHMException e) {
                                    if (exception == null)
                                        exception= e;
                                }
                                this.inverseItemInfos= null;
                            }
                            // Resets the page size so a later open starts from the default, unless
                            // the system property fixes it.
                            setPagingSize(DEFAULT_PAGING_SIZE);
                            if (exception != null)
                                throw exception;
                        } catch (DBHMException e) {
                            setCorrupt(true, "Problem in " + (this.metaMeta == null ? "" : "metameta? ") //$NON-NLS-1$ //$NON-NLS-2$
                                    + (this.descriptors == null ? "" : "descriptors? ") //$NON-NLS-1$ //$NON-NLS-2$
                                    + (this.loadedComponents == null ? "" : "loadedComponents? ") //$NON-NLS-1$ //$NON-NLS-2$
                                    + (this.inverseItemInfos == null ? "" : "inverseItemInfos?"), e); //$NON-NLS-1$ //$NON-NLS-2$
                        } catch (IOException e) {
                            setCorrupt(true, "Problem in " + (this.metaMeta == null ? "" : "metameta? ") //$NON-NLS-1$ //$NON-NLS-2$
                                    + (this.descriptors == null ? "" : "descriptors? ") //$NON-NLS-1$ //$NON-NLS-2$
                                    + (this.loadedComponents == null ? "" : "loadedComponents? ") //$NON-NLS-1$ //$NON-NLS-2$
                                    + (this.inverseItemInfos == null ? "" : "inverseItemInfos?"), e); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        try {
                            // Without releasing the lock, everything in the metadata folder except
                            // the lock file is deleted, so this process keeps exclusive access.
                            if (!releaseCfaLock) {
                                IFileStore[] metadataContents = EFS.getLocalFileSystem().getStore(this.metadataRoot).childStores(EFS.NONE, null);
                                for (IFileStore metadataContent : metadataContents) {
                                    if (metadataContent.getName().equals(JAZZLOCK_NAME)) {
                                        continue;
                                    }
                                    deleteDeeply(metadataContent, /* monitor */ null);
                                }
                                // The other flags are written again when their stores close; the
                                // local-conflict flag only when its metadata was opened.
                                this.localConflictFlag.setComplete(null);
                            } else {
                                // The lock is released first, so the whole metadata folder, lock
                                // file included, can then be deleted.
                                releaseExclusiveCFAAccess(/* progress */ null);
                                deleteDeeply(EFS.getLocalFileSystem().getStore(this.metadataRoot), /* monitor */ null);
                            }
                        } catch (CoreException e) {
                            throw FileSystemStatusException.fromCoreException(Messages.SharingMetadata2_26, e);
                        }
                    }
                }
            }
        } finally {
            this.globalLock.release();
        }
    }

    /**
     * When the metadata is case-insensitive, a failed delete is only logged if no files remain below the store.
     *
     * @param file
     * @param monitor
     * @throws CoreException
     */
    private void deleteDeeply(IFileStore file, IProgressMonitor monitor) throws CoreException {
        SubMonitor progress= SubMonitor.convert(monitor, 2);
        try {
            // Half of the progress goes to the delete; the other half is used only when a failure
            // must be examined.
            file.delete(EFS.NONE, progress.newChild(1));
        } catch (CoreException e) {
            // Case-sensitive areas always rethrow. Otherwise the error is rethrown only if some
            // regular file remains below, so leftover empty folders are only logged.
            if (this.isCaseSensitive || containsFile(file, progress.newChild(1)))
                throw e;
            LoggingHelper.log(e);
        }
    }

    private boolean containsFile(IFileStore file, IProgressMonitor monitor) {
        try {
            SubMonitor progress= SubMonitor.convert(monitor, 2);
            IFileInfo info= file.fetchInfo(EFS.NONE, progress.newChild(1));
            // A store that is not a directory counts as a file.
            if (!info.isDirectory())
                return true;
            return containsChildFile(file, progress.newChild(1));
        } catch (CoreException e) {
            LoggingHelper.log(e);
        }
        // If the info cannot be fetched, the error is logged and a file is assumed, so the delete
        // failure is rethrown.
        return true;
    }

    private boolean containsChildFile(IFileStore file, IProgressMonitor monitor) throws CoreException {
        SubMonitor progress= SubMonitor.convert(monitor, 10);
        IFileInfo childInfos[]= file.childInfos(EFS.NONE, progress.newChild(1));
        boolean hasSubfile= false;
        progress.setWorkRemaining(childInfos.length);
        // Returns true at the first regular file found anywhere below, and a tree of only empty
        // folders gives false. Example: x holding only an empty folder y returns false.
        for(IFileInfo childInfo : childInfos) {
            if (!childInfo.isDirectory())
                return true;
            IFileStore childFile= file.getChild(childInfo.getName());
            hasSubfile|= containsChildFile(childFile, progress.newChild(1));
            if (hasSubfile)
                break;
        }
        return hasSubfile;
    }

    private void closeLocalConflictMetadata(MultiStatus status) throws FileSystemException {
        synchronized(this.globalLockForLocalConflicts) {
            // Nothing happens when the metadata was never opened. Otherwise the monitor and the
            // write lock are both held while it closes.
            if (this.localConflictMetadata != null) {
                this.globalLockForLocalConflicts.acquireWrite();
                try {
                    this.localConflictMetadata.close();
                    // The flag is marked complete only when a status is supplied, which close()
                    // does and clear() does not.
                    if (status != null)
                        this.localConflictFlag.setComplete(status);
                } finally {
                    // Cleared in finally, so even a failed close leaves the field null, and
                    // initLocalConflicts will create a fresh instance.
                    this.localConflictMetadata = null;
                    this.globalLockForLocalConflicts.release();
                }
            }
        }
    }

    @Override
    public void close() throws FileSystemException {
        MultiStatus status= new MultiStatus("com.ibm.team.filesystem.client", -1, //$NON-NLS-1$
                Messages.SharingMetadata2_27,
                null);
        // Local conflicts are closed before the global lock is taken, and report into the shared
        // status.
        closeLocalConflictMetadata(status);
        this.globalLock.acquireWrite();
        try {
            this.metadataChangeTracker.close();
            // Every directory map is closed first; the global write lock held here satisfies
            // closeAll.
            this.mapMgr.closeAll(org.eclipse.core.runtime.Path.ROOT);
            synchronized(this.inverseItemInfosLock) {
                synchronized(this.loadedComponentsLock) {
                    synchronized(this) {
                        DBHMException exception= null;
                        if (this.descriptors != null) {
                            try {
                                this.descriptors.close();
                            } catch (DBHMException e) {
                                if (exception == null)
                                    exception= e;
                            }
                            this.descriptors= null;
                        }
                        // Each flag is marked complete after its store is handled, even when the
                        // store was never opened, and all flags report into the same status.
                        this.descriptorsFlag.setComplete(status);
                        if (this.inverseDescriptors != null) {
                            try {
                                this.inverseDescriptors.close();
                            } catch (DBHMException e) {
                                if (exception == null)
                                    exception= e;
                            }
                            this.inverseDescriptors= null;
                        }
                        this.inverseDescriptorsFlag.setComplete(status);
                        if (this.metaMeta != null) {
                            try {
                                this.metaMeta.getMapToPersist().close();
                            } catch (DBHMException e) {
                                if (exception == null)
                                    exception= e;
                            }
                            this.metaMeta= null;
                        }
                        this.metaMetaFlag.setComplete(status);
                        if (this.loadedComponents != null) {
                            try {
                                this.loadedComponents.close();
                            } catch (DBHMException e) {
                                if (exception == null)
                                    exception= e;
                            }
                            this.loadedComponents= null;
                        }
                        this.loadedComponentsFlag.setComplete(status);
                        if (this.inverseItemInfos != null) {
                            try {
                                this.inverseItemInfos.close();
                            } catch (DBHMException e) {
                                if (exception == null)
                                    exception= e;
                            }
                            this.inverseItemInfos= null;
                        }
                        this.inverseItemInfosFlag.setComplete(status);
                        setPagingSize(DEFAULT_PAGING_SIZE);
                        // The first storage exception is rethrown only after every store has been
                        // closed and every flag updated.
                        if (exception != null)
                            throw exception;
                    }
                }
            }
        } catch (DBHMException e) {
            // Storage failures while closing mark the area corrupt before being wrapped. Plain I/O
            // failures are only wrapped.
            setCorrupt(true, "Problem in " + (this.metaMeta == null ? "" : "metameta? ") //$NON-NLS-1$ //$NON-NLS-2$
                    + (this.descriptors == null ? "" : "descriptors? ") //$NON-NLS-1$ //$NON-NLS-2$
                    + (this.loadedComponents == null ? "" : "loadedComponents? ") //$NON-NLS-1$ //$NON-NLS-2$
                    + (this.inverseItemInfos == null ? "" : "inverseItemInfos?") //$NON-NLS-1$ //$NON-NLS-2$
                    , e);
            throw new FileSystemException(Messages.SharingMetadata2_28, e);
        } catch (IOException e) {
            throw new FileSystemException(Messages.SharingMetadata2_29, e);
        } finally {
            this.globalLock.release();
            // the status is logged after the global lock has been released
            if (status.getChildren().length > 0) {
                LoggingHelper.log(status);
            }
        }
    }

    /**
     * @param path - the path to operate on
     * @param monitor
     * @throws FileSystemException
     */
    private FileItemInfo deleteFileItemInfo(IPath path, IProgressMonitor monitor) throws FileSystemException {
        this.globalLock.acquireWrite();
        try {
            FileItemInfo info;
            // The root has no entry in a parent map, so nothing is removed there and null is
            // returned.
            if (path.segmentCount() != 0) {
                Directory dir= loadDirectory(path.removeLastSegments(1), true);
                try {
                    info= dir.entries().remove(new StringWrapper(path.lastSegment(), this.isCaseSensitive));
                } catch (DBHMException e) {
                    setCorrupt(e);
                    throw new FileSystemException(NLS.bind(Messages.SharingMetadata2_30, path.toString(), new Object[0]), e);
                } finally {
                    releaseDirectory(dir);
                }
            } else
                info= null;
            // Open maps at or below the path are closed before their folders are deleted. The
            // write lock held here satisfies closeAll.
            this.mapMgr.closeAll(path);
            IFileStore store= EFS.getLocalFileSystem().getStore(getLocation(path));
            try {
                deleteDeeply(store, monitor);
            } catch (CoreException e) {
                throw new FileSystemException(NLS.bind(Messages.SharingMetadata2_31, getLocation(path).toOSString(), new Object[0]), e);
            }
            return info;
        } finally {
            this.globalLock.release();
        }
    }

    @Override
    public boolean isCaseSensitive() {
        return this.isCaseSensitive;
    }

    private FileItemInfo getFileItemInfo(IPath path) throws FileSystemException {
        // The root has no entry of its own, so null is returned at once.
        if (path.segmentCount() == 0)
            return null;
        path= path.makeAbsolute();
        // Loaded shared, since this only reads one entry.
        Directory dir= loadDirectory(path.removeLastSegments(1), false);
        try {
            return dir.entries().get(new StringWrapper(path.lastSegment(), this.isCaseSensitive));
        } catch (DBHMException e) {
            setCorrupt(e);
            throw new FileSystemException(Messages.SharingMetadata2_32, e);
        } finally {
            releaseDirectory(dir);
        }
    }

    /**
     * @param path - the path leading to the directory for which to retrieve the child infos
     * @return a copy of the child infos
     */
    private Map<StringWrapper, FileItemInfo> getChildInfos(IPath path) throws FileSystemException {
        path= path.makeAbsolute();
        Directory dir= loadDirectory(path, false);
        try {
            // Copied under the map's monitor, so the caller gets a snapshot it may change freely.
            synchronized (dir.entries()) {
                Map<StringWrapper, FileItemInfo> copy= new HashMap<>(dir.entries());
                return copy;
            }
        } catch (DBHMException e) {
            setCorrupt(e);
            throw new FileSystemException(Messages.SharingMetadata2_33, e);
        } finally {
            releaseDirectory(dir);
        }
    }


    @Override
    public InverseFileItemInfo getFileItemInfo(IVersionableHandle item, IComponentHandle component, IContextHandle connection) throws FileSystemException {
        synchronized(this.inverseItemInfosLock) {
            try {
                initInverseItemInfos();
                Map<ISharingMetadata.IConnectionComponent, InverseFileItemInfo> inverseMap= this.inverseItemInfos.get(item.getItemId().getUuidValue());
                // An item with no stored map has no infos at all, so null is returned.
                if (inverseMap == null)
                    return null;
                // The key is built from the given handles. ConnectionComponent equality uses item
                // ids only, so their state ids do not matter.
                return inverseMap.get(new ConnectionComponent(connection, component));
            } catch (DBHMException e) {
                setCorrupt(e);
                throw new FileSystemException(Messages.SharingMetadata2_34, e);
            } catch (IOException e) {
                throw new FileSystemException(Messages.SharingMetadata2_35, e);
            }
        }
    }

    @Override
    public Collection<ISharingMetadata.IConnectionComponent> getLocations(IVersionableHandle item) throws FileSystemException {
        synchronized(this.inverseItemInfosLock) {
            try {
                initInverseItemInfos();
                Map<ISharingMetadata.IConnectionComponent, InverseFileItemInfo> inverseMap;
                try {
                    inverseMap= this.inverseItemInfos.get(item.getItemId().getUuidValue());
                } catch (DBHMException e) {
                    setCorrupt(e);
                    throw e;
                }
                if (inverseMap == null)
                    return Collections.emptyList();
                // A copy of the pairs, so callers cannot change the read-only stored map.
                return new ArrayList<>(inverseMap.keySet());
            } catch (DBHMException e) {
                throw new FileSystemException(Messages.SharingMetadata2_36, e);
            } catch (IOException e) {
                throw new FileSystemException(Messages.SharingMetadata2_37, e);
            }
        }
    }


    private synchronized ISharingDescriptor findSharingDescriptor(IPath path) throws FileSystemException {
        try {
            initDescriptors();
            try {
                path= getCanonicalPath(path, false);
                // Tries the path, then each ancestor, down to the root. Example: /a/b/c tries
                // /a/b/c, /a/b, /a and then /. The nearest share wins.
                for(int numSegments= path.segmentCount(); numSegments >= 0; numSegments--) {
                    ISharingDescriptor result= this.descriptors.get(new StringWrapper(getCanonicalPath(path.uptoSegment(numSegments), false).toString(), this.isCaseSensitive));
                    if (result != null)
                        return result;
                }
                return null;
            } catch (DBHMException e) {
                setCorrupt(e);
                throw e;
            }
        } catch (DBHMException e) {
            throw new FileSystemException(Messages.SharingMetadata2_38, e);
        } catch (IOException e) {
            throw new FileSystemException(Messages.SharingMetadata2_39, e);
        }
    }

    private synchronized ISharingMetadata.ISharingDescriptorPath findSharingDescriptorPath(IPath path) throws FileSystemException {
        final ISharingDescriptor desc= findSharingDescriptor(path);
        if (desc == null)
            return null;
        // The descriptor's share root is mapped back through the inverse map to find where that
        // share lives. If no inverse entry exists, the path is null.
        final IPath dPath= this.inverseDescriptors.get(new ShareRoot(desc.getRootVersionable(), desc.getComponent(), desc.getConnectionHandle()));
        final IRelativeLocation relativeLocation;
        if ( dPath == null) {
            relativeLocation= null;
        } else {
            relativeLocation= new RelativeLocation(dPath.segments());
        }

        return new ISharingMetadata.ISharingDescriptorPath() {
            @Override
            public ISharingDescriptor getDescriptor() {
                return desc;
            }

            @Override
            public IRelativeLocation getPath() {
                return relativeLocation;
            }
        };
    }

    /**
     *
     * @param sharePath share to retrieve
     * @return {@link ISharingDescriptor} for sharePath
     * @throws FileSystemException
     */
    private synchronized ISharingDescriptor getSharingDescriptor(IPath sharePath) throws FileSystemException {
        try {
            initDescriptors();
            try {
                // An exact lookup only; unlike findSharingDescriptor, no ancestors are tried.
                return this.descriptors.get(new StringWrapper(getCanonicalPath(sharePath, false).toString(), this.isCaseSensitive));
            } catch (DBHMException e) {
                setCorrupt(e);
                throw e;
            }
        } catch (DBHMException e) {
            throw new FileSystemException(Messages.SharingMetadata2_38, e);
        } catch (IOException e) {
            throw new FileSystemException(Messages.SharingMetadata2_39, e);
        }
    }

    /**
     * Mark this CFA as corrupt.
     *
     * @param e the cause
     */
    private void setCorrupt(DBHMException e) {
        setCorrupt(true, null, e);
    }

    @Override
    public synchronized IRelativeLocation getPathForShareRoot(IVersionableHandle root, IComponentHandle component, IContextHandle connection) throws FileSystemException {
        try {
            initDescriptors();
            try {
                // Only the inverse map is consulted. A root not shared for this pair gives null.
                IPath dPath= this.inverseDescriptors.get(new ShareRoot(root, component, connection));
                if (dPath == null)
                    return null;
                return new RelativeLocation(dPath.segments());
            } catch (DBHMException e) {
                setCorrupt(e);
                throw e;
            }
        } catch (DBHMException e) {
            throw new FileSystemException(Messages.SharingMetadata2_40, e);
        } catch (IOException e) {
            throw new FileSystemException(Messages.SharingMetadata2_41, e);
        }
    }

    /**
     * @param sourcePath the path to move from
     * @param destinationPath the path to move to
     * @return the {@link FileItemInfo} that was moved
     * @throws FileSystemException
     */
    private FileItemInfo moveFileItemInfo(IPath sourcePath, IPath destinationPath) throws FileSystemException {
        // Paths are normalized twice: without case folding for stored names and folders on disk,
        // and with it to compare paths and to close maps.
        sourcePath= getCanonicalPath(sourcePath, false);
        destinationPath= getCanonicalPath(destinationPath, false);
        IPath canonicalSource= getCanonicalPath(sourcePath, true);
        IPath canonicalDest= getCanonicalPath(destinationPath, true);
        // Unless the two differ only in case, neither may be a prefix of the other, and
        // Assert.isLegal throws otherwise. Example: /a to /a/b is refused, while /A to /a on a
        // case-insensitive area is allowed.
        if (!canonicalSource.equals(canonicalDest)) {
            Assert.isLegal(!canonicalSource.isPrefixOf(canonicalDest), "Canonical source: " + canonicalSource + " - canonical dest: " + canonicalDest); //$NON-NLS-1$ //$NON-NLS-2$
            Assert.isLegal(!canonicalDest.isPrefixOf(canonicalSource), "Canonical source: " + canonicalSource + " - canonical dest: " + canonicalDest); //$NON-NLS-1$ //$NON-NLS-2$
        }
        this.globalLock.acquireWrite();
        FileItemInfo sourceInfo;
        try {
            IPath sourceBucketPath= canonicalSource.removeLastSegments(1);
            Directory source= loadDirectory(sourceBucketPath, true);
            try {
                IPath destinationBucketPath= canonicalDest.removeLastSegments(1);
                // When both paths share a parent, the same map is reused rather than loaded a
                // second time, and it is released only once.
                boolean sameParent= sourceBucketPath.equals(destinationBucketPath);
                Directory destination= sameParent ? source : loadDirectory(destinationBucketPath, true);
                try {
                    sourceInfo= source.entries().remove(new StringWrapper(sourcePath.lastSegment(), this.isCaseSensitive));
                    // With no source entry nothing is put, and null is returned after the folder
                    // step.
                    if (sourceInfo != null)
                        destination.entries().put(new StringWrapper(destinationPath.lastSegment(), this.isCaseSensitive), sourceInfo);
                } catch (DBHMException e) {
                    setCorrupt(e);
                    throw new FileSystemException(Messages.SharingMetadata2_42, e);
                } finally {
                    if (!sameParent)
                        releaseDirectory(destination);
                }
            } finally {
                releaseDirectory(source);
            }
            // Maps under both paths are closed before the mirror folder is moved, so no open store
            // still points at the old location.
            this.mapMgr.closeAll(canonicalSource);
            this.mapMgr.closeAll(canonicalDest);

            IFileStore sourceStore= EFS.getLocalFileSystem().getStore(getLocation(sourcePath));
            IFileStore destinationStore= EFS.getLocalFileSystem().getStore(getLocation(destinationPath));
            // The metadata folder is moved only when it exists.
            if (sourceStore.fetchInfo().exists()) {
                try {
                    sourceStore.move(destinationStore, EFS.NONE, null);
                } catch (CoreException e) {
                    throw new FileSystemException(Messages.SharingMetadata2_43, e);
                }
            }
        } finally {
            this.globalLock.release();
        }
        return sourceInfo;
    }

    private FileItemInfo setFileItemInfo(IPath path, FileItemInfo itemInfo) throws FileSystemException {
        path= path.makeAbsolute();
        Directory dir= loadDirectory(path.removeLastSegments(1), true);
        try {
            try {
                FileItemInfo oldInfo;
                // A null info removes the entry; otherwise it replaces any earlier one. The
                // previous value is returned in both cases.
                if (itemInfo == null)
                    oldInfo= dir.entries().remove(new StringWrapper(path.lastSegment(), this.isCaseSensitive));
                else
                    oldInfo= dir.entries().put(new StringWrapper(path.lastSegment(), this.isCaseSensitive), itemInfo);
                return oldInfo;
            } catch (DBHMException e) {
                setCorrupt(e);
                throw new FileSystemException(Messages.SharingMetadata2_44, e);
            }
        } finally {
            releaseDirectory(dir);
        }
    }

    @Override
    public InverseFileItemInfo setFileItemInfo(IVersionableHandle item, IComponentHandle component, IContextHandle connection, InverseFileItemInfo itemInfo, IProgressMonitor monitor) throws FileSystemException {
        // A non-null info must belong to the item it is stored under.
        if (itemInfo != null && !item.sameItemId(itemInfo.getVersionableHandle()))
            throw new IllegalArgumentException();
        InverseFileItemInfo oldInfo;
        synchronized(this.inverseItemInfosLock) {
            try {
                initInverseItemInfos();
                try {
                    // The busy flag is set before the map changes. A flag still busy at the next
                    // start marks the area corrupt in validateFlags.
                    setBusy(this.inverseItemInfosFlag);
                    Map<ISharingMetadata.IConnectionComponent, InverseFileItemInfo> inverseMap= this.inverseItemInfos.get(item.getItemId().getUuidValue());
                    if (inverseMap == null)
                        inverseMap= Collections.emptyMap();
                    // Stored maps come back read-only, so a copy is changed and then stored whole.
                    Map<ISharingMetadata.IConnectionComponent, InverseFileItemInfo> newMap= new LinkedHashMap<>(inverseMap);
                    // The key is built from fresh handles without state ids, so the stored key
                    // keeps only item ids and types.
                    ConnectionComponent cc= new ConnectionComponent((IContextHandle)connection.getItemType().createItemHandle(connection.getItemId(), null),
                                                                    (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(component.getItemId(), null));
                    oldInfo= inverseMap.get(cc);
                    if (itemInfo == null)
                        newMap.remove(cc);
                    else
                        newMap.put(cc, itemInfo);
                    // An item with no pairs left loses its entry entirely, rather than keeping an
                    // empty map.
                    if (newMap.isEmpty()) {
                        this.inverseItemInfos.remove(item.getItemId().getUuidValue());
                    } else {
                        this.inverseItemInfos.put(item.getItemId().getUuidValue(), newMap);
                    }
                    this.saveInverseMapJob.requestSave();
                } catch (DBHMException e) {
                    setCorrupt(e);
                    throw e;
                }
            } catch (DBHMException e) {
                throw new FileSystemException(Messages.SharingMetadata2_45, e);
            } catch (IOException e) {
                throw new FileSystemException(Messages.SharingMetadata2_46, e);
            }
        }

        // The change tracker is told outside the inverse-info monitor, with both the old and the
        // new info.
        this.metadataChangeTracker.handleFileItemInfoSet(item, component, connection, oldInfo, itemInfo, monitor);
        return oldInfo;
    }

    private synchronized ISharingDescriptor setSharingDescriptor(IPath sharePath, ISharingDescriptor descriptor, IProgressMonitor monitor) throws FileSystemException {
        try {
            initDescriptors();
            try {
                // Both descriptor flags are set busy before either map changes, because the two
                // maps are always updated together.
                setBusy(this.descriptorsFlag);
                setBusy(this.inverseDescriptorsFlag);
                // Stored without case folding; StringWrapper applies the area's case rule when
                // keys are compared.
                sharePath= getCanonicalPath(sharePath, false);
                StringWrapper wrapped= new StringWrapper(sharePath.toString(), this.isCaseSensitive);
                ISharingDescriptor oldDesc;
                // A null descriptor removes the forward entry and, if one existed, its inverse
                // entry.
                if (descriptor == null) {
                    oldDesc= this.descriptors.remove(wrapped);
                    if (oldDesc != null)
                        this.inverseDescriptors.remove(new ShareRoot(oldDesc.getRootVersionable(), oldDesc.getComponent(), oldDesc.getConnectionHandle()));
                } else {
                    oldDesc= this.descriptors.put(wrapped, descriptor);
                    ShareRoot newRoot= new ShareRoot(descriptor.getRootVersionable(), descriptor.getComponent(), descriptor.getConnectionHandle());
                    // When a path is shared again with a different root, the old root's inverse
                    // entry is dropped so it no longer points here.
                    if (oldDesc != null) {
                        ShareRoot oldRoot= new ShareRoot(oldDesc.getRootVersionable(), oldDesc.getComponent(), oldDesc.getConnectionHandle());
                        if (!oldRoot.equals(newRoot))
                            this.inverseDescriptors.remove(oldRoot);
                    }
                    // A root may map to only one path. If it already mapped to a different path,
                    // beyond a difference in case, an exception is thrown.
                    IPath oldPath= this.inverseDescriptors.put(newRoot, sharePath);
                    if (oldPath != null && !sharePath.equals(oldPath) && !getCanonicalPath(sharePath, true).equals(getCanonicalPath(oldPath, true))) {
                        throw new FileSystemException(NLS.bind(Messages.SharingMetadata2_47, new Object[] { oldPath, sharePath }, new Object[0]));
                    }
                }
                this.saveDescriptorsJob.requestSave();
                this.saveInverseDescriptorsJob.requestSave();
                return oldDesc;
            } catch (DBHMException e) {
                setCorrupt(e);
                throw e;
            }
        } catch (DBHMException e) {
            throw new FileSystemException(Messages.SharingMetadata2_48, e);
        } catch (IOException e) {
            throw new FileSystemException(Messages.SharingMetadata2_49, e);
        }
    }

    private void setBusy(PersistentBusyFlag flag) {
        // Problems while marking the flag busy are collected and logged; they do not stop the
        // change.
        MultiStatus multi= new MultiStatus("com.ibm.team.filesystem.client", -1, NLS.bind(Messages.SharingMetadata2_50, flag, new Object[0]), null); //$NON-NLS-1$
        flag.setBusy(multi);
        if (!multi.isOK())
            LoggingHelper.log(multi);
    }

    @Override
    public synchronized Map<IRelativeLocation, ISharingDescriptor> getSharingDescriptors(IComponentHandle component, IContextHandle connectionHandle) throws FileSystemException {
        try {
            initDescriptors();
            Map<IRelativeLocation, ISharingDescriptor> result= new HashMap<>();
            Set<Map.Entry<StringWrapper, ISharingDescriptor>> entrySet;
            try {
                entrySet= this.descriptors.entrySet();
            } catch (DBHMException e) {
                setCorrupt(e);
                throw e;
            }
            for (Iterator<Map.Entry<StringWrapper, ISharingDescriptor>> i= entrySet.iterator(); i.hasNext();) {
                Map.Entry<StringWrapper, ISharingDescriptor> entry= i.next();
                ISharingDescriptor descriptor= entry.getValue();
                // Matches connection and component by item ids; entries with a null value are
                // skipped.
                if (descriptor != null && descriptor.getConnectionHandle().sameItemId(connectionHandle) && descriptor.getComponent().sameItemId(component)) {
                    result.put(new RelativeLocation(new org.eclipse.core.runtime.Path(null, entry.getKey().toString()).segments()), descriptor);
                }
            }
            return result;
        } catch (DBHMException e) {
            throw new FileSystemException(Messages.SharingMetadata2_51, e);
        } catch (IOException e) {
            throw new FileSystemException(Messages.SharingMetadata2_52, e);
        }
    }

    @Override
    public synchronized Map<IRelativeLocation, ISharingDescriptor> getSharingDescriptors() throws FileSystemException {
        try {
            initDescriptors();
            Map<IRelativeLocation, ISharingDescriptor> result= new HashMap<>();
            Set<Map.Entry<StringWrapper, ISharingDescriptor>> entrySet;
            try {
                entrySet= this.descriptors.entrySet();
            } catch (DBHMException e) {
                setCorrupt(e);
                throw e;
            }
            for (Iterator<Map.Entry<StringWrapper, ISharingDescriptor>> i= entrySet.iterator(); i.hasNext();) {
                Map.Entry<StringWrapper, ISharingDescriptor> entry= i.next();
                ISharingDescriptor descriptor= entry.getValue();
                result.put(new RelativeLocation(new org.eclipse.core.runtime.Path(null, entry.getKey().toString()).segments()), descriptor);
            }
            return result;
        } catch (DBHMException e) {
            throw new FileSystemException(Messages.SharingMetadata2_51, e);
        } catch (IOException e) {
            throw new FileSystemException(Messages.SharingMetadata2_52, e);
        }
    }

    /**
     * This is useful for debugging.
     */
    public String toDebugString() {
        final StringBuffer result= new StringBuffer();
        try {
            // Walks the whole tree from the root with unlimited depth, writing one path -> item id
            // line per entry. On failure, the stack trace is appended instead.
            accept(new IVisitor() {
                @Override
                public boolean visit(IRelativeLocation path, FileItemInfo entry, IProgressMonitor monitor) {
                    result.append(path.toString());
                    result.append(" -> "); //$NON-NLS-1$
                    result.append(entry.getVersionableHandle().getItemId());
                    result.append('\n');
                    return true;
                }
            }, new RelativeLocation(new String[0]), Integer.MAX_VALUE, false, null);
        } catch (FileSystemException e) {
            StringWriter output= new StringWriter();
            PrintWriter pw= new PrintWriter(output);
            e.printStackTrace(pw);
            pw.flush();
            result.append(output);
        }
        return result.toString();
    }

    @Override
    public Collection<LoadedConfigurationDescriptor> allLoadedComponents(IProgressMonitor monitor) throws FileSystemException {
        synchronized(this.loadedComponentsLock) {
            try {
                initLoadedComponents();
                // A copy of the values, so callers can keep it after the monitor is released.
                return new ArrayList<>(this.loadedComponents.values());
            } catch (DBHMException e) {
                throw new FileSystemException(Messages.SharingMetadata2_53, e);
            } catch (IOException e) {
                throw new FileSystemException(Messages.SharingMetadata2_54, e);
            }
        }
    }

    @Override
    public LoadedConfigurationDescriptor componentLoaded(LoadedConfigurationDescriptor desc, IProgressMonitor monitor) throws FileSystemException {
        LoadedConfigurationDescriptor oldDesc;
        synchronized(this.loadedComponentsLock) {
            try {
                initLoadedComponents();
                setBusy(this.loadedComponentsFlag);
                // Keyed by the descriptor's own handles. Loading the same pair again replaces the
                // earlier descriptor, which is returned.
                oldDesc= this.loadedComponents.put(new ConnectionComponent(desc.connectionHandle, desc.componentHandle), desc);
                this.saveLoadedComponentsJob.requestSave();
            } catch (DBHMException e) {
                setCorrupt(e);
                throw new FileSystemException(Messages.SharingMetadata2_57, e);
            } catch (IOException e) {
                throw new FileSystemException(Messages.SharingMetadata2_58, e);
            }
        }
        return oldDesc;
    }

    @Override
    public LoadedConfigurationDescriptor componentUnloaded(IComponentHandle component, IContextHandle connection, IProgressMonitor monitor) throws FileSystemException {
        LoadedConfigurationDescriptor oldDesc;
        synchronized(this.loadedComponentsLock) {
            try {
                initLoadedComponents();
                setBusy(this.loadedComponentsFlag);
                try {
                    // Returns the removed descriptor, or null when the pair was not loaded.
                    oldDesc= this.loadedComponents.remove(new ConnectionComponent(connection, component));
                } catch (DBHMException e) {
                    setCorrupt(e);
                    throw e;
                }
                this.saveLoadedComponentsJob.requestSave();
            } catch (DBHMException e) {
                throw new FileSystemException(Messages.SharingMetadata2_59, e);
            } catch (IOException e) {
                throw new FileSystemException(Messages.SharingMetadata2_60, e);
            }
        }
        return oldDesc;
    }

    @Override
    public synchronized boolean hasShares(IComponentHandle component, IContextHandle connection, IProgressMonitor monitor) throws FileSystemException {
        try {
            initDescriptors();
            // A linear scan over every share root, matching component and connection by item id.
            for(Iterator i= this.inverseDescriptors.keySet().iterator(); i.hasNext();) {
                ShareRoot r= (ShareRoot)i.next();
                if (r.cc.getComponent().sameItemId(component) && r.cc.getConnection().sameItemId(connection))
                    return true;
            }
            return false;
        } catch (DBHMException e) {
            setCorrupt(e);
            throw new FileSystemException(Messages.SharingMetadata2_61, e);
        } catch (IOException e) {
            throw new FileSystemException(Messages.SharingMetadata2_62, e);
        }
    }

    @Override
    public boolean isLoaded(IComponentHandle component, IContextHandle connection, IProgressMonitor monitor) throws FileSystemException {
        synchronized(this.loadedComponentsLock) {
            try {
                initLoadedComponents();
                try {
                    // True only when this exact pair, compared by item ids, has a loaded
                    // descriptor.
                    return this.loadedComponents.containsKey(new ConnectionComponent(connection, component));
                } catch (DBHMException e) {
                    setCorrupt(e);
                    throw e;
                }
            } catch (DBHMException e) {
                throw new FileSystemException(Messages.SharingMetadata2_63, e);
            } catch (IOException e) {
                throw new FileSystemException(Messages.SharingMetadata2_64, e);
            }
        }
    }

    /**
     * Monitor for the corruption flag and the listener set, so each flag change and its
     * notifications happen together.
     */
    private final Object corruptionLock= new Object();
    private final IPersistentFlag isCorruptFlag;
    final HashSet<ICorruptCopyFileAreaListener> corruptionListeners= new HashSet<>();

    final MetadataChangeTracker metadataChangeTracker;

    /**
     * Created lazily by initLocalConflicts and set back to null by closeLocalConflictMetadata.
     */
    private LocalConflictMetadata localConflictMetadata;

    /**
     * Add a listener that is fired when this file system's corruption bit changes
     * @param listener
     */
    @Override
    public void addCorruptionListener(ICorruptCopyFileAreaListener listener) {
        synchronized(this.corruptionLock) {
            // A listener added while the area is corrupt is told at once, under the same lock, so
            // it cannot miss the current state.
            if (this.isCorruptFlag.getState())
                listener.corrupt(getCorruptionEvent());
            this.corruptionListeners.add(listener);
        }
    }
    @Override
    public void removeCorruptionListener(ICorruptCopyFileAreaListener listener) {
        synchronized(this.corruptionLock) {
            this.corruptionListeners.remove(listener);
        }
    }

    /**
     * This file system is corrupt
     * @param newValue the value of the corruption flag
     * @param debugExplanation an explanation that will be logged whenever the corruption bit changes state
     * to corrupt.
     * @param cause an optional cause for the corruption. May be <code>null</code>
     */
    @Override
    public void setCorrupt(boolean newValue, String debugExplanation, Throwable cause) {
        // After shutdown, corruption is neither recorded nor reported.
        if (FileSystemCore.isShutDown())
            return;
        synchronized (this.corruptionLock) {
            // A no-op when the flag already holds the requested value, so listeners hear only real
            // changes.
            if (newValue == this.isCorruptFlag.getState()) return;
            try {
                // A failure to store the flag is only logged; listeners are still notified.
                this.isCorruptFlag.setState(newValue);
            } catch (IOException e) {
                LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Could not write corruption bit", e)); //$NON-NLS-1$
            }

            // Only the change to corrupt is logged with the explanation; clearing is silent apart
            // from the listeners.
            if (newValue)
                LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, debugExplanation == null ? null : debugExplanation, cause));
            ICorruptCopyFileAreaEvent event= getCorruptionEvent();
            for (ICorruptCopyFileAreaListener listener : this.corruptionListeners) {
                listener.corrupt(event);
            }
        }
    }
    /**
     * @return data about the corrupion state of the metadata.
     */
    private final ICorruptCopyFileAreaEvent getCorruptionEvent() {
        synchronized (this.corruptionLock) {
            // The state is captured once, so the event keeps reporting the value it was created
            // with.
            final boolean localCorrupt= this.isCorruptFlag.getState();
            return new ICorruptCopyFileAreaEvent() {
                @Override
                public boolean isCorrupt() {
                    return localCorrupt;
                }

                @Override
                public ILocation getRoot() {
                    return cfaRootLocation;
                }
            };
        }
    }

    @Override
    public boolean isCorrupted() {
        synchronized(this.corruptionLock) {
            return this.isCorruptFlag.getState();
        }
    }

    private void ensureExclusiveCFAAccess(IProgressMonitor progress) throws FileSystemException {
        synchronized(this.fsLock) {
            // Acquired at most once; later calls return at once while it is held. A failed acquire
            // throws with the lock's status.
            if (!this.fsLock.isAcquired()) {
                final IStatus status = this.fsLock.acquire(progress);
                if (!status.isOK()) {
                    throw new CopyFileAreaLockedByOtherProcess(status);
                }
            }
        }
    }

    private void releaseExclusiveCFAAccess(IProgressMonitor progress) {
        synchronized(this.fsLock) {
            // A failed release is only logged, so callers such as clear can go on deleting.
            IStatus status = this.fsLock.release(progress);
            if (!status.isOK()) {
                LoggingHelper.log(status);
            }
        }
    }

    @Override
    public void release(boolean eraseMetadata) throws FileSystemException {
        // Erasing releases the lock inside clear, before the whole folder is deleted. Otherwise
        // the stores are closed first and the lock is released afterwards.
        if (eraseMetadata) {
            clear(true);
        } else {
            close();
            releaseExclusiveCFAAccess(/* monitor */ null);
        }
    }

    @Override
    public MetadataChangeTracker getMetadataChangeTracker() {
        return this.metadataChangeTracker;
    }

    @Override
    public ILocalConflictMetadata getLocalConflictMetadata() throws FileSystemException {
        // Creates the local-conflict metadata on first call; later calls return the same instance
        // until it is closed.
        initLocalConflicts();
        return this.localConflictMetadata;
    }

    @Override
    public FileItemInfo deleteFileItemInfo(IRelativeLocation path, IProgressMonitor monitor) throws FileSystemException {
        return deleteFileItemInfo(path.toPath(), monitor);
    }

    @Override
    public IRelativeLocation findConflictingShare(IRelativeLocation sharePath) throws FileSystemException {
        // Reports a conflict only when a descriptor exists at exactly this path; shares above or
        // below are not considered.
        return getSharingDescriptor(sharePath) == null ? null: sharePath;
    }

    @Override
    public ISharingDescriptor findSharingDescriptor(IRelativeLocation path) throws FileSystemException {
        return findSharingDescriptor(path.toPath());
    }

    @Override
    public ISharingMetadata.ISharingDescriptorPath findSharingDescriptorPath(IRelativeLocation path) throws FileSystemException {
        return findSharingDescriptorPath(path.toPath());
    }

    @Override
    public Map<StringWrapper, FileItemInfo> getChildInfos(IRelativeLocation path) throws FileSystemException {
        return getChildInfos(path.toPath());
    }

    @Override
    public FileItemInfo getFileItemInfo(IRelativeLocation path) throws FileSystemException {
        return getFileItemInfo(path.toPath());
    }

    @Override
    public ILocation getRoot() {
        return this.cfaRootLocation;
    }

    @Override
    public ISharingDescriptor getSharingDescriptor(IRelativeLocation sharePath) throws FileSystemException {
        return getSharingDescriptor(sharePath.toPath());
    }

    @Override
    public FileItemInfo moveFileItemInfo(IRelativeLocation sourcePath, IRelativeLocation destinationPath) throws FileSystemException {
        return moveFileItemInfo(sourcePath.toPath(), destinationPath.toPath());
    }

    @Override
    public FileItemInfo setFileItemInfo(IRelativeLocation path, FileItemInfo itemInfo) throws FileSystemException {
        return setFileItemInfo(path.toPath(), itemInfo);
    }

    @Override
    public ISharingDescriptor setSharingDescriptor(IRelativeLocation sharePath, ISharingDescriptor descriptor, IProgressMonitor monitor) throws FileSystemException {
        return setSharingDescriptor(sharePath.toPath(), descriptor, monitor);
    }

    /**
     * Return the last time a sandbox listener event was seen.
     *
     * @return the last time a sandbox load/unload occured
     */
    @Override
    public Date getLastSandboxListenerEvent() throws FileSystemException {
        synchronized (this.metaMetaLock) {
            try {
                initMetaMeta();
                // Opens the meta-meta store on first use under its monitor; both failure kinds map
                // to the same message.
                return this.metaMeta.getLastSandboxListenerEvent();
            } catch (DBHMException e) {
                throw new FileSystemException(Messages.SharingMetadata2_65, e);
            } catch (IOException e) {
                throw new FileSystemException(Messages.SharingMetadata2_65, e);
            }
        }
    }

    /**
     * Marks the time that this sandbox was changed by a sandbox listener event
     * @param date current date that this time stamp was created
     */
    @Override
    public void markSandboxListenerEvent(Date date) throws FileSystemException {
        synchronized (this.metaMetaLock) {
            try {
                initMetaMeta();
                // The flag is set busy before the change, then a background save is requested.
                setBusy(this.metaMetaFlag);
                this.metaMeta.markSandboxListenerEvent(date);
                this.saveMetaMetaJob.requestSave();
            } catch (DBHMException e) {
                throw new FileSystemException(Messages.SharingMetadata2_66, e);
            } catch (IOException e) {
                throw new FileSystemException(Messages.SharingMetadata2_66, e);
            }
        }
    }

    private void initPagingSize() throws FileSystemException {
        String userDefinedPagingSize = System.getProperty("SCM_MAX_METADATA_PAGING_SIZE"); //$NON-NLS-1$
        // The system property overrides the page size but is floored at the default. Example: 100
        // gives 2500 and 8000 gives 8000. A non-numeric value throws.
        if (userDefinedPagingSize != null) {
            try {
                this.pagingSize = Math.max(DEFAULT_PAGING_SIZE, Integer.parseInt(userDefinedPagingSize));
            } catch (NumberFormatException e) {
                throw new FileSystemException(Messages.SharingMetadata2_68, e);
            }
        }
    }

    @Override
    public void setPagingSize(int pagingSize) {
        // Ignored while the system property is set. Otherwise floored at the default. Example:
        // 1000 gives 2500 and 5000 gives 5000.
        if (System.getProperty("SCM_MAX_METADATA_PAGING_SIZE") == null) { //$NON-NLS-1$
            this.pagingSize = Math.max(DEFAULT_PAGING_SIZE, pagingSize);
        }
    }

    @Override
    public int getPagingSize() {
        return this.pagingSize;
    }
}
