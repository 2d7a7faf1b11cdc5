/*
 * Holds the result of an ignore lookup: the shareable, the rules that matched it, and the ancestor
 * folder those rules came from, if any. A null ancestor means the rules matched at the shareable's
 * own path.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.IShareable;

import java.util.List;

public class IgnoreReason implements IIgnoreManager.IIgnoreReason {
	final IShareable shareable;
	final List<IIgnoreProvider.IIgnoreRule> ignoredBy;
	final IShareable inheritsFrom;

	public IgnoreReason(final IShareable shareable, final List<IIgnoreProvider.IIgnoreRule> ignoredBy, final IShareable inheritsFrom) {
		this.shareable = shareable;
		this.ignoredBy = ignoredBy;
		this.inheritsFrom = inheritsFrom;
	}

	@Override
    public List getRules() {
		return ignoredBy;
	}

	@Override
	public boolean inherited() {
		if (inheritsFrom != null) {
			return true;
		}
		return false;
	}

	@Override
	public IShareable inheritsFrom() {
		if (inherited()) {
			return inheritsFrom;
		}
		return null;
	}

	@Override
	public String toString() {
		// With no ancestor this renders as "Ignore reason: (!inherited) " followed by the rule
		// list's toString.
		return new StringBuilder("Ignore reason: (") //$NON-NLS-1$
			.append(inherited() ? new StringBuilder("inherited from ").append(inheritsFrom).toString() : "!inherited") //$NON-NLS-1$ //$NON-NLS-2$
			.append(") ").append(ignoredBy.toString()) //$NON-NLS-1$
			.toString();
	}
}
