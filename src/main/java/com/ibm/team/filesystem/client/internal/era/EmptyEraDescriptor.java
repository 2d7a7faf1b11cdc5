/*
 * Describes an era that has no content for a given repository and component. Every query answers
 * with an empty collection, null, false-free emptiness (isEmpty is true) or a null root, so
 * callers can treat a missing era like any other era without special cases. Only the repository
 * and component are kept, and they alone decide equality and hashing. Root lookups split two ways:
 * getRoot gives null directly, while getRootComputer hands back the shared NullRootComputer, whose
 * result is the null folder item rather than a null reference.
 */
package com.ibm.team.filesystem.client.internal.era;

import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IRemoteFunction;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class EmptyEraDescriptor extends EraDescriptor {

    private ItemId<IComponent> component;
    private ITeamRepository repository;
    
    /**
     * Both arguments are stored as given, and null is accepted; hashCode and equals treat a null
     * field as a distinct value.
     */
    public EmptyEraDescriptor(ITeamRepository repository, ItemId<IComponent> component) {
        this.repository = repository;
        this.component = component;
    }

    @Override
    public ItemId<IFolder> getRoot(IProgressMonitor monitor) throws TeamRepositoryException {
        return null;
    }

    @Override
    protected IRemoteFunction<ItemId<IFolder>> getRootComputer() {
        // Unlike getRoot, this path yields the null folder ItemId from the shared NullRootComputer
        // instead of a null reference.
        return NullRootComputer.getInstance();
    }

    @Override
    protected List<EraDescriptor> doGetPreviousEras(int entryCount, IProgressMonitor monitor) {
        // Answers with a one-element list holding this descriptor, whatever entryCount asks for,
        // so the chain of earlier eras ends here.
        return Collections.singletonList((EraDescriptor)this);
    }

    @Override
    public int hashCode() {
        // Mixes the component hash, then the repository hash, with the usual 31 multiplier; with a
        // null component and a repository hash h the result is 31*(31*1+0)+h = 961+h.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((component == null) ? 0 : component.hashCode());
        result = prime * result + ((repository == null) ? 0 : repository.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so an instance of a subclass never equals an
        // instance of this class.
        if (getClass() != obj.getClass())
            return false;
        EmptyEraDescriptor other = (EmptyEraDescriptor)obj;
        if (component == null) {
            if (other.component != null)
                return false;
        } else if (!component.equals(other.component))
            return false;
        if (repository == null) {
            if (other.repository != null)
                return false;
        } else if (!repository.equals(other.repository))
            return false;
        return true;
    }

    @Override
    protected Map<String, ItemId<IVersionable>> doFetchChildren(ItemId<IFolder> handle, IProgressMonitor monitor) throws TeamRepositoryException {
        return Collections.emptyMap();
    }

    @Override
    public Map<ItemId<IChangeSet>, StateId<IChangeSet>> getActiveChangeSetStates() {
        return Collections.emptyMap();
    }

    @Override
    public IChangeHistory getChangeHistory() {
        return null;
    }

    @Override
    public ItemId<IComponent> getComponent() {
        return component;
    }

    @Override
    public List<DeliveryInfo> getDeliveries(IProgressMonitor monitor) throws TeamRepositoryException {
        return Collections.emptyList();
    }

    @Override
    public EraDescriptor getPreviousEra(IProgressMonitor monitor) throws TeamRepositoryException {
        // There is no earlier era, so callers walking backwards through eras stop on the null
        // returned here.
        return null;
    }

    @Override
    public ITeamRepository getRepository() {
        return repository;
    }

    @Override
    public boolean isEmpty() {
        // Always true, which sets this descriptor apart from eras backed by a real change history.
        return true;
    }

    @Override
    public List<DeliveryInfo> findChangeSetsAffecting(ItemId<?> item, int maxResults, IProgressMonitor monitor) {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "EmptyEraDescriptor";
    }

    @Override
    protected Map<ItemId<IVersionable>, VersionablePath> doResolve(Collection<ItemId<IVersionable>> versionables, IProgressMonitor monitor) throws TeamRepositoryException {
        return Collections.emptyMap();
    }

}
