// Stand-in for the source-control common library: web addresses and labels of change sets.
package com.ibm.team.scm.common.links;

import java.net.URI;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public final class ChangeSetLocationFactory {
	private ChangeSetLocationFactory() {
	}

	/**
	 * @param workspace the workspace to show the change set in, or null
	 * @param path the page of the web client below the repository, or null for the resource page
	 */
	public static URI createChangeSetWebURL(IChangeSetHandle changeSet, IWorkspaceHandle workspace, String repositoryURI, String path) throws TeamRepositoryException {
		String root = repositoryURI.endsWith("/") ? repositoryURI : repositoryURI + '/'; //$NON-NLS-1$
		String query = workspace == null ? "" : "?workspace=" + workspace.getItemId().getUuidValue(); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			return new URI(root + (path == null ? "resource/" + changeSet.getItemType().getName() + '/' : path) + changeSet.getItemId().getUuidValue() + query); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (java.net.URISyntaxException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/** @return the text with each line delimiter replaced */
	public static String replaceLineEnding(String text, String replacement) {
		return text.replaceAll("\r\n|\r|\n", replacement); //$NON-NLS-1$
	}

	/** @return the change set's comment on one line */
	public static String getFullContextLabel(IChangeSet changeSet) {
		return replaceLineEnding(changeSet.getComment() == null ? "" : changeSet.getComment().trim(), " "); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
