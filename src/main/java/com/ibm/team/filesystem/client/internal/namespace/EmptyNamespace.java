/*
 * Namespace for a component that has no content. Its context is an EraContext over an empty era
 * built from the repository and component. It has no connection or context handle, returns the
 * component id without a repository call, and reports isEmpty as true. Equality and hashing
 * consider only the component, not the repository.
 */
package com.ibm.team.filesystem.client.internal.namespace;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.era.EraDescriptor;
import com.ibm.team.filesystem.client.internal.namespace.impl.EraContext;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import org.eclipse.core.runtime.IProgressMonitor;

public class EmptyNamespace extends ItemNamespace {
    private ItemId<IComponent> component;
    private ITeamRepository repo;
    
    /**
     * Each call builds a new instance directly, with no commonNamespace step.
     */
    public static EmptyNamespace create(ITeamRepository repo, ItemId<IComponent> component){
        return new EmptyNamespace(repo, component);
    }
    
    public EmptyNamespace(ITeamRepository repo, ItemId<IComponent> component) {
       this.component = component;
       this.repo = repo;
    }
    
    public ItemId<IComponent> getComponent() {
        return component;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.namespace.ItemNamespace#createContext(org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    protected IItemContext createContext(IProgressMonitor monitor) throws TeamRepositoryException {
        // The monitor is unused, and each call builds a new empty era and context.
        return new EraContext(EraDescriptor.createEmptyEra(repo, component), Messages.EmptyNamespace_0);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.namespace.ItemNamespace#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the component is hashed, so a null component gives 31 * 1 + 0 = 31.
        result = prime * result + ((component == null) ? 0 : component.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.namespace.ItemNamespace#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        EmptyNamespace other = (EmptyNamespace) obj;
        // The repository is not compared, so two namespaces for the same component id in different
        // repositories are equal.
        if (component == null) {
            if (other.component != null) {
                return false;
            }
        } else if (!component.equals(other.component)) {
            return false;
        }
        return true;
    }

    @Override
    public ItemId<IComponent> fetchComponentId(IProgressMonitor monitor) throws TeamRepositoryException {
        // The stored id is returned without any fetch, and the monitor is ignored.
        return component;
    }

    @Override
    public IConnection getConnection(IProgressMonitor monitor) throws TeamRepositoryException {
        // A null connection agrees with hasConnection returning false.
        return null;
    }

    @Override
    public IContextHandle getContextHandle() {
        return null;
    }

    @Override
    public ITeamRepository getRepository() {
        return repo;
    }

    @Override
    public boolean handlesAuditables() {
        // An empty namespace claims to handle auditables, simple items and versionables alike.
        return true;
    }

    @Override
    public boolean handlesSimpleItems() {
        return true;
    }

    @Override
    public boolean handlesVersionables() {
        return true;
    }

    @Override
    public boolean hasConnection() {
        return false;
    }

    @Override
    public boolean hasVersionableTree() {
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.namespace.ItemNamespace#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return true;
    }
}
