/*
 * Walks an on-disk B-tree whose key size, node size and root offset come from the HeapValidator's
 * 16-byte descriptor. It checks node geometry, key counts, child offsets, key order and that all
 * leaves sit at the same depth, and appends each problem to the shared log. validateNode reads one
 * node: it claims the node's bytes from the heap validator, checks the node on its own, hands each
 * key to BTreeContentValidator, and stores a NodeInfo in a temporary-file-backed map keyed by a
 * running id. beginValidation walks the tree in key order without recursion, climbing back up
 * through those stored parent ids. endValidation clears the map and cleanUp deletes its file.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import com.ibm.team.internal.repository.rcp.dbhm.BTreeComparator;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;
import com.ibm.team.internal.repository.rcp.util.FileChannelUtil;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class BTreeValidator  {
	/**
	 * Descriptor length: an int key size, an int node size and a long root offset.
	 */
	protected static final int DATA_SIZE = 16;

	/**
	 * Snapshot of one node kept during the walk. parentId and numInParent let the walk resume in
	 * the parent at the slot after this child, and level is the depth, with the root at 0.
	 */
	protected static class NodeInfo implements Serializable {
		private static final long serialVersionUID = -6234967042627651012L;
		protected long id;
		protected long offset;
		protected long parentId;
		protected int numInParent;
		protected long level;
		protected byte[] keys;
		protected long[] children;

		public NodeInfo(long id, long offset, long parentId, int numInParent, long level, byte [] keys, long [] children) {
			this.id = id;
			this.offset = offset;
			this.parentId = parentId;
			this.numInParent = numInParent;
			this.level = level;
			this.keys = keys;
			this.children = children;
		}
		
		public long getId() {
			return id;
		}
		
		public long getOffset() {
			return offset;
		}
		
		public long getParentId() {
			return parentId;
		}
		
		public int getNumInParent() {
			return numInParent;
		}
		
		public long getLevel() {
			return level;
		}
		
		public long[] getChildren() {
			return children;
		}
		
		public byte[] getKeys() {
			return keys;
		}
	}
	
	/**
	 * A node starts with a 4-byte key count, followed by m-1 key slots and then m child offsets of
	 * PTR_SIZE bytes each.
	 */
	protected static final int NODE_HEADER_SIZE = 4;

	protected static final int PTR_SIZE = 8;

	protected HeapValidator hv;

	protected BTreeContentValidator btcv;

	protected StringBuilder log;

	protected BTreeComparator comparator;

	protected long keySize;

	protected File queueF;

	protected PersistentDiskBackedHashMap<Long, BTreeValidator.NodeInfo> queue;

	/**
	 * Ids are handed out in visiting order from 0, so the root gets id 0 and nextId == 0 tells
	 * validateNode it is reading the root.
	 */
	protected long nextId;

	public BTreeValidator(HeapValidator heapValidator, BTreeContentValidator btcValidator) throws IOException {
		this.hv = heapValidator;
		this.comparator = btcValidator.getComparator();
		btcv = btcValidator;
		queueF = File.createTempFile("nodeQueue", null); //$NON-NLS-1$
		boolean success = false;
		try {
			queue = new PersistentDiskBackedHashMap<Long, BTreeValidator.NodeInfo>(queueF) {
				@Override
				protected Object readObject(InputStream in, int flags)
						throws IOException, ClassNotFoundException {
					return new ObjectInputStream(in).readObject();
				}
			};
			success = true;
		}finally {
			if(!success)
				cleanUp();
		}
	}

	public void beginValidation(RAFWrapper raf) {
		nextId = 0;
		keySize = 0;
		log = hv.getLog();
		byte [] data = hv.getBTreeData();
		// Descriptor problems end the pass before the content validator starts, so its
		// endValidation is not called on these paths.
		if(data == null) {
			log.append("B-Tree data is null\n"); //$NON-NLS-1$
			return;
		}
		if(data.length != DATA_SIZE) {
			log.append("B-Tree data length is ").append(data.length).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		int keySize;
		int nodeSize;
		long root;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			keySize = in.readInt();
			nodeSize = in.readInt();
			root = in.readLong();
		}catch(IOException ioe) {
			logThrowable(ioe);
			return;
		}
		try {
			btcv.beginValidation();
			boolean doCheck = true;
			this.keySize = btcv.getKeySize();
			if(keySize != this.keySize) {
				log.append("B-Tree key size ").append(keySize).append(" doesn't match known key size of ").append(this.keySize).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				doCheck = false;
			}
			int m = 0;
			if(nodeSize < NODE_HEADER_SIZE) {
				log.append("B-Tree Node size ").append(nodeSize).append(" is invalid\n"); //$NON-NLS-1$ //$NON-NLS-2$
				doCheck = false;
			}else if(keySize > nodeSize) {
				log.append("B-Tree Node size ").append(nodeSize).append(" is is smaller than key size ").append(keySize).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				doCheck = false;
			}else if(keySize > 0) {
				// Solves nodeSize = 4 + (m-1)*keySize + m*8 for m. For example, keySize 16 and
				// nodeSize 60 give m = 72/24 = 3, and the check below rebuilds 60 from that m.
				m = ((nodeSize-NODE_HEADER_SIZE + keySize)/(keySize+PTR_SIZE));
				if((m*(keySize+PTR_SIZE)-keySize+NODE_HEADER_SIZE) != nodeSize) {
					log.append("B-Tree Node size ").append(nodeSize) //$NON-NLS-1$
							.append(" is not a correct multiple of m(").append(m).append(") and keySize(").append(keySize).append(")\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					doCheck = false;
				}
				if(m < 3) {
					log.append("B-Tree Node size ").append(nodeSize).append(" is too small for key size of ").append(keySize).append(", must have space for at least 3 children\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					doCheck = false;
				}
			}
			// A root of -1 means an empty tree; the finally block still ends content validation,
			// which then reports every heap free block as missing.
			if(root == -1) return;
			if(root < 0 || (root + nodeSize) > hv.getWorkingAreaSize()) {
				log.append("Root node is at an impossibly invalid position ").append(root).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
				doCheck = false;
			}
			if(!doCheck) return;
			// Minimum keys for a non-root node is m/2-1 when m is even and floor(m/2) when m is
			// odd, giving 1 for m=3 or 4 and 2 for m=5.
			final int minKeys = (m&1)==0?(m>>1)-1:m>>1;
			// One buffer is reused for every node read.
			ByteBuffer buf = ByteBuffer.allocate(nodeSize);
			NodeInfo info = validateNode(root, -1, -1, 0, nodeSize, keySize, m, minKeys, raf, buf);
			long depth = -1;
			long offset = -1;
			byte[] lastKey = null;
			long keyOffset = -1;
			int location = 0;
			// location is the child slot about to be visited in the current node, and key
			// location-1 is the key before that slot, which gives an in-order walk.
			for(;;) {
				final long [] children = info.getChildren();
				// A first child of -1 marks a leaf, and each leaf's level is compared with the
				// previous leaf's.
				if(info.getChildren()[0] == -1) {
					if(depth != -1) {
						if(info.getLevel() != depth) {
							log.append("Leaf node at offset ").append(info.getOffset()) //$NON-NLS-1$
									.append(" is at depth ").append(info.getLevel()).append(" while leaf node at offset ").append(offset).append(" is at depth ").append(depth).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						}
					}
					depth = info.getLevel();
					offset = info.getOffset();
				}
				// Once location passes numKeys, the walk returns to the parent and continues after
				// the slot this node came from; leaving the root ends the walk.
				if((location * keySize) > info.getKeys().length) {
					if(info.getParentId() == -1) return;
					location = info.getNumInParent() + 1;
					info = queue.get(info.getParentId());
					continue;
				}
				if(location != 0) {
					if(lastKey != null) {
						// validateNode already ordered the keys within one node, so only a key
						// that follows a key from another node is compared here.
						if(keyOffset != info.getOffset()) {
							int c = comparator.compare(lastKey, info.getKeys(), (location * keySize)-keySize);
							if(c > 0) logBadOrder(lastKey, keyOffset, info.getKeys(), (location * keySize)-keySize, info.getOffset());
						}
					}else lastKey = new byte[keySize];
					System.arraycopy(info.getKeys(), (location * keySize)-keySize, lastKey, 0, keySize);
					keyOffset = info.getOffset();
				}
				// Missing or rejected children are skipped, and the next key is still visited.
				if(children[location] == -1) {
					++location;
					continue;
				}
				// Descending replaces info with the child's NodeInfo; the parent is fetched back
				// from queue once the child is done.
				info = validateNode(children[location], info.getId(), location, info.getLevel() + 1, nodeSize, keySize, m, minKeys, raf, buf);
				location = 0;
			}
		}catch(IOException ioe) {
			logThrowable(ioe);
			return;
		}finally {
			// Runs even after an IOException, so missing free blocks are still reported and the
			// content map is cleared.
			btcv.endValidation();
		}
	}
	
	protected NodeInfo validateNode(long offset, long parentId, int numInParent, long level, int nodeSize, int keySize, int m, int minKeys, RAFWrapper raf, ByteBuffer buf) throws IOException {
		hv.claim(new HeapValidator.HeapClaimant(offset, nodeSize, "B-Tree node")); //$NON-NLS-1$
		buf.rewind();
		FileChannelUtil.readFully(buf, offset, raf, true);
		buf.rewind();
		int numKeys = buf.getInt();
		// The keys are skipped for now so the child offsets can be read first and the key count
		// checked against them.
		buf.position(buf.position() + ((m-1)*keySize));
		final long[] children = new long[m];
		int numChildren;
		for(numChildren = 0; numChildren < m; ++numChildren) {
			long child = buf.getLong(); 
			// After the first -1, every remaining slot must also be -1; any other value is logged
			// and ignored.
			if(child == -1) {
				children[numChildren] = -1;
				for(int i = numChildren+1; i < m; ++i) {
					child = buf.getLong(); 
					if(child != -1) {
						log.append("Invalid child offset ").append(child) //$NON-NLS-1$
								.append(" was found following a non-child offset at node ").append(offset).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					children[i] = -1;
				}
				break;
			}
			// An out-of-range child is logged and stored as -1, but it still counts toward
			// numChildren.
			if(validateChild(child, nodeSize) ) {
				children[numChildren] = child;
			}else children[numChildren] = -1;
		}
		if(nextId == 0) {
			if(numKeys <= 0 || numKeys >= m) {
				log.append("Invalid number of keys ").append(numKeys).append(" at root node ").append(offset).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}else {
			if(numKeys < minKeys || numKeys >= m) {
				log.append("Invalid number of keys ").append(numKeys).append(" at offset ").append(offset).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		// A leaf has no children and an inner node has numKeys+1; a node with exactly one child is
		// also flagged.
		if(numChildren == 0 || (numKeys + 1) == numChildren) {
			if(numChildren == 1) {
				log.append("Invalid number of children 1 at node ").append(offset).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}else log.append("Invalid number of keys ").append(numKeys).append(" for ").append(numChildren).append(" children at node ").append(offset).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// numKeys is clamped so the read below stays inside the m-1 key slots. A negative count
		// becomes 0, too few keys for the children is raised to numChildren-1, and more than m-1
		// is cut to m-1.
		if(numKeys < 0) numKeys = 0;
		if((numKeys + 1) < numChildren) {
			numKeys = (numChildren-1);
		}else if(numKeys >= m) {
			numKeys = m - 1;
		}
		buf.position(NODE_HEADER_SIZE);
		final byte[] keys = new byte[keySize*numKeys];
		buf.get(keys);
		byte[] key = new byte[keySize];
		int keyOffset = 0;
		// Each adjacent pair is compared, and every key except the last is passed to the content
		// validator here. The last is passed after the loop, so each key is passed once.
		for(int i = 1; i < numKeys; ++i) {
			System.arraycopy(keys, keyOffset, key, 0, keySize);
			keyOffset += keySize;
			if(comparator.compare(key, keys, keyOffset) > 0) logBadOrder(key, keys, keyOffset, offset);
			btcv.validateData(offset, key);
		}
		if(numKeys != 0) {
			System.arraycopy(keys, keys.length-keySize, key, 0, keySize);
			btcv.validateData(offset, key);
		}
		NodeInfo info = new NodeInfo(nextId++, offset, parentId, numInParent, level, keys, children);
		
		// Stored so the walk can return to this node by id after visiting its children.
		queue.put(info.getId(), info);
		return info;
	}
	
	/**
	 * Rejects any offset where a whole node would not fit inside the working area.
	 */
	protected boolean validateChild(long offset, long nodeSize) {
		if(offset < 0 || (offset + nodeSize) > hv.getWorkingAreaSize()) {
			log.append("Child node is at an impossibly invalid position ").append(offset).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		return true;
	}
	
	/**
	 * Used when neighbouring keys in the walk sit in different nodes, so both node offsets are
	 * reported.
	 */
	protected void logBadOrder(byte [] pred, long predOff, byte [] succ, int off, long succOff) {
		log.append("The key "); //$NON-NLS-1$
		logKey(pred, 0, pred.length);
		log.append(" at node ").append(predOff).append(" is greater than its successor "); //$NON-NLS-1$ //$NON-NLS-2$
		logKey(succ, off, pred.length);
		log.append(" at node ").append(succOff).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	protected void logBadOrder(byte [] pred, byte [] succ, int off, long offset) {
		log.append("The key "); //$NON-NLS-1$
		logKey(pred, 0, pred.length);
		log.append(" is greater than its neighbour "); //$NON-NLS-1$
		logKey(succ, off, pred.length);
		log.append(" at offset ").append(offset).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	/**
	 * Appends Integer.toHexString of each byte with no separators.
	 */
	protected void logKey(byte [] key, int off, int len) {
		for(int i = off; i < off + len; ++i) {
			log.append(Integer.toHexString(key[i]));
		}
	}
	
	public void endValidation() {
		queue.clear();
	}
	
	public void cleanUp() throws IOException {
		if(queueF != null) {
			// If the map is already closed, the method returns at once.
			if(queue == null) return;
			try {
				queue.close();
				queue = null;
			}finally {
				queueF.delete();
			}
		}
	}

	/**
	 * Writes the full stack trace into the log instead of throwing, so a read failure ends the
	 * pass but stays in the report.
	 */
	protected void logThrowable(Throwable e) {
		CharArrayWriter out = new CharArrayWriter();
		PrintWriter pw = new PrintWriter(out);
		e.printStackTrace(pw);
		pw.flush();
		log.append(out.toCharArray());
	}
	
}
