package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;

import java.util.Collection;

/**
 * Cannot determine where a versionable should be loaded because of already loaded shares overlaping or invalid load requests
 */
public interface IInvalidLoadLocation {

	/**
	 * The actual load request that is invalid
	 */
	public ILoadRequest getLoadRequest();
	
	/**
	 * Get existing sandboxes which are overlaped by the load request
	 */
	public Collection<ISandbox> getSandboxesOverlapped();
	/**
	 * Get other load requests which are overlaped by the load request
	 */
	public Collection<ILoadRequest> getLoadRequestsOverlapped();
	/**
	 * Get existing shares which are overlaped by the load request
	 */
	public Collection<IShare> getSharesOverlapped();

	/**
	 * If the load request has already loaded a file, give the location of it
	 * @return the file's current presence
	 */
	public IShareable getPresentLoadLocation();

}
