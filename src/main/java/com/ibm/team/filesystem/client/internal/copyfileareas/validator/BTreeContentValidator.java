/*
 * Cross-checks the free-block index kept in a B-tree against the heap validator's own free and
 * allocated maps. BTreeValidator passes each key it reads to validateData. That method decodes a
 * block size and a position, logs any disagreement with the heap, and records the position in a
 * temporary disk-backed map so that duplicates across nodes are caught. endValidation then reports
 * heap free blocks that no key mentioned and empties the map. beginValidation must come first
 * because it fetches the shared log.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.validator;

import com.ibm.team.internal.repository.rcp.dbhm.BTreeComparator;
import com.ibm.team.internal.repository.rcp.dbhm.ByteBTreeComparator;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

public class BTreeContentValidator {
	
	/**
	 * Each key is 16 bytes: an 8-byte block size followed by an 8-byte position, both big-endian.
	 */
	protected static final int KEY_SIZE=16;
	
	/**
	 * Remembers which node first listed a free position and with what size, so that a later
	 * duplicate can name both.
	 */
	protected static class BlockInfo implements Serializable {
		private static final long serialVersionUID = -5403515896619587778L;
		protected long size;
		protected long nodeOffset;
		public BlockInfo(long size, long nodeOffset) {
			this.size=size;
			this.nodeOffset=nodeOffset;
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
	 * Free positions seen in B-tree keys so far, keyed by the adjusted position and held on disk
	 * in the temporary file freeF.
	 */
	protected PersistentDiskBackedHashMap<Long, BlockInfo> free;

	public BTreeContentValidator(HeapValidator hv) throws IOException {
		this.hv=hv;
		freeF = File.createTempFile("bTreeFree", null);
		boolean success = false;
		try {
			free = new PersistentDiskBackedHashMap<Long, BlockInfo>(freeF) {
				// Values are read back with plain Java deserialization, which is why BlockInfo is
				// Serializable.
				protected Object readObject(InputStream in, int length) throws IOException, ClassNotFoundException {
			        return new ObjectInputStream(in).readObject();
				}
			};
		    success=true;
		}
		finally {
			// If the map could not be created, the temp file is deleted before the exception
			// propagates.
			if (!success)
				cleanUp();
		}
	}
	
	public BTreeComparator getComparator() {
		return ByteBTreeComparator.CMP;
	}
	
	public long getKeySize() {
		return BTreeContentValidator.KEY_SIZE;
	}
	
	public void beginValidation() throws IOException {
		log=hv.getLog();
	}
	
	/**
	 * offset is the B-tree node the key came from and is used only in messages and for duplicate
	 * tracking. Each key logs at most one heap mismatch and at most one duplicate message.
	 */
	public void validateData(long offset, byte[] key) {
		// Bytes 0-7 are read big-endian; for example, a key starting 00 00 00 00 00 00 01 00 gives
		// a block size of 256.
		long blocksize=((((long)key[0]&0xff)<<56)|
		 			    (((long)key[1]&0xff)<<48)|
		 			    (((long)key[2]&0xff)<<40)|
		 			    (((long)key[3]&0xff)<<32)|
		 			    (((long)key[4]&0xff)<<24)|
		 			    (((int)key[5]&0xff)<<16)|
		 			    (((int)key[6]&0xff)<<8)|
		 			    ((int)key[7]&0xff));
		// Bytes 8-15 decode the same way, and then 9 is added, so a stored position of 100 is
		// looked up as 109.
		long off=((((long)key[8]&0xff)<<56)|
				  (((long)key[9]&0xff)<<48)|
				  (((long)key[10]&0xff)<<40)|
				  (((long)key[11]&0xff)<<32)|
				  (((long)key[12]&0xff)<<24)|
				  (((int)key[13]&0xff)<<16)|
				  (((int)key[14]&0xff)<<8)|
				  ((int)key[15]&0xff))+9;
		// When the free map has no entry, the allocated map is checked to tell an allocated block
		// apart from one the heap does not know.
		Long size=hv.getFreeMap().get(off);
		if (size==null) {
			size=hv.getAllocatedMap().get(off);
			if (size==null) {
				log.append("The B-Tree node ");
				log.append(offset);
				log.append(" lists a block of size ");
				log.append(blocksize);
				log.append(" at ");
				log.append(off);
				log.append(" as free, but the heap knows nothing about it\n");
			}
			else {
				log.append("The B-Tree node ");
				log.append(offset);
				log.append(" lists a block of size ");
				log.append(blocksize);
				log.append(" at ");
				log.append(off);
				log.append(" as free, but the heap says it's allocated with size ");
				log.append(size.toString());
				log.append("\n");
			}
		}
		else if (size.longValue()!=blocksize) {
			log.append("The B-Tree node ");
			log.append(offset);
			log.append(" lists a block of size ");
			log.append(blocksize);
			log.append(" at ");
			log.append(off);
			log.append(" as free, but the heap says its size is ");
			log.append(size.toString());
			log.append("\n");
		}
		BlockInfo info=new BlockInfo(blocksize, offset);
		// put returns the previous entry for this position, if there was one, which means another
		// key already listed it.
		info=free.put(off, info);
		if (info!=null) {
			log.append("The B-Tree node ");
			log.append(offset);
			log.append(" lists a block of size ");
			log.append(blocksize);
			log.append(" at ");
			log.append(off);
			log.append(" as free, while the node ");
			log.append(info.getNode());
			log.append(" also lists it as having size ");
			log.append(info.getSize());
			log.append("\n");
		}
	}
	
	public void endValidation() {
		// Iterates the heap's free set rather than the B-tree map, so this finds only blocks
		// missing from the tree; validateData has already reported tree entries the heap disagrees
		// with.
		Set<Long> freeMap=hv.getFreeMap().keySet();
		for (Iterator<Long> o=freeMap.iterator();o.hasNext();) {
			Long offset=o.next();
			if (!free.containsKey(offset)) {
				log.append("The block of size ");
				log.append(hv.getFreeMap().get(offset));
				log.append(" at ");
				log.append(offset);
				log.append(" is marked as free in the heap, but does not appear in the B-Tree\n");
			}
		}
		// Cleared so that the same instance can validate another tree.
		free.clear();
	}
	
	/**
	 * free is set to null after closing, so a second call only retries deleting the file.
	 */
	public void cleanUp() throws IOException {
		if (freeF!=null) {
			try {
				if (free!=null) {
					free.close();
					free=null;
				}
			}
			finally {
				freeF.delete();
			}
		}
	}
	
}
