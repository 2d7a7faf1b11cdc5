// Stand-in for the source-control common library: called for each link of a set of external links.
package com.ibm.team.scm.common.internal.gc;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface ExternalLinksVisitor {
	void visitLink(ExternalLink link) throws TeamRepositoryException;
}
