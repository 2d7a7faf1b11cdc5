/*
 * Keeps a persistent, per component and workspace set of the items whose inverse info differs from
 * the remote state, and turns that set into a list of classified local changes on request.
 * handleFileItemInfoSet is called with the old and new info of an item; it adds the item's ID and
 * type to the set when the item becomes changed and removes it when the item becomes unchanged.
 * getLocalChanges walks the set, sorts each entry into add, delete, move or content/flag change,
 * rebuilds its paths and drops ignored ones. Each set lives in its own disk file, opened through a
 * shared map manager and heap manager. close shuts every open map.
 */
package com.ibm.team.filesystem.client.internal.core;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.DiskBackedMapManager;
import com.ibm.team.filesystem.client.internal.ICorruptible;
import com.ibm.team.filesystem.client.internal.IMetadataChangeTracker;
import com.ibm.team.filesystem.client.internal.ISharingMetadata;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.LockableMap;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.PersistentHeapManager;
import com.ibm.team.filesystem.client.internal.ReadWriteLock;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Store;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeTracker;
import com.ibm.team.filesystem.client.internal.utils.PersistentBusyFlag;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.internal.repository.rcp.dbhm.DBHMException;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.gc.LinkUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * This component keeps persistent track of which inverse entries have changed, making them quickly 
 * discoverable at the expense of tight monitoring of the inverse entry database.
 */
public class MetadataChangeTracker implements IMetadataChangeTracker {
	
	/**
	 * Source of inverse infos and share-root paths, and the object marked corrupt when a map or
	 * lookup fails.
	 */
	private final ISharingMetadata metadata;
	/**
	 * Directory under which every change-map file is created.
	 */
	private final IPath metadataRoot;
	
	/**
	 * Heap shared by every ChangedDescriptorsStore this tracker opens.
	 */
	private final PersistentHeapManager heapMgr;
	/**
	 * Opens, caches and releases the change maps, guarded by the global read/write lock passed to
	 * the constructor.
	 */
	private final ChangeDiskBackedMapManager mapMgr;

	/**
	 * A map file is named prefix + component UUID + "_" + workspace UUID + suffix, giving one file
	 * per component and workspace pair.
	 */
	private final static String SCM_CHANGED_INFOS_PREFIX = ".changedinfos"; //$NON-NLS-1$
	private final static String SCM_CHANGED_INFOS_SUFFIX = ".dat"; //$NON-NLS-1$
	
	/**
	 * Disk store for one change map: keys (item UUIDs) go on the persistent heap as UTF strings,
	 * while values (item types) are packed into the offset number itself and use no heap space.
	 */
	protected static class ChangedDescriptorsStore extends Store<UUID, IItemType> {
		/**
		 * Written after the superclass metadata; a file holding any other number is rejected on
		 * read with IllegalArgumentException.
		 */
		private static final int METADATA_VERSION = 0;

		@SuppressWarnings("synthetic-access")
		public ChangedDescriptorsStore(File file, PersistentHeapManager mgr) {
			super(file, mgr);
		}

		@SuppressWarnings("synthetic-access")
		@Override
    protected void writeCustomMetadata(DataOutputStream out) throws IOException {
			super.writeCustomMetadata(out);
			out.writeInt(METADATA_VERSION);
		}

		@SuppressWarnings("synthetic-access")
		@Override
    protected void readCustomMetadata(DataInputStream in) throws IOException {
			super.readCustomMetadata(in);
			int v = in.readInt();
			if (v != METADATA_VERSION)
				throw new IllegalArgumentException("Metadata version mismatch " + v + " != " + METADATA_VERSION); //$NON-NLS-1$ //$NON-NLS-2$
		}

		/**
		 * Allocates exactly as many heap bytes as the buffer holds, copies the buffer there and
		 * returns the offset that later identifies the key.
		 */
		private long persistStream(ByteArrayOutputStream out) throws IOException {
			long offset = heap.allocate(out.size());
			out.writeTo(heap.getOutputStream(offset));
			return offset;
		}

		/**
		 * Bit 1 of flags marks a key. A value becomes a fixed offset instead: folder type gives 1,
		 * symbolic link type gives 2, any other type gives 0. For example a folder entry costs
		 * only the heap bytes of its UUID key.
		 */
		@Override
		protected long writeObject(Object o, int flags) throws IOException {
			// Store either the UUID or one of the item types
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			if ((flags & 1) != 0) {
				// The key is a UUID: for now we just serialize that UUID
				UUID id = (UUID) o;
				dos.writeUTF(id.getUuidValue());
				return persistStream(out);
			} else if (o == IFolder.ITEM_TYPE) {
				return 1;
			} else if (o == ISymbolicLink.ITEM_TYPE) {
				return 2;
			} else {
				return 0;
			}
		}
		
