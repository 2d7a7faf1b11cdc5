// Stand-in for the repository client library: a hash map whose entries live in a heap in a temporary file.
package com.ibm.team.internal.repository.rcp.dbhm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class DiskBackedHashMap<K, V> extends AbstractDiskBackedHashMap<K, V> {

	public DiskBackedHashMap() {
		super(17, .75);
		try {
			File f = File.createTempFile("dbhm", null);
			f.deleteOnExit();
			heap = new BTreeHeap(f);
			newTable(initialCapacity);
		} catch (IOException e) {
			throw new DBHMException(e);
		}
	}

	@Override
	long store(ByteArrayOutputStream out) throws IOException {
		return persistStream(out);
	}

	/** Stores the bytes in a heap block of their exact size and returns its offset. */
	protected long persistStream(ByteArrayOutputStream out) throws IOException {
		return super.store(out);
	}
}
