/*
 * Defines a read view of source-control state in one repository: namespaces and item contexts per
 * component, a display name, an optional history reference, refresh and change listeners, all on
 * top of path resolution.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ISnapshot extends IPathResolver {
    Set<ItemNamespace> getNamespaces(IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * BaselineSetSnapshot answers a component with no baseline in the set with an empty namespace
     * rather than null.
     */
    ItemNamespace getNamespaceFor(ItemId<IComponent> component, IProgressMonitor monitor) throws TeamRepositoryException;
    
    Map<ItemId<IComponent>, IItemContext> getContexts(IProgressMonitor monitor) throws TeamRepositoryException;
    
    String getName();
    
    ITeamRepository getRepository();
    
    /**
     * Returns null unless an implementation supplies a reference, so callers must allow for null;
     * the baseline set and history reference snapshots both override it.
     */
    default IHistoryReference getHistoryReference() {
        return null;
    }
    
    void refresh(IProgressMonitor monitor) throws TeamRepositoryException;
    
    void addChangeListener(IChangeListener listener);
    
    void removeChangeListener(IChangeListener listener);
    
    IItemContext getContextFor(ItemId<IComponent> component, IProgressMonitor monitor) throws TeamRepositoryException; 
}
