/*
 * Helpers for links between source-control change sets and OSLC change-management resources on
 * other servers. They create, fetch, group, describe and delete those links through the workspace
 * manager and item manager. They also add, find and remove the matching back link in the remote
 * resource by reading and writing its change-request XML over REST. The back-link methods share
 * one pattern: GET the resource, take the collref of its single calm:tracksChanges element, then
 * GET, POST or PUT that collection. URI helpers build a change set's web URL and turn oslc-scm
 * URIs into the legacy resource form the back links are compared against.
 */
package com.ibm.team.filesystem.client.internal.calm;

import com.ibm.team.calm.foundation.client.preview.ResourceReferenceResolver;
import com.ibm.team.calm.foundation.common.preview.ResourcePreview;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.foundation.client.internal.util.ClientURIUtils;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection.Response;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.internal.util.XMLUtil;
import com.ibm.team.scm.common.links.ChangeSetLinks;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Stateless: every member is static, and the nested types are plain holders. The one link type id
 * used here decides which links the fetch, delete and summary methods keep.
 */
public class OslcLinkUtil {
    
    /**
     * Element name searched in the remote change-request XML; its oslc_cm:collref attribute holds
     * the URI of the collection that lists the back links.
     */
    public static final String CALM_TRACK_CHANGES_NODE = "calm:tracksChanges";
	
    /**
     * Returned by removeOslcCMBacklink: SUCCESS when at least one matching back link was removed
     * and the collection was written back, NOT_FOUND when nothing had to change.
     */
    public enum BacklinkResult { SUCCESS, NOT_FOUND};

    /**
     * True only for the link type that createScmOslcLinks creates, so links made there pass this
     * filter in the fetch and delete methods.
     */
    public static boolean isScmOslcLink(ILink link) {
        return link.getLinkTypeId().equals("com.ibm.team.filesystem.oslc_cm.change_request.change_set");
    }
    
    /**
     * Input for createScmOslcLinks, describing one target. repo takes precedence over repoInfo
     * when both are set. If neither yields a repository URI and id, the link gets no extra info.
     */
    public static class ResourceURIInfo {
        public ITeamRepository repo; 
        public OslcRepositoryInfo repoInfo;
        public URI uri;
        public String label;
    }

    /**
     * Builds three parallel lists from infos, so index i of each describes the same link, and
     * creates every link in one workspace-manager call. It returns only the links that call
     * reports as added. An empty infos list still makes the call, with empty lists.
     */
    public static List<ILink> createScmOslcLinks(ITeamRepository repo, IChangeSetHandle changeSet, IWorkspaceHandle workspace, List<ResourceURIInfo> infos, IProgressMonitor monitor) throws TeamRepositoryException {
        IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
        List<URI> resourceUris = new ArrayList<URI>();
        List<String> comments = new ArrayList<String>();
        List<String> extraInfos = new ArrayList<String>();
        for (ResourceURIInfo info : infos) {
            resourceUris.add(info.uri);
            comments.add(info.label);
            String extraInfo = null;
            if (info.repo != null) {
                extraInfo = ChangeSetLinks.serializeExtraInfo(info.repo.getRepositoryURI(), info.repo.getId());
            } else if (info.repoInfo != null) {
                // Both repoInfo fields must be present. A partial answer from
                // fetchOslcTargetRepoInfo, such as an id with no public URI, leaves the extra info
                // null.
                if (info.repoInfo.repoId != null && info.repoInfo.repositoryURI != null) {
                    extraInfo = ChangeSetLinks.serializeExtraInfo(info.repoInfo.repositoryURI, UUID.valueOf(info.repoInfo.repoId));
                }
            }
            // A null entry is still added so the list stays aligned with resourceUris and
            // comments.
            extraInfos.add(extraInfo);
        }
        return wm.createLinks("com.ibm.team.filesystem.oslc_cm.change_request.change_set", workspace, changeSet, resourceUris, comments, extraInfos, null, false, false, monitor).getLinksAdded();
    }
    
    public static class OslcRepositoryInfo {
        public String repositoryURI;
        public String repoId;
    }
    
