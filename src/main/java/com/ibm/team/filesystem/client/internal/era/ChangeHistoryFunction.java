/*
 * Abstract base for remote functions bound to one IChangeHistory, giving them value equality so
 * that equal calls can be recognised as the same computation. Subclasses supply the computation.
 * The base keeps the history in a public field and derives hashCode and equals from its era
 * identifier, team repository and connection context handle.
 */
package com.ibm.team.filesystem.client.internal.era;

import com.ibm.team.repository.rcp.common.IRemoteFunction;
import com.ibm.team.scm.client.IChangeHistory;

/**
 * A remote function that is invoked as part of a <code>Change History</code>.
 * <p>
 * Two functions are equal when they refer to the same era, repository and connection context.
 */
public abstract class ChangeHistoryFunction<T> implements IRemoteFunction<T> {

    public IChangeHistory changeHistory;

    /**
     * Constructs an instance.
     */
    public ChangeHistoryFunction(IChangeHistory changeHistory) {
        this.changeHistory = changeHistory;
    }

    protected IChangeHistory getChangeHistory() {
        return changeHistory;
    }
    
    @SuppressWarnings("nls")
    @Override
    public int hashCode() {
    	// Combines the three keys with the usual multiply-by-31 scheme. The era identifier, the
    	// team repository and the connection's context handle must all be non-null, or a
    	// NullPointerException results.
    	final int prime = 31;
    	int result = 1;
    	result = prime * result
    			+ changeHistory.getEraIdentifier().hashCode();
    	result = prime
    			* result
    			+ changeHistory.teamRepository().hashCode();
    	result = prime
    			* result
    			+ changeHistory.getConnection().getContextHandle().hashCode();
    	return result;
    }

    @SuppressWarnings("nls")
	@Override
    public boolean equals(Object obj) {
    	if (this == obj)
    		return true;
    	if (obj == null)
    		return false;
    	// Requires an exact class match, so two different subclasses over the same history are
    	// never equal.
    	if (getClass() != obj.getClass())
    		return false;
    	ChangeHistoryFunction other = (ChangeHistoryFunction) obj;
    	if (!changeHistory.getEraIdentifier().equals(other.changeHistory.getEraIdentifier()))
    		return false;
    	if (!changeHistory.teamRepository().getId().equals(
						other.changeHistory.teamRepository().getId()))
			return false;
		if (!changeHistory.getConnection().getContextHandle().getItemId()
				.equals(
						other.changeHistory.getConnection()
								.getContextHandle().getItemId()))
			return false;
    	return true;
    }


}
