/*
 * Declares the operations a platform helper offers for symbolic links: a support check, path
 * resolution, link creation with or without a target-type hint, and normalization of link targets.
 */
package com.ibm.team.filesystem.client.internal;

import org.eclipse.core.runtime.CoreException;

/**
 * 
 * API for creating symlinks.
 * 
 */
public abstract class SymLinkHelper {

	abstract public boolean supportsSymLinks();

	abstract public boolean hasEmbeddedTargetType();

	abstract public String getResolvedPath(String path) throws CoreException;

	abstract public void createSymlink(String destPath, String targetPath)
			throws CoreException;

	abstract public void createSymlink(String destPath, String targetPath,
			boolean describeTargetType) throws CoreException;

	abstract public String normalizeSymlinkTarget(String targetPath)
			throws CoreException;

}
