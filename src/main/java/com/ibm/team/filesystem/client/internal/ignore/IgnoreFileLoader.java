package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * The IgnoreFileLoader is responsible for reading .jazzignore files into the {@link DefaultIgnoreProvider}.  It does this
 * by reading the version of the file and using the specified {@link IIgnoreFileLoader} to do the rest.  If no
 * loader for the version is found, the latest loader will be used.
 */
public class IgnoreFileLoader {
	
	
	/**
	 * Default exception used to indicate that the file cannot be accessed
	 */
	public static class FileInaccessibleException extends Exception {
		/**
		 * Fixed serial version so the serialized form stays compatible.
		 */
		private static final long serialVersionUID = 5048576172792150059L;
	}

	/**
	 * The loader for the highest registered version
	 */
	private IIgnoreFileLoader latestLoader = null;
	
	/**
	 * Map of version to the ignore format loader
	 */
	private Map<Integer, IIgnoreFileLoader> loaders = new HashMap<Integer, IIgnoreFileLoader>();	
	
	/**
	 * Extension point for the ignore format loaders
	 */
	public static final String PT_IGNORE_FORMAT = "ignoreFileFormat"; //$NON-NLS-1$

	/**
	 * The singleton instance of the IgnoreFileLoader
	 */
	private static IgnoreFileLoader instance;

	/**
	 * Singleton accessor
	 */
	public static synchronized IgnoreFileLoader getInstance() {
		if (instance == null) {
			instance = new IgnoreFileLoader();
			// -1 marks that no loader registered yet; any real version is compared against it.
			int maxVersion = -1;
			
			IConfigurationElement[] configs = RegistryFactory.getRegistry()
						.getConfigurationElementsFor("com.ibm.team.filesystem.client", PT_IGNORE_FORMAT); //$NON-NLS-1$
			for (IConfigurationElement config : configs) {
				try {
					IIgnoreFileLoader loader = (IIgnoreFileLoader) config.createExecutableExtension("class"); //$NON-NLS-1$
					// When two loaders claim one version, the first one registered is kept and the
					// rest are logged.
					if (instance.loaders.containsKey(loader.getVersion())) {
						LoggingHelper.error("com.ibm.team.filesystem.client", "Duplicate ignore providers for version " + loader.getVersion(), null); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						instance.loaders.put(loader.getVersion(), loader); 
						maxVersion = Math.max(loader.getVersion(), maxVersion);
					}
				} catch (CoreException e) {
					LoggingHelper.log(e);
				}
			}
			
			// Without any registered loader latestLoader stays null, so asBytes and
			// getDefaultIgnorePatterns throw and createNew returns null.
			if (maxVersion > -1) {
				instance.latestLoader = instance.loaders.get(maxVersion); 
			}
		}
		return instance;
	}
	
