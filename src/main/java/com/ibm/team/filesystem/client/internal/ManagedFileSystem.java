package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileSystem;

/**
 * The file system of the managed file stores: local files below a sandbox whose changes also
 * update the sandbox metadata. A managed URI keeps the path of the local file, the sandbox root as
 * its query and the path relative to the sandbox root as its fragment.
 */
public class ManagedFileSystem extends FileSystem {

	public static final String SCHEME = "managed"; //$NON-NLS-1$

	private static ManagedFileSystem instance;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ManagedFileSystem getInstance() {
		if (instance == null)
			instance = new ManagedFileSystem();
		return instance;
	}

	/**
	 * Changes made through managed stores are tracked unless the calling thread runs a silent
	 * change of the sharing manager.
	 */
	public static boolean trackingChanges() {
		return SharingManager.getInstance().isChangeMonitoringEnabled();
	}

	public static URI getCanonicalManagedURI(ILocation cfaLocation, IRelativeLocation sharePath, URI baseURI) {
		try {
			// The five-part constructor quotes characters that are not legal in each part, such as
			// spaces. The base path must start with a slash, or the constructor fails, reported
			// here as IllegalArgumentException.
			return new URI(SCHEME, null, baseURI.getPath(), cfaLocation.toString(), sharePath.toString());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public IFileStore getStore(URI uri) {
		try {
			// Only the path goes to the local store; the query and fragment come back as the
			// sandbox root and the relative path.
			IFileStore base = EFS.getLocalFileSystem().getStore(new URI(EFS.SCHEME_FILE, null, uri.getPath(), null));
			return new ManagedFileStore(new PathLocation(uri.getQuery()), new RelativeLocation(uri.getFragment()), base);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public boolean isCaseSensitive() {
		return EFS.getLocalFileSystem().isCaseSensitive();
	}
}
