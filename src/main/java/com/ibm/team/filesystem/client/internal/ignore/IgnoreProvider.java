/*
 * Base for ignore providers: it binds a provider to one ignore manager and that manager's event
 * queue, and lets subclasses post ignore events through the queue. setIgnoreManager binds once and
 * throws if called again. createCopy finds the manager copy parameter, has the subclass build the
 * copy, then binds the copy to the new manager and its queue.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.repository.client.util.EventSource;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public abstract class IgnoreProvider implements IIgnoreProvider {
	private IIgnoreManager manager= null;
	private EventSource eventQueue = null;
	@Override
	public void setIgnoreManager(IIgnoreManager ignoreManager, EventSource eventQueue, IProgressMonitor progress) {
		// A non-null eventQueue marks the provider as already bound, so a second call throws
		// instead of moving the provider to another manager.
		if (this.eventQueue != null) {
			throw new IllegalStateException(Messages.IgnoreProvider_0);
		}
		this.manager = ignoreManager;
		this.eventQueue = eventQueue;
	}
	
	public final IIgnoreManager getIgnoreManager() {
		return manager;
	}
	
	protected void queueEvent(IIgnoreEvent event) {
		// Until setIgnoreManager or createCopy binds a queue, eventQueue is null and this call
		// throws NullPointerException.
		eventQueue.queueEvent(event);
	}
	
	/**
	 * Called when this provider is removed from the ignore provider list.  Allows the provider to clean
	 * up anything as necessary.
	 */
	@Override
	public void deallocate(IIgnoreManager ignoreManager) {
		assert ignoreManager == manager;
	}

	@Override
	public final IIgnoreProvider createCopy(final Collection<IIgnoreManager.ICopyParameter> params, final IProgressMonitor progress) {
		final SubMonitor monitor = SubMonitor.convert(progress, 2);
		IIgnoreManager.IIgnoreManagerCopyParameter icp = null;
		// Only the first IIgnoreManagerCopyParameter found in iteration order is used; any later
		// one is skipped.
		for (final Iterator<IIgnoreManager.ICopyParameter> i = params.iterator(); i.hasNext();) {
			final IIgnoreManager.ICopyParameter p = i.next();
			if (p instanceof IIgnoreManager.IIgnoreManagerCopyParameter) {
				icp = (IIgnoreManager.IIgnoreManagerCopyParameter) p;
				break;
			}
		}
		if (icp == null) {
			throw new IllegalArgumentException(NLS.bind("Parameters did not include an instance of {0}", IIgnoreManager.IIgnoreManagerCopyParameter.class.getName())); //$NON-NLS-1$
		}
		final IgnoreProvider copy = createCopyInternal(params, icp.getNewIgnoreManager(), monitor.newChild(1));
		// Assigned directly rather than through setIgnoreManager, so the copy is bound to the new
		// manager and queue without the once-only check.
		copy.manager= icp.getNewIgnoreManager();
		copy.eventQueue= icp.getEventQueue();
		return copy;
	}
	
	protected abstract IgnoreProvider createCopyInternal(Collection<IIgnoreManager.ICopyParameter> params, IIgnoreManager ignoreManager, IProgressMonitor monitor);
}