		/**
		 * Only keys were allocated on the heap, so only keys are freed; value offsets 0, 1 and 2
		 * are codes, not allocations.
		 */
		@Override
		protected void freeObject(long offset, int flags) throws IOException {
			if ((flags & 1) != 0) {
				super.freeObject(offset, flags);
			}
		}

		/**
		 * Reverses writeObject's value code: 1 is a folder, 2 a symbolic link, and any other
		 * offset, including 0, is read as a file item.
		 */
		@Override
		protected Object readObject(long offset, int flags) throws IOException,	ClassNotFoundException {
			// Read either the key or the value
			if ((flags & 1) != 0) {
				return super.readObject(offset, flags);
			} else {
				if (offset == 1) {
					return IFolder.ITEM_TYPE;
				}
				if (offset == 2) {
					return ISymbolicLink.ITEM_TYPE;
				}
				return IFileItem.ITEM_TYPE;
			}
		}

		@Override
		protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
			// Reads back the single UTF string written by writeObject for a key and parses it as a
			// UUID.
			DataInputStream dis = new DataInputStream(in);
			return UUID.valueOf(dis.readUTF());
		}
	}

	/**
	 * info map is a LockableMap mapping a DLiB UUID to a DLiB Type
	 */
	protected class ChangeMap extends LockableMap<UUID, IItemType> {
		
		/**
		 * The map's file sits under metadataRoot at the relative path that also names the map.
		 */
		public ChangeMap(IPath path) {
			super(path, metadataRoot.append(path).toFile());
		}
		
		@SuppressWarnings("synthetic-access")
    @Override
		protected void initEntries() {
			// A corrupt store file marks the whole metadata corrupt before the error is rethrown
			// to the caller.
			try {
				entries = new ChangedDescriptorsStore(metadataRoot.append(getPath()).toFile(), heapMgr);
			} catch (DBHMException e) {
				metadata.setCorrupt(true, e.getMessage(), e);
				throw e;
			}
		}
	}
	
	/**
	 * Map manager that builds a ChangeMap for each requested path; realPath is not used, the file
	 * location comes from the path alone.
	 */
	protected class ChangeDiskBackedMapManager extends DiskBackedMapManager<UUID,IItemType> {
		
		public ChangeDiskBackedMapManager(ReadWriteLock lock, PersistentBusyFlag flag, ICorruptible corruptible) {
			super(lock, flag, corruptible);
		}

		@Override
		protected LockableMap<UUID, IItemType> getLockableMap(IPath path, IPath realPath) {
			return new ChangeMap(path);
		}
	}
	
	/**
	 * The shared metadata also serves as the corruption sink for the map manager.
	 */
	public MetadataChangeTracker(ISharingMetadata metadata, IPath metadataRoot, PersistentBusyFlag persistentMetadataFlag, ReadWriteLock globalLock) {
		this.metadata = metadata;
		this.metadataRoot = metadataRoot;
		
		heapMgr = new PersistentHeapManager();
		mapMgr = new ChangeDiskBackedMapManager(globalLock, persistentMetadataFlag, metadata);
	}
	
	/**
	 * Closes every map the manager still holds open.
	 */
	void close() throws FileSystemException {
		mapMgr.closeAll();
	}
	
	/**
	 * Finds the local change tracker for this workspace, component and share root and tells it the
	 * metadata changed; no tracker found means there is nothing to notify.
	 */
	private void notifyTracker(IComponentHandle component, IContextHandle connection, IVersionableHandle item, IProgressMonitor monitor) {
		LocalChangeTracker tracker = LocalChangeManager.getInstance().findTracker(connection, component, metadata.getRoot(), monitor);
		if (tracker != null) {
			tracker.metadataChanged();
		}
	}
	
	// Computes whether the relative location should be ignored.
	private boolean isIgnored(IRelativeLocation path, SubMonitor monitor) throws FileSystemException {
		SharingManager mgr = SharingManager.getInstance();
		
		// The location is always checked as a file, whatever the item's real type.
		IShareable shareable = new Shareable(metadata.getRoot(), path, ResourceType.FILE);
		// Change monitoring is switched off for the ignore check and switched back on in the
		// finally block, even when the check throws.
		mgr.disableChangeMonitoring();
		try {
			return shareable.shouldBeIgnored(monitor);
		} finally {
			mgr.enableChangeMonitoring();
		}
	}

	@Override
	@SuppressWarnings("resource") // SubMonitor
  public List<IChangeType> getLocalChanges(IComponentHandle component, IContextHandle connection, IProgressMonitor progress) throws FileSystemException {
		// Opens the map without exclusive access; infoMap caches each item's inverse info for this
		// call, so the path walks below that climb shared parents fetch each info once.
		LockableMap<UUID,IItemType> map = getMapFor(component, connection, false);
		Map<UUID, InverseFileItemInfo> infoMap = new HashMap<UUID, InverseFileItemInfo>();
		
		Log log = getLog();
		if (isTracingEnabled(log)) {
			trace(log, "Received getLocalChanges request for workspace " + connection.getItemId().getUuidValue() + " component " + component.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		try {
			SubMonitor monitor = SubMonitor.convert(progress);
			List<IChangeType> infos;
			// Locking the entries keeps the set stable while it is walked; the progress total is
			// one unit per entry.
			synchronized (map.entries()) {
				int mapSize = map.entries().size();
				infos = new ArrayList<IChangeType>(mapSize);
				monitor.beginTask(Messages.MetadataChangeTracker_LOADING_CHANGES, mapSize);
				for (Map.Entry<UUID,IItemType> e : map.entries().entrySet()) {
					// The handle is rebuilt from the stored UUID and item type, with no state ID.
					IVersionableHandle item = (IVersionableHandle) e.getValue().createItemHandle(e.getKey(), null);
					InverseFileItemInfo itemInfo = getInverseInfo(item, component, connection, infoMap);
					if (itemInfo == null) {    // Would mean that our map is missing an entry
						FileSystemException ex = new FileSystemException(
								NLS.bind(Messages.MetadataChangeTracker_8, item.getItemId().toString()));
						ex.fillInStackTrace();
						metadata.setCorrupt(true, ex.getMessage(), ex);
						throw ex;
					}
					// Change types: 0 content/flag change, 1 delete, 2 delete with parent, 3 move, 4 add
					int changeType;
					// A handle without a state ID has never been in the repository, so the item is
					// an addition.
					if (itemInfo.getVersionableHandle().getStateId() == null) {
						changeType = 4;
					} else if (itemInfo.getLocalName() == null) {    // No name in the file system?
						// The item has no local name. If it is itself a share root it is a plain
						// deletion; otherwise its remote parent decides between a deletion and
						// part of a deleted subtree.
						IRelativeLocation rootPath = metadata.getPathForShareRoot(itemInfo.getVersionableHandle(), component, connection);
						if (rootPath == null) {
							// Maybe part of a deleted tree?
							InverseFileItemInfo parentInfo = getInverseInfo(itemInfo.getParent(), component, connection, infoMap);
							if (parentInfo == null) {
								FileSystemException ex = new FileSystemException(
										NLS.bind(Messages.MetadataChangeTracker_8, itemInfo.getParent().getItemId().toString()));
								ex.fillInStackTrace();
								metadata.setCorrupt(true, ex.getMessage(), ex);
								throw ex;
							}
							if (parentInfo.getLocalName() != null) {    // Parent is not deleted?
								changeType = 1;
							} else {
								// Nothing to do for deleted sub-trees
								changeType = 2;
							}
						} else {
							// No longer part of the share?  This is a deletion.
							changeType = 1;
						}
					} else if (noPathChange(itemInfo)) {
						// Same name and parent locally and remotely, so the item is in the set
						// only for content or flag changes.
						changeType = 0;
					} else {
						changeType = 3;
					}
					
					IRelativeLocation currentPath;
					IRelativeLocation originalPath;
					IRelativeLocation currentMovedFromPath;
					// Each branch fills the three paths for its type; a continue leaves the entry
					// out of the result entirely.
					switch (changeType) {
						case 2: {
							currentPath = null;
							originalPath = null;
							currentMovedFromPath = null;
							break;
						}
						case 4: {
							// Additions have only a current path, built from local names and local
							// parents.
							currentPath = computeLocalPath(item, component, connection, infoMap);
							if (isIgnored(currentPath, monitor.newChild(1))) {
								continue;
							}
							// Original path is null
							originalPath = null;
							currentMovedFromPath = null;
							break;
						}
						case 0: {
							currentPath = computeLocalPath(item, component, connection, infoMap);
							if (isIgnored(currentPath, monitor.newChild(1))) {
								continue;
							}
							originalPath = computeOriginalPath(item, component, connection, infoMap);
							currentMovedFromPath = null;
							break;
						}
						case 1: {
							// The deletion path is built from remote names until it reaches an
							// ancestor that still exists locally.
							currentPath = computeDeletionPath(item, component, connection, infoMap);
							if (isIgnored(currentPath, monitor.newChild(1))) {
								continue;
							}
							originalPath = computeOriginalPath(item, component, connection, infoMap);
							currentMovedFromPath = null;
							break;
						}
						case 3: {
							currentPath = computeLocalPath(item, component, connection, infoMap);
							// Source of the move: for a share root, its remote name placed beside
							// the root's current location; for example root "proj/a" with remote
							// name "b" gives "proj/b". Otherwise the remote parent's deletion path
							// plus the remote name.
							IRelativeLocation rootPath = metadata.getPathForShareRoot(item, component, connection);
							if (rootPath != null) {
								currentMovedFromPath = rootPath.getParent().append(itemInfo.getName());
							} else {
								currentMovedFromPath = computeDeletionPath(itemInfo.getParent(), component, connection, infoMap).append(itemInfo.getName());
							}

							// Split one unit of work between the target and source ignore checks
							SubMonitor moveMon = monitor.newChild(1);
							// The move's one progress unit is split in two, one half for each
							// ignore check below.
							moveMon.setWorkRemaining(2);
							boolean targetIgnored = isIgnored(currentPath, moveMon.newChild(1));
							boolean sourceIgnored = isIgnored(currentMovedFromPath, moveMon.newChild(1));
							// An ignored source makes the move an addition, an ignored target
							// makes it a deletion of the source, and both ignored drops the entry.
							if (sourceIgnored && targetIgnored) {
								continue; // skip it
							} else if (sourceIgnored && !targetIgnored) {
								// This is an addition, not a move
								changeType = 4;
								originalPath = null;
								currentMovedFromPath = null;
							} else if (!sourceIgnored && targetIgnored) {
								// This is a deletion, not a move
								changeType = 1;
								originalPath = computeOriginalPath(item, component, connection, infoMap);
								// The reported deletion location is the move's source, not the
								// ignored target.
								currentPath = currentMovedFromPath;
								currentMovedFromPath = null;
							} else {
								Assert.isTrue(!sourceIgnored && !targetIgnored);
								originalPath = computeOriginalPath(item, component, connection, infoMap);								
							}
							break;
						}
						default:
							throw new IllegalStateException();
					}

					// Current parent comes from the local tree and previous parent from the remote
					// one.
					IFolderHandle localParent = itemInfo.getLocalParent();
					IFolderHandle remoteParent = itemInfo.getParent();					
					
					// Folders never carry a content change; for files a different line delimiter
					// also counts as one.
					boolean isContentChanged = !itemInfo.isFolder() && (
							itemInfo.isContentChanged() ||
							itemInfo.getOriginalLineDelimiter() != itemInfo.getLineDelimiter());
					// A flag change covers executable bit, directory-link bit, content type
					// (including one newly set), changed or removed properties and external links.
					boolean isFlagChange =
							itemInfo.isExecutable() != itemInfo.isOriginalExecutable()
							|| itemInfo.isDirectoryLink() != itemInfo.isOriginalDirectoryLink()
							|| itemInfo.getOriginalContentType() == null && itemInfo.getContentType() != null
							|| itemInfo.getOriginalContentType() != null && !itemInfo.getOriginalContentType().equals(itemInfo.getContentType())
							|| !itemInfo.getChangedProperties().isEmpty()
							|| !itemInfo.getRemovedProperties().isEmpty()
							|| !isUnchanged(itemInfo.getOriginalExternalLinks(), itemInfo.getExternalLinks())
							;
					// A type 0 entry must carry a content or flag change, otherwise the stored set
					// and the inverse info disagree and the call fails.
					if (changeType == 0 && !isContentChanged && !isFlagChange)
						throw new IllegalStateException();
					infos.add(new ChangeType(itemInfo.getVersionableHandle(), changeType, localParent, remoteParent, currentPath, originalPath, currentMovedFromPath, isContentChanged, isFlagChange));
				}
			}
			if (isTracingEnabled(log)) {
				trace(log, "Returning " + infos.size() + " local changes for workspace " + connection.getItemId().getUuidValue() + " component " + component.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return infos;
		} catch (DBHMException e) {
			// A store failure while reading marks the metadata corrupt and is reported as a
			// FileSystemException.
			metadata.setCorrupt(true, "Failure during getLocalChanges()", e); //$NON-NLS-1$
			throw new FileSystemException(Messages.MetadataChangeTracker_4, e); 
		} finally {
			// The map is released on every exit path, including the corruption exceptions thrown
			// above.
			releaseMap(map);
		}
	}
	
	/**
	 * Climbs local parents from the item up to the first share root, collecting local names leaf
	 * first, then appends them to the root path in reverse. For example c inside b under share
	 * root "p" collects [c, b] and returns "p/b/c". A missing info or local name on the way marks
	 * the metadata corrupt and throws.
	 */
	private IRelativeLocation computeLocalPath(IVersionableHandle item, IComponentHandle component, IContextHandle connection, Map<UUID, InverseFileItemInfo> cache) throws FileSystemException {
		List<String> segments = null;
		for (;;) {
			IRelativeLocation rootPath = metadata.getPathForShareRoot(item, component, connection);
			if (rootPath != null) {
				if (segments == null) {
					return rootPath;
				}
				int max = segments.size() - 1;
				// A single segment is appended directly, skipping the reversing array.
				if (max == 0) {
					return rootPath.append(segments.get(0));
				}
				// Need segments in the other order
				String[] segmentsReversed = new String[segments.size()];
				int j = 0;
				for (int i = max; i >= 0; i--) {
					segmentsReversed[j] = segments.get(i);
					j++;
				}
				return rootPath.append(new RelativeLocation(segmentsReversed));
			}

			InverseFileItemInfo info = getInverseInfo(item, component, connection, cache);
			if (info == null) {
				metadata.setCorrupt(true, "Could not resolve path via getInverseInfo() for " + (item == null ? "null item" : item.getItemId().getUuidValue()), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				throw new IllegalStateException("Path to " + (item == null ? "null item" : item.getItemId().getUuidValue()) + " does not resolve");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			String name = info.getLocalName(); 
			if (name == null) {
				metadata.setCorrupt(true, "Could not resolve path via getInverseInfo() for " + (item == null ? "null item" : item.getItemId().getUuidValue()), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				throw new IllegalStateException("Path to " + info.getVersionableHandle() + " does not resolve");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			if (segments == null) {
				segments = new ArrayList<String>();
			}
			segments.add(name);
			item = info.getLocalParent();
		}
	}

	/**
	 * Same climb as computeLocalPath but through remote names and remote parents, giving where the
	 * item sits in the repository. When the share root itself was renamed locally, its remote name
	 * replaces the root's last segment: root "w/new" with remote name "old" gives "w/old".
	 */
	private IRelativeLocation computeOriginalPath(IVersionableHandle item, IComponentHandle component, IContextHandle connection, Map<UUID, InverseFileItemInfo> cache) throws FileSystemException {
		List<String> segments = null;
		for (;;) {
			InverseFileItemInfo info = getInverseInfo(item, component, connection, cache);
			String name = info.getName(); 

			IRelativeLocation rootPath = metadata.getPathForShareRoot(item, component, connection);
			if (rootPath != null) {
				// Loaded with another name means the local name differs on purpose, so it is not
				// treated as a rename.
				if (name != null && !name.equals(info.getLocalName()) && !info.isLoadedWithAnotherName()) {
					rootPath = rootPath.getParent();
					if (segments == null) {
						return rootPath.append(name);
					} else {
						segments.add(name);
					}
				} else if (segments == null) {
					return rootPath;
				}

				int max = segments.size() - 1;
				if (max == 0) {
					return rootPath.append(segments.get(0));
				}
				// Need segments in the other order
				String[] segmentsReversed = new String[segments.size()];
				int j = 0;
				for (int i = max; i >= 0; i--) {
					segmentsReversed[j] = segments.get(i);
					j++;
				}
				return rootPath.append(new RelativeLocation(segmentsReversed));
			}
			
			if (name == null) {
				throw new IllegalStateException("Path to " + info.getVersionableHandle() + " does not resolve");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			if (segments == null) {
				segments = new ArrayList<String>();
			}
			segments.add(name);
			item = info.getParent();
		}
	}

	/**
	 * Builds the path of a deleted item: remote names and remote parents are used while items have
	 * no local name, then local names and local parents from the first ancestor that still exists
	 * on disk. For example deleted file f in deleted folder d under present folder p gives p's
	 * local path plus "d/f".
	 */
	private IRelativeLocation computeDeletionPath(IVersionableHandle item, IComponentHandle component, IContextHandle connection, Map<UUID, InverseFileItemInfo> cache) throws FileSystemException {
		List<String> segments = null;
		boolean computingRemote = true;
		for (;;) {
			IRelativeLocation rootPath = metadata.getPathForShareRoot(item, component, connection);
			if (rootPath != null) {
				if (computingRemote) {
					InverseFileItemInfo info = getInverseInfo(item, component, connection, cache);
					String name = info.getName();
					// We know we're deleted when the local name is null, and yet we have a remote name that is not the same name as the share root.
					if (name != null && info.getLocalName() == null && !name.equals(rootPath.getName()) && !info.isLoadedWithAnotherName()) {
						rootPath = rootPath.getParent();
						if (segments == null) {
							return rootPath.append(name);
						} else {
							segments.add(name);
						}
					} else if (segments == null) {
						return rootPath;
					}
				} else if (segments == null) {
					return rootPath;
				}

				int max = segments.size() - 1;
				if (max == 0) {
					return rootPath.append(segments.get(0));
				}
				// Need segments in the other order
				String[] segmentsReversed = new String[segments.size()];
				int j = 0;
				for (int i = max; i >= 0; i--) {
					segmentsReversed[j] = segments.get(i);
					j++;
				}
				return rootPath.append(new RelativeLocation(segmentsReversed));
			}
			
			InverseFileItemInfo info = getInverseInfo(item, component, connection, cache);
			String name = info.getLocalName();
			if (computingRemote) {
				if (name != null) {
					// Stop trying to compute the remote path once we find an item with a real file system name
					computingRemote = false;
				} else {
					name = info.getName();
				}
			}
			
			if (name == null) {
				throw new IllegalStateException("Path to " + info.getVersionableHandle() + " does not resolve");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			if (segments == null) {
				segments = new ArrayList<String>();
			}
			segments.add(name);
			// The parent link followed matches the kind of name just collected.
			item = computingRemote ? info.getParent() : info.getLocalParent();
		}
	}

	/**
	 * Looks up an item's inverse info through the per-call cache, keyed by item ID. A null result
	 * is stored too, but since get then yields null it is fetched again on the next request.
	 */
	private InverseFileItemInfo getInverseInfo(IVersionableHandle item, IComponentHandle component, IContextHandle connection, Map<UUID, InverseFileItemInfo> cache) throws FileSystemException {
		InverseFileItemInfo info = cache.get(item.getItemId());
		if (info != null) {
			return info;
		}
		info = metadata.getFileItemInfo(item, component, connection);
		cache.put(item.getItemId(), info);
		return info;
		
	}
	
	// Null-safe string comparison.
	private static boolean isUnchanged(String oldStr, String newStr) {
		// Identity also covers both being null.
		if (oldStr == newStr) {
			return true;
		} else if (oldStr == null || newStr == null) {
			return false;
		} else {
			return oldStr.equals(newStr);
		}
	}

	// UUID equality is good enough here.
	private static boolean isUnchanged(IVersionableHandle oldHandle, IVersionableHandle newHandle, boolean compareState) {
		// Every call in this code passes false for compareState, so only item IDs are compared,
		// never states.
		if (oldHandle == newHandle) {
			return true;
		} else if (oldHandle == null || newHandle == null) {
			return false;
		} else {
			// check state equality
			if (compareState && !isUnchanged(oldHandle.getStateId(), newHandle.getStateId())) {
				return false;
			}
			return oldHandle.sameItemId(newHandle);
		}
	}
	
	private static boolean isUnchanged(UUID oldState, UUID newState) {
		// Null-safe equality of two state IDs.
		if (oldState == newState) {
			return true;
		} else if (oldState == null || newState == null) {
			return false;
		} else {
			return oldState.equals(newState);
		}
	}
	
	private static boolean isUnchanged(ExternalLinks oldlinks, ExternalLinks newlinks) {
		// Two non-null link sets are compared with LinkUtils rather than equals.
		if (oldlinks == newlinks) {
			return true;
		} else if (oldlinks == null || newlinks == null) {
			return false;
		} else {
			return LinkUtils.areUnchanged(oldlinks, newlinks);
		}
	}
	
	/**
	 * True when the two infos agree on every tracked field: parents by item ID, names, content,
	 * delimiters, flags, links and properties. Local names also count as equal when both infos are
	 * loaded with another name. handleFileItemInfoSet uses this to decide whether to notify when
	 * the set itself does not change.
	 */
	private boolean itemUnchanged(InverseFileItemInfo info1, InverseFileItemInfo info2) {
		if (info1 == info2) {
			return true;
		} else if (info1 == null || info2 == null) {
			return false;
		} else {
			if (isUnchanged(info1.getParent(), info2.getParent(), false) &&
					isUnchanged(info1.getName(), info2.getName()) &&
					isUnchanged(info1.getLocalParent(), info2.getLocalParent(), false) &&
					(isUnchanged(info1.getLocalName(), info2.getLocalName()) ||
							(info1.isLoadedWithAnotherName() && info2.isLoadedWithAnotherName())) &&
					info1.isContentChanged() == info2.isContentChanged() &&
					isUnchanged(info1.getContentType(), info2.getContentType()) &&
					info1.getLineDelimiter() == info2.getLineDelimiter() &&
					isUnchanged(info1.getOriginalContentType(), info2.getOriginalContentType()) &&
					info1.getOriginalLineDelimiter() == info2.getOriginalLineDelimiter() &&
					info1.isExecutable() == info2.isExecutable() &&
					info1.isOriginalExecutable() == info2.isOriginalExecutable() &&
					info1.isDirectoryLink() == info2.isDirectoryLink() &&
					info1.isOriginalDirectoryLink() == info2.isOriginalDirectoryLink() &&
					isUnchanged(info1.getExternalLinks(), info2.getExternalLinks()) &&
					isUnchanged(info1.getOriginalExternalLinks(), info2.getOriginalExternalLinks()) &&
					info1.getOriginalProperties().equals(info2.getOriginalProperties()) &&
					info1.getChangedProperties().equals(info2.getChangedProperties()) &&
					info1.getRemovedProperties().equals(info2.getRemovedProperties())
					) {
					return true;
			} else {
				return false;
			}
		}
	}	

	// True when the info carries no local change at all.
	private boolean noChange(InverseFileItemInfo info) throws FileSystemException {
		// A null info counts as unchanged, so in handleFileItemInfoSet a null old or new info
		// reads as an item that is not in the set.
		if (info == null)  { // Shouldn't really happen, as we expect the map to be populated correctly.
			return true;
		}
		// An item without a state ID is never unchanged, so new items always stay in the set.
		if (info.getVersionableHandle().hasStateId() &&
				info.getOriginalLineDelimiter() == info.getLineDelimiter() &&
				info.isExecutable() == info.isOriginalExecutable() &&
				info.isDirectoryLink() == info.isOriginalDirectoryLink() &&
				!info.isContentChanged() &&
				isUnchanged(info.getOriginalContentType(), info.getContentType()) &&
				noPathChange(info) &&
				isUnchanged(info.getOriginalExternalLinks(), info.getExternalLinks()) &&
				info.getChangedProperties().isEmpty() &&
				info.getRemovedProperties().isEmpty()
				) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The path is unchanged when the local name matches the remote name, or the item is loaded
	 * with another name, and the local and remote parents have the same item ID.
	 */
	private boolean noPathChange(InverseFileItemInfo info) throws FileSystemException {
		if (info == null)  { // Shouldn't really happen, as we expect the map to be populated correctly.
			return true;
		}
		if (		(isUnchanged(info.getLocalName(), info.getName()) || info.isLoadedWithAnotherName()) &&
				isUnchanged(info.getLocalParent(), info.getParent(), false)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Callers that modify the map take it exclusively.
	 */
	private LockableMap<UUID,IItemType> getMapFor(IComponentHandle component, IContextHandle connection) throws FileSystemException {
		return getMapFor(component, connection, true);
	}

	private LockableMap<UUID,IItemType> getMapFor(IComponentHandle component, IContextHandle connection, boolean exclusive) throws FileSystemException {
		// The same path serves as the map's key and as its real path in the manager.
		IPath path = new Path(SCM_CHANGED_INFOS_PREFIX + component.getItemId().getUuidValue() + "_" + connection.getItemId().getUuidValue() + SCM_CHANGED_INFOS_SUFFIX); //$NON-NLS-1$
		try {
			return mapMgr.loadMap(path, exclusive, path);
		} catch (DBHMException e) {
			metadata.setCorrupt(true, "Failed to get map for " + path.toString(), e); //$NON-NLS-1$
			throw new FileSystemException(Messages.DiskBackedMapManager_0, e); 
		}
	}
	
	private void releaseMap(LockableMap<UUID,IItemType> map) throws FileSystemException {
		mapMgr.releaseMap(map);
	}
	
	/**
	 * Updates the set only when the item moves between changed and unchanged: for example old info
	 * unchanged and new info with a content change puts the item's ID and type; the reverse
	 * removes it. If both are changed but differ, only the tracker is notified. oldInfo is
	 * returned as given.
	 */
	InverseFileItemInfo handleFileItemInfoSet(IVersionableHandle item, IComponentHandle component, IContextHandle connection, 
			InverseFileItemInfo oldInfo, InverseFileItemInfo newInfo, IProgressMonitor monitor) throws FileSystemException {
		boolean noChangeNewInfo = noChange(newInfo);
		if (noChange(oldInfo) != noChangeNewInfo) {
			try {
				LockableMap<UUID,IItemType> map = getMapFor(component, connection);
				try {
					if (noChangeNewInfo) {
						map.entries().remove(item.getItemId());
					} else {
						map.entries().put(item.getItemId(), item.getItemType());
					}
				} finally {
					// The map is released before the tracker is notified, so the tracker never
					// runs while this map is held.
					releaseMap(map);
				}
			} catch (DBHMException e) {
				metadata.setCorrupt(true, "Failure when setting item info", e); //$NON-NLS-1$
				throw new FileSystemException(Messages.MetadataChangeTracker_6, e);             
			}
			notifyTracker(component, connection, item, monitor);
		} else if (!itemUnchanged(newInfo, oldInfo)) {
			notifyTracker(component, connection, item, monitor);
		}
		return oldInfo;
	}
	
	private Log getLog() {
		// Fetched on each call rather than kept in a field.
		return LoggingHelper.getLog(MetadataChangeTracker.class);
	}

	private boolean isTracingEnabled(Log log) {
		// A null log counts as tracing disabled.
		if (log != null && log.isTraceEnabled()) {
			return true;
		}
		return false;
	}
	
	private void trace(Log log, String message) {
		if (log != null) {
			log.trace(message);
		}
	}
	
	/**
	 * Immutable result of getLocalChanges. The type codes are 0 content/flag, 1 delete, 2 delete
	 * inside a deleted tree, 3 move and 4 add; current parent is the local parent and previous
	 * parent the remote one. Paths are null where the type has none, for example all three for
	 * type 2.
	 */
	protected static class ChangeType implements IChangeType {
		private final IVersionableHandle item;
		private final int changeType;
		private final IFolderHandle currentParent;
		private final IFolderHandle previousParent;
		private final IRelativeLocation currentPath;
		private final IRelativeLocation originalPath;
		private final IRelativeLocation currentMovedFromPath;
		private final boolean isContentChange;
		private final boolean isFlagChange;
		
		public ChangeType(IVersionableHandle item, int changeType, IFolderHandle currentParent, IFolderHandle previousParent, 
				IRelativeLocation currentPath, IRelativeLocation originalpath, IRelativeLocation currentMovedFromPath,
				boolean isContentChange, boolean isFlagChange) {
			this.item = item;
			this.changeType = changeType;
			this.currentParent = currentParent;
			this.previousParent = previousParent;
			this.currentPath = currentPath;
			this.originalPath = originalpath;
			this.currentMovedFromPath = currentMovedFromPath;
			this.isContentChange = isContentChange;
			this.isFlagChange = isFlagChange;
		}

		@Override
		public IFolderHandle getCurrentParent() {
			return currentParent;
		}

		@Override
		public IRelativeLocation getCurrentPath() {
			return currentPath;
		}

		@Override
		public IRelativeLocation getOriginalPath() {
			return originalPath;
		}

		@Override
		public IVersionableHandle getItem() {
			return item;
		}

		@Override
		public IFolderHandle getPreviousParent() {
			return previousParent;
		}

		@Override
		public int getType() {
			return changeType;
		}

		@Override
		public boolean isContentChange() {
			return isContentChange;
		}

		@Override
		public boolean isFlagChange() {
			return isFlagChange;
		}

		@Override
		public IRelativeLocation getCurrentMovedFromPath() {
			return currentMovedFromPath;
		}
	}
}
