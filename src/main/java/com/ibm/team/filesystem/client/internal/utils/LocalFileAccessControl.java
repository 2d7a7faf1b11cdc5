/*
 * Tracks per thread whether filesystem file access is allowed, using a nesting counter. Each
 * enable must be paired with a later disable on the same thread, and access is allowed while
 * enables outnumber disables.
 */
package com.ibm.team.filesystem.client.internal.utils;

public class LocalFileAccessControl {

	// Per-thread nesting count of enable calls; access is allowed while it is positive
	private static final ThreadLocal<Integer> mayUserFileForFilesystem = new ThreadLocal<Integer>();
	
	public static void enableUseFileForFilesystem() {
		Integer val = mayUserFileForFilesystem.get();
		if (val == null) {
			mayUserFileForFilesystem.set(Integer.valueOf(1));
		} else {
			mayUserFileForFilesystem.set(Integer.valueOf(val.intValue() + 1));
		}
	}
	
	public static void disableUseFileForFilesystem() {
		Integer val = mayUserFileForFilesystem.get();
		// A disable with no earlier enable on this thread fails here.
		if (val == null) {
			throw new IllegalStateException();
		}
		if (val.intValue() < 1) {
			throw new IllegalStateException();
		}
		mayUserFileForFilesystem.set(Integer.valueOf(val.intValue() - 1));
	}

	public static boolean mayAccessRemoteFiles() {
		// A thread that never called enable has no value, so it is denied.
		if (mayUserFileForFilesystem.get() == null || mayUserFileForFilesystem.get().intValue() <= 0) {
			return false;
		}
		return true;
	}
}
