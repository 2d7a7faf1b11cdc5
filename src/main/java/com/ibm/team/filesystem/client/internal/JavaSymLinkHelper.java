package com.ibm.team.filesystem.client.internal;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class JavaSymLinkHelper extends SymLinkHelper {

	/**
	 * On Windows '/' is accepted as a second separator for the trailing-separator test; elsewhere
	 * there is none.
	 */
	private static final String altSeparator = File.separator.equals("\\") ? "/" : null;

	static JavaSymLinkHelper newInstance() {
		return new JavaSymLinkHelper();
	}
	
	final FileSystem fs = FileSystems.getDefault();

    final boolean supportsLinks;
    
    /**
     * Probes link support once by reading the working directory as a link. An IOException, which
     * is expected when it is not a link, still counts as supported; only
     * UnsupportedOperationException disables links.
     */
    private JavaSymLinkHelper() {
        boolean supported = true;
        try {
            Files.readSymbolicLink(fs.getPath(System.getProperty("user.dir"))); //$NON-NLS-1$
        } catch (UnsupportedOperationException e) {
            supported = false;
        } catch (IOException e) {
        }
        this.supportsLinks = supported;
    }

    @Override
    public void createSymlink(String path, String targetPath) throws CoreException {
        try {
            Files.createSymbolicLink(fs.getPath(path), fs.getPath(targetPath));
        } catch (IOException e) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", e.getMessage(), e)); //$NON-NLS-1$
        } catch (UnsupportedOperationException e) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", e.getMessage(), e)); //$NON-NLS-1$
        } catch (InvalidPathException  e) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", e.getMessage(), e)); //$NON-NLS-1$
        }
    }

    @Override
    public String getResolvedPath(String path) throws CoreException {
        if (path.length() == 0)
            throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", "The empty path is not valid")); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            /*
             * Java's toRealPath method throws an exception if its argument does not map to an existing
             * file. Hence in a first step we must compute the prefix of the argument path that
             * exists and hence can be resolved by toRealPath. We discover that prefix by going up through
             * the folder hierarchy to the nearest ancestor that exists. Then we get the
             * toRealPath of the prefix and then resolve the suffix with that prefix.
             */
            Path r = fs.getPath(path).toAbsolutePath();
            // Walks up the ancestors and stops at the nearest one that exists. If that
            // ancestor is not a directory, the whole path is unresolvable, so null is
            // returned.
            Path parent = r.getParent();
            Path existingParent = null;
            while (parent != null) {
                BasicFileAttributeView v = Files.getFileAttributeView(parent,
                        BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                try {
                    BasicFileAttributes a = v.readAttributes();
                    if (!a.isDirectory())
                        return null;
                    existingParent = parent;
                    break;
                } catch (IOException e) {
                }
                parent = parent.getParent();
            }
            if (existingParent != null) {
                // The suffix is split off before the real-path call, since it may not exist yet.
                Path relativePart = existingParent.relativize(r);
                try {
                    // NOFOLLOW_LINKS keeps the last element of the prefix unresolved if it is a
                    // link itself.
                    existingParent = existingParent.toRealPath(LinkOption.NOFOLLOW_LINKS);
                } catch (IOException e) {
                    throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", e.getMessage(), e)); //$NON-NLS-1$
                }
                r = existingParent.resolve(relativePart);
            }
            // Normalizing after resolve collapses "." and ".." in the suffix, which was never
            // checked on disk.
            r = r.normalize();
            String result = r.toString();
            // A trailing separator asks for a directory: an existing non-directory gives null,
            // while a missing target keeps the separator.
            if (path.endsWith(File.separator) || altSeparator != null && path.endsWith(altSeparator)) {
                BasicFileAttributeView v = Files.getFileAttributeView(r, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                try {
                    BasicFileAttributes a = v.readAttributes();
                    if (!a.isDirectory())
                        return null;
                } catch (IOException e) {
                }
                if (!result.endsWith(File.separator))
                    result += File.separator;
            }
            return result;
        } catch (IOError e) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", e.getMessage(), e)); //$NON-NLS-1$
        } catch (InvalidPathException e) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", e.getMessage(), e)); //$NON-NLS-1$
        }
    }

    @Override
    public boolean supportsSymLinks() {
        return supportsLinks;
    }

    @Override
    public boolean hasEmbeddedTargetType() {
        return false;
    }

    @Override
    public void createSymlink(String path, String targetPath, boolean isDirectory) throws CoreException {
        // The directory flag is ignored; this helper reports no embedded target type.
        createSymlink(path, targetPath);
    }

    @Override
    public String normalizeSymlinkTarget(String targetPath) throws CoreException {
        try {
            // make sure the target name is well-formed
            return FileSystems.getDefault().getPath(targetPath).toString();
        } catch (InvalidPathException e) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", e.getMessage(), e)); //$NON-NLS-1$
        }

    }
}
