/*
 * Maps the storage of a sandbox entry onto a java.io.File and the Eclipse local file store at the
 * same path. Reads and writes go through a platform-chosen access extension, chosen once by the
 * static initializer and shared by every instance. When a write, mkdir, move or delete fails, the
 * code clears read-only flags on the file or its parent through setWritable and tries once more.
 * Folder children are listed from disk and wrapped in new FileStorageWrapper objects.
 * Scheduling-rule overlap is decided by comparing paths.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.api.storage.ContentMeta;
import com.ibm.team.filesystem.client.internal.api.storage.IBackupHandler;
import com.ibm.team.filesystem.client.internal.api.storage.LocalFileAccessExtension;
import com.ibm.team.filesystem.client.internal.exceptions.ContentRetrievalFailure;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreManager;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingOutputStream;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentHashAlgorithmException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;

/**
 * A {@link FileStorage} wrapper around a {@link File}.
 * 
 */
public class LocalFileStorage extends FileStorage {
    /**
     * Name of the system property whose mere presence turns on platform simulation; its value is
     * never read.
     */
    private static final String SIMULATION_PROPERTY= "rtcz.simulate"; //$NON-NLS-1$

	/**
	 * If the rtcz.simulate system property is set, the platform is treated as Z
	 * when choosing the local file access extension.
	 */
	public static final boolean ZOS_SIMULATION_ENABLED= System.getProperty(SIMULATION_PROPERTY) != null;
	
    /**
     * Extension point id, looked up under the "com.ibm.team.filesystem.client" namespace in the
     * static initializer.
     */
    private static final String PT_LOCAL_FILE_STORAGE_EXT= "localFileAccess"; //$NON-NLS-1$
    
    /**
     * Set exactly once by the static initializer and never null afterwards, since it falls back to
     * a default LocalFileAccessExtension.
     */
    private static LocalFileAccessExtension localFileAccessExtension= null;

    /**
     * Resolve the storage for the specified leaf shareable, and attach it to its wrapper shareable for future reference.
     * @param storage
     */
    public static void resolveLocalFileStorage(FileStorageWrapper storage, ResourceType resType) {
        // The constructor reads the wrapper's shareable full path, so the wrapper must already
        // carry its shareable; the resType argument is not used.
        LocalFileStorage localFileStorage= new LocalFileStorage(storage);
        storage.setUnderlyingStorage(localFileStorage);
    }
    
    static {
        LocalFileAccessExtension localFileStorageExtension= null;
    
		// The registry is queried on every platform, but the contributions are only examined when
		// the platform is Z, real or simulated.
		IConfigurationElement[] extensions= RegistryFactory.getRegistry().getConfigurationElementsFor("com.ibm.team.filesystem.client", PT_LOCAL_FILE_STORAGE_EXT); //$NON-NLS-1$
       
		PlatformDetector.Platform platform= ZOS_SIMULATION_ENABLED ? PlatformDetector.Platform.Z : PlatformDetector.getPlatform();
			
        IConfigurationElement toUse= null;
        // On any other platform toUse stays null and the default extension is used.
        if (platform == PlatformDetector.Platform.Z) {
	        for (IConfigurationElement extension : extensions) {
	            String platformId = extension.getAttribute("platform"); //$NON-NLS-1$
	            if(platformId != null && platformId.equals(platform.toString())) {
	                // A second contribution for the same platform throws from class
	                // initialization, so the class fails to load rather than picking one
	                // arbitrarily.
	                if(toUse != null) {
	                    throw new IllegalStateException("Only one local file storage extension implementation can be registered for platform " + platform); //$NON-NLS-1$
	                }
	                toUse = extension;
	            }
	        }
        }

        if(toUse != null) {
            try {
                // If the contributed class cannot be created, the error is only logged and the
                // default extension takes over below.
                localFileStorageExtension= (LocalFileAccessExtension)toUse.createExecutableExtension("class"); //$NON-NLS-1$
            } catch (CoreException e) {
                LoggingHelper.log(e);
            }
        }
        
        if (localFileStorageExtension== null) {
            localFileAccessExtension= new LocalFileAccessExtension();
        } else {
        	localFileAccessExtension= localFileStorageExtension;
        }
    }

