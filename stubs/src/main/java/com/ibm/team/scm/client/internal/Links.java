// Stand-in for the source-control server: the links of change sets, kept as link items of the repository.
package com.ibm.team.scm.client.internal;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.Link;
import com.ibm.team.links.common.Reference;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;

final class Links {
	private Links() {
	}

	/** Links the change set to each target URI, with the comment and extra info of the same index. */
	static List<ILink> create(ScmServer server, String linkType, IChangeSetHandle changeSet, List<URI> targets, List<String> comments, List<String> extraInfos) throws TeamRepositoryException {
		server.item(changeSet);
		List<ILink> result = new ArrayList<>();
		for (int i = 0; i < targets.size(); i++) {
			String comment = comments == null || i >= comments.size() ? null : comments.get(i);
			String extra = extraInfos == null || i >= extraInfos.size() ? null : extraInfos.get(i);
			result.add(Link.create(server.repo, linkType, Reference.toItem(changeSet, null), Reference.toURI(targets.get(i), comment, extra)));
		}
		return result;
	}

	static void delete(ScmServer server, List<ILink> links) {
		for (ILink link : links) {
			server.repo.deleteItem(link);
		}
	}

	/** @return for each change set its links and, as summary, the comments of their targets */
	static List<IChangeSetLinkSummary> summaries(ScmServer server, Collection<? extends IChangeSetHandle> changeSets) {
		List<IChangeSetLinkSummary> result = new ArrayList<>();
		for (IChangeSetHandle cs : changeSets) {
			List<ILinkHandle> handles = new ArrayList<>();
			List<String> comments = new ArrayList<>();
			for (ILink link : Link.linksFrom(server.repo, cs)) {
				handles.add((ILinkHandle) link.getItemHandle());
				if (link.getTargetRef().getComment() != null) {
					comments.add(link.getTargetRef().getComment());
				}
			}
			String summary = String.join(", ", comments); //$NON-NLS-1$
			result.add(new IChangeSetLinkSummary() {
				public IChangeSetHandle getChangeSet() {
					return cs;
				}

				public List<ILinkHandle> getLinks() {
					return handles;
				}

				public String getSummary() {
					return summary;
				}
			});
		}
		return result;
	}
}
