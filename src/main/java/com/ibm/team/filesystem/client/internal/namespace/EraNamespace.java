/*
 * Represents an era as an item namespace: it wraps one EraDescriptor and answers the namespace
 * queries for the component and the repository from it. It reports no connection and no context
 * handle, but it does report a versionable tree, and it handles versionables only. createContext
 * builds an EraContext whose name comes from computeConfigurationName. That name is a fixed
 * message for an empty era and otherwise a change set description from the shared EraCache.
 * Equality and hashing depend on the era alone, so create can give ItemNamespace.commonNamespace a
 * fresh instance and use what it returns for that era.
 */
package com.ibm.team.filesystem.client.internal.namespace;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.era.EraDescriptor;
import com.ibm.team.filesystem.client.internal.namespace.impl.EraCache;
import com.ibm.team.filesystem.client.internal.namespace.impl.EraContext;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class EraNamespace extends ItemNamespace {
    
    private final EraDescriptor era;
    
    public EraNamespace(EraDescriptor era) {
        this.era = era;
    }
    
    public final EraDescriptor getEra() {
        return era;
    }
    
    @Override
    public ItemId<IComponent> fetchComponentId(IProgressMonitor monitor) throws TeamRepositoryException {
        return era.getComponent();
    }
    
    @Override
    public IConnection getConnection(IProgressMonitor monitor) throws TeamRepositoryException {
        // Returns null, which matches hasConnection() answering false for this namespace.
        return null;
    }
    
    @Override
    public IContextHandle getContextHandle() {
        return null;
    }
    
    @Override
    public IItemContext createContext(IProgressMonitor monitor) throws TeamRepositoryException {
        // All 100 units of work go to computing the name, and the EraContext constructor gets no
        // monitor.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        String configurationName = computeConfigurationName(era, progress.newChild(100));
        return new EraContext(era, configurationName);
    }

    protected final String computeConfigurationName(EraDescriptor era, IProgressMonitor monitor) throws TeamRepositoryException {
        String configurationName;
        if (era.isEmpty()) {
            // An empty era takes its name from a fixed message in Messages instead of asking the
            // cache for a description.
            configurationName = Messages.EraNamespace_0;
        } else {
            // A non-empty era is named by the description that the shared EraCache returns for it,
            // with 0 passed as the second argument.
            configurationName = EraCache.getDefault().fetchChangeSetDescription(era, 0, monitor);
        }
        return configurationName;
    }
    
    @Override
    public ITeamRepository getRepository() {
        return era.getRepository();
    }
    
    @Override
    public boolean hasConnection() {
        return false;
    }

    @Override
    public boolean hasVersionableTree() {
        // an era is configuration so it has a tree
        return true;
    }

    @Override
    public boolean handlesAuditables() {
        // Because this returns false, an ItemLocator built in this namespace with an auditable
        // item type throws IllegalArgumentException.
        return false;
    }

    @Override
    public boolean handlesSimpleItems() {
        // For the same reason, simple item types are rejected by the ItemLocator constructor here.
        return false;
    }

    @Override
    public boolean handlesVersionables() {
        // Because this returns true, the ItemLocator check on unmanaged item types passes for an
        // era namespace.
        return true;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash depends on the era alone, as 31 * 1 plus the era's hash, and a null era
        // contributes 0.
        result = prime * result + ((era == null) ? 0 : era.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing classes means that an instance of a subclass never equals an EraNamespace,
        // even when both hold the same era.
        if (getClass() != obj.getClass())
            return false;
        EraNamespace other = (EraNamespace) obj;
        if (era == null) {
            if (other.era != null)
                return false;
        } else if (!era.equals(other.era))
            return false;
        return true;
    }

    /**
     * Create a {@link ItemNamespace} for an {@link EraDescriptor}
     * 
     * @param era
     * @return the shared namespace instance for the era in question
     */
    public static EraNamespace create(EraDescriptor era) {
        // create rejects a null era at once, although the constructor itself accepts one.
        if (era == null)
            throw new NullPointerException();
        // The value returned by commonNamespace is cast to EraNamespace, so it must be of this
        // class for an equal era.
        return (EraNamespace)ItemNamespace.commonNamespace(new EraNamespace(era));
    }
    /**
     * Create a empty namespace for a repository and a component.
     * 
     * @param repo repository where the empty state lives
     * @param component component of the empty era
     * @return the namespace
     */
    public static EraNamespace createEmptyNamespace(ITeamRepository repo, ItemId<IComponent> component) {
        // Empty eras also go through create, so they get the common instance, and their context
        // name comes from the empty branch of computeConfigurationName.
        return create(EraDescriptor.createEmptyEra(repo, component));
    }
}