    public static LocalFileAccessExtension getFileAccessExtension() {
        return localFileAccessExtension;
    }
    
    final private File file;
    final private IPath path;

    /**
     * Both fields are fixed at construction; the file is derived from the shareable's full path,
     * not from the sandbox-relative path.
     */
    private LocalFileStorage(IFileStorage storage) {
        super(storage);
        path = storage.getShareable().getFullPath().getAdapter(IPath.class);
        this.file= path.toFile();
    }
    
    public File getFile() {
    	return file;
    }
    
    @Override
    public long getModificationStamp() {
		// File.lastModified returns 0 both for a missing file and for an error, so a 0 is checked
		// against the file store: an existing file yields 0 and a missing one yields -1.
		long result = file.lastModified();
		if (result == 0) {
			return getFileStore().fetchInfo().exists() ? 0 : -1;
		}
		return result;
    }
    
	@Override
	public long getLocalTimeStamp() {
		// Unlike getModificationStamp, a missing file is not told apart here; the raw value, 0 in
		// that case, is returned.
		return file.lastModified();
	}
    

	@Override
	public IFileStorage getParent() {
		FileStorageWrapper parent = null;
    	IRelativeLocation parentPath = getLocalPath().getParent();
    	// A null or empty parent path means this entry sits at the sandbox root, and null is
    	// returned.
    	if (parentPath != null && !parentPath.isEmpty()) {
	    	final Shareable parentShareable = new Shareable(getSandbox(), parentPath, ResourceType.FOLDER);
	    	parent = new FileStorageWrapper(parentShareable, ResourceType.FOLDER);
    	}
    	return parent; 
	}
	
	@Override
	public void resolveChildStorage(FileStorageWrapper childStorage, String name, ResourceType type) {
		// Only a folder that exists on disk can hold children; calling this on anything else
		// throws.
		if (file.isDirectory()) {
			File childFile = new File(file, name);
			if (childFile.exists()) {
				String caseCorrectName = name;
				// On a case-insensitive sandbox the wrapper is rebuilt on the name exactly as
				// listed on disk. If several entries differ only in case, the last one listed
				// wins.
				if (!getSandbox().isCaseSensitive()) {
					// use the name's case as it is on disk
					File[] children = file.listFiles();
					for (File child : children) {
						if (child.getName().equalsIgnoreCase(name)) {
							caseCorrectName = child.getName();
						}
					}
					if (!caseCorrectName.equals(name)) {
						childStorage = new FileStorageWrapper(getSandbox(), getLocalPath().append(caseCorrectName), type);
                    }
                }
				// A child found on disk goes through the sharing manager, which picks the storage
				// type. A missing child gets a LocalFileStorage directly, so it can be created
				// later.
				SharingManager.getInstance().resolveFileStorage(childStorage, type);
			}
			else {  // the child does not exist on disk
				childStorage.setUnderlyingStorage(new LocalFileStorage(childStorage));
            }
		}
		else {
		    // NOTE: this is a programming error, trying to resolve a child of something that isn't a folder
		    throw new IllegalStateException(NLS.bind(Messages.LocalFileStorage_7, name , childStorage.getShareable().getLocalPath().toString()));
		}
	}

