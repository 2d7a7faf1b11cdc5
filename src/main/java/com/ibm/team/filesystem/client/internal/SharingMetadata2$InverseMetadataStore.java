package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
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
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class SharingMetadata2$InverseMetadataStore extends Store {
	
	private static final int METADATA_VERSION = 1;
	
	/**
	 * Bit values are shared by some flags, so a bit's meaning depends on the entry kind. 1<<1 is
	 * IS_CONTENT_CHANGED in the main flags and IS_SYMBOLIC_LINK in the extended flags. 1<<5 is
	 * HAS_LINE_DELIMITER for files and IS_FLAGS_EXTENDED for entries marked IS_FOLDER.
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
	/**
	 * Flags are written with writeShort and read back as a signed short, so only bits up to 1<<15
	 * survive a round trip.
	 */
	private static final int IS_EXECUTABLE = 1<<7;
	private static final int HAS_PREDECESSOR_HINT_HASH = 1<<8;
	private static final int HAS_ORIGINAL_ENCODING = 1<<9;
	private static final int HAS_ORIGINAL_PROPERTIES = 1<<10;
	private static final int HAS_LAST_CONTENT_CHANGE_CHECK_STAMP = 1<<11;
	private static final int HAS_LOCAL_PARENT = 1<<12;
	private static final int HAS_REMOTE_CHILDREN = 1<<13;
	private static final int HAS_LOCAL_NAME = 1<<14;
	private static final int IS_LOADED_WITH_ALTERNATIVE_NAME = 1<<15;
	final SharingMetadata2 sharingMetadata;
	
	public SharingMetadata2$InverseMetadataStore(SharingMetadata2 sharingMetadata, File file) {
		super(file, sharingMetadata.heapMgr);
		this.sharingMetadata = sharingMetadata;
	}
	
	/**
	 * Appends this store's format version after the base metadata; readCustomMetadata must read
	 * the same fields in the same order.
	 */
	@Override
	protected void writeCustomMetadata(DataOutputStream writer) throws IOException {
		super.writeCustomMetadata(writer);
		writer.writeInt(METADATA_VERSION);
	}
	
	@Override
	protected void readCustomMetadata(DataInputStream reader) throws IOException {
		super.readCustomMetadata(reader);
		
		int version = reader.readInt();
		// Any other version is rejected rather than parsed, since the entry layout below has no
		// per-entry version.
		if (version != METADATA_VERSION) {
			throw new IllegalArgumentException("Metadata version mismatch " + version + " != " + METADATA_VERSION);
		}
	}
	
	/**
	 * Copies the buffered entry into a heap block of exactly its size and returns that block's
	 * address.
	 */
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
			String version = (String)object;
			writer.writeUTF(version);
			return persistStream(stream);
		}
		
		// Layout: an entry count, then for each entry the key strings, the flags, an optional
		// extended flags short and the fields the flags announce. readObject must read fields in
		// exactly this order.
		Map<ISharingMetadata$IConnectionComponent, InverseFileItemInfo> map = (Map<ISharingMetadata$IConnectionComponent, InverseFileItemInfo>)object;
		
		writer.writeInt(map.size());
		
		for (Map.Entry<ISharingMetadata$IConnectionComponent, InverseFileItemInfo> entry : map.entrySet()) {
			ISharingMetadata$IConnectionComponent key = entry.getKey();
			InverseFileItemInfo fii = entry.getValue();
			
			// The connection is stored as item type name, namespace and item id so that readObject
			// can rebuild the handle through the item type registry.
			writer.writeUTF(key.getConnection().getItemType().getName());
			writer.writeUTF(key.getConnection().getItemType().getNamespaceURI());
			writer.writeUTF(key.getConnection().getItemId().getUuidValue());
			writer.writeUTF(key.getComponent().getItemId().getUuidValue());
			
			boolean isLoadedWithAnotherName = fii.isLoadedWithAnotherName();
			// A handle with a state id is a remote entry; only such entries carry the state id and
			// the original content fields.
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
			// A folder never sets HAS_LINE_DELIMITER, which is why readObject can treat IS_FOLDER
			// without bit 1<<5 as a plain folder.
			if (fii.isFolder()) {
				flags |= IS_FOLDER;
				if (!fii.getRemoteChildren().isEmpty()) {
					flags |= HAS_REMOTE_CHILDREN;
					hasRemoteChildren = true;
				}			
			} else if (!fii.isFile()) {
				/* symbolic links are stored as folders with extended flags */
				flags |= IS_FOLDER | IS_FLAGS_EXTENDED;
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
				// HAS_ORIGINAL_PROPERTIES is always set for remote files because the original
				// content type property block below is always written for them.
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
				// -1 stands for no stored line delimiter count, and in that case the property
				// block is written with zero entries.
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
					writer.writeInt(fii.getRemoteChildren().size());
					Iterator<Map.Entry<String, IVersionableHandle>> remoteChildren = fii.getRemoteChildren().entrySet().iterator();
					Iterator<IVersionableHandle> remoteVal = fii.getRemoteChildren().values().iterator();
					
					while (remoteVal.hasNext()) {
						int bitmask = 0;
						int i = 8;
						while (i != 0 && remoteVal.hasNext()) {
							// The first child of a group ends up in the highest used bit. For 3
							// children the types land in bits 2, 1 and 0.
							bitmask = bitmask << 1 | ((remoteVal.next() instanceof IFolderHandle) ? 0x1 : 0x0);
							--i;
						}
						writer.writeByte(bitmask);
						
						// i now holds how many children went into this bitmask, so the entries
						// iterator moves in step with the values iterator.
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
				
				if (hasCurrentProperties) {
					// Properties are written as a count followed by key/value pairs; only
					// contentType is stored here.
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

	/**
	 * Mirrors writeObject field for field; any change to one must be made in the other.
	 */
	protected Object readObject(InputStream input, int actualType) throws IOException, ClassNotFoundException {
		DataInputStream reader = new DataInputStream(input);
		
		/* entries of this type hold a single string */
		if ((actualType & 1) != 0) {
			String version = reader.readUTF();
			return version;
		}
		int count = reader.readInt();
		// The capacity is sized for the 0.75 load factor so that count entries fit without
		// rehashing.
		Map<ISharingMetadata$IConnectionComponent, InverseFileItemInfo> map = new LinkedHashMap<ISharingMetadata$IConnectionComponent, InverseFileItemInfo>((int)(count / .75f));
		
		while (count != 0) {
			String connectionItemType = reader.readUTF();
			String connectionNS = reader.readUTF();
			
			IContextHandle connection = (IContextHandle)IItemType.IRegistry.INSTANCE.getItemType(connectionItemType, connectionNS).createItemHandle(UUID.valueOf(reader.readUTF()), null);
			IComponentHandle component = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(reader.readUTF()), null);
			ISharingMetadata$IConnectionComponent key = new SharingMetadata2$ConnectionComponent(connection, component);
		
			short flags = reader.readShort();
			short extendedFlags;
			// The extended short is present only when both IS_FOLDER and bit 1<<5 are set,
			// matching the writer.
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
			
			// The symbolic link test must come first, because links also carry IS_FOLDER in the
			// main flags.
			if ( (extendedFlags & IS_SYMBOLIC_LINK) != 0) {
				/* a symbolic node */
				versionableHandle = (ISymbolicLinkHandle)ISymbolicLink.ITEM_TYPE.createItemHandle(UUID.valueOf(itemIdUUID), itemStateUUID);
				contentChanged = (flags & IS_CONTENT_CHANGED) != 0;
				remoteChildren = Collections.emptyMap();
				
				if (newStateHandle) {
					original_hash = ContentHash.valueOf(reader.readUTF());
					storedHash = ContentHash.valueOf(reader.readUTF());
				}
			} else if ((flags & IS_FOLDER) != 0 && (flags & HAS_LINE_DELIMITER) == 0 || (extendedFlags & IS_FOLDER) != 0) {
				/* a folder node */
				versionableHandle = (IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(UUID.valueOf(itemIdUUID), itemStateUUID);
				contentChanged = false;
				if ((flags & HAS_REMOTE_CHILDREN) != 0) {
					int size = reader.readInt();
					Map<String, IVersionableHandle> tmp = new LinkedHashMap<String, IVersionableHandle>((int)(size / 0.75));
					
					while (size != 0) {
						int bitmask = reader.readUnsignedByte();
						// A group holds min(size, 8) children, and the mask starts at the highest
						// used bit to match the writer. For 3 left, j runs 4, 2, 1.
						int i = Math.min(size - 1, 7);
						int j = 1 << i;
						while (j != 0) {
							String local = reader.readUTF();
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
				
				// A file without these flags keeps null or -1 values, which the writer maps back
				// to cleared flags.
				if ((flags & HAS_LINE_DELIMITER) != 0) {
					delimiter = FileLineDelimiter.getLineDelimiter(reader.readInt());
				}
				
				if ((flags & HAS_CURRENT_PROPERTIES) != 0) {
					int properties = reader.readInt();
					while (properties != 0) {
						String propertyId = reader.readUTF();
						String propertyValue = reader.readUTF();
						// Unknown property keys are read and skipped so that the pair count stays
						// in sync.
						if (propertyId.equals("contentType")) {
							contentType = propertyValue;
						}
						--properties;
					}
				}					
				
				remoteChildren = Collections.emptyMap();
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
			map.put(key, new InverseFileItemInfo(versionableHandle, contentChanged, original_lastContentChangeCheckStamp, parent, remoteName, loadedWithAlternateName, remoteChildren, localParent, name, original_hash, original_size, storedDelimiter, delimiter, storedContentType, contentType, storedPredecessorHintHash, storedSize, storedEncoding, storedHash, storedNumLineDelimiters, isExecutable, isOriginalExecutable));
			--count;
		}
		// The returned map cannot be modified and keeps entry order as stored.
		return Collections.unmodifiableMap(map);
	}
}
