/*
 * A read-only grouping of a configuration descriptor with collections of sandboxes and shareables,
 * parallel to IMultipleSandboxLoad but typed with IConfigurationDescriptor.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;

import java.util.Collection;

public interface IMultipleSandboxShare {
	public IConfigurationDescriptor getConfiguration();
	
	public Collection<ISandbox> getSandboxes();
	
	public Collection<IShareable> getShareables();
}
