// Stand-in for the source-control common library: URIs of artifacts seen in a global configuration.
package com.ibm.team.scm.common.internal.gc;

import java.net.URI;
import java.util.Objects;

public final class GCUriUtils {
	/** The query parameter naming the configuration an artifact is seen in. */
	private static final String CONTEXT_PARAMETER = "oslc_config.context"; //$NON-NLS-1$

	private GCUriUtils() {
	}

	/** @return the URI, or null for no text */
	public static URI optionalUri(String uri) {
		return uri == null || uri.isEmpty() ? null : URI.create(uri);
	}

	/** @return the URI without the configuration context parameter in its query */
	public static URI removeGCContextFromUri(URI uri) {
		String query = uri.getRawQuery();
		if (query == null) {
			return uri;
		}
		StringBuilder kept = new StringBuilder();
		for (String part : query.split("&")) { //$NON-NLS-1$
			if (!part.equals(CONTEXT_PARAMETER) && !part.startsWith(CONTEXT_PARAMETER + '=')) {
				kept.append(kept.length() == 0 ? "" : "&").append(part); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		String text = uri.toString();
		String fragment = uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment(); //$NON-NLS-1$ //$NON-NLS-2$
		return URI.create(text.substring(0, text.indexOf('?')) + (kept.length() == 0 ? "" : "?" + kept) + fragment); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @return true when both links point to the same artifact, in any configuration, by the same relationship */
	public static boolean isSameLink(OslcFileLink link, OslcFileLink other) {
		return removeGCContextFromUri(link.getRelatedArtifactUrl()).equals(removeGCContextFromUri(other.getRelatedArtifactUrl()))
				&& Objects.equals(link.getOslcRelationshipUri(), other.getOslcRelationshipUri());
	}
}
