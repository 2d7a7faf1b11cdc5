// Stand-in for the source-control common library: converts external links to and from their transfer entries.
package com.ibm.team.scm.common.internal.gc;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.links.LinkTypeIdentifier;

public final class ExternalLinksDTOUtils {
	private ExternalLinksDTOUtils() {
	}

	/** @param entries the entries, or null for none */
	public static ExternalLinks create(ExternalLinkEntry[] entries) {
		Collection<ExternalLink> links = new ArrayList<>();
		if (entries != null) {
			for (ExternalLinkEntry next : entries) {
				links.add(ExternalLink.create(LinkTypeIdentifier.createFromLinkTypeIdAndInstance(next.getLinkTypeId(), next.getLinkTypeInstanceId()), URI.create(next.getUri())));
			}
		}
		return ExternalLinks.createFromExternalLinkCollection(links);
	}

	public static Collection<ExternalLinkEntry> asLinkEntries(ExternalLinks links) {
		Collection<ExternalLinkEntry> result = new ArrayList<>();
		for (ExternalLink next : links.getAllExternalLinks()) {
			result.add(new ExternalLinkEntry(next.getLinkTypeId().toLinkServiceId(), next.getLinkTypeId().getInstanceId(), next.getUri().toString()));
		}
		return result;
	}
}
