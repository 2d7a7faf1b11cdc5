/*
 * Declares read access to a configuration's versionable tree: its owning item context, its root
 * folder id, an item's name, a folder's children keyed by name, and the underlying IConfiguration.
 * The lookups take a progress monitor and may throw TeamRepositoryException.
 */
package com.ibm.team.filesystem.client.internal.namespace;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IConfigurationWrapper {
    
    IItemContext getContext();
    
    ItemId<IFolder> getRoot(IProgressMonitor monitor) throws TeamRepositoryException;
    
    String getNameOf(ItemId item, IProgressMonitor monitor) throws TeamRepositoryException;
    
    Map<String, ItemId<IVersionable>> fetchChildren(ItemId<IFolder> folderId, IProgressMonitor monitor) throws TeamRepositoryException;
    
    IConfiguration getConfiguration();
    
}
