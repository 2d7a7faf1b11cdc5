// Stand-in for the repository client library: a heap of cells in one file, with its free cells indexed by size and offset.
package com.ibm.team.internal.repository.rcp.dbhm;

import com.ibm.team.internal.repository.rcp.util.RAFWrapper;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.TreeSet;

/**
 * The working area [0, end) is a row of cells. A cell is a header (flag byte, long data size)
 * followed by its data; the offsets handed out are those of the data. A free cell repeats its
 * size in its last 8 bytes. Flag 1 says the cell before is used (set on the first cell), flag 2
 * says this cell is used. Two free cells are never neighbours and the last cell is never free.
 */
public class BTreeHeap {
	static final int HEADER = 9;
	static final int MIN = 8;
	static final int PRED_USED = 1;
	static final int USED = 2;

	/** A free cell by data size and data offset, ordered by size, then offset. */
	record Free(long size, long at) implements Comparable<Free> {
		public int compareTo(Free o) {
			int c = Long.compare(size, o.size);
			return c != 0 ? c : Long.compare(at, o.at);
		}
	}

	protected RAFWrapper raf;
	protected boolean closed;
	/** End of the working area. */
	long end;
	final TreeSet<Free> free = new TreeSet<>();
	boolean dirty;

	/** Makes the file, and its folders: callers open a heap where no folder is yet. */
	public BTreeHeap(File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		raf = new RAFWrapper(file, "rw");
	}

	/**
	 * Best fit: the smallest free cell that holds size bytes, split when the rest can form a
	 * cell of its own; with none, a new cell at the end of the working area.
	 */
	public long allocate(long size) throws IOException {
		long need = Math.max(size, MIN);
		Free f = free.ceiling(new Free(need, -1));
		dirty = true;
		if (f == null) {
			long at = end + HEADER;
			end = at + need;
			header(at, PRED_USED | USED, need);
			return at;
		}
		free.remove(f);
		if (f.size - need >= HEADER + MIN) {
			header(f.at, PRED_USED | USED, need);
			long rest = f.at + need + HEADER;
			freeCell(rest, PRED_USED, f.size - need - HEADER);
		} else {
			header(f.at, PRED_USED | USED, f.size);
			setPredUsed(f.at + f.size, true);
		}
		return f.at;
	}

	public void free(long offset) throws IOException {
		release(offset);
	}

	/**
	 * Frees the cell and merges it with free neighbours; a free run reaching the end of the
	 * working area shortens it instead.
	 */
	void release(long at) throws IOException {
		ByteBuffer h = read(at - HEADER, HEADER);
		int flags = h.get() & PRED_USED;
		long size = h.getLong();
		dirty = true;
		long next = at + size;
		if (next < end) {
			ByteBuffer n = read(next, HEADER);
			if ((n.get() & USED) == 0) {
				long ns = n.getLong();
				free.remove(new Free(ns, next + HEADER));
				size += HEADER + ns;
			}
		}
		if (flags == 0) {
			long ps = read(at - HEADER - MIN, MIN).getLong();
			at -= HEADER + ps;
			free.remove(new Free(ps, at));
			size += HEADER + ps;
			flags = PRED_USED;
		}
		if (at + size == end) {
			end = at - HEADER;
			return;
		}
		freeCell(at, flags, size);
		setPredUsed(at + size, false);
	}

	private void freeCell(long at, int flags, long size) throws IOException {
		header(at, flags, size);
		write(at + size - MIN, ByteBuffer.allocate(MIN).putLong(0, size));
		free.add(new Free(size, at));
	}

	private void header(long at, int flags, long size) throws IOException {
		write(at - HEADER, ByteBuffer.allocate(HEADER).put(0, (byte) flags).putLong(1, size));
	}

	private void setPredUsed(long header, boolean used) throws IOException {
		ByteBuffer b = read(header, 1);
		int flags = b.get(0);
		b.put(0, (byte) (used ? flags | PRED_USED : flags & ~PRED_USED));
		write(header, b);
	}

	public void clear() throws IOException {
		free.clear();
		end = 0;
		raf.getFile().setLength(0);
		dirty = true;
	}

	public void close() throws IOException {
		raf.getFile().close();
		closed = true;
	}

	public InputStream getInputStream(long offset) {
		return new FileHeapInputStream(this, offset);
	}

	public OutputStream getOutputStream(long offset) {
		return new FileHeapOutputStream(this, offset);
	}

	ByteBuffer read(long pos, int n) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(n);
		FileChannel c = raf.getFile().getChannel();
		for (long p = pos; b.hasRemaining();) {
			int r = c.read(b, p);
			if (r < 0)
				throw new EOFException();
			p += r;
		}
		return b.flip();
	}

	void write(long pos, ByteBuffer b) throws IOException {
		FileChannel c = raf.getFile().getChannel();
		for (long p = pos; b.hasRemaining();)
			p += c.write(b, p);
	}

	/** Reads the heap file from an offset on; each call reads the file directly. */
	public static class FileHeapInputStream extends InputStream {
		protected final BTreeHeap heap;
		protected long pos;

		public FileHeapInputStream(BTreeHeap heap, long offset) {
			this.heap = heap;
			this.pos = offset;
		}

		public int read() throws IOException {
			ByteBuffer b = ByteBuffer.allocate(1);
			if (heap.raf.getFile().getChannel().read(b, pos) <= 0)
				return -1;
			pos++;
			return b.get(0) & 0xFF;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			int n = heap.raf.getFile().getChannel().read(ByteBuffer.wrap(b, off, len), pos);
			if (n > 0)
				pos += n;
			return n;
		}

		public long skip(long n) throws IOException {
			pos += n;
			return n;
		}
	}

	/** Writes into the heap file from an offset on. */
	public static class FileHeapOutputStream extends OutputStream {
		protected final BTreeHeap heap;
		protected long pos;

		public FileHeapOutputStream(BTreeHeap heap, long offset) {
			this.heap = heap;
			this.pos = offset;
		}

		public void write(int b) throws IOException {
			heap.write(pos++, ByteBuffer.wrap(new byte[] { (byte) b }));
		}

		public void write(byte[] b, int off, int len) throws IOException {
			heap.write(pos, ByteBuffer.wrap(b, off, len));
			pos += len;
		}
	}
}
