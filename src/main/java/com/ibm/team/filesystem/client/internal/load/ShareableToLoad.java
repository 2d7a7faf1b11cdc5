package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.filesystem.client.operations.IShareableToLoad;

/**
 * This class represents items that we are thinking about loading.
 */
public class ShareableToLoad implements IShareableToLoad {
	/**
	 * Items considered for loading; willLoad starts false and must be set explicitly.
	 */
	private final IShareable shareable;
	private final ILoadLocation loadLocation;
	private boolean willLoadShareable;
	private final String shareableLocalPath;
	
	/**
	 * Create a new ShareableToLoad
	 * @param shareable The shareable which will be loaded to location
	 * @param loadLocation The target location where the shareable will be loaded
	 */
	public ShareableToLoad(IShareable shareable, ILoadLocation loadLocation) {
		this.shareable = shareable;
		this.loadLocation = loadLocation;
		this.willLoadShareable = false;
		// The local path is captured as a string once, so later changes to the shareable's path
		// are not seen; a null shareable fails here.
		this.shareableLocalPath = getShareable().getLocalPath().toString();
	}
	
	/* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.operations.IShareableToLoad#getLoadLocation()
     */
	public ILoadLocation getLoadLocation() {
		return this.loadLocation;
	}

	/* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.operations.IShareableToLoad#getShareable()
     */
	public IShareable getShareable() {
		return shareable;
	}

	/* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.operations.IShareableToLoad#setWillLoad(boolean)
     */
	public void setWillLoad(boolean willLoad) {
		this.willLoadShareable = willLoad;
	}

	/* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.operations.IShareableToLoad#willLoad()
     */
	public boolean willLoad() {
		return willLoadShareable;
	}

	/* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.operations.IShareableToLoad#getShareableLocalPath()
     */
	public String getShareableLocalPath() {
		return this.shareableLocalPath;
	}
}
