// Stand-in for the source-control client library: thrown when a deliver needs the source's history reordered first.
package com.ibm.team.scm.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;

public class DeliveryRequiresHistoryReorderingException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	private final transient IComponentHandle component;

	public DeliveryRequiresHistoryReorderingException(String message, IComponentHandle component) {
		super(message);
		this.component = component;
	}

	/** @return the component whose history needs reordering */
	public IComponentHandle getComponent() {
		return component;
	}
}
