/*
 * Keeps the sharing metadata of one copy file area on disk and answers queries about it. The main
 * parts are a tree of Directory maps holding FileItemInfo records keyed by local name, a
 * descriptors map from share path to ISharingDescriptor with an in-memory inverse index from share
 * root back to path, an inverse item-info store keyed by remote item id, and a loaded-components
 * store keyed by connection and component. The three persistent maps open lazily through the
 * initXxx methods, each guarded by its own monitor (this, inverseItemInfosLock,
 * loadedComponentsLock). Directory maps are loaded and released through the map manager under
 * globalLock. Changes to the persistent maps mark a persistent busy flag and ask a background job
 * to save. Any flag still busy at the next start, or any DBHMException, sets the persistent
 * corruption bit and notifies listeners. Where the shown methods nest locks, they take them in the
 * order globalLock, inverseItemInfosLock, loadedComponentsLock, this.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICorruptCopyFileAreaEvent;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICorruptCopyFileAreaListener;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.ConnectionDescriptor;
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
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The implementation of ISharingMetadata.
 */
public class SharingMetadata2 implements ISharingMetadata {
    /**
     * Name of the lock file that fsLock uses, placed in the metadata path CopyFileAreaManager
     * derives from cfaRoot.
     */
    public final static String JAZZLOCK_NAME = ".jazzlock";
    /**
     * Accepts only directories, so Directory.children lists child metadata folders and never the
     * .iteminfo.dat files that sit beside them.
     */
    final static FileFilter DIRECTORY_FILTER = new FileFilter() {
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };
    /**
     * File names of the persistent maps under metadataRoot; each Directory keeps its own records
     * in a file of the SCM_ITEM_INFOS name, spelled literally in Directory.
     */
    public final static String SCM_DESCRIPTORS = ".descriptors.dat";
    public final static String SCM_ITEM_INFOS = ".iteminfo.dat";
    public final static String SCM_INVERSE_ITEM_INFOS = ".inverseiteminfo.dat";
    public final static String SCM_LOADED_COMPONENTS = ".components";
    /**
     * Subdirectory of metadataRoot that holds the flag files; busy flags add an ".isComplete"
     * suffix to the SCM_FLAG_* names, while the corruption bit uses its name as is.
     */
    protected final static String SCM_COMPLETED_FLAGS = ".flags";
    protected final static String SCM_FLAG_MAP_MGR = ".mapMgr";
    protected final static String SCM_FLAG_DESCRIPTORS = ".descriptors";
    protected final static String SCM_FLAG_INVERSE_ITEM_INFOS = ".inverseItemInfos";
    protected final static String SCM_FLAG_LOADED_COMPONENTS = ".loadedComponents";
    protected final static String SCM_FLAG_IS_CORRUPT = ".isCorrupt";

    /**
     * The absolute global exclusion lock.
     */
    private ReadWriteLock globalLock;
    /**
     * The location relative to which these paths should be interpreted. Does not itself lock any data.
     */
    final IPath cfaRoot;
    /**
     * The location where the metadata will be stored. Does not itself lock any data.
     */
    private IPath metadataRoot;

    // I/O-related members below this point

    private final PersistentBusyFlag mapMgrFlag;
    /**
     * Each busy flag is set before its map changes and marked complete in close; the save jobs are
     * built with the same flags. validateFlags treats any flag left busy by an earlier run as an
     * unfinished write. mapMgrFlag goes to the Directory map manager, and persistentMetadataFlag
     * is only exposed through getPersistentMetadataFlag.
     */
    private final PersistentBusyFlag descriptorsFlag;
    private final PersistentBusyFlag inverseItemInfosFlag;
    private final PersistentBusyFlag loadedComponentsFlag;
    private final PersistentBusyFlag persistentMetadataFlag;
    
    /**
     * Persistent corruption bit that survives restarts until setCorrupt(false, ...) clears it;
     * outside the constructor it is read and written only under corruptionLock.
     */
    private final IPersistentFlag isCorruptFlag;
    
    /**
     * Various listeners for various operations and persistent flag settings
     */
    final HashSet /* <ICorruptCopyFileAreaListener> */corruptionListeners = new HashSet();
    /**
     * Guards corruptionListeners together with isCorruptFlag, so a listener added during a state
     * change is either notified by that change or sees the new state when it is added.
     */
    private final Object corruptionLock = new Object();
    
    /**
     * Exclusion lock for Filesystem use
     */
    final FilesystemLock fsLock;

    /**
     * The on-disk manager for the Directory records. Paths into this map are expected to
     * be absolute and have the currently-configured treatment for case-sensitivity.
     */
    private MetadataDiskBackedMapManager mapMgr;  // the map of record records.

    // Sharing descriptors keyed by the canonical path of each share.
    PersistentDiskBackedHashMap descriptors;
    // Similarly to descriptors above, this serves as an index for finding descriptors
    // based on the configuration-handle/file-path entries in it.
    private Map inverseDescriptors;
    /**
     * Heap shared by every MetadataStore (one per open Directory), the InverseMetadataStore and
     * the LoadedComponentsStore; it is built in the constructor because each store's constructor
     * takes it.
     */
    PersistentHeapManager heapMgr;

    // maintain a breakout for file item metadata on shares as well, keyed by source item
    PersistentDiskBackedHashMap inverseItemInfos;
    /**
     * Monitor for inverseItemInfos, also handed to saveInverseMapJob, so the methods here and the
     * job share one lock for that map.
     */
    private Object inverseItemInfosLock;
    // Maintain a breakout for the loaded components, to make loading the LoadedConfiguration MUCH faster.
    // The map is keyed by {@see SharingMetadata2.ConnectionComponent}
    PersistentDiskBackedHashMap loadedComponents;
    /**
     * Monitor for loadedComponents, also handed to saveLoadedComponentsJob in the same way.
     */
    private Object loadedComponentsLock;

    /**
     * Computed once in the constructor. It decides whether getCanonicalPath folds case and is
     * passed to every StringWrapper key, so it must not change while maps are open.
     */
    boolean isCaseSensitive;

    // Jobs that save the persistent maps in the background after they change.
    private AsyncSavePDBHMJob saveDescriptorsJob;
    /**
     * saveDescriptorsJob is built with this object as its lock, matching the synchronized methods
     * that change descriptors; the other two jobs get the matching lock objects.
     */
    private AsyncSavePDBHMJob saveInverseMapJob;
    private AsyncSavePDBHMJob saveLoadedComponentsJob;

    /**
     * Opens no maps: the three persistent maps open lazily in the initXxx methods, and Directory
     * maps open through mapMgr on first load.
     */
    public SharingMetadata2(IPath cfaRoot, IPath metadataRoot) throws FileSystemClientException {
        this.cfaRoot = cfaRoot;
        this.globalLock = new ReadWriteLock();

        // The lock file's location comes from cfaRoot through CopyFileAreaManager and not from
        // metadataRoot.
        this.fsLock = new FilesystemLock(CopyFileAreaManager.getMetadataPathForRoot(cfaRoot).append(JAZZLOCK_NAME));
        // just do one check up-front to ensure we're not hosed up front (since if we are, it's all over,
        // and we don't want to record corruption due to this problem.
        ensureExclusiveCFAAccess(null);
        
        // Flag files live in metadataRoot/.flags; for example the Directory manager's flag is
        // .flags/.metadata.isComplete, the descriptors flag is .flags/.descriptors.isComplete and
        // the corruption bit is .flags/.isCorrupt.
        IPath flagDir = metadataRoot.append(SCM_COMPLETED_FLAGS);
        mapMgrFlag = new PersistentBusyFlag(flagDir.append(".metadata" + ".isComplete").toFile());
        descriptorsFlag = new PersistentBusyFlag(flagDir.append(SCM_FLAG_DESCRIPTORS + ".isComplete").toFile());
        inverseItemInfosFlag = new PersistentBusyFlag(flagDir.append(SCM_FLAG_INVERSE_ITEM_INFOS + ".isComplete").toFile());
        loadedComponentsFlag = new PersistentBusyFlag(flagDir.append(SCM_FLAG_LOADED_COMPONENTS + ".isComplete").toFile());
        persistentMetadataFlag = new PersistentBusyFlag(flagDir.append(".persistentMetadata" + ".isComplete").toFile());
        isCorruptFlag = new PersistentFlag(flagDir.append(SCM_FLAG_IS_CORRUPT).toFile());
        // Runs after all six flags exist and before mapMgr is built, since it may mark the flags
        // complete or set the corruption bit.
        validateFlags(flagDir);
        mapMgr = new MetadataDiskBackedMapManager(globalLock, mapMgrFlag);
        heapMgr = new PersistentHeapManager();

        // getPDBHM reads the field each time it is called instead of capturing a map, so the job
        // sees the map that initDescriptors opens later, or null after close or clear.
        saveDescriptorsJob = new AsyncSavePDBHMJob(Messages.SharingMetadata2_7, descriptorsFlag, this, this) {
			@Override
			protected PersistentDiskBackedHashMap getPDBHM() {
				return descriptors;
			}
        };

        inverseItemInfosLock = new Object();
        saveInverseMapJob = new AsyncSavePDBHMJob(Messages.SharingMetadata2_8, inverseItemInfosFlag, inverseItemInfosLock, this) {
			@Override
			protected PersistentDiskBackedHashMap getPDBHM() {
				return inverseItemInfos;
			}
        };
        
        loadedComponentsLock = new Object();
        saveLoadedComponentsJob = new AsyncSavePDBHMJob(Messages.SharingMetadata2_9, loadedComponentsFlag, loadedComponentsLock, this) {
			@Override
			protected PersistentDiskBackedHashMap getPDBHM() {
				return loadedComponents;
			}
        };

        // metadataRoot is assigned only here, so nothing earlier in the constructor may call
        // getLocation, which reads this field.
        this.metadataRoot = metadataRoot;

        // Now compute the case-sensitivity of the parent volume
        boolean hasCase = !cfaRoot.append("a").toFile().equals(cfaRoot.append("A").toFile());

        // java.io.File.equals compares path names with the platform's own case rule. On a platform
        // that ignores case, cfaRoot/a and cfaRoot/A are equal and the area is treated as
        // case-insensitive; nothing is created or probed on disk.
        isCaseSensitive = hasCase;
    }

