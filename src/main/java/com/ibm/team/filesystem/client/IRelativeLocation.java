package com.ibm.team.filesystem.client;

import java.io.Serializable;

import org.eclipse.core.runtime.IPath;

/**
 * A relative location, similar to an IPath, with some additional character.
 */
public interface IRelativeLocation extends Serializable {
	
	/**
	 * Path text form, used for display and logging.
	 */
	public String toString();
	
	public boolean isEmpty();

	public IRelativeLocation getParent();
	
	public String getName();
	public IRelativeLocation append(String name);
	public IRelativeLocation append(IRelativeLocation relativeLocation);
	
	/**
	 * Must stay consistent with equals(Object).
	 */
	public int hashCode();
	
	/**
	 * Compares as case sensitive. Use sameLocation(IRelativeLocation, boolean) to ignore case.
	 */
	public boolean equals(Object other);

	/**
	 * True when every segment of this path leads the other path.
	 */
	public boolean isPrefixOf(IRelativeLocation other);

	public boolean isPrefixOf(IRelativeLocation other, boolean ignoreCase);

	/**
	 * Returns a normalized form, so two paths can be compared reliably.
	 */
	public IRelativeLocation getCanonicalForm(boolean ignoreCase, boolean resolveLinks);

	/**
	 * Gets the segments of the path 
	 * @see IPath#segments
	 */
	public String[] segments();
	
	/**
	 * Gets the segmentCount of the path 
	 * @see IPath#segmentCount
	 */
	public int segmentCount();
	
	/**
	 * Gets the segment of the path 
	 * @see IPath#segment
	 */
	public String segment(int index);
	
	/**
	 * @return this location as an {@link IPath}
	 */
	public IPath toPath();

	public boolean sameLocation(IRelativeLocation other, boolean ignoreCase);

	/**
	 * Strips leading segments, for example turning a/b/c with count 1 into b/c.
	 */
	public IRelativeLocation removeFirstSegments(int count);

	/**
	 * Strips trailing segments, for example turning a/b/c with count 1 into a/b.
	 */
	public IRelativeLocation removeLastSegments(int count);

	/**  
	 * @return IRelativeLocation containing segments from
	 * 0 uo to index - 1.  Such that IRelativeLocation
	 * consist of all segments up to, but not including, index.
	 */
	public IRelativeLocation uptoSegment(int uptoSegment);
	
}
