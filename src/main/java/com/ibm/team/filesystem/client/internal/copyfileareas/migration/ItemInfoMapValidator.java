/*
 * Checks the serialized entries of a disk-backed item info map, one key/value pair per entry, and
 * writes each inconsistency it finds to the inherited log instead of stopping. For each entry,
 * validateEntry reads the key as a tagged name string and turns it into a path under the map
 * file's folder, relative to the copy file area root. It then reads the value as a tagged,
 * versioned record of file or folder metadata into a ForwardInfo. Both readers move a shared read
 * position through the heap and claim the bytes they consumed with the heap validator. Entries
 * that yield both a path and an item id are handed to the global metadata validator, and
 * beginValidation must run first because it computes the folder path that key names are appended
 * to.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.scm.common.LocaleUtil;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Relies on the inherited hv, gv, log, read position and field readers; each reader call takes the
 * next field at the current position, so the order of calls mirrors the record layout and the
 * claimed length is how far the position has moved.
 */
public class ItemInfoMapValidator extends DiskBackedHashMapEntriesValidator {
    /**
     * Tags that the first byte of a key and of a value are expected to hold; a mismatch is logged
     * but reading continues.
     */
    protected final static int STRING_TAG = 1;
    protected final static int FILE_ITEM_INFO_TAG = 2;
    /**
     * Accepted record versions, each appending fields to the one before: 5 adds line delimiters
     * and content types, 6 adds content id through line delimiter count, and 7 adds the executable
     * flags for files.
     */
    protected final static int METADATA_VERSION = 4;
    protected final static int METADATA_VERSION_M5D1 = 5;
    protected final static int METADATA_VERSION_M6D1 = 6;
    protected final static int METADATA_VERSION_RC1 = 7;
    protected final static long NULL_CHECKSUM = -1L;

    /**
     * When false, key names are normalized with LocaleUtil before hashing, so the stored hash must
     * match the normalized form.
     */
    protected boolean isCaseSensitive;
    protected File cfaRoot;
    /**
     * Folder of the map file relative to cfaRoot, as an absolute path without device; set by
     * beginValidation and prefixed to each key name.
     */
    protected IPath subPath;

    /**
     * Only stores its inputs; subPath stays null until beginValidation, so calling validateEntry
     * first would fail with a NullPointerException in validateKey once a name is read.
     */
    public ItemInfoMapValidator(File rootPath, boolean isCaseSensitive, HeapValidator hv, GlobalMetadataValidator gv) throws IOException {
        super(hv, gv);
        this.cfaRoot = rootPath;
        this.isCaseSensitive = isCaseSensitive;
    }

    @Override
    public void beginValidation() throws IOException {
        super.beginValidation();
        // The name mismatch is only logged; validation continues with the file as given.
        if (!hv.getHeapFile().getName().equals(".iteminfo.dat")) 
            log.append("Invalid item info map file name " + hv.getHeapFile() + "\n");
        // Example: root canonical path /ws/area (2 segments) and heap file
        // /ws/area/src/pkg/.iteminfo.dat give src/pkg/.iteminfo.dat after removing 2 leading
        // segments, src/pkg after dropping the file name, and /src/pkg once made absolute. Using
        // canonical paths on both sides keeps the segment count consistent.
        subPath = new Path(hv.getHeapFile().getCanonicalPath())
						.removeFirstSegments(new Path(cfaRoot.getCanonicalPath()).segmentCount())
						.removeLastSegments(1)
						.setDevice(null)
						.makeUNC(false)
						.removeTrailingSeparator()
						.makeAbsolute();
    }
    
    @Override
    public void validateEntry(long entryOffset, long keyOffset, boolean keyIsHeapADT, long valueOffset, boolean valueIsHeapADT, int hash,
    		RAFWrapper raf) throws IOException {           
        // The heap-ADT flags are expected clear on both key and value; when set they are logged
        // and the entry is still read as a plain key and value.
        if (keyIsHeapADT)
        	log.append("HeapADT attribute unexpectedly set on item info key of entry at " + entryOffset + "\n");
        if (valueIsHeapADT)
        	log.append("HeapADT attribute unexpectedly set on item info value of entry at " + entryOffset + "\n");
        
        // Key and value are validated independently, so a broken key does not stop the value from
        // being read and claimed.
        IPath path = validateKey(entryOffset, keyOffset, hash, raf);
        ForwardInfo info = validateValue(entryOffset, valueOffset, raf);
        
        // validateValue never returns null, but its item id stays null when the handle could not
        // be read; such entries, and those with no usable key path, are not forwarded.
        if ((path != null) && (info.getItemId() != null))
            gv.addForwardInfo(path, info);
    }
    