	@Override
	public Collection<IFileStorage> getChildren(boolean refreshAllowed, IProgressMonitor progress) throws FileSystemException {
	    
	    SubMonitor monitor= SubMonitor.convert(progress, 100);
	    IFileStore fileStorage = getFileStore();
	    
	    Collection<IFileStorage> children;
	
	    SharingManager sm = SharingManager.getInstance();
	    // Change monitoring stays off only for the fetchInfo call and is turned back on in the
	    // finally block, even when the check returns early or throws.
	    sm.disableChangeMonitoring();
        try {
            IFileInfo fileInfo = fileStorage.fetchInfo(EFS.NONE, monitor.newChild(1));
            // Symbolic links to folders are not descended into, which also keeps recursive callers
            // such as delete from following links.
            if (!fileInfo.isDirectory() || fileInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
                // not a folder, or a symbolic link.  We simply do not visit the children.
                return Collections.emptyList();
            }
        }
        catch (CoreException e) {
            throw FileSystemStatusException.fromCoreException(NLS.bind(Messages.LocalFileStorage_8, getLocalPath().toString(), e.getMessage()), e); 
        } finally {
            sm.enableChangeMonitoring();
        }
        

        File[] listing = file.listFiles();
		
		// listFiles returns null on an I/O error or if the entry stopped being a folder since the
		// check, and that is treated as having no children.
		if (listing == null)
			return Collections.emptyList();
		
		children= new ArrayList<IFileStorage>(listing.length);
		
		ISandbox sandbox= getSandbox();
		IRelativeLocation path= getLocalPath();
		for (File child : listing) {
			// The type of each child is taken from disk at listing time. Each wrapper is linked to
			// this entry's storage through getStorage().
			ResourceType type= child.isDirectory() ? ResourceType.FOLDER : ResourceType.FILE;
			Shareable childShareable= new Shareable(sandbox, path.append(child.getName()), type);
			FileStorageWrapper storage= new FileStorageWrapper(childShareable, getStorage(),type);
			children.add(storage);
		}
		
		return children;
	}
	
	/**
	 * Opens an input stream with the contents of the file.  If the file is a folder, the method will return null.
	 * @param options 
	 * @throws ContentRetrievalFailure if the file cannot be opened
	 */
	@Override
    public InputStream getContents(IFileOptions options) throws ContentRetrievalFailure {
	    // A folder has no contents, so null is returned rather than an exception.
	    if (file.isDirectory()) {
	        return null;
	    }
        try {
		    java.io.InputStream in= new FileInputStream(file);
            // Callers receive whatever stream the access extension builds on top of the raw file
            // stream, not the raw bytes themselves.
            return localFileAccessExtension.prepareContentsToReceive(options, in );
		} catch (FileNotFoundException e) {
            throw new ContentRetrievalFailure(NLS.bind(Messages.LocalFileStorage_1, getLocalPath().toString(), e.getMessage()), getLocalPath(), e);
		}
	}

    @Override
    public InputStream getContents(IFileOptions options, InputStream in) throws ContentRetrievalFailure {
        // Same handling as the file-backed overload, but applied to a stream the caller supplies.
        return localFileAccessExtension.prepareContentsToReceive(options, in);
    }


    @Override
    public InputStream getLocalChangeDetectionStream(IFileOptions fileOptions) throws ContentRetrievalFailure {
        // Unlike getContents, the raw file bytes are returned without passing through the access
        // extension, so change detection sees what is actually on disk.
        if (file.isDirectory()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new ContentRetrievalFailure(NLS.bind(Messages.LocalFileStorage_1, getLocalPath().toString(), e.getMessage()), getLocalPath(), e);
        }
    }
	
    @Override
    public void create(final IFileOptions options, InputStream in, IProgressMonitor monitor) throws FileSystemException {
        // Creating a file is a plain content write; the Shed built on null is what is asked to
        // back up anything already dirty at this path.
        setContents(options, in, new Shed(null), monitor);
    }
    
