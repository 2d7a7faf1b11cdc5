package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

// Persistent storage of metadata
class SharingMetadata2$MetadataStore extends Store {
    
    /**
     * Bumped only when the record layout changes, since readCustomMetadata rejects any store
     * written with a different value instead of trying to parse it.
     */
    private static final int METADATA_VERSION = 1;
    /**
     * Bits of the short flags word at the head of each record. Each HAS_ bit says whether an
     * optional field is present, so reader and writer must test the same bits in the same order.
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
    /**
     * The highest bit is 8192, so every flag fits in the 16-bit writeShort. A new flag above 16384
     * would need a wider field and a new METADATA_VERSION.
     */
    private static final int IS_SYMBOLIC_LINK = 8192;

    final SharingMetadata2 sharingMetadata;
    
    public SharingMetadata2$MetadataStore(SharingMetadata2 sharing, File file) {
        super(file, sharing.heapMgr);
        sharingMetadata = sharing;
    }
    @Override
    protected void writeCustomMetadata(DataOutputStream out) throws IOException {
        super.writeCustomMetadata(out);
        // Written after the superclass metadata, so readCustomMetadata must read in the same
        // order.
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
    
    protected long persistStream(ByteArrayOutputStream stream) throws IOException {
        // The heap slot is sized from the fully buffered record, which is why each record is built
        // in memory before anything is written.
        long where = heap.allocate(stream.size());
        stream.writeTo(heap.getOutputStream(where));
        return where;
    }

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
        // A state id marks a shared item. Only shared items carry the state id and the original
        // hash, length and property fields.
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
        // There is no flag bit for this one. Its presence is encoded by a property count of 1 or 0
        // written near the end of the record.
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
            // -1 is the sentinel for "unknown", and it is also what the reader yields when the
            // count is absent.
            if (info.getStoredNumLineDelimiters() != -1L) {
                hasNumLineDelimiters = true;
            }
            if (info.getLastContentChangeCheckStamp() != -1L) {
                hasLastCheckStamp = true;
                localFlags |= HAS_LAST_CONTENT_CHANGE_CHECK_STAMP;
            }
        } else {
            localFlags |= IS_SYMBOLIC_LINK;
            if (info.isContentChanged()) {
                localFlags |= IS_CONTENT_CHANGED;
            }
        }
        
        if (info.isLoadedWithAnotherName()) {
            localFlags |= IS_LOADED_WITH_ANOTHER_NAME;
        }
        
        // The field order from here on is the record format. Every write must match a read, in the
        // same order, in readObject.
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
                // Stored as the delimiter's dbValue. The reader turns it back with
                // FileLineDelimiter.getLineDelimiter.
                out.writeInt(info.getLineDelimiter().dbValue());
            }
            if (hasContentType) {
                // current properties encoded as key/value pairs
                out.writeInt(1);
                out.writeUTF("contentType"); //$NON-NLS-1$
                out.writeUTF(info.getContentType());
            } else {
                // This zero count is written, but readObject reads the count only when
                // HAS_CURRENT_PROPERTIES is set, so reader and writer disagree on this path.
                out.writeInt(0);
            }
            if (isSharedItem) {
                if (hasLastCheckStamp) {
                    out.writeLong(info.getLastContentChangeCheckStamp());
                }

                out.writeUTF(info.getHash().toString());
                out.writeLong(info.getContentLength());
                // Unconditional for shared files, so the original line delimiter must be non-null
                // here.
                out.writeInt(info.getOriginalLineDelimiter().dbValue());

                // original properties encoded as key/value pairs
                out.writeInt(1);
                out.writeUTF("contentType"); //$NON-NLS-1$
                out.writeUTF(info.getOriginalContentType());

                if (hasPredecessorHintHash) {
                    out.writeUTF(info.getStoredPredecessorHintHash().toString());
                }
                // oSize has no flag and is always written for shared files, -1 included.
                out.writeLong(info.getStoredSize());
                if (hasEncoding) {
                    out.writeUTF(info.getStoredEncoding());
                }
                
                out.writeUTF(info.getStoredHash().toString());
                if (hasNumLineDelimiters) {
                    // stored line delimiter count encoded as a key/value pair
                    out.writeInt(1);
                    out.writeUTF("numLineDelim"); //$NON-NLS-1$
                    // Stored as text, so the reader parses it back with Long.parseLong.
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

    protected Object readObject(InputStream inStream, int flags) throws IOException, ClassNotFoundException {
        DataInputStream in = new DataInputStream(inStream);
        // Keys come back wrapped with the store's case sensitivity, so lookups compare names the
        // way the file system does.
        if ((flags & 1) != 0) {
            // its the key, we're generating a string wrapper here
            return new StringWrapper(in.readUTF(), sharingMetadata.isCaseSensitive);
        }
        // Sign extension is harmless here because the highest flag used is 8192, below bit 15.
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
            // The parent is rebuilt from its item id only, with no state id.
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
        
        // The symbolic-link bit is tested before the folder bit, the same precedence as the
        // writer's folder/file/other branches.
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
                // An unshared link is always reported as unchanged, even if IS_CONTENT_CHANGED was
                // written.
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
            if ((localFlags & HAS_CURRENT_PROPERTIES) != 0) {
                // read property count
                int propertyCount = in.readInt();
                // Unknown keys are read and ignored, so extra pairs do not misalign the following
                // fields.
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
                // Written unconditionally for shared files, so there is no flag check here.
                originalLineDelimiter = FileLineDelimiter.getLineDelimiter(in.readInt());
                originalContentType = null;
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
                // This count is read even with no flag bit: 0 means no stored line delimiter
                // count, leaving -1.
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
        
        return new FileItemInfo(
                handle, isContentChanged, lastContentChangeCheckStamp, parent,
                parentName, isLoadedWithAnotherName, hash, contentLength,
                originalLineDelimiter, lineDelimiter, originalContentType,
                contentType, predecessorHintHash, oSize, oEncoding, oHash,
                oNumLineDelimiters, isExecutable, isOriginalExecutable);
    }
}
