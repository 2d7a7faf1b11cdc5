/*
 * Implements SymLinkHelper on Windows through native methods in the winfsnatives library, which
 * newInstance loads before any instance is created.
 */
package com.ibm.team.filesystem.client.internal;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.CoreException;

class WindowsNativeSymLinkHelper extends SymLinkHelper {
	private final boolean supportsSymlinks;

	/**
	 * Returns null when the library cannot be loaded, logging at debug level if a log is given, so
	 * callers must handle a null helper.
	 */
	static SymLinkHelper newInstance(Log log) {
		try {
			System.loadLibrary("winfsnatives"); //$NON-NLS-1$

		} catch (UnsatisfiedLinkError e) {
			if (log != null) {
				log.debug("Windows symlink natives failed to instantiate", e);
			}
			return null;
		}
		return new WindowsNativeSymLinkHelper();
	}

	/**
	 * Native symlink support is queried once here and cached for supportsSymLinks.
	 */
	private WindowsNativeSymLinkHelper() {
		supportsSymlinks = nativeSupportsSymlinks();
	}

	/**
	 * Takes the target before the link, the reverse of the public createSymlink order, plus an int
	 * flag: 1 when describeTargetType is true, else 0. The two-argument overload always passes 0.
	 */
	private static native void createLink(String target, String link, int describeTargetType)
			throws CoreException;

	private static native boolean nativeSupportsSymlinks();

	private static native String getRealPath(String link) throws CoreException;

	@Override
	public void createSymlink(String destPath, String targetPath) throws CoreException {
		createLink(targetPath, destPath, 0);
	}

	public void createSymlink(String destPath, String targetPath,
			boolean describeTargetType) throws CoreException {
		int flag = describeTargetType ? 1 : 0;
		createLink(targetPath, destPath, flag);
	}

	public String getResolvedPath(String path) throws CoreException {
		return getRealPath(path);
	}
	@Override
	public boolean supportsSymLinks() {
		return supportsSymlinks;
	}

	@Override
	public boolean hasEmbeddedTargetType() {
		return true;
	}

	@Override
	public String normalizeSymlinkTarget(String targetPath)
			throws CoreException {
		return targetPath;
	}

}
