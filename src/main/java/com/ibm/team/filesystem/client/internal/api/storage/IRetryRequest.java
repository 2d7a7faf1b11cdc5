package com.ibm.team.filesystem.client.internal.api.storage;

import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Defines a request that may possibly be retried at a later time
 *
 */
public interface IRetryRequest {
	/**
	 * RETRY asks the caller to run the request again; SKIP gives it up.
	 */
	public enum RetryDirection { RETRY, SKIP };
	
    /**
     * Try to run again, possibly requesting input from the user
     *
     * @param handler request input from the user
     * @param monitor progress monitor
     * @return whether or not to retry
     * @throws InvocationTargetException if the request fails
     */
    public RetryDirection run(CommitDilemmaHandler handler, IProgressMonitor monitor) throws  InvocationTargetException;


}
