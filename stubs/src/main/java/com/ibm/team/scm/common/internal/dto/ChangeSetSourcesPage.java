// Stand-in for the source-control common library: one page of a workspace's accept queue.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IChangeSetSourcesPage;
import com.ibm.team.scm.common.IPageDescriptor;

public record ChangeSetSourcesPage(List<IChangeSetSource> getChangeSetSources, IPageDescriptor getPageDescriptor) implements IChangeSetSourcesPage {
}