    /**
     * A missing flag directory means a new area. Any flag left busy, or a set corruption bit,
     * means an earlier run stopped in the middle of a write. If the directory cannot be created,
     * only an error is logged and the flags are left untouched.
     */
    private void validateFlags(IPath flagDir) {
        // No -corruption checking in time of complete shutdown
        if (FileSystemCore.isShutDown())
            return;
        
        // if the flag location doesn't exist, then this is our first run ever.
        if (!flagDir.toFile().exists()) {
            if (!flagDir.toFile().mkdirs()) {
                // can't create the flags dir, so just return
                LoggingHelper.log(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_10, null));
                return;
            }

            // Since this is the first run ever, any extra information about
            // the disk state is superfluous since there couldn't possibly be anything on it.
            mapMgrFlag.setComplete(null);
            descriptorsFlag.setComplete(null);
            inverseItemInfosFlag.setComplete(null);
            loadedComponentsFlag.setComplete(null);
            persistentMetadataFlag.setComplete(null);
            // Start with a clear corruption bit so that the busy-flag check below
            // does not report a fresh area as corrupt.
            setCorrupt(false,"First run", null);

        } else if (isCorruptFlag.getState() || mapMgrFlag.isBusy() || descriptorsFlag.isBusy() || inverseItemInfosFlag.isBusy() || loadedComponentsFlag.isBusy() || persistentMetadataFlag.isBusy()) {
            // The message lists every flag's state, e.g. "isCorruptFlag: false mapMgrFlag: true
            // ..." when only the Directory manager was left busy. setCorrupt returns early when
            // the bit is already set, so an area already marked corrupt is not logged again.
            setCorrupt(true, "isCorruptFlag: " + isCorruptFlag.getState() + " mapMgrFlag: " + mapMgrFlag.isBusy() + " descriptorsFlag: " + descriptorsFlag.isBusy() + " inverseItemInfosFlag: " + inverseItemInfosFlag.isBusy() + " loadedComponentsFlag: " + loadedComponentsFlag.isBusy() + " persistentMetadataFlag: " + persistentMetadataFlag.isBusy(), null);
        }
    }

    // METADATA OPERATIONS

    final IPath getLocation(IPath localPath) {
        // Appends a metadata-relative path to metadataRoot. Directory stores keep their
        // .iteminfo.dat under the location of their real path, so the on-disk metadata tree
        // mirrors the shared tree.
        return metadataRoot.append(localPath);
    }

    // These three initXxxx methods are not synchronized; locks for the operation
    // need to be owned by the caller. See calls to initDescriptors() for hints.
    private void initInverseItemInfos() throws IOException, FileSystemClientException {
        if (inverseItemInfos == null) {
            // The filesystem lock is taken again here because close or clear may have released it
            // before the map is reopened.
            ensureExclusiveCFAAccess(TempHelper.MONITOR);
	        File inverseScmItemInfos = getLocation(new Path(SCM_INVERSE_ITEM_INFOS)).toFile();
	        try {
	        	inverseItemInfos = new InverseMetadataStore(inverseScmItemInfos);
	        } catch (DBHMException e) {
	        	// A failed open sets the corruption bit before rethrowing. The field stays null,
	        	// so the next call tries to open the store again.
	        	setCorrupt(true,"" + "Corruption on inverseItemItemInfos load: " + inverseScmItemInfos.toString(), e.getCause());
	        	throw e;
	        }
	        inverseItemInfos.persist();
        }
    }

    /**
     * Opens the store at most once while the field is non-null. Callers must hold
     * loadedComponentsLock, as the public methods below do.
     */
    private void initLoadedComponents() throws IOException, FileSystemClientException {
        if (loadedComponents == null) {
            ensureExclusiveCFAAccess(TempHelper.MONITOR);
	        File loadedComps = getLocation(new Path(SCM_LOADED_COMPONENTS)).toFile();
	        try {
	        	loadedComponents = new LoadedComponentsStore(heapMgr, loadedComps);
	        } catch (DBHMException e) {
	        	setCorrupt(true,"" + "Corruption on loadedComponents load: " + loadedComps.toString(), e.getCause());
	        	throw e;
	        }
	        
	        loadedComponents.persist();
        }
    }

    /**
     * Besides opening descriptors, rebuilds inverseDescriptors from every entry, mapping each
     * share's ShareRoot (root item, component, connection) back to its path. The index lives only
     * in memory and is dropped whenever descriptors is closed.
     */
    private void initDescriptors() throws IOException, FileSystemClientException {
        if (descriptors == null) {
            ensureExclusiveCFAAccess(TempHelper.MONITOR);
	        File scmDescriptors = getLocation(new Path(SCM_DESCRIPTORS)).toFile();
	        try {
	        	descriptors = new SharingDescriptorsMap(scmDescriptors, isCaseSensitive);
	        } catch (DBHMException e) {
	        	setCorrupt(true,"" + "Corruption on descriptors load: " + scmDescriptors.toString(), e.getCause());
	        	throw e;
	        }
	        
	        descriptors.persist();
	        // A capacity of size/0.75 keeps the default load factor from forcing a rehash while
	        // the index is filled; for example 30 shares give capacity 40.
	        inverseDescriptors = new HashMap((int)(descriptors.size() / 0.75));
	        Set entries = descriptors.entrySet();
	        for (Iterator itr = entries.iterator(); itr.hasNext();) {
	            Map.Entry e = (Map.Entry) itr.next();
	            // load the immutable, canonicalized version of the path.
	            IPath key = new Path(null, e.getKey().toString());
	            ISharingDescriptor d = (ISharingDescriptor) e.getValue();
	            // Descriptors with the same root, component and connection collapse to one index
	            // entry, and the one seen last in iteration wins.
	            inverseDescriptors.put(new SharingMetadata2.ShareRoot(d.getRootVersionable(), d.getComponent(), d.getConnectionHandle()), key);
	        }
        }
    }

    // END METADATA OPERATIONS

    // START I-SHARES IMPLEMENTATION

    public void accept(IVisitor visitor, IPath path, int depth, boolean caseFold, IProgressMonitor monitor) throws FileSystemClientException {
        // Visits the entry for path itself, found in its parent directory's map, then hands the
        // subtree to acceptAll unless depth is 0. A visitor returning false on that entry ends the
        // walk. The root has no entry of its own, and a missing entry is simply not visited, so in
        // both cases only the children are walked.
        SubMonitor mon = SubMonitor.convert(monitor, 100);
        Directory dir = null;
        try {
            if (path.segmentCount() != 0) {
                // The parent directory stays loaded until the finally block, so it is still held
                // while acceptAll loads the child directories.
                dir = loadDirectory(path.removeLastSegments(1), caseFold);
                FileItemInfo value;
                try {
                    value = (FileItemInfo) dir.entries().get(new StringWrapper(path.lastSegment(), isCaseSensitive));
                } catch (DBHMException e) {
                	setCorrupt(e);
                    throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.SharingMetadata2_11, path.toOSString()), e.getCause()));
                }
                if (value != null) {
                    // visit this record
                    if (!visitor.visit(path, value, mon.newChild(5)))
                        return;
                }
            }

            if (depth == 0) {
                return;
            }

            acceptAll(visitor, path, depth, caseFold, mon.newChild(95));
            return;
        } finally {
            if (dir != null) {
                releaseDirectory(dir);
            }
            mon.done();
        }
    }

    /**
     * depth counts levels below path: 1 visits only the entries of path's directory, 2 also those
     * one level down, and so on; toDebugString passes Integer.MAX_VALUE for the whole tree.
     * Entries come from the directory's map, while subdirectories come from the metadata folders
     * on disk through Directory.children.
     */
    private void acceptAll(IVisitor visitor, IPath path, int depth, boolean caseFold, IProgressMonitor monitor) throws FileSystemClientException {
        SubMonitor mon = SubMonitor.convert(monitor, 100);
        // generate the set of children
        Directory dir = loadDirectory(path, caseFold);
        try {
        	// Names whose entry the visitor rejected; a subdirectory of the same name is then not
        	// descended into.
        	Set fileBlackList = new HashSet();
            Map children;
            // generate a snapshot of the current children, in case
            // we save and re-enter this record as a result of
            // visiting a child.
            synchronized (dir.entries()) {
                children = new HashMap(dir.entries());
            }

            // first visit the files that are here
            SubMonitor fileMon = mon.newChild(10);
            fileMon.setWorkRemaining(children.size());
            for (Iterator itr = children.entrySet().iterator(); itr.hasNext();) {
                Map.Entry entry = (Map.Entry) itr.next();
                FileItemInfo value = (FileItemInfo) entry.getValue();
                StringWrapper key = (StringWrapper) entry.getKey();
                // visit this record
                if (!visitor.visit(path.append(key.toString()), value, fileMon.newChild(1))) {
                    fileBlackList.add(key);
                    continue;
                }
            }
            fileMon.done();
            if (depth == 1) {
                return;
            }

            // now recurse into the subdirectories
            depth--;
            IPath[] intermediates = dir.children();
            // Rejected names are taken off the work total so progress follows the subdirectories
            // actually walked; for example 5 folders with 2 rejected give 3 units.
            mon.setWorkRemaining(intermediates.length - fileBlackList.size());
            for (int i = 0; i < intermediates.length; i++) {
                // The name is wrapped with the area's case rule so it matches the StringWrapper
                // key the visitor rejected.
                if (fileBlackList.contains(new StringWrapper(intermediates[i].lastSegment(), isCaseSensitive))) {
                    // skip directories whose file entry was rejected by the visitor (see above)
                    continue;
                }
                // depth was lowered once above, so each level of recursion sees one level fewer,
                // and a call with depth 1 stops after its entries.
                acceptAll(visitor, intermediates[i], depth, caseFold, mon.newChild(1));
            }
            return;
        } catch (DBHMException e) {
        	setCorrupt(e);
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_12, e.getCause()));
        } finally {
            releaseDirectory(dir);
            mon.done();
        }
    }

    /**
     * Structural type used to produce a composite key of a connection and a component,
     * used in the inverse index and the loaded components map.
 * Key pairing a connection with a component; two keys match when both item ids match, whatever the
 * handle objects.
 */
    static class ConnectionComponent implements ISharingMetadata.IConnectionComponent, Serializable {
        private static final long serialVersionUID = 1L;

        public ConnectionComponent(IContextHandle connectionHandle, IComponentHandle component) {
            super();
            this.connectionHandle = connectionHandle;
            this.component = component;
        }

        public IComponentHandle getComponent() {
            return component;
        }

        public IContextHandle getConnection() {
            return connectionHandle;
        }

        @Override
        public int hashCode() {
            // Hashes only the UUID strings, in line with equals, which compares item ids through
            // sameItemId; handles that differ only in state id or object identity therefore find
            // the same entry.
            return connectionHandle.getItemId().getUuidValue().hashCode() ^ component.getItemId().getUuidValue().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof ConnectionComponent))
                return false;
            ConnectionComponent other = (ConnectionComponent)obj;
            return connectionHandle.sameItemId(other.connectionHandle) && component.sameItemId(other.component);
        }

        private IContextHandle connectionHandle;
        private IComponentHandle component;
    }

    /**
     * Structural type used to produce a composite key for looking up a location
     * specifically within the inverse index.
     * Identifies a share by its root item together with its connection and component.
     */
    static class ShareRoot implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Package-visible so hasShares can read the component and connection of each share root.
         */
        ConnectionComponent cc;
        private IVersionableHandle root;

        public ShareRoot(IVersionableHandle root, IComponentHandle component, IContextHandle context) {
            this.cc = new ConnectionComponent(context, component);
            this.root = root;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof ShareRoot)) return false;
            ShareRoot o = (ShareRoot)obj;
            if (root.sameItemId(o.root) && o.cc.equals(cc)) return true;
            return false;
        }

        @Override
        public int hashCode() {
            // Uses the item id's own hash, consistent with equals comparing root by sameItemId and
            // cc by ConnectionComponent.equals.
            return root.getItemId().hashCode() ^ cc.hashCode();
        }
    }

    /**
     * Rebuilds an item's local path by following parent links in the inverse item infos until it
     * reaches an item that is a share root, whose path comes from inverseDescriptors. For example,
     * if share root R maps to /ws/proj, folder F is named src under R and file X is named a.txt
     * under F, the walk collects [a.txt, src] and returns /ws/proj/src/a.txt. An item with no
     * inverse entry, none for this pair, or no parent and name ends the walk with an exception.
     */
    public IPath getRemotePath(IVersionableHandle versionable, IComponentHandle componentHandle, IContextHandle contextHandle) throws FileSystemClientException {
        synchronized (inverseItemInfosLock) {
        	try {
        		initInverseItemInfos();
        		
	            IVersionableHandle current = versionable;
	            List nodes = new ArrayList();  // node strings as they appear leaf-most to root-most from current
	            int nodeCharCount = 0;                      // total characters appearing in the nodes array
	            while (true) {
	                IPath inversePath = getPathForShareRoot(current, componentHandle, contextHandle);
	                if (inversePath != null) {
	                    // we have found our root mapping. Process for return.
	                    inversePath = inversePath.removeTrailingSeparator();
	                    // The capacity is the root path length plus all name characters plus one
	                    // separator per name, so the buffer does not need to grow.
	                    StringBuffer buffer = new StringBuffer(inversePath.toString().length() + nodeCharCount + nodes.size());
	                    buffer.append(inversePath.toString());
	                    // Names were collected leaf first, so they are appended from the last to
	                    // the first.
	                    for (ListIterator itr = nodes.listIterator(nodes.size()); itr.hasPrevious();) {
	                        String next = (String) itr.previous();
	                        buffer.append('/');
	                        buffer.append(next);
	                    }
	                    return new Path(null, buffer.toString());
	                }
	                // otherwise, build up the chain by looking for the parent of this item in the inverse item info table.
	                Map locationInfoList = null;
	                try {
	                    // Rows are keyed by the item id's UUID string; each row maps connection
	                    // and component pairs to that item's InverseFileItemInfo.
	                    locationInfoList = (Map) inverseItemInfos.get(current.getItemId().getUuidValue());
	                } catch (DBHMException e) {
	                	setCorrupt(e);
	                	throw e;
	                }
	                if (locationInfoList == null) {
	                    throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.SharingMetadata2_13, current.getItemId().getUuidValue()), null));
	                }
	                InverseFileItemInfo locationInfo = (InverseFileItemInfo) locationInfoList.get(new ConnectionComponent(contextHandle, componentHandle));
	                if (locationInfo == null) {
	                    throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.SharingMetadata2_14, current.getItemId().getUuidValue()), null));
	                }
	                if (locationInfo.getParent() == null || locationInfo.getName() == null) {
	                    throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.SharingMetadata2_15, current.getItemId().getUuidValue()), null));
	                }
	                nodeCharCount += locationInfo.getName().length();
	                nodes.add(locationInfo.getName());
	                // Moves one level up; each pass adds exactly one name to nodes before testing
	                // the parent as a share root.
	                current = (IVersionableHandle) locationInfo.getParent();
	            }
        	} catch (DBHMException e) {
        		throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_16, e.getCause()));
        	} catch (IOException e) {
                throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_17, e));
            }
        }
    }

    /**
     * Walks the remote tree below versionable through the remoteChildren recorded in inverse item
     * infos, not through the local Directory maps. globalLock is held for writing and
     * inverseItemInfosLock for the whole walk, so the visitor runs with both held. The start item
     * has depth 0, so depth 0 visits only it; an item at the given depth, or whose visit returned
     * false, is not expanded.
     */
    public void accept(IRemoteVisitor visitor, IVersionableHandle versionable, IComponentHandle component, IContextHandle connectionHandle, int depth, boolean caseFold, IProgressMonitor monitor) throws FileSystemClientException {
        SubMonitor mon = SubMonitor.convert(monitor, 100);
        globalLock.acquireWrite();
        try {
            synchronized (inverseItemInfosLock) {
	        	try {
	        		initInverseItemInfos();
	
	        		// the items still to visit, with their paths and depths
	                List versionables = new ArrayList();
	                // versionables, paths and depths act as parallel stacks: index k in each
	                // describes the same pending item, and the last index is taken first, which
	                // makes the walk depth-first.
	                List paths = new ArrayList();
	                List depths = new ArrayList();
	
	                versionables.add(versionable);
	                // getRemotePath re-enters inverseItemInfosLock on the same thread, since Java
	                // monitors are reentrant, and then takes this object's monitor through
	                // getPathForShareRoot.
	                paths.add(getRemotePath(versionable, component, connectionHandle));
	                depths.add(new Integer(0));
	
	                ConnectionComponent key = new ConnectionComponent(connectionHandle, component);
	
	                do {
	                    // take a versionable off the end of the list
	                    IVersionableHandle currentVersionable = (IVersionableHandle) versionables.remove(versionables.size() - 1);
	
	                    Map locationInfoList = null;
	                    locationInfoList = (Map) inverseItemInfos.get(currentVersionable.getItemId().getUuidValue());
	                    if (locationInfoList == null) {
	                        throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.SharingMetadata2_18, currentVersionable.getItemId().getUuidValue()), null));
	                    }
	                    InverseFileItemInfo locationInfo = (InverseFileItemInfo) locationInfoList.get(key);
	                    if (locationInfo == null) {
	                        throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.SharingMetadata2_19, currentVersionable.getItemId().getUuidValue()), null));
	                    }
	                    // Once the versionable has been removed, versionables.size() equals the
	                    // last index of the other two lists, so all three lose the same pending
	                    // item.
	                    IPath currentPath = (IPath) paths.remove(versionables.size());
	                    Integer currentDepth = (Integer) depths.remove(versionables.size());
	                    // Work is re-estimated on each pass from the number of items still pending
	                    // plus the current one.
	                    mon.setWorkRemaining(versionables.size() + 1);
	                    boolean shouldContinue = visitor.visit(currentPath, locationInfo, mon.newChild(1));
	
	                    if (depth == currentDepth.intValue() || !shouldContinue) {
	                        continue;
	                    }
	                    Integer newDepth = new Integer(currentDepth.intValue() + 1);
	                    // Children are pushed in the map's order, so the one pushed last is
	                    // visited next.
	                    for (Iterator i = locationInfo.getRemoteChildren().entrySet().iterator(); i.hasNext();) {
	                        Map.Entry entry = (Map.Entry) i.next();
	                        String childName = (String) entry.getKey();
	                        IVersionableHandle childHandle = (IVersionableHandle) entry.getValue();
	                        versionables.add(childHandle);
	                        paths.add(currentPath.append(childName));
	                        depths.add(newDepth);
	                    }
	                } while (!versionables.isEmpty());
	        	} catch (DBHMException e) {
	        		setCorrupt(e);
	        		throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_20, e.getCause()));
	        	} catch (IOException e) {
	        		throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_21, e));
	        	}
            }
        } finally {
            globalLock.release();
            mon.done();
        }
    }

    /**
     * Passes both the case-folded canonical path and the path as given to the map manager, whose
     * Directory objects take a key path and a real path that decides where their .iteminfo.dat
     * lives. Every successful load must be matched by releaseDirectory, which the callers do in
     * finally blocks.
     */
    private Directory loadDirectory(IPath path, boolean caseFold) throws FileSystemClientException {
        IPath canonicalPath = getCanonicalPath(path, true);
        try {
            ensureExclusiveCFAAccess(TempHelper.MONITOR);
        	return (Directory) mapMgr.loadMap(canonicalPath, caseFold, path);
        } catch (DBHMException e) {
        	setCorrupt(true,"" + "Problem reading Directory at " + canonicalPath, e.getCause());
			throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.DiskBackedMapManager_0, e.getCause()));
		}
    }

    /**
     * With isShareKey on a case-insensitive volume, each segment is folded and the segments
     * rejoined, which also drops any device: C:/Work/Proj becomes /work/proj. Otherwise only the
     * device, the UNC form and a trailing separator are removed: C:/Work/Proj/ becomes /Work/Proj.
     * With isShareKey false case is kept, which is how descriptor keys are stored.
     */
    public IPath getCanonicalPath(IPath input, boolean isShareKey) {
        if (!isCaseSensitive && isShareKey) {
            StringBuilder result = new StringBuilder();
            String[] segments = input.segments();
            for (int i = 0; i < segments.length; i++) {
                String next = segments[i];
                result.append('/');
                // Fold case on each segment. Note that this
                // uses several assumptions I feel clearly stand to reason:
                // 1. Path elements converted to uppercase and then lowercase stand a better chance
                //    of being consistent against each other than lowercase + uppercase
                // 2. The underlying filesystem will support the character set coming out of
                //    the string transforms here, and stringiness of the elements above
                //    notwithstanding, the values are only being used as keys and are not otherwise
                //    strongly interpretable as strings.
                result.append(next.toUpperCase().toLowerCase());
            }
            return new Path(null, result.toString()).makeAbsolute();
        } else {
            return input.setDevice(null).makeUNC(false).makeAbsolute().removeTrailingSeparator();
        }
    }

    /**
     * Counterpart of loadDirectory; each load is released once, by the caller that made it.
     */
    private void releaseDirectory(Directory dir) throws FileSystemClientException {
            mapMgr.releaseMap((LockableMap) dir);
    }

    /**
     * Returns one path per distinct ShareRoot from the in-memory inverse index, in hash order.
     */
    public synchronized IPath[] allShares() throws FileSystemClientException {
        try {
            initDescriptors();
            return (IPath[]) inverseDescriptors.values().toArray(new IPath[inverseDescriptors.size()]);
        } catch (DBHMException e) {
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_22, e.getCause()));
        } catch (IOException e) {
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_23, e));
        }
    }

    /**
     * A share matches when the folded mask is a prefix of its folded path, so the test ignores
     * case on a case-insensitive volume. isPrefixOf compares whole segments, so mask /ws matches
     * /WS/proj there but not /wsx/proj.
     */
    public synchronized Collection allShares(IPath prefixMask) throws FileSystemClientException {
        try {
            initDescriptors();
            ArrayList matches = new ArrayList();
            prefixMask = getCanonicalPath(prefixMask, true);
            // The nested call re-enters this object's monitor, which this synchronized method
            // already holds.
            IPath[] allShares = allShares();
            for (int i = 0, len = allShares.length; i < len; i++) {
                IPath next = allShares[i];
                if (prefixMask.isPrefixOf(getCanonicalPath(next, true))) {
                    matches.add(next);
                }
            }
            return matches;
        } catch (DBHMException e) {
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_22, e.getCause()));
        } catch (IOException e) {
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_23, e));
        }
    }

    /**
     * Closes every open map and then deletes the whole metadata directory, leaving the fields null
     * so the initXxx methods reopen the maps on next use. All four locks are held, in the usual
     * order, for the whole operation.
     */
    public void clear() throws FileSystemClientException {
        globalLock.acquireWrite();
        try {
            // closeAll asserts that the calling thread holds globalLock for writing, which it does
            // from the line above.
            mapMgr.closeAll(Path.ROOT);
            synchronized (inverseItemInfosLock) {
                synchronized (loadedComponentsLock) {
                    synchronized (this) {
                        try {
                            if (descriptors != null) {
                                descriptors.close();
                                descriptors = null;
                                inverseDescriptors = null;
                            }
                            if (loadedComponents != null) {
                                loadedComponents.close();
                                loadedComponents = null;
                            }
                            if (inverseItemInfos != null) {
                                inverseItemInfos.close();
                                inverseItemInfos = null;
                            }
                        } catch (DBHMException e) {
                        	// The message names each map still non-null: the one whose close
                        	// failed and any not yet reached.
                        	setCorrupt(true,"" + "Problem in " + (descriptors == null ? "" : "descriptors? ") + (loadedComponents == null ? "" : "loadedComponents? ") + (inverseItemInfos == null ? "" : "inverseItemInfos?"), e.getCause());
							throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_24, e.getCause()));
						} catch (IOException e) {
                            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_25, e));
                        }
                        // The filesystem lock is released before the delete; the next init call or
                        // loadDirectory takes it again.
                        releaseExclusiveCFAAccess(null);
                        try {
                            EFS.getLocalFileSystem().getStore(metadataRoot).delete(EFS.NONE, null);
                        } catch (CoreException e) {
                            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_26, e));
                        }
                    }
                }
            }
        } finally {
            this.globalLock.release();
        }
    }

    /**
     * Closes the three persistent maps and all Directory maps, marking each busy flag complete so
     * the next start does not report an unfinished write. Problems setting flags are gathered in
     * currentStatus and logged at the end rather than thrown.
     */
    public void close() throws FileSystemClientException {
    	MultiStatus currentStatus = new MultiStatus("com.ibm.team.filesystem.client", -1, Messages.SharingMetadata2_27, null);
        globalLock.acquireWrite();
        try {
            synchronized (this) {
                if (descriptors != null) {
                    descriptors.close();
                    descriptors = null;
                    inverseDescriptors = null;
                }
                // The flag is marked complete even when descriptors was never opened in this run.
                descriptorsFlag.setComplete(currentStatus);
            }
            synchronized (loadedComponentsLock) {
                if (loadedComponents != null) {
                    loadedComponents.close();
                    loadedComponentsFlag.setComplete(currentStatus);
                    loadedComponents = null;
                }
                loadedComponentsFlag.setComplete(currentStatus);
            }
            synchronized (inverseItemInfosLock) {
                if (inverseItemInfos != null) {
                    inverseItemInfos.close();
                    inverseItemInfos = null;
                }
                inverseItemInfosFlag.setComplete(currentStatus);
            }
            mapMgr.closeAll(Path.ROOT);
        } catch (DBHMException e) {
        	setCorrupt(true,"" + "Problem in " + (descriptors == null ? "" : "descriptors? ") + (loadedComponents == null ? "" : "loadedComponents? ") + (inverseItemInfos == null ? "" : "inverseItemInfos?"), e.getCause());
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_28, e.getCause()));
        } catch (IOException e) {
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_29, e));
        } finally {
            globalLock.release();
            // A close that threw leaves its field non-null, and in that case the filesystem lock
            // stays held.
            if (descriptors == null && loadedComponents == null && inverseItemInfos == null) 
                releaseExclusiveCFAAccess(null);
            
            if (currentStatus.getChildren().length > 0)
                LoggingHelper.log(currentStatus);
        }
    }

    /**
     * Removes path's entry from its parent directory, then closes every open Directory map at or
     * below path and deletes path's metadata folder, dropping the item infos of the whole subtree.
     * For the root there is no entry to remove and the result is null, but the closing and
     * deleting still happen.
     */
    public FileItemInfo deleteFileItemInfo(IPath path, IProgressMonitor monitor) throws FileSystemClientException {
        FileItemInfo result;
        globalLock.acquireWrite();
        try {
            // CANONICALIZE WARNING: Some canonicalization has already been done on this path, the structure
            // of which should be taken into consideration.
            if (path.segmentCount() != 0) {
                Directory dir = loadDirectory(path.removeLastSegments(1), true);
                try {
                    result = (FileItemInfo) dir.entries().remove(new StringWrapper(path.lastSegment(), isCaseSensitive));
                } catch (DBHMException e) {
                	setCorrupt(e);
                    throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_30, e.getCause()));
                } finally {
                    releaseDirectory(dir);
                }
            } else {
                result = null;
            }
            // Maps under path are closed before their files are deleted, so none stays open on a
            // removed file.
            mapMgr.closeAll(path);
            IFileStore iResLocation = EFS.getLocalFileSystem().getStore(getLocation(path));
            try {
                iResLocation.delete(EFS.NONE, null);
            } catch (CoreException e) {
                throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_31, e));
            }
        } finally {
            globalLock.release();
        }
        return result;
    }

    public boolean isCaseSensitive() {
        return isCaseSensitive;
    }

    /**
     * The root has no parent directory to hold an entry, so it has no info.
     */
    public FileItemInfo getFileItemInfo(IPath path) throws FileSystemClientException {
        if (path.segmentCount() == 0) {
            return null;
        }

        // CANONICALIZE WARNING: path has not been canonicalized here.
        path = path.makeAbsolute();
        Directory dir = loadDirectory(path.removeLastSegments(1), false);
        try {
            return (FileItemInfo) dir.entries().get(new StringWrapper(path.lastSegment(), isCaseSensitive));
        } catch (DBHMException e) {
        	setCorrupt(e);
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_32, e.getCause()));
        } finally {
            releaseDirectory(dir);
        }
    }

    /**
     * Returns a copy of the directory's entries, keyed by StringWrapper names, so the caller can
     * keep iterating it after the directory is released.
     */
    public Map getChildInfos(IPath path) throws FileSystemClientException {
        Directory dir = loadDirectory(path.makeAbsolute(), false);
        try {
        	Map entries;
        	// Map implementations are not guaranteed to be thread safe, so be sure to synch on it
        	// before "copying" the contents
        	synchronized (entries = dir.entries()) {
        		 HashMap result = new HashMap(entries);
        		 return result;
        	}
        } catch (DBHMException e) {
        	setCorrupt(e);
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_33, e.getCause()));
        } finally {
            releaseDirectory(dir);
        }
    }

    /**
     * Returns null both when the item has no inverse row and when its row has no entry for this
     * connection and component.
     */
    public InverseFileItemInfo getFileItemInfo(IVersionableHandle handle, IComponentHandle component, IContextHandle connectionHandle) throws FileSystemClientException {
        synchronized (inverseItemInfosLock) {
        	try {
        		initInverseItemInfos();
	        	try {
	        		Map map = (Map) inverseItemInfos.get(handle.getItemId().getUuidValue());
	        		if (map == null) {
	        			return null;
	        		}
	        		return (InverseFileItemInfo) map.get(new ConnectionComponent(connectionHandle, component));
	        	} catch (DBHMException e) {
	        		setCorrupt(e);
	        		throw e;
	        	}
        	} catch (DBHMException e) {
        		throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_34, e.getCause()));
        	} catch (IOException e) {
        		throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_35, e));
        	}
        }
    }

    /**
     * Lists the ConnectionComponent keys under which the item is recorded; an unknown item gives
     * an empty immutable list.
     */
    public Collection getLocations(IVersionableHandle handle) throws FileSystemClientException {
        synchronized (inverseItemInfosLock) {
            try {
				initInverseItemInfos();
				
                Map map;
				try {
					map = (Map) inverseItemInfos.get(handle.getItemId().getUuidValue());
				} catch (DBHMException e) {
					setCorrupt(e);
					throw e;
				}
                if (map == null) {
                    return Collections.EMPTY_LIST;
                }
                return new ArrayList(map.keySet());

            } catch (DBHMException e) {
            	throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_36, e.getCause()));
            } catch (IOException e) {
                throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_37, e));
            }
        }
    }

    /**
     * Two shares conflict when one path contains the other, compared segment by segment on folded
     * paths. For example, a new share at /ws/proj/sub conflicts with /ws/proj, and one at /ws
     * conflicts with it too, but /ws/project does not. The folded form of the first conflict found
     * is returned, not the stored spelling.
     */
    public synchronized IPath findConflictingShare(IPath path) throws FileSystemClientException {
        try {
			initDescriptors();
			
			try {
				IPath goodPath = getCanonicalPath(path, true);
				for (Iterator itr = inverseDescriptors.values().iterator(); itr.hasNext();) {
				    IPath foundPath = (IPath) itr.next();
				    // a share conflicts if either path is a prefix of the other
				    foundPath = getCanonicalPath(foundPath, true);
				    if (foundPath.isPrefixOf(goodPath) || goodPath.isPrefixOf(foundPath)) {
				        return foundPath;
				    }
				}
			} catch (DBHMException e) {
				setCorrupt(e);
				throw e;
			}
		} catch (DBHMException e) {
			throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_38, e.getCause()));
		} catch (IOException e) {
			throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_39, e));
		}
        return null;
    }

    /**
     * Looks up descriptors for candidate share paths in this order: the path's first segment, the
     * root, then prefixes from two segments up to the whole path. For /a/b/c the keys tried are
     * /a, /, /a/b, /a/b/c, and the first hit wins, so the shortest stored prefix is returned.
     * Paths are canonicalized without folding, matching how setSharingDescriptor stores its keys.
     */
    public synchronized ISharingDescriptor findSharingDescriptor(IPath path) throws FileSystemClientException {
        try {
			initDescriptors();

			try {
				// search up the chain as follows: If the input has more than one element, examine the parent directory. 
			    // 
				path = getCanonicalPath(path, false);
			    int segmentCount = path.segmentCount();
				if (segmentCount >= 1) {
					// search the parent directory. This is the most likely.
					IPath parent = getCanonicalPath(path.removeLastSegments(segmentCount - 1), false);
					ISharingDescriptor result = (ISharingDescriptor) descriptors.get(new StringWrapper(parent.toString(), isCaseSensitive));
					if (result != null)
						return result;
				}

				// check the absolute root. This is the second most likely
				String normalized = getCanonicalPath(Path.ROOT, false).toString();
				ISharingDescriptor result = (ISharingDescriptor) descriptors.get(new StringWrapper(normalized, isCaseSensitive));
				if (result != null)
					return result;

				// if there are more elements to search, begin with 2 and examine each segment up the
				// chain, looking for a match
				if (segmentCount <= 1) {
					return null;
				}

				
				for (int i = segmentCount - 2; i >= 0; i--) 
				{
				    IPath prefix = getCanonicalPath(path.removeLastSegments(i), false);
				    result =  (ISharingDescriptor) descriptors.get(new StringWrapper(prefix.toString(), isCaseSensitive));
				    if (result != null) {
				        return result;
				    }
				}
			} catch (DBHMException e) {
				setCorrupt(e);
				throw e;
			}
		} catch (DBHMException e) {
			throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_38, e.getCause()));
		} catch (IOException e) {
			throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_39, e));
		}
		return null;
    }

    /**
     * Pairs the descriptor found for path with the share path stored for its root in
     * inverseDescriptors. findSharingDescriptor has already opened the descriptors, and both calls
     * run under this object's monitor.
     */
    public synchronized ISharingMetadata.ISharingDescriptorPath findSharingDescriptorPath(IPath path) throws FileSystemClientException {
        final ISharingDescriptor descriptor = findSharingDescriptor(path);
        if (descriptor == null) {
            return null;
        }
        final IPath descriptorPath = (IPath) inverseDescriptors.get(new SharingMetadata2.ShareRoot(descriptor.getRootVersionable(), descriptor.getComponent(), descriptor.getConnectionHandle()));
        return new ISharingDescriptorPath() {
            public IPath getPath() {
                return descriptorPath;
            }
            public ISharingDescriptor getSharingDescriptor() {
                return descriptor;
            }
        };
    }

    /**
     * Exact lookup: only a share whose canonical path equals key is found, unlike
     * findSharingDescriptor, which also tries prefixes.
     */
    public synchronized ISharingDescriptor getSharingDescriptor(IPath key) throws FileSystemClientException {
        try {
			initDescriptors();

			try {
				return (ISharingDescriptor) descriptors.get(new StringWrapper(getCanonicalPath(key, false).toString(), isCaseSensitive));
			} catch (DBHMException e) {
				setCorrupt(e);
				throw e;
			}
		} catch (DBHMException e) {
			throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_38, e.getCause()));
		} catch (IOException e) {
			throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_39, e));
		}
    }

    /**
     * Shorthand used after a failed map access: sets the corruption bit with no message and logs
     * the exception's cause.
     */
    final void setCorrupt(DBHMException e) {
    	setCorrupt(true, null, e.getCause());
    }
    
    /**
     * Returns the share path only when handle is itself a share root for the pair, and null
     * otherwise; getRemotePath calls it for each ancestor it walks.
     */
    public synchronized IPath getPathForShareRoot(IVersionableHandle handle, IComponentHandle component, IContextHandle connectionHandle) throws FileSystemClientException {
        try {
			initDescriptors();
            try {
                return (IPath) inverseDescriptors.get(new SharingMetadata2.ShareRoot(handle, component, connectionHandle));
			} catch (DBHMException e) {
				setCorrupt(e);
				throw e;
			}
        } catch (DBHMException e) {
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_40, e.getCause()));
        } catch (IOException e) {
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_41, e));
        }
    }

    /**
     * Moves an entry and its metadata folder from fromPath to toPath. Paths that differ only in
     * case on a case-insensitive volume fold to the same form and are allowed, which renames in
     * place: /a/Readme to /a/README removes key Readme and puts key README in the same directory.
     * Otherwise neither folded path may contain the other, so a folder cannot move into itself.
     */
    public FileItemInfo moveFileItemInfo(IPath fromPath, IPath toPath) throws FileSystemClientException {
        // some quick sanity checks on the input
    	fromPath = getCanonicalPath(fromPath, false);
    	toPath = getCanonicalPath(toPath, false);
    	
        // Assert.isLegal throws IllegalArgumentException when false, so identical paths are
        // rejected before any lock is taken.
        Assert.isLegal(!fromPath.equals(toPath));
        IPath fromPathCanon = getCanonicalPath(fromPath, true);
        IPath toPathCanon = getCanonicalPath(toPath, true);
        if (!fromPathCanon.equals(toPathCanon)) {
            Assert.isLegal(!fromPathCanon.isPrefixOf(toPathCanon));
            Assert.isLegal(!toPathCanon.isPrefixOf(fromPathCanon));
        }
        // finished with fast tests now everything must be checked on disk as well

        FileItemInfo fii;
        globalLock.acquireWrite();
        try {
            IPath fromParentPath = fromPathCanon.removeLastSegments(1);
            Directory fromParent = loadDirectory(fromParentPath, true);
            Directory toParent = null;
            try {
                IPath toParentPath = toPathCanon.removeLastSegments(1);
                // When both parents are the same directory it is loaded once and released once, in
                // the outer finally.
                boolean sameParent = fromParentPath.equals(toParentPath);
                toParent = sameParent ? fromParent : loadDirectory(toParentPath, true);
                try {
                    fii = (FileItemInfo) fromParent.entries().remove(new StringWrapper(fromPath.lastSegment(), isCaseSensitive));
                    if (fii != null) {
                        // If fromPath had no entry nothing is written, but the metadata folder
                        // below it is still moved if it exists.
                        toParent.entries().put(new StringWrapper(toPath.lastSegment(), isCaseSensitive), fii);
                    }
                } catch (DBHMException e) {
                	setCorrupt(e);
                    throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_42, e.getCause()));
                } finally {
                    if (!sameParent) {
                        releaseDirectory(toParent);
                    }
                }
            } finally {
            	releaseDirectory(fromParent);
            }
            // drop the maps related to the modifications above
            mapMgr.closeAll(fromPathCanon);
            mapMgr.closeAll(toPathCanon);
            // move files
    		IFileStore iResFromLocation = EFS.getLocalFileSystem().getStore(getLocation(fromPath));
    		IFileStore iResToLocation = EFS.getLocalFileSystem().getStore(getLocation(toPath));
            // The folder is moved only if it exists; a path without one needs only the entry move
            // above.
            if (iResFromLocation.fetchInfo().exists()) {
                try {
					iResFromLocation.move(iResToLocation, EFS.NONE, null);
				} catch (CoreException e) {
					throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_43, e));
				}
            }
        } finally {
            globalLock.release();
        }
        return fii;
    }

    /**
     * Runs the transaction with globalLock held for writing, then inverseItemInfosLock,
     * loadedComponentsLock and this object's monitor, the same order clear uses. Since Java
     * monitors are reentrant, methods synchronized on those objects can be called from inside the
     * transaction.
     */
    public void run(ITransaction transaction) throws FileSystemClientException {
    	globalLock.acquireWrite();
    	
    	try {
    		synchronized (inverseItemInfosLock) {
    			synchronized (loadedComponentsLock) {
    				synchronized (this) {
    					transaction.run();
    				}
    			}
    		}
    	} finally {
    		globalLock.release();
    	}
    }
    
    /**
     * Stores fileItemInfo, or removes the entry when it is null, under path's last segment in its
     * parent directory, and returns the previous entry or null. Unlike the descriptor and
     * inverse-info setters, it marks no busy flag here.
     */
    public FileItemInfo setFileItemInfo(IPath path, FileItemInfo fileItemInfo) throws FileSystemClientException {
    	// We're setting the item info for a file, which is not recursive, and therefore we operate
    	// on the enclosing directory.
        path = path.makeAbsolute();
    	Directory dir = loadDirectory(path.removeLastSegments(1), true);
    	FileItemInfo result;
    	
        try {
        	try {
        		// remove the item, if any, from the existing bundle
        		if (fileItemInfo == null) {
        			// delete this FII
        			result = (FileItemInfo) dir.entries().remove(new StringWrapper(path.lastSegment(), isCaseSensitive));
        		} else {
        			result = (FileItemInfo) dir.entries().put(new StringWrapper(path.lastSegment(), isCaseSensitive), fileItemInfo);
        		}
        	} catch (DBHMException e) {
        		setCorrupt(e);
        		throw e;
        	}
        } catch (DBHMException e) {
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_44, e.getCause()));
        } finally {
            releaseDirectory(dir);
        }
        return result;
    }

    /**
     * Replaces the item's whole row instead of editing it. The row read from the store is
     * unmodifiable, because InverseMetadataStore.readObject wraps it, so a LinkedHashMap copy is
     * changed and put back, or the row is removed once no pair is left. The busy flag is set
     * before the write and the save job is asked to save after it.
     */
    public InverseFileItemInfo setFileItemInfo(IVersionableHandle handle, IComponentHandle component, IContextHandle connectionHandle, InverseFileItemInfo fileInfo) throws FileSystemClientException {
    	InverseFileItemInfo result;
        synchronized (inverseItemInfosLock) {
        	try {
        		initInverseItemInfos();
        		
        		try {
        			// set this in case we exit without releasing the saveJob
        			setBusy(inverseItemInfosFlag);
        			Map map = (Map) inverseItemInfos.get(handle.getItemId().getUuidValue());
        			if (map == null) {
        				map = Collections.EMPTY_MAP;
        			}
        			Map modMap = new LinkedHashMap(map);
        			// Keys are rebuilt from item ids with a null state id, so stored keys hold no
        			// state; ConnectionComponent compares by item id in any case.
        			IContextHandle ch = (IContextHandle) connectionHandle.getItemType().createItemHandle(connectionHandle.getItemId(), null);
        			IComponentHandle ch2 = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(component.getItemId(), null);
        			ConnectionComponent cc = new ConnectionComponent(ch, ch2);
        			// The previous value is read from the unchanged original row.
        			result = (InverseFileItemInfo) map.get(cc);
        			if (fileInfo == null) {
        				modMap.remove(cc);
        			} else {
        				modMap.put(cc, fileInfo);
        			}
        			if (modMap.isEmpty()) {
        				// Removing the row rather than storing an empty map makes getLocations
        				// return an empty list and getFileItemInfo return null for the item.
        				inverseItemInfos.remove(handle.getItemId().getUuidValue());
        			} else {
        				inverseItemInfos.put(handle.getItemId().getUuidValue(), modMap);
        			}
        			saveInverseMapJob.requestSave();
        		} catch (DBHMException e) {
        			setCorrupt(e);
        			throw e;
        		}
        	} catch (DBHMException e) {
        		throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_45, e.getCause()));
        	} catch (IOException e) {
        		throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_46, e));
        	}
        }
        return result;
    }

    /**
     * Adds, replaces or, when descriptor is null, removes the share at key, keeping
     * inverseDescriptors in step. A replaced descriptor's index entry is dropped if its ShareRoot
     * differs, and the new root is mapped to key. Returns the previous descriptor at key, or null.
     */
    public synchronized ISharingDescriptor setSharingDescriptor(IPath key, ISharingDescriptor descriptor, IProgressMonitor monitor) throws FileSystemClientException {
        try {
			initDescriptors();
			
			try {
				setBusy(descriptorsFlag);
				key = getCanonicalPath(key, false);
				ISharingDescriptor oldDesc;
				if (descriptor == null) {
					oldDesc = (ISharingDescriptor) descriptors.remove(new StringWrapper(key.toString(), isCaseSensitive));
					if (oldDesc != null) {
						inverseDescriptors.remove(new ShareRoot(oldDesc.getRootVersionable(), oldDesc.getComponent(), oldDesc.getConnectionHandle()));
					}
				} else {
					oldDesc = (ISharingDescriptor) descriptors.put(new StringWrapper(key.toString(), isCaseSensitive), descriptor);
					ShareRoot newRoot = new ShareRoot(descriptor.getRootVersionable(), descriptor.getComponent(), descriptor.getConnectionHandle());
					if (oldDesc != null) {
						ShareRoot oldRoot = new ShareRoot(oldDesc.getRootVersionable(), oldDesc.getComponent(), oldDesc.getConnectionHandle());
						if (!oldRoot.equals(newRoot)) {
							inverseDescriptors.remove(oldRoot);
						}
					}
					IPath inverseOldPath = (IPath) inverseDescriptors.put(newRoot, key);
					// If the new root was already mapped to a different path, this is accepted
					// only when both paths fold to the same form, such as /WS/proj and /ws/proj on
					// a case-insensitive volume; otherwise the exception names both paths.
					if (inverseOldPath != null && !key.equals(inverseOldPath)) {
						// verify the new path and the old path are not the same when case-folded.
						IPath folded = getCanonicalPath(key, true);
						IPath inverseFolded = getCanonicalPath(inverseOldPath, true);
						if (!folded.equals(inverseFolded)) {
							throw new FileSystemClientException(new FileSystemStatus(NLS.bind(Messages.SharingMetadata2_47, new Object[] {inverseOldPath, key})));
						}
					}
				}
				saveDescriptorsJob.requestSave();
				return oldDesc;
			} catch (DBHMException e) {
				setCorrupt(e);
				throw e;
			}
		} catch (DBHMException e) {
			throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_48, e.getCause()));
		} catch (IOException e) {
			throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_49, e));
		}
    }

    /**
     * Marks the given flag busy, logging any problems doing so.
     * @param flag
     **/
    private void setBusy(PersistentBusyFlag flag) {
    	// Problems from setBusy are gathered in the status and only logged, so a flag that cannot
    	// be written does not stop the change.
    	MultiStatus currentStatus = new MultiStatus("com.ibm.team.filesystem.client", -1, NLS.bind(Messages.SharingMetadata2_50, flag), null);
    	flag.setBusy(currentStatus);
    	if (!currentStatus.isOK())
    	    LoggingHelper.log(currentStatus);
    }
    
    /**
     * Returns a fresh map from share path to descriptor for shares whose connection and component
     * both have the given item ids; null descriptors are skipped.
     */
    public synchronized Map getSharingDescriptors(IComponentHandle component, IContextHandle connectionHandle) throws FileSystemClientException {
        Map result;
		try {
			initDescriptors();
			result = new HashMap();
			Set entries;
			try {
				entries = descriptors.entrySet();
			} catch (DBHMException e) {
				setCorrupt(e);
				throw e;
			}
			for (Iterator i = entries.iterator(); i.hasNext();) {
			    Map.Entry entry = (Map.Entry) i.next();
			    StringWrapper sv = (StringWrapper) entry.getKey();
			    ISharingDescriptor desc = (ISharingDescriptor) entry.getValue();
			    if (desc != null && desc.getConnectionHandle().sameItemId(connectionHandle) && desc.getComponent().sameItemId(component)) {
			        result.put(new Path(null, sv.toString()), desc);
			    }
			}
		} catch (DBHMException e) {
			throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_51, e.getCause()));
		} catch (IOException e) {
			throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_52, e));
		}
        return result;
    }

    /**
     * Returns a fresh map of every stored share path to its descriptor.
     */
    public synchronized Map getSharingDescriptors() throws FileSystemClientException {
        Map result;
		try {
			initDescriptors();
			result = new HashMap();
			Set entries;
			try {
				entries = descriptors.entrySet();
			} catch (DBHMException e) {
				setCorrupt(e);
				throw e;
			}
			for (Iterator i = entries.iterator(); i.hasNext();) {
			    Map.Entry entry = (Map.Entry) i.next();
			    StringWrapper sv = (StringWrapper) entry.getKey();
			    ISharingDescriptor desc = (ISharingDescriptor) entry.getValue();
			    result.put(new Path(null, sv.toString()), desc);
			}
		} catch (DBHMException e) {
			throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_51, e.getCause()));
		} catch (IOException e) {
			throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_52, e));
		}
        return result;
    }

    /**
     * Walks the whole local tree from the root and writes one "path: info" line per entry. On
     * failure the stack trace is appended after the lines already collected, so the method returns
     * text instead of throwing.
     */
    public String toDebugString() {
        final StringBuffer buffer = new StringBuffer();
        try {
            accept(new IVisitor() {
                public boolean visit(IPath path, FileItemInfo fileItemInfo, IProgressMonitor monitor) {
                    buffer.append(path).append(": ").append(fileItemInfo.toDebugString()).append("\n");
                    return true;
                }
            }, Path.ROOT, Integer.MAX_VALUE, false, null);
        } catch (FileSystemClientException e) {
            StringWriter sw = new StringWriter();
            PrintWriter wr = new PrintWriter(sw);
            e.printStackTrace(wr);
            wr.flush();
            buffer.append(sw);
        }
        return buffer.toString();
    }

    /**
     * Returns a list copied while loadedComponentsLock is held, so later changes to the map do not
     * show through.
     */
    public Collection allLoadedComponents(IProgressMonitor monitor) throws FileSystemClientException {
        List /* <ConfigurationDescriptor> */descriptors;
        synchronized (loadedComponentsLock) {
        	try {
				initLoadedComponents();
				descriptors = new ArrayList(loadedComponents.values());
			} catch (DBHMException e) {
				throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_53, e.getCause()));
			} catch (IOException e) {
				throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_54, e));
			}
        }
        return descriptors;
        
    }

    /**
     * Builds one ConnectionDescriptor from each stored descriptor's id, uri and connection handle,
     * gathered in a HashSet.
     */
    public Collection allLoadedContexts(IProgressMonitor monitor) throws FileSystemClientException {
        synchronized (loadedComponentsLock) {
        	try {
				initLoadedComponents();
				HashSet result = new HashSet();
				for (Iterator itr = loadedComponents.values().iterator(); itr.hasNext();) {
					ConfigurationDescriptor next = (ConfigurationDescriptor) itr.next();
					result.add(new ConnectionDescriptor(next.id, next.uri, next.connectionHandle));
				}
				return result;
			} catch (DBHMException e) {
				throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_55, e.getCause()));
			} catch (IOException e) {
				throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_56, e));
			}
        }
    }

    /**
     * Records loaded under its connection and component pair and returns the descriptor it
     * replaced for the same pair, or null.
     */
    public LoadedConfigurationDescriptor componentLoaded(LoadedConfigurationDescriptor loaded, IProgressMonitor monitor) throws FileSystemClientException {
        synchronized (loadedComponentsLock) {
        	try {
        		initLoadedComponents();
        		setBusy(loadedComponentsFlag);
        		LoadedConfigurationDescriptor result = (LoadedConfigurationDescriptor) loadedComponents.put(new ConnectionComponent(loaded.connectionHandle, loaded.componentHandle), loaded);
        		saveLoadedComponentsJob.requestSave();
        		return result;
        	} catch (DBHMException e) {
        		setCorrupt(e);
        		throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_57, e.getCause()));
        	} catch (IOException e) {
        		throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_58, e));
        	}
        }
    }

    /**
     * Returns the removed descriptor, or null when the pair was not loaded; a save is requested in
     * both cases.
     */
    public LoadedConfigurationDescriptor componentUnloaded(IComponentHandle component, IContextHandle connectionHandle, IProgressMonitor monitor) throws FileSystemClientException {
        synchronized (loadedComponentsLock) {
        	try {
        		initLoadedComponents();
        		setBusy(loadedComponentsFlag);
        		try {
        			LoadedConfigurationDescriptor result = (LoadedConfigurationDescriptor) loadedComponents.remove(new ConnectionComponent(connectionHandle, component));
        			saveLoadedComponentsJob.requestSave();
        			return result;
        		} catch (DBHMException e) {
        			setCorrupt(e);
        			throw e;
        		}
        	} catch (DBHMException e) {
        		throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_59, e.getCause()));
        	} catch (IOException e) {
        		throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_60, e));
        	}
        }
    }

    /**
     * Scans every share root in the inverse index for both item ids, so the cost grows with the
     * number of shares.
     */
    public synchronized boolean hasShares(IComponentHandle component, IContextHandle connectionHandle, IProgressMonitor monitor) throws FileSystemClientException {
        try {
            boolean result = false;
			try {
				initDescriptors();
			} catch (DBHMException e) {
				setCorrupt(e);
				throw e;
			}
			
			for (Iterator itr = inverseDescriptors.keySet().iterator(); itr.hasNext();) {
			    ShareRoot next = (ShareRoot) itr.next();
			    if (next.cc.getComponent().sameItemId(component) && next.cc.getConnection().sameItemId(connectionHandle)) {
			        result = true;
			        break;
			    }
			}
            return result;
        } catch (DBHMException e) {
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_61, e.getCause()));
        } catch (IOException e) {
            throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_62, e));
        }
    }

    /**
     * Tests for the pair's key only; the stored descriptor is not read.
     */
    public boolean isLoaded(IComponentHandle component, IContextHandle connectionHandle, IProgressMonitor monitor) throws FileSystemClientException {
        synchronized (loadedComponentsLock) {
        	try {
        		initLoadedComponents();
	            try {
	                return loadedComponents.containsKey(new ConnectionComponent(connectionHandle, component));
	            } catch (DBHMException e) {
	            	setCorrupt(e);
	                throw e;
	            }
        	} catch (DBHMException e) {
        		throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_63, e.getCause()));
        	} catch (IOException e) {
        		throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.SharingMetadata2_64, e));
        	}
        }
    }

    public PersistentBusyFlag getPersistentMetadataFlag() {
    	return persistentMetadataFlag;
    }
    
    /**
     * A listener added while the area is already corrupt is told at once, before it is registered,
     * so it does not miss a state set earlier.
     */
    public void addCorruptionListener(ICorruptCopyFileAreaListener listener) {
        synchronized (corruptionLock) {
            if (isCorruptFlag.getState()) {
                listener.corrupt(getCorruptionEvent());
            }
            corruptionListeners.add(listener);
        }
    }

    public void removeCorruptionListener(ICorruptCopyFileAreaListener listener) {
        synchronized (corruptionLock) {
            corruptionListeners.remove(listener);
        }
    }

    /**
     * Only a change of state has any effect: setting a bit that is already set, or clearing one
     * that is clear, returns without logging or notifying. A failure to write the bit is logged,
     * and listeners are still notified with the state read back afterwards. Listeners run while
     * corruptionLock is held.
     */
    public void setCorrupt(boolean newState, String message, Throwable exception) {
    	// after shutting down the workspace, if a corruption condition occurs, don't alter
    	// the state of the world.
    	if (FileSystemCore.isShutDown())
    		return;
    	
        synchronized (corruptionLock) {
            if (newState == isCorruptFlag.getState()) {
                return;
            }

	        try {
	        	isCorruptFlag.setState(newState);
			} catch (IOException e) {
				LoggingHelper.log(FileSystemStatus.getStatusFor(IStatus.ERROR, "Could not write corruption bit", e));
			}
	        // Only a change to corrupt is logged; clearing the bit is silent.
	        if (newState) {
	        	// log it.
	        	LoggingHelper.log(FileSystemStatus.getStatusFor(IStatus.ERROR, message == null ? null : message, exception));
	        }
	        ICorruptCopyFileAreaEvent event = getCorruptionEvent();
	        for (Iterator itr = this.corruptionListeners.iterator(); itr.hasNext();) {
	        	ICorruptCopyFileAreaListener next = (ICorruptCopyFileAreaListener) itr.next();
	        	next.corrupt(event);
	        }
        }
    }

    /**
     * The event copies the bit when it is created, so a listener sees the state at notification
     * time even if it changes later.
     */
    final private ICorruptCopyFileAreaEvent getCorruptionEvent() {
    	boolean isCorrupt;
    	synchronized (corruptionLock) {
			isCorrupt = isCorruptFlag.getState();
			return new ICorruptCopyFileAreaEvent() {
				private boolean state;
				
				{
					this.state = isCorrupt;
				}
				
				public boolean isCorrupt() {
					return state;
				}
			};
    	}
    }

    public boolean isCorrupted() {
    	synchronized (corruptionLock) {
    		return isCorruptFlag.getState();
    	}
    }
    /**
     * Acquires the filesystem lock of this copy file area unless it is already held.
     */
    private void ensureExclusiveCFAAccess(IProgressMonitor monitor) throws FileSystemClientException {
        // Takes fsLock lazily and then keeps it. A failed acquire raises a
        // FileSystemClientException with code 209 that names the lock file.
        synchronized(fsLock) {
            if (!fsLock.isAcquired()) {
                if (!fsLock.acquire(monitor)) {
                    throw new FileSystemClientException(
                            FileSystemStatus.getStatusFor(
                                    IStatus.ERROR,
                                    209,
                                    NLS.bind(Messages.CopyFileArea_LOCK_FAILED_ON_PATH,
                                            fsLock.getFile().getAbsolutePath()),
                                    null));
                }
            }
        }
    }

    /**
     * Releases fsLock whatever its state; clear calls it before deleting the metadata, and close
     * only once all three persistent maps are closed.
     */
    private void releaseExclusiveCFAAccess(IProgressMonitor monitor){
        synchronized(fsLock) {
            fsLock.release(monitor);
        }
    }
    
	/**
	 * On a case-insensitive volume /WS/A and /ws/a are the same. On a case-sensitive one only the
	 * device, the UNC form and a trailing separator are ignored.
	 */
	public boolean isSamePath(IPath path1, IPath path2) {
		return getCanonicalPath(path1, true).equals(getCanonicalPath(path2, true));
	}
    // END I-SHARES IMPLEMENTATION

	class MetadataDiskBackedMapManager extends DiskBackedMapManager {

		/**
		 * The manager is built with globalLock and mapMgrFlag; the inherited lock is what closeAll
		 * checks for write ownership.
		 */
		final SharingMetadata2 sharingMetadata = SharingMetadata2.this;

		public MetadataDiskBackedMapManager(ReadWriteLock lock, PersistentBusyFlag metadataBusyFlag) {
			super(lock, metadataBusyFlag, SharingMetadata2.this);
		}

		@Override
		protected LockableMap getLockableMap(IPath effectivePath, IPath resolvePath) {
			// Each new map is a Directory whose key path is effectivePath and whose on-disk
			// location comes from resolvePath.
			return new Directory(effectivePath, resolvePath);
		}

		/**
		 * Closes and forgets every in-use map whose path lies at or below effectivePath, after
		 * folding it the same way loadDirectory folds keys. Failures do not stop the loop: each is
		 * added to status, a DBHMException also sets the corruption bit, and one exception
		 * carrying all problems is thrown at the end.
		 */
		public void closeAll(IPath effectivePath) throws FileSystemClientException {
			effectivePath = sharingMetadata.getCanonicalPath(effectivePath, true);

			// Callers must hold globalLock for writing; every caller in this class (clear, close,
			// deleteFileItemInfo, moveFileItemInfo) acquires it first.
			Assert.isTrue(lock.threadWrites() > 0);

			MultiStatus status = new MultiStatus("com.ibm.team.filesystem.client", 0, Messages.SharingMetadata2_4, null); 

			Iterator<LockableMap> it = inUse.values().iterator();
			while (it.hasNext()) {
				LockableMap map = it.next();
				if (effectivePath.isPrefixOf(map.getPath())) {
					try {
						// Removing through the iterator avoids a ConcurrentModificationException
						// on inUse while it is being walked.
						it.remove();
						map.close();
					} catch (DBHMException e) {
						sharingMetadata.setCorrupt(true, "Corruption detected on " + effectivePath, e.getCause()); //$NON-NLS-1$
						status.add(FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.SharingMetadata2_5, map.getPath()), e.getCause()));

					} catch (IOException e) {
						status.add(FileSystemStatus.getStatusFor(IStatus.ERROR,  NLS.bind(Messages.SharingMetadata2_6, map.getPath()), e));
					}
					lockedExclusively.remove(map.getPath());
				}
			}

			// Once no map is locked exclusively, the save job's busy flag is marked complete, so
			// the next start does not report the Directory maps as unfinished.
			if (lockedExclusively.isEmpty()) {
				saveJob.busyFlag.setComplete(status);
			}

			if (!status.isOK()) {
				throw new FileSystemClientException(status);
			}
		}
	}

    /**
     * A metadata directory whose item infos are kept in a store file, with a
     * reference to its parent SharingMetadata2 object.
     * 
     * @see LockableMap
     */
    class Directory extends LockableMap {
        /**
         * Link to the owning object, used here for getLocation and setCorrupt.
         */
        final SharingMetadata2 sharingMetadata = SharingMetadata2.this;
        public Directory(IPath relPath, IPath realPath) {
            // The super constructor is given a null file; the real file goes to init below once
            // realPath and doInit are set.
            super(relPath, null);
            this.realPath = realPath;
            this.doInit = true;
            // The store file is .iteminfo.dat inside the real path's metadata folder; for example
            // real path /proj/src gives metadataRoot/proj/src/.iteminfo.dat.
            init(sharingMetadata.getLocation(realPath).append(".iteminfo.dat").toFile());
        }

        @Override
        protected void init(File file) {
            // skipped until this directory's own fields are set up
            if (this.doInit) {
                super.init(file);
            }
        }

        @Override
        protected void initEntries() {
            try {
                // Opens a MetadataStore on the same file init was given, derived again from the
                // real path.
                this.entries = new MetadataStore(sharingMetadata.getLocation(getRealPath()).append(".iteminfo.dat").toFile());
            } catch (DBHMException dbhe) {
                sharingMetadata.setCorrupt(dbhe);
                // initEntries cannot declare the checked DBHMException, so it is thrown unchecked
                // after the corruption bit is set; callers further up still receive the original
                // exception object.
                throw Directory.<RuntimeException>sneakyThrow(dbhe);
            }
        }

        public IPath[] children() {
            // listFiles returns null when the folder does not exist or cannot be read, and that
            // gives an empty array: a directory with no metadata folder has no child directories.
            File[] files = sharingMetadata.getLocation(getRealPath()).toFile().listFiles(SharingMetadata2.DIRECTORY_FILTER);
            if (files == null)
                return new IPath[0];
            IPath[] paths = new IPath[files.length];
            for (int i = 0; i < files.length; i++) {
                // Children are built on the real path, so acceptAll recurses with the on-disk
                // spelling of each name.
                paths[i] = getRealPath().append(files[i].getName());
            }
            return paths;
        }

        public IPath getRealPath() {
            return this.realPath;
        }

        /*
         * Rethrows the given exception without declaring it.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so the exception is thrown as is and the
            // declared return value is never produced.
            throw (T) thrown;
        }

        final protected IPath realPath;
        protected boolean doInit;

    }

    // Persistent storage of metadata
    class MetadataStore extends Store {

        /**
         * Written after the base class's header by writeCustomMetadata; readCustomMetadata rejects
         * a file with any other number by throwing IllegalArgumentException.
         */
        private static final int METADATA_VERSION = 1;
        /**
         * Bits of the flag word that starts every record. Each HAS_* bit says an optional field
         * follows, so reader and writer must handle fields in the same order. For example, a
         * shared file with a line delimiter, content type and check stamp stores 8+32+64+1024+2048
         * = 3176. All bits stay below 1<<15, so readShort returns them without sign trouble.
         */
        private static final int IS_FOLDER = 1;
        private static final int IS_CONTENT_CHANGED = 2;
        private static final int HAS_PARENT = 4;
        private static final int IS_REMOTE = 8;
        private static final int IS_ORIGINAL_EXECUTABLE = 16;
        private static final int HAS_LINE_DELIMITER = 32;
        private static final int HAS_CURRENT_PROPERTIES = 64;
        private static final int IS_EXECUTABLE = 128;
        private static final int HAS_PREDECESSOR_HINT_HASH = 256;
        private static final int HAS_ORIGINAL_ENCODING = 512;
        private static final int HAS_ORIGINAL_PROPERTIES = 1024;
        private static final int HAS_LAST_CONTENT_CHANGE_CHECK_STAMP = 2048;
        private static final int IS_LOADED_WITH_ANOTHER_NAME = 4096;
        private static final int IS_SYMBOLIC_LINK = 8192;

        final SharingMetadata2 sharingMetadata = SharingMetadata2.this;

        public MetadataStore(File file) {
            super(file, SharingMetadata2.this.heapMgr);
        }
        @Override
        protected void writeCustomMetadata(DataOutputStream out) throws IOException {
            super.writeCustomMetadata(out);
            out.writeInt(METADATA_VERSION);
        }

        @Override
        protected void readCustomMetadata(DataInputStream in) throws IOException {
            super.readCustomMetadata(in);
            int metadataVersion = in.readInt();
            if (metadataVersion != METADATA_VERSION) {
                throw new IllegalArgumentException("Metadata version mismatch " + metadataVersion + " != " + METADATA_VERSION); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        /**
         * Allocates a heap block of exactly the encoded size, copies the bytes into it, and
         * returns the block's address as the result of writeObject.
         */
        protected long persistStream(ByteArrayOutputStream stream) throws IOException {
            long where = heap.allocate(stream.size());
            stream.writeTo(heap.getOutputStream(where));
            return where;
        }

        /**
         * Record layout: flag word, item id, state id if shared, and parent id and name if there
         * is a parent. Files then add an optional line delimiter and a current-properties count
         * with its pairs; shared files also add stamp, hash, length, original delimiter, original
         * properties, hint hash, stored size, encoding, stored hash and a line-count property.
         * Shared symbolic links add hash and stored hash.
         */
        @Override
        protected long writeObject(Object chunk, int flags) throws IOException {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            // bit 1 of the flags marks a key entry
            if ((flags & 1) != 0) {
                String string = chunk.toString();
                out.writeUTF(string);
                return persistStream(stream);
            }
            FileItemInfo info = (FileItemInfo)chunk;
            IVersionableHandle versionableHandle = info.getVersionableHandle();
            // An item with a state id is stored as shared (IS_REMOTE); that decides whether the
            // state id and the original-content fields are written.
            boolean isSharedItem = versionableHandle.hasStateId();
            boolean hasParent = info.getParent() != null;
            int localFlags = 0;
            if (isSharedItem) {
                localFlags |= IS_REMOTE;
            }
            if (hasParent) {
                localFlags |= HAS_PARENT;
            }
            boolean hasLineDelimiter = false;
            boolean hasContentType = false;
            boolean hasPredecessorHintHash = false;
            boolean hasEncoding = false;
            boolean hasNumLineDelimiters = false;
            boolean hasLastCheckStamp = false;
            if (info.isFolder()) {
                localFlags |= IS_FOLDER;
            } else if (info.isFile()) {
                if (info.isContentChanged()) {
                    localFlags |= IS_CONTENT_CHANGED;
                }
                if (info.isOriginalExecutable()) {
                    localFlags |= IS_ORIGINAL_EXECUTABLE;
                }

                if (info.getLineDelimiter() != null) {
                    hasLineDelimiter = true;
                    localFlags |= HAS_LINE_DELIMITER;
                }
                if (info.getContentType() != null) {
                    hasContentType = true;
                    localFlags |= HAS_CURRENT_PROPERTIES;
                }
                if (isSharedItem) {
                    localFlags |= HAS_ORIGINAL_PROPERTIES;
                }
                if (info.isExecutable()) {
                    localFlags |= IS_EXECUTABLE;
                }
                if (info.getStoredPredecessorHintHash() != null) {
                    hasPredecessorHintHash = true;
                    localFlags |= HAS_PREDECESSOR_HINT_HASH;
                }
                if (info.getStoredEncoding() != null) {
                    hasEncoding = true;
                    localFlags |= HAS_ORIGINAL_ENCODING;
                }
                // No flag bit marks the stored line count; instead the property count written for
                // it later is 1 or 0.
                if (info.getStoredNumLineDelimiters() != -1L) {
                    hasNumLineDelimiters = true;
                }
                if (info.getLastContentChangeCheckStamp() != -1L) {
                    hasLastCheckStamp = true;
                    localFlags |= HAS_LAST_CONTENT_CHANGE_CHECK_STAMP;
                }
            } else {
                // Anything that is neither a folder nor a file is recorded as a symbolic link.
                localFlags |= IS_SYMBOLIC_LINK;
                if (info.isContentChanged()) {
                    localFlags |= IS_CONTENT_CHANGED;
                }
            }

            if (info.isLoadedWithAnotherName()) {
                localFlags |= IS_LOADED_WITH_ANOTHER_NAME;
            }

            // writeShort keeps the low 16 bits; the highest bit used here, IS_SYMBOLIC_LINK, is
            // 8192.
            out.writeShort(localFlags);
            IVersionableHandle root = info.getVersionableHandle();
            out.writeUTF(root.getItemId().getUuidValue());
            if (isSharedItem) {
                out.writeUTF(root.getStateId().getUuidValue());
            }
            if (hasParent) {
                IFolderHandle parent = info.getParent();
                out.writeUTF(parent.getItemId().getUuidValue());
                out.writeUTF(info.getName());
            }
            if (info.isFile()) {
                if (hasLineDelimiter) {
                    out.writeInt(info.getLineDelimiter().dbValue());
                }
                if (hasContentType) {
                    // current properties encoded as key/value pairs
                    out.writeInt(1);
                    out.writeUTF("contentType"); //$NON-NLS-1$
                    out.writeUTF(info.getContentType());
                } else {
                    // A zero count is written when there is no content type. readObject reads the
                    // count for every file, so reader and writer agree on this path.
                    out.writeInt(0);
                }
                if (isSharedItem) {
                    if (hasLastCheckStamp) {
                        out.writeLong(info.getLastContentChangeCheckStamp());
                    }

                    // The hash, original delimiter and stored hash are dereferenced without null
                    // checks, so a shared file's info must carry all three.
                    out.writeUTF(info.getHash().toString());
                    out.writeLong(info.getContentLength());
                    out.writeInt(info.getOriginalLineDelimiter().dbValue());

                    // original properties encoded as key/value pairs
                    out.writeInt(1);
                    out.writeUTF("contentType"); //$NON-NLS-1$
                    out.writeUTF(info.getOriginalContentType());

                    if (hasPredecessorHintHash) {
                        out.writeUTF(info.getStoredPredecessorHintHash().toString());
                    }
                    out.writeLong(info.getStoredSize());
                    if (hasEncoding) {
                        out.writeUTF(info.getStoredEncoding());
                    }

                    out.writeUTF(info.getStoredHash().toString());
                    if (hasNumLineDelimiters) {
                        // stored line delimiter count encoded as a key/value pair
                        out.writeInt(1);
                        out.writeUTF("numLineDelim"); //$NON-NLS-1$
                        out.writeUTF(Long.toString(info.getStoredNumLineDelimiters()));
                    } else {
                        out.writeInt(0);
                    }
                }
            } else if (info.isFolder() || !isSharedItem) {
                // nothing more to write for folders and unshared symbolic links
            } else {
                // symbolic link
                out.writeUTF(info.getHash().toString());
                out.writeUTF(info.getStoredHash().toString());
            }
            return persistStream(stream);
        }

        /**
         * Mirrors writeObject field by field. The type test (symbolic link first, then folder,
         * else file) picks which handle is built and which fields are read, and every field not
         * read keeps -1, null or false.
         */
        protected Object readObject(InputStream inStream, int flags) throws IOException, ClassNotFoundException {
            DataInputStream in = new DataInputStream(inStream);
            if ((flags & 1) != 0) {
                // its the key, we're generating a string wrapper here
                return new StringWrapper(in.readUTF(), sharingMetadata.isCaseSensitive);
            }
            // The short is sign-extended to an int, but no bit used by this store reaches bit 15,
            // so the masks below read correctly.
            int localFlags = in.readShort();
            boolean isRemote = (localFlags & IS_REMOTE) != 0;

            UUID itemId = UUID.valueOf(in.readUTF());
            UUID stateId = null;
            if (isRemote) {
                stateId = UUID.valueOf(in.readUTF());
            }

            IFolderHandle parent = null;
            String parentName = null;
            if ((localFlags & HAS_PARENT) != 0) {
                UUID parentItemId = UUID.valueOf(in.readUTF());
                parent = (IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(parentItemId, null);
                parentName = in.readUTF();
            }

            boolean isLoadedWithAnotherName = (localFlags & IS_LOADED_WITH_ANOTHER_NAME) != 0;

            ContentHash hash; // shared item
            long contentLength; // shared item
            FileLineDelimiter originalLineDelimiter; // shared item
            String originalContentType; // shared item
            boolean isContentChanged;
            boolean isOriginalExecutable;
            FileLineDelimiter lineDelimiter = null; // current item
            String contentType = null; // current item
            ContentHash predecessorHintHash = null; // shared item
            long oSize = -1; // shared item
            String oEncoding = null; // shared item
            ContentHash oHash = null; // shared item
            long oNumLineDelimiters = -1; // shared item
            boolean isExecutable = false; // shared item
            long lastContentChangeCheckStamp = -1L; // shared item
            IVersionableHandle handle = null;

            // Symbolic links carry no file properties, so only the two hashes are read and only
            // for shared links.
            if ((localFlags & IS_SYMBOLIC_LINK) != 0) {
                handle = (ISymbolicLinkHandle)ISymbolicLink.ITEM_TYPE.createItemHandle(
                        itemId, stateId);
                isContentChanged = (localFlags & IS_CONTENT_CHANGED) != 0;
                isOriginalExecutable = false;
                if (isRemote) {
                    hash = ContentHash.valueOf(in.readUTF());
                    oHash = ContentHash.valueOf(in.readUTF());
                    lastContentChangeCheckStamp = -1L;
                    lineDelimiter = null;
                    contentType = null;
                    contentLength = -1L;
                    originalLineDelimiter = null;
                    originalContentType = null;
                    predecessorHintHash = null;
                    oSize = -1L;
                    oEncoding = null;
                    oNumLineDelimiters = -1L;
                    isExecutable = false;
                } else {
                    hash = null;
                    isContentChanged = false;
                    lastContentChangeCheckStamp = -1L;
                    lineDelimiter = null;
                    contentType = null;
                    contentLength = -1L;
                    originalLineDelimiter = null;
                    originalContentType = null;
                    predecessorHintHash = null;
                    oSize = -1L;
                    oEncoding = null;
                    oHash = null;
                    oNumLineDelimiters = -1L;
                    isExecutable = false;
                }
            } else if ((localFlags & IS_FOLDER) != 0) {
                handle = (IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(
                        itemId, stateId);
                isContentChanged = false;
                isOriginalExecutable = false;
                hash = null;
                lastContentChangeCheckStamp = -1L;
                lineDelimiter = null;
                contentType = null;
                contentLength = -1L;
                originalLineDelimiter = null;
                originalContentType = null;
                predecessorHintHash = null;
                oSize = -1L;
                oEncoding = null;
                oHash = null;
                oNumLineDelimiters = -1L;
                isExecutable = false;
            } else {
                handle = (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(
                        itemId, stateId);
                isContentChanged = (localFlags & IS_CONTENT_CHANGED) != 0;
                isOriginalExecutable = (localFlags & IS_ORIGINAL_EXECUTABLE) != 0;
                isExecutable = (localFlags & IS_EXECUTABLE) != 0;
                if ((localFlags & HAS_LINE_DELIMITER) != 0) {
                    lineDelimiter = FileLineDelimiter.getLineDelimiter(in.readInt());
                } else {
                    lineDelimiter = null;
                }
                contentType = null;
                // The writer stores this property count for every file, zero when there is no
                // content type, so it is read whether or not HAS_CURRENT_PROPERTIES is set.
                {
                    // read property count
                    int propertyCount = in.readInt();
                    for (int i = 0; i < propertyCount; ++i) {
                        String key = in.readUTF();
                        String value = in.readUTF();
                        if (key.equals("contentType")) { //$NON-NLS-1$
                            contentType = value;
                        }
                    }
                }
                if (isRemote) {
                    if ((localFlags & HAS_LAST_CONTENT_CHANGE_CHECK_STAMP) != 0) {
                        lastContentChangeCheckStamp = in.readLong();
                    } else {
                        lastContentChangeCheckStamp = -1L;
                    }
                    hash = ContentHash.valueOf(in.readUTF());
                    contentLength = in.readLong();
                    originalLineDelimiter = FileLineDelimiter.getLineDelimiter(in.readInt());
                    originalContentType = null;
                    // The writer sets HAS_ORIGINAL_PROPERTIES for every shared file, so this block
                    // runs for every shared record it wrote.
                    if ((localFlags & HAS_ORIGINAL_PROPERTIES) != 0) {
                        // read property count
                        int propertyCount = in.readInt();
                        for (int i = 0; i < propertyCount; ++i) {
                            String key = in.readUTF();
                            String value = in.readUTF();
                            if (key.equals("contentType")) { //$NON-NLS-1$
                                originalContentType = value;
                            }
                        }
                    }
                    if ((localFlags & HAS_PREDECESSOR_HINT_HASH) != 0) {
                        predecessorHintHash = ContentHash.valueOf(in.readUTF());
                    } else {
                        predecessorHintHash = null;
                    }
                    oSize = in.readLong();
                    if ((localFlags & HAS_ORIGINAL_ENCODING) != 0) {
                        oEncoding = in.readUTF();
                    } else {
                        oEncoding = null;
                    }
                    oHash = ContentHash.valueOf(in.readUTF());
                    oNumLineDelimiters = -1L;
                    // The line-count property count is always present for shared files: 1 with a
                    // numLineDelim pair, or 0.
                    int propertyCount = in.readInt();
                    for (int i = 0; i < propertyCount; ++i) {
                        String key = in.readUTF();
                        String value = in.readUTF();
                        if (key.equals("numLineDelim")) { //$NON-NLS-1$
                            oNumLineDelimiters = Long.parseLong(value);
                        }
                    }
                } else {
                    hash = null;
                    lastContentChangeCheckStamp = -1L;
                    contentLength = -1L;
                    originalLineDelimiter = null;
                    originalContentType = null;
                    predecessorHintHash = null;
                    oSize = -1L;
                    oEncoding = null;
                    oHash = null;
                    oNumLineDelimiters = -1L;
                }
            }

            // Folders and symbolic links use the same constructor, with the fields they do not use
            // at their defaults.
            return new FileItemInfo(
                    handle, isContentChanged, lastContentChangeCheckStamp, parent,
                    parentName, isLoadedWithAnotherName, hash, contentLength,
                    originalLineDelimiter, lineDelimiter, originalContentType,
                    contentType, predecessorHintHash, oSize, oEncoding, oHash,
                    oNumLineDelimiters, isExecutable, isOriginalExecutable);
        }
    }

	/**
	 * Encodes one remote item's row: a map from connection and component pair to
	 * InverseFileItemInfo. Each pair's record has its own flag word and, compared with
	 * MetadataStore, adds local name, local parent and, for folders, the remote children.
	 */
	class InverseMetadataStore extends Store {

		private static final int METADATA_VERSION = 1;

		/**
		 * Some bits share a value. IS_SYMBOLIC_LINK is tested only in the extended word, so it
		 * does not clash with IS_CONTENT_CHANGED in the main word. IS_FLAGS_EXTENDED and
		 * HAS_LINE_DELIMITER share bit 5 and are told apart by IS_FOLDER, since a line delimiter
		 * is only written for files.
		 */
		private static final int IS_FOLDER = 1<<0;
		private static final int IS_SYMBOLIC_LINK = 1<<1;
		private static final int IS_CONTENT_CHANGED = 1<<1;
		private static final int HAS_PARENT = 1<<2;
		private static final int IS_REMOTE = 1<<3;
		private static final int IS_ORIGINAL_EXECUTABLE = 1<<4;
		private static final int HAS_LINE_DELIMITER = 1<<5;
		private static final int IS_FLAGS_EXTENDED = 1<<5;
		private static final int HAS_CURRENT_PROPERTIES = 1<<6;
		private static final int IS_EXECUTABLE = 1<<7;
		private static final int HAS_PREDECESSOR_HINT_HASH = 1<<8;
		private static final int HAS_ORIGINAL_ENCODING = 1<<9;
		private static final int HAS_ORIGINAL_PROPERTIES = 1<<10;
		private static final int HAS_LAST_CONTENT_CHANGE_CHECK_STAMP = 1<<11;
		private static final int HAS_LOCAL_PARENT = 1<<12;
		private static final int HAS_REMOTE_CHILDREN = 1<<13;
		private static final int HAS_LOCAL_NAME = 1<<14;
		/**
		 * Bit 15 does not fit a positive short, so readShort returns a negative value when it is
		 * set; the sign-extended int still has bit 15 set, so the mask tests stay correct.
		 */
		private static final int IS_LOADED_WITH_ALTERNATIVE_NAME = 1<<15;
		final SharingMetadata2 sharingMetadata = SharingMetadata2.this;

		public InverseMetadataStore(File file) {
			super(file, SharingMetadata2.this.heapMgr);
		}

		@Override
		protected void writeCustomMetadata(DataOutputStream writer) throws IOException {
			super.writeCustomMetadata(writer);
			writer.writeInt(METADATA_VERSION);
		}

		@Override
		protected void readCustomMetadata(DataInputStream reader) throws IOException {
			super.readCustomMetadata(reader);

			int version = reader.readInt();
			if (version != METADATA_VERSION) {
				throw new IllegalArgumentException("Metadata version mismatch " + version + " != " + METADATA_VERSION);
			}
		}

		protected long persistStream(ByteArrayOutputStream stream) throws IOException {
			long address = heap.allocate(stream.size());
			stream.writeTo(heap.getOutputStream(address));
			return address;
		}

		@Override
		protected long writeObject(Object object, int actualType) throws IOException {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(stream);

			/* entries of this type hold a single string */
			if ((actualType & 1) != 0) {
				// Key entries are item id strings, written as a single UTF string.
				String version = (String)object;
				writer.writeUTF(version);
				return persistStream(stream);
			}

			Map<ISharingMetadata.IConnectionComponent, InverseFileItemInfo> map = (Map<ISharingMetadata.IConnectionComponent, InverseFileItemInfo>)object;

			// Row layout: entry count, then for each entry the connection's item type name and
			// namespace, the connection id, the component id and the record. The type name and
			// namespace let readObject rebuild a handle of the connection's own type.
			writer.writeInt(map.size());

			for (Map.Entry<ISharingMetadata.IConnectionComponent, InverseFileItemInfo> entry : map.entrySet()) {
				ISharingMetadata.IConnectionComponent key = entry.getKey();
				InverseFileItemInfo fii = entry.getValue();

				writer.writeUTF(key.getConnection().getItemType().getName());
				writer.writeUTF(key.getConnection().getItemType().getNamespaceURI());
				writer.writeUTF(key.getConnection().getItemId().getUuidValue());
				writer.writeUTF(key.getComponent().getItemId().getUuidValue());

				boolean isLoadedWithAnotherName = fii.isLoadedWithAnotherName();
				boolean newStateHandle = fii.getVersionableHandle().hasStateId();
				int flags = 0;
				if (newStateHandle) {
					flags |= IS_REMOTE;
				}

				int extendedFlags = 0;

				if (fii.getParent() != null) {
					flags |= HAS_PARENT;
				}

				if (fii.getLocalName() != null) {
					flags |= HAS_LOCAL_NAME;
				}

				if (fii.getLocalParent() != null) {
					flags |= HAS_LOCAL_PARENT;
				}

				if (isLoadedWithAnotherName) {
					flags |= IS_LOADED_WITH_ALTERNATIVE_NAME;
				}

				boolean hasLastContentChangeCheckStamp = false;
				boolean hasCurrentProperties = false; 
				boolean hasPredecessorHintHash = false;
				boolean hasOriginalEncoding = false;
				boolean hasOriginalProperties = false;
				boolean hasLineDelimiter = false;
				boolean hasRemoteChildren = false;
				if (fii.isFolder()) {
					flags |= IS_FOLDER;
					if (!fii.getRemoteChildren().isEmpty()) {
						flags |= HAS_REMOTE_CHILDREN;
						hasRemoteChildren = true;
					}			
				} else if (!fii.isFile()) {
					/* symbolic links are stored as folders with extended flags */
					flags |= IS_FOLDER | IS_FLAGS_EXTENDED;
					// A symbolic link sets IS_FOLDER and IS_FLAGS_EXTENDED in the main word and
					// IS_SYMBOLIC_LINK in the extended word, which is written right after the main
					// word.
					extendedFlags |= IS_SYMBOLIC_LINK;
					if (fii.isContentChanged()) {
						flags |= IS_CONTENT_CHANGED;
					}
				} else {
					if (fii.isContentChanged()) {
						flags |= IS_CONTENT_CHANGED;
					}

					if (fii.isOriginalExecutable()) {
						flags |= IS_ORIGINAL_EXECUTABLE;
					}

					if (fii.getLineDelimiter() != null) {
						flags |= HAS_LINE_DELIMITER;
						hasLineDelimiter = true;
					}

					if (fii.getContentType() != null) {
						flags |= HAS_CURRENT_PROPERTIES;
						hasCurrentProperties = true;
					}
					if (newStateHandle) {
						flags |= HAS_ORIGINAL_PROPERTIES;
					}
					if (fii.isExecutable()) {
						flags |= IS_EXECUTABLE;
					}
					if (fii.getStoredPredecessorHintHash() != null) {
						flags |= HAS_PREDECESSOR_HINT_HASH;
						hasPredecessorHintHash = true;
					}
					if (fii.getStoredEncoding() != null) {
						flags |= HAS_ORIGINAL_ENCODING;
						hasOriginalEncoding = true;
					}
					// HAS_ORIGINAL_PROPERTIES is already set for any shared file;
					// hasOriginalProperties tracks only whether the line-count property is written
					// below.
					if (fii.getStoredNumLineDelimiters() != -1) {
						flags |= HAS_ORIGINAL_PROPERTIES;
						hasOriginalProperties = true;
					}
					if (fii.getLastContentChangeCheckStamp() != -1) {
						flags |= HAS_LAST_CONTENT_CHANGE_CHECK_STAMP;
						hasLastContentChangeCheckStamp = true;
					}
				}

				writer.writeShort(flags);
				// The extended word follows only when both bits are set, the same test the reader
				// makes before reading it.
				if ((flags & IS_FOLDER) != 0 && (flags & IS_FLAGS_EXTENDED) != 0) {
					writer.writeShort(extendedFlags);
				}

				IVersionableHandle remoteHandle = fii.getVersionableHandle();
				writer.writeUTF(remoteHandle.getItemId().getUuidValue());
				if (newStateHandle) {
					writer.writeUTF(remoteHandle.getStateId().getUuidValue());
				}
				if (fii.getParent() != null) {
					writer.writeUTF(fii.getParent().getItemId().getUuidValue());
					writer.writeUTF(fii.getName());
				}

				if (fii.getLocalName() != null) {
					writer.writeUTF(fii.getLocalName());
				}

				if (fii.getLocalParent() != null) {
					writer.writeUTF(fii.getLocalParent().getItemId().getUuidValue());
				}

				if (fii.isFolder()) {
					/* folders, including remote children information */
					if (hasRemoteChildren) {
						// Children go out in groups of up to 8: a byte whose bits mark folders (1)
						// and others (0), with the first child in the highest used bit, then each
						// child's name and item id. For example folder, file, folder give byte
						// 0b101 = 5 followed by three name/id pairs; 10 children make a group of 8
						// and a group of 2.
						writer.writeInt(fii.getRemoteChildren().size());
						Iterator<Map.Entry<String, IVersionableHandle>> remoteChildren = fii.getRemoteChildren().entrySet().iterator();
						// Both iterators walk the same map in the same order: remoteVal fills a
						// group's bitmask, then remoteChildren writes that group's names and ids.
						Iterator<IVersionableHandle> remoteVal = fii.getRemoteChildren().values().iterator();

						while (remoteVal.hasNext()) {
							int bitmask = 0;
							int i = 8;
							while (i != 0 && remoteVal.hasNext()) {
								bitmask = bitmask << 1 | ((remoteVal.next() instanceof IFolderHandle) ? 0x1 : 0x0);
								--i;
							}
							writer.writeByte(bitmask);

							i = 8 - i; /* same 8 entries as for the bitmask */
							while (i != 0) {
								Map.Entry<String, IVersionableHandle> remoteChild = remoteChildren.next();
								String localName = remoteChild.getKey();
								IVersionableHandle remoteChildHandle = remoteChild.getValue();

								writer.writeUTF(localName);
								writer.writeUTF(remoteChildHandle.getItemId().getUuidValue());
								--i;
							}
						}
					}
				} else if (fii.isFile()) {
					if (hasLineDelimiter) {
						writer.writeInt(fii.getLineDelimiter().dbValue());
					}

					// Unlike MetadataStore, no count is written when there is no content type;
					// readObject reads the count only when HAS_CURRENT_PROPERTIES is set.
					if (hasCurrentProperties) {
						writer.writeInt(1);
						writer.writeUTF("contentType");
						writer.writeUTF(fii.getContentType());
					}

					if (newStateHandle) {
						if (hasLastContentChangeCheckStamp) {
							writer.writeLong(fii.getLastContentChangeCheckStamp());
						}

						writer.writeUTF(fii.getHash().toString());
						writer.writeLong(fii.getContentLength());
						writer.writeInt(fii.getOriginalLineDelimiter().dbValue());


						/* original content type */
						writer.writeInt(1);
						writer.writeUTF("contentType");
						writer.writeUTF(fii.getOriginalContentType());

						/* stored properties */
						if (hasPredecessorHintHash) {
							writer.writeUTF(fii.getStoredPredecessorHintHash().toString());
						}
						writer.writeLong(fii.getStoredSize());
						if (hasOriginalEncoding) {
							writer.writeUTF(fii.getStoredEncoding());
						}
						writer.writeUTF(fii.getStoredHash().toString());

						/* stored number of line delimiters */
						if (hasOriginalProperties) {
							writer.writeInt(1);
							writer.writeUTF("numLineDelim");
							writer.writeUTF(Long.toString(fii.getStoredNumLineDelimiters()));
						} else {
							writer.writeInt(0);
						}
					}
				} else if (newStateHandle) {
					/* symbolic links */
					writer.writeUTF(fii.getHash().toString());
					writer.writeUTF(fii.getStoredHash().toString());
				}
			}

			return persistStream(stream);
		}

		protected Object readObject(InputStream input, int actualType) throws IOException, ClassNotFoundException {
			// Rebuilds the row as an unmodifiable LinkedHashMap in written order, which is why
			// setFileItemInfo copies a row before changing it.
			DataInputStream reader = new DataInputStream(input);

			/* entries of this type hold a single string */
			if ((actualType & 1) != 0) {
				String version = reader.readUTF();
				return version;
			}
			int count = reader.readInt();
			// A capacity of count/0.75 avoids rehashing while the row is filled.
			Map<ISharingMetadata.IConnectionComponent, InverseFileItemInfo> map = new LinkedHashMap<ISharingMetadata.IConnectionComponent, InverseFileItemInfo>((int)(count / .75f));

			while (count != 0) {
				String connectionItemType = reader.readUTF();
				String connectionNS = reader.readUTF();

				// The connection handle's type is looked up in the item type registry by the
				// stored name and namespace; components always use IComponent's type.
				IContextHandle connection = (IContextHandle)IItemType.IRegistry.INSTANCE.getItemType(connectionItemType, connectionNS).createItemHandle(UUID.valueOf(reader.readUTF()), null);
				IComponentHandle component = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(reader.readUTF()), null);
				ISharingMetadata.IConnectionComponent key = new ConnectionComponent(connection, component);

				short flags = reader.readShort();
				short extendedFlags;
				if ((flags & IS_FOLDER) != 0 && (flags & IS_FLAGS_EXTENDED) != 0) {
					extendedFlags = reader.readShort();
				} else {
					extendedFlags = 0x0;
				}

				boolean newStateHandle = (flags & IS_REMOTE) != 0;
				IVersionableHandle versionableHandle = null;
				String itemIdUUID = reader.readUTF();
				UUID itemStateUUID = newStateHandle ? UUID.valueOf(reader.readUTF()) : null;

				IFolderHandle parent = null;
				String remoteName = null;

				if ((flags & HAS_PARENT) != 0) {
					UUID parentFolderUUID = UUID.valueOf(reader.readUTF());
					parent = (IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(parentFolderUUID, null);
					remoteName = reader.readUTF();  /* remote name */
				}

				String name = null; /* the local name of an inverse entry */
				if ((flags & HAS_LOCAL_NAME) != 0) {
					name = reader.readUTF();
				}

				IFolderHandle localParent = null; 
				if ((flags & HAS_LOCAL_PARENT) != 0) {
					UUID localParentUUID = UUID.valueOf(reader.readUTF());
					localParent = (IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(localParentUUID, null);
				}

				boolean loadedWithAlternateName = (flags & IS_LOADED_WITH_ALTERNATIVE_NAME) != 0;

				boolean contentChanged = false;
				boolean hasOriginalProperties = (flags & HAS_ORIGINAL_PROPERTIES) != 0;
				boolean hasOriginalEncoding = (flags & HAS_ORIGINAL_ENCODING) != 0;
				boolean hasPredecessorHintHash = (flags & HAS_PREDECESSOR_HINT_HASH) != 0;
				boolean hasLastContentChangeCheckStamp = (flags & HAS_LAST_CONTENT_CHANGE_CHECK_STAMP) != 0; 

				ContentHash original_hash = null;
				long original_size = -1;
				long original_lastContentChangeCheckStamp = -1;
				FileLineDelimiter delimiter = null;
				String contentType = null;
				boolean isExecutable = false;
				boolean isOriginalExecutable = false;
				FileLineDelimiter storedDelimiter = null;
				String storedContentType = null;
				String storedEncoding = null;
				ContentHash storedHash = null;
				ContentHash storedPredecessorHintHash = null;
				long storedSize = -1;
				long storedNumLineDelimiters = -1;

				Map<String, IVersionableHandle> remoteChildren;

				if ( (extendedFlags & IS_SYMBOLIC_LINK) != 0) {
					/* a symbolic node */
					versionableHandle = (ISymbolicLinkHandle)ISymbolicLink.ITEM_TYPE.createItemHandle(UUID.valueOf(itemIdUUID), itemStateUUID);
					// The symbolic-link test comes first because such records also carry IS_FOLDER
					// in the main word.
					contentChanged = (flags & IS_CONTENT_CHANGED) != 0;
					remoteChildren = Collections.emptyMap();

					if (newStateHandle) {
						original_hash = ContentHash.valueOf(reader.readUTF());
						storedHash = ContentHash.valueOf(reader.readUTF());
					}
				} else if ((flags & IS_FOLDER) != 0 && (flags & HAS_LINE_DELIMITER) == 0 || (extendedFlags & IS_FOLDER) != 0) {
					/* a folder node */
					versionableHandle = (IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(UUID.valueOf(itemIdUUID), itemStateUUID);
					// A folder is a record with IS_FOLDER set and bit 5 clear, so a symbolic link,
					// which has bit 5 set as IS_FLAGS_EXTENDED, never reaches this branch.
					contentChanged = false;
					if ((flags & HAS_REMOTE_CHILDREN) != 0) {
						int size = reader.readInt();
						Map<String, IVersionableHandle> tmp = new LinkedHashMap<String, IVersionableHandle>((int)(size / 0.75));

						while (size != 0) {
							// Group size is min(remaining, 8), and the first child's bit is 1 <<
							// (size - 1), matching the writer's left shifts. For example, 3
							// remaining children with byte 5 test bits 4, 2 and 1 and read folder,
							// file, folder.
							int bitmask = reader.readUnsignedByte();
							int i = Math.min(size - 1, 7);
							int j = 1 << i;
							while (j != 0) {
								String local = reader.readUTF();
								// Child handles carry only item ids; any child not marked as a
								// folder is rebuilt as a file handle.
								IVersionableHandle remote = (bitmask & j) != 0 ? (IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(UUID.valueOf(reader.readUTF()), null) : (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(reader.readUTF()), null);

								tmp.put(local, remote);

								j >>=1;
								--size;
							}
						}
						remoteChildren = Collections.unmodifiableMap(tmp);
					} else {
						remoteChildren = Collections.emptyMap();
					}
				} else {
					/* a file node */
					versionableHandle = (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(itemIdUUID), itemStateUUID);
					contentChanged = (flags & IS_CONTENT_CHANGED) != 0;
					isExecutable = (flags & IS_EXECUTABLE) != 0;
					isOriginalExecutable = (flags & IS_ORIGINAL_EXECUTABLE) != 0;

					if ((flags & HAS_LINE_DELIMITER) != 0) {
						delimiter = FileLineDelimiter.getLineDelimiter(reader.readInt());
					}

					if ((flags & HAS_CURRENT_PROPERTIES) != 0) {
						int properties = reader.readInt();
						while (properties != 0) {
							String propertyId = reader.readUTF();
							String propertyValue = reader.readUTF();
							if (propertyId.equals("contentType")) {
								contentType = propertyValue;
							}
							--properties;
						}
					}					

					remoteChildren = Collections.emptyMap();
					// For shared files, fields follow in the writer's order; the original content
					// type count is read only under HAS_ORIGINAL_PROPERTIES, which the writer sets
					// for every shared file.
					if (newStateHandle) {	
						if (hasLastContentChangeCheckStamp) {
							original_lastContentChangeCheckStamp = reader.readLong();
						} 

						original_hash = ContentHash.valueOf(reader.readUTF());
						original_size = reader.readLong();
						storedDelimiter = FileLineDelimiter.getLineDelimiter(reader.readInt());

						/* original content type */
						if (hasOriginalProperties) {
							int properties = reader.readInt();
							while (properties != 0) {
								String propertyId = reader.readUTF();
								String propertyValue = reader.readUTF();
								if (propertyId.equals("contentType")) {
									storedContentType = propertyValue;
								}
								--properties;
							}
						}

						/* predecessor/original properties */
						if (hasPredecessorHintHash) {
							storedPredecessorHintHash = ContentHash.valueOf(reader.readUTF());
						}
						storedSize = reader.readLong();

						if (hasOriginalEncoding) {
							storedEncoding = reader.readUTF();
						}
						storedHash = ContentHash.valueOf(reader.readUTF());

						/* stored number of line delimiters */
						int properties = reader.readInt();
						// The line-count property count is always present for shared files, either
						// 0 or 1.
						while (properties != 0) {
							String propertyId = reader.readUTF();
							String propertyValue = reader.readUTF();
							if (propertyId.equals("numLineDelim")) {
								storedNumLineDelimiters = Long.parseLong(propertyValue);
							}
							--properties;
						}
					}
				}
				// remoteName comes from the slot the writer fills with getName(), which
				// getRemotePath uses as the path segment, and name comes from the getLocalName()
				// slot.
				map.put(key, new InverseFileItemInfo(versionableHandle, contentChanged, original_lastContentChangeCheckStamp, parent, remoteName, loadedWithAlternateName, remoteChildren, localParent, name, original_hash, original_size, storedDelimiter, delimiter, storedContentType, contentType, storedPredecessorHintHash, storedSize, storedEncoding, storedHash, storedNumLineDelimiters, isExecutable, isOriginalExecutable));
				--count;
			}
			return Collections.unmodifiableMap(map);
		}
	}
}
