/*
 * Checks the on-disk layout of a disk-backed hash map and records every anomaly as text in the log
 * shared with the HeapValidator, rather than throwing. The constructor runs the whole check at
 * once. validateMap wraps the work in the entries validator's begin and end calls, and
 * initMapParms reads and range-checks the header and claims the main table region. Each table cell
 * and each chain of linked cells is then walked, every linked cell is claimed, and each entry is
 * passed to the entries validator. Finally the entry and heap ADT totals are compared with the
 * persisted counts.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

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

/**
 * Iterates through the copy file area database files looking for anomalies
 *
 */
@SuppressWarnings("nls")
public class DiskBackedHashMapValidator {

    /**
     * 33 bytes: the format byte followed by four longs, in the order tablePtr, size, capacity,
     * heap ADT count.
     */
    protected static final int DATA_SIZE = 1 + 4 * 8; // format (byte); tablePtr, size, capacity and heap adt count
    protected static final int FORMAT_VERSION = 1;
    /**
     * 1 + 4 + 8 + 8 + 1 + 8 = 30 bytes per main table cell; the table spans capacity * 30 bytes.
     */
    protected static final long TABLE_CELL_SIZE = 1 + 4 + 8 + 8 + 1 + 8; // used flag, hash code, key offset, value offset, flags, next
    /**
     * 29 bytes: a linked cell has the same layout as a table cell but without the leading flag
     * byte.
     */
    protected static final int LINKED_CELL_SIZE = (int)TABLE_CELL_SIZE - 1;
    protected static final int ENTRY_KEY_HEAPADT_FLAG = 0x1;
    protected static final int ENTRY_VALUE_HEAPADT_FLAG = 0x2;
    /**
     * Mask of both known flag bits; any other set bit in an entry's flags byte is logged.
     */
    protected static final int ALL_FLAGS = 0x3;
    protected HeapValidator hv;
    protected StringBuilder log;
    protected DiskBackedHashMapEntriesValidator dbhmev;
    protected byte format;
    /**
     * Stays -1 unless initMapParms accepts the header and claims the table; validateMap stops on
     * -1.
     */
    protected long tablePtr;
    protected long size;
    protected long capacity;
    protected long numHeapADTs;

    /**
     * Validation runs inside the constructor, so findings are already in hv's log when it returns.
     */
    public DiskBackedHashMapValidator(HeapValidator hv, DiskBackedHashMapEntriesValidator dbhmev, RAFWrapper oldHeapPointersMapRAF) throws IOException {
        this.hv = hv;
        this.log = hv.getLog();
        this.dbhmev = dbhmev;
        validateMap(oldHeapPointersMapRAF);
    }

    protected void initMapParms() throws IOException {
        // Reset first so that every early return below leaves the "table not located" marker for
        // validateMap.
        tablePtr = -1;
        byte[] data = this.hv.getUserData();
        if (data == null) {
            this.log.append("DiskBackedHashMap data is null\n");
            return;
        }
        // A wrong format byte is only logged; parsing still goes ahead if the length is exactly
        // DATA_SIZE.
        if (data.length != 0 && data[0] != FORMAT_VERSION) {
            format = data[0];
            this.log.append("Unknown DiskBackedHashMap format: " + format + "\n");
        }
        if (data.length != DATA_SIZE) {
            this.log.append("The DiskBackedHashMap data size is " + data.length + "\n");
            return;
        }
        // Starts after the format byte at index 0 and reads the four longs in big-endian order.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1));
        // Local copy; the field is only set after every check passes and the table is claimed.
        long tablePtr = in.readLong();
        size = in.readLong();
        capacity = in.readLong();
        numHeapADTs = in.readLong();
        boolean pass = true;

        // Check values for impossible cases
        if (tablePtr < 0 || tablePtr > this.hv.getWorkingAreaSize()) {
            this.log.append("DiskBackedHashMap table pointer is at an impossible location " + tablePtr + "\n");
            pass = false;
        }
        // A bad size is logged but does not stop traversal; it is compared later with the counted
        // entries.
        if (size < 0 || size * LINKED_CELL_SIZE > this.hv.getWorkingAreaSize()) {
            this.log.append("Invalid DiskBackedHashMap size " + size + "\n");
            // no other checking for size
        }
        // The table must fit in the working area, e.g. capacity 1000 needs 30000 bytes.
        if (capacity < 0 || capacity * TABLE_CELL_SIZE > this.hv.getWorkingAreaSize()) {
            this.log.append("Invalid DiskBackedHashMap capacity " + capacity + "\n");
            pass = false;
        } else {
            // The table's end must also fit, e.g. tablePtr 100 with capacity 10 ends at 400, which
            // must not exceed the working area size.
            if (capacity * TABLE_CELL_SIZE + tablePtr > this.hv.getWorkingAreaSize()) {
                this.log.append("Invalid DiskBackedHashMap capacity " + capacity + " for table ptr " + tablePtr + "\n");
                pass = false;
            }
        }
        if (numHeapADTs < 0) {
            this.log.append("Invalid number of Heap ADTs in DiskBackedHashMap " + numHeapADTs + "\n");
        } else {
            // At most two heap ADTs per entry, one for the key and one for the value.
            if (numHeapADTs > size * 2) {
                this.log.append("Invalid number of Heap ADTs in DiskBackedHashMap " + numHeapADTs + " for size " + size + "\n");
            }
        }

        // Any failed table pointer or capacity check skips the claim and leaves tablePtr at -1.
        if (!pass) {
            return;
        }

        // claim the DiskBackHashMap main table
        this.hv.claim(new HeapValidator.HeapClaimant(tablePtr, capacity * TABLE_CELL_SIZE, "DiskBackHashMap main table"));
        this.tablePtr = tablePtr;
    }

