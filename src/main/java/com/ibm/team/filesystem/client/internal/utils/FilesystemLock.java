package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Provide Application Shared  Interprocess Locking for a file in the filesystem.
 * There is a check in place to ensure that the in process
 * acquire will be able to detect OS locks from another process.  If a lock is obtained on my own application,
 * I can fail to re-acquire, but the holder can still release the lock.  Release is responsible for all of the internal cleanup
 * no matter what happens to the lock.
 */
public class FilesystemLock {

	/**
	 * Lock identity both in-process and on disk is keyed on this File; two instances with equal
	 * File values contend with each other.
	 */
	private final File lockFile;
	
	protected RandomAccessFile lockRAF;
	protected FileLock lock;
	
	public FilesystemLock(File location){
		lockFile = location;
	}

	public FilesystemLock(IPath path){
		lockFile = path.toFile();
	}

	/**
	 * The in-process claim is taken first so threads in this JVM are turned away before touching
	 * the OS lock; the finally block returns that claim whenever the OS lock was not obtained,
	 * including on an exception.
	 */
	public IStatus acquire(IProgressMonitor mon){
		
		IStatus status = acquirePath(this);
		
		if(status.isOK()){
			boolean acquired = false;
			try {
				status = acquireInternal(mon);
				acquired = status.isOK() ? true : false;
				return status;
			} finally{
				if(acquired == false){
					releasePath(this);
				}
			}
		}
		
		return status;
	}

	private IStatus acquireInternal(IProgressMonitor mon) {
		
		// A directory at the lock path is treated as a programming error and throws instead of
		// returning a status.
		if(lockFile.exists() && lockFile.isDirectory()){
			throw new IllegalStateException(NLS.bind(Messages.FilesystemLock_DIRECTORY_COLLISION, lockFile.getAbsolutePath()));
		}
		
		if(lockFile.exists() == false){
			File lockParent = lockFile.getParentFile();
			if(lockParent.exists()){
				if(lockParent.isDirectory() == false){
					return FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.FilesystemLock_NOT_A_DIRECTORY, lockFile.getAbsolutePath()));
				}
			}else {
				if(lockParent.mkdirs() == false){
					return FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.FilesystemLock_COULD_NOT_CREATE, lockParent.getAbsolutePath()));
				} 
			}
			try {
				if(lockFile.createNewFile() == false){
					return FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.FilesystemLock_COULD_NOT_CREATE, lockFile.getAbsolutePath()));
				}
			} catch (IOException e) {
				return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.FilesystemLock_COULD_NOT_CREATE, lockFile.getAbsolutePath()), e);
			}
		} else if( lockFile.isFile() == false){
			return FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.FilesystemLock_NOT_A_FILE, lockFile.getAbsolutePath()));
		}
		
		IStatus lockStatus = null;
		
		try {
			lockRAF = new RandomAccessFile(lockFile, "rw"); //$NON-NLS-1$
		} catch (IOException e) {
			return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.FilesystemLock_COULD_NOT_OPEN_FILE, lockFile.getAbsolutePath()), e);
		}
		
		try {
			// Only the first byte is locked, non-shared; tryLock returns null instead of blocking
			// when another process holds it.
			lock = lockRAF.getChannel().tryLock(0, 1, false);
		}catch (IOException e) {
			lockStatus = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.FilesystemLock_COULD_NOT_LOCK_FILE, lockFile.getAbsolutePath()), e);
		}finally {
			// On any failure the file handle is closed so no descriptor leaks, and an INFO status
			// reports contention when no exception occurred.
			if(lock == null){
				try {
					lockRAF.close();
				} catch (IOException e) {
				}
				if(lockStatus == null){
					lockStatus =  FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.FilesystemLock_1, lockFile.getAbsolutePath()));
				}
				return lockStatus;
			} else if (lockStatus == null) {
				lockStatus=Status.OK_STATUS;
			}
		}
		return lockStatus;
	}

	/**
	 * Acquire the lock for a period of time.
	 * @param timeout in ms.
	 * @param progress monitor with a 50ms granularity.
	 * @return the status of the last acquire attempt
	 */
	public IStatus acquire(long timeout, IProgressMonitor progress) {

		IStatus status = null;
		long stopTime = System.currentTimeMillis() + timeout;
		// One tick per 50 ms attempt; for example a 1000 ms timeout gives 21 ticks. At least one
		// attempt is always made, even with a timeout of 0.
		SubMonitor monitor = SubMonitor.convert(progress, (int)(timeout / 50) + 1);
		
		while (true) {
			status = acquire(monitor.newChild(1));
			if(status.isOK()){ return status; }
			if(stopTime < System.currentTimeMillis()){ 
				monitor.done();
				return status;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// The interrupt is turned into an ERROR status and the thread's interrupted flag
				// is not restored.
				status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.FilesystemLock_INTERRUPTED, lockFile.getAbsolutePath()), e);
				return status;
			}
		}
	}

	/**
	 * Drops the in-process claim and closes the file, which also frees the OS lock; the lock file
	 * is then deleted. Does nothing if this instance does not hold the lock.
	 */
	public IStatus release(IProgressMonitor mon){

		if(lock == null){
			return Status.OK_STATUS;
		}
		releasePath(this);

		if(lock != null){
			lock = null;
		}
		if(lockRAF != null){
			try {
				lockRAF.close();
				lockRAF = null;
			} catch (IOException e) {
				return FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.FilesystemLock_COULD_NOT_CLOSE_FILE, lockFile.getAbsolutePath()), e);
			}
		}
		lockFile.delete();

		return Status.OK_STATUS;
	}


	/**
	 * Tracks the in-process holder of each lock file; every access is guarded by synchronizing on
	 * the map itself.
	 */
	private final static HashMap<File, FilesystemLock> lockMap = new HashMap<File, FilesystemLock>();
	
	private static IStatus acquirePath(FilesystemLock fsLock) {
		
		IStatus status;
		
		synchronized (lockMap) {
			FilesystemLock conflictingLock = lockMap.get(fsLock.lockFile);
			if(conflictingLock == null){
				lockMap.put(fsLock.lockFile, fsLock);
			}
			status = (conflictingLock == null) ? Status.OK_STATUS : 
				FileSystemStatusUtil.getStatusFor(IStatus.INFO, 
												  NLS.bind(Messages.FilesystemLock_0, 
														   fsLock.lockFile.getAbsolutePath(), 
														   conflictingLock.lockFile.getAbsolutePath()));
		}
		return status;
	}
	
	private static void releasePath(FilesystemLock fsLock) {
		synchronized(lockMap){
			lockMap.remove(fsLock.lockFile);
		}
	}

	public File getFile(){
		return lockFile;
	}

	public IPath getPath() {
		return new Path(lockFile.getAbsolutePath());
	}
	
	public boolean isAcquired() {
		return isAquired(this);
	}

	/**
	 * Returns true only when this exact instance is the holder, not merely an instance with the
	 * same file.
	 */
	private static synchronized boolean isAquired(FilesystemLock filesystemLock) {
		synchronized (lockMap) {
			FilesystemLock conflictingLock = lockMap.get(filesystemLock.lockFile);
			return conflictingLock == filesystemLock;
		}	
	}
}
