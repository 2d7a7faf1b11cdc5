// Stand-in for the source-control common library: one page of a workspace's accept queue.
package com.ibm.team.scm.common;

import java.util.List;

public interface IChangeSetSourcesPage {
	List<IChangeSetSource> getChangeSetSources();

	/** @return the page this one is */
	IPageDescriptor getPageDescriptor();
}
