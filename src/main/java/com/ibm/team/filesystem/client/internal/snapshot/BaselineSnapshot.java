/*
 * Presents a single baseline as a snapshot. The private constructor wraps a baseline connection
 * obtained in create, and every query is answered from that connection. Only the baseline's own
 * component has real content: getNamespaceFor returns an empty namespace for any other component,
 * and getContexts lists one context. As a result, the inherited resolve gives items of other
 * components an empty path.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.filesystem.client.internal.namespace.BaselineNamespace;
import com.ibm.team.filesystem.client.internal.namespace.EmptyNamespace;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.impl.BaselineContext;
import com.ibm.team.filesystem.client.internal.namespace.impl.ContextNameUtil;
import com.ibm.team.filesystem.client.util.ConnectionUtil;
import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class BaselineSnapshot extends ContextSnapshot{

	/**
	 * Set once at construction; it supplies the repository, the name, the context handle, the
	 * component and the baseline.
	 */
	private IBaselineConnection connection;

	private BaselineSnapshot(IBaselineConnection connection) {
		this.connection= connection;
	}

	@Override
	public ITeamRepository getRepository() {
		return connection.teamRepository();
	}

	@Override
	public String getName() {
		return ContextNameUtil.getContextName(connection);
	}

	@Override
	public IContextHandle getContextHandle() {
		return connection.getContextHandle();
	}

	@Override
	public ItemNamespace getNamespaceFor(ItemId<IComponent> component, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// The connection's component is converted to an item id so it can be compared with the
		// requested id.
		if (component.equals(ItemUtil.getComponent(connection.getComponent()))) {
			return BaselineNamespace.create(connection.teamRepository(), connection.getBaseline());
		}
		return EmptyNamespace.create(connection.teamRepository(), component);
	}

	@Override
	public Map<ItemId<IComponent>, IItemContext> getContexts(IProgressMonitor monitor) throws TeamRepositoryException {
		// A new BaselineContext is built on every call, so the inherited getContextFor and resolve
		// each work on their own instance.
		return Collections.singletonMap(ConnectionUtil.getComponent(connection), (IItemContext)new BaselineContext(connection));
	}

	@Override
	public Set<ItemNamespace> getNamespaces(IProgressMonitor monitor) throws TeamRepositoryException {
		return Collections.singleton((ItemNamespace) BaselineNamespace.create(connection));
	}

	public static ISnapshot create(ItemLocator<IBaseline> id, IProgressMonitor monitor) throws TeamRepositoryException {
		// All of the monitor goes to fetching the connection. If the locator's handle is not a
		// baseline handle, the cast throws ClassCastException.
		SubMonitor progress= SubMonitor.convert(monitor, 100);
		IWorkspaceManager mgr= SCMPlatform.getWorkspaceManager(id.getRepository());
		return new BaselineSnapshot(mgr.getBaselineConnection((IBaselineHandle) id.toHandle(), progress.newChild(100)));
	}
}
