/*
 * Declares an operation that collects what to verify through the addToVerify overloads. The target
 * can be a whole workspace connection, one component, or one or more shares on a connection. A
 * separate flag chooses whether to verify against the cache.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;

/**
 * An interface for verifying if shares are in sync.
 */
public interface IVerifyInSyncOperation extends IFileSystemOperation {

	public void addToVerify(IWorkspaceConnection workspaceConnection);
	public void addToVerify(IConnection connection, IComponentHandle component);
	public void addToVerify(IConnection connection, Collection<IShare> repos);
	public void addToVerify(IConnection connection, IShare share);

	public void setVerifyAgainstCache(boolean verifyOnLocal);
}
