/*
 * A persistent hash map whose B-tree heap comes from a PersistentHeapManager instead of being
 * opened directly, and whose heap file is deleted when the map is closed while empty.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.internal.repository.rcp.dbhm.BadHeapException;
import com.ibm.team.internal.repository.rcp.dbhm.DBHMException;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentBTreeHeap;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;

import java.io.File;
import java.io.IOException;

/**
 * Disk-backed map whose heap is supplied by a {@link PersistentHeapManager}.
 * The heap is deleted on close when the map is empty.
 * 
 */
public class Store<K, V> extends PersistentDiskBackedHashMap<K, V> {

	private PersistentHeapManager mgr = null;

	private boolean doInit = false;

	public Store(File juidpathfile, PersistentHeapManager mgr) {
		super(juidpathfile);
		this.mgr = mgr;
		doInit = true;
		try {
			super.initFromFile(juidpathfile);
		} catch (IOException e) {
			throw new DBHMException(e);
		} catch (IllegalArgumentException e) {
			throw new DBHMException(e);
		}
	}

	@Override
	protected void initFromFile(File f) throws IOException {
		// doInit is still false while the superclass constructor runs, so any initFromFile call
		// made from there is skipped. Loading happens later in this class's constructor, once mgr
		// is set for newPersistentBTreeHeap.
		if (doInit) {
			super.initFromFile(f);
		}
	}

	protected PersistentBTreeHeap newPersistentBTreeHeap(File heapfile) throws IOException {
		try {
			return mgr.getPersistentFileHeap(heapfile);
		} catch (BadHeapException e) {
			throw new DBHMException(e);
		}
	};

	@Override
	public void close() throws IOException {
		// Emptiness is read before super.close(). The heap is deleted after a normal close and
		// also when close throws DBHMException, which is then rethrown.
		boolean delete = isEmpty();
		try {
			super.close();
		} catch (DBHMException e) {
			if (delete) {
				((PersistentHeapManager.AutoClosingPersistentFileHeap) heap).delete();
			}
			throw e;
		}
		if (delete) {
			((PersistentHeapManager.AutoClosingPersistentFileHeap) heap).delete();
		}
	}

}
