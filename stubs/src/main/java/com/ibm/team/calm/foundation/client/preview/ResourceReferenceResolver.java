// Stand-in for the lifecycle integration client library: resolving link ends to items or to previews of remote resources.
package com.ibm.team.calm.foundation.client.preview;

import com.ibm.team.calm.foundation.common.preview.ResourcePreview;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.Reference;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection.Response;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResourceReferenceResolver {
	/** The path of an item's web resource: its type's namespace and name, then its id. */
	private static final Pattern ITEM_PATH = Pattern.compile("/resource/itemOid/([\\w.]+)\\.(\\w+)/(_[\\w-]{22})"); //$NON-NLS-1$
	private static final String DCTERMS = "http://purl.org/dc/terms/"; //$NON-NLS-1$
	private static final String OSLC = "http://open-services.net/ns/core#"; //$NON-NLS-1$
	private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$

	/**
	 * @return per reference, in order: a reference to the item when the URI names an item of the
	 *         repository, else the URI reference, to be read through the repository
	 */
	public List<IReference> makeResolvable(List<IURIReference> references, ITeamRepository repo) {
		List<IReference> result = new ArrayList<>();
		for (IURIReference reference : references) {
			IItemHandle item = itemOf(reference.getURI(), repo);
			result.add(item != null ? ((Reference) reference).resolvedTo(item) : new Remote(reference, repo));
		}
		return result;
	}

	/**
	 * @return per reference, in order: item references as they are, URI references resolved to the
	 *         preview of their resource
	 * @throws TeamRepositoryException
	 *             if a resource cannot be read
	 */
	public List<IReference> resolve(List<IReference> references, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, references.size());
		List<IReference> result = new ArrayList<>();
		for (IReference reference : references) {
			progress.checkCanceled();
			if (reference instanceof Remote) {
				Remote remote = (Remote) reference;
				result.add(((Reference) remote.reference).resolvedTo(preview(remote.getURI(), remote.repo)));
			} else {
				result.add(reference);
			}
			progress.worked(1);
		}
		return result;
	}

	private static IItemHandle itemOf(URI uri, ITeamRepository repo) {
		String root = repo.getRepositoryURI();
		Matcher m = ITEM_PATH.matcher(uri.toString());
		if (!uri.toString().startsWith(root.endsWith("/") ? root : root + '/') || !m.find()) { //$NON-NLS-1$
			return null;
		}
		IItemType type = IItemType.IRegistry.INSTANCE.getItemType(m.group(2), m.group(1));
		return type == null ? null : type.createItemHandle(repo, UUID.valueOf(m.group(3)), null);
	}

	/** Reads the OSLC compact representation of the resource: its title and icon. */
	private static ResourcePreview preview(URI uri, ITeamRepository repo) throws TeamRepositoryException {
		try {
			IRawRestClientConnection connection = repo.getRawRestServiceClient().getConnection(uri);
			connection.addRequestHeader("Accept", "application/x-oslc-compact+xml"); //$NON-NLS-1$ //$NON-NLS-2$
			connection.addRequestHeader("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
			Response response = connection.doGet();
			if (response.getStatusCode() != 200) {
				throw new TeamRepositoryException(uri + ": HTTP " + response.getStatusCode()); //$NON-NLS-1$
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			Document document;
			try (InputStream in = response.getResponseStream()) {
				document = factory.newDocumentBuilder().parse(in);
			}
			NodeList titles = document.getElementsByTagNameNS(DCTERMS, "title"); //$NON-NLS-1$
			NodeList icons = document.getElementsByTagNameNS(OSLC, "icon"); //$NON-NLS-1$
			String icon = icons.getLength() == 0 ? "" : ((Element) icons.item(0)).getAttributeNS(RDF, "resource"); //$NON-NLS-1$ //$NON-NLS-2$
			return new ResourcePreview(titles.getLength() == 0 ? null : XMLString.createFromPlainText(titles.item(0).getTextContent().trim()),
					icon.isEmpty() ? null : uri.resolve(icon));
		} catch (TeamRepositoryException e) {
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

	/** A URI reference to be resolved by reading its resource through the repository. */
	private static final class Remote implements IURIReference {
		final IURIReference reference;
		final ITeamRepository repo;

		Remote(IURIReference reference, ITeamRepository repo) {
			this.reference = reference;
			this.repo = repo;
		}

		public Object resolve() {
			return reference.resolve();
		}

		public String getComment() {
			return reference.getComment();
		}

		public ILinkHandle getLink() {
			return reference.getLink();
		}

		public URI getURI() {
			return reference.getURI();
		}

		public String getExtraInfo() {
			return reference.getExtraInfo();
		}
	}
}
