// Stand-in for the source-control common library: a progress monitor handed to service calls.
package com.ibm.team.scm.common;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IRepositoryProgressMonitor {
	ItemFactory ITEM_FACTORY = new ItemFactory();

	final class ItemFactory {
		ItemFactory() {
		}

		/** @param monitor the monitor to report to, or null */
		public IRepositoryProgressMonitor createItem(IProgressMonitor monitor) {
			return () -> monitor;
		}
	}

	/** @return the monitor to report to, or null */
	IProgressMonitor getProgressMonitor();
}