    @Override
    public void create(boolean createParents, Object additionalInfo, IProgressMonitor progress) throws FileSystemException {
        SubMonitor monitor= SubMonitor.convert(progress, 100);
        
        IFileStore fileStore = null;
        try {
            fileStore = getFileStore();
			// SHALLOW makes mkdir fail when the parent is missing; NONE creates any missing
			// ancestors too.
			getFileStore().mkdir(createParents ? EFS.NONE : EFS.SHALLOW, monitor);
		} catch(CoreException e) {					
			IStatus status = e.getStatus();
			
			// On error 277, make the nearest existing parent writable and try again
			boolean madeWritable = false;
            // fileStore is null only if getFileStore itself threw, in which case no retry is
            // attempted.
            if (fileStore != null && status.getCode() == 277) {
            	IFileStore parent;
            	if (createParents) {
        			boolean found = false;
            		int paranoia = 0;
        			parent = fileStore.getParent();
        			try {
        				// Walks upward until an ancestor exists, or is a symbolic link, and counts
        				// at most 500 levels; that is the folder whose write permission matters
        				// for the retry.
        				while (parent != null && !found && paranoia < 500) {
        					IFileInfo fileInfo = parent.fetchInfo(EFS.NONE, monitor.newChild(1));
                            if (fileInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK)
                                    || fileInfo.exists()) {
                                found= true;
        					} else {
            					parent= parent.getParent();
        					}
        					paranoia++;
        				}
        			} catch (CoreException parentException) {
        				// handled by the check below
        			}
        			// An error while probing ancestors leaves found false, so the original mkdir
        			// error is reported.
        			if (!found) {
                        throw FileSystemStatusException.fromCoreException(NLS.bind(Messages.LocalFileStorage_2, getLocalPath().toString(), e.getMessage()), e);
        			}
            	} else {
					parent= fileStore.getParent();
            	}
            	
            	// The result of setWritable is ignored; the second mkdir attempt decides the
            	// outcome.
            	setWritable(parent, true, monitor.newChild(1));
            	madeWritable= true;
            }
            
            if (madeWritable) {
                try {
                    getFileStore().mkdir(createParents ? EFS.NONE : EFS.SHALLOW, monitor);
                }
                catch (CoreException mkdirException) {
                    throw FileSystemStatusException.fromCoreException(NLS.bind(Messages.LocalFileStorage_2, getLocalPath().toString(), mkdirException.getMessage()), mkdirException);                    
                }
            }
            else {
                throw FileSystemStatusException.fromCoreException(NLS.bind(Messages.LocalFileStorage_2, getLocalPath().toString(), e.getMessage()), e);
            }
		} finally {
			monitor.done();
		}
    }
    
    @Override
    public void setContents(IFileOptions options, InputStream in, Shed backupShed, IProgressMonitor monitor) throws FileSystemException {
		// Plain writes skip digest computation; the result is always null here and is discarded.
		setContentsCalcMeta(false, options, in, backupShed, monitor);
    }
    
    @Override
    public ContentMeta setContentsCalcMeta(IFileOptions options, InputStream in, Shed backupShed, IProgressMonitor monitor) throws FileSystemException {
    	return setContentsCalcMeta(true, options, in, backupShed, monitor);
    }
    
    /**
     * Shared by both public write paths; when captureChangeDetectionInfo is true the result holds
     * the hash and size of the bytes written, otherwise it is null.
     */
    public ContentMeta setContentsCalcMeta(boolean captureChangeDetectionInfo, IFileOptions options, InputStream in, Shed backupShed, IProgressMonitor monitor) throws FileSystemException {
    	SubMonitor progress= SubMonitor.convert(monitor, 10);

		ContentMeta contentMetadata = null; 
		try {
		// Writing to a folder is refused, and the caller's stream is still closed so it does not
		// leak.
		if (file.isDirectory()) {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
                    throw new FileSystemException(NLS.bind(Messages.LocalFileStorage_9, getLocalPath(), e.getMessage()), e);
				}
            }
            throw new FileSystemException(NLS.bind(Messages.LocalFileStorage_3, getLocalPath()));
		}

		// Becomes true only after every input byte has been copied. It decides whether a later
		// close failure is reported or swallowed, and whether metadata is computed.
		boolean successfulOutputStreamOpenHandshakeCompleted = false;
		try {
			
			// back up the current contents first if they have local changes
			backupShed.backupIfDirty(getStorage().getShareable(), progress.newChild(1));
            java.io.OutputStream outputStream = null;
            IFileStore fileStore= getFileStore();
            try {
                outputStream= fileStore.openOutputStream(EFS.NONE, progress.newChild(1));
            } catch (CoreException openException) {
                IStatus status= openException.getStatus();
                boolean madeWritable = false;
                // For status code 277 both the parent and the file are made writable, but only the
                // parent's result decides the retry. For code 279, or a file that cannot be
                // written, the file alone is made writable.
                if (status.getCode() == 277) {
                    madeWritable = setWritable(fileStore.getParent(), true, progress.newChild(1));
                    setWritable(true, progress.newChild(1));
                } else if (status.getCode() == 279 || !file.canWrite()) {
                    madeWritable = setWritable(true, progress.newChild(1));
                }
                if (!madeWritable) {
                    throw FileSystemStatusException.fromCoreException(NLS.bind(Messages.LocalFileStorage_9, getLocalPath(), openException.getMessage()), openException);
                }
                // This second open is not guarded here; if it fails, the CoreException reaches the
                // outer handler and is reported as a write failure.
                outputStream = fileStore.openOutputStream(EFS.NONE, progress.newChild(1));
            }

            if (captureChangeDetectionInfo) {
                // The wrapper hashes bytes as they pass through, so the digest covers what reached
                // the file after the extension transformed the input.
                outputStream = ContentHash.getDigestComputingOutputStream(outputStream);
            }
            
            try {
		        // With a null input stream the file is still opened and closed, which leaves it
		        // empty.
		        if (in != null) {
			        
		            in = localFileAccessExtension.prepareContentsToSet(options, in);
                
			        // Copies in 8192-byte chunks until read returns -1, for example three reads
			        // for a 20000-byte input: 8192, 8192 and 3616 bytes.
			        byte[] buf = new byte[8192];
			        int size = in.read(buf);
				    while(size != -1) {
				        outputStream.write(buf, 0, size);
					    size = in.read(buf);
				    }
			    }
			    successfulOutputStreamOpenHandshakeCompleted = true;
            } finally {
                // always close the output; close errors only count once the contents were written
                try {
			        outputStream.close();
			
			        // The digest is read only after close, so every byte has been flushed through
			        // the digesting stream.
			        if (successfulOutputStreamOpenHandshakeCompleted && captureChangeDetectionInfo && outputStream instanceof DigestComputingOutputStream) {
                        contentMetadata = new ContentMeta(
                                ContentHash.valueOf(((DigestComputingOutputStream) outputStream).getFinalDigest()),
                                ((DigestComputingOutputStream) outputStream).getContentSize());
			        }
                } catch (IOException closeException) {
                    // A close error after a full copy is rethrown, and the flag is reset so that a
                    // failure closing the input below cannot hide it. A close error after a failed
                    // copy is dropped, keeping the earlier exception.
                    if (successfulOutputStreamOpenHandshakeCompleted) {
                        successfulOutputStreamOpenHandshakeCompleted = false;
                        throw closeException;
                    }
                }
            }
			
		}
		catch (ContentHashAlgorithmException e) {
		    throw new FileSystemException(NLS.bind(Messages.LocalFileStorage_0,getLocalPath(), e.getMessage()), e);
		}
		catch (IOException e) {
            throw new FileSystemException(NLS.bind(Messages.LocalFileStorage_9, getLocalPath(), e.getMessage()), e);
		} catch (CoreException e) {
            throw FileSystemStatusException.fromCoreException(NLS.bind(Messages.LocalFileStorage_9, getLocalPath(), e.getMessage()), e);
		} finally{
			// The caller's input is always closed; an error doing so is only reported when the
			// write otherwise succeeded.
			if(in != null){
				try{
					in.close();
				}
				catch(IOException e){
					if(successfulOutputStreamOpenHandshakeCompleted) throw new FileSystemException(NLS.bind(Messages.LocalFileStorage_9, getLocalPath(), e.getMessage()), e);
				}
			}
		}
		} finally {
			progress.done();
		}
		return contentMetadata;
    }
    
    @Override
    public IRelativeLocation getIDEPath() {
        return getLocalPath();
    }
    
    @Override
    public String getActualName() {
        if (getSandbox().isCaseSensitive()) {
            return file.getName();
		} 
		
		IFileStore fs= getFileStore();
		// A file system that reports any attributes is trusted to give the stored name through
		// fetchInfo.
		if (fs.getFileSystem().attributes() > 0) {
			IFileInfo info= getFileStore().fetchInfo();
			return info.getName();
		}

		/**
		 * Look up the name's case in the parent folder's listing.
		 */
        String expectedName= file.getName();
        
        File parent= file.getParentFile();
        if (parent != null) {
            // Returns the first listed name that matches exactly or ignoring case, whichever comes
            // first in the listing; if the parent cannot be listed, the name as given is used.
            String[] potentialNames= parent.list();
            if (potentialNames != null) {                
                for (String string : potentialNames) {
                    if (string.equals(expectedName)) {
                        return string;
                    } else if (string.equalsIgnoreCase(expectedName)) {
                        return string;
                    }
                }
            }
        }           
        
        return file.getName();
    }

    @Override
	public String getActualNameOnDisk(IProgressMonitor monitor) {
		return getActualName();
	}
    
    @Override
    public boolean isExecutable(IProgressMonitor monitor) throws FileSystemException {
    	return file.canExecute();
    }

    @Override
    public boolean setExecutable(boolean exec, IProgressMonitor monitor) {
    	return file.setExecutable(exec);
    }

    @Override
    public boolean supportsExecBit() {
		// When the platform flag is false, exec-bit support is still accepted if the local file
		// system reports the executable attribute.
		if (!PLATFORM_SUPPORTS_EXEC_BIT) {
	        if ((EFS.getLocalFileSystem().attributes() & EFS.ATTRIBUTE_EXECUTABLE) == 0) {
	        	return false;
	        }
		}
		return true;
	}

	@Override
    public void move(FileStorage targetStorage, IProgressMonitor monitor) throws FileSystemException {

		// Seven ticks cover the optional source and parent unlocks, up to two move attempts and
		// the refresh.
		SubMonitor progress= SubMonitor.convert(monitor, 7); // may not need them all

		try {
			IFileStore managedFileStore= getFileStore();
			IFileStore targetFileStore= targetStorage.getFileStore();

			// The source is unlocked before moving; the parent is unlocked only if it is marked
			// read-only, since removing an entry changes the parent folder.
			if (!file.canWrite()) {
				setWritable(true, progress.newChild(1));
			}
	
			// If the parent is read-only, make it writable
			IFileStore parent= managedFileStore.getParent();
			if (parent != null) {
				IFileInfo parentFileInfo= parent.fetchInfo();
				if (parentFileInfo.getAttribute(EFS.ATTRIBUTE_READ_ONLY)) {
					setWritable(parent, true, progress.newChild(1));
				}
			}
			
			boolean retry= false;
			try {

				managedFileStore.move(targetStorage.getFileStore(), EFS.NONE, progress.newChild(1));
		
			} catch(CoreException t) {
				// After a failed move, the only retry handled is a read-only target parent that
				// could be made writable; any other failure is reported, with a separate message
				// on Windows.
				IFileStore targetParent= targetFileStore.getParent();
				if (targetParent != null) {
					IFileInfo parentParentFileInfo= targetParent.fetchInfo();
					if (parentParentFileInfo.getAttribute(EFS.ATTRIBUTE_READ_ONLY)) {
						retry= setWritable(targetParent, true, progress.newChild(1));
					}
				}
	
				if (!retry) {
				    if (PlatformDetector.getPlatform() == PlatformDetector.Platform.WINDOWS) {
                        throw FileSystemStatusException.fromCoreException(NLS.bind(Messages.LocalFileStorage_FAILED_MOVE_WINDOWS, getLocalPath(), targetStorage.getLocalPath(), t.getMessage()), t);
                    }
                    throw FileSystemStatusException.fromCoreException(NLS.bind(Messages.LocalFileStorage_10, getLocalPath(), targetStorage.getLocalPath(), t.getMessage()), t);
		        }
				
				managedFileStore.move(targetFileStore, EFS.NONE, progress.newChild(1));
			}
			// The target's cached tree is refreshed to unlimited depth so it reflects the moved
			// contents.
			targetStorage.refreshCachedSubTree(Integer.MAX_VALUE, progress.newChild(1));
			
		} catch (CoreException e) {
            throw FileSystemStatusException.fromCoreException(NLS.bind(Messages.LocalFileStorage_10, getLocalPath(), targetStorage.getLocalPath(), e.getMessage()), e);
        } finally {
			progress.done();
		}
	}
	
    @Override
    protected final IFileStore getFileStore() {
        ILocation sandboxRoot= getSandbox().getRoot();
        
        // A new ManagedFileStore is built on each call, so fetched info is never cached between
        // calls.
        return new ManagedFileStore(sandboxRoot, getLocalPath(), (EFS.getLocalFileSystem().getStore(path)));        
    }

	@Override
    public void delete(IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress= SubMonitor.convert(monitor, 100);
		
	    Collection<IFileStorage> children= getChildren(true, progress.newChild(1));
	    // Work is budgeted at 10 per child plus 12 for this entry (1 existence check, 1
	    // preserveHistory, 10 for the delete); for example, 3 children gives 42.
	    progress.setWorkRemaining(children.size() * 10 + 12);
        for (IFileStorage child : getChildren(true, monitor)) {
	        // Children are deleted first, depth first, so each folder is empty by the time its own
	        // delete runs.
	        child.delete(progress.newChild(10));
        }

        try {
			if (storageExists(progress.newChild(1))) {

				preserveHistory(progress.newChild(1));

				IFileStore fileStore= getFileStore();
	
	            boolean retry= false;
	            try {
	                fileStore.delete(EFS.NONE, progress.newChild(10));
	            } catch(CoreException e) {
					IFileInfo info= fileStore.fetchInfo();
	
					// A symbolic link is handled here alongside existing entries, so the retry
					// logic also applies to links.
					if ((info.getAttribute(EFS.ATTRIBUTE_SYMLINK)) || info.exists()) {
						if (info.getAttribute(EFS.ATTRIBUTE_READ_ONLY)) {
	                        retry= setWritable(true, progress.newChild(1));
						}
		
						IFileStore parent= fileStore.getParent();
						if (parent != null) {
							IFileInfo parentParentFileInfo= parent.fetchInfo();
							if (parentParentFileInfo.getAttribute(EFS.ATTRIBUTE_READ_ONLY)) {
								// The file's unlock result is kept through the or, so either the
								// file or its parent becoming writable allows one more delete
								// attempt.
								retry= setWritable(parent, true, progress.newChild(1)) || retry;
	                        }
	                    }
					}
					
					if (!retry) {
			            throw FileSystemStatusException.fromCoreException(NLS.bind(Messages.LocalFileStorage_6, file.getPath(), e.getMessage()), e);
					} else {
	                    fileStore.delete(EFS.NONE, progress.newChild(10));
					}
	            }
			}
		} catch (CoreException e) {
            throw FileSystemStatusException.fromCoreException(NLS.bind(Messages.LocalFileStorage_6, file.getPath(), e.getMessage()), e);
		} finally {
            progress.done();
		}
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		// Containment is by identity first, then by path, so a folder's rule also covers every
		// rule for an entry below it.
		if (this == rule) {
			return true;
		}
		if (rule instanceof MultiRule) {
			MultiRule multi= (MultiRule) rule;
			ISchedulingRule[] children= multi.getChildren();
			// A MultiRule is contained only if all of its children are; an empty MultiRule is
			// therefore contained.
			for (int i= 0; i < children.length;i++) {
				if (!contains(children[i])) {
					return false;
				}
			}
			return true;
		}
		
		if (!(rule instanceof IFileStorage)) {
			return false;
		}

		/**
		 * compare this against the parent rule
		 */
		return getIDEPath().isPrefixOf(((IFileStorage)rule).getIDEPath());
	}
	
	@Override
	public boolean isConflicting(ISchedulingRule rule) {	
		if (!(rule instanceof IFileStorage)) {
			return false;
		}
		
		/**
		 * compare the full paths, which include the sandbox.
		 */
		ILocation otherPath= ((IFileStorage)rule).getShareable().getFullPath();
		ILocation fullPath= getStorage().getShareable().getFullPath();
		// Two storages conflict when either full path is a prefix of the other, covering
		// ancestors, descendants and the same entry. Rules that are not storages never conflict.
		if ((fullPath.isPrefixOf(otherPath)) || otherPath.isPrefixOf(fullPath)) {
			return true;
		}

		return false;
	}

	@Override
	public String toString() {
		return getIDEPath().toString();
	}

	@Override
	public void refreshCachedSubTree(int depth, IProgressMonitor monitor) throws FileSystemException {
		/**
		 * this local file tree is always represented on disk
		 */
	}

	/** 
	 * Delegates the call to adaptTo to this LocalFileStorage's File if the passed in Class is assignable from File.class
	 */
	@Override
	public Object getAdapter(Class adaptTo) {
		// Matches File.class and any of its supertypes, such as Object.class, and returns the same
		// File held since construction.
		if (adaptTo.isAssignableFrom(File.class))
			return file;
		
		return null;
	}
	
	@Override
	public void deregisterRepositoryProvider(IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress= SubMonitor.convert(monitor, 100);
		// Only folder children are visited, each taking 2 work units: one to read its type and one
		// to recurse.
		Collection<IFileStorage> children= getChildren(true, progress.newChild(1));
		if (children != null) {
			progress.setWorkRemaining(2 * children.size());
			for (IFileStorage child : children) {
				if (child.getResourceType(progress.newChild(1)) == ResourceType.FOLDER) {
					child.deregisterRepositoryProvider(progress.newChild(1));
				}
			}
		}
	}

	@Override
	public void registerRepositorProvider(IProgressMonitor monitor) throws FileSystemException {
		/**
		 * NOOP: nothing to register for plain local files.
		 */
	}

	@Override
	public boolean isRepositoryProviderRegistered(IProgressMonitor monitor) throws FileSystemException {
		return false;
	}

	@Override
	public void preserveHistory(IProgressMonitor monitor) throws FileSystemException {
		/**
		 * No local history is kept; the local resource is deleted outright.
		 */
	}

	@Override
	public ISchedulingRule getResourceRuleForIDE(ISharingManager.RuleKind ruleKind) {
		// Returns null; no IDE rule is supplied for plain local files.
		return null;
	}

	@Override
	public void backup(IBackupHandler shed, BackupDilemmaHandler dilemmaHandler, IProgressMonitor monitor) throws FileSystemException {
		shed.backupInShed(getStorage().getShareable(), monitor);
	}
	
	@Override
	public boolean storageExists(IProgressMonitor progress) throws FileSystemException {
		// Existence is asked of the wrapping storage, not checked on the file directly.
		return getStorage().exists(progress);
	}

	@Override
	public boolean setWritable(boolean writable, IProgressMonitor progress) {
		IFileStore fileStorage= getFileStore();		
		
		return setWritable(fileStorage, writable, progress);
	}

	private static boolean setWritable(IFileStore fileToMakeWritable, boolean writable, IProgressMonitor progress) {
		// Shared by the instance overload, create, setContentsCalcMeta, move and delete, which
		// call it on parent stores too.
		SubMonitor monitor= SubMonitor.convert(progress, 100);
		if (fileToMakeWritable == null) {
			/**
			 * if we have traversed to the top, then give up
			 */
			return false;
		}
		
		boolean success= false;
		// The EFS route is only tried when the file system supports the read-only attribute, and
		// change monitoring is paused so the flag change is not picked up as a user edit.
		if ((fileToMakeWritable.getFileSystem().attributes() & EFS.ATTRIBUTE_READ_ONLY) != 0) {
			/**
			 * the file system supports the read-only attribute, so let EFS clear or set it.
			 */
            SharingManager sm = SharingManager.getInstance();
            sm.disableChangeMonitoring();
            try {
                IFileInfo fileInfo = fileToMakeWritable.fetchInfo(EFS.NONE, monitor.newChild(10));
                fileInfo.setAttribute(EFS.ATTRIBUTE_READ_ONLY, !writable);
                fileToMakeWritable.putInfo(fileInfo, EFS.NONE, monitor.newChild(10));
                fileInfo = fileToMakeWritable.fetchInfo(EFS.NONE, monitor.newChild(10));
                // Success means the flag now matches the request: asking for writable=true leaves
                // read-only false, and false XOR true gives true.
                success = fileInfo.getAttribute(EFS.ATTRIBUTE_READ_ONLY) ^ writable;
            }
            catch (CoreException e) {
                // fall back to java.io below
            }
            finally {
                sm.enableChangeMonitoring();
            }
		}
		// If EFS failed or is not available, java.io is tried with ownerOnly set to true, and only
		// when the store maps to a local File.
		if (!success) {
            try {
                File localFile = fileToMakeWritable.toLocalFile(EFS.NONE, monitor.newChild(10));
                if (localFile != null) {
                    success = localFile.setWritable(writable, true);
                }
            }
            catch (CoreException e) {
                // give up and report failure
            }
		}
		return success;
	}

	@Override
	public boolean shouldBeIgnored(IProgressMonitor monitor) {

		/**
		 * don't delete, or do anything else with ignored files
		 */
		return IgnoreManager.getInstance().shouldBeIgnored(getStorage().getShareable(), monitor);
	}

}