    protected IPath validateKey(long entryOffset, long keyOffset, int hashCode, RAFWrapper raf) throws IOException {
        // A key pointer outside the working area is logged and nothing is claimed, because the
        // return comes before the try block.
        if ((keyOffset < 0) || (keyOffset >= hv.getWorkingAreaSize())) {
            log.append("The item info key pointer is at an impossible location " + keyOffset + " at " + entryOffset + "\n");
            return null;
        }
        setPosition(keyOffset);
        
        // The finally block claims from keyOffset up to the current position even on early return
        // or exception, so the heap check sees exactly the bytes consumed, such as just the tag
        // byte when the name could not be read.
        try {
        	int prefix;
            prefix = validateByte("item info key", keyOffset, "tag", raf);
            // validateByte returns -1 when the byte could not be read; a wrong but readable tag is
            // only logged.
            if (prefix == -1)
            	return null;
            if (prefix != STRING_TAG)
            	log.append("Unexpected tag found instead of STRING_TAG " + prefix + " at offset " + keyOffset + "\n");
            
            String name = validateString("item info key", keyOffset, "name", raf);
            IPath result = null;
            if (name != null)  {
	            result = subPath.append(name);
	            // An invalid segment is logged, but the path is still returned and the key still
	            // registered.
	            if (!Path.ROOT.isValidSegment(name)) {
	                log.append("The item name \"" + name + "\" at offset " + keyOffset + " is not valid\n");
	            }
            
	            String hashName;
	            // hashName, not the raw name, is what the stored hash must match and what is
	            // passed first in the CaseInsensitiveString to addKey; the original name travels
	            // with it for messages.
	            if (!isCaseSensitive)
	                hashName = LocaleUtil.fileSystemNormalization(name);
	            else
	                hashName = name;
	            addKey(new CaseInsensitiveString(hashName, name), entryOffset, keyOffset, "item info");
	            // The entry's hash must equal String.hashCode of hashName; a mismatch is logged
	            // with both values and does not change the returned path.
	            if (hashCode != hashName.hashCode())
	                log.append("The entry at " + entryOffset + " contains a hash code (" + hashCode + ") for item info key at " + keyOffset + " with name \"" + name + "\" and hash name \"" + hashName + "\" whose hash code is " + hashName.hashCode() + "\n");
            }
            return result;
        } finally {
            hv.claim(new HeapValidator.HeapClaimant(keyOffset, getPosition() - keyOffset, "Item Info Key"));
        }
    }
    