    /**
     * Asks the target server for the repository that owns targetURI, by re-requesting that
     * resource as OSLC 2.0 JSON limited to the rtc_cm:repository property. A field missing from
     * the answer stays null in the result, so callers must check both fields, as
     * createScmOslcLinks does. Any failure, including one from the request itself, is rethrown
     * wrapped in a TeamRepositoryException.
     */
    public static OslcRepositoryInfo fetchOslcTargetRepoInfo(ITeamRepository sourceRepo, URI targetURI, IProgressMonitor monitor) throws TeamRepositoryException {
        OslcRepositoryInfo result = new OslcRepositoryInfo();
        // The request goes through the source repository's client context, not through one found
        // for the target.
        RESTClient client = new RESTClient((IClientLibraryContext) sourceRepo);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("ACCEPT", "application/json");
        headers.put("OSLC-Core-Version", "2.0");
        String query = "oslc.properties=rtc_cm:repository{*}";
        try {
            // The multi-argument URI constructor quotes characters that are illegal in a query, so
            // the braces come back as %7B and %7D while the rest of the text is unchanged.
            String rawQuery = new URI(null, null, null, query, null).getRawQuery();
            URI uri = new URI(targetURI.getScheme() + "://" + targetURI.getRawAuthority()
                    + targetURI.getRawPath() + "?" + rawQuery
                    + (targetURI.getRawFragment() != null ? "#" + targetURI.getRawFragment() : ""));

            Response response = client.performGET(uri, headers, NLS.bind("Error when retrieving repository attribute for {0}", uri.toString()), monitor);
        
            Reader reader = new BufferedReader(new InputStreamReader(response.getResponseStream(), "UTF-8"));

            // Expected shape: {"rtc_cm:repository": {"rtc_cm:id": ..., "rtc_cm:publicUri":
            // {"rdf:resource": ...}}}. A value of another type makes a cast fail, and that failure
            // is wrapped like the others.
            JSONObject json = JSONObject.parse(reader);
            JSONObject repository = (JSONObject)json.get("rtc_cm:repository");
            if (repository != null) {
                result.repoId = (String)repository.get("rtc_cm:id");
                JSONObject publicUri = (JSONObject)repository.get("rtc_cm:publicUri");
                if (publicUri != null) {
                    String resource = (String)publicUri.get("rdf:resource");
                    result.repositoryURI = resource;
                }
            }
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
        return result;
    }

    /**
     * Reads a repository reference back out of a link's extra-info XML and looks it up through the
     * resolver. It returns null for null input, when the document does not hold exactly one
     * repository element, or when the resolver throws. Parser setup and parse failures come back
     * as IOException with the original exception as cause, so callers handle a single checked
     * type.
     */
    public static ITeamRepository deserializeExtraInfo(String extraInfo, IRepositoryResolver resolver) throws IOException {
        if (extraInfo == null) {
            return null;
        }
        DocumentBuilderFactory documentBuilderFactory;
        try {
            // The secure factory from XMLUtil is used instead of a default DocumentBuilderFactory,
            // and validation is turned off on top of it.
            documentBuilderFactory = XMLUtil.getSecureDocumentBuilderFactory();
            documentBuilderFactory.setValidating(false);
        } catch (ParserConfigurationException e) {
            IOException e1 = new IOException(e.toString());
            e1.initCause(e);
            throw e1;
        }
        documentBuilderFactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            IOException e1 = new IOException(e.toString());
            e1.initCause(e);
            throw e1;
        }
        Document document;
        try {
            // The string is encoded as UTF-8 bytes before parsing, so the parser works from bytes,
            // and any encoding the document declares is applied to those bytes.
            document = documentBuilder.parse(new ByteArrayInputStream(extraInfo.getBytes("UTF-8")));
        } catch (SAXException e) {
            IOException e1 = new IOException(e.toString());
            e1.initCause(e);
            throw e1;
        }
        
        NodeList nodeList = document.getElementsByTagName("repository");
        // Zero or several repository elements are treated the same way: no repository.
        if (nodeList.getLength() != 1) {
            return null;
        }
        Element repoNode = (Element)nodeList.item(0);
        String repositoryUri = repoNode.getAttribute("uri");
        String id = repoNode.getAttribute("id");
        try {
            // The uri and id attributes of the single element are handed to the resolver as they
            // stand.
            return resolver.getRepoFor(repositoryUri, UUID.valueOf(id));
        } catch (TeamRepositoryException e) {
            // cannot resolve repo.
            return null;
        }
    }
    
    /**
     * Fetches every link of the given change sets in one bulk item fetch and keeps only the SCM
     * OSLC links, as one flat list. Half of the progress goes to the summary call and half to the
     * fetch.
     */
    public static List<ILink> fetchScmOslcLinks(ITeamRepository repo, Collection<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        List<ILink> result = new ArrayList<ILink>();
        IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
        List<IChangeSetLinkSummary> summaries = wm.getChangeSetLinkSummary(changeSets, progress.newChild(50));
        List<ILinkHandle> linkHandles = new ArrayList<ILinkHandle>();
        for (IChangeSetLinkSummary summary : summaries) {
            linkHandles.addAll(summary.getLinks());
        }
        // Handles from all summaries are merged first so the item manager gets a single request
        // instead of one per change set.
        List<? extends ILink> links = repo.itemManager().fetchCompleteItems(linkHandles, 0, progress.newChild(50));
        for (ILink link : links) {
            if (OslcLinkUtil.isScmOslcLink(link)) {
                result.add(link);
            }
        }
        return result;
    }
    
    /**
     * Same filter as fetchScmOslcLinks, but grouped by change set: the key is the change set's
     * item UUID string. Change sets with no matching link get no entry at all rather than an empty
     * list. Here the links are fetched once per summary.
     */
    public static Map<String, List<ILink>> fetchOslcLinks(ITeamRepository repo, Collection<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        Map<String, List<ILink>> result = new HashMap<String, List<ILink>>();
        IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
        List<IChangeSetLinkSummary> summaries = wm.getChangeSetLinkSummary(changeSets, progress.newChild(50));
        for (IChangeSetLinkSummary summary : summaries) {
            List<? extends ILink> links = repo.itemManager().fetchCompleteItems(summary.getLinks(), 0, progress.newChild(50));
            List<ILink> temp = null;
            for (ILink link : links) {
                if (OslcLinkUtil.isScmOslcLink(link)) {
                    // The list is created lazily so that only change sets with at least one OSLC
                    // link reach the map.
                    if (temp == null) {
                        temp = new ArrayList<ILink>();
                    }
                    temp.add(link);
                }
            }
            if (temp != null) {
                result.put(summary.getChangeSet().getItemId().getUuidValue(), temp);
            }
        }
        return result;
    }
    
