// Stand-in for the source-control common library: where a workspace accepts from and delivers to.
package com.ibm.team.scm.common;

import java.util.List;

import com.ibm.team.repository.common.UUID;

public interface IFlowTable {
	/** @return a copy that may be changed and then set on the workspace */
	IFlowTable getWorkingCopy();

	List<IFlowEntry> acceptSources();

	List<IFlowEntry> deliverTargets();

	/** @return the accept entry of the node, or null */
	IFlowEntry getAcceptFlow(IFlowNodeHandle node);

	/** @return the deliver entry of the node, or null */
	IFlowEntry getDeliverFlow(IFlowNodeHandle node);

	/** Adds the accept entry of the node, replacing the one it had. */
	IFlowEntry addAcceptFlow(IFlowNodeHandle node, UUID remoteRepositoryId, String remoteRepositoryURI, List<IComponentHandle> componentScopes, String description);

	/** Adds the deliver entry of the node, replacing the one it had. */
	IFlowEntry addDeliverFlow(IFlowNodeHandle node, UUID remoteRepositoryId, String remoteRepositoryURI, List<IComponentHandle> componentScopes, String description);

	void removeAcceptFlow(IFlowNodeHandle node);

	void removeDeliverFlow(IFlowNodeHandle node);

	void setFlowEntryDescription(IFlowEntry entry, String description);

	/** @return the components flowing with the node, the same both ways; empty for all */
	List<IComponentHandle> getComponentScopes(IFlowNodeHandle node);

	void setComponentScopes(IWorkspaceHandle node, List<IComponentHandle> componentScopes);

	IFlowEntry getCurrentAcceptFlow();

	IFlowEntry getCurrentDeliverFlow();

	IFlowEntry getDefaultAcceptFlow();

	IFlowEntry getDefaultDeliverFlow();

	/** @return the flow set as current for the component, or else the current one */
	IFlowEntry getCurrentAcceptFlow(IComponentHandle component);

	/** @return the flow set as current for the component, or else the current one */
	IFlowEntry getCurrentDeliverFlow(IComponentHandle component);

	/** Makes the accept or deliver entry the current one of its direction. */
	void setCurrent(IFlowEntry entry);

	/** Makes the accept or deliver entry the current one of its direction for the component. */
	void setCurrent(IFlowEntry entry, IComponentHandle component);

	/** Makes the accept or deliver entry the default one of its direction. */
	void setDefault(IFlowEntry entry);

	void unsetCurrentAcceptFlow();

	void unsetCurrentDeliverFlow();

	void unsetDefaultAcceptFlow();

	void unsetDefaultDeliverFlow();

	void unsetCurrentAcceptFlow(IComponentHandle component);

	void unsetCurrentDeliverFlow(IComponentHandle component);
}
