package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.ManagedFileStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.spi.FileSystemProvider;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Path utilities
 */
public class PathUtils {

	/**
	 * Converts a array (list) of strings representing a path into an {@link String}.
	 * @param path The list of strings.
	 * @return A path
	 */
	public static String getString(List<String> path) {
		return getString(path.toArray(new String[path.size()]));
	}
	
	/**
	 * Converts a array of strings representing a path into an {@link IPath}.
	 * @param path The array of strings.
	 * @return A path.
	 */
	public static IPath getPath(String[] path) {
		return new Path(getString(path));
	}

	/**
	 * Every segment is preceded by a slash, so an empty array yields an empty string and {"a","b"}
	 * yields "/a/b".
	 */
	public static String getString(String[] path) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < path.length; i++) {
			buffer.append('/').append(path[i]);
		}
		return buffer.toString();
	}
	
	/**
	 * Compares paths.
	 * 
	 * @param copyFileAreaRoot1 Path
	 * @param isCaseSensitive1 If <code>true</code> then the path is case-sensitive
	 * @param copyFileAreaRoot2 Path
	 * @param isCaseSensitive2 If <code>true</code> then the path is case-sensitive
	 * @return <code>true</code> if the two paths are the same, and false otherwise.
	 */
	public static boolean samePath(ILocation copyFileAreaRoot1, boolean isCaseSensitive1, ILocation copyFileAreaRoot2, boolean isCaseSensitive2) {
		// Case-sensitive comparison only if both locations are case-sensitive; either one being
		// insensitive makes the comparison ignore case.
		return copyFileAreaRoot1.sameLocation(copyFileAreaRoot2, isCaseSensitive1 & isCaseSensitive2);
	}
	
	/**
	 * The same as {@link #samePath(ILocation, boolean, ILocation, boolean)} but adapted for {@link IRelativeLocation}.
	 * @param relativePath1
	 * @param isCaseSensitive1 If <code>true</code> then the path components are compared case-sensitive
	 * @param relativePath2
	 * @param isCaseSensitive2 If <code>true</code> then the path components are compared case-sensitive
	 * @return <code>true</code> if the two paths are the same, and false otherwise
	 */
	public static boolean sameRelativePath(IRelativeLocation relativePath1, boolean isCaseSensitive1, IRelativeLocation relativePath2, boolean isCaseSensitive2) {
		return relativePath1.sameLocation(relativePath2,(isCaseSensitive1 && isCaseSensitive2));
	}

	/**
	 * Checks whether the specified path is expected to match the remote version.
	 * 
	 * @param sandbox The sandbox to check.
	 * @param path The path to check.
	 * @param remoteName The name of the file as specified in the history
	 * @return <code>true</code> if the path is not expected to match the remote path,
	 * and <code>false</code> otherwise.
	 */
	public static boolean isLoadedWithAnotherName(ISandbox sandbox, IRelativeLocation path, String remoteName) {
		boolean isLoadedWithAnotherName;
		// On a case-insensitive sandbox a null remoteName always counts as a different name; on a
		// case-sensitive sandbox it is handed to equals, which returns true for a differing name.
		if (sandbox.isCaseSensitive()) 
			isLoadedWithAnotherName = !path.getName().equals(remoteName);
		else if (remoteName == null)
			isLoadedWithAnotherName = true;
		else
			isLoadedWithAnotherName = !path.getName().toLowerCase().equals(remoteName.toLowerCase());		
		return isLoadedWithAnotherName;
	}

	/**
	 * Given a path, return a real path on disk.  This will resolve symbolic links.
	 * 
	 * @param path
	 * @return the resolved path, or the absolute path if it could not be resolved
	 */
	public static String getRealPath(String path) {
		try {
			return ManagedFileStore.getResolvedPath(path);
		} catch (CoreException e) {
			//Fall back to the absolute path
			return new File(path).getAbsolutePath();
		}
	}
	
	private static boolean isCaseSensitiveSimple(final java.nio.file.Path p) {
		final String pathString = p.toString();
		// Checks whether java.io.File equality distinguishes "a" from "A" when each is appended to
		// this path; the file does not have to exist.
		return !(new File(pathString.concat("a"))).equals( new File(pathString.concat("A")));
	}
	
	public static boolean isCaseSensitive(final String path) {
		final java.nio.file.Path p = java.nio.file.Paths.get(path); // create a java.nio.file.Path
		final int numSegments = p.getNameCount();
		// A path with no name segments, such as a bare root, has no name to flip, so the simple
		// check is used instead.
		if (numSegments == 0)
			return isCaseSensitiveSimple(p);
		try {
			final FileSystemProvider fsp = p.getFileSystem().provider(); // get the FileSystemProvider
			// Throws NoSuchFileException if p does not exist; because the outer catch takes
			// IOException, that case also goes to the simple check.
			fsp.checkAccess(p); // check for FileSystemException, etc.
			try {
				final String last = p.getName(numSegments - 1).toString(); // get the last segment of p as a String
				final String newLast = changeCaseOfOneLetter(last); // change the case of one letter in last
				final java.nio.file.Path parent = p.getParent();
				if (parent == null)
					return isCaseSensitiveSimple(p);
				final java.nio.file.Path p2 = parent.resolve(newLast); // resolve p2 as the last segment of p but with its case changed
				return !fsp.isSameFile(p, p2); // if they're not the same file, the parent is case sensitive, but if they're the same file, the parent is case insensitive
			} catch (NoSuchFileException e) {
				// Only reached once p is known to exist, so a missing case-flipped twin shows that
				// the directory is case-sensitive.
				return true; // p exists, so if p2 cannot be found the parent dir of p is case sensitive
			}
		} catch ( IOException // from checkAccess(p) or isSameFile(p, p2)
				| IllegalArgumentException // from changeCaseOfOneLetter(last) when no letter can change case
				 e) {
			return isCaseSensitiveSimple(p);
		}
	}

	/**
	 * Flips the case of the first letter that has a distinct opposite case, so "ab1" becomes
	 * "Ab1"; throws IllegalArgumentException when there is no such letter, for example "123".
	 */
	private static String changeCaseOfOneLetter(final String s) {
		for(int i = 0; i < s.length(); i++) {
			final char chr = s.charAt(i);
			if (Character.isLowerCase(chr)) {
				Character upper = Character.toUpperCase(chr);
				if (upper != chr) {
					return s.substring(0, i) + upper + s.substring(i + 1);
				}
			}
			if (Character.isUpperCase(chr)) {
				Character lower = Character.toLowerCase(chr);
				if (lower != chr) {
					return s.substring(0, i) + lower + s.substring(i + 1);
				}
			}
		}
		throw new IllegalArgumentException();
	}
	
	/**
	 * Only InvalidPathException is caught; the path is not checked for existence.
	 */
	public static boolean isValidPath(String pathString) {
		try {
			Paths.get(pathString);
		} catch (InvalidPathException e) {
			return false;
		}
		return true;
	}
}
