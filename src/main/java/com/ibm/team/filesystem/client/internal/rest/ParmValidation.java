package com.ibm.team.filesystem.client.internal.rest;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.repository.common.util.NLS;

import java.io.File;
import java.lang.reflect.Array;

import org.eclipse.core.runtime.Path;

public class ParmValidation {
	/**
	 * Windows paths may use backslashes, so they are rewritten to '/' before segments are checked.
	 */
	private static final boolean WINDOWS_PLATFORM = File.separatorChar == '\\'; // check the path separator known to the JVM
	private static final char SEPARATOR = '/'; // Unix separator
	private static final String DOT = "."; //$NON-NLS-1$
	private static final String DOT_DOT = ".."; //$NON-NLS-1$

	/**
	 * Confirms that the passed value is not null or, if the value is a string, is not the empty string. 
	 * @param value
	 * @param requestName
	 * @param parameterName
	 */
	public static void requiredValue(Object value, String requestName, Object...parameterName) {
		if(value == null ) {
			throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_0, getParameterName(parameterName), requestName));
		}
		// Only empty strings are rejected; strings of whitespace pass.
		if ( value instanceof String && ((String)value).length() == 0 ) {
			throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_0, getParameterName(parameterName), requestName));
		}
		return;
	}

	/**
	 * Confirms that the passed value is not null.
	 * @param value
	 * @param requestName
	 * @param parameterName
	 */
	public static void requiredNonNull(Object value, String requestName, Object...parameterName) {
		if (value == null) {
			throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_0, getParameterName(parameterName), requestName));
		}
		return;
	}

	/**
	 * Confirms that the passed value is null.
	 * @param value
	 * @param requestName
	 * @param parameterName
	 */
	public static void requiredNull(Object value, String requestName, Object...parameterName) {
		if (value != null) {
			throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_REQUIRE_NULL,
					getParameterName(parameterName), requestName));
		}
		return;
	}

	/**
	 * Confirms that the passed array has no null items and no blank string items
	 */
	public static void requiredArray(Object[] value, String requestName, Object...parameterName) {
		// The array itself must be non-null before its items are checked; an empty array passes.
		requiredValue(value, requestName, parameterName);
		
		for (int i = 0; i < value.length; i++) {
			if((value[i] == null) || (value[i] instanceof String && ((String)value[i]).length() == 0)) {
				throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_1, getParameterName(parameterName), i, requestName));
			}
		}
	}

	/**
	 * Gets the name of the parameter using the java bean dot syntax.
	 *  
	 * @param parameterName
	 * @return the dotted parameter name
	 */
	public static String getParameterName(final Object...parameterName) {
		// Strings are joined with dots, Integers become "[n]" with no dot, and arrays are
		// flattened recursively, joined the same way. Example: ("a", 2, "b") and (("a", 2), "b")
		// give "a[2].b". A null segment throws
		// NullPointerException.
		StringBuffer name = new StringBuffer();
		for(Object segment : parameterName) {
			if(segment instanceof String ) {
				if (name.length() > 0) name.append(".");
				name.append(segment);
			}
			else if(segment instanceof Integer) 	name.append("[").append(segment).append("]");
			else if(segment.getClass().isArray()) {
				for(int j =0; j<Array.getLength(segment); ++j) {
					String inner = getParameterName(Array.get(segment,j));
					name.append(name.length() > 0 && inner.length() > 0 && !inner.startsWith("[") ? "." : "").append(inner);
				}
			}
		}
		return name.toString();
	}

	public static void inEnum(String value, String requestName, String[] legalValues, Object...parameterName) {
		for(String legalValue : legalValues) {
			// A null in the legal values accepts a null input; otherwise null never matches. The
			// message lists every legal value, comma separated.
			if ( legalValue == null ) {
				if ( value == null ) return;
			} else if ( legalValue.equals(value)) {
				return;
			}
		}
		StringBuffer sb = new StringBuffer();
		for(String legalValue : legalValues) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(legalValue);
		}

		throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_2, value, getParameterName(parameterName), requestName, sb.toString()));
	}

	public static void inEnumIgnoreCase(String value, String requestName, String[] legalValues, Object...parameterName) {
		for(String legalValue : legalValues) {
			if ( legalValue == null ) {
				if ( value == null )  return;
			} else if ( legalValue.equalsIgnoreCase(value)) {
				return;
			}
		}
		StringBuffer sb = new StringBuffer();
		for(String legalValue : legalValues) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(legalValue);
		}

		throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_2, value, getParameterName(parameterName), requestName, sb.toString()));
	}

	/**
	 * Validate a canonical path such as a workspace/component path and return the portion normalized(canonicalized) to the actual filesystem location.
	 * 
	 * @param pathToValidate
	 * @param requestName
	 * @param parameterName
	 * @return the normalized version of the path, otherwise an exception is thrown.
	 */
	public static String validCanonicalPath(String pathToValidate, String requestName, Object... parameterName) {

		if (!validCanonical(pathToValidate, requestName, parameterName))
			throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_6, pathToValidate, getParameterName(parameterName), requestName));
	
		ILocation originalPath = new PathLocation(new Path(pathToValidate));
		// The real path must name the same location as the input, so an input that resolves
		// elsewhere is rejected; getRealPath returning null means it could not be resolved.
		String result = PathUtils.getRealPath(pathToValidate);
		if (result != null) {
			ILocation canonicalPath = new PathLocation(new Path(result));
			if (originalPath.sameLocation(canonicalPath, false)) {
				return result;
			}
		}
			
		throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_6, pathToValidate, getParameterName(parameterName), requestName));
	}

	/**
	 * Validate a canonical path such as a workspace/component path, but does not return the normalized path.
	 * 
	 * A path is valid if
	 * 
	 * <ul>
	 * <li>it has no components of '.'</li>
	 * <li>it has no components of '..'</li>
	 * </ul>
	 * 
	 * @param pathToValidate
	 * @param requestName
	 * @param parameterName
	 */
	private static boolean validCanonical(String pathToValidate, String requestName, Object... parameterName) {

		if (WINDOWS_PLATFORM)
			pathToValidate = pathToValidate.indexOf('\\') == -1 ? pathToValidate : pathToValidate.replace('\\', '/');

		// Scans the segments between separators, rejecting any that is exactly "." or "..". For
		// "a/../b" the second segment has size 2 and matches "..", so the path is rejected.
		int separatorPosn = pathToValidate.indexOf(SEPARATOR);
		int lastPosn = -1;
		int size;
		while (separatorPosn != -1) {
			// Empty segments from "//" or a leading '/' have size 0 and pass.
			size = separatorPosn - (lastPosn + 1);
			if (size == 1 && pathToValidate.regionMatches(lastPosn + 1, DOT, 0, 1))
				return false;
			if (size == 2 && pathToValidate.regionMatches(lastPosn + 1, DOT_DOT, 0, 2))
				return false;
			lastPosn = separatorPosn;
			separatorPosn = pathToValidate.indexOf(SEPARATOR, separatorPosn + 1);
		}
		// The segment after the last separator is checked here, so "a/.." and a bare "." are
		// rejected too.
		size = pathToValidate.length() - (lastPosn + 1);
		if (size == 1 && pathToValidate.regionMatches(lastPosn + 1, DOT, 0, 1))
			return false;
		if (size == 2 && pathToValidate.regionMatches(lastPosn + 1, DOT_DOT, 0, 2))
			return false;
		return true;
	}

	/**
	 * Validates and normalizes(canonicalizes) a list of relative path from a sandbox.  
	 * 
	 * @param validSandboxPath a preverified sandbox path which is the root of the relativePaths
	 * @param relativePaths the paths to validate and normalize to the actual filesystem path.
	 * @param requestName the name of the request being invoked
	 * @param parameterName the name/path to this parameter using the usual dot syntax
	 * @return a set of normalized paths that were passed in
	 * 
	 * @throws IllegalArgumentException
	 */
	public static String[] validRelativeCanonicalPaths(String validSandboxPath, String[] relativePaths, String requestName, Object... parameterName) {
		String[] result = new String[relativePaths.length];
		for(int i  = 0; i<relativePaths.length; ++i) {
			// The index is appended to the parameter name so errors read like "paths[3]".
			result[i] =  validRelativeCanonicalPath(validSandboxPath, relativePaths[i], requestName, parameterName, i);
		}
		return result;
		
	}
	
	/**
	 * Validates and normalizes(canonicalizes) a relative path from a sandbox.  
	 * 
	 * @param validSandboxPath a preverified sandbox path which is the root of the relativePath
	 * @param relativePath the path to validate and normalize to the actual filesystem path.
	 * @param requestName the name of the request being invoked
	 * @param parameterName the name/path to this parameter using the usual dot syntax
	 * @return the normalized path that was passed in
	 * 
	 * @throws IllegalArgumentException
	 */
	public static String validRelativeCanonicalPath(String validSandboxPath, String relativePath, String requestName, Object... parameterName) {

		if (!validCanonical(relativePath,requestName, parameterName))
			throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_5, relativePath, validSandboxPath, getParameterName(parameterName), requestName));

		File file = new File(validSandboxPath, relativePath);
		String fullPath = PathUtils.getRealPath(file.getAbsolutePath());
		
		if (fullPath == null) 
			throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_5, relativePath, validSandboxPath, getParameterName(parameterName), requestName));

		String oldName = file.getName();
		File newFile = new File(fullPath);
		String newName = newFile.getName();
		// If the real name differs from the given name only in case, the given final name is kept
		// on the resolved parent. Example: "foo/fooFile.txt" resolving to "foo/foofile.txt"
		// returns ".../foo/fooFile.txt".
		if( !oldName.equals(newName) && oldName.equalsIgnoreCase(newName)) {
			/* 
			 * E.g. foo/fooFile.txt actually just foo/foofile.txt
			 * We allow the passed in name of the final component in this case.
			 * The goal is to surface it back in the responses so that the user sees the
			 * they get at least the case they probably expect. 
			 */
			fullPath = newFile.getParent().concat(File.separator).concat(oldName);			
		}
		ILocation originalPath = (new PathLocation(new Path(validSandboxPath))).append(relativePath);
		ILocation canonicalPath = new PathLocation(new Path(fullPath));
		
		// Rejects relative paths that resolve outside where sandbox plus relative path points, for
		// example through a link.
		if (!originalPath.sameLocation(canonicalPath, false)) {
			throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_4, relativePath, validSandboxPath, getParameterName(parameterName), requestName));
		}

		// Assumes the resolved path starts with the sandbox path exactly, so the returned string
		// is the part after it, including any leading separator.
		return fullPath.substring(validSandboxPath.length());

	}

	/**
	 * Always throws; callers invoke it once they have found a duplicate change set.
	 */
	public static void rejectDuplicateChangeSetInput(String requestName, Object...parameterName) {
		throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_8, getParameterName(parameterName), requestName));		
	}
}
