package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;

import org.eclipse.core.runtime.IPath;

/**
 * A helper structure to store information about shares
 * whose configuration state is set once the load has
 * downloaded its contents.
 */
class DeferredShareInformation {
	/**
	 * LoadMutator.ending reads the handle, component and root item directly. The path is stored
	 * but not read by the code shown.
	 */
	protected IPath path;
	
	protected IContextHandle connectionHandle;
	
	protected IComponentHandle component;
	
	protected IFolderHandle shareRootItem;
	
	/**
	 * Constructor
	 * @param path referencing the shareable path
	 * @param connectionHandle of the connection from which the remote content is being retrieved
	 * @param component the component of the share
	 * @param shareRootItem referencing the root folder item of the share
	 */
	public DeferredShareInformation(IPath path, IContextHandle connectionHandle, IComponentHandle component, IFolderHandle shareRootItem) {
		this.path = path;
		this.connectionHandle = connectionHandle;
		this.component = component;
		this.shareRootItem = shareRootItem;
	}		
}
