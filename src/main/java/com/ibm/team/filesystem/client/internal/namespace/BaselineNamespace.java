/*
 * Namespace that names one baseline by its repository and baseline UUID. Instances come only from
 * the static create methods, which wrap each new object in commonNamespace and cast the result.
 * equals and hashCode use both fields, so namespaces with the same pair compare equal. Each call
 * to getConnection asks SCMPlatform's workspace manager for the baseline connection.
 * fetchComponentId, getBaselineConnection and createContext all go through getConnection.
 */
package com.ibm.team.filesystem.client.internal.namespace;

import com.ibm.team.filesystem.client.internal.namespace.impl.BaselineContext;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public final class BaselineNamespace extends ItemNamespace {

    /**
     * Set only by the constructor and never reassigned in this class.
     */
    private ITeamRepository repository;
    private UUID baselineId;

    /**
     * Private, so callers must use a create method.
     */
    private BaselineNamespace(ITeamRepository repo, UUID baseline) {
        this.repository = repo;
        this.baselineId = baseline;
    }
    
    
    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.namespace.ItemNamespace#hashCode()
     */
    @Override
    public int hashCode() {
        // Each field feeds a 31-multiplier hash, and a null field contributes 0. With both fields
        // null the result is 31 * (31 * 1 + 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((baselineId == null) ? 0 : baselineId.hashCode());
        result = prime * result + ((repository == null) ? 0 : repository.hashCode());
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
        // An exact class match is required, so a subclass instance never equals a
        // BaselineNamespace.
        if (getClass() != obj.getClass()) {
            return false;
        }
        BaselineNamespace other = (BaselineNamespace) obj;
        // A null field equals only a null field on the other object, which matches the way
        // hashCode treats null.
        if (baselineId == null) {
            if (other.baselineId != null) {
                return false;
            }
        } else if (!baselineId.equals(other.baselineId)) {
            return false;
        }
        if (repository == null) {
            if (other.repository != null) {
                return false;
            }
        } else if (!repository.equals(other.repository)) {
            return false;
        }
        return true;
    }

    public ItemId<IBaseline> getBaselineId() {
        // A fresh ItemId is built from the stored UUID on each call; it is not cached.
        return new ItemId<IBaseline>(IBaseline.ITEM_TYPE, baselineId);
    }
    
    
    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.namespace.ItemNamespace#getContextHandle()
     */
    @Override
    public IContextHandle getContextHandle() {
        // The baseline's own item handle serves as the context handle, built from the UUID with no
        // state.
        return (IContextHandle) IBaseline.ITEM_TYPE.createItemHandle(baselineId, null);
    }
    @Override
    public ItemId<IComponent> fetchComponentId(IProgressMonitor monitor) throws TeamRepositoryException{
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // The whole progress budget goes to looking up the connection, and the component comes
        // from that connection.
        IBaselineConnection baselineConnection = (IBaselineConnection) getConnection(progress.newChild(100));
        return new ItemId<IComponent>(baselineConnection.getComponent());
    }

    
    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.namespace.ItemNamespace#getConnection()
     */
    @Override
    public IConnection getConnection(IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // There is no caching in this class: every call looks the connection up again through the
        // workspace manager.
        return SCMPlatform.getWorkspaceManager(getRepository()).getBaselineConnection((IBaselineHandle) getBaselineId().toHandle(), progress);
    }
    
    public IBaselineConnection getBaselineConnection(IProgressMonitor monitor) throws TeamRepositoryException {
        return (IBaselineConnection) getConnection(monitor);
    }


    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.namespace.ItemNamespace#createContext()
     */
    @Override
    public IItemContext createContext(IProgressMonitor monitor) throws TeamRepositoryException {
        // The monitor is passed straight through, and a new BaselineContext wraps the connection
        // on each call.
        IBaselineConnection baselineConnection = (IBaselineConnection) getConnection(monitor);
        return new BaselineContext(baselineConnection);
    }


    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.namespace.ItemNamespace#hasConnection()
     */
    @Override
    public boolean hasConnection() {
        // A baseline namespace always reports a connection and a versionable tree. It handles
        // versionables only, not auditables or simple items.
        return true;
    }


    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.namespace.ItemNamespace#hasVersionableTree()
     */
    @Override
    public boolean hasVersionableTree() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.namespace.ItemNamespace#getRepository()
     */
    @Override
    public ITeamRepository getRepository() {
        return repository;
    }


    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.namespace.ItemNamespace#handlesAuditables()
     */
    @Override
    public boolean handlesAuditables() {
        return false;
    }


    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.namespace.ItemNamespace#handlesSimpleItems()
     */
    @Override
    public boolean handlesSimpleItems() {
        return false;
    }


    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.namespace.ItemNamespace#handlesVersionables()
     */
    @Override
    public boolean handlesVersionables() {
        return true;
    }

    /**
     * This overload does no null check, unlike the others. Null fields are accepted by hashCode
     * and equals.
     */
    static public BaselineNamespace create(ITeamRepository repo, UUID baselineId){
        return (BaselineNamespace) commonNamespace(new BaselineNamespace(repo, baselineId));
    }

    static public BaselineNamespace create(ITeamRepository repo, ItemId<IBaseline> baseline) {
        // The explicit check fails before any field of a null argument is read.
        if (repo == null || baseline == null)
            throw new NullPointerException();
        return (BaselineNamespace) commonNamespace(new BaselineNamespace(repo, baseline.getItemUUID()));
    }
    
    static public BaselineNamespace create(ITeamRepository repo, IBaselineHandle baseline) {
        if (repo == null || baseline == null)
            throw new NullPointerException();
        return (BaselineNamespace) commonNamespace(new BaselineNamespace(repo, baseline.getItemId()));
    }

    static public BaselineNamespace create(IBaselineConnection baseline) {
        if (baseline == null)
            throw new NullPointerException();
        // This delegates to the ItemId overload, which already applies commonNamespace, and then
        // passes that result through commonNamespace a second time.
        return (BaselineNamespace) commonNamespace(create(baseline.teamRepository(), new ItemId<IBaseline>(baseline.getBaseline())));
    }
}
