// Stand-in for the source-control client library: the artifacts versionable states are linked to.
package com.ibm.team.scm.client.internal;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.LinkTypeClientUtils;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.Pair;
import com.ibm.team.scm.common.RelatedArtifacts;
import com.ibm.team.scm.common.internal.gc.ExternalLink;
import com.ibm.team.scm.common.internal.gc.ExternalLinksDTOUtils;
import com.ibm.team.scm.common.internal.gc.OslcFileLink;
import com.ibm.team.scm.common.internal.util.StateId;

public final class RelatedArtifactsUtils {
	private RelatedArtifactsUtils() {
	}

	/**
	 * @param options what to fetch; asking for incoming links only leaves out the outgoing ones,
	 *        which are the only links versionables have here
	 * @return the linked artifacts of each state
	 */
	public static Map<StateId<IVersionable>, RelatedArtifacts> getRelatedArtifacts(List<IVersionableHandle> states, URI configurationContext, String[] options, ITeamRepository repository, IProgressMonitor monitor) throws TeamRepositoryException {
		boolean incomingOnly = options != null && Arrays.asList(options).equals(Arrays.asList(IScmService.FETCH_INCOMING_LINKS_ONLY));
		ScmServer server = ScmServer.of(repository);
		Map<StateId<IVersionable>, RelatedArtifacts> result = new LinkedHashMap<>();
		for (IVersionableHandle state : states) {
			List<OslcFileLink> links = new ArrayList<>();
			if (!incomingOnly) {
				com.ibm.team.scm.common.internal.dto.ExternalLinkEntry[] entries;
				synchronized (server) {
					entries = server.links.getOrDefault(state.getStateId(), List.of()).toArray(new com.ibm.team.scm.common.internal.dto.ExternalLinkEntry[0]);
				}
				for (Pair<ExternalLink, OslcFileLink> pair : LinkTypeClientUtils.asOslcFileLinks(ExternalLinksDTOUtils.create(entries), configurationContext == null ? null : configurationContext.toString(), repository, monitor)) {
					links.add(pair.getSecond());
				}
			}
			result.put(new StateId<>(state), RelatedArtifacts.create(links));
		}
		return result;
	}
}
