package com.ibm.team.filesystem.client.internal.queries;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An abstract query that implements the getPage method to return a QueryPage
 * object wrapping the current object.  This saves some code writing in
 * subclasses.
 */
public abstract class AbstractQuery implements IQuery {

	public abstract List compute(IProgressMonitor mon) throws TeamRepositoryException;

	/**
	 * Every subclass pages through its results by wrapping itself in a QueryPage.
	 */
	public IQuery getPage(int start, int length) {
		return new QueryPage(this, start, length);
	}

}
