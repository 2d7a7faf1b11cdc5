/*
 * Provides symbolic-link operations through JNI methods in the fsnatives library. newInstance
 * loads that library first, and only then is a helper built; every public operation forwards to a
 * static native call.
 */
package com.ibm.team.filesystem.client.internal;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.CoreException;

class NativeSymLinkHelper extends SymLinkHelper {

	static SymLinkHelper newInstance(Log log) {		
		try {
			System.loadLibrary("fsnatives"); //$NON-NLS-1$
		} catch (UnsatisfiedLinkError e) {
			if (log != null)
				log.debug("Unable to instantiate symlink natives", e); //$NON-NLS-1$
			// Returning null rather than throwing lets callers test whether the native library
			// loaded.
			return null;
		}
		return new NativeSymLinkHelper();
	}

	private NativeSymLinkHelper() {
	}

	private native static void createLink(String src, String target) throws CoreException;
	
	private native static boolean nativeSupportsSymlinks();
	
	private native static String getRealPath(String path) throws CoreException;

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.SymLinkHelper#createSymlink(java.lang.String, java.lang.String)
	 */
	public void createSymlink(String path, String targetPath) throws CoreException {
		// The native createLink takes the target first and the link path second, so the arguments
		// are swapped here.
		NativeSymLinkHelper.createLink(targetPath, path);
	}
	
	public void createSymlink(String path, String targetPath, boolean isDirectory) throws CoreException {
		// isDirectory is not passed on, so this behaves exactly like the two-argument form.
		NativeSymLinkHelper.createLink(targetPath, path);
	}

	public String getResolvedPath(String path) throws CoreException {
		return NativeSymLinkHelper.getRealPath(path);
	}
	

	public boolean supportsSymLinks() {
		// Always return true if we successfully create a native link helper
		return true; 
	}

	@Override
	public boolean hasEmbeddedTargetType() {
		return false;
	}

	public String normalizeSymlinkTarget(String targetPath) throws CoreException {
		// Targets are passed to the native code unchanged.
		return targetPath;
	}
	

}
