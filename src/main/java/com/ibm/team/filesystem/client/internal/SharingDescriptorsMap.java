/*
 * Stores sharing descriptors in a disk-backed hash map keyed by path strings, and adds its own
 * version number to the map's metadata. Keys are written as plain strings and rebuilt as
 * StringWrapper objects on read, while values go through Java object serialization.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * A map of SharingDescriptors stored on disk but accessible in memory as needed.
 *  
 *
 */
public class SharingDescriptorsMap extends PersistentDiskBackedHashMap<StringWrapper, ISharingDescriptor> {
	/** Metadata version for the descriptor record */
	private static final int METADATA_VERSION=0;
	
	/**
	 * Case sensitivity applied to every key rebuilt by readObject.
	 */
	private final boolean isCaseSensitive;
	
	public SharingDescriptorsMap(File file, boolean isCaseSensitive) {
		super(file);
		this.isCaseSensitive = isCaseSensitive;
	}

	public SharingDescriptorsMap(File file, boolean isCaseSensitive, int pagingSize) {
		super(17L, 0.75, pagingSize, file);
		this.isCaseSensitive = isCaseSensitive;
	}
	
    protected void writeCustomMetadata(DataOutputStream out) throws IOException {
        super.writeCustomMetadata(out);
        out.writeInt(METADATA_VERSION);
    }

    protected void readCustomMetadata(DataInputStream in) throws IOException {
        super.readCustomMetadata(in);
        int v = in.readInt();
        // A file written with a different version makes loading fail with
        // IllegalArgumentException.
        if (v != METADATA_VERSION) {
            throw new IllegalArgumentException(
                    "Metadata version mismatch " + v + " != " + METADATA_VERSION);  //$NON-NLS-1$//$NON-NLS-2$
        }
    }

	/**
	 * Reads the byte[] using an ObjectInputStream.
	 */
	protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
		ObjectInputStream objIn = new ObjectInputStream(in) {
			protected Class<?> resolveClass(ObjectStreamClass desc) 
							throws IOException, ClassNotFoundException {
				// Resolves SharingDescriptor by name straight to the class loaded here, and leaves
				// every other class to the default lookup.
				if (desc.getName().equals(SharingDescriptor.class.getName())) {
				    return SharingDescriptor.class;
				}
			    return super.resolveClass(desc);
			}			
		};
		Object o = objIn.readObject();
		// bit 1 marks the object as a key
		if ((flags & 1) != 0) {
			// The String cast holds because writeObject stores keys as their toString text.
			return new StringWrapper((String) o, isCaseSensitive);
		}
		return o;
	}

    /** {@inheritDoc} */
    protected long writeObject(Object o, int flags) throws IOException {
        // keys are stored as plain strings
        if ((flags & 1) != 0) {
            // Writing the key's text rather than the wrapper keeps the case flag out of the file.
            return super.writeObject(o.toString(), flags);
        }
        return super.writeObject(o, flags);   
    }
}
