// Stand-in for the source-control client library: names a workspace or baseline connection by repository and context.
package com.ibm.team.scm.client.internal;

import java.util.Objects;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IContextHandle;

public class ConnectionDescriptor {
	public final UUID id;
	public final String uri;
	public final IContextHandle connectionHandle;

	public ConnectionDescriptor(UUID repositoryId, String repositoryUri, IContextHandle connectionHandle) {
		this.id = repositoryId;
		this.uri = repositoryUri;
		this.connectionHandle = connectionHandle;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, connectionHandle == null ? null : connectionHandle.getItemId());
	}

	/** Equal when of the same class and naming the same context of the same repository. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		ConnectionDescriptor other = (ConnectionDescriptor) obj;
		return Objects.equals(id, other.id) && (connectionHandle == null ? other.connectionHandle == null : connectionHandle.sameItemId(other.connectionHandle));
	}
}