	/**
	 * The ignore file had an invalid version
	 */
	public static class IgnoreFileVersionException extends Exception {
		private static final long serialVersionUID = 1L;
		IgnoreFileVersionException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * The prefix for a version header in the ignore file.
	 * An ignore file's version header looks like:
	 * <code>### Jazz Ignore [version]</code>
	 */
	static final byte[] PREAMBLE;
	static {
		try {
			// UTF-8 is always supported by the JVM, so the catch cannot trigger in practice.
			PREAMBLE = "### Jazz Ignore ".getBytes("UTF-8"); //$NON-NLS-1$//$NON-NLS-2$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Obtains the ignore file version preamble for the given version
	 * @param version The version to use in the preable
	 * @return The byte array
	 */
	public byte[] getIgnorePreamble(int version) {
		byte[] versionBytes;
		try {
			versionBytes = Integer.toString(version).getBytes("UTF-8");//$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		
		// Layout is preamble, decimal version, newline; for version 1 that is PREAMBLE.length + 1
		// + 1 bytes.
		byte[] toReturn = new byte[PREAMBLE.length + versionBytes.length + 1];
		
		System.arraycopy(PREAMBLE, 0, toReturn, 0, PREAMBLE.length);
		System.arraycopy(versionBytes, 0, toReturn, PREAMBLE.length, versionBytes.length);
		toReturn[toReturn.length - 1] = '\n';
		
		return toReturn;
	}

	/**
	 * Loads the given file from the given content
	 * @param provider The provider this file should be mounted in
	 * @param content The shareable to get the storage from
	 * @param create Create a JazzIgnore file from this content if the file doesn't exist
	 * @param progress The progress monitor
	 * @throws FileSystemException If some error
	 * @throws FileInaccessibleException If the file is not visible by this sandbox (i.e. it is in an inaccessible shortcut)
	 * @return The JazzIgnore file from the content
	 */
	public JazzIgnoreFile load(DefaultIgnoreProvider provider, IShareable content, boolean create, IProgressMonitor progress) throws FileSystemException, FileInaccessibleException {
		return load(provider.getFilesystem(), provider, content, create, progress);
	}

	/**
	 * Loads the given file from the given content
	 * @param filesystem The filesystem this file should be mounted in
	 * @param provider The provider this file should be mounted in
	 * @param content The shareable to get the storage from
	 * @param create Create a JazzIgnore file from this content if the file doesn't exist
	 * @param progress The progress monitor
	 * @throws FileSystemException If some error
	 * @throws FileInaccessibleException If the file is not visible by this sandbox (i.e. it is in an inaccessible shortcut)
	 * @return The JazzIgnore file from the content
	 */
	public JazzIgnoreFile load(DefaultIgnoreProvider.IFilesystemAbstraction filesystem, DefaultIgnoreProvider provider, IShareable content, boolean create, IProgressMonitor progress) throws FileSystemException, FileInaccessibleException {
		SubMonitor monitor = SubMonitor.convert(progress, 1);
		
		JazzIgnoreFile file = null;
		// Returns null when the file cannot be read at all; an unreadable version header still
		// gives a file built by the latest loader.
		file = load(filesystem, provider, content, monitor); 
		if (file == null) {
			// A missing file at a two-segment path gets the default global rules even when create
			// is false.
			if (isGlobal(content.getLocalPath())) {
				return createGlobalIgnoreFile(provider, content);
			} else if (create) {
				// -2L appears in every constructor call for files with no stored contents, paired
				// with NULL_MOD.
				file = new JazzIgnoreFile(provider, content, new TreeSet<IgnoreRule>(IgnoreRuleComparator.INSTANCE), DefaultIgnoreProvider.IFilesystemAbstraction.NULL_MOD, -2L);
			}
		}

		monitor.done();
		return file;
	}
	
	/**
	 * Creates a global ignore file, which consists of the default local ignore rule
	 * and the default recursive ignore rule.
	 */
	public JazzIgnoreFile createGlobalIgnoreFile(DefaultIgnoreProvider provider, IShareable content) {
		SortedSet<IgnoreRule> rules = new TreeSet<IgnoreRule>(IgnoreRuleComparator.INSTANCE);
		rules.add(new LocalIgnoreRule(content, provider, JazzIgnoreFile.DEFAULT_PROP_IGNORE_LOCAL[0], false, false));
		rules.add(new RecursiveIgnoreRule(content, provider, JazzIgnoreFile.DEFAULT_PROP_IGNORE_GLOBAL[0], false, false));
		return new JazzIgnoreFile(provider, content, rules, DefaultIgnoreProvider.IFilesystemAbstraction.NULL_MOD, -2L);
	}
	
	/**
	 * Load from the given shareable (if it exists)
	 */
	private JazzIgnoreFile load(DefaultIgnoreProvider.IFilesystemAbstraction filesystem, DefaultIgnoreProvider provider, IShareable content, IProgressMonitor progress) 
			throws FileSystemException, FileInaccessibleException {
		InputStream in = null;
		IIgnoreFileLoader loader = null;
		IgnoreFileMetadata metadata = null;
		final SubMonitor monitor = SubMonitor.convert(progress, NLS.bind(Messages.IgnoreFileLoader_LOADING_FILE, content.getLocalPath().toString()), 10); 
		in = filesystem.read(content, monitor.newChild(2)); 
		// A null stream means the file does not exist, so there is nothing to load.
		if (in == null) {
			// nothing to read here
			return null;
		}
		try {
			monitor.subTask(Messages.IgnoreFileLoader_FINDING_FILE_VERSION_NUMBER); 
			metadata = consumeVersionPreamble(in);
		
			synchronized (loaders) {
				// The map is only filled during singleton setup; the lock guards reads against
				// that setup.
				loader = loaders.get(metadata.version);
			}
		} catch (IgnoreFileVersionException e) {
			// Expected version issue... fall through 
			metadata = new IgnoreFileMetadata();
		} finally {
			try {
				// This stream is only for the header; the file is read again below, so the loader
				// sees it from the first byte.
				in.close();
			} catch (IOException e) {
				// Who cares at this point
			}
		}
		
		if (loader == null) {
			loader = latestLoader;
			if (loader == null) {
				// not properly configured or no plugin for this :(
				return new JazzIgnoreFile(provider, content, new TreeSet<IgnoreRule>(IgnoreRuleComparator.INSTANCE), DefaultIgnoreProvider.IFilesystemAbstraction.NULL_MOD, -2L);
			}
		}
		try {
			in = filesystem.read(content, monitor.newChild(2)); 
			return loader.load(metadata.version, metadata.encoding, filesystem, in, provider, content, monitor.newChild(6));
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// Who cares at this point
			}
		}
	}

	/**
	 * @return true if the iRelativeLocation represents a global ignore path, otherwise false.
	 */
	private boolean isGlobal(IRelativeLocation path) {
		// A two-segment path is taken to mean an ignore file directly under a sandbox root, which
		// is global.
		if (path.segmentCount() == 2){
			return true;
		}
		return false;
	}

	/**
	 * Simple metadata holder
	 */
	private static class IgnoreFileMetadata {
		/**
		 * -1 means no version was parsed.
		 */
		Integer version = -1;
		String encoding = "UTF-8";//$NON-NLS-1$
	}
	
	/**
	 * Reads the version from the stream and returns it.  If this stream isn't
	 * a valid ignore file, throws a validation exception instead.  The stream
	 * is advanced upon return to the first byte where non-preamble stuff should
	 * be parsed.
	 */
	private IgnoreFileMetadata consumeVersionPreamble(InputStream toConsume) throws IgnoreFileVersionException, FileSystemException {
		IgnoreFileMetadata metadata = new IgnoreFileMetadata();
		metadata.version = -1;
		metadata.encoding = "UTF-8"; //$NON-NLS-1$
		
		int i = 0;
		int r;
		int c;
		try {
			// A stream shorter than the preamble ends this loop without error; the digit loop
			// below then hits end of stream and throws.
			while (i < PREAMBLE.length && (r = toConsume.read()) != -1) {
				// The index in the message is one past the mismatching byte because i was already
				// incremented.
				if (r != PREAMBLE[i++]) {
					throw new IgnoreFileVersionException(NLS.bind(Messages.IgnoreFileLoader_6, i));
				}
			}
			
			// Example: header digits "12" give 0*10+1 = 1, then 1*10+2 = 12. No digits leaves the
			// version at -1. Very long digit strings overflow int silently.
			while ((c = toConsume.read()) != -1 && Character.isDigit(c)) {
				// -1 means no digits read yet
				metadata.version = (metadata.version < 0 ? 0 : metadata.version * 10) + (c - '0');
			}
			
			// The header must end in a line break; a file that is only a header, with no newline,
			// is rejected.
			if (c == -1) {
				throw new IgnoreFileVersionException(Messages.IgnoreFileLoader_7);
			} else if (c != '\r' && c != '\n') {
				throw new IgnoreFileVersionException(Messages.IgnoreFileLoader_8);
			}
		} catch (IOException e) {
			// The IOException cause is dropped; only the message is kept.
			throw new FileSystemException(Messages.IgnoreFileLoader_9); 
		}
		return metadata;
	}

	/**
	 * @param file The "new" ignore file you want to store with the given rules
	 * @return An ignore file from the given file and rules.  This will be the most recent version of the format
	 */
	public JazzIgnoreFile createNew(IShareable file, DefaultIgnoreProvider provider, SortedSet<IgnoreRule> rules, IProgressMonitor progress) throws FileSystemException {
		// Without a registered loader nothing can be written, and callers must handle the null.
		if (latestLoader == null) {
			// Not properly setup..
			return null;
		}
		return latestLoader.store(provider.getFilesystem(), provider, file, rules, progress);
	}
	
	/**
	 * @return The rules serialized in the latest ignore file format
	 */
	public byte[] asBytes(IRelativeLocation path, SortedSet<IgnoreRule> rules) throws FileSystemException {
		if (latestLoader == null) {
			throw new IllegalStateException();
		}
		return latestLoader.asBytes(path, rules);
	}
	
	/**
	 * The default ignore patterns to add in the absence of a .jazzignore file.
	 */
	public Collection<IgnorePattern> getDefaultIgnorePatterns(IRelativeLocation path) {
		if (latestLoader == null) {
			throw new IllegalStateException();
		}
		return latestLoader.getDefaultIgnorePatterns(path);
	}
	
	/**
	 * Object that can handle loading and saving files for a particular format
	 */
	public interface IIgnoreFileLoader {
		/**
		 * Loads the file and returns the rules in the file.
		 * 
		 * @param version The version of the file as retrieved in the stream 
		 * @param encoding The encoding of the file as retrieved in the stream (currently UTF-8 is returned)
		 * @param filesystem The filesystem abstraction to give to stuff
		 * @param in The stream to parse (the loader should not close this)
		 * @param provider The provider
		 * @param content The ignore file content that was updated
		 * @param monitor The progress monitor to use
		 * @return The jazz ignore file corresponding to the loaded file
		 */
		JazzIgnoreFile load(int version, String encoding, DefaultIgnoreProvider.IFilesystemAbstraction filesystem, InputStream in, IIgnoreProvider provider, IShareable content, IProgressMonitor monitor) throws FileSystemException;
		
		/**
		 * Stores the rules and returns a JazzIgnoreFile if proper.  Otherwise null
		 * @param filesystem The filesystem abstraction to give to stuff
		 * @param provider The ignore provider that owns updates content
		 * @param content The content that was updated
		 * @param rules All the rules the ignore file should contain.
		 * @param monitor The progress monitor to use
		 * @return The jazz ignore file corresponding to the stored file or null if there's no good definition for it
		 */
		JazzIgnoreFile store(DefaultIgnoreProvider.IFilesystemAbstraction filesystem, DefaultIgnoreProvider provider, IShareable content, SortedSet<IgnoreRule> rules, IProgressMonitor monitor) throws FileSystemException;
		
		/**
		 * @return The major version of the file handled by this loader (this is for doing validation and preventing duplicate
		 *         loaders from being registered
		 */
		int getVersion();
		
		/**
		 * @param ownerLocation The location of the file in the mirror
		 * @return The byte array
		 */
		byte[] asBytes(IRelativeLocation ownerLocation, SortedSet<IgnoreRule>rules) throws FileSystemException;
		
		/**
		 * @return The default ignore patterns for the given ignore file location.
		 */
		Collection<IgnorePattern> getDefaultIgnorePatterns(IRelativeLocation ignoreFileLocation);
	}


}
