// Stand-in for the repository client library: a heap file kept across close and reopen, its free cells saved as a B-tree.
package com.ibm.team.internal.repository.rcp.dbhm;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file is the working area, then the B-tree data (int key size, int node size, long root
 * node or -1), then the user data, then a trailer: long magic, int B-tree data length, int user
 * data length. The B-tree lists every free cell under a 16-byte key: big-endian data size, then
 * big-endian header offset. Its nodes are used cells: int key count, M-1 key slots, M child
 * offsets (-1 for none). persist() frees the old nodes and writes a new tree at the end of the
 * working area.
 */
public class PersistentBTreeHeap extends BTreeHeap {
	static final long MAGIC = -2401053086532404614L;
	static final int TRAILER = 16;
	static final int KEY = 16;
	static final int M = 7;
	static final int NODE = M * (KEY + 8) - KEY + 4;
	/** Fewest keys in a node other than the root. */
	static final int MIN_KEYS = 3;

	/** Data offsets of the nodes of the saved tree. */
	final List<Long> nodes = new ArrayList<>();
	byte[] userData;

	public PersistentBTreeHeap(File file) throws IOException {
		super(file);
		long len = raf.getFile().length();
		if (len == 0)
			return;
		if (len < TRAILER)
			throw new BadHeapException("Heap file too short: " + file);
		ByteBuffer t = read(len - TRAILER, TRAILER);
		int bl, ul;
		if (t.getLong() != MAGIC || (bl = t.getInt()) != 16 || (ul = t.getInt()) < 0 || len - TRAILER - bl - ul < 0)
			throw new BadHeapException("Bad heap trailer: " + file);
		end = len - TRAILER - bl - ul;
		userData = new byte[ul];
		read(end + bl, ul).get(userData);
		ByteBuffer b = read(end, bl);
		int keySize = b.getInt();
		int nodeSize = b.getInt();
		long root = b.getLong();
		if (keySize != KEY)
			throw new BadHeapException("Bad B-tree key size " + keySize + ": " + file);
		if (root != -1)
			load(root, nodeSize, (nodeSize - 4 + KEY) / (KEY + 8));
	}

	private void load(long at, int nodeSize, int m) throws IOException {
		nodes.add(at);
		ByteBuffer b = read(at, nodeSize);
		int n = b.getInt();
		for (int i = 0; i < n; i++)
			free.add(new Free(b.getLong(), b.getLong() + HEADER));
		b.position(4 + (m - 1) * KEY);
		for (int i = 0; i < m; i++) {
			long child = b.getLong();
			if (child == -1)
				break;
			load(child, nodeSize, m);
		}
	}

	public byte[] getUserData() {
		return userData;
	}

	public void setUserData(byte[] data) {
		if (!Arrays.equals(userData, data)) {
			userData = data;
			dirty = true;
		}
	}

	public void clear() throws IOException {
		super.clear();
		nodes.clear();
	}

	/**
	 * Writes the tree of free cells and the trailer; does nothing when nothing changed since the
	 * last time.
	 */
	public void persist() throws IOException {
		if (!dirty)
			return;
		for (long at : nodes)
			release(at);
		nodes.clear();
		Free[] keys = free.toArray(new Free[0]);
		long root = -1;
		if (keys.length > 0) {
			int h = 1;
			for (long w = M; w < keys.length + 1; w *= M)
				h++;
			root = build(keys, 0, keys.length, h, true);
		}
		int ul = userData == null ? 0 : userData.length;
		ByteBuffer t = ByteBuffer.allocate(16 + ul + TRAILER);
		t.putInt(KEY).putInt(NODE).putLong(root);
		if (ul > 0)
			t.put(userData);
		t.putLong(MAGIC).putInt(16).putInt(ul);
		write(end, t.flip());
		raf.getFile().setLength(end + t.limit());
		dirty = false;
	}

	/**
	 * Writes the subtree of height h over keys[lo, hi) at the end of the working area, children
	 * first, and returns its data offset. A subtree of height h holds at most M^h - 1 keys and,
	 * below the root, at least (MIN_KEYS+1)^h - 1; the keys are spread evenly over as few
	 * children as these bounds allow.
	 */
	private long build(Free[] keys, int lo, int hi, int h, boolean root) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(HEADER + NODE);
		int k = HEADER + 4, c = HEADER + 4 + (M - 1) * KEY, n = 0;
		if (h == 1) {
			for (int i = lo; i < hi; i++, n++)
				k = key(b, k, keys[i]);
		} else {
			long w = 1;
			for (int i = 1; i < h; i++)
				w *= M;
			int slots = hi - lo + 1;
			int kids = (int) Math.max((slots + w - 1) / w, root ? 2 : MIN_KEYS + 1);
			for (int i = 0, p = lo; i < kids; i++) {
				int s = slots / kids + (i < slots % kids ? 1 : 0) - 1;
				b.putLong(c, build(keys, p, p + s, h - 1, false));
				c += 8;
				p += s;
				if (i < kids - 1) {
					k = key(b, k, keys[p++]);
					n++;
				}
			}
		}
		for (; c < HEADER + NODE; c += 8)
			b.putLong(c, -1);
		b.put(0, (byte) (PRED_USED | USED)).putLong(1, NODE).putInt(HEADER, n);
		long at = end + HEADER;
		end = at + NODE;
		write(at - HEADER, b);
		nodes.add(at);
		return at;
	}

	private static int key(ByteBuffer b, int pos, Free f) {
		b.putLong(pos, f.size()).putLong(pos + 8, f.at() - HEADER);
		return pos + KEY;
	}
}
