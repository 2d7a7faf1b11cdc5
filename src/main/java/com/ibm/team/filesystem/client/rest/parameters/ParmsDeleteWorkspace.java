/*
 * Names the workspace to delete and an optional peer workspace. validate hands the request name
 * and prefixes unchanged to the workspace's own validate, and to the peer's validate only when a
 * peer is given.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;

public final class ParmsDeleteWorkspace implements IValidatingParameterWrapper {

	public ParmsWorkspace workspace;
	public ParmsWorkspace peerWorkspace;

	public ParmsDeleteWorkspace() {	}
	
	public ParmsDeleteWorkspace(ParmsWorkspace workspace, ParmsWorkspace peerWorkspace) {
		this.workspace = workspace;
		this.peerWorkspace = peerWorkspace;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper#validate(java.lang.String, java.lang.Object[])
	 */
	public void validate(String requestName, Object... prefixes) {
		workspace.validate(requestName, prefixes);
		if (peerWorkspace != null) {
			peerWorkspace.validate(requestName, prefixes);
		}
	}
}
