// Stand-in for the source-control common library: texts kept with the links of change sets.
package com.ibm.team.scm.common.links;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IWorkspace;

public final class ChangeSetLinks {
	private ChangeSetLinks() {
	}

	/** @return the repository a link target lives in, as the link's extra information */
	public static String serializeExtraInfo(String repositoryURI, UUID repositoryId) {
		return repositoryId.getUuidValue() + ' ' + repositoryURI;
	}

	/** @return the item's name or comment as XML text */
	public static String describe(IItem item) {
		String text;
		if (item instanceof IChangeSet) {
			text = ((IChangeSet) item).getComment();
		} else if (item instanceof IWorkspace) {
			text = ((IWorkspace) item).getName();
		} else if (item instanceof IComponent) {
			text = ((IComponent) item).getName();
		} else if (item instanceof IBaseline) {
			text = ((IBaseline) item).getName();
		} else if (item instanceof IBaselineSet) {
			text = ((IBaselineSet) item).getName();
		} else if (item instanceof IVersionable) {
			text = ((IVersionable) item).getName();
		} else {
			text = item.getItemType().getName() + ' ' + item.getItemId().getUuidValue();
		}
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}
}
