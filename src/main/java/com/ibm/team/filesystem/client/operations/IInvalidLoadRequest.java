package com.ibm.team.filesystem.client.operations;

import org.eclipse.core.runtime.IStatus;

/**
 * Invalid load requests.
 */
public interface IInvalidLoadRequest {
	/**
	 * Reason the request is invalid.
	 */
	public enum InvalidLoadRequestReason {
		/**
		 * Each invalid request carries exactly one of these reasons, alongside a status with the
		 * details.
		 */
		InvalidProjectName, NonExistantItem, UnsupportedRequest, InvalidSandbox, InvalidRequest
	}

	/**
	 * Get the invalid request
	 */
	public ILoadRequest getInvalidRequest();
	
	/**
	 * Gets the reason the load request is invalid.
	 * @return a reason
	 */
	public InvalidLoadRequestReason getReason();
	
	/**
	 * Changes that were detected in this sandbox.
	 * @return a status with as many IShareChange-s as required
	 */
	public IStatus getStatus();
}
