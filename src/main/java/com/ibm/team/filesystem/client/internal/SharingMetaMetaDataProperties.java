package com.ibm.team.filesystem.client.internal;

import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Class used to maintain meta state about the meta data. Interest is kept in the last thing processed
 * in the sandbox path. All items befor this time have been processed. A timestamp is kept
 * which represents everything before that time was processed. Therefore, future processing starts from here.
 */
public final class SharingMetaMetaDataProperties {

	private static final int METADATA_VERSION=0;
	private static final String LAST_SANDBOX_LISTENER_EVENT="lastSandboxListenerEvent"; //$NON-NLS-1$

	private PersistentDiskBackedHashMap<String, String> backingMap;
	
	public SharingMetaMetaDataProperties(File file) {
	    // A file written with a different metadata version is rejected when it is read.
	    backingMap = new PersistentDiskBackedHashMap<String, String>(file) {
	        protected void writeCustomMetadata(DataOutputStream out) throws IOException {
	            super.writeCustomMetadata(out);
	            out.writeInt(METADATA_VERSION);
	        }
	    
	        protected void readCustomMetadata(DataInputStream in) throws IOException {
	            super.readCustomMetadata(in);
	            int v = in.readInt();
	            if (v != METADATA_VERSION) {
	                throw new IllegalArgumentException(
	                        "Metadata version mismatch " + v + " != " + METADATA_VERSION);  //$NON-NLS-1$//$NON-NLS-2$
	            }
	        }
	    };
	}

	public Date getLastSandboxListenerEvent() {
		String value = backingMap.get(LAST_SANDBOX_LISTENER_EVENT);
		// If nothing has been recorded yet, the epoch is returned, so processing starts from the
		// beginning.
		if (value == null)
			return new Date(0);
		// The value is stored as decimal epoch milliseconds. A value that is not a number makes
		// this throw NumberFormatException.
		long time = Long.parseLong(value);
		return new Date(time);
	}
	
	/**
	 * Store the last sandbox listener event time
	 * @param date the last sandbox listener time to set
	 */
	public void markSandboxListenerEvent(Date date) {
	    // Only the timestamp is kept, as decimal milliseconds since the epoch, for example "1000"
	    // for one second after 1970.
	    backingMap.put(LAST_SANDBOX_LISTENER_EVENT, Long.toString(date.getTime()));
	}

	/**
	 * Exposes the backing map so it can be saved to disk; changes to it are written together with
	 * the map.
	 */
	public PersistentDiskBackedHashMap<?, ?> getMapToPersist() {
		return backingMap;
	}
}
