// Stand-in for the source-control common library: a workspace or stream a workspace accepts from or delivers to.
package com.ibm.team.scm.common;

import java.util.List;

import com.ibm.team.repository.common.UUID;

public interface IFlowEntry {
	IFlowNodeHandle getFlowNode();

	/** @return the repository of the flow node, or null when it is in the same repository */
	String getRemoteRepositoryURI();

	/** @return the id of the flow node's repository, or null when it is in the same repository */
	UUID getRemoteRepositoryIdentifier();

	/** @return the description, or null */
	String getDescription();

	/** @return the components that flow; empty for all */
	List<IComponentHandle> getComponentScopes();
}
