package com.ibm.team.filesystem.client;

import org.eclipse.core.runtime.IAdaptable;

/**
 * A local file system path, always an absolute path. Its string form can be different than the 
 * {@link IFileLocation} string form. This API does not provide a method to convert to a local
 * {@link IFile}. An {@link ILocation} can be attached to alternate file systems which do not 
 * conform to the local system.
 * <p>
 * {@link ILocation} are case sensitive and case preserving.
 * </p>
 */
public interface ILocation extends IAdaptable {
	
	/**
	 * Storage id that toString() prints in square brackets after the path, for example "0:0" in
	 * "/c/temp [0:0]". Two locations can show the same path text yet carry different storage ids.
	 */
	public String getStorageId();
	
	/**
	 * Gets the name.
	 * @return this ILocation's name
	 */
	public String getName();
	
	/**
	 * Appends the given relative ILocation to this location and returns it.
	 * @param relativeLocation
	 * @return ILocation
	 */
	public ILocation append(IRelativeLocation relativeLocation);
	
	/**
	 * Appends the given relative path to this location and returns it.
	 * @param relativePath
	 * @return ILocation
	 */
	public ILocation append(String relativePath);
	
	/**
	 * The parent of a {@link ILocation} is the {@link ILocation} 
	 * that is constructed by removing the last segment of the child object.  
	 * @return the parent of this {@link ILocation}  (not <code>null</code>)
	 */
	public ILocation getParent();
	
	/**
	 * Returns <code>true</code> if the parameter represents an ancestor of
	 * this path. An path is considered an ancestor if its prefix match each
	 * others. 
	 * @see #isPrefixOf(ILocation, boolean) 
	 * @param possibleDescendent the path to check
	 * @return <code>true</code> if this path is a prefix of the provided ILocation
	 */
	public boolean isPrefixOf(ILocation possibleDescendent);
	
	/**
	 * Returns <code>true</code> if the parameter represents an ancestor of
	 * this path. An path is considered an ancestor if its prefix match each
	 * others. The comparison can be ignored for the case, this allows to 
	 * compare path that are case preserving but are not case sensitive.
	 * @see #isPrefixOf(ILocation, boolean)
	 * @param possibleDescendent the path to check
	 * @param ignoreCase Force the test to be case insensitive.
	 * @return <code>true</code> if this path is a prefix of the provided path
	 */
	public boolean isPrefixOf(ILocation possibleDescendent, boolean ignoreCase);

	/**
	 * Checks if two path represents an identical authoritative path. There
	 * could be multiple path realizing the location but not as efficiently.
	 * <p/>
	 * For example, {@link ILocation}s are case sensitive and case preserving.
	 * This allows to compare path that are case preserving but are not case
	 * sensitive.  
	 * <p/>
	 * @param possibleCanonicalEquivalence The path to test
	 * @param ignoreCase Force the test to be case insensitive.
	 * @return <code>true</code> only when the provided ILocation is exactly
	 *  the same point in the file system. 
	 */
	public boolean sameLocation(ILocation possibleCanonicalEquivalence, boolean ignoreCase);
	
	
	/**
	 * @return A ILocation in a canonical format.
	 *  On OSes, such as windows, that don't support symbolic links, this is
	 *  equivalent to getCanonicalForm(false, false).
	 *  On OSes that support symbolic links, such as Linux, this resolves symbolic links. 
	 *  Often this calls java.io.File.getCanonicalPath(). 
	 */
	public ILocation getCanonicalForm();
	
	/**
	 * @param ignoreCase - if true, ignore case on OSes that support this
	 * @param resolveLinks - if true, resolve symbolic links on OSes that support this
	 * @return A ILocation in a canonical format
	 */
	public ILocation getCanonicalForm(boolean ignoreCase, boolean resolveLinks);
	
	/**
	 * Gets an IRelativeLocation from a ILocation, relative to the provided ILocation.
	 * If the provided ILocation is not the prefix of this ILocation then acts like
	 * {@link IPath#makeRelative()}.
	 * 
	 * @param base to get the relative location of.
	 * @return an IRelativeLocation relative to the provided location.
	 */
	public IRelativeLocation getLocationRelativeTo(ILocation base);

	/**
	 * On file systems, that support case sensitive names (such as Linux) 
	 * this method will return <code>true</code>.
	 * On file system that don't support case sensitive names, such as Windows,
	 * this method will return <code>false</code>. Therefore a ILoaction will
	 * be considered NOT case sensitive when the underlying file system are 
	 * running on a Windows platform.
	 * @return true if this location is case sensitive.
	 */
	public boolean isCaseSensitive();

	/**
	 * The location is considered empty when the length is zero.
	 * @return true if this location is empty. 
	 */	
	public boolean isEmpty();
	
	/**
	 * A UTF 8 encoded string of this location.
	 * @return an valid OS path
	 */
	public String toOSString();
	
	/**
	 * Gets a string representation for this file as a location
	 * which is system independent path followed by a space and 
	 * the storage id, printed between square brackets. 
	 * example "/c/temp [0:0]".
	 * @return a String.
	 */
    public String toString();
    
    /**
     * Must stay consistent with equals(Object), because locations are used as keys in hashed
     * collections.
     */
    public int hashCode();
    
    /**
     * Compares as case sensitive, matching this interface's contract. Use sameLocation(ILocation,
     * boolean) with ignoreCase set when the file system is case insensitive.
     */
    public boolean equals(final Object obj);

}
