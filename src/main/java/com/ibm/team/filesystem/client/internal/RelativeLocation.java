/*
 * Holds a path relative to a sandbox root as an array of segments that callers cannot reach: the
 * array and list constructors copy their input, segments() returns a copy, and every operation
 * that changes the path returns a new RelativeLocation. Trimming operations clamp their counts, so
 * asking to drop more segments than exist gives an empty location instead of an error.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.scm.common.LocaleUtil;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A path relative to a sandbox root, kept as its segments. Equality is case sensitive and
 * compares segments only, so subclasses with the same segments are equal.
 */
public class RelativeLocation implements IRelativeLocation {

	private static final long serialVersionUID = 1L;

	public static final IRelativeLocation EMPTY_LOCATION = new RelativeLocation(new String[0]);

	private final String[] segments;

	/**
	 * Copies the array, so later changes by the caller do not reach this location.
	 */
	public RelativeLocation(String[] segments) {
		this.segments = segments.clone();
	}

	public RelativeLocation(List<String> segments) {
		this.segments = segments.toArray(new String[segments.size()]);
	}

	/**
	 * A path string such as "a/b" becomes its segments; a plain name becomes one segment.
	 */
	public RelativeLocation(String path) {
		this.segments = new Path(null, path).segments();
	}

	@Override
	public String toString() {
		// Segments are joined by "/", so an empty location prints as the empty string and
		// ["a","b"] prints as "a/b".
		return String.join("/", segments); //$NON-NLS-1$
	}

	@Override
	public boolean isEmpty() {
		return segments.length == 0;
	}

	@Override
	public IRelativeLocation getParent() {
		// The parent of an empty location is empty again, because the negative index is clamped in
		// uptoSegment.
		return removeLastSegments(1);
	}

	@Override
	public String getName() {
		return segments.length == 0 ? "" : segments[segments.length - 1]; //$NON-NLS-1$
	}

	@Override
	public IRelativeLocation append(String name) {
		// The name is parsed as a path, so "x/y" appends two segments.
		return append(new RelativeLocation(name));
	}

	@Override
	public IRelativeLocation append(IRelativeLocation relativeLocation) {
		String[] other = relativeLocation.segments();
		// Copies this location's segments and then the other's after them: ["a"] appended with
		// ["b","c"] gives ["a","b","c"], and this location is left unchanged.
		String[] result = Arrays.copyOf(segments, segments.length + other.length);
		System.arraycopy(other, 0, result, segments.length, other.length);
		return new RelativeLocation(result);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(segments);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RelativeLocation && Arrays.equals(segments, ((RelativeLocation) other).segments);
	}

	@Override
	public boolean isPrefixOf(IRelativeLocation other) {
		return isPrefixOf(other, false);
	}

	@Override
	public boolean isPrefixOf(IRelativeLocation other, boolean ignoreCase) {
		// An empty location is a prefix of every location; ["a"] is a prefix of ["a","b"], and of
		// ["A","b"] only when case is ignored.
		if (segments.length > other.segmentCount())
			return false;
		for (int i = 0; i < segments.length; i++) {
			if (!same(segments[i], other.segment(i), ignoreCase))
				return false;
		}
		return true;
	}

	/**
	 * Like the sandbox location: on a case sensitive file system, or when no conversion is asked
	 * for, the location is its own canonical form; otherwise each segment is normalized.
	 */
	@Override
	public IRelativeLocation getCanonicalForm(boolean isCaseSensitive, boolean convertCase) {
		if (isCaseSensitive || !convertCase)
			return this;
		String[] result = new String[segments.length];
		for (int i = 0; i < segments.length; i++)
			result[i] = LocaleUtil.fileSystemNormalization(segments[i]);
		return new RelativeLocation(result);
	}

	@Override
	public String[] segments() {
		return segments.clone();
	}

	@Override
	public int segmentCount() {
		return segments.length;
	}

	@Override
	public String segment(int index) {
		return segments[index];
	}

	@Override
	public IPath toPath() {
		return new Path(null, toString());
	}

	@Override
	public boolean sameLocation(IRelativeLocation other, boolean ignoreCase) {
		// Equal counts plus a prefix match mean every segment matches, so this is equality with
		// optional case folding; null never matches.
		return other != null && other.segmentCount() == segments.length && isPrefixOf(other, ignoreCase);
	}

	@Override
	public IRelativeLocation removeFirstSegments(int count) {
		return new RelativeLocation(Arrays.copyOfRange(segments, Math.min(count, segments.length), segments.length));
	}

	@Override
	public IRelativeLocation removeLastSegments(int count) {
		// Example: ["a","b","c"] with count 1 gives uptoSegment(2), which is ["a","b"]; a count
		// above 3 gives a negative index, which is clamped to empty.
		return uptoSegment(segments.length - count);
	}

	@Override
	public IRelativeLocation uptoSegment(int uptoSegment) {
		return new RelativeLocation(Arrays.copyOf(segments, Math.max(0, Math.min(uptoSegment, segments.length))));
	}

	private static boolean same(String a, String b, boolean ignoreCase) {
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}
}
