package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.api.storage.IBackupHandler;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.scm.common.ContentHash;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Cache of the shed implementations, per sandbox, for this operation.  Also contains the logic 
 * to determine whether a file needs to be backup'd. 
 */
public class Shed {
    
    private BackupDilemmaHandler problemHandler;
    private boolean backupEnabled;
    private Map<ILocation, IBackupHandler> sheds;

    /**
     * A null handler falls back to the default, so problemHandler is never null. backupEnabled is
     * read once here, so later changes to the handler's setting are ignored by this instance.
     */
    public Shed(BackupDilemmaHandler backupDilemmaHandler) {
    	problemHandler = backupDilemmaHandler==null ? BackupDilemmaHandler.getDefault() : backupDilemmaHandler;
        backupEnabled = problemHandler.backupEnabled();
        sheds = new HashMap<ILocation, IBackupHandler>();
    }

    /**
     * Perform backup of the shareable.  If no backup was needed, the history of the file storage 
     * is preserved instead.
     * 
     * @param shareable
     * @param monitor
     * @throws FileSystemException 
     */
    public void forceBackup(final Shareable shareable, IProgressMonitor monitor) throws FileSystemException {
    	
    	final SubMonitor progress = SubMonitor.convert(monitor, 100);
    	
    	// doSilentChange wraps the work, so forceBackup runs even when backupEnabled is false.
    	// Only backupIfDirty checks that flag.
    	SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
    		public void run() throws FileSystemException {
                    // The monitor is split 50/50 between the backup and preserving history. Only
                    // one of the two runs, so half of the progress is never reported.
                    boolean backedUp = backup(shareable, progress.newChild(50));
                    if (!backedUp) {
                        IFileStorage storage = shareable.getFileStorage();
                        storage.preserveHistory(progress.newChild(50));
                    } 
    		}
    	});
    }
    
    /**
     * Perform backup of the shareable.  Default behavior is to perform a backup only if the file content 
     * has been modified locally since the last checkin.
     * 
     * @param shareable
     * @param monitor
     * @return true if file was backup'd, false otherwise
     * @throws FileSystemException 
     */
    public boolean backupIfDirty(final Shareable shareable, final IProgressMonitor monitor) throws FileSystemException {
    	// A one-element array lets the anonymous accessor write the result back. It stays false
    	// when backup is disabled, because the accessor never runs then.
    	final boolean[] backupResult = new boolean[1];
        if (backupEnabled) {
        	SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
        		public void run() throws FileSystemException {
        		    backupResult[0] = backup(shareable, monitor);
        		}
        	});
        }
        return backupResult[0]; // assume not backed up because backup not enabled
    }
    
    /**
     * Perform backup of the shareable.  Default behavior is to perform a backup only if the file content 
     * has been modified locally since the last checkin.
     * 
     * @param shareable
     * @param monitor
     * @return true if file was backup'd, false otherwise
     * @throws FileSystemException 
     */
    private boolean backup(Shareable shareable, IProgressMonitor monitor) throws FileSystemException {
    	SubMonitor progress = SubMonitor.convert(monitor, 100);
    
	    // check if shed is enabled
        IBackupHandler shedDelegate = getShed(shareable.getSandbox());
        // When the sandbox's shed does not support backup, nothing is backed up and false is
        // returned. In forceBackup, that false makes the caller preserve history instead.
        if (!shedDelegate.supportsShedBackup()) {
        	return false;
        }
        
        boolean dirty = false;
        
        // first perform a quick check to determine whether we should assume the file content is dirty
        try {
            ResourceType resourceType;
            resourceType = shareable.getResourceType(progress.newChild(1));
            FileItemInfo info = shareable.getFileItemInfo(progress.newChild(1));
            if (resourceType == ResourceType.FILE) {
                // short-circuit for unknown files
                if (info == null || !info.isFile() || info.isContentChanged()) {
                    dirty = true;
                } else {
                	// a known size that differs from the recorded length means it is dirty
                	long size = shareable.getFileStorage().getSize(progress.newChild(1));
                	// Only a known size (not -1) can prove dirtiness by length. An unknown size
                	// falls through to the modification stamp check.
                	if (size != -1 && info.getContentLength() != shareable.getFileStorage().getSize(progress.newChild(1))) {
                		dirty = true;
                	} else {
                	    // check modification stamp last
                	    if (shareable.getFileStorage().getModificationStamp() > info.getLastContentChangeCheckStamp()) {
                	        dirty = true;
                	    }
                	}
                }
            } else if (resourceType == ResourceType.FOLDER){
                // A folder counts as dirty only when it has children. An empty or null child
                // collection leaves the decision to requiresBackup.
                Collection<IFileStorage> children = shareable.getFileStorage().getChildren(true, progress.newChild(1));
                if (children != null && children.size() != 0) {
                    dirty = true;
                }
            } else if (resourceType == ResourceType.SYMBOLIC_LINK) {
                if (info == null || info.isContentChanged() || !info.isSymbolicLink()) {
                    dirty = true;
                } else {
                	LinkInfo linkInfo = shareable.getFileStorage().getLinkInfo(progress.newChild(1));
                    String linkTarget = linkInfo.getTarget();
                    LinkType linkType = linkInfo.getType();
                    if (linkTarget == null) {
                        dirty = true;
                    } else {
                        ContentHash code = FileItemInfoProxy.getLinkTargetHash(linkTarget);
                        // The link type is compared only when the platform reports one.
                        // LinkType.NONE skips the directory-link comparison, so only the target
                        // hash decides.
                        if (!code.equals(info.getHash()) ||
                           (linkType != LinkType.NONE && info.isDirectoryLink() != (linkType == LinkType.DIRECTORY))) {
                            dirty = true;
                        }
                    }
                }
            }
        } catch (FileSystemException e) {}
        
        // The quick checks can only prove a resource dirty, never clean. A clean result here still
        // has to pass the full requiresBackup check.
        if (!dirty) {
            // run brute force contentChanged check
        	dirty = shareable.getFileStorage().requiresBackup(progress.newChild(1));
        }
            
        if (dirty) {
        	// The backup step takes 98 of the 100 ticks. The quick checks use single ticks, so a
        	// rough example is 2 checks plus 98 for the backup.
        	shareable.getFileStorage().backup(shedDelegate, problemHandler, progress.newChild(98));
        }

        return dirty;
    }
    
    /**
     * Perform backup of the shareable in the shed.
     * 
     * @param itemToBackup
     * @param monitor
     * @throws FileSystemException
     */
    public void backupInShed(Shareable itemToBackup, IProgressMonitor monitor) throws FileSystemException {
        IBackupHandler shedDelegate = getShed(itemToBackup.getSandbox());
        shedDelegate.backupInShed(itemToBackup, monitor);
    }
    
    private IBackupHandler getShed(ISandbox sandbox) {
        // Handlers are cached per sandbox root for the life of this Shed, so each root asks
        // SharingManager for a shed at most once. A null result is not cached and is fetched again
        // on the next call.
        IBackupHandler delegate = sheds.get(sandbox.getRoot());
        if (delegate == null) {
            delegate = SharingManager.getInstance().getShed(sandbox, problemHandler);
            sheds.put(sandbox.getRoot(), delegate);
        }
        return delegate;
    }

}
