/*
 * Describes where items come from: a repository plus, in some subclasses, a workspace or baseline
 * and a component, together with which kinds of items that origin handles. The static getNamespace
 * factories choose a subclass from the connection or handle type. Subclasses pass new instances
 * through commonNamespace so that asking for an equal namespace twice in a row returns the same
 * object. getContext builds an item context through createContext and keeps it in a shared cache.
 * Both the instance reuse and the cache depend on the value equality that each subclass defines.
 */
package com.ibm.team.filesystem.client.internal.namespace;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.collection.SoftValueMap;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * ItemNamespace instances represent an origin and a namespace for IItems or IComparableItems
 *
 */
public abstract class ItemNamespace {

	/**
	 * Only the single most recent namespace is remembered, so reuse happens only when an equal
	 * namespace is requested again before a different one; all access is guarded by
	 * lastCreatedMutex.
	 */
	private static ItemNamespace lastCreated;
	private static Object lastCreatedMutex = new Object();
	
	protected ItemNamespace() {
	}

	public abstract ITeamRepository getRepository();
	public abstract ItemId<IComponent> fetchComponentId(IProgressMonitor monitor) throws TeamRepositoryException;
	public abstract boolean hasConnection();
	public abstract IConnection getConnection(IProgressMonitor monitor) throws TeamRepositoryException;
	
	protected static ItemNamespace commonNamespace(ItemNamespace namespace) {
		synchronized(lastCreatedMutex) {
			ItemNamespace previous = lastCreated;
			// A non-equal request replaces the remembered instance, so requesting A, then B, then
			// A returns a fresh A the second time.
			if(previous == null || !namespace.equals(previous)) {
				previous = namespace;
			}
			lastCreated = previous;
			return previous;
		}
	}
	
	public abstract IContextHandle getContextHandle();
	
	/**
	 * Keyed by the namespace itself, so lookups rely on the subclass equals and hashCode, and
	 * equal namespaces share one cached context.
	 */
	private static SoftValueMap<ItemNamespace, IItemContext> contextCache = new SoftValueMap<ItemNamespace, IItemContext>();
	public final IItemContext getContext(final IProgressMonitor monitor) throws TeamRepositoryException {
		synchronized(contextCache) {
			final IItemContext result = contextCache.get(this);
			if(result != null) return result;
		}
		// Built outside the lock so that a slow build does not block other lookups; if two callers
		// miss at once, each builds a context and the later put replaces the earlier one.
		final IItemContext result = createContext(monitor);
		synchronized(contextCache) {
			contextCache.put(this, result);
		}
		return result;
	}
	protected abstract IItemContext createContext(IProgressMonitor monitor) throws TeamRepositoryException;

	public abstract boolean hasVersionableTree();
	
	public abstract boolean handlesVersionables();
	public abstract boolean handlesAuditables();
	public abstract boolean handlesSimpleItems();
	
	@Override
	public abstract int hashCode();

	@Override
	public abstract boolean equals(Object obj);
	
	public static ItemNamespace getNamespace(final ITeamRepository repository, final IContextHandle connectionHandle, final IComponentHandle component) {
		// A null or unrecognised handle falls through to the IllegalArgumentException; for
		// baselines the component argument is not used.
		if(connectionHandle instanceof IWorkspaceHandle)
			return WorkspaceNamespace.create(repository, (IWorkspaceHandle)connectionHandle, component);
		else if (connectionHandle instanceof IBaselineHandle) {
			final IBaselineHandle bh = (IBaselineHandle)connectionHandle;
			return BaselineNamespace.create(repository, bh);
		}
		else
			throw new IllegalArgumentException("Unknown connection type in IComparableItem (this method is only prepared to deal with workspace and baseline connections");	//$NON-NLS-1$
	}

	public static ItemNamespace getNamespace(final IConnection connection, final IComponentHandle component) {
		if(connection instanceof IWorkspaceConnection)
			return WorkspaceNamespace.create((IWorkspaceConnection)connection, component);
		else if (connection instanceof IBaselineConnection) {
			final IBaselineConnection bc = (IBaselineConnection)connection;
			return BaselineNamespace.create(bc);
		}
		else
			throw new IllegalArgumentException("Unknown connection type in IComparableItem (this method is only prepared to deal with workspace and baseline connections");	//$NON-NLS-1$
	}

	public boolean isEmpty() {
		return false;
	}
	
}
