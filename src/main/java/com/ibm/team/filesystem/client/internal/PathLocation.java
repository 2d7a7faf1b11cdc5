/*
 * Wraps an Eclipse IPath as an absolute location with no trailing separator. Both constructors
 * apply that normalization, so every location derived through append, getParent or the canonical
 * forms follows the same rule. Equality and hashing use the wrapped path exactly. Case-insensitive
 * matching is handled separately by sameLocation and the two-argument isPrefixOf, which compare
 * segments and devices ignoring case. getAdapter exposes the path, the object itself or a
 * java.io.File, and isPrefixOf and getLocationRelativeTo use it to read the other location's path.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.scm.common.LocaleUtil;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * An ILocation that holds an infinitely hierarchical location
 */
public class PathLocation implements ILocation {

	/**
	 * The storage id
	 */
	public static final String STORAGE_ID = "com.ibm.team.filesystem.hfs"; //$NON-NLS-1$


	private final IPath path;

	public PathLocation(String path) {
		super();
		// Unlike the IPath constructor, there is no null check and no segment-count check here;
		// for example "a/b/" becomes "/a/b".
		this.path = new Path(path).makeAbsolute().removeTrailingSeparator();
	}

	public PathLocation(IPath path) {
		super();
		if (path == null)
			path = Path.EMPTY;
		this.path = path.makeAbsolute().removeTrailingSeparator();
		// Throws IllegalStateException if normalization changed the number of segments.
		if (this.path.segmentCount() != path.segmentCount()) {
			throw new IllegalStateException(NLS.bind("The provided path {0} was not absolute (became {1})", path.toString(), this.path.toString()));
		}
	}

	@Override
	public ILocation append(String name) {
		return new PathLocation(path.append(name));
	}

	@Override
	public ILocation append(IRelativeLocation location) {
		// The relative location supplies its segments as a path that is appended to this one; the
		// result is renormalized by the IPath constructor.
		IPath anotherPath = location.toPath();
		if (path != null)
			return new PathLocation(path.append(anotherPath));
		return this;
	}

	@Override
	public String toOSString() {
		return path.toOSString();
	}

	@Override
	public String toString() {
		return path.toString();
	}

	@Override
	public String getName() {
		String result = path.lastSegment();
		// lastSegment yields null when there are no segments, such as for the root, so callers get
		// "" instead of null.
		if (result == null)
			return ""; //$NON-NLS-1$
		return result;
	}

	@Override
	public ILocation getParent() {
		return new PathLocation(path.removeLastSegments(1));
	}

	public boolean isHierarchical() {
		return true;
	}

	@Override
	public Object getAdapter(Class adaptTo) {
		// The checks run from the most specific type: asking for Object matches this first test
		// and returns the IPath, not this object.
		if (adaptTo.isAssignableFrom(IPath.class))
			return path;
		if (adaptTo.isAssignableFrom(PathLocation.class))
			return this;
		if (adaptTo.isAssignableFrom(File.class))
			return path.toFile();
		return null;
	}

	@Override
	public int hashCode() {
		return path == null ? 0 : path.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PathLocation other = (PathLocation) obj;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		return true;
	}

	@Override
	public ILocation getCanonicalForm() {
		try {
			// File.getCanonicalPath resolves entries such as "." and ".." through the file system;
			// if that fails with an IOException, the location is returned unchanged.
			return new PathLocation(new Path(path.toFile().getCanonicalPath()).removeTrailingSeparator());
		} catch (IOException e) {
			return this;
		}
	}

	@Override
	public ILocation getCanonicalForm(boolean isCaseSensitive, boolean convertCase) {
		// Only a case-insensitive, convert-case request rewrites the path, through LocaleUtil's
		// file-system normalization of its string form; any other combination returns this object.
		if (isCaseSensitive || !convertCase) return this;
		
		IPath normalized = new Path(LocaleUtil.fileSystemNormalization(path.toString()));
		return new PathLocation(normalized);
	}

	@Override
	public boolean isEmpty() {
		if (path.segmentCount() == 0)
			return true;
		return false;
	}

