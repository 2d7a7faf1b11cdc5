// Stand-in for the source-control common library: an entry of a flow table.
package com.ibm.team.scm.common.internal.flow;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowNodeHandle;

public class FlowEntry implements IFlowEntry {
	private final IFlowNodeHandle flowNode;
	private final UUID remoteRepositoryId;
	private final String remoteRepositoryURI;
	private List<IComponentHandle> componentScopes;
	private String description;

	public FlowEntry(IFlowNodeHandle flowNode, UUID remoteRepositoryId, String remoteRepositoryURI, List<IComponentHandle> componentScopes, String description) {
		this.flowNode = flowNode;
		this.remoteRepositoryId = remoteRepositoryId;
		this.remoteRepositoryURI = remoteRepositoryURI;
		this.componentScopes = new ArrayList<>(componentScopes);
		this.description = description;
	}

	FlowEntry copy() {
		return new FlowEntry(flowNode, remoteRepositoryId, remoteRepositoryURI, componentScopes, description);
	}

	public IFlowNodeHandle getFlowNode() {
		return flowNode;
	}

	public String getRemoteRepositoryURI() {
		return remoteRepositoryURI;
	}

	public UUID getRemoteRepositoryIdentifier() {
		return remoteRepositoryId;
	}

	public String getDescription() {
		return description;
	}

	void setDescription(String description) {
		this.description = description;
	}

	public List<IComponentHandle> getComponentScopes() {
		return componentScopes;
	}

	void setComponentScopes(List<IComponentHandle> componentScopes) {
		this.componentScopes = new ArrayList<>(componentScopes);
	}
}
