/*
 * Declares an operation that gathers unshare requests by configuration descriptors, by components
 * on a connection, or by shares. It also takes a delete-content flag and inherits the refreshing
 * operation settings.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;

public interface IUnshareOperation extends IFileSystemOperation, IRefreshingOperation {

	public void requestUnshare(Collection<? extends IConfigurationDescriptor> descriptors);
	public void requestUnshare(IConnection connection, Collection<? extends IComponentHandle> repos);
	
	public void requestUnshareShares(Collection<IShare> shares);
	public void setDeleteContent(boolean b);
}
