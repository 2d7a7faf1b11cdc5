// Stand-in for the source-control client library: names a configuration: a component of a workspace or baseline of a repository.
package com.ibm.team.scm.client.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

public interface IConfigurationDescriptor {
	UUID getRepositoryId();

	IContextHandle getConnectionHandle();

	IComponentHandle getComponentHandle();
}
