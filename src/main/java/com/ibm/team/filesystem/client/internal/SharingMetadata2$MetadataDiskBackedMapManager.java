package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.filesystem.client.internal.utils.PersistentBusyFlag;
import com.ibm.team.internal.repository.rcp.dbhm.DBHMException;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.util.Iterator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

class SharingMetadata2$MetadataDiskBackedMapManager extends DiskBackedMapManager {
	
	final SharingMetadata2 sharingMetadata;
	
	public SharingMetadata2$MetadataDiskBackedMapManager(SharingMetadata2 sharingMetadata, ReadWriteLock lock, PersistentBusyFlag metadataBusyFlag) {
		super(lock, metadataBusyFlag, sharingMetadata);
		this.sharingMetadata = sharingMetadata;
	}

	@Override
	protected LockableMap getLockableMap(IPath effectivePath, IPath resolvePath) {
		return new SharingMetadata2$Directory(sharingMetadata, effectivePath, resolvePath);
	}

	/**
	 * Closes every open map at or below effectivePath. The caller must hold the write lock. Close
	 * failures are collected, and one exception covering all of them is thrown at the end.
	 */
	public void closeAll(IPath effectivePath) throws FileSystemClientException {
		effectivePath = sharingMetadata.getCanonicalPath(effectivePath, true);
		
		Assert.isTrue(lock.threadWrites() > 0);
		
		MultiStatus status = new MultiStatus("com.ibm.team.filesystem.client", 0, Messages.SharingMetadata2_4, null); 

		Iterator<LockableMap> it = inUse.values().iterator();
		while (it.hasNext()) {
			LockableMap map = it.next();
			if (effectivePath.isPrefixOf(map.getPath())) {
				try {
					// The map is removed from inUse before closing, so a failed close does not
					// leave it listed as open.
					it.remove();
					map.close();
				} catch (DBHMException e) {
					// A DBHMException from close marks the whole metadata store as corrupt; a
					// plain IOException is only reported.
					sharingMetadata.setCorrupt(true, "Corruption detected on " + effectivePath, e.getCause()); //$NON-NLS-1$
					status.add(FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.SharingMetadata2_5, map.getPath()), e.getCause()));

				} catch (IOException e) {
					status.add(FileSystemStatus.getStatusFor(IStatus.ERROR,  NLS.bind(Messages.SharingMetadata2_6, map.getPath()), e));
				}
				// The exclusive lock entry is dropped whether or not the close succeeded.
				lockedExclusively.remove(map.getPath());
			}
		}

		// The busy flag is completed only when no map remains exclusively locked, and it carries
		// the collected status.
		if (lockedExclusively.isEmpty()) {
			saveJob.busyFlag.setComplete(status);
		}
		
		if (!status.isOK()) {
			throw new FileSystemClientException(status);
		}
	}
}
