/*
 * Scans a heap file laid out as a working area of cells followed by B-tree data, user data and a
 * 16-byte trailer, and logs inconsistencies to a caller-supplied StringBuilder. beginValidation
 * reads the trailer to locate the two data blocks and the working-area size. It then walks the
 * cells from offset 0 and records each cell's payload offset and size as free or allocated in
 * disk-backed maps held in temporary files; allocated cells also go into the unclaimed map. Map
 * validators then call claim for each structure they find. claim checks the block's size and
 * removes the block from unclaimed. endValidation reports what stayed unclaimed and clears the
 * maps, and cleanUp closes them and deletes their files.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.validator;

import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;
import com.ibm.team.internal.repository.rcp.util.FileChannelUtil;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Map;

@SuppressWarnings("all")
public class HeapValidator {
	/**
	 * Records one structure's claim on a payload offset. It is Serializable because the claimed
	 * map stores it through Java serialization.
	 */
	public static class HeapClaimant implements Serializable {
		private static final long serialVersionUID = -3309769443460743520L;
		
		protected long offset;
		protected long size;
		protected String desc;
		public HeapClaimant(long offset, long size, String desc) {
			this.offset = offset;
			this.size = size;
			this.desc = desc;
		}
		public String getDesc() {
			return desc;
		}
		public long getOffset() {
			return offset;
		}
		public long getSize() {
			return size;
		}
	}
	
	protected static final int HEAP_TRAILER_SIZE = 16;
	protected static final long MAGIC = -2401053086532404614L;
	
	/**
	 * Cell layout: a 9-byte header (flags byte, then size long) precedes the payload. Free cells
	 * end with an 8-byte trailer that repeats their size, and payloads under 8 bytes are logged.
	 */
	protected static final int MIN_SIZE = Long.SIZE / Byte.SIZE;
	public static final int HEADER_SIZE = 1 + (Long.SIZE / Byte.SIZE);
	protected static final int TRAILER_SIZE = Long.SIZE / Byte.SIZE;
	/**
	 * Bit 1 must be set when the previous cell is allocated, or for the first cell; bit 2 clear
	 * means this cell is recorded as free.
	 */
	protected static final int PREDECESSOR_USED_FLAG = 1;
	protected static final int SUCCESSOR_USED_FLAG = 2;
	protected static final int ALL_FLAGS = 3;
	
	protected PersistentDiskBackedHashMap<Long, Long> allocated;
	/**
	 * Created in the field initializer, before the constructor body, so cleanUp also deletes this
	 * file when a later map fails to open.
	 */
	protected File allocatedF = File.createTempFile("allocated", null); 
	protected PersistentDiskBackedHashMap<Long, Long> free;
	protected File freeF;
	protected PersistentDiskBackedHashMap<Long, HeapClaimant> claimed;
	protected File claimedF;
	protected PersistentDiskBackedHashMap<Long, Long> unclaimed;
	protected File unclaimedF;
	
	protected byte[] userData;
	protected byte[] bTreeData;
	protected long workingAreaSize;
	
	protected StringBuilder log;
	protected File heapFile;
	
	public HeapValidator() throws IOException {
		boolean success = false;
		try {
			allocated = new PersistentDiskBackedHashMap<Long,Long>(allocatedF);
			freeF = File.createTempFile("free", null);
			free = new PersistentDiskBackedHashMap<Long,Long>(freeF);
			claimedF = File.createTempFile("claimed", null);
			// Values are read back with ObjectInputStream, which is why HeapClaimant is
			// Serializable.
			claimed = new PersistentDiskBackedHashMap<Long,HeapClaimant>(claimedF) {
				@Override
				protected Object readObject(InputStream in, int version)
						throws IOException, ClassNotFoundException {
					return new ObjectInputStream(in).readObject();
				}
			};
			unclaimedF = File.createTempFile("unclaimed", null);
			unclaimed = new PersistentDiskBackedHashMap<Long,Long>(unclaimedF);
			success = true;
		} finally {
			if(!success) {
				cleanUp();
			}
		}
	}
	
	/**
	 * Resets the trailer-derived fields but not the maps, so endValidation must run between files
	 * or the previous file's cells remain.
	 */
	public void beginValidation(File f, RAFWrapper raf, StringBuilder log) throws IOException {
		this.log = log;
		this.heapFile = f;
		userData = null;
		bTreeData = null;
		workingAreaSize = -1;
		validatePersistentStructure(raf);
		validateHeapStructure(raf);
	}
	public StringBuilder getLog() {
		return log;
	}
	public File getHeapFile() {
		return heapFile;
	}
	public Map<Long, Long> getAllocatedMap() {
		return allocated;
	}
	public Map<Long, Long> getUnclaimed() {
		return unclaimed;
	}
	public Map<Long, Long> getFreeMap() {
		return free;
	}
	public byte[] getUserData() {
		return userData;
	}
	public byte[] getBTreeData() {
		return bTreeData;
	}	
	public long getWorkingAreaSize() {
		return workingAreaSize;
	}
	public void validatePersistentStructure(RAFWrapper raf) {
		workingAreaSize = -1;
		try {
			// Layout assumed here: working area, B-tree data, user data, then a trailer of a magic
			// long and two ints.
			long len = raf.getFile().length();
			if(len < HEAP_TRAILER_SIZE) {
				log.append("File too short to be a heap file (" + len + " bytes)\n");
				return;
			}
			long offset = len - HEAP_TRAILER_SIZE;
			ByteBuffer buf = ByteBuffer.allocate(HEAP_TRAILER_SIZE);
			FileChannelUtil.readFully(buf, offset, raf, true);
			buf.rewind();
			long sig = buf.getLong();
			if(sig != MAGIC) {
				log.append("The file contains the wrong signature (" + sig + ")\n");
				return;
			}
			long bTreeDataLen = buf.getInt();
			boolean bTreeDataLenBad = bTreeDataLen > offset || bTreeDataLen < 0; 
			if( bTreeDataLenBad ) {
				log.append("Invalid B-Tree persisted data length (" + bTreeDataLen + ")\n");
			}
			long userDataLen = buf.getInt();
			boolean userDataLenBad = userDataLen > offset || userDataLen < 0; 
			if( userDataLenBad ) {
				log.append("Invalid user persisted data length (" + userDataLen + ")\n");
			} 
			if(!bTreeDataLenBad && !userDataLenBad && bTreeDataLen + userDataLen > offset) {
				log.append("Invalid total persisted data length (B-Tree: " + bTreeDataLen + ", User: " + userDataLen + ")\n");
				return;
			} 
			if(bTreeDataLenBad || userDataLenBad) {
				return;
			}
			
			// Example: a 1000-byte file with lengths 100 and 37 puts the trailer at 984, gives a
			// working area of 847, and places the B-tree data at 847 and the user data at 947.
			workingAreaSize = offset - (bTreeDataLen + userDataLen);
			byte[] data = new byte[(int) bTreeDataLen];
			if(bTreeDataLen != 0) {
				buf = ByteBuffer.wrap(data);
				FileChannelUtil.readFully(buf, workingAreaSize, raf, true);
			}
			bTreeData = data;
			data = new byte[(int) userDataLen];
			if(userDataLen != 0) {
				buf = ByteBuffer.wrap(data);
				FileChannelUtil.readFully(buf, workingAreaSize+bTreeDataLen, raf, true);
			}
			userData = data;
		} catch (IOException e) {
			logThrowable(e);
		}

	}
	
	protected void validateHeapStructure(RAFWrapper raf) {
		try {
			long fileSize = raf.getFile().length();
			if(workingAreaSize == -1) {
				// No valid persisted trailer was read, so treat the whole file as the working area.
				workingAreaSize = fileSize;
			}
			ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + TRAILER_SIZE);
			long currentSize = -1;
			long offset = 0;
			while(true) {
				byte flags;
				long size;
				// The first cell has no predecessor trailer, so only its 9-byte header is read.
				if(offset == 0) {
					if(offset + HEADER_SIZE > workingAreaSize) {
						log.append("Not enough space remaining in file to read header, offset: " + offset + ", working area: " + workingAreaSize + ", file size: " + fileSize + "\n");
						return;
					}
					buf.limit(HEADER_SIZE);
					FileChannelUtil.readFully(buf, offset, raf, true);
					buf.rewind();
					flags = buf.get();
					size = buf.getLong();
					offset += HEADER_SIZE;
				} else {
					buf.rewind();
					// After a free cell, offset points at that cell's 8-byte trailer, so the
					// trailer and the next header are read together. The trailer's size must equal
					// the header size seen before.
					if(currentSize != -1) {
						if(offset + HEADER_SIZE + TRAILER_SIZE > workingAreaSize) {
							log.append("Not enough space remaining in file to read header, offset: " + offset + ", working area: " + workingAreaSize + ", file size: " + fileSize + "\n");
							return;
						}
						buf.limit(HEADER_SIZE + TRAILER_SIZE);
						FileChannelUtil.readFully(buf, offset, raf, true);
						buf.rewind();
						long prevSize = buf.getLong();
						flags = buf.get();
						size = buf.getLong();
						if(prevSize != currentSize) {
							log.append("Header and trailer disagree on cell size at offset " + offset + " (Header: " + currentSize + " Trailer: " + prevSize + ")\n" );
						}
						offset += HEADER_SIZE + TRAILER_SIZE;
					} else {
						if(offset + HEADER_SIZE > workingAreaSize) {
							log.append("Not enough space remaining in file to read header, offset: " + offset + ", working area: " + workingAreaSize + ", file size: " + fileSize + "\n");
							return;
						}
						buf.limit(HEADER_SIZE);
						FileChannelUtil.readFully(buf, offset, raf, true);
						buf.rewind();
						flags = buf.get();
						size = buf.getLong();
						offset += HEADER_SIZE;
					}
				}
				if((flags & (~ALL_FLAGS)) != 0) {
					log.append("Unknown flags " + Integer.toHexString(flags) + " at offset " + offset + "\n");
				}
				boolean predFree = (flags & PREDECESSOR_USED_FLAG) == 0;
				boolean succFree = (flags & SUCCESSOR_USED_FLAG) == 0;
				// The predecessor bit must match the previous cell: set after an allocated cell or
				// at the start, and clear after a free one.
				if(predFree && currentSize == -1) {
					log.append("Mismatch between header and trailer flags at offset " + offset + ". Header says allocated, trailer says free\n");
				} else if(!predFree && currentSize != -1) {
					log.append("Mismatch between header and trailer flags at offset " + offset + ". Header says free, trailer says allocated\n");
				}
				if(size < MIN_SIZE) {
					log.append("Found cell size " + size + " at offset " + offset + " which is less than minimum allowed size.\n");
					// A negative size would move the offset backwards, so the scan stops; small
					// non-negative sizes are only logged.
					if(size < 0) {
						return;
					}
				}
				// The second test catches long overflow in size+offset.
				if((size+offset) > workingAreaSize || (size+offset) < size) {
					log.append("Found cell size " + size + " at offset " + offset + " which extends beyond working area of size " + workingAreaSize + ".\n");
				}
				if(succFree && size + offset >= workingAreaSize) {
					log.append("Found free cell of size " + size + " at offset " + offset + " which is the last cell in working area of size " + workingAreaSize + ".\n");
				}
				// The maps are keyed by payload offset, the position just past the header, which
				// is also what claimants pass.
				if(succFree) {
					free.put(offset, size);
				} else {
					allocated.put(offset, size);
					unclaimed.put(offset, size);
				}
				if(size + offset >= workingAreaSize || size + offset < size) {
					return;
				}
				// A free cell of size 24 at payload 9 moves offset to 25, its trailer, and reading
				// 17 bytes lands on payload 42. An allocated cell of size 24 moves to 33, reads a
				// 9-byte header, and also lands on 42.
				if(succFree) {
					offset += size - TRAILER_SIZE;
					currentSize = size;
				} else {
					offset += size;
					currentSize = -1;
				}
			}
		} catch (IOException e) {
			logThrowable(e);
		}
	}
	
	/**
	 * Clearing here readies the instance for the next beginValidation.
	 */
	public void endValidation(boolean logUnclaimed) {
		if(logUnclaimed) {
			for(Map.Entry<Long, Long> next : getUnclaimed().entrySet()) {
				log.append("The allocated cell of size " + next.getValue() + " at offset " + next.getKey() + " is unused" +
						" in the course of validating the map.\n" +
						"Perhaps the entry validator needs to check this key and value?");
			}
		}
		allocated.clear();
		free.clear();
		claimed.clear();
		unclaimed.clear();
	}

	/**
	 * Nested finally blocks close each map and delete its file even if an earlier close throws.
	 * The null checks cover a constructor that failed partway.
	 */
	public void cleanUp() throws IOException {
		try {
			if(allocatedF != null) {
				try {
					if(allocated != null) {
						allocated.close();
						allocated = null;
					}
				} finally {
					allocatedF.delete();
				}
			}
		} finally {
			try {
				if(freeF != null) {
					try {
						if(free != null) {
							free.close();
							free = null;
						}
					} finally {
						freeF.delete();
					}
				}
			} finally {
				try {
					if(claimedF != null) {
						try {
							if(claimed != null) {
								claimed.close();
								claimed = null;
							}
						} finally {
							claimedF.delete();
						}
					}
				} finally {
					if(unclaimedF != null) {
						try {
							if(unclaimed != null) {
								unclaimed.close();
								unclaimed = null;
							}
						} finally {
							unclaimedF.delete();
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Looks the offset up in allocated and logs a block that is missing, too small or oversized.
	 * It then removes the offset from unclaimed and records the claim.
	 */
	public void claim(HeapClaimant cl) {
		Long size = allocated.get(cl.getOffset());
		if(size == null) {
			log.append("The " + cl.getDesc() + " at offset " + cl.getOffset() + " is not marked as allocated\n");
		} else if( cl.getSize() >= 0 && size.longValue() < cl.getSize() ) {
			log.append("The " + cl.getDesc() + " at offset " + cl.getOffset() + " is in an allocated block of size " +
					size.longValue() + " which is smaller than " + cl.getSize() + ", the size needed for the " +
					cl.getDesc() + "\n");
		} else if ( cl.getSize() < MIN_SIZE && (MIN_SIZE + HEADER_SIZE + TRAILER_SIZE) <= size ) {
			log.append("The " + cl.getDesc() + " at offset " + cl.getOffset() + " is in an allocated block of size " +
					size.longValue() + " which should have been split since the size needed is " +
					cl.getSize() + "\n");
		} else if (   cl.getSize() >= MIN_SIZE 
				  &&  cl.getSize() + HEADER_SIZE + TRAILER_SIZE <= size ) {
			log.append("The " + cl.getDesc() + " at offset " + cl.getOffset() + " is in an allocated block of size " +
					size.longValue() + " which should have been split since the size needed is " +
					cl.getSize() + "\n");
		}
		unclaimed.remove(cl.getOffset());
		// A second claim on the same offset replaces the first and logs both descriptions.
		HeapClaimant other = claimed.put(cl.getOffset(), cl);
		if(other != null) {
			log.append("The offset " + cl.getOffset() + " is being used by a " + cl.getDesc() + " of size " + cl.getSize() + " and also a " + other.getDesc() + " of size " + other.getSize());
		}
	}
	
	/**
	 * Stack traces go into the log instead of propagating, so a read failure ends only the current
	 * scan.
	 */
	protected void logThrowable(Throwable e) {
		CharArrayWriter out = new CharArrayWriter();
		final PrintWriter pw = new PrintWriter(out);
		e.printStackTrace(pw);
		pw.flush();
		log.append(out.toCharArray());
	}
	
}