    /**
     * Every link is checked before anything is deleted, so one link of another type makes the call
     * fail with IllegalArgumentException and nothing is removed.
     */
    public static void deleteScmOslcLinks(ITeamRepository repo, List<ILink> links, IProgressMonitor monitor) throws TeamRepositoryException {
        for (ILink link : links) {
            if (!isScmOslcLink(link)) {
                throw new IllegalArgumentException();
            }
        }
        IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
        wm.deleteLinks(links, monitor);
    }
    
    /**
     * Sorts references by the repository best placed to resolve them. A reference whose extra info
     * names a repository the resolver can find goes under that repository. All others, including
     * those with no extra info or with info that fails to parse, go under friendRepo. Input order
     * is kept inside each group.
     */
    public static Map<ITeamRepository, List<IURIReference>> groupByBestRepo(Collection<IURIReference> references, ITeamRepository friendRepo, IRepositoryResolver resolver) {
        Map<ITeamRepository, List<IURIReference>> result = new HashMap<ITeamRepository, List<IURIReference>>();
        for (IURIReference ref : references) {
            ITeamRepository key = friendRepo;
            String extraInfo = ref.getExtraInfo();
            if (extraInfo != null) {
                try {
                    // deserializeExtraInfo returns null when the XML does not name exactly one
                    // repository or the resolver cannot find it, and then the default key stays in
                    // place.
                    ITeamRepository repo = deserializeExtraInfo(extraInfo, resolver);
                    if (repo != null) {
                        key = repo;
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
            // Keys are repository objects, so references resolved to the same repository instance
            // share one list.
            List<IURIReference> values = result.get(key);
            if (values == null) {
                values = new ArrayList<IURIReference>();
                result.put(key, values);
            }
            values.add(ref);
        }
        return result;
    }
    
    /**
     * One row of fetchDetails: the original reference, its resolvable form, the resolved form and
     * a plain-text description. When resolution fails quietly, resolved and description are null.
     */
    public static class DetailsInfo {
        public IURIReference unresolved;
        public IReference resolvable;
        public IReference resolved;
        public String description;
    }
    
    /**
     * Resolves each reference against repo and pairs it with a description, one DetailsInfo per
     * input reference in input order. Resolvable forms are made before the try, so they are set
     * even when resolution fails. With quiet set, a TeamRepositoryException is logged and
     * swallowed, leaving resolved and description null. Without it, the exception is logged and
     * then rethrown. An empty list returns an empty result without calling the resolver.
     */
    public static List<DetailsInfo> fetchDetails(ITeamRepository repo, List<IURIReference> references, boolean quiet, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 2);
        List<DetailsInfo> result = new ArrayList<DetailsInfo>();
        if (references.size() > 0) {
            IReference[] resolvableArray = new IReference[references.size()];
            IReference[] resolvedArray = new IReference[references.size()];
            String[] descriptionsArray = new String[references.size()];
    
            ResourceReferenceResolver resolver = new ResourceReferenceResolver();
            // Converted before the try block, so the resolvable array is filled whether or not
            // resolution succeeds.
            List<IReference> resolvable = resolver.makeResolvable(references, repo);
            resolvable.toArray(resolvableArray);
            try {
                List<IReference> resolved = resolver.resolve(resolvable, 0, progress.newChild(1));
                List<String> descriptions = resolveDescriptions(repo, resolved, progress.newChild(1));
                // The rows below are matched up by index, so any size mismatch between the three
                // lists is treated as a broken invariant rather than skipped.
                if (references.size() != resolvable.size()) {
                    throw new IllegalStateException();
                }
                if (references.size() != resolved.size()) {
                    throw new IllegalStateException();
                }
                if (references.size() != descriptions.size()) {
                    throw new IllegalStateException();
                }
                resolved.toArray(resolvedArray);
                descriptions.toArray(descriptionsArray);
            } catch (TeamRepositoryException e) {
                LoggingHelper.log("com.ibm.team.filesystem.client", e);
                if (!quiet) {
                    throw e;
                }
            }
            
            // Walks the inputs with a counter so that row i takes element i of each parallel
            // array. Arrays left unfilled by a quiet failure give null.
            int i = 0;
            for (IURIReference unresolved : references) {
                DetailsInfo info = new DetailsInfo();
                info.unresolved = unresolved;
                info.resolvable = resolvableArray[i];
                info.resolved = resolvedArray[i];
                info.description = descriptionsArray[i];
                result.add(info);
                i++;
            }
        }
        return result;
    }
    
    /**
     * Works out a description for each resolved reference in the same order. Previews and items
     * are described directly. Item handles are collected and fetched in one bulk call, then
     * described and turned into plain text. For example, references [preview, handleB, handleC]
     * give indexes [-1, 0, 1] and itemHandles [handleB, handleC]. If any handle's origin is not
     * repo, all handle-based entries stay null while the direct ones are kept.
     */
    private static List<String> resolveDescriptions(ITeamRepository repo, List<IReference> references, IProgressMonitor monitor) throws TeamRepositoryException {
        // The list of descriptions in the same order as references
        String[] result = new String[references.size()];
        
        // indexes[i] is the position of references[i] within itemHandles, or -1 when references[i] did not resolve to an item handle.
        int[] indexes = new int[references.size()];
        
        // The list of IItemHandle that we will resolve in bulk below. 
        List<IItemHandle> itemHandles = new ArrayList<IItemHandle>();
        
        int i = 0;
        for (IReference reference : references) {
            // Each reference is resolved once here, and the result decides which path it takes.
            Object resolve = reference.resolve();
            if (resolve instanceof IItemHandle) {
                indexes[i] = itemHandles.size();
                itemHandles.add((IItemHandle)resolve);
            } else {
                String description = getDescription(resolve);
                result[i] = description;
                indexes[i] = -1;
            }
            i++;
        }

        // Find out if all the IItemHandles are in the same requested repository. If not, treat the item as if it doesn't exist.
        boolean sameRepo = true;
        for (IItemHandle itemHandle : itemHandles) {
            Object origin = itemHandle.getOrigin();
            ITeamRepository itemRepo = origin instanceof ITeamRepository ? (ITeamRepository) origin : null;
            // Comparison is by repository id. A handle whose origin is not a repository counts as
            // foreign and ends the scan.
            sameRepo = itemRepo != null && itemRepo.getId().equals(repo.getId());
            if (!sameRepo) {
                break;
            }
        }
        
        // With no item handles at all this branch still runs, and the bulk fetch gets an empty
        // list.
        if (sameRepo) {
            // Do fetches using the requested repository.
            List<? extends IItem> items = repo.itemManager().fetchCompleteItems(itemHandles, 0, monitor);
            IItem[] itemsArray = items.toArray(new IItem[items.size()]);
            for (i=0;i<references.size(); i++) {
                if (indexes[i] != -1) {
                    // if indexes[i] != -1 then references[i] was an IItemHandle
                    IItem item = itemsArray[indexes[i]];
                    // A null in the fetched list gives a null description.
                    String description = item != null ? ChangeSetLinks.describe(item) : null;
                    if (description != null) {
                        // describe may return XML-marked text, so it is reduced to plain text
                        // here. The direct path through getDescription skips this step for IItem
                        // values.
                        description = XMLString.createFromXMLText(description).getPlainText();
                    }
                    result[i] = description;
                }
            }
        }
        return Arrays.asList(result);
    }

    /**
     * Returns the change sets' link summaries, filling in the ones whose summary text is empty
     * even though they have links. Their OSLC link targets are grouped by best repository,
     * resolved quietly per group, and each link's item id is mapped to its description or, failing
     * that, its comment. The first link of such a summary with a text yields a replacement
     * summary. In the result, every summary that needed no work comes first, in input order,
     * followed by the filled-in or unchanged missing ones.
     */
    public static List<IChangeSetLinkSummary> getChangeSetLinkSummary(ITeamRepository repoSource, Collection<? extends IChangeSetHandle> changeSets, IRepositoryResolver resolver, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 3);
        List<IChangeSetLinkSummary> result = new ArrayList<IChangeSetLinkSummary>();
        
        List<IChangeSetLinkSummary> summaries = SCMPlatform.getWorkspaceManager(repoSource).getChangeSetLinkSummary(changeSets, progress.newChild(1));
        // Inspect for the case when the link summary is the empty string although links exist.
        // In this case there is no other information about the links to display,
        // so use the link description or comment instead.
        String EMPTY = "";
        List<IChangeSetLinkSummary> missing = new ArrayList<IChangeSetLinkSummary>();
        for (IChangeSetLinkSummary summary : summaries) {
            // Only an exactly empty summary with links is filled in. A summary with no links stays
            // as it is.
            if (summary.getSummary().equals(EMPTY) && !summary.getLinks().isEmpty()) {
                missing.add(summary);
            } else {
                result.add(summary);
            }
        }

        List<ILinkHandle> linkHandles = new ArrayList<ILinkHandle>();
        for (IChangeSetLinkSummary summary : missing) {
            linkHandles.addAll(summary.getLinks());
        }
        List<? extends ILink> links = repoSource.itemManager().fetchCompleteItems(linkHandles, 0, progress.newChild(1));
        // Just grab the URIReference behind the pointed to ILink.
        List<IURIReference> references = new ArrayList<IURIReference>();
        for (ILink link : links) {
            if (!OslcLinkUtil.isScmOslcLink(link)) {
                // Only care about CMOSLC links
                continue;
            }
            // For links of this type the target is taken to be a URI reference, and it is cast
            // without a check.
            references.add((IURIReference) link.getTargetRef());
        }
        // References that name no other repository, or one that cannot be found, are resolved
        // against the source repository.
        Map<ITeamRepository, List<IURIReference>> repo2References = OslcLinkUtil.groupByBestRepo(references, repoSource, resolver);
        Map<UUID, String> link2Description = new HashMap<UUID, String>();
        Set<Map.Entry<ITeamRepository, List<IURIReference>>> entries = repo2References.entrySet();
        SubMonitor resolveProgress = progress.newChild(1);
        // One unit per repository group, consumed by each fetchDetails call.
        resolveProgress.setWorkRemaining(entries.size());
        for (Map.Entry<ITeamRepository, List<IURIReference>> entry : entries) {
            ITeamRepository repo = entry.getKey();
            List<IURIReference> refs = entry.getValue();
            // Quiet mode means that one unreachable repository leaves its descriptions null
            // instead of aborting the whole summary.
            List<DetailsInfo> infos = fetchDetails(repo, refs, true, resolveProgress.newChild(1));
            for (DetailsInfo info : infos) {
                // The description is preferred, and the link's comment is the fallback. Keys are
                // the link item ids so the lookup below can go from link handles.
                String value = info.description != null ? info.description : info.resolvable.getComment();
                link2Description.put(info.resolvable.getLink().getItemId(), value);
            }
        }

        // Rebuilds summaries in the order they were found missing. The replacement keeps the
        // original change set and full link list and only changes the summary text.
        for (IChangeSetLinkSummary summary : missing) {
            boolean found = false;
            for (ILinkHandle link : summary.getLinks()) {
                String description = link2Description.get(link.getItemId());
                if (description != null) {
                    result.add(new ChangeSetLinkSummary(summary.getChangeSet(), summary.getLinks(), description));
                    found = true;
                    break;
                }
            }
            if (!found) {
                // No link had any text, so the original empty summary is returned unchanged.
                result.add(summary);
            }
        }
        return result;
    }
    
    /**
     * Text for a resolved object: a preview's title as plain text, an item's description from
     * ChangeSetLinks, and null for anything else or a preview with no title.
     */
    public static String getDescription(Object resolve) {
        if (resolve instanceof ResourcePreview) {
            ResourcePreview details = (ResourcePreview) resolve;
            XMLString title = details.getTitle();
            return title != null ? title.getPlainText() : null;
        } else if (resolve instanceof IItem) {
            return ChangeSetLinks.describe((IItem) resolve);
        } else {
            return null;
        }
    }
    
    /**
     * Only previews carry an icon; every other value gives null.
     */
    public static URI getIconUri(Object resolve) {
        if (resolve instanceof ResourcePreview) {
            ResourcePreview details = (ResourcePreview) resolve;
            return details.getIconURI();
        } else {
            return null;
        }
    }
    
    /**
     * Replacement summary built by getChangeSetLinkSummary. It holds the given change set and
     * links as passed in and has no planned-for names.
     */
    static class ChangeSetLinkSummary implements IChangeSetLinkSummary {
        IChangeSetHandle changeSet;
        List<ILinkHandle> links;
        String summary;
        
        private ChangeSetLinkSummary(IChangeSetHandle changeSet, List<ILinkHandle> links, String summary) {
            this.changeSet = changeSet;
            this.links = links;
            this.summary = summary;
        }

        @Override
        public IChangeSetHandle getChangeSet() {
            return changeSet;
        }

        @Override
        public List<ILinkHandle> getLinks() {
            return links;
        }

        @Override
        public String getSummary() {
            return summary;
        }

        /**
         * Always empty; this summary carries no planned-for data.
         */
        public List<String> getPlannedForNames() {
            return Collections.emptyList();
        }
    }
    
    /**
     * Adds a back link to the change set in the OSLC CM resource at uri. It fetches the change set
     * for its comment, GETs the resource as change-request XML, takes the collref of its single
     * calm:tracksChanges element, and POSTs a relatedChangeManagement element pointing at the
     * change set's web URL and labelled with the comment. A missing or repeated tracksChanges
     * element throws here, while the has and remove methods answer false or NOT_FOUND.
     */
    public static void createOslcCMBacklink(ITeamRepository repo, IChangeSetHandle changeSet, IWorkspaceHandle workspace, ITeamRepository uriRepo, URI uri, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 3);
        DocumentBuilderFactory documentBuilderFactory;
        try {
            documentBuilderFactory = XMLUtil.getSecureDocumentBuilderFactory();
        } catch (ParserConfigurationException e) {
            throw new TeamRepositoryException(e);
        }
        documentBuilderFactory.setValidating(false);
        documentBuilderFactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new TeamRepositoryException(e);
        }
        // The link target includes the workspace, which is what hasOslcCMBacklink compares
        // against.
        URI csResourceUri = getWebURL(repo, changeSet, workspace);
        IChangeSet cs = (IChangeSet) repo.itemManager().fetchCompleteItem(changeSet, 0, progress.newChild(1));
        // Requests go through uriRepo's client context when one is given, otherwise through the
        // change set's own repository.
        ITeamRepository proxyRepo = uriRepo != null ? uriRepo : repo;
        RESTClient client = new RESTClient((IClientLibraryContext) proxyRepo);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("ACCEPT", "application/x-oslc-cm-change-request+xml");
        Response response = client.performGET(uri, headers, "error message", progress.newChild(1));
        Document document;
        try {
            document = documentBuilder.parse(response.getResponseStream());
        } catch (SAXException e) {
            throw new TeamRepositoryException(e);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
        NodeList nodeList = document.getElementsByTagName(CALM_TRACK_CHANGES_NODE);
        // Exactly one element is required; with several there is no single collection to post to.
        if (nodeList.getLength() != 1) {
            throw new TeamRepositoryException("Missing element " + CALM_TRACK_CHANGES_NODE);
        }
        Element relatedChangeManagementElement = (Element) nodeList.item(0);
        String collref = relatedChangeManagementElement.getAttribute("oslc_cm:collref");
        URI collrefURI;
        try {
            collrefURI = new URI(collref);
        } catch (URISyntaxException e) {
            throw new TeamRepositoryException(e);
        }
        // Placeholders: {0} takes the namespace declarations, {1} the change set URL and {2} the
        // label, so the element stands alone as a document.
        String template = "<oslc_cm:relatedChangeManagement {0} rdf:resource=\"{1}\" oslc_cm:label=\"{2}\"/>";
        String namespaces = "xmlns:dc=\"http://purl.org/dc/terms/\" xmlns:oslc_cm=\"http://open-services.net/xmlns/cm/1.0/\"  xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"";
        // Both values go into double-quoted attributes, so quotes, ampersands and angle brackets
        // in a comment would otherwise break the posted XML.
        String comment = escapeXmlAttribute(cs.getComment());
        String scmURI = escapeXmlAttribute(csResourceUri.toString());
        String newLink = NLS.bind(template, new Object[] { namespaces, scmURI, comment });
        headers = new HashMap<String, String>();
        headers.put("ACCEPT", "text/xml");
        headers.put("Content-Type", "application/x-oslc-cm-change-request+xml");
        client.performPOST(collrefURI, headers, newLink, "error message", progress.newChild(1));
    }
    
