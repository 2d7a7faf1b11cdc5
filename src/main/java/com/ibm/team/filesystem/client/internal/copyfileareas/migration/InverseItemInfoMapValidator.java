/*
 * Checks one copy file area's inverse item info map file and rebuilds its records. The base class
 * hands over each hash map entry, and validateEntry reads the key before the value. The key is a
 * tagged string item id. The value is a tagged, versioned list of records, each tied to a
 * connection and component pair. Each read goes through the inherited validate* readers, which
 * advance a shared position that setPosition sets and getPosition reports. Any anomaly is appended
 * to log, the bytes consumed are claimed through hv, and each decoded record is passed to gv with
 * addInverseInfo.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import com.ibm.team.filesystem.client.internal.copyfileareas.ItemComponentConnection;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.scm.common.IContextHandle;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.Path;

public class InverseItemInfoMapValidator extends DiskBackedHashMapEntriesValidator {
	
	/**
	 * Tag bytes expected at the start of a key and of a value. A different tag is only logged, and
	 * reading goes on with the same layout.
	 */
	protected static final int STRING_TAG = 1;
	protected static final int INVERSE_ITEM_INFO_TAG = 3;
	
	/**
	 * Known value layout versions. Each later version appends fields, and validateValue reads them
	 * with >= tests, so the numeric order of these constants matters.
	 */
	protected static final int METADATA_VERSION = 4;
	protected static final int METADATA_VERSION_M5D1 = 5;
	protected static final int METADATA_VERSION_M6D1 = 6;
	protected static final int METADATA_VERSION_RC1 = 7;
	
	/**
	 * Marks an absent numeric field. It is both the default put on every fresh InverseInfo and the
	 * stored value meaning "not present" for stamps, sizes and checksums.
	 */
	protected static final long NULL_CHECKSUM = -1;
	
	/**
	 * Pairs a connection id with a component id, used only to spot a pair repeated inside one
	 * value. Instances are made only when both ids are non-null, which equals and hashCode rely on
	 * because they call methods on the fields directly.
	 */
	protected static class ConnectionComponent {
		protected String connection;
		protected String component;
		
		public ConnectionComponent(String connection, String component) {
			this.connection = connection;
			this.component = component;
		}
		
		/**
		 * Equal only when both ids match by String.equals. A null or foreign argument fails the
		 * instanceof test and gives false.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof ConnectionComponent)) {
				return false;
			}
			ConnectionComponent other = (ConnectionComponent) obj;
			if (other.connection.equals(connection) && other.component.equals(component)) {
				return true;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// XOR of the two string hashes, so (a, b) and (b, a) land in the same bucket. equals
			// still tells them apart, because it compares connection with connection and component
			// with component.
			return connection.hashCode() ^ component.hashCode();
		}
	}
	
	/**
	 * Directory the heap file must sit in directly; beginValidation compares it with the heap
	 * file's parent.
	 */
	protected File cfaRoot;
	
	/**
	 * hv and gv go to the base class, where the methods here use them: hv for the heap file,
	 * working area size and byte claims, and gv to collect decoded records.
	 */
	public InverseItemInfoMapValidator(File rootPath, HeapValidator hv, GlobalMetadataValidator gv) throws IOException {
		super(hv, gv);
		this.cfaRoot = rootPath;
	}
	
	@Override
	public void beginValidation() throws IOException {
		// The base checks run first. The name and location checks below only log, and validation
		// carries on either way.
		super.beginValidation();
		if (!hv.getHeapFile().getName().equals(".inverseiteminfo.dat")) {
			log.append("Invalid inverse item info map file name " + hv.getHeapFile() + "\n");
		}
		// File.equals compares paths, not resolved files, so the same directory spelled another
		// way is also reported.
		if (!hv.getHeapFile().getParentFile().equals(cfaRoot)) {
			log.append("Invalid inverse item info map location " + hv.getHeapFile() + " relative to root " + cfaRoot + "\n");
		}
	}
	
	@Override
	public void validateEntry(long entryOffset, long keyOffset, boolean keyIsHeapADT, long valueOffset, boolean valueIsHeapADT, int hash, RAFWrapper raf) throws IOException {
		// Neither side of this map should carry the HeapADT flag. The flag is logged, but the
		// entry is still read.
		if (keyIsHeapADT) {
			log.append("HeapADT attribute unexpectedly set on inverse item info key of entry at " + entryOffset + "\n");
		}
		if (valueIsHeapADT) {
			log.append("HeapADT attribute unexpectedly set on inverse item info value of entry at " + entryOffset + "\n");
		}
		// The key goes first because its item id feeds validateValue's mismatch checks, the
		// own-parent check and the record's item id. A null id skips those checks.
		String itemId = validateKey(entryOffset, keyOffset, hash, raf);
		validateValue(entryOffset, valueOffset, raf, itemId);
	}
	
	/**
	 * Reads a tag byte and then a UUID item id, and returns the id, or null when it is out of
	 * range or unreadable. A readable id is registered through addKey, and the entry's stored hash
	 * is compared with String.hashCode of that id.
	 */
	protected String validateKey(long entryOffset, long keyOffset, int hashCode, RAFWrapper raf) throws IOException {
		// The key pointer must lie in [0, working area size). For example, with a size of 4096 an
		// offset of 4096 is rejected and logged, and nothing is claimed.
		if (keyOffset >= 0 && keyOffset < hv.getWorkingAreaSize()) {
			setPosition(keyOffset);
			try {
				int tag = validateByte("inverse item info key", keyOffset, "tag", raf);
				// A -1 from a reader means the field could not be read, so reading stops. The
				// finally block still claims whatever was consumed.
				if (tag == -1) {
					return null;
				}
				if (tag != STRING_TAG) {
					log.append("Unexpected tag found instead of STRING_TAG " + tag + " at offset " + keyOffset + "\n");
				}
				String itemId = validateUUID("inverse item info key", keyOffset, "item id", raf);
				if (itemId != null) {
					addKey(itemId, entryOffset, keyOffset, "inverse item info");
					if (hashCode != itemId.hashCode()) {
						log.append("The entry at " + entryOffset + " contains a hash code (" + hashCode + ") for inverse item info key at " + keyOffset + " with item id \"" + itemId + "\" whose hash code is " + itemId.hashCode() + "\n");
					}
				}
				return itemId;
			} finally {
				// Claims from the key start to the current position, even after an early return.
				// For example, a key at 200 with the position at 218 afterwards gives an 18-byte
				// claim.
				hv.claim(new HeapValidator.HeapClaimant(keyOffset, getPosition() - keyOffset, "Inverse Item Info Key"));
			}
		} else {
			log.append("The inverse item info key pointer is at an impossible location " + keyOffset + " at " + entryOffset + "\n");
		}
		return null;
	}
	
	/**
	 * Reads the value as a tag, a version and a record count, then that many records of fields in
	 * fixed order. Each read advances the shared position, so the order of reads here must match
	 * the stored layout exactly.
	 */
	protected void validateValue(long entryOffset, long valueOffset, RAFWrapper raf, String keyItem) throws IOException {
		// Unlike the key bound, this bound accepts an offset equal to the working area size.
		if (valueOffset >= 0 && valueOffset <= hv.getWorkingAreaSize()) {
			setPosition(valueOffset);
			// The record being built lives outside the try block, so that the finally block can
			// see one that was only partly read.
			ItemComponentConnection icc = null;
			InverseInfo info = null;
			try {
				int tag = validateByte("inverse item info value", valueOffset, "tag", raf);
				if (tag == -1) {
					return;
				}
				if (tag != INVERSE_ITEM_INFO_TAG) {
					log.append("Unexpected tag found instead of INVERSE_ITEM_INFO_TAG " + tag + " at offset " + valueOffset + "\n");
				}
				long version = validateInt("inverse item info value", valueOffset, "version", raf);
				if (version == -1) {
					return;
				}
				// An unknown version is only logged. Parsing goes on, and the >= tests below
				// choose the tail fields: version 9 reads everything through the executable flags,
				// while version 3 stops after the local size.
				switch((int)(version)) {
					case METADATA_VERSION:
					case METADATA_VERSION_M5D1:
					case METADATA_VERSION_M6D1:
					case METADATA_VERSION_RC1:
						break;
					default:
						log.append("Unexpected version found " + version + " at offset " + valueOffset + "\n");
				}
				long mapSize = validateInt("inverse item info value", valueOffset, "map size", raf);
				if (mapSize == -1) {
					return;
				}
				// The size is logged, but the loop still counts up to the full long value.
				if (mapSize > Integer.MAX_VALUE) {
					log.append("Impossible inverse item info map size " + mapSize + " at offset " + valueOffset + "\n");
				}
				// The set is made once per value, so the same pair appearing in two different
				// entries is not reported here.
				Set<ConnectionComponent> existing = new HashSet<InverseItemInfoMapValidator.ConnectionComponent>();
				for (long i = 0; i < mapSize; i++) {
					// Fresh objects for each record. Numeric fields start at NULL_CHECKSUM and
					// children at an empty map, so a record cut short or written by an older
					// version still holds defined values.
					icc = new ItemComponentConnection();
					icc.setItemId(keyItem);
					info = new InverseInfo();
					info.setItemId(keyItem);
					info.setLastModification(NULL_CHECKSUM);
					info.setLocalSize(NULL_CHECKSUM);
					info.setRemoteSize(NULL_CHECKSUM);
					info.setRemoteChecksum(NULL_CHECKSUM);
					info.setNumLineDelimiters(NULL_CHECKSUM);
					info.setRemoteChildren(Collections.<String,ValidationItemHandle>emptyMap());
					String connType = validateString("inverse item info value", valueOffset, "connection type name", raf);
					String connNS = validateString("inverse item info value", valueOffset, "connection type namespace", raf);
					// The connection's type name and namespace must name an IContextHandle type.
					validateItemType(connType, connNS, IContextHandle.class, "inverse item info value", valueOffset, "connection item type");
					String connId = validateUUID("inverse item info value", valueOffset, "connection id", raf);
					String componentId = validateUUID("inverse item info value", valueOffset, "component id", raf);
					icc.setConnectionType(connType);
					icc.setConnectionTypeNS(connNS);
					icc.setConnectionId(connId);
					icc.setComponentId(componentId);
					// A pair is tracked only when both ids were read. Set.add returns false for a
					// pair seen before in this value.
					if (connId != null && componentId != null) {
						if (!existing.add(new ConnectionComponent(connId, componentId))) {
							log.append("The connection and component pair \"" + connId +"\" and \"" + componentId + "\" found at " + valueOffset + " already occured in the map\n");
						}
					}
					
					int isFolder = validateByte("inverse item info value", valueOffset, "isFolder", raf);
					if (isFolder == -1) {
						return;
					}
					// Flag bytes must be 0 or 1. Clearing the low bit leaves a nonzero result for
					// anything else, for example 2 & ~1 = 2. Odd values are still treated as true,
					// since only != 0 is tested later.
					if ((isFolder & ~1) != 0) {
						log.append("Unexpected value found for isFolder " + isFolder + " at offset " + valueOffset + "\n");
					}
					info.setFolder(isFolder != 0);
					String itemHandle = validateHandle("inverse item info value", valueOffset, "item", raf);
					// Only the handle's item part is compared with the key. For "x|y" that is "x";
					// for a handle with no '|', it is the whole handle.
					if (keyItem != null && itemHandle != null) {
						boolean match; 
						int idx = itemHandle.indexOf('|');
						if(idx == -1) {
							match = keyItem.equals(itemHandle);
						} else {
							match = keyItem.equals(itemHandle.substring(0,idx));
						}
						if (!match) {
							log.append("Mismatch between item id in key and value of inverse item info map at " + valueOffset + ", key is " + keyItem + " and value is " + itemHandle + "\n");
						}
					}
					// The handle's item part replaces the keyItem default on info. With no '|',
					// the state id stays null.
					if (itemHandle != null) {
						// a handle has the form itemId or itemId|stateId
						String itemId = itemHandle;
						String stateId = null;
						int idx = itemHandle.indexOf('|');
						if(idx != -1) {
							itemId = itemHandle.substring(0, idx);
							stateId = itemHandle.substring(idx+1);
						}
						info.setItemId(itemId);
						info.setStateId(stateId);
					}
					// Only files store a modification stamp. A file whose handle has no state id
					// should hold -1 here.
					if (isFolder == 0) {
						long[] lastMod = validateLong("inverse item info value", valueOffset, "last modification", raf);
						if (lastMod[1] == -1) {
							return;
						}
						if (lastMod[0] != -1 && itemHandle != null && itemHandle.indexOf('|') == -1) {
							log.append("File \"" + itemHandle + "\" has no state id but has modification stamp " + lastMod[0] + " at " + valueOffset + "\n");
						}
						info.setLastModification(lastMod[0]);
					}
					
					// The remote parent is stored as a handle plus a name, and the name must be
					// one valid path segment. Two cases are logged as inconsistent: a parent with
					// no state id on the item, and a file with a state id but no parent.
					int hasParent = validateByte("inverse item info value", valueOffset, "hasParent", raf);
					if (hasParent == -1) {
						return;
					}
					if ((hasParent & ~1) != 0) {
						log.append("Unexpected value found for hasParent " + hasParent + " at offset " + valueOffset + "\n");
					}
					if (hasParent != 0) {
						String parent = validateHandle("inverse item info value", valueOffset, "parent folder", raf);
						info.setRemoteParentId(parent);
						String name = validateString("inverse item info value", valueOffset, "parent folder name", raf);
						if (name != null && !Path.ROOT.isValidSegment(name)) {
							log.append("The parent name \"" + name + "\" at offset " + valueOffset + " is not valid\n");
						}
						if (itemHandle != null && itemHandle.indexOf('|') == -1) {
							log.append("The item \"" + itemHandle + "\" has a parent, but no state id at offset " + valueOffset + "\n");
						}
						info.setRemoteName(name);
					} else {
						if (isFolder == 0 && itemHandle != null && itemHandle.indexOf('|') != -1) {
							log.append("The file \"" + itemHandle + "\" has a state id, but no parent at offset " + valueOffset + "\n");
						}
					}
					
					// The local parent has the same layout as the remote one, without the state id
					// checks.
					int hasLocalParent = validateByte("inverse item info value", valueOffset, "hasLocalParent", raf);
					if (hasLocalParent == -1) {
						return;
					}
					if ((hasLocalParent & ~1) != 0) {
						log.append("Unexpected value found for hasLocalParent " + hasLocalParent + " at offset " + valueOffset + "\n");
					}
					if (hasLocalParent != 0) {
						String parent = validateHandle("inverse item info value", valueOffset, "local parent folder", raf);
						info.setLocalParentId(parent);
						String name = validateString("inverse item info value", valueOffset, "local parent folder name", raf);
						if (name != null && !Path.ROOT.isValidSegment(name)) {
							log.append("The local parent name \"" + name + "\" at offset " + valueOffset + " is not valid\n");
						}
						info.setLocalName(name);
					} 

					// A file needs at least one parent, local or remote. A folder may have
					// neither.
					if (isFolder == 0 && hasLocalParent == 0 && hasParent == 0) {
						log.append("The local parent and remote parent are both missing for file at offset " + valueOffset + "\n");
					}
					
					// Only folders store a child map, holding a name, a folder flag and a UUID for
					// each child. Names and ids are checked for repeats separately, and a child id
					// equal to the key's item id is logged.
					if (isFolder != 0) {
						long childMapSize = validateInt("inverse item info value", valueOffset, "child map size", raf);
						if (childMapSize == -1) {
							return;
						}
						if (childMapSize > Integer.MAX_VALUE) {
							log.append("Impossible inverse item info child map size " + childMapSize + " at offset " + valueOffset + "\n");
						}
						if (childMapSize > 0) {
							if (info.getStateId() == null) {
								log.append("The folder at " + valueOffset + " has no state id but has " + childMapSize + " remote children\n");
							}
							// The empty map is replaced only when there are children. The put
							// inside the loop runs only when childMapSize > 0, so it always
							// targets this HashMap.
							info.setRemoteChildren(new HashMap<String, ValidationItemHandle>());	
						}
						Set<String> children = new HashSet<String>();
						Set<String> childIds = new HashSet<String>();
						for (long j = 0; j < childMapSize; j++) {
							String name = validateString("inverse item info value", valueOffset, "child item name", raf);
							if (name != null) {
								if (!Path.ROOT.isValidSegment(name)) {
									log.append("The child name \"" + name + "\" at offset " + valueOffset + " is not valid\n");
								}
								if (!children.add(name)) {
									log.append("The child name \"" + name + "\" at offset " + valueOffset + " occurs more than once\n");
								}
							}
							int isChildFolder = validateByte("inverse item info value", valueOffset, "isChildFolder", raf);
							if (isChildFolder == -1) {
								return;
							}
							if ((isChildFolder & ~1) != 0) {
								log.append("Unexpected value found for isChildFolder " + isChildFolder + " at offset " + valueOffset + "\n");
							}
							String childId = validateUUID("inverse item info value", valueOffset, "child item id", raf); 
							if (childId != null) {
								if (!childIds.add(childId)) {
									log.append("The child id \"" + childId + "\" at offset " + valueOffset + " occurs more than once\n");
								}
								if (keyItem != null && childId.equals(keyItem)) {
									log.append("The child id \"" + childId + "\" at offset " + valueOffset + " is its own parent\n");
								}
								// A child missing its name or id is still read, but it is not
								// added to the map.
								if (name != null) {
									info.getRemoteChildren().put(name, new ValidationItemHandle(isChildFolder != 0, childId));
								}
							}
						}
					}
					
					// Only files should carry a hash, and a file with a remote parent should
					// always have one.
					int hasHash = validateByte("inverse item info value", valueOffset, "hasHash", raf);
					if (hasHash == -1) {
						return;
					}
					if ((hasHash & ~1) != 0) {
						log.append("Unexpected value found for hasHash " + hasHash + " at offset " + valueOffset + "\n");
					}
					if (hasHash != 0) {
						if (isFolder != 0) {
							log.append("Unexpected folder has hash at " + valueOffset + "\n");
						}
						long[] hash = validateLong("inverse item info value", valueOffset, "hash", raf);
						if (hash[1] == -1) {
							return;
						}
						info.setLocalChecksum(new HashCode(hash[0]));
					} else {
						if (isFolder == 0 && hasParent != 0) {
							log.append("Unexpected file has no hash but has remote parent at " + valueOffset + "\n");
						}
					}
					
					// The size is -1 when absent. A file with a remote parent should have a size,
					// while a folder or a parentless file should not.
					long[] localSize = validateLong("inverse item info value", valueOffset, "size", raf);						
					if (localSize[1] == -1) {
						return;
					}
					if (localSize[0] == -1) {
						if (isFolder == 0 && hasParent != 0) {
							log.append("Unexpected file has no size but has remote parent at " + valueOffset + "\n");
						}
					} else {
						if (isFolder != 0) {
							log.append("Folder at " + valueOffset + " has localSize " + localSize[0] + "\n");
						} else {
							if (hasParent == 0) {
								log.append("File at " + valueOffset + " has localSize " + localSize[0] + " but no remote parent\n");
							}
						}
					}
					// The size is stored even when it is -1, which keeps its meaning as absent.
					info.setLocalSize(localSize[0]);

					// Version 5 and later append an original and a current line delimiter, then an
					// original and a current content type, each preceded by a presence byte.
					if (version >= METADATA_VERSION_M5D1) {
						int origLineDelimiterPresent = validateByte("inverse item info value", valueOffset, "origLineDelimiterPresent", raf);
						if (origLineDelimiterPresent == -1) {
							return;
						}
						if ((origLineDelimiterPresent & ~1) != 0) {
							log.append("Unexpected value found for origLineDelimiterPresent " + origLineDelimiterPresent + " at offset " + valueOffset + "\n");
						}
						// This stays -1 when no original delimiter is present. A read failure also
						// gives -1, which is tested only after the folder and parent logs so those
						// messages still print the value.
						long origLineDelimiterOrd = -1;
						if (origLineDelimiterPresent != 0) {
							origLineDelimiterOrd = validateInt("inverse item info value", valueOffset, "origLineDelimiter", raf);							
							if (isFolder != 0) {
								log.append("Folder at offset " + valueOffset + " has original line delimiter \"" + origLineDelimiterOrd + "\"\n");								
							} else {
								if (hasParent == 0) {
									log.append("File at " + valueOffset + " has original line delimiter \"" + 
											origLineDelimiterOrd + "\" but no remote parent\n");
								}
							}
							if (origLineDelimiterOrd == -1) {
								return;
							}
							// validateLineDelimeter maps the stored ordinal to a
							// FileLineDelimiter, and the result becomes the remote delimiter.
							FileLineDelimiter del = validateLineDelimeter((int) origLineDelimiterOrd, "inverse item info value", valueOffset, "origLineDelimiter");
							info.setRemoteLineDelimiter(del);
						}
						int currentLineDelimiterPresent = validateByte("inverse item info value", valueOffset, "currentLineDelimiterPresent", raf);
						if (currentLineDelimiterPresent == -1) {
							return;
						}
						if ((currentLineDelimiterPresent & ~1) != 0) {
							log.append("Unexpected value found for currentLineDelimiterPresent " + currentLineDelimiterPresent + " at offset " + valueOffset + "\n");
						}
						if (currentLineDelimiterPresent != 0) {
							long currentLineDelimiterOrd = validateInt("inverse item info value", valueOffset, "currentLineDelimiter", raf);
							if (isFolder != 0) {
								log.append("Folder entry at offset " + valueOffset + " has current line delimiter \"" + 
										currentLineDelimiterOrd + "\"\n");
							}
							if (currentLineDelimiterOrd == -1) {
								return;
							}
							FileLineDelimiter del = validateLineDelimeter((int) currentLineDelimiterOrd, "inverse item info value", valueOffset, "currentLineDelimiter");
							info.setLocalLineDelimiter(del);
						} else {
							// A file with an original delimiter must also have a current one. The
							// content type check below applies the same rule.
							if ((isFolder == 0) && (origLineDelimiterPresent != 0)) {
								log.append("File entry at offset " + valueOffset + " has original line delimiter but not a current one\n");
							}
						}
						
						int origContentTypePresent = validateByte("inverse item info value", valueOffset, "origContentTypePresent", raf);
						if (origContentTypePresent == -1) {
							return;
						}
						if ((origContentTypePresent & ~1) != 0) {
							log.append("Unexpected value found for origContentTypePresent " + origContentTypePresent + " at offset " + valueOffset + "\n");
						}
						if (origContentTypePresent != 0) {
							String origContentType = validateString("inverse item info value", valueOffset, "origContentType", raf);
							if (isFolder != 0) {
								log.append("Folder at offset " + valueOffset + " has original content type \"" + 
										origContentType + "\"\n");								
							} else {
								if (hasParent == 0) {
									log.append("File at " + valueOffset + " has original content type \"" + 
											origContentType + "\" but no remote parent\n");
								}
							}							
							// The original content type and original delimiter are expected
							// together, and a missing partner on either side is logged.
							if (origLineDelimiterPresent == 0) {
								log.append("Item at " + valueOffset + " has original content type \"" + 
										origContentType + "\" but no original line delimiter\n");
							}
							info.setRemoteContentType(origContentType);
						} else {
							if (origLineDelimiterPresent != 0) {
								log.append("Item at " + valueOffset + " has original line delimiter \"" + 
										origLineDelimiterOrd + "\" but no original content type\n");
							}
						}
						int currentContentTypePresent = validateByte("inverse item info value", valueOffset, "currentContentTypePresent", raf);
						if (currentContentTypePresent == -1) {
							return;
						}
						if ((currentContentTypePresent & ~1) != 0) {
							log.append("Unexpected value found for currentContentTypePresent " + currentContentTypePresent + " at offset " + valueOffset + "\n");
						}
						if (currentContentTypePresent != 0) {
							String currentContentType = validateString("inverse item info value", valueOffset, "currentContentType", raf);
							if (isFolder != 0) {
								log.append("Folder entry at offset " + valueOffset + " has current content type \"" + 
										currentContentType + "\"\n");
							}
							
							info.setLocalContentType(currentContentType);
						} else {
							if ((isFolder == 0) && (origContentTypePresent != 0)) {
								log.append("File entry at offset " + valueOffset + " has original content type but not a current one\n");
							}
						}
						
						// Version 6 and later append content id, delta predecessor, repo size,
						// encoding, repo checksum and delimiter count. These belong to a file with
						// a remote parent and a content id, and each one present without a content
						// id is logged.
						if (version >= METADATA_VERSION_M6D1) {
							int contentIdPresent = validateByte("inverse item info value", valueOffset, "contentIdPresent", raf);
							if (contentIdPresent == -1) {
								return;
							}
							if ((contentIdPresent & ~1) != 0) {
								log.append("Unexpected value found for contentIdPresent " + contentIdPresent + " at offset " + valueOffset + "\n");
							}
							// Declared outside the block so the messages about a missing size or
							// checksum can print it. It can still be null there if the UUID read
							// failed.
							String contentId = null;
							if (contentIdPresent != 0) {
								 contentId = validateUUID("inverse item info value", valueOffset, "contentId", raf);
								if (isFolder != 0) {
									log.append("Folder at offset " + valueOffset + " has content id \"" + contentId + "\"\n");
								} else if (hasParent == 0) {
									log.append("File at " + valueOffset + " has content id \"" + 
											contentId + "\" but no remote parent\n");
								}
								if (origLineDelimiterPresent == 0) {
									log.append("Item at " + valueOffset + " has content id \"" + contentId + "\" but no original line delimiter\n");
								}
								if (origContentTypePresent == 0) {
									log.append("Item at " + valueOffset + " has content id \"" + contentId + "\" but no original content type\n");
								}
								info.setContentId(contentId);
							}
							int deltaPredecessorPresent = validateByte("inverse item info value", valueOffset, "deltaPredecessorPresent", raf);
							if (deltaPredecessorPresent == -1) {
								return;
							}
							if ((deltaPredecessorPresent & ~1) != 0) {
								log.append("Unexpected value found for deltaPredecessorPresent " + deltaPredecessorPresent + " at offset " + valueOffset + "\n");
							}
							if (deltaPredecessorPresent != 0) {
								String deltaPredecessor = validateUUID("inverse item info value", valueOffset, "deltaPredecessor", raf);
								if (isFolder != 0) {
									log.append("Folder at offset " + valueOffset + " has delta predecessor \"" + 
											deltaPredecessor + "\"\n");
								} else if (hasParent == 0) {
									log.append("File at " + valueOffset + " has delta predecessor \"" + 
											deltaPredecessor + "\" but no remote parent\n");
								}
								if (contentIdPresent == 0) {
									log.append("Item at " + valueOffset + " has delta predecessor \"" + 
											deltaPredecessor + "\" but no content id\n");
								}
								info.setDeltaPredecessor(deltaPredecessor);
							}
							// The long readers return a value in [0] and a status in [1]. A -1
							// status stops reading, while a -1 value means the field is absent.
							long[] sizeInRepo = validateLong("inverse item info value", valueOffset, "sizeInRepo", raf);
							if (sizeInRepo[1] == -1) {
								return;
							}
							if (sizeInRepo[0] != -1) {
								if (isFolder != 0) {
									log.append("Folder at offset " + valueOffset + " has size in repo \"" + sizeInRepo[0] + "\"\n");
								} else if (hasParent == 0) {
									log.append("File at " + valueOffset + " has size in repo \"" + 
											sizeInRepo[0] + "\" but no remote parent\n");
								}
								if (contentIdPresent == 0) {
									log.append("Item at " + valueOffset + " has size in repo \"" + 
											sizeInRepo[0] + "\" but no content id\n");
								}
							} else {
								if (contentIdPresent != 0) {
									log.append("Item at " + valueOffset + " has content id \"" + contentId + "\" but no size in repo\n");
								}
							}
							info.setRemoteSize(sizeInRepo[0]);
							int contentEncodingPresent = validateByte("inverse item info value", valueOffset, "contentEncodingPresent", raf);
							if (contentEncodingPresent == -1) {
								return;
							}
							if ((contentEncodingPresent & ~1) != 0) {
								log.append("Unexpected value found for contentEncodingPresent " + contentEncodingPresent + " at offset " + valueOffset + "\n");
							}
							if (contentEncodingPresent != 0) {
								String encoding = validateString("inverse item info value", valueOffset, "contentEncoding", raf);
								if (isFolder != 0) {
									log.append("Folder at offset " + valueOffset + " has content encoding \"" + 
											encoding + "\"\n");
								} else if (hasParent == 0) {
									log.append("File at " + valueOffset + " has content encoding \"" + 
											encoding + "\" but no remote parent\n");
								}
								if (contentIdPresent == 0) {
									log.append("Item at " + valueOffset + " has content encoding \"" + 
											encoding + "\" but no content id\n");
								}
								info.setRemoteEncoding(encoding);
							}
							long[] checksumInRepo = validateLong("inverse item info value", valueOffset, "checksumInRepo", raf);
							if (checksumInRepo[1] == -1) {
								return;
							}
							if (checksumInRepo[0] != -1) {
								if (isFolder != 0) {
									log.append("Folder at offset " + valueOffset + " has checksum in repo \"" + checksumInRepo[0] + "\"\n");
								} else if (hasParent == 0) {
									log.append("File at " + valueOffset + " has checksum in repo \"" + 
											checksumInRepo[0] + "\" but no remote parent\n");
								}
								if (contentIdPresent == 0) {
									log.append("Item at " + valueOffset + " has checksum in repo \"" + 
											checksumInRepo[0] + "\" but no content id\n");
								}
							} else {
								if (contentIdPresent != 0) {
									log.append("Item at " + valueOffset + " has content id \"" + contentId + "\" but no checksum in repo\n");
								}
							}
							info.setRemoteChecksum(checksumInRepo[0]);
							long[] numDelimiters = validateLong("inverse item info value", valueOffset, "numDelimiters", raf);
							if (numDelimiters[1] == -1) {
								return;
							}
							if (numDelimiters[0] != -1) {
								if (isFolder != 0) {
									log.append("Folder at offset " + valueOffset + " has num delimiters \"" + numDelimiters[0] + "\"\n");
								} else if (hasParent == 0) {
									log.append("File at " + valueOffset + " has num delimiters \"" + 
											numDelimiters[0] + "\" but no remote parent\n");
								}
								if (contentIdPresent == 0) {
									log.append("Item at " + valueOffset + " has num delimiters \"" + 
											numDelimiters[0] + "\" but no content id\n");
								}
							}
							info.setNumLineDelimiters(numDelimiters[0]);
							// Version 7 and later append two executable flags, local then
							// original, for files only. Folders skip them entirely.
							if (version >= METADATA_VERSION_RC1 && isFolder == 0) {
								int isExecutable = validateByte("inverse item info value", valueOffset, "isExecutable", raf);
								if (isExecutable == -1) {
									return;
								}
								if ((isExecutable & ~1) != 0) {
									log.append("Unexpected value found for isExecutable " + isExecutable + " at offset " + valueOffset + "\n");
								}
								info.setLocalExecutable(isExecutable != 0);
								int isOrigExecutable = validateByte("inverse item info value", valueOffset, "isOrigExecutable", raf);
								if (isOrigExecutable == -1) {
									return;
								}
								if ((isOrigExecutable & ~1) != 0) {
									log.append("Unexpected value found for isOrigExecutable " + isOrigExecutable + " at offset " + valueOffset + "\n");
								}
								info.setRemoteExecutable(isOrigExecutable != 0);
							}
						}
					}
					// A record is handed to gv only when the connection id, component id and item
					// id on the connection are all known.
					if (icc.getConnectionId() != null && icc.getComponentId() != null && icc.getItemId() != null) {
						gv.addInverseInfo(icc, info);
					}
					// Cleared after the handoff so that the finally block does not pass the same
					// finished record a second time.
					icc = null;
					info = null;	
				}
			} finally {
				// record a partially read entry if validation stopped early
				if (icc != null && info != null && icc.getConnectionId() != null && icc.getComponentId() != null && icc.getItemId() != null) {
					gv.addInverseInfo(icc, info);
				}
				// Claims every byte read from the value start, including after an early return.
				// For example, a value at 300 with the position at 372 gives a 72-byte claim.
				hv.claim(new HeapValidator.HeapClaimant(valueOffset, getPosition() - valueOffset, "Inverse Item Info Value"));
			}
		} else {
			// An out-of-range pointer is logged only. The value is not read, and no bytes are
			// claimed.
			log.append("The inverse item info value pointer is at an impossible location " + valueOffset + " at " + entryOffset + "\n");
		}
	}
}
