/*
 * Keeps a disk-backed, cached map from a root location plus inner path to a file's recorded age,
 * so callers can tell whether a file must be read again. Each record holds a pair of time stamps
 * and a size, and shouldReload compares fresh values against it. Keys are written by hand as a
 * storage id, a location string and a portable path, and are rebuilt through the sharing manager
 * on read. Records use plain Java serialization.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.ignore.PathPair;
import com.ibm.team.internal.repository.rcp.dbhm.CachedDiskBackedHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class IgnoreFileAgeDBHM extends CachedDiskBackedHashMap<PathPair, IgnoreFileAgeDBHM.AgeRecord> {
    public static class DateStamp implements Serializable {

        private static final long serialVersionUID = -5169000745225521803L;
        public final long fsTimeStamp;
        public final long ideTimeStamp;

        public DateStamp(long fsTimeStamp, long ideTimeStamp) {
            // Negative file system stamps are clamped to 0, so unknown stamps such as -1 and -5
            // end up equal.
            this.fsTimeStamp = fsTimeStamp < 0 ? 0 : fsTimeStamp;
            this.ideTimeStamp = ideTimeStamp;
        }
        public DateStamp(IFileStorage file) throws FileSystemException {
            this(file.getLocalTimeStamp(), file.getModificationStamp());
        }
        /**
         * Equality needs matching file system stamps. For example, (100,100) equals (100,250)
         * because the first side has no separate IDE stamp, while (100,200) and (100,250) differ
         * because both IDE stamps count and do not match.
         */
        public boolean equals(Object o) {
            if (!(o instanceof IgnoreFileAgeDBHM.DateStamp)) {
                return false;
            }
            IgnoreFileAgeDBHM.DateStamp other = (IgnoreFileAgeDBHM.DateStamp) o;
            if (fsTimeStamp == other.fsTimeStamp) {
                // the IDE stamps only count when both sides have one distinct from the file system stamp
                if (fsTimeStamp == ideTimeStamp || other.fsTimeStamp == other.ideTimeStamp) {
                    return true;
                }
                if (ideTimeStamp == other.ideTimeStamp) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The value stored per key is the stamps plus the file size, and shouldReload checks both.
     */
    public static class AgeRecord implements Serializable {
        private static final long serialVersionUID = 1920333109154851884L;
        DateStamp dateStamp;
        long size;
        public AgeRecord(DateStamp dateStamp, long size) {
            this.dateStamp = dateStamp;
            this.size = size;
        }
    }

    public IgnoreFileAgeDBHM() {
       super();
    }
    public void put(PathPair key, DateStamp dateStamp, long size) {
        put(key, new AgeRecord(dateStamp, size));
    }
    /**
     * With no record, a reload is needed only if the file exists. With a record, a reload is
     * needed unless both the stamps (by DateStamp.equals) and the size match.
     */
    public boolean shouldReload(PathPair pair, boolean exists, DateStamp dateStamp, long size) {
        AgeRecord rec = get(pair);
        if (rec == null) {
            return exists;
        }
        if (rec.dateStamp.equals(dateStamp) && rec.size == size) {
            return false;
        }
        return true;
    }

    /**
     * Copies the buffered bytes into a block allocated on the backing heap and returns that
     * block's address for the map to keep.
     */
    protected long persistStream(ByteArrayOutputStream stream) throws IOException {
        long address = heap.allocate(stream.size());
        stream.writeTo(heap.getOutputStream(address));
        return address;
    }
    /**
     * The low bit of objectType marks a key, and readObject must test the same bit. Values fall
     * through to standard object serialization, so AgeRecord and DateStamp have to stay
     * Serializable.
     */
    protected long writeObject(Object value, int objectType) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(out);
        // keys are written as storage id, root location and portable inner path
        if ((1 & objectType) != 0) {
            PathPair pair = (PathPair)value;
            ILocation location = pair.getRoot();
            oos.writeUTF(location.getStorageId());
            oos.writeUTF(location.toString());
            oos.writeUTF(pair.getInnerPath().toPath().toPortableString());
        } else {
            oos.writeObject(value);
        }
        oos.flush();
        return persistStream(out);
    }

    protected Object readObject(InputStream stream, int objectType) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(stream);
        if ((1 & objectType) != 0) {
            String storageId = ois.readUTF();
            String serializedLocation = ois.readUTF();
            // Rebuilding a key needs a storage manager registered under the saved storage id when
            // the map is read. The portable path string is then split back into segments.
            ILocation location = SharingManager.getInstance().getStorageManager(storageId).createLocation(serializedLocation);
            IPath inner = new Path(ois.readUTF());
            return new PathPair(location, new RelativeLocation(inner.segments()));
        }
        return ois.readObject();
    }
}
