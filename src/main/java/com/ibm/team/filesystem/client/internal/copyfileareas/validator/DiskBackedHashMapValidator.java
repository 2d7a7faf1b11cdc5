/*
 * Checks a persisted hash map stored inside a heap file that HeapValidator has already scanned,
 * and appends the problems it finds to the shared log rather than throwing. The constructor runs
 * the whole check. initMapParms decodes the map header from the heap's user data and claims the
 * main table. validateMap then walks each table cell and its chain of linked entries, claims the
 * linked cells with HeapValidator and hands each entry to the entries validator, whose
 * beginValidation is paired with an endValidation in a finally block. At the end, the entry and
 * heap-object counts from the walk are compared with the persisted ones.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.validator;

import com.ibm.team.filesystem.client.internal.copyfileareas.RandomAccessFileInputStream;
import com.ibm.team.internal.repository.rcp.util.FileChannelUtil;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class DiskBackedHashMapValidator {
	/**
	 * The 37 bytes are a format byte and four longs, which leaves 4 bytes in the stream for
	 * validateCustomMetadata.
	 */
	protected static final int DATA_SIZE = 37;
	protected static final int FORMAT_VERSION = 1;
	/**
	 * A table cell holds a used byte, an int hash, a key, a value, a flags byte and a next offset:
	 * 1+4+8+8+1+8 = 30. A linked cell drops the used byte, giving 29.
	 */
	protected static final long TABLE_CELL_SIZE = 30;
	protected static final int LINKED_CELL_SIZE = 29;
	protected static final int ENTRY_KEY_HEAPADT_FLAG = 1;
	protected static final int ENTRY_VALUE_HEAPADT_FLAG = 2;
	protected static final int ALL_FLAGS = 3;
	
	protected HeapValidator hv;
	
	protected StringBuilder log;
	
	protected DiskBackedHashMapEntriesValidator dbhmev;
	
	protected byte format;
	
	/**
	 * Stays -1 unless initMapParms passes its checks, which tells validateMap to skip the walk.
	 */
	protected long tablePtr;
	protected long size;
	protected long capacity;
	protected long numHeapADTs;
	
	public DiskBackedHashMapValidator(HeapValidator hv,
			 DiskBackedHashMapEntriesValidator dbhmev,
			 RAFWrapper raf) throws IOException {
		this.hv = hv;
		this.log = hv.getLog();
		this.dbhmev = dbhmev;
		// Reads hv's user data and working-area size, so hv.beginValidation must have run on this
		// file first.
		validateMap(raf);
	}
	
	protected void initMapParms() throws IOException {
		tablePtr = -1;
		byte[] data = hv.getUserData();
		if(data == null) {
			log.append("DiskBackedHashMap data is null\n");
			return;
		}
		// An unknown format is only logged, and decoding continues.
		if(data.length != 0 && data[0] != FORMAT_VERSION) {
			format = data[0];
			log.append("Unknown DiskBackedHashMap format: " + format + "\n");
		}
		
		if(data.length != DATA_SIZE) {
			log.append("The DiskBackedHashMap data size is " + data.length + "\n");
			return;
		}
		
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1, data.length-1));
		
		long tablePtr = in.readLong();
		size = in.readLong();
		capacity = in.readLong();
		numHeapADTs = in.readLong();
		boolean pass = true;
		if(tablePtr < 0 || tablePtr > hv.getWorkingAreaSize()) {
			log.append("DiskBackedHashMap table pointer is at an impossible location " + tablePtr + "\n");
			pass = false;
		}
		// A bad size or heap-object count is only logged, because the walk's totals are checked
		// against them later; a bad pointer or capacity stops decoding.
		if(size < 0 || (size*LINKED_CELL_SIZE) > hv.getWorkingAreaSize()) {
			log.append("Invalid DiskBackedHashMap size " + size + "\n");
		}
		if(capacity < 0 || (capacity * TABLE_CELL_SIZE) > hv.getWorkingAreaSize()) {
			log.append("Invalid DiskBackedHashMap capacity " + capacity + "\n");
			pass = false;
		} else if((capacity * TABLE_CELL_SIZE) + tablePtr > hv.getWorkingAreaSize()) {
			log.append("Invalid DiskBackedHashMap capacity " + capacity + " for table ptr " + tablePtr + "\n");
			pass = false;
		}
		if(numHeapADTs < 0) {
			log.append("Invalid number of Heap ADTs in DiskBackedHashMap " + numHeapADTs + "\n");
		} else if(numHeapADTs > (2* size)) {
			log.append("Invalid number of Heap ADTs in DiskBackedHashMap " + numHeapADTs + " for size " + size + "\n");
		}
		
		if(!pass) {
			return;
		}
		
		if(!dbhmev.validateCustomMetadata(in)) {
			pass = false;
		}
		
		// hv logs if this offset isn't an allocated block big enough for capacity*30 bytes.
		hv.claim(new HeapValidator.HeapClaimant(tablePtr, (capacity * TABLE_CELL_SIZE), "DiskBackHashMap main table"));
		this.tablePtr = tablePtr;
	}
	
	protected void validateMap(RAFWrapper raf) throws IOException {
		try {
			dbhmev.beginValidation();
			
			initMapParms();
			if(tablePtr == -1) {
				return;
			}
			try {
				long found = 0;
				DataInputStream in = new DataInputStream(new BufferedInputStream(new RandomAccessFileInputStream(tablePtr, capacity * TABLE_CELL_SIZE, raf, log)));
				long foundHeapADTs = 0;
				// Linked entries are bounded by the file length, not by the working area.
				long max = raf.getFile().length();
				
				ByteBuffer linkedEntry = ByteBuffer.allocate(LINKED_CELL_SIZE);
				// Guards against a cyclic chain looping forever.
				Set<Long> visitedLinkedEntries = new HashSet<Long>();
				
				for(long i = 0; i < capacity; i++) {
					byte isAvailable = in.readByte();
					int hashCode = in.readInt();
					long keyOffset = in.readLong();
					long valueOffset = in.readLong();
					byte flags = in.readByte();
					long nextEntryOffset = in.readLong();
					if(isAvailable != 0 && isAvailable != 1) {
						log.append("Unexpected DiskBackedHashMap table entry used flag with value " + isAvailable + " read at table cell " + i + "\n");
					}
					// The code treats 0 as an occupied cell; all other cells are skipped.
					if(isAvailable == 0) {
						found++;
						if((flags & (~ALL_FLAGS)) != 0) {
							log.append("Unexpected DiskBackedHashMap table entry with flags " + flags + " read at table cell " + i + "\n");
						}
						// The hash is read as unsigned: -1 becomes 4294967295, and with capacity
						// 10 that entry belongs in cell 5.
						if(((hashCode & 0xFFFFFFFFL) % capacity) != i) {
							log.append("The hash code for DiskBackedHashmap table entry at cell " + i + " is " + (hashCode & 0xFFFFFFFFL) + " but capacity is " + capacity + "\n");
						}
						boolean keyIsHeapADT = (flags & ENTRY_KEY_HEAPADT_FLAG) != 0;
						boolean valueIsHeapADT = (flags & ENTRY_VALUE_HEAPADT_FLAG) != 0;
						// -1 ends a chain; an impossible pointer is logged and turned into -1 so
						// that this cell's chain stops.
						if(nextEntryOffset < -1 || ((nextEntryOffset + LINKED_CELL_SIZE) > max)) {
							log.append("Next DiskBackedHashMap entry is found at an impossible offset " + nextEntryOffset + " read at table cell " + i + "\n");
							nextEntryOffset = -1;
						}
						if(keyIsHeapADT) foundHeapADTs++;
						if(valueIsHeapADT) foundHeapADTs++;
						dbhmev.validateEntry(tablePtr + (i * TABLE_CELL_SIZE), keyOffset, keyIsHeapADT, valueOffset, valueIsHeapADT, hashCode, raf);
						while(nextEntryOffset != -1) {
							// Claimed before the cycle check, so a revisited offset also draws a
							// duplicate-claim message from hv.
							hv.claim(new HeapValidator.HeapClaimant(nextEntryOffset, LINKED_CELL_SIZE, "DiskBackedHashMap linked entry"));
							if(!visitedLinkedEntries.add(nextEntryOffset)) {
								log.append("DiskBackedHashMap linked entry at offset " + nextEntryOffset + " was already visited, read at table cell " + i + "\n");
								break;
							}
							linkedEntry.rewind();
							FileChannelUtil.readFully(linkedEntry, nextEntryOffset, raf, true);
							linkedEntry.rewind();
							
							hashCode = linkedEntry.getInt();
							keyOffset = linkedEntry.getLong();
							valueOffset = linkedEntry.getLong();
							flags = linkedEntry.get();
							long nextNextEntryOffset = linkedEntry.getLong();
							
							found++;
							if((flags & (~ALL_FLAGS)) != 0) {
								log.append("Unexpected DiskBackedHashMap linked entry with flags " + flags + " read at table cell " + i + ", offset " + nextEntryOffset + "\n");
							}
							if(((hashCode & 0xFFFFFFFFL) % capacity) != i) {
								log.append("The hash code for DiskBackedHashmap linked entry " + nextEntryOffset + " at table cell " + i + " is " + (hashCode & 0xFFFFFFFFL) + " but capacity is " + capacity + "\n");
							}
							keyIsHeapADT = (flags & ENTRY_KEY_HEAPADT_FLAG) != 0;
							valueIsHeapADT = (flags & ENTRY_VALUE_HEAPADT_FLAG) != 0;
							
							// Kept because nextEntryOffset advances before validateEntry needs the
							// current entry's offset.
							long curOff = nextEntryOffset;
							if(nextNextEntryOffset < -1 || ((nextNextEntryOffset + LINKED_CELL_SIZE) > max)) {
								log.append("Next DiskBackedHashMap entry is found at an impossible offset " + nextNextEntryOffset + " read at table cell " + i + ", offset " + nextEntryOffset + "\n");
								nextEntryOffset = -1;
							} else {
								nextEntryOffset = nextNextEntryOffset;
							}
							if(keyIsHeapADT) foundHeapADTs++;
							if(valueIsHeapADT) foundHeapADTs++;
							dbhmev.validateEntry(curOff, keyOffset, keyIsHeapADT, valueOffset, valueIsHeapADT, hashCode, raf);
						}
					}
				}
				// found counts main-table and linked entries together.
				if(size != found) {
					log.append("The persisted size is " + size + " but found " + found + " entries while traversing the DiskBackedHashMap\n");
				}
				if(numHeapADTs != foundHeapADTs) {
					log.append("The persisted number of Heap ADTs is " + numHeapADTs + " but found " + foundHeapADTs + " while traversing the DiskBackedHashMap\n");
				}
			} catch(IOException e) {
				logThrowable(e);
			}
		} finally {
			dbhmev.endValidation();
		}
	}
	
	public void cleanUp() {
	}
	
	/**
	 * Turns a read failure into a stack trace in the log, which ends only this walk.
	 */
	protected void logThrowable(Throwable e) {
		CharArrayWriter out = new CharArrayWriter();
		PrintWriter pw = new PrintWriter(out);
		e.printStackTrace(pw);
		pw.flush();
		log.append(out.toCharArray());
	}
	
}
