// Stand-in for the foundation client library: finding the known repository a URI points into.
package com.ibm.team.foundation.client.internal.util;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;

import java.net.URI;

public final class ClientURIUtils {
	private ClientURIUtils() {
	}

	/** @return the known repository whose URI or public URI root is the longest prefix of the URI, or null */
	public static ITeamRepository findTeamRepository(URI uri) {
		String target = uri.toString();
		ITeamRepository best = null;
		int bestLength = -1;
		for (ITeamRepository repo : TeamPlatform.getTeamRepositoryService().getTeamRepositories()) {
			for (String root : new String[] { repo.getRepositoryURI(), repo.publicUriRoot() }) {
				if (root == null) {
					continue;
				}
				String prefix = root.endsWith("/") ? root : root + '/'; //$NON-NLS-1$
				if ((target.startsWith(prefix) || target.equals(root)) && root.length() > bestLength) {
					best = repo;
					bestLength = root.length();
				}
			}
		}
		return best;
	}
}
