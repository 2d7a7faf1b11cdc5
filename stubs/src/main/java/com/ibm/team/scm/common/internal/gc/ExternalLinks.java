// Stand-in for the source-control common library: an unchangeable set of external links of a versionable.
package com.ibm.team.scm.common.internal.gc;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.links.LinkTypeIdentifier;

public final class ExternalLinks {
	private final Set<ExternalLink> links;

	private ExternalLinks(Collection<ExternalLink> links) {
		this.links = Collections.unmodifiableSet(new LinkedHashSet<>(links));
	}

	public static ExternalLinks create() {
		return new ExternalLinks(Collections.emptySet());
	}

	public static ExternalLinks create(ExternalLinks links) {
		return new ExternalLinks(links.links);
	}

	public static ExternalLinks createFromExternalLinkCollection(Collection<ExternalLink> links) {
		return new ExternalLinks(links);
	}

	/** Reads links written by {@link LinkUtils#writeToStream(ExternalLinks, java.io.DataOutputStream)}. */
	public static ExternalLinks createFromStream(DataInputStream in) throws IOException {
		int count = in.readInt();
		Collection<ExternalLink> links = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			String typeId = in.readUTF();
			String instanceId = in.readBoolean() ? in.readUTF() : null;
			links.add(ExternalLink.create(LinkTypeIdentifier.createFromLinkTypeIdAndInstance(typeId, instanceId), URI.create(in.readUTF())));
		}
		return new ExternalLinks(links);
	}

	public boolean isEmpty() {
		return links.isEmpty();
	}

	/** @return a new collection holding the links */
	public Collection<ExternalLink> getAllExternalLinks() {
		return new ArrayList<>(links);
	}

	public void visitAllExternalLinks(ExternalLinksVisitor visitor) throws TeamRepositoryException {
		for (ExternalLink next : links) {
			visitor.visitLink(next);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ExternalLinks && ((ExternalLinks) obj).links.equals(links);
	}

	@Override
	public int hashCode() {
		return links.hashCode();
	}

	@Override
	public String toString() {
		return links.toString();
	}
}
