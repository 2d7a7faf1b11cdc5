/*
 * Describes one load collision at a shareable: the share already there (possibly null), the load
 * locations aimed at it, and whether content already exists or the share is nested. getStatus
 * turns these into a severity and message once and caches them. The chosen load location and the
 * location list are read or set under one lock, while getStatus itself takes no lock.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;

public class Collision implements ICollision {
	private final IShareable shareable;
	private final IShare share;
	/**
	 * Starts with the constructor's location; getLocations hands out this list itself, and
	 * getStatus reads its first two entries.
	 */
	private final ArrayList<ILoadLocation> locations;
	private final boolean alreadyExists;
	/**
	 * Stays null until setLoadLocation is called; it is kept apart from locations.
	 */
	private ILoadLocation loadLocation;
	private Object lock = new Object();
	private IStatus status;
	private final boolean nestedShare;

	public Collision(IShareable shareable, IShare share,
			ILoadLocation loadLocation, boolean alreadyExists, boolean nestedShare) {
		this.shareable = shareable;
		this.share = share;
		this.locations = new ArrayList<ILoadLocation>();
		this.locations.add(loadLocation);
		this.alreadyExists = alreadyExists;
		this.nestedShare = nestedShare;
	}

	@Override
	public IShareable getShareable() {
		return shareable;
	}

	@Override
	public IShare getShare() {
		return share;
	}

	@Override
	public IStatus getStatus() {
		// Built on the first call only, so later changes to locations or pending changes are not
		// reflected.
		if (status == null) {
			String name = shareable.getLocalPath().toString();
			if (share != null) {
				ISharingDescriptor descriptor = share.getSharingDescriptor();
				if (descriptor != null) {
					// For example a path followed by " [connection - component]".
					name += " [" + descriptor.getConnectionName() + " - " + descriptor.getComponentName() + "]";
				}
				ILocalChange[] changes = FileSystemCore.getSharingManager().getLocalChangeManager().getPendingChanges(new IShare[] {share});
				// The pending-change count is worked into the name only when there is at least
				// one.
				if (changes.length > 0) {
					name = NLS.bind(Messages.Collision_0, new Object[] { name, Integer.valueOf(changes.length) });
				}
			}

			// With existing content and a described share, a location matching the descriptor on
			// repository id, connection handle and component means the same share is loaded again:
			// an error when nested, otherwise a warning. No match is an error, and a missing share
			// or descriptor gives a warning.
			if (alreadyExists) {
				if (share != null && share.getSharingDescriptor() != null) {
					ISharingDescriptor descriptor = share.getSharingDescriptor();
					UUID descriptorId = descriptor.getRepositoryId();
					IContextHandle descriptorConnectionHandle = descriptor.getConnectionHandle();
					IComponentHandle descriptorComponent = descriptor.getComponent();
					for (ILoadLocation location : locations) {
						if (location.getConnection().teamRepository().getId().equals(descriptorId) &&
								location.getConnection().getContextHandle().equals(descriptorConnectionHandle) &&
								location.getComponent().equals(descriptorComponent)) {
							//This is a collision with itself
							status = FileSystemStatusUtil.getStatusFor(nestedShare ? IStatus.ERROR : IStatus.WARNING, NLS.bind(Messages.Collision_2, name), null);
							break;
						}
					}
					if (status == null){
						status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.Collision_3, name), null);
					}
				} else {
					status = FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.Collision_1, name), null);
				}
			} else if (locations.size() > 1) {
				String firstComponent = locations.get(0).getComponent().getName();
				String secondComponent = locations.get(1).getComponent().getName();
				status = FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.Collision_4, name, firstComponent, secondComponent), null);
			} else {
				// A single location with no existing content is a warning carrying just the name.
				status = FileSystemStatusUtil.getStatusFor(IStatus.WARNING, name, null);
			}
		}
		return status;
	}

	@Override
	public ILoadLocation getLoadLocation() {
		synchronized (lock) {
			return loadLocation;
		}
	}

	@Override
	public Collection<ILoadLocation> getLocations() {
		synchronized (lock) {
			return locations;
		}
	}

	@Override
	public void setLoadLocation(ILoadLocation location) {
		synchronized (lock) {
			loadLocation = location;
		}
		
	}

	@Override
	public boolean collidedWithExistingContent() {
		return alreadyExists;
	}

}
