// Stand-in for the source-control common library: set operations on external links, and their stream form.
package com.ibm.team.scm.common.internal.gc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import org.eclipse.core.runtime.SubMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.links.LinkTypeIdentifier;

public final class LinkUtils {
	private LinkUtils() {
	}

	/** @return the links of the versionable's state, as the repository keeps them */
	public static ExternalLinks getLinks(IVersionable versionable, IScmService service, SubMonitor monitor) throws TeamRepositoryException {
		return ExternalLinksDTOUtils.create(service.getExternalLinks(versionable, IRepositoryProgressMonitor.ITEM_FACTORY.createItem(monitor)));
	}

	/** @return the links in the first set and not in the second */
	public static ExternalLinks difference(ExternalLinks links, ExternalLinks toRemove) {
		Collection<ExternalLink> result = links.getAllExternalLinks();
		result.removeAll(toRemove.getAllExternalLinks());
		return ExternalLinks.createFromExternalLinkCollection(result);
	}

	public static ExternalLinks union(ExternalLinks links, ExternalLinks others) {
		Collection<ExternalLink> result = links.getAllExternalLinks();
		result.addAll(others.getAllExternalLinks());
		return ExternalLinks.createFromExternalLinkCollection(result);
	}

	/** @return true when both hold the same links; null stands for no links */
	public static boolean areUnchanged(ExternalLinks oldLinks, ExternalLinks newLinks) {
		return (oldLinks == null ? ExternalLinks.create() : oldLinks).equals(newLinks == null ? ExternalLinks.create() : newLinks);
	}

	public static boolean containsIdenticalLink(ExternalLinks links, LinkTypeIdentifier linkType, URI uri) {
		return links.getAllExternalLinks().contains(ExternalLink.create(linkType, uri));
	}

	public static ExternalLinks addLink(ExternalLinks links, LinkTypeIdentifier linkType, URI uri) {
		Collection<ExternalLink> result = links.getAllExternalLinks();
		result.add(ExternalLink.create(linkType, uri));
		return ExternalLinks.createFromExternalLinkCollection(result);
	}

	public static ExternalLinks removeLink(ExternalLinks links, LinkTypeIdentifier linkType, URI uri) {
		Collection<ExternalLink> result = links.getAllExternalLinks();
		result.remove(ExternalLink.create(linkType, uri));
		return ExternalLinks.createFromExternalLinkCollection(result);
	}

	/** @return the links the second set adds to the first and those it lacks */
	public static LinkDiffReport makeDifferenceReport(ExternalLinks original, ExternalLinks changed) {
		return new LinkDiffReport(difference(changed, original), difference(original, changed));
	}

	/** Writes the count, then for each link its type id, instance id if any, and URI. */
	public static void writeToStream(ExternalLinks links, DataOutputStream out) throws IOException {
		Collection<ExternalLink> all = links.getAllExternalLinks();
		out.writeInt(all.size());
		for (ExternalLink next : all) {
			out.writeUTF(next.getLinkTypeId().toLinkServiceId());
			String instanceId = next.getLinkTypeId().getInstanceId();
			out.writeBoolean(instanceId != null);
			if (instanceId != null) {
				out.writeUTF(instanceId);
			}
			out.writeUTF(next.getUri().toString());
		}
	}
}