    protected ForwardInfo validateValue(long entryOffset, long valueOffset, RAFWrapper raf) throws IOException {
    	// Numeric fields start at -1 so a caller can tell a field that was never reached, after an
    	// early return or in an older version, from a real value.
    	ForwardInfo result = new ForwardInfo();
    	result.setLastModification(-1L);
    	result.setLocalSize(-1L);
    	result.setRemoteSize(-1L);
    	result.setRemoteChecksum(-1L);
    	result.setNumLineDelimiters(-1L);

        // A value pointer beyond the working area is logged and the defaults are returned with
        // nothing claimed, since the return comes before the try block.
        if ((valueOffset < 0) || (valueOffset > hv.getWorkingAreaSize())) {
            log.append("The item info value pointer is at an impossible location " + valueOffset + " at " + entryOffset + "\n");
            return result;
        }
        setPosition(valueOffset);
        
        // Fields are read strictly in record order; each early return on a -1 read stops at the
        // first unreadable field, and finally still claims the bytes read so far.
        try {
        	int prefix;
            prefix = validateByte("item info value", valueOffset, "tag", raf);
            if (prefix == -1)
            	return result;
            if (prefix != FILE_ITEM_INFO_TAG)
            	log.append("Unexpected tag found instead of FILE_ITEM_INFO_TAG " + prefix + " at offset " + valueOffset + "\n");
            
            long version;
            version = validateInt("item info value", valueOffset, "version", raf);
            if (version == -1L)
            	return result;
            // An unknown version is logged but reading continues; the later numeric gates then
            // decide how far to read, so a version 9 record is read through the RC1 fields.
            switch ((int)version) {
            case METADATA_VERSION:
			case METADATA_VERSION_M5D1:
			case METADATA_VERSION_M6D1:
			case METADATA_VERSION_RC1:
			break;
			
			default:
            	log.append("Unexpected version found " + version + " at offset " + valueOffset + "\n");
            }
            
            int isFolder = validateByte("item info value", valueOffset, "isFolder", raf);
            if (isFolder == -1)
            	return result;
            // (x & ~1) != 0 holds for any value other than 0 or 1; for 2, 2 & ~1 = 2, so it is
            // logged, yet it still counts as true because later tests only check != 0. Every flag
            // byte below follows the same pattern.
            if ((isFolder & ~1) != 0)
            	log.append("Unexpected value found for isFolder " + isFolder + " at offset " + valueOffset + "\n");
            result.setFolder(isFolder != 0);

            // A handle like "abc|def" splits at the first '|' into item id "abc" and state id
            // "def"; without '|' the whole handle is the item id and the state id stays null.
            String item = validateHandle("item info value", valueOffset, "item", raf);
            if (item != null) {
                String itemId = item;
                String stateId = null;
                final int index = item.indexOf('|');
                if (index != -1) {
                    itemId = item.substring(0, index);
                    stateId = item.substring(index+1);
                }
                result.setItemId(itemId);
                result.setStateId(stateId);
            }
            // Only file records carry the modification stamp, so for folders the next byte read is
            // hasParent.
            if (isFolder == 0) {
            	long[] lastMod = validateLong("item info value", valueOffset, "last modification", raf);
            	// validateLong returns the value in element 0 and -1 in element 1 on a failed
            	// read, so -1 in element 0 is a readable value meaning no stamp.
            	if (lastMod[1] == -1)
            		return result;
            	// A file with a real stamp is expected to have a state id in its handle.
            	if ((lastMod[0] != -1L) && (item != null) && (item.indexOf('|') == -1))
            		log.append("File \"" + item + "\" has no state id but has modification stamp " + lastMod[0] + " at " + valueOffset + "\n");
            	result.setLastModification(lastMod[0]);
            }
            
            int hasParent;
            hasParent = validateByte("item info value", valueOffset, "hasParent", raf);
            if (hasParent == -1)
            	return result;
            if ((hasParent & ~1) != 0)
            	log.append("Unexpected value found for hasParent " + hasParent + " at offset " + valueOffset + "\n");
            // Parent handle and parent name are present only when hasParent is set; an item with a
            // remote parent is expected to carry a state id, and a file with a state id is
            // expected to have a remote parent.
            if (hasParent != 0) {
                String parent = validateHandle("item info value", valueOffset, "parent folder", raf);
                result.setRemoteParentId(parent);
                String name;
                name = validateString("item info value", valueOffset, "parent folder name", raf);
                if (name != null && !Path.ROOT.isValidSegment(name)) {
                    log.append("The parent name \"" + name + "\" at offset " + valueOffset + " is not valid\n");
                }
                if ((item != null) && (item.indexOf('|') == -1))
                	log.append("The item \"" + item + "\" has a remote parent, but no state id at offset " + valueOffset + "\n");
                result.setRemoteName(name);
            } else {
            	if ((isFolder == 0) && (item != null) && (item.indexOf('|') != -1))
            		log.append("The file \"" + item + "\" has a state id, but no remote parent at offset " + valueOffset + "\n");
            }
            
            int hasHash;
            hasHash = validateByte("item info value", valueOffset, "hasHash", raf);
            if (hasHash == -1)
            	return result;
            if ((hasHash & ~1) != 0)
            	log.append("Unexpected value found for hasHash " + hasHash + " at offset " + valueOffset + "\n");
            // A local hash is expected only on files; a file with a remote parent but no hash is
            // logged.
            if (hasHash != 0) {
            	if (isFolder != 0)
            		log.append("Unexpected folder has hash at " + valueOffset + "\n");
            	long[] hash = validateLong("item info value", valueOffset, "hash", raf);
            	if (hash[1] == -1)
            		return result;
            	result.setLocalChecksum(new HashCode(hash[0]));
            } else {
            	if ((isFolder == 0) && (hasParent != 0))
            		log.append("Unexpected file has no hash but has remote parent at " + valueOffset + "\n");
            }
            			
            // Read for both files and folders, with -1 meaning no size; a size is expected only on
            // files with a remote parent, and the value is stored even when that check logs.
            long[] localSize = validateLong("inverse item info value", valueOffset, "size", raf);
            if (localSize[1] == -1)
            	return result;
            if (localSize[0] == -1) {
            	if ((isFolder == 0) && (hasParent != 0))
            		log.append("Unexpected file has no size but has remote parent at " + valueOffset + "\n");
            } else if (isFolder != 0) {
            	log.append("Folder at " + valueOffset + " has localSize " + localSize[0] + "\n");
            } else if (hasParent == 0) {
            	log.append("File at " + valueOffset + " has localSize " + localSize[0] + " but no remote parent\n");
            }
        	result.setLocalSize(localSize[0]);
            
            // Version 4 records end here; such a file returns after localSize with line
            // delimiters, content types and remote fields still at their defaults.
            if (version < METADATA_VERSION_M5D1)
            	return result;
            
            long origLineDelimiterOrd = -1L;
            int origLineDelimiterPresent = validateByte("inverse item info value", valueOffset, "origLineDelimiterPresent", raf);
            if (origLineDelimiterPresent == -1)
            	return result;
            if ((origLineDelimiterPresent & ~1) != 0)
            	log.append("Unexpected value found for origLineDelimiterPresent " + origLineDelimiterPresent + " at offset " + valueOffset + "\n");
            // The ordinal is logged in the folder or parentless message before the -1 read check,
            // so a failed read shows there as -1 and then stops reading.
            if (origLineDelimiterPresent != 0){
            	origLineDelimiterOrd = validateInt("inverse item info value", valueOffset, "origLineDelimiter", raf);
            	if (isFolder != 0)
            		log.append("Folder at offset " + valueOffset + " has original line delimiter \"" + origLineDelimiterOrd + "\"\n");
            	else if (hasParent == 0)
            		log.append("File at " + valueOffset + " has original line delimiter \"" + origLineDelimiterOrd + "\" but no remote parent\n");
            	if (origLineDelimiterOrd == -1)
            		return result;
            	// validateLineDelimeter turns the ordinal into a FileLineDelimiter, using the
            	// given context in its messages.
            	FileLineDelimiter origLineDelimiter = validateLineDelimeter((int)origLineDelimiterOrd, "inverse item info value", valueOffset, "origLineDelimiter");
            	result.setRemoteLineDelimiter(origLineDelimiter);
            }

            int currentLineDelimiterPresent = validateByte("inverse item info value", valueOffset, "currentLineDelimiterPresent", raf);
            if (currentLineDelimiterPresent == -1)
            	return result;
            if ((currentLineDelimiterPresent & ~1) != 0)
            	log.append("Unexpected value found for currentLineDelimiterPresent " + currentLineDelimiterPresent + " at offset " + valueOffset + "\n");
            if (currentLineDelimiterPresent != 0) {
            	long currentLineDelimiterOrd = validateInt("inverse item info value", valueOffset, "currentLineDelimiter", raf);
            	if (isFolder != 0)
            		log.append("Folder entry at offset " + valueOffset + " has current line delimiter \"" + currentLineDelimiterOrd + "\"\n");
            	if (currentLineDelimiterOrd == -1)
            		return result;
            	FileLineDelimiter currentLineDelimiter = validateLineDelimeter((int)currentLineDelimiterOrd, "inverse item info value", valueOffset, "currentLineDelimiter");
            	result.setLocalLineDelimiter(currentLineDelimiter);
            } else if ((isFolder == 0) && (origLineDelimiterPresent != 0)) {
            	log.append("File entry at offset " + valueOffset + " has original line delimiter but not a current one\n");
            }

            int origContentTypePresent = validateByte("inverse item info value", valueOffset, "origContentTypePresent", raf);
            if (origContentTypePresent == -1)
            	return result;
            if ((origContentTypePresent & ~1) != 0)
            	log.append("Unexpected value found for origContentTypePresent " + origContentTypePresent + " at offset " + valueOffset + "\n");
            // The original content type and original line delimiter are expected together; either
            // one without the other is logged.
            if (origContentTypePresent != 0) {
            	String origContentType = validateString("inverse item info value", valueOffset, "origContentType", raf);
            	if (isFolder != 0)
            		log.append("Folder at offset " + valueOffset + " has original content type \"" + origContentType + "\"\n");
            	else if (hasParent == 0)
            		log.append("File at " + valueOffset + " has original content type \"" + origContentType + "\" but no remote parent\n");
            	if (origLineDelimiterPresent == 0)
            		log.append("Item at " + valueOffset + " has original content type \"" + origContentType + "\" but no original line delimiter\n");
            	result.setRemoteContentType(origContentType);
            } else if (origLineDelimiterPresent != 0) {
            	log.append("Item at " + valueOffset + " has original line delimiter \"" + origLineDelimiterOrd + "\" but no original content type\n");
            }

            int currentContentTypePresent = validateByte("inverse item info value", valueOffset, "currentContentTypePresent", raf);
            if (currentContentTypePresent == -1)
            	return result;
            if ((currentContentTypePresent & ~1) != 0)
            	log.append("Unexpected value found for currentContentTypePresent " + currentContentTypePresent + " at offset " + valueOffset + "\n");
            if (currentContentTypePresent != 0) {
            	String currentContentType = validateString("inverse item info value", valueOffset, "currentContentType", raf);
            	if (isFolder != 0)
            		log.append("Folder entry at offset " + valueOffset + " has current content type \"" + currentContentType + "\"\n");
            	result.setLocalContentType(currentContentType);
            } else if ((isFolder == 0) && (origContentTypePresent != 0)) {
            	log.append("File entry at offset " + valueOffset + " has original content type but not a current one\n");
            }
            
            // Version 5 records end after the current content type.
            if (version < METADATA_VERSION_M6D1)
            	return result;
            
            String contentId = null;
            int contentIdPresent = validateByte("inverse item info value", valueOffset, "contentIdPresent", raf);
            if (contentIdPresent == -1)
            	return result;
            if ((contentIdPresent & ~1) != 0)
            	log.append("Unexpected value found for contentIdPresent " + contentIdPresent + " at offset " + valueOffset + "\n");
            // Delta predecessor, size in repo, encoding, checksum in repo and delimiter count are
            // each expected only when a content id is present, and size and checksum in repo are
            // also required once it is.
            if (contentIdPresent != 0) {
            	contentId = validateUUID("inverse item info value", valueOffset, "contentId", raf);
            	if (isFolder != 0)
            		log.append("Folder at offset " + valueOffset + " has content id \"" + contentId + "\"\n");
            	else if (hasParent == 0)
            		log.append("File at " + valueOffset + " has content id \"" + contentId + "\" but no remote parent\n");
            	if (origLineDelimiterPresent == 0)
            		log.append("Item at " + valueOffset + " has content id \"" + contentId + "\" but no original line delimiter\n");
            	if (origContentTypePresent == 0)
            		log.append("Item at " + valueOffset + " has content id \"" + contentId + "\" but no original content type\n");
            	result.setContentId(contentId);
            }

            int deltaPredecessorPresent = validateByte("inverse item info value", valueOffset, "deltaPredecessorPresent", raf);
            if (deltaPredecessorPresent == -1)
            	return result;
            if ((deltaPredecessorPresent & ~1) != 0)
            	log.append("Unexpected value found for deltaPredecessorPresent " + deltaPredecessorPresent + " at offset " + valueOffset + "\n");
            if (deltaPredecessorPresent != 0) {
            	String deltaPredecessor = validateUUID("inverse item info value", valueOffset, "deltaPredecessor", raf);
            	if (isFolder != 0)
            		log.append("Folder at offset " + valueOffset + " has delta predecessor \"" + deltaPredecessor + "\"\n");
            	else if (hasParent == 0)
            		log.append("File at " + valueOffset + " has delta predecessor \"" + deltaPredecessor + "\" but no remote parent\n");
            	if (contentIdPresent == 0)
            		log.append("Item at " + valueOffset + " has delta predecessor \"" + deltaPredecessor + "\" but no content id\n");
            	result.setDeltaPredecessor(deltaPredecessor);
            }
            
            // -1 in element 0 means no size in repo; it is still stored as the remote size, so the
            // absent case matches the default.
            long[] sizeInRepo = validateLong("inverse item info value", valueOffset, "sizeInRepo", raf);
            if (sizeInRepo[1] == -1)
            	return result;
            if (sizeInRepo[0] != -1L) {
            	if (isFolder != 0)
            		log.append("Folder at offset " + valueOffset + " has size in repo \"" + sizeInRepo[0] + "\"\n");
            	else if (hasParent == 0)
            		log.append("File at " + valueOffset + " has size in repo \"" + sizeInRepo[0] + "\" but no remote parent\n");
            	if (contentIdPresent == 0)
            		log.append("Item at " + valueOffset + " has size in repo \"" + sizeInRepo[0] + "\" but no content id\n");
            } else if (contentIdPresent != 0) {
            	log.append("Item at " + valueOffset + " has content id \"" + contentId + "\" but no size in repo\n");
            }
            result.setRemoteSize(sizeInRepo[0]);
            
            int contentEncodingPresent = validateByte("inverse item info value", valueOffset, "contentEncodingPresent", raf);
            if (contentEncodingPresent == -1)
            	return result;
            if ((contentEncodingPresent & ~1) != 0)
            	log.append("Unexpected value found for contentEncodingPresent " + contentEncodingPresent + " at offset " + valueOffset + "\n");
            if (contentEncodingPresent != 0) {
            	String encoding = validateString("inverse item info value", valueOffset, "contentEncoding", raf);
            	if (isFolder != 0)
            		log.append("Folder at offset " + valueOffset + " has content encoding \"" + encoding + "\"\n");
            	else if (hasParent == 0)
            		log.append("File at " + valueOffset + " has content encoding \"" + encoding + "\" but no remote parent\n");
            	if (contentIdPresent == 0)
            		log.append("Item at " + valueOffset + " has content encoding \"" + encoding + "\" but no content id\n");
            	result.setRemoteEncoding(encoding);
            }
            
            long[] checksumInRepo = validateLong("inverse item info value", valueOffset, "checksumInRepo", raf);
            if (checksumInRepo[1] == -1)
            	return result;
            if (checksumInRepo[0] != -1L) {
            	if (isFolder != 0)
            		log.append("Folder at offset " + valueOffset + " has checksum in repo \"" + checksumInRepo[0] + "\"\n");
            	else if (hasParent == 0)
            		log.append("File at " + valueOffset + " has checksum in repo \"" + checksumInRepo[0] + "\" but no remote parent\n");
            	if (contentIdPresent == 0)
            		log.append("Item at " + valueOffset + " has checksum in repo \"" + checksumInRepo[0] + "\" but no content id\n");
            } else if (contentIdPresent != 0) {
            	log.append("Item at " + valueOffset + " has content id \"" + contentId + "\" but no checksum in repo\n");
            }
            result.setRemoteChecksum(checksumInRepo[0]);

            // Unlike size and checksum, a missing delimiter count is not logged when a content id
            // exists.
            long[] numDelimiters = validateLong("inverse item info value", valueOffset, "numDelimiters", raf);
            if (numDelimiters[1] == -1)
               	return result;
            if (numDelimiters[0] != -1L) {
               	if (isFolder != 0)
               		log.append("Folder at offset " + valueOffset + " has num delimiters \"" + numDelimiters[0] + "\"\n");
               	else if (hasParent == 0)
               		log.append("File at " + valueOffset + " has num delimiters \"" + numDelimiters[0] + "\" but no remote parent\n");
               	if (contentIdPresent == 0)
               		log.append("Item at " + valueOffset + " has num delimiters \"" + numDelimiters[0] + "\" but no content id\n");
               }
            result.setNumLineDelimiters(numDelimiters[0]);
            
            // Version 6 records and all folder records end after the delimiter count; only version
            // 7 file records carry the two executable flags.
            if (version < METADATA_VERSION_RC1 || isFolder != 0)
               	return result;

            int isExecutable = validateByte("inverse item info value", valueOffset, "isExecutable", raf);
            if (isExecutable == -1)
            	return result;
            if ((isExecutable & ~1) != 0)
            	log.append("Unexpected value found for isExecutable " + isExecutable + " at offset " + valueOffset + "\n");
            result.setLocalExecutable(isExecutable != 0);
            
            // A failed read here does not return early; the method still reaches the final return,
            // with remote executable left unset.
            int isOrigExecutable = validateByte("inverse item info value", valueOffset, "isOrigExecutable", raf);
            if (isOrigExecutable != -1) {
	            if ((isOrigExecutable & ~1) != 0)
	               	log.append("Unexpected value found for isOrigExecutable " + isOrigExecutable + " at offset " + valueOffset + "\n");
	            result.setRemoteExecutable(isOrigExecutable != 0);
            }
        } finally {
            // Claims from valueOffset to the current position, so a truncated record claims only
            // the bytes actually read.
            hv.claim(new HeapValidator.HeapClaimant(valueOffset, getPosition() - valueOffset, "Item Info Value"));
        }
        
        return result;
    }
 }
