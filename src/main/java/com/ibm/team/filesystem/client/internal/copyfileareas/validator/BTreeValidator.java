/*
 * Walks an on-disk B-tree from its root and checks node geometry, key counts, child pointers, key
 * order across the whole tree, and that all leaves share one depth. The key size, node size and
 * root offset come from 16 bytes of heap metadata. validateNode reads one node, claims its range
 * in the heap, hands its keys to BTreeContentValidator and stores it in a disk-backed queue under
 * a sequential id. beginValidation then runs an iterative depth-first walk that returns to parents
 * through the stored parent ids instead of a call stack. Problems are written to the shared log
 * instead of being thrown.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.validator;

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

public class BTreeValidator {

	/**
	 * Node layout: a 4-byte key count, then room for m-1 keys, then m 8-byte child offsets, where
	 * -1 marks an absent child.
	 */
	protected static final int NODE_HEADER_SIZE=4;
	protected static final int PTR_SIZE=8;
	/**
	 * The B-tree header held by the heap: a key size int, a node size int and a root offset long.
	 */
	protected static final int DATA_SIZE=16;
	
	/**
	 * One visited node, stored in queue under its id so the walk can return to a parent through
	 * parentId; numInParent is the child slot this node occupies in that parent, and -1 for the
	 * root.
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
		public NodeInfo(long id, long offset, long parentId, int numInParent, long level, byte[] keys, long[] children) {
			this.id=id;
			this.offset=offset;
			this.parentId=parentId;
			this.numInParent=numInParent;
			this.level=level;
			this.keys=keys;
			this.children=children;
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
	
	protected HeapValidator hv;
	protected BTreeContentValidator btcv;
	protected StringBuilder log;
	protected BTreeComparator comparator;
	protected long keySize;
	protected File queueF;
	protected PersistentDiskBackedHashMap<Long, NodeInfo> queue;
	/**
	 * Sequential id for the next node read; a value of 0 marks that node as the root in
	 * validateNode.
	 */
	protected long nextId;
	
	public BTreeValidator(HeapValidator hv, BTreeContentValidator btcv) throws IOException {
		this.hv=hv;
		this.comparator=btcv.getComparator();
		this.btcv=btcv;
		queueF = File.createTempFile("nodeQueue", null);
		boolean success = false;
		try {
			queue = new PersistentDiskBackedHashMap<Long, NodeInfo>(queueF) {
				protected Object readObject(InputStream in, int length) throws IOException, ClassNotFoundException {
			        return new ObjectInputStream(in).readObject();
				}
			};
		    success=true;
		}
		finally {
			if (!success)
				cleanUp();
		}
	}
	
	/**
	 * A missing or malformed header is logged and the method returns without walking anything.
	 */
	public void beginValidation(RAFWrapper raf) {
		nextId=0;
		keySize=0;
		log=hv.getLog();
		byte[] data=hv.getBTreeData();
		if (data==null) {
			log.append("B-Tree data is null\n");
			return;
		}
		if (data.length!=DATA_SIZE) {
			log.append("B-Tree data length is ");
			log.append(data.length);
			log.append("\n");
			return;
		}
		int keySize;
		int nodeSize;
		long root;
		try {
			DataInputStream in=new DataInputStream(new ByteArrayInputStream(data));
			keySize=in.readInt();
			nodeSize=in.readInt();
			root=in.readLong();
		}
		catch (IOException e) {
			logThrowable(e);
			return;
		}
		try {
			btcv.beginValidation();
			boolean doCheck=true;
			this.keySize=btcv.getKeySize(); // Sanity check
			if (keySize!=this.keySize) {
				log.append("B-Tree key size ");
				log.append(keySize);
				log.append(" doesn't match known key size of ");
				log.append(this.keySize);
				log.append("\n");
				doCheck=false;
			}
			int m=0;
			if (nodeSize<NODE_HEADER_SIZE) {
				log.append("B-Tree Node size ");
				log.append(nodeSize);
				log.append(" is invalid\n");
				doCheck=false;
			}
			else if (keySize>nodeSize) {
				log.append("B-Tree Node size ");
				log.append(nodeSize);
				log.append(" is is smaller than key size ");
				log.append(keySize);
				log.append("\n");
				doCheck=false;
			}
			else if (keySize>0) {
				// Inverts nodeSize = 4 + m*(keySize+8) - keySize; with keySize 16 and nodeSize
				// 108, m = (108-4+16)/24 = 5.
				m = (nodeSize-NODE_HEADER_SIZE+keySize)
						/ (keySize+PTR_SIZE);

				// we want to make sure the node is big enough
				// to support a rational value of m
				if (m*(keySize + PTR_SIZE) - keySize + NODE_HEADER_SIZE != nodeSize) {
					log.append("B-Tree Node size ");
					log.append(nodeSize);
					log.append(" is not a correct multiple of m(");
					log.append(m);
					log.append(") and keySize(");
					log.append(keySize);
					log.append(")");
					log.append("\n");
					doCheck=false;
				}

				if (m<3) {
					log.append("B-Tree Node size ");
					log.append(nodeSize);
					log.append(" is too small for key size of ");
					log.append(keySize);
					log.append(", must have space for at least 3 children\n");
					doCheck=false;
				}
			}
			// A root of -1 means an empty tree, so there is nothing to walk.
			if (root==-1)
				return;
			if (root<0||root+nodeSize>hv.getWorkingAreaSize()) {
				log.append("Root node is at an impossibly invalid position ");
				log.append(root);
				log.append("\n");
				doCheck=false;
			}
			// Any header problem stops here, because the node geometry derived from the header
			// cannot be relied on.
			if (!doCheck)
				return;
		    int minKeys;
			// compute the minimum number of keys to avoid underflow.  Root node
			// is exempt from this restriction.
			if ((m&1)==0) {
			    // For m=6 this gives 2; the odd branch gives 2 for m=5 as well.
			    minKeys=(m>>1)-1;
			} else {
				minKeys=(m>>1);
			}
			// A single buffer is reused for every node read.
			ByteBuffer buf=ByteBuffer.allocate(nodeSize);
			NodeInfo info=validateNode(root, -1, -1, 0, nodeSize, keySize, m, minKeys, raf, buf);
			long depth=-1;
			long offset=-1;
			byte[] lastKey=null;
			long keyOffset=-1;
			int location=0;
			// location is the slot in the current node: slot i stands for child i, and once i>0
			// key i-1 has just been passed, so keys are visited in sorted order across the whole
			// tree.
			while (true) {
				long[] children=info.getChildren();
				if (info.getChildren()[0]==-1) { // It's a leaf node
					// Make sure all leaf nodes are at the same depth
					if (depth!=-1) {
						if (info.getLevel()!=depth) {
							log.append("Leaf node at offset ");
							log.append(info.getOffset());
							log.append(" is at depth ");
							log.append(info.getLevel());
							log.append(" while leaf node at offset ");
							log.append(offset);
							log.append(" is at depth ");
							log.append(depth);
							log.append("\n");
						}
					}
					depth=info.getLevel();
					offset=info.getOffset();
				}
				// Is the current node exhausted?
				if (location*keySize>info.getKeys().length) {
					// Yes, move up the stack.  If stack is empty, stop
					if (info.getParentId()==-1)
						break;
					// Resumes in the parent just after the child slot this node came from.
					location=info.getNumInParent()+1;
					info=queue.get(info.getParentId());
				}
				else {
					// No, make sure successive keys are in order
					if (location!=0) {
						if (lastKey!=null) {
							// If we're following a child from the same node, it's okay to have keys which match the same location
							if (keyOffset!=info.getOffset()&&comparator.compare(lastKey, info.getKeys(), location*keySize-keySize)>0) {
								// The last key in the node being searched must be >= all others
								logBadOrder(lastKey, keyOffset, info.getKeys(), location*keySize-keySize, info.getOffset());
							}
						}
						else
							lastKey=new byte[keySize];
						// The key is copied out so that lastKey keeps its value after info moves
						// to another node.
						System.arraycopy(info.getKeys(), location*keySize-keySize, lastKey, 0, keySize);
						// Records which node lastKey came from, so the comparison is skipped for
						// keys within one node, which validateNode already ordered.
						keyOffset=info.getOffset();
					}
					// Check if the next sibling is a child
					if (children[location]==-1) {
						// No, increase our index
						location++;
					}
					else {
						// Yes, go down for node
						info=validateNode(children[location], info.getId(), location, info.getLevel()+1, nodeSize, keySize, m, minKeys, raf, buf);
						location=0;
					}
				}
			}
		}
		catch (IOException e) {
			logThrowable(e);
			return;
		}
		finally {
			// Reached on every exit from this try, including the early returns and IOExceptions,
			// so the free-block cross-check runs whenever the header parsed.
			btcv.endValidation();
		}
	}
	
	/**
	 * Damaged key counts and child pointers are corrected to usable values instead of being
	 * rejected, so the walk can continue past a bad node. Claiming the node's byte range lets the
	 * heap validator detect overlaps.
	 */
	protected NodeInfo validateNode(long offset, long parentId, int numInParent, long level, int nodeSize, int keySize, int m, int minKeys, RAFWrapper raf, ByteBuffer buf) throws IOException {
		hv.claim(new HeapValidator.HeapClaimant(offset, nodeSize, "B-Tree node"));
        buf.rewind();
		FileChannelUtil.readFully(buf, offset, raf, true);
        buf.rewind();
		int numKeys=buf.getInt();
		// The child offsets after all m-1 key slots are scanned first; the keys are read
		// afterwards.
		buf.position(buf.position()+(m-1)*keySize); // Skip past the keys
		// Build a list of children
    	long[] children=new long[m];
		int numChildren;
    	// Children must be a run of in-range offsets followed only by -1 entries; an out-of-range
    	// child is logged and treated as absent.
    	for (numChildren=0;numChildren<m;numChildren++) {
		    long child=buf.getLong();
			if (child==-1) {
				children[numChildren]=-1;
				// Ensure we have no more children
                for (int i=numChildren+1;i<m;i++) {
    		    	child=buf.getLong();
    		    	if (child!=-1)
    		    		log.append("Invalid child offset "+child+" was found following a non-child offset at node "+offset+"\n");
                	children[i]=-1;
                }
                break;
			}
			if (validateChild(child, nodeSize))
		    	children[numChildren]=child;
			else
				children[numChildren]=-1;
		}
    	// Validate the number of keys
        if (nextId==0) { // It's a root node
			// The root may hold 1 to m-1 keys, while every other node needs minKeys to m-1.
			if (numKeys<=0||numKeys>=m)
				log.append("Invalid number of keys "+numKeys+" at root node "+offset+"\n");
		}
		else {
			if (numKeys<minKeys||numKeys>=m)
				log.append("Invalid number of keys "+numKeys+" at offset "+offset+"\n");
		}
		// Validate the number of children
		if (numChildren!=0&&numKeys+1!=numChildren)
			log.append("Invalid number of keys "+numKeys+" for "+numChildren+" children at node "+offset+"\n");
		else if (numChildren==1)
			log.append("Invalid number of children "+numChildren+" at node "+offset+"\n");
        	
		// Correct the number of keys to know about to avoid overflow
		if (numKeys<0)
			numKeys=0;
		// Clamps the count so the read below fits the key area and matches the children: with m=5,
		// a count of 7 becomes 4, and a count of 1 with 4 children becomes 3.
		if (numKeys+1<numChildren)
			numKeys=numChildren-1;
		else if (numKeys>=m)
			numKeys=m-1;
		// Moves back to the first key, just after the 4-byte count.
		buf.position(NODE_HEADER_SIZE);
		byte[] keys=new byte[keySize*numKeys];
        buf.get(keys);
		byte[] key=new byte[keySize];
        int keyOffset=0;
        // Each pass compares key i-1 with key i and passes key i-1 to btcv; the last key is passed
        // after the loop, so every key reaches validateData exactly once.
        for (int i=1;i<numKeys;i++) {
        	System.arraycopy(keys, keyOffset, key, 0, keySize);
        	keyOffset+=keySize;
        	if (comparator.compare(key, keys, keyOffset)>0)
        		logBadOrder(key, keys, keyOffset, offset);
        	btcv.validateData(offset, key);
        }
        if (numKeys!=0) {
        	System.arraycopy(keys, keys.length-keySize, key, 0, keySize);
        	btcv.validateData(offset, key);
        }
        // Incrementing nextId here ensures that only the first node read is treated as the root.
        NodeInfo info=new NodeInfo(nextId++, offset, parentId, numInParent, level, keys, children);
        queue.put(info.getId(), info);
		return info;
	}
	
	/**
	 * A child must lie wholly inside the working area.
	 */
	protected boolean validateChild(long offset, long nodeSize) {
		if (offset>=0&&offset+nodeSize<=hv.getWorkingAreaSize())
			return true;
		log.append("Child node is at an impossibly invalid position ");
		log.append(offset);
		log.append("\n");
		return false;
	}
	
	/**
	 * Used for order errors across nodes, naming both node offsets.
	 */
	protected void logBadOrder(byte[] pred, long predOff, byte[] succ, int off, long succOff) {
		log.append("The key ");
		logKey(pred, 0, pred.length);
		log.append(" at node ");
		log.append(predOff);
		log.append(" is greater than its successor ");
		logKey(succ, off, pred.length);
		log.append(" at node ");
		log.append(succOff);
		log.append("\n");
	}
	
	/**
	 * Used for order errors between neighbouring keys within one node.
	 */
	protected void logBadOrder(byte[] pred, byte[] succ, int off, long offset) {
		log.append("The key ");
		logKey(pred, 0, pred.length);
		log.append(" is greater than its neighbour ");
		logKey(succ, off, pred.length);
		log.append(" at offset ");
		log.append(offset);
		log.append("\n");
	}
	
	protected void logKey(byte[] key, int off, int len) {
		for (int i=off;i<off+len;i++)
			log.append(Integer.toHexString(key[i]));
	}
	
	/**
	 * Clears the node queue so the instance can walk another tree.
	 */
	public void endValidation() {
		queue.clear();
	}
			
	public void cleanUp() throws IOException {
		// Closes only when the queue exists; queue is then set to null, so a further call does
		// nothing.
		if (queueF!=null&&queue!=null) {
			try {
				queue.close();
				queue=null;
			}
			finally {
				queueF.delete();
			}
		}
	}
	
    /**
     * Writes the full stack trace into the log, so an I/O failure appears in the report instead of
     * propagating.
     */
    protected void logThrowable(Throwable e) {
    	CharArrayWriter out=new CharArrayWriter();
    	PrintWriter pw=new PrintWriter(out);
    	e.printStackTrace(pw);
    	pw.flush();
        log.append(out.toCharArray());
    }
    
}
