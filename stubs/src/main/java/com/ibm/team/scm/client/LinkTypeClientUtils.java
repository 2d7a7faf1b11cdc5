// Stand-in for the source-control client library: the link types of files and the external links of versionables as OSLC links.
package com.ibm.team.scm.client;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.linktypes.client.ILinkTypeClientLibrary;
import com.ibm.team.linktypes.client.LinkTypeClientLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.Pair;
import com.ibm.team.scm.common.internal.gc.Direction;
import com.ibm.team.scm.common.internal.gc.ExternalLink;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.gc.OslcFileLink;

public final class LinkTypeClientUtils {
	/** The query parameter naming the global configuration an artifact is seen in. */
	private static final String CONFIGURATION_CONTEXT = "oslc_config.context"; //$NON-NLS-1$

	private LinkTypeClientUtils() {
	}

	/** @return the link types the repository defines (the latest instance of each); every one applies to every item type */
	public static Collection<ILinkType> getAllLinkTypes(ITeamRepository repository, IProjectAreaHandle projectArea, IItemType itemType, IProgressMonitor monitor) throws TeamRepositoryException {
		LinkTypeClientLibrary library = (LinkTypeClientLibrary) repository.getClientLibrary(ILinkTypeClientLibrary.class);
		return library == null ? new ArrayList<>() : library.getLinkTypes();
	}

	/**
	 * @param configurationContext the global configuration the artifacts are seen in, or null
	 * @return each external link with the outgoing OSLC link it stands for
	 */
	public static Collection<Pair<ExternalLink, OslcFileLink>> asOslcFileLinks(ExternalLinks links, String configurationContext, ITeamRepository repository, IProgressMonitor monitor) throws TeamRepositoryException {
		List<Pair<ExternalLink, OslcFileLink>> result = new ArrayList<>();
		for (ExternalLink link : links.getAllExternalLinks()) {
			URI target = link.getUri();
			if (configurationContext != null) {
				String separator = target.getRawQuery() == null ? "?" : "&"; //$NON-NLS-1$ //$NON-NLS-2$
				target = URI.create(target + separator + CONFIGURATION_CONTEXT + '=' + java.net.URLEncoder.encode(configurationContext, java.nio.charset.StandardCharsets.UTF_8));
			}
			String type = link.getLinkTypeId().toLinkServiceId();
			URI relationship;
			try {
				relationship = new URI(type);
				relationship = relationship.isAbsolute() ? relationship : null;
			} catch (java.net.URISyntaxException e) {
				relationship = null;
			}
			result.add(Pair.create(link, OslcFileLink.create(target, type, null, relationship, Direction.Outgoing)));
		}
		return result;
	}
}
