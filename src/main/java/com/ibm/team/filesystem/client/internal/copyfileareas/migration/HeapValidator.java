/*
 * Checks a heap file for structural consistency and writes what it finds as text to a log supplied
 * by the caller, instead of throwing. The file is read as a working area of boundary-tagged cells,
 * then B-Tree data, then user data, then a 16-byte trailer. validatePersistentStructure decodes
 * that trailer and fixes the working area size, and validateHeapStructure then walks the cells
 * from offset 0, filling the disk-backed allocated, free and unclaimed maps. Callers report each
 * block in use through claim, which moves it from unclaimed to claimed; endValidation reports
 * leftovers and empties the maps, and cleanUp closes the maps and deletes their temporary files.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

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

public class HeapValidator
{
    /**
     * Bytes at the very end of the file: an 8-byte signature, then a 4-byte B-Tree data length,
     * then a 4-byte user data length.
     */
    protected static final int HEAP_TRAILER_SIZE = 16;

    protected static final long MAGIC = -2401053086532404614L;

    /**
     * Smallest data size a cell may have; smaller sizes are logged, and claim uses it to decide
     * whether a block was left unsplit.
     */
    protected static final int MIN_SIZE = 8;

    /**
     * A cell header is one flag byte followed by the cell's 8-byte size.
     */
    public static final int HEADER_SIZE = 9;

    /**
     * A free cell repeats its size in its last 8 bytes; the walk reads this trailer only after a
     * free cell.
     */
    protected static final int TRAILER_SIZE = 8;

    /**
     * Header flag bits: bit 1 set means the cell before the header is in use, and bit 2 set means
     * the cell after it is in use; a cleared bit means free.
     */
    protected static final int PREDECESSOR_USED_FLAG = 1;

    protected static final int SUCCESSOR_USED_FLAG = 2;

    /**
     * A header bit outside this mask is logged as unknown.
     */
    protected static final int ALL_FLAGS = PREDECESSOR_USED_FLAG | SUCCESSOR_USED_FLAG;

    /**
     * The following field maps the offsets of each allocated block to its size.
     * The list it based on the header flags of each allocated block and is only
     * used for validation.
     */
    protected PersistentDiskBackedHashMap<Long, Long> allocated;

    /**
     * Created during field initialization, ahead of the constructor's try block; the other three
     * temporary files are created inside that block.
     */
    protected File allocatedF = File.createTempFile("allocated", null); //$NON-NLS-1$

    /**
     * The following field maps the offset of each unused block to its size. The
     * list it based on the header flags of each allocated block and is only
     * used for validation.
     */
    protected PersistentDiskBackedHashMap<Long, Long> free;

    protected File freeF;

    /**
     * The following field maps the offsets of blocks that are claimed by heap
     * structures.
     */
    protected PersistentDiskBackedHashMap<Long, HeapClaimant> claimed;

    protected File claimedF;

    /**
     * The following field maps the offsets of blocks that are allocated but not
     * claimed by any heap structure. After validation, this should be empty
     * except for padding. These items are mapped to the allocated size of the
     * block.
     */
    protected PersistentDiskBackedHashMap<Long, Long> unclaimed;

    protected File unclaimedF;

    /**
     * Contents of the user and B-Tree regions read from the file; beginValidation resets both to
     * null, and they stay null when the trailer is rejected.
     */
    protected byte[] userData;

    protected byte[] bTreeData;

    /**
     * Length of the cell area at the start of the file; -1 means the trailer was rejected, and the
     * heap walk then uses the whole file length instead.
     */
    protected long workingAreaSize;

    /**
     * Caller-supplied buffer for the findings; the checks append to it and carry on rather than
     * throw.
     */
    protected StringBuilder log;

    protected File heapFile;

    /**
     * Creates the four disk-backed maps over temporary files; if any step throws, cleanUp closes
     * whatever was opened and deletes the files before the exception propagates.
     */
    public HeapValidator() throws IOException
    {
        // Prepare the disk-backed maps to hold everything
        boolean success = false;
        try
        {
            allocated = new PersistentDiskBackedHashMap<Long, Long>(allocatedF);
            freeF = File.createTempFile("free", null); //$NON-NLS-1$
            free = new PersistentDiskBackedHashMap<Long, Long>(freeF);
            claimedF = File.createTempFile("claimed", null); //$NON-NLS-1$
            // Values in this map are HeapClaimant objects, so they are read back by deserializing
            // the stream with a plain ObjectInputStream.
            claimed = new PersistentDiskBackedHashMap<Long, HeapClaimant>(claimedF)
            {
                @Override
                protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException
                {
                    return new ObjectInputStream(in).readObject();
                }
            };
            unclaimedF = File.createTempFile("unclaimed", null); //$NON-NLS-1$
            unclaimed = new PersistentDiskBackedHashMap<Long, Long>(unclaimedF);
            success = true;
        }
        finally
        {
            if (!success)
            {
                cleanUp();
            }
        }
    }

    /**
     * Resets the per-file results, then runs the two passes in this order, because the trailer
     * pass sets workingAreaSize and that bounds the cell walk. The maps are not cleared here;
     * endValidation empties them between files.
     */
    public void beginValidation(File f, RAFWrapper raf, StringBuilder log) throws IOException
    {
        this.log = log;
        heapFile = f;
        userData = null;
        bTreeData = null;
        workingAreaSize = -1;
        validatePersistentStructure(raf);
        validateHeapStructure(raf);
    }

    public StringBuilder getLog()
    {
        return log;
    }

    public File getHeapFile()
    {
        return heapFile;
    }

    /**
     * Returns the live disk-backed map, not a copy, so its contents change with further validation
     * and are emptied by endValidation.
     */
    public Map<Long, Long> getAllocatedMap()
    {
        return allocated;
    }

    public Map<Long, Long> getUnclaimed()
    {
        return unclaimed;
    }

    public Map<Long, Long> getFreeMap()
    {
        return free;
    }

    public byte[] getUserData()
    {
        return userData;
    }

    public byte[] getBTreeData()
    {
        return bTreeData;
    }

    public long getWorkingAreaSize()
    {
        return workingAreaSize;
    }

    /**
     * Validates the persisted size data at the end of the heap that describes
     * the other heap structures including the working area, the B-Tree, and the
     * user data.
     * 
     * @param raf
     */
    public void validatePersistentStructure(RAFWrapper raf)
    {
        // Set first so that any early return leaves the unknown marker in place.
        workingAreaSize = -1;
        try
        {
            long len = raf.getFile().length();
            if (len < HeapValidator.HEAP_TRAILER_SIZE)
            {
                log.append("File too short to be a heap file (" + len + " bytes)\n"); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }

            // Example: a 1000-byte file has its trailer at 984; lengths 100 and 50 give a working
            // area of 834, with B-Tree data at 834 and user data at 934.
            long offset = len - HeapValidator.HEAP_TRAILER_SIZE;
            ByteBuffer buf = ByteBuffer.allocate(HeapValidator.HEAP_TRAILER_SIZE);
            FileChannelUtil.readFully(buf, offset, raf, true);
            buf.rewind();

            long sig = buf.getLong();
            if (sig != MAGIC)
            {
                log.append("The file contains the wrong signature (" + sig + ")\n"); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }

            long bTreeDataLen = buf.getInt();
            // Each length must fit in the bytes before the trailer. Both lengths are checked and
            // logged before either failure ends the method, so a single run reports both.
            boolean bTreeDataLenBad = (bTreeDataLen > offset || bTreeDataLen < 0);
            if (bTreeDataLenBad)
            {
                log.append("Invalid B-Tree persisted data length (" + bTreeDataLen + ")\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            long userDataLen = buf.getInt();
            boolean userDataLenBad = (userDataLen > offset || userDataLen < 0);
            if (userDataLenBad)
            {
                log.append("Invalid user persisted data length (" + userDataLen + ")\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // The sum is checked only when both lengths are valid on their own, so a bad length is
            // not reported twice.
            if (!bTreeDataLenBad && !userDataLenBad && bTreeDataLen + userDataLen > offset)
            {
                log.append("Invalid total persisted data length (B-Tree: " + bTreeDataLen + ", User: " + userDataLen + ")\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return;
            }
            if (bTreeDataLenBad || userDataLenBad)
            {
                return;
            }

            workingAreaSize = offset - bTreeDataLen - userDataLen;

            // A zero length skips the read and stores an empty array, not null.
            byte[] data = new byte[(int) bTreeDataLen];
            if (bTreeDataLen != 0)
            {
                buf = ByteBuffer.wrap(data);
                FileChannelUtil.readFully(buf, workingAreaSize, raf, true);
            }
            bTreeData = data;

            data = new byte[(int) userDataLen];
            if (userDataLen != 0)
            {
                buf = ByteBuffer.wrap(data);
                FileChannelUtil.readFully(buf, workingAreaSize + bTreeDataLen, raf, true);
            }
            userData = data;
        }
        catch (IOException e)
        {
            logThrowable(e);
        }
    }

    /**
     * Walks the cells from offset 0 to the end of the working area and records each cell's data
     * offset, just past its header, with its size in free, or in allocated and unclaimed. Most
     * inconsistencies are logged and the walk goes on. It stops at a negative size, at a header
     * that would not fit, or at the first cell that reaches the end of the working area.
     */
    protected void validateHeapStructure(RAFWrapper raf)
    {
        try
        {
            long fileSize = raf.getFile().length();
            // With no valid trailer the whole file is treated as cells, so the walk still runs.
            if (workingAreaSize == -1)
            {
                workingAreaSize = fileSize;
            }

            ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + TRAILER_SIZE);
            // currentSize holds the previous cell's size when that cell was free, meaning a
            // trailer comes before the next header; -1 means the previous cell was allocated or
            // there was none.
            long currentSize = -1;
            long offset = 0;

            while (true)
            {
                // Read the next header
                int flags;
                long size;
                if (offset == 0)
                {
                    // There is no trailer to check in this context
                    if (offset + HEADER_SIZE > workingAreaSize)
                    {
                        log.append("Not enough space remaining in file to read header, offset: " + offset + ", working area: " + workingAreaSize + ", file size: " + fileSize + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        return;
                    }
                    buf.limit(HEADER_SIZE);
                    FileChannelUtil.readFully(buf, offset, raf, true);
                    buf.rewind();

                    flags = buf.get();
                    size = buf.getLong();
                    offset += HEADER_SIZE;
                }
                else
                {
                    // Read the previous trailer and header
                    buf.rewind();
                    if (currentSize != -1)
                    {
                        // The size of the last region is known here so we can
                        // read both its trailer and the next header in one call
                        if (offset + HEADER_SIZE + TRAILER_SIZE > workingAreaSize)
                        {
                            log.append("Not enough space remaining in file to read header, offset: " + offset + ", working area: " + workingAreaSize + ", file size: " + fileSize + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            return;
                        }
                        // Example: a free cell of size 40 with data at 118 leaves offset at 150;
                        // the 17 bytes read there are its trailer and then the next header, and
                        // the next cell's data starts at 167.
                        buf.limit(HEADER_SIZE + TRAILER_SIZE);
                        FileChannelUtil.readFully(buf, offset, raf, true);
                        buf.rewind();

                        long prevSize = buf.getLong();
                        flags = buf.get();
                        size = buf.getLong();
                        // The trailer must repeat the size taken from the free cell's header.
                        if (prevSize != currentSize)
                        {
                            log.append("Header and trailer disagree on cell size at offset " + offset + " (Header: " + currentSize + " Trailer: " + prevSize + ")\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        }
                        offset += HEADER_SIZE + TRAILER_SIZE;
                    }
                    else
                    {
                        // Then we need to read the header and trailer separately since where one ends and the next begins is unknown; however, the trailer is ignored here
                        if (offset + HEADER_SIZE > workingAreaSize)
                        {
                            log.append("Not enough space remaining in file to read header, offset: " + offset + ", working area: " + workingAreaSize + ", file size: " + fileSize + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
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

                // Validate the header
                if ((flags & ~ALL_FLAGS) != 0)
                {
                    log.append("Unknown flags " + Integer.toHexString(flags) + " at offset " + offset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                // Bit 1 describes the cell just walked, and bit 2 describes the cell that follows
                // this header.
                boolean predFree = (flags & PREDECESSOR_USED_FLAG) == 0;
                boolean succFree = (flags & SUCCESSOR_USED_FLAG) == 0;

                // The predecessor bit must agree with what the walk saw: free when currentSize is
                // set, allocated when it is -1. At offset 0 currentSize is -1, so the first header
                // is expected to mark its predecessor as used.
                if (predFree && currentSize == -1)
                {
                    log.append("Mismatch between header and trailer flags at offset " + offset + ". Header says allocated, trailer says free\n"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                else if (!predFree && currentSize != -1)
                {
                    log.append("Mismatch between header and trailer flags at offset " + offset + ". Header says free, trailer says allocated\n"); //$NON-NLS-1$ //$NON-NLS-2$
                }

                if (size < MIN_SIZE)
                {
                    log.append("Found cell size " + size + " at offset " + offset + " which is less than minimum allowed size.\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    // A negative size would move the walk backwards, so the walk stops here; sizes
                    // 0 to 7 are only logged.
                    if (size < 0)
                    {
                        return;
                    }
                }

                // The cell is still recorded below even when it overruns the working area.
                if (size + offset > workingAreaSize || size + offset < size) // Integer
                    // overflow
                {
                    log.append("Found cell size " + size + " at offset " + offset + " which extends beyond working area of size " + workingAreaSize + ".\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }

                // A free cell is not expected to be the last one in the working area; it is still
                // recorded as free.
                if (succFree && size + offset >= workingAreaSize)
                {
                    log.append("Found free cell of size " + size + " at offset " + offset + " which is the last cell in working area of size " + workingAreaSize + ".\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }

                // Only allocated cells go into unclaimed, and claim removes them as structures are
                // reported.
                if (succFree)
                {
                    // Mark this area as free since there is something after it
                    free.put(offset, size);
                }
                else
                {
                    // Mark this area as allocated since there is something
                    // after it
                    allocated.put(offset, size);
                    unclaimed.put(offset, size);
                }
                // Reaching or passing the end of the working area, or an overflowed sum, ends the
                // walk after the cell is recorded.
                if (size + offset >= workingAreaSize || size + offset < size)
                {
                    return;
                }

                // After a free cell the walk stops at its trailer so the next read checks it;
                // after an allocated cell it jumps straight to the next header. Example: allocated
                // data at 9 with size 100 puts the next header at 109.
                if (succFree)
                {
                    offset = offset + size - TRAILER_SIZE;
                    currentSize = size;
                }
                else
                {
                    offset += size;
                    currentSize = -1;
                }
            }
        }
        catch (IOException e)
        {
            logThrowable(e);
        }
    }

    /**
     * Optionally logs each allocated cell that no claim covered, then empties all four maps. The
     * logging has to come first, because clearing empties unclaimed. The temporary files stay open
     * until cleanUp.
     */
    public void endValidation(boolean logUnclaimed)
    {
        if (logUnclaimed)
        {
            for (Map.Entry<Long, Long> e : getUnclaimed().entrySet())
            {
                log.append("The allocated cell of size " + e.getValue() + " at offset " + e.getKey() + " is unused\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
        allocated.clear();
        free.clear();
        claimed.clear();
        unclaimed.clear();
    }

    /**
     * Closes each map and deletes its file, nesting try/finally so that a failure on one map still
     * lets the rest close and their files be deleted. Each map is set to null once closed, so a
     * second call skips the close.
     */
    public void cleanUp() throws IOException
    {
        try
        {
            if (allocatedF != null)
            {
                try
                {
                    if (allocated != null)
                    {
                        allocated.close();
                        allocated = null;
                    }
                }
                finally
                {
                    allocatedF.delete();
                }
            }
        }
        finally
        {
            try
            {
                if (freeF != null)
                {
                    try
                    {
                        if (free != null)
                        {
                            free.close();
                            free = null;
                        }
                    }
                    finally
                    {
                        freeF.delete();
                    }
                }
            }
            finally
            {
                try
                {
                    if (claimedF != null)
                    {
                        try
                        {
                            if (claimed != null)
                            {
                                claimed.close();
                                claimed = null;
                            }
                        }
                        finally
                        {
                            claimedF.delete();
                        }
                    }
                }
                finally
                {
                    if (unclaimedF != null)
                    {
                        try
                        {
                            if (unclaimed != null)
                            {
                                unclaimed.close();
                                unclaimed = null;
                            }
                        }
                        finally
                        {
                            unclaimedF.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks a structure's offset and size against the block found by the walk. The offset must be
     * a data offset stored in allocated, and a non-negative size must fit the block. The block
     * must also not be big enough to have been split into the needed part plus another cell.
     * Whatever the checks find, the offset leaves unclaimed and enters claimed.
     */
    public void claim(HeapClaimant cl)
    {
        Long size = allocated.get(cl.getOffset());
        if (size == null)
        {
            log.append("The " + cl.getDesc() + " at offset " + cl.getOffset() + " is not marked as allocated\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
        }
        else if (cl.getSize() >= 0 && size < cl.getSize())
        {
            log.append("The " + cl.getDesc() + " at offset " + cl.getOffset() + " is in an allocated block of size " + size + " which is smaller than " + cl.getSize() + ", the size needed for the " + cl.getDesc() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$  //$NON-NLS-6$
        }
        else if (cl.getSize() < MIN_SIZE && MIN_SIZE + HEADER_SIZE + TRAILER_SIZE <= size)
        {
            log.append("The " + cl.getDesc() + " at offset " + cl.getOffset() + " is in an allocated block of size " + size + " which should have been split since the size needed is " + cl.getSize() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$ //$NON-NLS-5$  //$NON-NLS-6$
        }
        else if (cl.getSize() >= MIN_SIZE && cl.getSize() + HEADER_SIZE + TRAILER_SIZE <= size)
        {
            log.append("The " + cl.getDesc() + " at offset " + cl.getOffset() + " is in an allocated block of size " + size + " which should have been split since the size needed is " + cl.getSize() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$ //$NON-NLS-5$  //$NON-NLS-6$
        }

        unclaimed.remove(cl.getOffset());
        // A second claim on the same offset replaces the first in claimed and logs both
        // descriptions.
        HeapClaimant other = claimed.put(cl.getOffset(), cl);
        if (other != null)
        {
            log.append("The offset " + cl.getOffset() + " is being used by a " + cl.getDesc() + " of size " + cl.getSize() + " and also a " + other.getDesc() + " of size " + other.getSize()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$  //$NON-NLS-5$ //$NON-NLS-6$  //$NON-NLS-7$ //$NON-NLS-8$
        }
    }

    /**
     * Appends e's full stack trace to the log; both passes catch their I/O failures and route them
     * here, so such a failure ends that pass without propagating.
     */
    protected void logThrowable(Throwable e)
    {
        CharArrayWriter out = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(out);
        e.printStackTrace(pw);
        pw.flush();
        log.append(out.toCharArray());
    }

    /**
     * Serializable record of one structure's data offset, its needed size (a negative size skips
     * the fit check in claim) and its description, stored as a value in the claimed map.
     */
    public static class HeapClaimant implements Serializable
    {
        private static final long serialVersionUID = -3309769443460743520L;

        protected long offset;

        protected long size;

        protected String desc;

        public HeapClaimant(long offset, long size, String desc)
        {
            this.offset = offset;
            this.size = size;
            this.desc = desc;
        }

        public String getDesc()
        {
            return desc;
        }

        public long getOffset()
        {
            return offset;
        }

        public long getSize()
        {
            return size;
        }
    }
}