    protected void validateMap(RAFWrapper oldHeapPointersMapRAF) throws IOException {
        // The finally block ensures endValidation runs after beginValidation, even on the early
        // return.
        try {
            this.dbhmev.beginValidation();
            initMapParms();
            if (tablePtr == -1) {
                // the table location could not be identified so cannot continue
                return;
            }
            try {
                long found = 0;
                // Streams exactly the main table region, capacity * 30 bytes from tablePtr, out of
                // the file.
                DataInputStream in = new DataInputStream(new BufferedInputStream(new RandomAccessFileInputStream(tablePtr, capacity * TABLE_CELL_SIZE,
                        oldHeapPointersMapRAF, this.log)));
                long foundHeapADTs = 0;

                // File length bounds linked cell offsets, because chains are read from the file
                // directly and not through the table stream.
                long max = oldHeapPointersMapRAF.getFile().length();

                // Process the main table
                ByteBuffer linkedEntry = ByteBuffer.allocate(LINKED_CELL_SIZE);
                // Shared across all table cells, so a chain that loops, or reaches a cell already
                // seen from another bucket, is caught and cut off.
                Set<Long> visitedLinkedEntries = new HashSet<Long>();

                for (long i = 0; i < capacity; i++) {
                    // read the main table cell
                    byte isAvailable = in.readByte();
                    int hashCode = in.readInt();
                    long keyOffset = in.readLong();
                    long valueOffset = in.readLong();
                    byte flags = in.readByte();
                    long nextEntryOffset = in.readLong();

                    // Only 0 and 1 are expected; any other value is logged and, being non-zero,
                    // skipped like 1.
                    if (isAvailable != 0 && isAvailable != 1) {
                        this.log.append("Unexpected DiskBackedHashMap table entry used flag with value " + isAvailable + " read at table cell " + i + "\n");
                    }
                    // Only cells whose first byte is 0 are counted and validated.
                    if (isAvailable != 0) {
                        continue;
                    }

                    found++;

                    if ((flags & ~ALL_FLAGS) != 0) {
                        this.log.append("Unexpected DiskBackedHashMap table entry with flags " + flags + " read at table cell " + i + "\n");
                    }
                    // The hash is taken as unsigned, e.g. -1 becomes 4294967295, which modulo
                    // capacity 10 is 5, so it must sit in cell 5.
                    if (((hashCode & 0xffffffffL) % capacity) != i) {
                        this.log.append("The hash code for DiskBackedHashmap table entry at cell " + i + " is " + (hashCode & 0xffffffffL) +
                                " but capacity is " + capacity + "\n");
                    }

                    boolean keyIsHeapADT = (flags & ENTRY_KEY_HEAPADT_FLAG) != 0;
                    boolean valueIsHeapADT = (flags & ENTRY_VALUE_HEAPADT_FLAG) != 0;

                    // -1 ends a chain; any offset below that, or one whose 29-byte cell runs past
                    // the file end, is logged and the chain is dropped.
                    if (nextEntryOffset < -1 || (nextEntryOffset + LINKED_CELL_SIZE) > max) {
                        this.log
                                .append("Next DiskBackedHashMap entry is found at an impossible offset " + nextEntryOffset + " read at table cell " + i + "\n");
                        nextEntryOffset = -1;
                    }

                    if (keyIsHeapADT) {
                        foundHeapADTs++;
                    }
                    if (valueIsHeapADT) {
                        foundHeapADTs++;
                    }

                    // validate the key/value in the table cell
                    this.dbhmev.validateEntry(tablePtr + TABLE_CELL_SIZE * i, keyOffset, keyIsHeapADT, valueOffset, valueIsHeapADT, hashCode, oldHeapPointersMapRAF);

                    /*
                     * If linked, the entry linked cell list is as follows:
                     * hash code: 4 bytes
                     * Key offset: 8 bytes
                     * Value offset: 8 bytes
                     * Flags: 1 byte
                     * Next entry offset: 8 bytes
                     */
                    while (nextEntryOffset != -1) {
                        // claim the linked entry
                        this.hv.claim(new HeapValidator.HeapClaimant(nextEntryOffset, LINKED_CELL_SIZE, "DiskBackedHashMap linked entry"));
                        // The cell is claimed before the revisit test; a repeat offset ends this
                        // chain's traversal.
                        if (!visitedLinkedEntries.add(nextEntryOffset)) {
                            this.log.append("DiskBackedHashMap linked entry at offset " + nextEntryOffset + " was already visited, read at table cell " + i + "\n");
                            break;
                        }

                        // read the linked cell
                        linkedEntry.rewind();
                        FileChannelUtil.readFully(linkedEntry, nextEntryOffset, oldHeapPointersMapRAF, true);
                        linkedEntry.rewind();

                        hashCode = linkedEntry.getInt();
                        keyOffset = linkedEntry.getLong();
                        valueOffset = linkedEntry.getLong();
                        flags = linkedEntry.get();
                        // offset of the following linked entry
                        long nextNextEntryOffset = linkedEntry.getLong();

                        // Linked entries count toward the same total as table cells, matching the
                        // persisted size.
                        found++;
                        if ((flags & ~ALL_FLAGS) != 0) {
                            this.log.append("Unexpected DiskBackedHashMap linked entry with flags " + flags + " read at table cell " + i + ", offset " +
                                    nextEntryOffset + "\n");
                        }
                        // Linked entries must hash to the same bucket as the table cell that heads
                        // their chain.
                        if (((hashCode & 0xffffffffL) % capacity) != i) {
                            this.log.append("The hash code for DiskBackedHashmap linked entry " + nextEntryOffset + " at table cell " + i + " is " +
                                    (hashCode & 0xffffffffL) + " but capacity is " + capacity + "\n");
                        }

                        keyIsHeapADT = (flags & ENTRY_KEY_HEAPADT_FLAG) != 0;
                        valueIsHeapADT = (flags & ENTRY_VALUE_HEAPADT_FLAG) != 0;

                        // Keeps this cell's offset for validateEntry, since nextEntryOffset is
                        // advanced before that call.
                        long curOff = nextEntryOffset;
                        if (nextNextEntryOffset < -1 || (nextNextEntryOffset + LINKED_CELL_SIZE) > max) {
                            this.log.append("Next DiskBackedHashMap entry is found at an impossible offset " + nextNextEntryOffset + " read at table cell " +
                                    i + ", offset " + nextEntryOffset + "\n");
                            nextEntryOffset = -1;
                        } else {
                            nextEntryOffset = nextNextEntryOffset;
                        }

                        if (keyIsHeapADT) {
                            foundHeapADTs++;
                        }
                        if (valueIsHeapADT) {
                            foundHeapADTs++;
                        }

                        // validate the key/value in the linked cell
                        this.dbhmev.validateEntry(curOff, keyOffset, keyIsHeapADT, valueOffset, valueIsHeapADT, hashCode, oldHeapPointersMapRAF);
                    }
                }

                // Compared only after a full traversal; an IOException skips both count checks.
                if (size != found) {
                    this.log.append("The persisted size is " + size + " but found " + found + " entries while traversing the DiskBackedHashMap\n");
                }

                if (numHeapADTs != foundHeapADTs) {
                    this.log.append("The persisted number of Heap ADTs is " + numHeapADTs + " but found " + foundHeapADTs +
                            " while traversing the DiskBackedHashMap\n");
                }

            } catch (IOException e) {
                // Read failures stop traversal and are recorded as stack traces instead of
                // propagating.
                logThrowable(e);
            }
        } finally {
            this.dbhmev.endValidation();
        }
    }

    public void cleanUp() {
    }

    /**
     * Captures the full stack trace text into the shared log.
     */
    protected void logThrowable(Throwable t) {
        CharArrayWriter out = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(out);
        t.printStackTrace(pw);
        pw.flush();
        this.log.append(out.toCharArray());
    }

}
