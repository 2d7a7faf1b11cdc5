/*
 * Resolves item ids across a snapshot by grouping them by component and handing each group to the
 * per-component item context that a subclass supplies through getContexts. Both resolve and
 * getContextFor start from that map, so it decides which components the snapshot can answer for.
 * Other components get an empty path or an empty namespace context, and change listeners and
 * refresh do nothing here.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.filesystem.client.internal.namespace.EmptyNamespace;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public abstract class AbstractSnapshot implements ISnapshot {

	@Override
	public Map<SiloedItemId<IVersionable>, VersionablePath> resolve(Collection<SiloedItemId<IVersionable>> unresolved,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// 20 of the 100 units go to fetching the contexts; the remaining work is then rescaled to
		// one unit per requested item.
		SubMonitor progress= SubMonitor.convert(monitor, 100);

		Map<SiloedItemId<IVersionable>, VersionablePath> result= new HashMap<SiloedItemId<IVersionable>, VersionablePath>();

		// get contexts that apply to this snapshot
		Map<ItemId<IComponent>, IItemContext> contexts= getContexts(progress.newChild(20));
		Map<ItemId<IComponent>, List<ItemId<IVersionable>>> itemsByComponent=
				new HashMap<ItemId<IComponent>, List<ItemId<IVersionable>>>();

		progress.setWorkRemaining(unresolved.size());
		for (SiloedItemId<IVersionable> next : unresolved) {
			ItemId<IComponent> component= next.getComponent();
			// An item whose component has no context is not sent anywhere. It is answered at once
			// with an empty-segment path and ticked off the monitor.
			if (contexts.containsKey(component)) {
				CollectionUtil.addToMapOfLists(itemsByComponent, component, next.getItemId());
			} else {
				progress.worked(1);
				result.put(next, VersionablePath.create(Collections.emptyList(), next, false, false));
			}
		}

		// Looping over the contexts means each one is called only once, with all of its items
		// together; a component with no requested items is skipped.
		for (ItemId<IComponent> nextComponent : contexts.keySet()) {
			IItemContext nextContext= contexts.get(nextComponent);
			List<ItemId<IVersionable>> versionables= itemsByComponent.get(nextComponent);
			if (versionables == null) {
				continue;
			}

			// The returned keys carry no component, so the loop below attaches it again. An item
			// that the context leaves out of its map is also missing from the result.
			Map<ItemId<IVersionable>, VersionablePath> paths= nextContext.resolve(versionables, progress.newChild(versionables.size()));

			for (Map.Entry<ItemId<IVersionable>, VersionablePath> nextEntry : paths.entrySet()) {
				result.put(SiloedItemId.create(nextEntry.getKey(), nextComponent), nextEntry.getValue());
			}
		}


		return result;
	}

	@Override
	public void addChangeListener(IChangeListener changeListener) {
		// do nothing
	}

	@Override
	public void removeChangeListener(IChangeListener changeListener) {
		// do nothing
	}

	@Override
	public void refresh(IProgressMonitor monitor) throws TeamRepositoryException {
		// do nothing
	}

	@Override
	public IItemContext getContextFor(ItemId<IComponent> componentId, IProgressMonitor monitor) throws TeamRepositoryException {
		Map<ItemId<IComponent>, IItemContext> contexts= getContexts(monitor);
		if (contexts.containsKey(componentId)) {
			return contexts.get(componentId);
		}

		// A component outside the snapshot gets an empty namespace's context rather than null.
		return EmptyNamespace.create(this.getRepository(), componentId).getContext(null);
	}

}
