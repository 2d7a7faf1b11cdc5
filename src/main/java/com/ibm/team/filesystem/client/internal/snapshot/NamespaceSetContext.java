/*
 * Presents a fixed set of item namespaces, each covering one component, as a single snapshot. The
 * create methods fetch the context of a lone namespace up front so that getName can fall back on
 * it. The component lookup, context map and refresh instead walk the set on every call, fetching
 * from each namespace as they go and splitting the caller's progress monitor evenly across the
 * namespaces.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.namespace.EmptyNamespace;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class NamespaceSetContext extends AbstractSnapshot {

	/**
	 * Held as given, not copied; getNamespaces returns this same set.
	 */
	private Set<ItemNamespace> namespaces;
	private ITeamRepository repo;
	/**
	 * Non-null only when exactly one namespace was supplied; stays null for zero or several.
	 */
	private IItemContext onlyContext;
	private String name;
	
	/**
	 * The fields are assigned before the check, but a null repo still aborts construction with
	 * IllegalArgumentException.
	 */
	private NamespaceSetContext(ITeamRepository repo, Set<ItemNamespace> namespaces, String name, IItemContext onlyContext) {
		this.namespaces = namespaces;
		this.onlyContext = onlyContext;
		this.repo = repo;
		this.name = name;
		
		if (repo == null) {
			throw new IllegalArgumentException();
		}
	}
	
	public static NamespaceSetContext create(ITeamRepository repo, Set<ItemNamespace> namespace, IProgressMonitor monitor) throws TeamRepositoryException {
		IItemContext context = null;
		// With two namespaces no context is fetched, and getName falls back to the generic
		// message; with one, a failing fetch throws and no object is created.
		if (namespace.size() == 1) {
			context = namespace.iterator().next().getContext(monitor);
		}
		
		return new NamespaceSetContext(repo, namespace, null, context);
	}
	
	public static NamespaceSetContext create(ITeamRepository repo, Set<ItemNamespace> namespace, String name, IProgressMonitor monitor) throws TeamRepositoryException {
		IItemContext context = null;
		if (namespace.size() == 1) {
			context = namespace.iterator().next().getContext(monitor);
		}
		
		return new NamespaceSetContext(repo, namespace, name, context);
	}
	
	public IItemContext getOnlyContext() {
		return onlyContext;
	}
	
	/**
	 * Scans in set iteration order, fetching each namespace's component id until one equals the
	 * requested id; with no match it returns an empty namespace for that component rather than
	 * null.
	 */
	@Override
	public ItemNamespace getNamespaceFor(ItemId<IComponent> component, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress= SubMonitor.convert(monitor, namespaces.size());
		for (ItemNamespace ns : namespaces) {
			ItemId<IComponent> nscomp = ns.fetchComponentId(progress.newChild(1));
			if (nscomp.equals(component)) {
				return ns;
			}
		}
		return EmptyNamespace.create(repo, component);
	}
	
	@Override
	public ITeamRepository getRepository() {
		return repo;
	}
	
	/**
	 * Prefers the explicit name, then the lone context's name, then the localized default message.
	 */
	@Override
	public String getName() {
		if (name != null)
			return name;
		if (onlyContext != null)
			return onlyContext.getName();
		return Messages.NamespaceSetContext_0;
	}
	

	/**
	 * Keys the map by each context's component, so if two namespaces yield the same component, the
	 * one iterated later overwrites the earlier entry.
	 */
	@Override
	public Map<ItemId<IComponent>, IItemContext> getContexts(IProgressMonitor monitor)
			throws TeamRepositoryException {
		SubMonitor progress= SubMonitor.convert(monitor, namespaces.size());
		Map<ItemId<IComponent>, IItemContext> result = NewCollection.hashMap();
		for (ItemNamespace ns : namespaces) {
			IItemContext context = ns.getContext(progress.newChild(1));
			result.put(context.getComponent(), context);
		}
		return result;
	}


	@Override
	public Set<ItemNamespace> getNamespaces(IProgressMonitor monitor) throws TeamRepositoryException {
		return namespaces;
	}
	
	@Override
	public void refresh(IProgressMonitor monitor) throws TeamRepositoryException {
		// Two units per namespace, one to fetch its context and one to refresh it, so three
		// namespaces give a total of six.
		SubMonitor progress= SubMonitor.convert(monitor, namespaces.size() * 2);
		for (ItemNamespace ns : namespaces) {
			ns.getContext(progress.newChild(1)).refresh(progress.newChild(1));
		}
	}
	
}