	@Override
	public boolean isPrefixOf(ILocation anotherLocation) {
		IPath anotherPath = anotherLocation.getAdapter(IPath.class);
		if (anotherPath == null)
			return false;
		// A missing device on this path matches only a missing device on the other path; otherwise
		// devices are compared ignoring case.
		if (path.getDevice() == null) {
			if (anotherPath.getDevice() != null)
				return false;
		}
		else {
			if (!path.getDevice().equalsIgnoreCase(anotherPath.getDevice()))
				return false;
		}

		// Segment matching is skipped when this path is empty, or when it is the root and the
		// other path is absolute, so the root prefixes any absolute path. Example: "/a" against
		// "/a/b" has 1 <= 2 segments and "a" equals "a", so the result is true, while "/a/b"
		// against "/a" fails the length test.
		if ((!path.isEmpty()) && (!path.isRoot() || !anotherPath.isAbsolute())) {
			int len = path.segmentCount();
			if (len > anotherPath.segmentCount())
				return false;

			// check finite (sub) path for equality
			for (int i = 0; i < len; i++) {
				if (!path.segment(i).equals(anotherPath.segment(i)))
					return false;
			}
		}
		return true;
	}

	@Override
	public boolean isCaseSensitive() {
		// Compares File objects for children "a" and "A". File.equals follows the platform's name
		// comparison, so on Windows the two are equal and the result is false.
		return !path.append("a").toFile().equals(path.append("A").toFile()); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public boolean sameLocation(ILocation anotherLocation, boolean caseSensitive) {
		if (caseSensitive) {
			// A case-sensitive request is answered by equals, which needs the same class and an
			// identical path.
			return equals(anotherLocation);
		}
		// Only another PathLocation can match case-insensitively; any other ILocation gives false.
		if (anotherLocation instanceof PathLocation) {
			IPath anotherPath = ((PathLocation)anotherLocation).path;
			if (path == null) {
				if (anotherPath == null) {
					return true;
				}
				return false;
			} else if (anotherPath == null) {
				return false;
			}
			String[] targetSegments = anotherPath.segments();
			String[] segments = path.segments();
			int i = segments.length;
			// Segment counts must match before segments are compared ignoring case, from last to
			// first.
			if (i != targetSegments.length) {
				return false;
			}
			for (--i; i >= 0; --i) {
				if (caseSensitive) {
					if (!segments[i].equals(targetSegments[i])) {
						return false;
					}
				} else {
					if (!segments[i].equalsIgnoreCase(targetSegments[i])) {
						return false;
					}
				}
			}
			String device = path.getDevice();
			String targetDevice = anotherPath.getDevice();
			if (caseSensitive) {
				if (device != targetDevice && (device == null || !device.equals(targetDevice))) {
					return false;
				}
			} else {
				// Devices match when both are null, or when they are equal ignoring case.
				if (device != targetDevice && (device == null || !device.equalsIgnoreCase(targetDevice))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public IRelativeLocation getLocationRelativeTo(ILocation location) {
		IPath anotherPath = location.getAdapter(IPath.class);
		if (anotherPath != null) {
			// IPath.isPrefixOf decides the prefix test. Example: this "/a/b/c" relative to "/a"
			// gives a RelativeLocation of "b", "c". A non-prefix, or a location with no IPath
			// adapter, throws IllegalStateException.
			if (anotherPath.isPrefixOf(path)) {
				return new RelativeLocation(path.removeFirstSegments(anotherPath.segmentCount()).segments());
			}
		}
		throw new IllegalStateException("Location " + location.toString() + " is not a prefix of " + path.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public boolean isPrefixOf(ILocation anotherLocation, boolean isCaseSensitive) {
		IPath anotherPath = anotherLocation.getAdapter(IPath.class);
		if (anotherPath == null)
			return false;
		// Unlike the one-argument form, an empty device string counts the same as no device.
		if (path.getDevice() == null || path.getDevice().length() == 0) {
			if (anotherPath.getDevice() != null && anotherPath.getDevice().length() != 0)
				return false;
		}
		else {
			if (!path.getDevice().equalsIgnoreCase(anotherPath.getDevice()))
				return false;
		}

		if ((!path.isEmpty()) && (!path.isRoot() || !anotherPath.isAbsolute())) {
			int len = path.segmentCount();
			if (len > anotherPath.segmentCount())
				return false;

			// check finite (sub) path for equality
			for (int i = 0; i < len; i++) {
				if (isCaseSensitive) {
					if (!path.segment(i).equals(anotherPath.segment(i)))
						return false;
				}
				else {
					if (!path.segment(i).equalsIgnoreCase(anotherPath.segment(i)))
						return false;
				}
			}
		}
		return true;
	}

	@Override
	public String getStorageId() {
		return STORAGE_ID;
	}

}
