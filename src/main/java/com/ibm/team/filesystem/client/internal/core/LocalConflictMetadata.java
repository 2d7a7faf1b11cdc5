/*
 * Stores local conflict records on disk, one map for each component and connection pair, with the
 * file name built from both item ids. getMapFor loads a LockableMap through
 * LocalConflictDiskBackedMapManager, which creates a LocalConflictMap. That map's initEntries
 * opens a LocalConflictRecordStore on the one PersistentHeapManager held by this instance. The
 * store turns UUID keys and records into flag-prefixed binary blocks on that heap. Each public
 * operation loads a map, works on its entries and releases it in a finally block, and close shuts
 * every map the manager holds.
 */
package com.ibm.team.filesystem.client.internal.core;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.internal.DiskBackedMapManager;
import com.ibm.team.filesystem.client.internal.ICorruptible;
import com.ibm.team.filesystem.client.internal.ILocalConflictMetadata;
import com.ibm.team.filesystem.client.internal.ISharingMetadata;
import com.ibm.team.filesystem.client.internal.LockableMap;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.PersistentHeapManager;
import com.ibm.team.filesystem.client.internal.ReadWriteLock;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Store;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictRecord;
import com.ibm.team.filesystem.client.internal.utils.PersistentBusyFlag;
import com.ibm.team.internal.repository.rcp.dbhm.DBHMException;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class LocalConflictMetadata implements ILocalConflictMetadata {

	/**
	 * The map file is named prefix + component id + "_" + connection id + suffix, for example
	 * ".conflicts<componentId>_<connectionId>.dat".
	 */
	private static final String SCM_LOCAL_CONFLICT_PREFIX = ".conflicts";
	private static final String SCM_LOCAL_CONFLICT_SUFFIX = ".dat";

	protected static class LocalConflictRecordStore extends Store<UUID, LocalConflictRecord> {

		/**
		 * Written after the base store's metadata. When it is read back, any other value makes
		 * readCustomMetadata throw IllegalArgumentException, so stores written with another layout
		 * are rejected.
		 */
		private static final int METADATA_VERSION = 0;

		/**
		 * Bits of the int that starts every stored record. They tell the reader which optional
		 * fields follow and carry the boolean attributes. They are persisted, so an existing bit
		 * must keep its meaning.
		 */
		private static final int HAS_LOCAL_PATH                   = 1 << 0;
		private static final int HAS_VERSIONABLE                  = 1 << 1;
		private static final int IS_DELETION                      = 1 << 2;
		private static final int HAS_STATE_ID                     = 1 << 3;
		private static final int HAS_VERSIONABLE_STATE_ID         = 1 << 4;
		private static final int HAS_SANDBOX                      = 1 << 5;
		private static final int IS_MOD_CONFLICT                  = 1 << 6;
		private static final int IS_CONTENT_CHANGE                = 1 << 7;
		private static final int IS_PROPERTY_CONFLICT      		  = 1 << 8;
		private static final int IS_MOVE_CONFLICT                 = 1 << 9;
		private static final int HAS_DELETED_DURING_REPLAY        = 1 << 10;

		public LocalConflictRecordStore(File file, PersistentHeapManager mgr) {
			super(file, mgr);
		}
		@Override
		protected void writeCustomMetadata(DataOutputStream out) throws IOException {
			// The base metadata comes first and the version after it, the same order
			// readCustomMetadata consumes.
			super.writeCustomMetadata(out);
			out.writeInt(METADATA_VERSION);
		}
		@Override
		protected void readCustomMetadata(DataInputStream in) throws IOException {
			super.readCustomMetadata(in);
			int version = in.readInt();
			if (version != METADATA_VERSION)
				throw new IllegalArgumentException("Metadata version mismatch "+version+" != "+METADATA_VERSION); //$NON-NLS-1$ //$NON-NLS-2$
		}

		/**
		 * Allocates a heap block of exactly the buffered byte count, copies the bytes into it and
		 * returns the offset that the base store keeps for the entry.
		 */
		private long persistStream(ByteArrayOutputStream out) throws IOException {
			long offset = heap.allocate(out.size());
			out.writeTo(heap.getOutputStream(offset));
			return offset;
		}
		
		@Override
		protected long writeObject(Object o, int flags) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			if ((flags & 1)!=0) {
				UUID id = (UUID)o;
				dos.writeUTF(id.getUuidValue());
				return persistStream(out);
			} else {
				write(dos, (LocalConflictRecord)o);
				return persistStream(out);
			}
		}

		@Override
		protected void freeObject(long offset, int flags) throws IOException {
			super.freeObject(offset, flags);
		}
		@Override
		protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
			DataInputStream dis = new DataInputStream(in);
			if ((flags & 1)!=0) {
				return UUID.valueOf(dis.readUTF());
			}
			return readLocalConflictRecord(dis);
		}

		/**
		 * Layout after the flags int, each part present only if its bit is set: the path segment
		 * count and segments; the versionable type name, namespace, item id and optional state id;
		 * the before state id; the sandbox storage id and root string; and the
		 * deleted-during-replay type name, namespace and id. readLocalConflictRecord must read in
		 * this same order.
		 */
		private void write(DataOutputStream out, LocalConflictRecord o) throws IOException {
			int flags = 0;

			if (o.getLocalPath() != null)
				flags |= HAS_LOCAL_PATH;

			if (o.getVersionableHandle() != null) {
				flags |= HAS_VERSIONABLE;
				if (o.getVersionableHandle().getStateId() != null)
					flags |= HAS_VERSIONABLE_STATE_ID;
			}
			if (o.isDeletion())
				flags |= IS_DELETION;
			if (o.getBeforeStateId() != null)
				flags |= HAS_STATE_ID;
			if (o.getSandbox() != null)
				flags |= HAS_SANDBOX;
			if (o.isContentChange())
				flags |= IS_CONTENT_CHANGE;
			if (o.isModificationConflict())
				flags |= IS_MOD_CONFLICT;

			if (o.isPropertyConflict())
				flags |= IS_PROPERTY_CONFLICT;

			if (o.isMoveOrRenameConflict())
				flags |= IS_MOVE_CONFLICT;

			// The deleted-during-replay handle's own state id is never written. On read the handle
			// is rebuilt with a null state id.
			if (o.getDeletedDuringReplay() != null) {
				flags |= HAS_DELETED_DURING_REPLAY;
				if (o.getDeletedDuringReplay().getStateId() != null
						&& o.getVersionableHandle() != null && o.getVersionableHandle().getStateId() != null)
					flags |= HAS_VERSIONABLE_STATE_ID;
			}
			
			out.writeInt(flags);
			if ((flags & HAS_LOCAL_PATH) != 0) {
				// For example, a path a/b.txt is written as 2, "a", "b.txt".
				String[] segments = o.getLocalPath().toPath().segments();
				out.writeInt(segments.length);
				for (int i = 0, max = segments.length; i < max; i++)
					out.writeUTF(segments[i]);
			}

			if ((flags & HAS_VERSIONABLE) != 0) {
				out.writeUTF(o.getVersionableHandle().getItemType().getName());
				out.writeUTF(o.getVersionableHandle().getItemType().getNamespaceURI());
				out.writeUTF(o.getVersionableHandle().getItemId().getUuidValue());
				if ((flags & HAS_VERSIONABLE_STATE_ID) != 0)
					out.writeUTF(o.getVersionableHandle().getStateId().getUuidValue());
			}

			if ((flags & HAS_STATE_ID) != 0) {
				out.writeUTF(o.getBeforeStateId().getUuidValue());
			}		

			if ((flags & HAS_SANDBOX) != 0) {
				// The sandbox is saved only as its root location's storage id and string form. On
				// read it is found again through SharingManager.
				ILocation sandboxRoot = o.getSandbox().getRoot();
				out.writeUTF(sandboxRoot.getStorageId());
				out.writeUTF(sandboxRoot.toString());
			}

			if ((flags & HAS_DELETED_DURING_REPLAY) != 0) {
				out.writeUTF(o.getDeletedDuringReplay().getItemType().getName());
				out.writeUTF(o.getDeletedDuringReplay().getItemType().getNamespaceURI());
				out.writeUTF(o.getDeletedDuringReplay().getItemId().getUuidValue());
			}
			
		}

		private LocalConflictRecord readLocalConflictRecord(DataInputStream dis) throws IOException {
			// Boolean attributes come straight from the flag bits. Optional fields are read only
			// when their bit is set, matching write.
			int flags = dis.readInt();

			if ((flags & HAS_LOCAL_PATH) != 0) {
				int length = dis.readInt();
				String[] segments = new String[length];
				for (int i = 0, max = segments.length; i < max; i++)
					segments[i] = dis.readUTF();

				RelativeLocation location = new RelativeLocation(segments);
				LocalConflictRecord record = new LocalConflictRecord(location);
				record.setDeletion((flags & IS_DELETION) != 0);
				record.setContentChange((flags & IS_CONTENT_CHANGE) != 0);
				record.setModificationConflict((flags & IS_MOD_CONFLICT) != 0);
				record.setPropertyConflict((flags & IS_PROPERTY_CONFLICT) !=0);
				record.setMoveOrRenameConflict((flags & IS_MOVE_CONFLICT) != 0);

				if ((flags & HAS_VERSIONABLE) != 0) {
					String itemTypeName = dis.readUTF();
					String itemTypeNamespace = dis.readUTF();
					String itemId = dis.readUTF();
					String stateId = null;
					if ((flags & HAS_VERSIONABLE_STATE_ID) != 0)
						stateId = dis.readUTF();

					// If the item type is not registered, no handle is set. The three or four
					// strings are still consumed, so the stream stays aligned for the fields that
					// follow.
					IItemType type = IItemType.IRegistry.INSTANCE.getItemType(itemTypeName, itemTypeNamespace);
					if (type != null) {
						IItemHandle handle = type.createItemHandle(UUID.valueOf(itemId), stateId == null ? null : UUID.valueOf(stateId));
						record.setVersionableHandle((IVersionableHandle) handle);
					}
				}

				if ((flags & HAS_STATE_ID) != 0) {
					record.setBeforeStateId(UUID.valueOf(dis.readUTF()));
				}

				if ((flags & HAS_SANDBOX) != 0) {
					String rootStorageId = dis.readUTF();
					String rootLocationStr = dis.readUTF();

					ILocation sandboxLocation = SharingManager.getInstance().getStorageManager(rootStorageId).createLocation(rootLocationStr);
					record.setSandbox(SharingManager.getInstance().getSandbox(
							sandboxLocation,
							false));
				}

				if ((flags & HAS_DELETED_DURING_REPLAY) != 0) {
					String itemTypeName = dis.readUTF();
					String itemTypeNamespace = dis.readUTF();
					String itemId = dis.readUTF();

					IItemType type = IItemType.IRegistry.INSTANCE.getItemType(itemTypeName, itemTypeNamespace);
					if (type != null) {
						IItemHandle handle = type.createItemHandle(UUID.valueOf(itemId), null);
						record.setDeletedDuringReplay((IVersionableHandle) handle);
					}
				}

				return record;
			}
			// A record without the local path bit is not rebuilt; loading it fails with this
			// IOException.
			throw new IOException(Messages.LocalConflictMetadata_0);
		}
	}

	/**
	 * An inner class because it needs the enclosing instance's metadataRoot, heapMgr and metadata.
	 * Its backing file sits at metadataRoot joined with the map path.
	 */
	protected class LocalConflictMap extends LockableMap<UUID, LocalConflictRecord> {

		public LocalConflictMap(IPath path) {
			super(path, metadataRoot.append(path).toFile());
		}

		@Override
		protected void initEntries() {
			try {
				// A DBHMException while opening the store marks the sharing metadata corrupt
				// before it is rethrown to the caller.
				entries = new LocalConflictRecordStore(metadataRoot.append(getPath()).toFile(), heapMgr);
			} catch (DBHMException e) {
				metadata.setCorrupt(true, e.getMessage(), e);
				throw e;
			}
		}

	}

	/**
	 * Lets the generic disk-backed manager create LocalConflictMap instances; the map is built
	 * from the logical path only.
	 */
	protected class LocalConflictDiskBackedMapManager extends
	DiskBackedMapManager<UUID, LocalConflictRecord> {

		public LocalConflictDiskBackedMapManager(ReadWriteLock lock,
				PersistentBusyFlag flag, ICorruptible corruptible) {
			super(lock, flag, corruptible);
		}

		@Override
		protected LockableMap<UUID, LocalConflictRecord> getLockableMap(
				IPath path, IPath realPath) {
			return new LocalConflictMap(path);
		}
	}

	/**
	 * One heap manager serves every store this instance opens.
	 */
	private final PersistentHeapManager heapMgr;
	private final LocalConflictDiskBackedMapManager mapMgr;
	private final ISharingMetadata metadata;
	private final IPath metadataRoot;

	public LocalConflictMetadata(ISharingMetadata metadata,
			IPath metadataRoot, PersistentBusyFlag persistentMetadataFlag, ReadWriteLock globalLock) {
		this.metadata = metadata;
		this.metadataRoot = metadataRoot;
		this.heapMgr = new PersistentHeapManager();
		// The sharing metadata is passed as the ICorruptible, so the manager can flag corruption
		// on it.
		this.mapMgr = new LocalConflictDiskBackedMapManager(globalLock, persistentMetadataFlag, metadata);
	}

	/**
	 * Closes every map the manager has loaded. Maps must already have been released by the
	 * operations that loaded them.
	 */
	void close() throws FileSystemException {
		mapMgr.closeAll();
	}

	private LockableMap<UUID, LocalConflictRecord> getMapFor(IComponentHandle component, IContextHandle connection) throws FileSystemException {
		return getMapFor(component, connection, true);
	}

	/**
	 * exclusive is true for writers and false for readers. The same path is passed as both the
	 * map's key and its file path.
	 */
	private LockableMap<UUID, LocalConflictRecord> getMapFor(IComponentHandle component, IContextHandle connection, boolean exclusive) throws FileSystemException {
		IPath path = new Path(SCM_LOCAL_CONFLICT_PREFIX+component.getItemId().getUuidValue()+"_"+connection.getItemId().getUuidValue()+SCM_LOCAL_CONFLICT_SUFFIX); //$NON-NLS-1$
		try {
			return mapMgr.loadMap(path, exclusive, path);
		} catch (DBHMException e) {
			// Marks the metadata corrupt and wraps the DBHMException in a FileSystemException for
			// callers.
			metadata.setCorrupt(true, "Failed to get map for "+path.toString(), e); //$NON-NLS-1$
			throw new FileSystemException(Messages.DiskBackedMapManager_0, e);
		}
	}

	private void releaseMap(LockableMap<UUID, LocalConflictRecord> map) throws FileSystemException {
		mapMgr.releaseMap(map);
	}

	@Override
	public Collection<LocalConflictRecord> getLocalConflicts( IContextHandle connection, IComponentHandle component, IProgressMonitor monitor) throws FileSystemException {
		List<LocalConflictRecord> result = new ArrayList<LocalConflictRecord>();
		// Loaded without the exclusive flag, since it only reads. The values are copied into a new
		// list, so an empty map yields an empty list and the result stays usable after release.
		LockableMap<UUID, LocalConflictRecord> map = getMapFor(component, connection, false);

		try {
			for (Map.Entry<UUID, LocalConflictRecord> e : map.entries().entrySet()) {
				result.add(e.getValue());
			}
		} finally {
			releaseMap(map);
		}

		return result;
	}

	@Override
	public void setLocalConflicts(IContextHandle connection, IComponentHandle component, Collection<LocalConflictRecord> conflicts,
			IProgressMonitor monitor) throws FileSystemException {
		// The two-argument overload loads the map with the exclusive flag, because entries are
		// added and removed.
		LockableMap<UUID, LocalConflictRecord> map = getMapFor(component, connection);
		try {
			// update the map in place and drop entries that are no longer present
			Set<UUID> existing=new HashSet<UUID>();
			for (Map.Entry<UUID, LocalConflictRecord> e : map.entries().entrySet()) {
				existing.add(e.getKey());
			}
			for (LocalConflictRecord  record : conflicts) {
				// Records are keyed by their versionable item id, so a null versionable handle
				// throws NullPointerException. Of two records with the same id, the later one
				// wins. Example: a map holding A and B, given A' and C, ends with A', C, and B
				// removed.
				map.entries().put(record.getVersionableHandle().getItemId(), record);
				existing.remove(record.getVersionableHandle().getItemId());
			}
			for (UUID uuid : existing) {
				map.entries().remove(uuid);
			}
		} finally {
			// Releasing in finally frees the map even when a put or remove throws.
			releaseMap(map);
		}
	}

}