    // Escapes a value for use inside a double-quoted XML attribute.
    private static String escapeXmlAttribute(String value) {
        // Null passes through unchanged instead of failing.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first. Otherwise the ampersands of entities added for the
        // other characters would be escaped again, for example a "b" & c becomes a &quot;b&quot;
        // &amp; c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    /**
     * Removes every back link to the change set from the OSLC CM resource's tracked-changes
     * collection. It reads the resource, follows the collref of its single calm:tracksChanges
     * element, GETs that collection, deletes the matching elements from the DOM and PUTs the whole
     * document back. NOT_FOUND is returned without writing when there is no single tracksChanges
     * element or when nothing matches.
     */
    public static BacklinkResult removeOslcCMBacklink(ITeamRepository repo, IChangeSetHandle changeSet, ITeamRepository uriRepo, URI oslcCMResourceURI, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 2);
        DocumentBuilderFactory documentBuilderFactory;
        try {
            documentBuilderFactory = XMLUtil.getSecureDocumentBuilderFactory();
        } catch (ParserConfigurationException e) {
            throw new TeamRepositoryException(e);
        }
        documentBuilderFactory.setValidating(false);
        documentBuilderFactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder;
        ITeamRepository friendRepo;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // uriRepo is used when given, otherwise the change set's repository, for both GETs and
            // the PUT.
            friendRepo = uriRepo != null ? uriRepo : repo;
        } catch (ParserConfigurationException e) {
            throw new TeamRepositoryException(e);
        }
        RESTClient client = new RESTClient((IClientLibraryContext) friendRepo);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("ACCEPT", "application/x-oslc-cm-change-request+xml");
        Response response = client.performGET(oslcCMResourceURI, headers, "error message", progress.newChild(1));
        Document document;
        try {
            document = documentBuilder.parse(response.getResponseStream());
        } catch (SAXException e) {
            throw new TeamRepositoryException(e);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
        NodeList nodeList = document.getElementsByTagName(CALM_TRACK_CHANGES_NODE);
        if (nodeList.getLength() != 1) {
            return BacklinkResult.NOT_FOUND;
        }
        Element relatedChangeManagementElement = (Element) nodeList.item(0);
        String collref = relatedChangeManagementElement.getAttribute("oslc_cm:collref");
        URI collrefURI;
        try {
            collrefURI = new URI(collref);
        } catch (URISyntaxException e) {
            throw new TeamRepositoryException(e);
        }
        // The same accept header is reused to read the collection itself.
        response = client.performGET(collrefURI, headers, "error message", progress.newChild(1));
        try {
            document = documentBuilder.parse(response.getResponseStream());
        } catch (SAXException e) {
            throw new TeamRepositoryException(e);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
        // Reference elements are searched first. Only when there are none are tracksChanges
        // elements in the collection searched instead.
        nodeList = document.getElementsByTagName("rtc_cm:Reference");
        if (nodeList.getLength() == 0) {
            nodeList = document.getElementsByTagName(CALM_TRACK_CHANGES_NODE);
        }
        List<Element> backLinks = new ArrayList<Element>();
        // Built without a workspace, and isMatch compares change set ids where both URIs carry
        // one, so links created with any workspace can still match.
        String csResourceUri = getWebURL(repo, changeSet, null).toString();
        // getElementsByTagName returns a live list, so removing a node shifts the later entries.
        // Walking from the end means a removal never skips the next candidate.
        for (int i = nodeList.getLength() - 1; i >= 0; --i) {
            Element link = (Element)nodeList.item(i);
            String uri = link.getAttribute("rdf:resource");
            if (isMatch(csResourceUri, uri)) {
                backLinks.add(link);
                link.getParentNode().removeChild(link);
            }
        }
        if (backLinks.isEmpty()) {
            // No change needed
            return BacklinkResult.NOT_FOUND;
        }
        
        String content;
        try {
            // The whole edited document is serialized, not just the removed parts, because the PUT
            // replaces the collection.
            content = xmlNodeToString(document);
        } catch (Exception e1) {
            throw new TeamRepositoryException(e1);
        }
        
        headers = new HashMap<String, String>();
        headers.put("ACCEPT", "text/xml");
        headers.put("Content-Type", "application/x-oslc-cm-change-request+xml");
        client.performPUT(collrefURI, headers, content, "error message", progress.newChild(1));
        
        return BacklinkResult.SUCCESS;
    }
    
    /**
     * Example: expected .../oslc-scm/changeSetId/C1 and actual
     * .../oslc-scm/workspaceId/W/changeSetId/C1 both parse to id C1 and match even though the
     * strings differ. When either side has no id, the actual URI must start with the expected one.
     */
    private static boolean isMatch(String expected, String actual) {
        // Compare the change set ids when both URIs carry one
	Parsed expectedParsed = get(expected);
	Parsed actualParsed = get(actual);
	if (expectedParsed.changeSetId != null && actualParsed.changeSetId != null) {
	    return expectedParsed.changeSetId.equals(actualParsed.changeSetId);
	}

	// Otherwise fall back to a prefix match.
	return actual.startsWith(expected);
    }
    
    /**
     * Returns false if there is no back link in the OSLC CM resource specified.
     * 
     * @param uriRepo
     * @param oslcCMResourceURI
     * @param repo
     * @param changeSet
     * @param workspace
     * @param monitor
     * @return whether the back link to the change set exists
     * @throws TeamRepositoryException
     */
    public static boolean hasOslcCMBacklink(ITeamRepository uriRepo, URI oslcCMResourceURI, ITeamRepository repo, IChangeSetHandle changeSet, IWorkspaceHandle workspace, IProgressMonitor monitor) throws TeamRepositoryException {
        // Three progress units are set up, and the two GETs use one each.
        SubMonitor progress = SubMonitor.convert(monitor, 3);
        DocumentBuilderFactory documentBuilderFactory;
        try {
            documentBuilderFactory = XMLUtil.getSecureDocumentBuilderFactory();
        } catch (ParserConfigurationException e) {
            throw new TeamRepositoryException(e);
        }
        documentBuilderFactory.setValidating(false);
        documentBuilderFactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new TeamRepositoryException(e);
        }
        // Includes the workspace, and the check below needs the whole string to be equal, so a
        // link made with a different workspace does not count.
        String csResourceUri = getWebURL(repo, changeSet, workspace).toString();
        // Unlike the create and remove methods, this one always uses uriRepo's context, with no
        // fallback to repo.
        RESTClient client = new RESTClient((IClientLibraryContext) uriRepo);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("ACCEPT", "application/x-oslc-cm-change-request+xml");
        Response response = client.performGET(oslcCMResourceURI, headers, "error message", progress.newChild(1));
        Document document;
        try {
            document = documentBuilder.parse(response.getResponseStream());
        } catch (SAXException e) {
            throw new TeamRepositoryException(e);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
        NodeList nodeList = document.getElementsByTagName(CALM_TRACK_CHANGES_NODE);
        if (nodeList.getLength() != 1) {
            // The tracksChanges element is missing or ambiguous
            return false;
        }
        Element relatedChangeManagementElement = (Element) nodeList.item(0);
        String collref = relatedChangeManagementElement.getAttribute("oslc_cm:collref");
        URI collrefURI;
        try {
            collrefURI = new URI(collref);
        } catch (URISyntaxException e) {
            throw new TeamRepositoryException(e);
        }
        response = client.performGET(collrefURI, headers, "error message", progress.newChild(1));
        try {
            document = documentBuilder.parse(response.getResponseStream());
        } catch (SAXException e) {
            throw new TeamRepositoryException(e);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
        // Only Reference elements are searched here, with no fallback to tracksChanges as in
        // removeOslcCMBacklink.
        nodeList = document.getElementsByTagName("rtc_cm:Reference");
        for (int i = 0; i < nodeList.getLength(); ++i) {
            Element link = (Element)nodeList.item(i);
            String uri = link.getAttribute("rdf:resource");
            if (csResourceUri.equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the change set's web URL on the repository's public URI root, or on its repository
     * URI when no public root is set. workspace may be null, as removeOslcCMBacklink passes it. A
     * TeamRepositoryException from the factory is rethrown unchecked, so callers see
     * IllegalStateException.
     */
    public static URI getWebURL(ITeamRepository repo, IChangeSetHandle changeSetHandle, IWorkspaceHandle workspace) {
        // Prefer the public URI root of the repository over its repository URI.
        String repoURI =  repo.publicUriRoot();
        if (repoURI == null) {
            repoURI =  repo.getRepositoryURI();
        }
        try {
            URI result = ChangeSetLocationFactory.createChangeSetWebURL(changeSetHandle, workspace, repoURI, null);
            return result;
        } catch (TeamRepositoryException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
    
    /**
     * Path segments that mark an oslc-scm URI and precede the workspace and change set ids.
     */
    private static final String OSLC_SCM_SEGMENT    = "oslc-scm";
    private static final String OSLC_SCM_WORKSPACE_SEGMENT = "workspaceId";
    private static final String OSLC_SCM_CHANGESET_SEGMENT = "changeSetId";
    public static URI convertToLegacyResourceUri(URI oslcScmResourceUri) throws URISyntaxException {
        String path = oslcScmResourceUri.getPath();
        // Only the decoded path is split, so a query never ends up inside an id here.
        String[] segments = path.split("/");
        String changeSetId = null;
        String workspaceId = null;
        boolean foundOslcScmSegment = false;
        // Markers count only at or after the oslc-scm segment. The loop stops once the change set
        // id is read, so a workspace marker placed after it is never seen, and the result is null.
        for (int i = 0; i < segments.length; ++i) {
            if (!foundOslcScmSegment) {
                if (segments[i] .equals(OSLC_SCM_SEGMENT) ) {
                    foundOslcScmSegment = true;
                }
            }
            
            if (foundOslcScmSegment) {
                // Found present of "oslc-scm" segment
                if (workspaceId == null && segments[i].equals(OSLC_SCM_WORKSPACE_SEGMENT)) {
                    if (i == segments.length - 1) {
                        return null;
                    }
                    // Taking the next segment and advancing i skips the id itself. The change set
                    // check that follows in the same pass then looks at that id and not at a
                    // marker.
                    workspaceId = segments[i+1];
                    ++i;
                }
                if (changeSetId == null && segments[i].equals(OSLC_SCM_CHANGESET_SEGMENT)) {
                    if (i == segments.length - 1) {
                        return null;
                    }
                    changeSetId = segments[i+1];
                    ++i;
                    break;
                }
            }
        }
        if (workspaceId == null || changeSetId == null) {
            return null;
        }
        // Resource URL format of the legacy web UI.
        String result = NLS.bind("resource/itemOid/com.ibm.team.scm.ChangeSet/{0}?workspace=itemOid/com.ibm.team.scm.Workspace/{1}", changeSetId, workspaceId);
        String webUrlString = oslcScmResourceUri.toString();
        int prefix = webUrlString.indexOf(OSLC_SCM_SEGMENT); 
        // Everything before the first occurrence of oslc-scm in the full string is kept, scheme
        // and host included, and the legacy path is appended.
        result = webUrlString.substring(0, prefix) + result; // prefix end with "/"
        return new URI(result);
    }

    /**
     * Serializes a DOM node with an identity Transformer using the factory's default output
     * settings. Any transformer setup or transform failure passes to the caller unchanged.
     */
    public static String xmlNodeToString(Node node) throws Exception {
        Source source = new DOMSource(node);
        StringWriter sw = new StringWriter();
        Result result = new StreamResult(sw);
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        transformer.transform(source, result);
        return sw.getBuffer().toString();
    }
    
    public static ITeamRepository findTeamRepository(URI oslcResourceUri) {
        return ClientURIUtils.findTeamRepository(oslcResourceUri);
    }
    
    /**
     * Ids read from an oslc-scm URI by get. Each stays null when its marker or value is absent.
     */
    static class Parsed {
        String workspaceId;
        String changeSetId;
    }
    /**
     * Like convertToLegacyResourceUri, but the workspace is optional and only the change set id is
     * required; without it the result is null. The ids come from the whole URI string, so a query
     * on the last segment stays attached to that id.
     */
    public static URI convertToLegacyWebUrl(URI webUrl) throws URISyntaxException {
        Parsed ids = get(webUrl.toString());
        if (ids.changeSetId != null) {
            String webUrlString = webUrl.toString();
            int prefix = webUrlString.indexOf(OSLC_SCM_SEGMENT); 
            StringBuffer buf = new StringBuffer(webUrlString.substring(0, prefix)); // prefix end with "/"
            buf.append("resource/itemOid/com.ibm.team.scm.ChangeSet/");
            buf.append(ids.changeSetId);
            // Without a workspace id the legacy URL has no query part at all.
            if (ids.workspaceId != null) {
                buf.append("?workspace=itemOid/com.ibm.team.scm.Workspace/");
                buf.append(ids.workspaceId);
            }
            String string = buf.toString();
            URI result = new URI(string);
            return result;   
        }
        return null;
    }
    
    /**
     * Parses the whole URI string, scheme included, into ids found after the oslc-scm segment.
     * Unlike convertToLegacyResourceUri it does not stop after the change set id, so the two
     * markers may appear in either order. If a marker is the last segment, it returns whatever was
     * found so far.
     */
    private static Parsed get(String uriString) {
        Parsed result = new Parsed();
        String[] segments = uriString.split("/");
        boolean foundOslcScmSegment = false;
        for (int i = 0; i < segments.length; ++i) {
            if (!foundOslcScmSegment) {
                if (segments[i] .equals(OSLC_SCM_SEGMENT) ) {
                    foundOslcScmSegment = true;
                }
            }
            
            if (foundOslcScmSegment) {
                // Found presence of "oslc-scm" segment
                if (result.workspaceId == null && segments[i].equals(OSLC_SCM_WORKSPACE_SEGMENT)) {
                    if (i == segments.length - 1) {
                        return result;
                    }
                    result.workspaceId = segments[i+1];
                    ++i;
                }
                // After a workspace id is taken, i points at that id, so the id itself is tested
                // here and can only match if it literally equals the change set marker.
                if (result.changeSetId == null && segments[i].equals(OSLC_SCM_CHANGESET_SEGMENT)) {
                    if (i == segments.length - 1) {
                        return result;
                    }
                    result.changeSetId = segments[i+1];
                    ++i;
                }
            }
        }
        return result;
    }
}
