/*
 * Describes a share being removed from its sandbox. At construction it refreshes local change
 * tracking for the share and records how many pending changes it has. It also carries a flag,
 * false at first, that callers set to say whether the share's files should be deleted. Equality
 * and hashCode both use the share's sandbox and path.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.operations.IRemovedShare;

import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings("nls")
public class RemovedShare implements IRemovedShare {

	final private int uncommittedChangeCount;
	final private IShare share;
	private boolean toDelete;
	
	public RemovedShare(IShare share, IProgressMonitor monitor) throws FileSystemException {
		this.share = share;
		LocalChangeManager lcm = LocalChangeManager.getInstance();
		// The refresh walks all known files of the share first, so the count taken next reflects
		// what is on disk now rather than stale tracking.
		LocalChangeManager.getInstance().refreshChanges(new IShare[] {share}, ILocalChangeManager.RefreshType.TRAVERSE_ALL_KNOWN, monitor);
		this.uncommittedChangeCount = lcm.getPendingChanges(new IShare[] {share}).length;

		toDelete = false;
	}
	
	public boolean isToBeDeleted() {
		return toDelete;
	}
	
	/**
	 * Setter for the delete flag, overloaded on the getter's name.
	 */
	public void isToBeDeleted(boolean toDelete) {
		this.toDelete = toDelete;
	}

	public int getUncommittedChangeCount() {
		return uncommittedChangeCount;
	}

	public IRelativeLocation getLocalPath() {
		return share.getPath();
	}

	public ILocation getFullPath() {
		// Absolute location: the sandbox root with the share's relative path appended.
		return share.getSandbox().getRoot().append(share.getPath());
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result;
		result = prime * result + ((share == null || share.getSandbox() == null) ? 0 : share.getSandbox().hashCode());
		result = prime * result + ((share == null || share.getPath() == null) ? 0 : share.getPath().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		RemovedShare other = (RemovedShare) obj;
		// Two instances that both hold a null share are equal, and hashCode gives both the same
		// constant.
		if (share == null) {
			if (other.share == null) return true;
			else return false;
		} else if (other.share == null) return false;
		if (share.getSandbox() == null) {
			if (other.share.getSandbox() != null) return false;
		} else if (!share.getSandbox().equals(other.share.getSandbox())) return false;
		if (share.getPath() == null) {
			if (other.share.getPath() != null) return false;
		} else if (!share.getPath().equals(other.share.getPath())) return false;
		return true;
	}

	public IShare getShare() {
		return share;
	}

}
