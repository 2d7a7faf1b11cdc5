/*
 * Limits how many PersistentBTreeHeap files keep an open descriptor at once. Each
 * AutoClosingPersistentFileHeap registers itself at construction in an access-ordered map held by
 * the manager. When the count exceeds the limit, the entry at the head of the map has its
 * descriptor closed and is dropped. Every heap operation and every stream read, write or skip
 * first calls openAndAcquireLock. That call reopens and re-registers a descriptor closed this way,
 * then takes the heap's write lock, which the caller releases in a finally block. The openHeaps
 * monitor guards the map and the reopen step.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.internal.repository.rcp.dbhm.BTreeHeap;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentBTreeHeap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A class to limit the number of open descriptors to PersistentBTreeHeaps
 *
 */
public class PersistentHeapManager {

    private static final int MAX_OPEN_HEAPS= 20;
    /**
     * Passing true for the third argument orders iteration from least to most recently accessed.
     * Entries are only touched by put, so the first key is the heap registered or reopened longest
     * ago.
     */
    private Map<AutoClosingPersistentFileHeap, AutoClosingPersistentFileHeap> openHeaps = new LinkedHashMap<AutoClosingPersistentFileHeap, AutoClosingPersistentFileHeap>(16, 0.75f, true);

    protected PersistentBTreeHeap getPersistentFileHeap(File file) throws IOException {
    	return new AutoClosingPersistentFileHeap(file);
    }

	/**
	 * Callers hold the openHeaps monitor. Example: registering the 21st heap makes the size 21,
	 * which is over 20, so the first key's descriptor is closed under its write lock and the key
	 * is removed.
	 */
	private void addOpenHeap(AutoClosingPersistentFileHeap heap) throws IOException {
    	this.openHeaps.put(heap, heap);
        if (openHeaps.size() > MAX_OPEN_HEAPS) {
        	Iterator<AutoClosingPersistentFileHeap> i = openHeaps.keySet().iterator();
        	i.next().closeDescriptor();
        	i.remove();
        }
    }

    /**
     * A PersistentFileHeap which auto closes it file descriptor when not in use
     */
    class AutoClosingPersistentFileHeap extends PersistentBTreeHeap {

    	/**
    	 * Set when the descriptor was closed by eviction; super.closed separately marks a heap
    	 * closed through close().
    	 */
    	boolean closed;
    	ReadWriteLock openLock;

		public AutoClosingPersistentFileHeap(File file) throws IOException {
			super(file);
	        // If registration throws, for instance while closing an evicted heap, the descriptor
	        // opened by the superclass constructor is closed before the exception propagates.
	        boolean success= false;
	        try {
	        	openLock= new ReadWriteLock();
		        synchronized (openHeaps) {
			        addOpenHeap(this);
		        	success= true;
		        }
	        } finally {
	            if (!success)
					try {
						raf.getFile().close();
					} catch (IOException e) {
					}
	        }
		}

		public void closeDescriptor() throws IOException {
			openLock.acquireWrite();
			try {
				raf.getFile().close();
				closed= true;
			} finally {
				openLock.release();
			}
		}

		/**
		 * Removing the entry stops a closed heap from counting toward the limit or being chosen
		 * for eviction.
		 */
		public void close() throws IOException {
			super.close();
	        synchronized (openHeaps) {
	        	openHeaps.remove(this);
	        }
		}

		public void clear() throws IOException {
			openAndAcquireLock();
			try {
				super.clear();
			} finally {
				openLock.release();
			}
		}

		public long allocate(long size) throws IOException {
			openAndAcquireLock();
			try {
				return super.allocate(size);
			} finally {
				openLock.release();
			}
		}
		
		public void persist() throws IOException {
			openAndAcquireLock();
			try {
				super.persist();
			} finally {
				openLock.release();
			}
		}
		
		public void free(long offset) throws IOException {
			openAndAcquireLock();
			try {
				super.free(offset);
			} finally {
				openLock.release();
			}
		}
		
		/**
		 * Both stream types wrap each access in openAndAcquireLock, so a stream keeps working
		 * after its heap's descriptor has been evicted.
		 */
		public InputStream getInputStream(long offset) {
			return new AutoClosingHeapInputStream(offset);
		}
		
		public OutputStream getOutputStream(long offset) {
			return new AutoClosingHeapOutputStream(offset);
		}
		
		public boolean delete() {
			return raf.getFn().delete();
		}
		
		// reopens the descriptor if it was auto closed, then takes the write lock
		protected void openAndAcquireLock() throws IOException {
			synchronized (openHeaps) {
				// Reopens only descriptors closed by eviction, never a heap closed through
				// close(). Re-registering can itself evict another heap.
				if (closed && !super.closed) {
					addOpenHeap(this);
					raf.reopen();
					closed= false;
				}
				// The write lock is taken while the monitor is still held, so no eviction can
				// close the descriptor between the reopen and the locked operation.
				openLock.acquireWrite();
			}
		}
		
	    protected class AutoClosingHeapInputStream extends BTreeHeap.FileHeapInputStream {
	        public AutoClosingHeapInputStream(long offset) {
	            super(AutoClosingPersistentFileHeap.this, offset);
	        }

	        public int read() throws IOException {
	            openAndAcquireLock();
	            try {
	                return super.read();
	            }
	            finally {
	            	openLock.release();
	            }
	        }

	        public int read(byte[] b, int off, int len) throws IOException {
	        	openAndAcquireLock();
	            try {
	                return super.read(b, off, len);
	            }
	            finally {
	            	openLock.release();
	            }
	        }

	        public long skip(long n) throws IOException {
	        	openAndAcquireLock();
	            try {
	                return super.skip(n);
	            }
	            finally {
	            	openLock.release();
	            }
	        }
	    }

	    protected class AutoClosingHeapOutputStream extends BTreeHeap.FileHeapOutputStream {
	        public AutoClosingHeapOutputStream(long offset) {
	            super(AutoClosingPersistentFileHeap.this, offset);
	        }

	        public void write(int b) throws IOException {
	        	openAndAcquireLock();
	            try {
	                super.write(b);
	            } finally {
	            	openLock.release();
	            }
	        }

		    public void write(byte[] b, int off, int len) throws IOException {
	        	openAndAcquireLock();
	            try {
	                super.write(b, off, len);
	            } finally {
	            	openLock.release();
	            }
	        }
	        
	    }
    }
}
