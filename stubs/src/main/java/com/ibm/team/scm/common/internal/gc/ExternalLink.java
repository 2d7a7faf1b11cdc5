// Stand-in for the source-control common library: a link of a given type from a versionable to a URI.
package com.ibm.team.scm.common.internal.gc;

import java.net.URI;

import com.ibm.team.scm.common.links.LinkTypeIdentifier;

public final class ExternalLink {
	private final LinkTypeIdentifier linkTypeId;
	private final URI uri;

	private ExternalLink(LinkTypeIdentifier linkTypeId, URI uri) {
		this.linkTypeId = linkTypeId;
		this.uri = uri;
	}

	public static ExternalLink create(LinkTypeIdentifier linkTypeId, URI uri) {
		return new ExternalLink(linkTypeId, uri);
	}

	public LinkTypeIdentifier getLinkTypeId() {
		return linkTypeId;
	}

	public URI getUri() {
		return uri;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ExternalLink && ((ExternalLink) obj).linkTypeId.equals(linkTypeId) && ((ExternalLink) obj).uri.equals(uri);
	}

	@Override
	public int hashCode() {
		return linkTypeId.hashCode() * 31 + uri.hashCode();
	}

	@Override
	public String toString() {
		return linkTypeId + " -> " + uri; //$NON-NLS-1$
	}
}
