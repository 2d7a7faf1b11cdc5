// Stand-in for the repository client library: a hash map kept in a heap file across close and reopen.
package com.ibm.team.internal.repository.rcp.dbhm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * The heap's user data holds the map: byte format (1), long table offset, long size, long
 * capacity, long count of heap ADTs (always 0), then what writeCustomMetadata adds.
 */
public class PersistentDiskBackedHashMap<K, V> extends AbstractDiskBackedHashMap<K, V> {
	static final int FORMAT = 1;

	public PersistentDiskBackedHashMap(File file) {
		this(17, .75, 0, file);
	}

	public PersistentDiskBackedHashMap(long initialCapacity, File file) {
		this(initialCapacity, .75, 0, file);
	}

	/**
	 * Values are read from the file whenever they are asked for, so pagingSize is not used.
	 */
	public PersistentDiskBackedHashMap(long initialCapacity, double loadFactor, int pagingSize, File file) {
		super(initialCapacity, loadFactor);
		try {
			initFromFile(file);
		} catch (IOException e) {
			throw new DBHMException(e);
		}
	}

	protected void initFromFile(File f) throws IOException {
		heap = newPersistentBTreeHeap(f);
		byte[] data = ((PersistentBTreeHeap) heap).getUserData();
		if (data == null) {
			newTable(initialCapacity);
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		if (in.readByte() != FORMAT)
			throw new BadHeapException("Unknown map format in " + f);
		table = in.readLong();
		size = in.readLong();
		capacity = in.readLong();
		in.readLong();
		readCustomMetadata(in);
	}

	protected PersistentBTreeHeap newPersistentBTreeHeap(File file) throws IOException {
		return new PersistentBTreeHeap(file);
	}

	protected void writeCustomMetadata(DataOutputStream out) throws IOException {
	}

	protected void readCustomMetadata(DataInputStream in) throws IOException {
	}

	/** Writes the map's header and the heap's free-cell tree and trailer to the file. */
	public void persist() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(FORMAT);
		out.writeLong(table);
		out.writeLong(size);
		out.writeLong(capacity);
		out.writeLong(0);
		writeCustomMetadata(out);
		out.flush();
		((PersistentBTreeHeap) heap).setUserData(bytes.toByteArray());
		((PersistentBTreeHeap) heap).persist();
	}

	public void close() throws IOException {
		persist();
		heap.close();
	}
}
