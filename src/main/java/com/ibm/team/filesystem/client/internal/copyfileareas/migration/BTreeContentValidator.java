/*
 * Checks the free-block entries stored as keys in a B-tree against the heap maps held by the
 * HeapValidator, and writes each mismatch to the shared log. BTreeValidator drives it in a fixed
 * order: beginValidation fetches the log, validateData runs once per key found in a node, and
 * endValidation reports heap free blocks that no key mentioned and then empties its record.
 * cleanUp closes and deletes the temporary file that backs that record.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import com.ibm.team.internal.repository.rcp.dbhm.BTreeComparator;
import com.ibm.team.internal.repository.rcp.dbhm.ByteBTreeComparator;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class BTreeContentValidator {
	/**
	 * Each key is 16 bytes: a big-endian block size followed by a big-endian block offset, as
	 * decoded in validateData.
	 */
	protected static final int KEY_SIZE = 16;

	/**
	 * Remembers which node first listed a free block and the size it gave, so a second listing of
	 * the same offset can name both nodes.
	 */
	protected static class BlockInfo implements Serializable {
		private static final long serialVersionUID = -5403515896619587778L;

		protected long size;
		
		protected long nodeOffset;
		
		public BlockInfo(long size, long nodeOffset) {
			this.size = size;
			this.nodeOffset = nodeOffset;
		}
		
		public long getNode() {
			return nodeOffset;
		}
		
		public long getSize() {
			return size;
		}
	}
	
	protected HeapValidator hv;

	protected StringBuilder log;

	protected File freeF;

	/**
	 * Maps each block offset seen in the tree during one pass to its BlockInfo. It is kept in a
	 * temporary disk file rather than in memory, and endValidation empties it.
	 */
	protected PersistentDiskBackedHashMap<Long, BlockInfo> free;

	public BTreeContentValidator(HeapValidator hv) throws IOException {
		this.hv = hv;
		freeF = File.createTempFile("bTreeFree", null); //$NON-NLS-1$
		boolean success = false;
		try {
			// readObject is overridden so stored BlockInfo values are read back with plain Java
			// serialization.
			free = new PersistentDiskBackedHashMap<Long, BlockInfo>(freeF) {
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

	public BTreeComparator getComparator() {
		return ByteBTreeComparator.CMP;
	}

	public long getKeySize() {
		return KEY_SIZE;
	}

	/**
	 * Must run before validateData or endValidation, because both append to this log.
	 */
	public void beginValidation() throws IOException {
		this.log = hv.getLog();
	}
	
	public void validateData(long offset, byte[] key) {
		// For example, bytes 0-7 of 00 00 00 00 00 00 01 00 give a block size of 256; bytes 8-15
		// decode the same way into the offset.
		long blocksize = 
				((key[0] & 0xFFl) << 56) |
				((key[1] & 0xFFl) << 48) |
				((key[2] & 0xFFl) << 40) |
				((key[3] & 0xFFl) << 32) |
				((key[4] & 0xFFl) << 24) |
				((key[5] & 0xFF)  << 16) |
				((key[6] & 0xFF)  << 8)  |
				(key[7] & 0xFF);
		long off = 
				((key[8] & 0xFFl) << 56) |
				((key[9] & 0xFFl) << 48) |
				((key[10] & 0xFFl) << 40) |
				((key[11] & 0xFFl) << 32) |
				((key[12] & 0xFFl) << 24) |
				((key[13] & 0xFF)  << 16) |
				((key[14] & 0xFF)  << 8)  |
				(key[15] & 0xFF);
		// The decoded offset is shifted by 9, and that shifted value is what is looked up,
		// reported and recorded; a stored offset of 16 is checked as 25.
		off = off+9;
		// A hit in the free map only needs a matching size. A miss falls through to the allocated
		// map, which tells whether the block is unknown or in use.
		Long size = hv.getFreeMap().get(Long.valueOf(off));
		if(size == null) {
			size = hv.getAllocatedMap().get(Long.valueOf(off));
			if(size == null) {
				log.append("The B-Tree node ").append(offset) //$NON-NLS-1$
						.append(" lists a block of size ").append(blocksize) //$NON-NLS-1$
						.append(" at ").append(off) //$NON-NLS-1$
						.append(" as free, but the heap knows nothing about it\n"); //$NON-NLS-1$
			}else {
				log.append("The B-Tree node ").append(offset) //$NON-NLS-1$
						.append(" lists a block of size ").append(blocksize) //$NON-NLS-1$
						.append(" at ").append(off) //$NON-NLS-1$
						.append(" as free, but the heap says it's allocated with size ").append(size.toString()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}else {
			if(size.longValue() != blocksize) {
				log.append("The B-Tree node ").append(offset) //$NON-NLS-1$
						.append(" lists a block of size ").append(blocksize) //$NON-NLS-1$
						.append(" at ").append(off) //$NON-NLS-1$
						.append(" as free, but the heap says its size is ").append(size.toString()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		BlockInfo info = new BlockInfo(blocksize, offset);
		// put returns the earlier entry for this offset, so a non-null result means two keys, in
		// the same node or different nodes, list the same block.
		info = free.put(Long.valueOf(off), info);
		if(info != null) {
			log.append("The B-Tree node ").append(offset) //$NON-NLS-1$
				.append(" lists a block of size ").append(blocksize) //$NON-NLS-1$
				.append(" at ").append(off) //$NON-NLS-1$
				.append(" as free, while the node ").append(info.getNode()) //$NON-NLS-1$
				.append(" also lists it as having size ").append(info.getSize()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	public void endValidation() {
		// Any heap free block whose offset validateData never recorded is missing from the tree.
		for(Long offset : hv.getFreeMap().keySet()) {
			if(!free.containsKey(offset))
				log.append("The block of size ").append(hv.getFreeMap().get(offset)) //$NON-NLS-1$
						.append(" at ").append(offset).append(" is marked as free in the heap, but does not appear in the B-Tree\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Clearing lets the same instance serve another pass; the backing file stays until
		// cleanUp.
		free.clear();
	}
	
	public void cleanUp() throws IOException {
		// The constructor also calls this on failure, when free may still be null.
		if(freeF != null) {
			try {
				if(free != null) {
					free.close();
					free = null;
				}
			}finally {
				freeF.delete();
			}
		}
	}
}
