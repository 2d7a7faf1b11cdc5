package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.load.LoadLocation;
import com.ibm.team.filesystem.client.internal.load.LoadRequest;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.IInvalidLoadLocation;
import com.ibm.team.filesystem.client.operations.IInvalidLoadRequest;
import com.ibm.team.filesystem.client.operations.ILoadOverlap;
import com.ibm.team.filesystem.client.operations.ILoadRequest;
import com.ibm.team.filesystem.client.operations.IMultipleSandboxLoad;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IShareableToLoad;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Interface for evaluating load requests.
 */
public interface ILoadEvaluator {

	/**
	 * Names the checks an evaluator can run; callers ask getSupportedValidations for the subset a
	 * given evaluator performs, so a value here is not a promise that every evaluator computes it.
	 */
	public static enum LoadValidations {
		/**
		 * Distinguishes removing every share from removing only some, so callers can warn
		 * differently about the two cases.
		 */
		ALL_SHARES_TO_REMOVE,
		SOME_SHARES_TO_REMOVE,
		OVERLAPS,
		COLLISIONS,
		SANDBOX,
		INVALID_REQUEST,
		/**
		 * Marks the case where every request creates a new share instead of updating an existing
		 * one.
		 */
		ALL_NEW_SHARES,
		MULTIPLE_SANDBOX,
		OUT_OF_SYNC_SHARES,
		/**
		 * Marks requests that load relative to a load root rather than an explicit location.
		 */
		USES_LOAD_ROOT;
	}
	
	/**
	 * Sets the list of load requests to be evaluated.
	 * @param sandbox
	 * @param requests
	 */
	void setRequests(ISandbox sandbox, Map<IConnection, Map<ConfigurationFacade, Set<LoadRequest>>> requests);
	
	/**
	 * Gets the list of load validations that this evaluator supports.
	 * This list may be different depending on the caller 
	 * for example background load only supports a subset of all available validations
	 * @return The Collection of supported LoadValidations
	 */
	Collection<LoadValidations> getSupportedValidations();
	
	/**
	 * Performs the evaluations the requests.
	 * @param monitor
	 * @throws FileSystemException
	 * @throws TeamRepositoryException
	 */
	void evaluateLoadRequests(IProgressMonitor monitor) throws FileSystemException,	TeamRepositoryException;

	/**
	 * Returns shares that will be removed by the list of requests.  
	 * This applies to requests where a component has been marks as excluded or is not in the respective configuration.
	 * @return
	 */
	Map<ISandbox, Set<IRemovedShare>> getSharesToBeRemoved();

	/**
	 * Returns requests that overlap--e.g. an outer request and inner request.
	 * @return
	 */
	Collection<ILoadOverlap> getLoadOverlaps();


    /**
     * Returns locations where a collision will occur and the reason for the collision; for example
     * colliding with an unshared directory in the sandbox.
     * 
     * @return The map of locations that will cause collisions and their respective collision
     */
    Map<ILocation, ICollision> getCollisions();

	/**
	 * Returns a collection of loads that are attempting to add to removed shares.
	 * @return
	 */
	Collection<IShareOutOfSync> getSharesOutOfSync();

	/**
	 * Get the non-root components that do not already have shared folders in the target sandbox.
	 * @return
	 */
	Map<ILocation, IShareableToLoad> getNewSharesToLoad();

	/**
	 * Returns load requests that are invalid such as an initial load to a nested location.
	 * @return
	 */
	Collection<IInvalidLoadRequest> getInvalidLoadRequests();

	/**
	 * Returns load requests with a configuration where the location was not valid.
	 * @return The map of validations to their respective invalid locations
	 */
	Map<ILoadRequest, IInvalidLoadLocation> getInvalidLoadLocations();

	/**
	 * Gets the list of multi-sandbox load warnings (e.g. subcomponent with two sandboxes used in two separate destinations) that need to be reported.
     * 
     * @param monitor
     * @return The of warnings where subcomponents in multi-sandbox are being loaded in multiple locations
     * @throws FileSystemException
	 */
	Collection<IMultipleSandboxLoad> getMultipleSandboxLoads(IProgressMonitor monitor)	throws FileSystemException;
	
    /**
     * Returns a collection of locations that have items that need to be loaded. The locations should be in depth-first order
     * such that parent items come before child items.
     */
    Collection<LoadLocation> getItemsToLoad();

}
