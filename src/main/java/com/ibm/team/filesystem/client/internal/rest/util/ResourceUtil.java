/*
 * Answers filesystem client requests about sandbox resources. It resolves sandbox paths to
 * shareables, reads their local and remote state into resource DTOs, lists OSLC link types and
 * related artifacts, reports custom attributes, and builds and runs change-properties operations.
 * Most entry points follow the same order: map each path to a shareable (treating an
 * unclassifiable path as a FILE), flush the ignore manager once for the whole batch, then walk the
 * shareables with a SubMonitor that gives each item its own share of work. Property updates use
 * dilemma handlers built here; they append failures to lists owned by the result DTO and return
 * integer directions (0 continue, 1 cancel, 2 for anything else) to the running operation. Remote
 * lookups are grouped by repository or configuration so that each group is queried with one call.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.calm.foundation.common.internal.ICALMFoundationRPCService;
import com.ibm.team.calm.foundation.common.internal.rcp.dto.GCInfo_DTO;
import com.ibm.team.calm.foundation.common.internal.rcp.dto.OslcDialog_DTO;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.IFileSystemView;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IMetadataProperties;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.gc.ContextUtilities;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ChangeExtendedPropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ChangePropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IChangeExtendedPropertiesOperation;
import com.ibm.team.filesystem.client.operations.IChangeExtendedPropertiesRequest;
import com.ibm.team.filesystem.client.operations.IChangePropertiesOperation;
import com.ibm.team.filesystem.client.operations.IChangePropertiesRequest;
import com.ibm.team.filesystem.client.operations.ILineDelimiterUploadFailure;
import com.ibm.team.filesystem.client.rest.parameters.ParamsAddOSLCLink;
import com.ibm.team.filesystem.client.rest.parameters.ParamsRemoveOSLCLink;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeSummary;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetRelatedArtifacts;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGlobalConfigurationDialog;
import com.ibm.team.filesystem.client.rest.parameters.ParmsInvalidMimeTypeDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsInvalidPropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLineDelimiterDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLineDelimiterErrorInstructions;
import com.ibm.team.filesystem.client.rest.parameters.ParmsProperty;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResourceProperties;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResourcePropertyChange;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResourcePropertyUpdates;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxPaths;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IChangeSetSummary;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ChangeSummaryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.CustomAttributesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FileLinkTypeDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FilePropertiesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FilesystemRestClientDTOresourceFactory;
import com.ibm.team.filesystem.common.internal.rest.client.resource.IgnoreReasonDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.InvalidPropertyDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.LineDelimiterErrorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.MimeTypeErrorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.OslcFileLinkDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.PermissionsContextDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.PropertyFailureDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.RelatedArtifactsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ResourcePropertiesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ResourcePropertyChangeResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ResourcesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.SandboxPathsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.SymlinkPropertiesDTO;
import com.ibm.team.links.common.ILinkTypeHandle;
import com.ibm.team.links.common.LinkTypeExtendedPropertyUtil;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IItemCustomAttributes;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.LinkTypeClientUtils;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.RelatedArtifactsUtils;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.RelatedArtifacts;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.gc.Direction;
import com.ibm.team.scm.common.internal.gc.GCUriUtils;
import com.ibm.team.scm.common.internal.gc.OslcFileLink;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;
import com.ibm.team.scm.common.links.CustomLinkTypeInfo;
import com.ibm.team.scm.common.links.ILinkTypeInfo;
import com.ibm.team.scm.common.links.LinkTypeIdentifier;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Utility class to help with resources operations.
 */
@SuppressWarnings("restriction")
public class ResourceUtil {

    /**
     * Determine all of the configured link types for resources in the given shared file. This is useful on the client to 
     * determine what link types the user can add/edit/view on a particular shared file.
     * 
     * @param filePath sandbox path of file that you would like to list the link types for.
     * @param monitor Monitor for the progress of this operation.
     * @return all of the link types that are supported for resources in this share.
     * @throws TeamRepositoryException
     */
    public static FileLinkTypeDTO[] getAllLinkTypes(String filePath, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // The 100 units are split as 20 for classifying the path, 20 for finding the share, 20 for
        // the project area lookup and 40 for the link type query.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        ILocation filePathLocation = new PathLocation(new Path(filePath));

        ResourceType resourceType = CommonUtil.getResourceType(filePathLocation, progress.newChild(20));
        // A null type means the path could not be classified. Falling back to FILE still lets the
        // sharing manager look up a shareable instead of failing here.
        if (resourceType == null) resourceType = ResourceType.FILE;
        IShareable shareableItem = SharingManager.getInstance().findShareable(filePathLocation, resourceType);
        // A null shareable is raised as an error rather than answered with an empty array, so
        // callers can tell a bad path from a share that has no link types.
        if (shareableItem == null) {
            throw new TeamRepositoryException(
                    "Internal error. The path " + filePathLocation.toOSString() + " does not fall into a copy file area."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        IShare share = shareableItem.getShare(progress.newChild(20));
        if (share == null) {
            throw new TeamRepositoryException(
                    "Internal error. The path " + filePathLocation.toOSString() + " is not in a share."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        ISharingDescriptor sharingDescriptor = share.getSharingDescriptor();
        IContextHandle ch = sharingDescriptor.getConnectionHandle();
        // Only a workspace connection is resolved to a project area here. Any other kind of
        // context handle gives an empty array instead of an error.
        if (!(ch instanceof IWorkspaceHandle) ) {
            return new FileLinkTypeDTO[0];
        }
        IWorkspaceHandle workspacehandle = (IWorkspaceHandle)ch;
        ITeamRepository repo = RepositoryUtils.getTeamRepositoryById(sharingDescriptor.getRepositoryId());
        if (repo == null)
            throw new TeamRepositoryException(
                    "Internal error. Can not get repository from the path " + filePathLocation.toOSString()); //$NON-NLS-1$

        // The project area comes from the workspace that the share is connected to, looked up in
        // the repository named by the sharing descriptor.
        IProjectAreaHandle pa = ContextUtilities.getProjectArea(workspacehandle, repo, progress.newChild(20));
        if (pa == null) {
            throw new TeamRepositoryException(
                    "Internal error. The path " + filePathLocation.toOSString() + " does not lead to project area"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The remaining 40 units go to the project-area overload. It returns early only for a null
        // project area, and that case was already turned into an exception above.
        return getAllLinkTypes(pa, progress.newChild(40));
    }


    /**
     * Determine all of the configured link types for file items in the given project area.
     * 
     * @param projectArea the project area to look up the link types in.
     * @param monitor Monitor for the progress of this operation.
     * @return all of the link types that are supported for file items in this project area.
     * @throws TeamRepositoryException
     */
    public static FileLinkTypeDTO[] getAllLinkTypes(final IProjectAreaHandle projectArea, final IProgressMonitor monitor)
            throws TeamRepositoryException {
        // A null project area gives an empty array. The path-based overload never passes null
        // because it throws first.
        if (projectArea == null)
            return new FileLinkTypeDTO[0];
        // The handle's origin is cast to the repository that produced it. This requires a handle
        // that was obtained from a team repository.
        final ITeamRepository repo = (ITeamRepository) projectArea.getOrigin();
        Collection<ILinkType> items = LinkTypeClientUtils.getAllLinkTypes(repo,
                projectArea, IFileItem.ITEM_TYPE, monitor);
        List<FileLinkTypeDTO> allLinkTypes = NewCollection.arrayList();
        // Builds one DTO per link type, in the order the link type collection returns them.
        for (ILinkType type : items) {
            FileLinkTypeDTO typesDto = FilesystemRestClientDTOresourceFactory.eINSTANCE.createFileLinkTypeDTO();
            typesDto.setLinkTypeID(type.getLinkTypeId());
            ILinkTypeHandle typeHandle = LinkTypeExtendedPropertyUtil.getInstance()
                    .getLinkTypeHandle(type);
            // The link type id together with this instance id identifies a link type.
            // postResourceProperties sends the same pair back through
            // LinkTypeIdentifier.createFromLinkTypeIdAndInstance when it adds a link.
            typesDto.setLinkTypeInstance(typeHandle.getLinkTypeInstanceId());
            ILinkTypeInfo typeInfo = CustomLinkTypeInfo.create(type);
            typesDto.setLinkTypeLabel(typeInfo.getLabel());

            URI icon = typeInfo.getIconUri();
            // Link types without an icon URI leave the icon field unset instead of holding a null
            // string.
            if (icon != null) {
                typesDto.setLinkTypeIcon(icon.toString());
            }
            allLinkTypes.add(typesDto);
        }
        return allLinkTypes
                .toArray(new FileLinkTypeDTO[allLinkTypes.size()]);
    }
    
    /**
     * Returns one picker dialog per repository URI, in input order. A null or empty URI array
     * gives an empty result.
     */
    public static OslcDialog_DTO[] getGlobalConfigurationDialogs(ParmsGlobalConfigurationDialog parms,IProgressMonitor progress)  throws TeamRepositoryException{
        
        final List<OslcDialog_DTO> oslcDialogs = new ArrayList<OslcDialog_DTO>();
        
        //If there are no arguments provided to this method, then we can not generate an answer.
        if ((parms.repositoryUris == null) || (parms.repositoryUris.length < 1)) {
            return oslcDialogs.toArray(new OslcDialog_DTO[oslcDialogs.size()]);
        }
        
        for (String repositoryURI : parms.repositoryUris) {
            ITeamRepository repo = null;
            OslcDialog_DTO gcDialogInfo = null;
            
            // get team repository
            repo = RepositoryUtils.getTeamRepository(repositoryURI);
            if (repo != null){
                // The repository is cast to a client library context only to get the foundation
                // RPC service interface from it.
                IClientLibraryContext context = (IClientLibraryContext)repo;
                ICALMFoundationRPCService gcService = (ICALMFoundationRPCService)context.getServiceInterface(ICALMFoundationRPCService.class);
                // The entry stays null when the repository is unknown, the service is missing or
                // the server returns no global configuration info.
                if (gcService != null){
                    GCInfo_DTO gcInfo = gcService.getGcUri();
                    if (gcInfo != null){
                        gcDialogInfo = gcInfo.getPickerDialog();
                    }
                }
            }
            // A null entry is still added so that result index i always matches input URI i. For
            // example, URIs [a, b] with b unknown give [dialogA, null].
            oslcDialogs.add(gcDialogInfo);
        }
        return oslcDialogs.toArray(new OslcDialog_DTO[oslcDialogs.size()]);
    }

    /**
     * Requires a global configuration context. Sandbox paths are used when any are given, even if
     * versionables are also present. Versionables are used only when there are no paths.
     */
    public static RelatedArtifactsDTO[] getRelatedArtifacts(final ParmsGetRelatedArtifacts parms,final IProgressMonitor progress)
            throws TeamRepositoryException {

            //Check if no global configuration server url was provided
            if ((parms.gcContext == null) || parms.gcContext.isEmpty()) {
                    // Without a global configuration context no OSLC links can be resolved, so the
                    // request fails before any path or versionable is touched.
                    final IStatus status = new Status(IStatus.ERROR, "com.ibm.team.filesystem.client",
                                    Messages.FetchResourceproperties_oslclinks);
                    throw new FileSystemStatusException(status);
            }
            
            //Check if we are dealing with path or versionables that are asking for OSLC links
            if ((parms.fullResourcePaths != null) && (parms.fullResourcePaths.length > 0)) {
                    return ResourceUtil.getRelatedArtifactsFromPaths(parms, progress);
            } else if ((parms.versionables != null) && (parms.versionables.length > 0)) {
                    return ResourceUtil.getRelatedArtifactsFromVersionableHandles(parms, progress);
            } else {
                    // A request with neither paths nor versionables is rejected with an error
                    // status rather than returning an empty array.
                    final IStatus status = new Status(IStatus.ERROR, "com.ibm.team.filesystem.client",
                                    "No files or versionables provided. Must provide valid files or versionables.");
                    throw new FileSystemStatusException(status);
            }
    }

    /**
     * Retrieves related artifacts for the given parameter containing sandbox paths.
     * 
     * @param parms {@link ParmsGetRelatedArtifacts}
     * @param progress {@link IProgressMonitor}
     * @return the array of related artifacts for the paths in <code>parms</code>
     * @throws TeamRepositoryException 
     */
    private static RelatedArtifactsDTO[] getRelatedArtifactsFromPaths(final ParmsGetRelatedArtifacts parms, final IProgressMonitor progress)
            throws TeamRepositoryException {

            // Holds one entry per requested path in input order, null entries included, so that
            // later positions still match parms.fullResourcePaths.
            List<IShareable> shareables = new ArrayList<IShareable>(parms.fullResourcePaths.length);

            // Copies the options into a collection so they can be tested with contains below.
            Collection<String> options = NewCollection.arrayList();
            for (String option : parms.options) {
                    options.add(option);
            }

            // Work units: one shared by all path classifications, one for the ignore flush, one
            // per path, plus one more for the batched incoming-link fetch. For example, 4 paths
            // with INCOMING_LINKS give 4 + 3 = 7 units.
            SubMonitor monitor = SubMonitor.convert(progress,
                            options.contains("INCOMING_LINKS") ? parms.fullResourcePaths.length + 3
                                            : parms.fullResourcePaths.length + 2);

            SubMonitor subMonitor = monitor.newChild(1);
            // The single unit given to classification is split again into one unit per path.
            subMonitor.setWorkRemaining(parms.fullResourcePaths.length);
            
            for (String fullResourceStringPath : parms.fullResourcePaths) {
                    ILocation path = new PathLocation(new Path(fullResourceStringPath));
                    ResourceType resourceType = CommonUtil.getResourceType(path, subMonitor.newChild(1));
                    if (resourceType == null)
                            resourceType = ResourceType.FILE;
                    IShareable shareable = SharingManager.getInstance().findShareable(path, resourceType);
                    shareables.add(shareable);
            }

            List<IVersionableHandle> versionables = NewCollection.arrayList();
            // The ignore manager is flushed once for the whole batch, before any shareable is
            // asked about its share, versionable or links.
            SharingManager.getInstance().getIgnoreManager().flushInAbsenceOfEvents(shareables, monitor.newChild(1));
            
            // Sized to the number of paths. A slot stays null when its shareable is null or not in
            // a share, so the caller can still match results to paths by position.
            RelatedArtifactsDTO[] result = new RelatedArtifactsDTO[parms.fullResourcePaths.length];
            int resultIndex = -1; // Index into the result array, advanced once for every shareable consumed below.
            Map<StateId<IVersionable>, RelatedArtifactsDTO> relatedArtifactsInResultMap = NewCollection.hashMap();
            for (IShareable shareable : shareables) {
                    // The index is advanced before any continue, so a skipped shareable still uses
                    // up its slot in the result.
                    resultIndex++;
                    SubMonitor resourceMonitor = monitor.newChild(1);
                    // Each resource's 100 units go as 20 for the type, 15 for the share, 20 for
                    // the versionable, 10 for the repository check, 10 for the file info and 25
                    // for outgoing links.
                    resourceMonitor.setWorkRemaining(100);
                    if (shareable != null) {
                            ResourceType type = shareable.getResourceType(resourceMonitor.newChild(20));
                            IShare share = shareable.getShare(resourceMonitor.newChild(15));
                            if (share == null) {
                                    continue;
                            }
                            IVersionableHandle versionable = shareable.getVersionable(resourceMonitor.newChild(20));
                            RelatedArtifactsDTO resource = FilesystemRestClientDTOresourceFactory.eINSTANCE.createRelatedArtifactsDTO();
                            // The DTO is stored before any link is gathered, so a shared folder or
                            // an unversioned file still gets an empty, non-null entry.
                            result[resultIndex] = resource;
                            if ((type == ResourceType.FILE) && (versionable != null)) {
                                    // Only items already in the repository are queued for the
                                    // batched incoming-link query. They are keyed by state id so
                                    // that each batch result can be sent back to the DTO it
                                    // belongs to.
                                    if (shareable.isPresentInRepository(resourceMonitor.newChild(10))) {
                                            versionables.add(versionable);
                                            relatedArtifactsInResultMap.put(new StateId(versionable), resource);
                                    }

                                    // The concrete Shareable cast is needed because file item info
                                    // is read from the implementation class, not from the
                                    // IShareable interface.
                                    FileItemInfo info = ((Shareable) shareable).getFileItemInfo(resourceMonitor.newChild(10));
                                    if (info != null) {
                                            if (options.contains("OUTGOING_LINKS")) {
                                                    // Outgoing links are fetched per file as the loop
                                                    // goes. Incoming links are collected below in a
                                                    // single repository call for all queued
                                                    // versionables.
                                                    RelatedArtifacts links = shareable.getRelatedArtifacts(parms.gcContext, resourceMonitor.newChild(25));
                                                    resource.getRelatedArtifacts().addAll(ResourceUtil.createOslcFileLinkDTO(links));
                                            }
                                    }
                            }
                    }
            }

            // Runs only when incoming links were requested. It uses the repository named in the
            // parameters, not one taken from each share.
            if (options.contains("INCOMING_LINKS")) {
                    ITeamRepository repo = RepositoryUtils.getTeamRepository(parms.repositoryURI);
                    Map<StateId<IVersionable>, RelatedArtifacts> artifacts = RelatedArtifactsUtils
                                    .getRelatedArtifacts(versionables, GCUriUtils.optionalUri(parms.gcContext), IScmService.FETCH_INCOMING_LINKS_ONLY, repo, monitor.newChild(1));
                    for (Map.Entry<StateId<IVersionable>, RelatedArtifacts> entry : artifacts.entrySet()) {
                            // Each returned state id is looked up in the map filled above, so
                            // incoming links are appended after any outgoing links already in that
                            // DTO.
                            relatedArtifactsInResultMap.get(entry.getKey()).getRelatedArtifacts().addAll(createOslcFileLinkDTO(entry.getValue()));
                    }
            }

            return result;
    }

    /**
     * Converts repository links to DTOs in iteration order. A null links object gives an empty
     * list. An absent relationship URI or icon becomes a null field rather than the string "null",
     * and the outgoing flag is true only for Direction.Outgoing.
     */
    public static List<OslcFileLinkDTO> createOslcFileLinkDTO(RelatedArtifacts links) {
            @SuppressWarnings("unchecked")
            List<OslcFileLinkDTO> result = NewCollection.arrayList();
            if (links != null) {
                    for (OslcFileLink link : links.getRelatedArtifacts()) {
                            OslcFileLinkDTO oslcLink = FilesystemRestClientDTOresourceFactory.eINSTANCE.createOslcFileLinkDTO();
                            oslcLink.setRelatedArtifactUri(link.getRelatedArtifactUrl().toString());
                            oslcLink.setOslcRelationshipUri(Objects.toString(link.getOslcRelationshipUri(), null));
                            oslcLink.setRelationshipDisplayName(link.getRelationshipDisplayName());
                            oslcLink.setRelationshipIcon(Objects.toString(link.getRelationshipIcon(), null));
                            oslcLink.setIsOutgoingLink(link.getDirection() == Direction.Outgoing);
                            result.add(oslcLink);
                    }
            }
            return result;
    }

    /**
     * Retrieves related artifacts for the given parameter containing versionable uuids.
     * 
     * @param parms {@link ParmsGetRelatedArtifacts}
     * @param progress {@link IProgressMonitor}
     * @return the array of related artifacts for the versionables in <code>parms</code>
     * @throws TeamRepositoryException
     */
    private static RelatedArtifactsDTO[] getRelatedArtifactsFromVersionableHandles(final ParmsGetRelatedArtifacts parms,
                    final IProgressMonitor progress) throws TeamRepositoryException {
            // Validation for repositoryURI. It's okay if we get just the versionable ids in the properties and no path.
            if (parms.repositoryURI == null) {
                    // Versionables are identified only by their ids, so a repository URI is the
                    // only way to find the repository they belong to.
                    final IStatus status = new Status(IStatus.ERROR, "com.ibm.team.filesystem.client",
                                    "Empty or null repository uri. Must provide a valid repository.");
                    throw new FileSystemStatusException(status);
            }

            // The same repository is used both to build the versionable handles and to fetch their
            // links.
            final ITeamRepository repo = RepositoryUtils.getTeamRepository(parms.repositoryURI);

            // Next, we need to get the versionable handles
            IVersionableHandle[] versionables = parms.getVersionableHandles(repo);
            Collection<String> options = NewCollection.arrayList();
            // Request option names are mapped to the fetch option names the repository utility
            // expects: INCOMING_LINKS becomes FETCH_INCOMING_LINKS and OUTGOING_LINKS becomes
            // FETCH_OUTGOING_LINKS. Any other option is dropped.
            for (String option : parms.options) {
                    if (option.equals("INCOMING_LINKS"))
                            options.add("FETCH_INCOMING_LINKS");
                    if (option.equals("OUTGOING_LINKS"))
                            options.add("FETCH_OUTGOING_LINKS");
            }

            // Get the GC Links
            Map<StateId<IVersionable>, RelatedArtifacts> allArtifacts = RelatedArtifactsUtils.getRelatedArtifacts(
                            Arrays.asList(versionables), GCUriUtils.optionalUri(parms.gcContext),
                            options.toArray(new String[options.size()]), repo, progress);

            // Build a response based on the original order of the versionables
            List<RelatedArtifactsDTO> relatedArtifacts = NewCollection.arrayList();
            // Iterating the input handles rather than the returned map keeps the response in
            // request order. A versionable with no entry in the map gets an empty DTO, because
            // createOslcFileLinkDTO turns null into an empty list.
            for (IVersionableHandle v : versionables) {
                    StateId<IVersionable> stateId = new StateId(v);
                    RelatedArtifactsDTO resource = FilesystemRestClientDTOresourceFactory.eINSTANCE.createRelatedArtifactsDTO();
                    relatedArtifacts.add(resource);
                    resource.getRelatedArtifacts().addAll(createOslcFileLinkDTO(allArtifacts.get(stateId)));
            }
            return relatedArtifacts.toArray(new RelatedArtifactsDTO[relatedArtifacts.size()]);
    }

    /**
     * Retrieve the properties for the remote state of the given share paths.
     * @param parms parameters guiding the operation.
     * @param progress
     * @throws TeamRepositoryException 
     */
    public static ResourcesDTO getResourceProperties(
                    ParmsResourceProperties parms, IProgressMonitor progress)
                    throws TeamRepositoryException {
        // 2n + 1 units: one per path to classify it, one for the ignore flush and one per path to
        // read its properties. With computeFully the budget is reset to 3n to leave room for the
        // remote phase at the end.
        SubMonitor monitor = SubMonitor.convert(progress, 2*parms.fullResourcePaths.length + 1);
        // A null computeFully is treated as false.
        boolean computeFully = parms.computeFully != null && parms.computeFully;
        if( computeFully){
            monitor.setWorkRemaining(parms.fullResourcePaths.length*3);
        }
        // Groups DTOs that need remote data by repository, connection and component. Equal facades
        // share one list, so ancestors and permissions are later fetched once per configuration
        // rather than once per file.
        Map<ConfigurationFacade,List<ResourcePropertiesDTO>> sharePaths = new HashMap<>();
        
        List<IShareable> shareables = new ArrayList<IShareable>(parms.fullResourcePaths.length);
        for(String fullResourceStringPath : parms.fullResourcePaths){
            ILocation path = new PathLocation(new Path(fullResourceStringPath));
            ResourceType resourceType = CommonUtil.getResourceType(path, monitor.newChild(1));
            if(resourceType == null) resourceType = ResourceType.FILE;
            IShareable shareable = SharingManager.getInstance().findShareable(path, resourceType);
            shareables.add(shareable);
        }
        SharingManager.getInstance().getIgnoreManager().flushInAbsenceOfEvents(shareables, monitor.newChild(1));
        
        ResourcesDTO resources = FilesystemRestClientDTOresourceFactory.eINSTANCE.createResourcesDTO();
        // Indexes parms.fullResourcePaths. It stays aligned because every shareable, null or not,
        // produces exactly one DTO.
        int path = 0;
        for (IShareable shareable : shareables) {
            SubMonitor resourceMonitor = monitor.newChild(1);
            resourceMonitor.setWorkRemaining(100);
            ResourcePropertiesDTO resourceProperties = FilesystemRestClientDTOresourceFactory.eINSTANCE.createResourcePropertiesDTO();
            // The DTO is added before it is filled, so a path with no shareable still appears in
            // the output with only its full path set.
            resources.getResourceProperties().add(resourceProperties);
            resourceProperties.setFullPath(parms.fullResourcePaths[path++]);
            if( shareable != null){
                resourceProperties.setPath(CoreUtil.translateShareable(shareable));
                ResourceType type = shareable.getResourceType(resourceMonitor.newChild(5));
                // Local means the resource type could be determined on disk.
                resourceProperties.setLocal(type != null);
                IShare share = shareable.getShare(resourceMonitor.newChild(10));
                resourceProperties.setShared(share != null);
                // An unshared resource is marked not remote and gets no share, ignore, versionable
                // or file details.
                if (! resourceProperties.isShared()) {
                    resourceProperties.setRemote(false);
                } else {
                    assert share != null;
                    ISharingDescriptor descriptor = share.getSharingDescriptor();
                    resourceProperties.setShare(CoreUtil.translateShare(share, resourceMonitor.newChild(5)));
                    resourceProperties.setIgnored(shareable.shouldBeIgnored(resourceMonitor.newChild(10)));
                    // Ignore reasons are gathered only in computeFully mode and only for ignored
                    // resources, because looking them up costs extra work.
                    if(computeFully && resourceProperties.isIgnored()){
                        getResourceIgnoreProperties(shareable, resourceProperties, resourceMonitor.newChild(10));
                    }
                    
                    IVersionableHandle versionable = shareable.getVersionable(resourceMonitor.newChild(15));
                    if (versionable == null) {
                        resourceProperties.setRemote(false);
                    } else {
                        // The item id is recorded as soon as a versionable exists, even when it
                        // has no state id and so counts as not remote.
                        resourceProperties.setItemId(versionable.getItemId().getUuidValue());
                        resourceProperties.setVersionableItemType(CoreUtil.getVersionableItemType(versionable));
                        // Remote is true only when the versionable has a state id. A versionable
                        // that exists but lacks a state id is reported with its item id but remote
                        // false.
                        if (versionable.hasStateId()) {
                            resourceProperties.setStateId(versionable.getStateId().getUuidValue());
                            resourceProperties.setRemote(true);
                            // Only remote resources are queued for the second phase. Their item id
                            // and item type are what the second phase uses to rebuild handles.
                            if( computeFully){
                                ITeamRepository repo = RepositoryUtils.getTeamRepositoryById(descriptor.getRepositoryId());
                                if( repo != null){
                                    ConfigurationFacade configDescriptor = new ConfigurationFacade(repo,descriptor.getConnectionHandle(),descriptor.getComponent());
                                    List<ResourcePropertiesDTO> properties = sharePaths.get(configDescriptor);
                                    if( properties == null){
                                        properties = new ArrayList<ResourcePropertiesDTO>();
                                        sharePaths.put(configDescriptor,properties);
                                    }
                                    properties.add(resourceProperties);
                                }
                            }
                        } else {
                            resourceProperties.setRemote(false);
                        }
                    }

                    //Check for pending changes
                    ILocalChange pendingChange = LocalChangeManager.getInstance().getPendingChange(shareable, resourceMonitor.newChild(15));
                    // Any non-zero pending change type marks the resource dirty.
                    resourceProperties.setDirty(pendingChange.getType() != 0);

                    
                    // file system properties
                    IMetadataProperties userProperties = shareable.getMetadataProperties(resourceMonitor.newChild(5));
                    // These branches overwrite the item type with the literal strings "file",
                    // "folder" and "symbolic_link". The second phase matches on exactly these
                    // strings to pick the handle type.
                    if (type == ResourceType.FILE) {
                        resourceProperties.setVersionableItemType("file");
                        FileItemInfo info = ((Shareable) shareable).getFileItemInfo(resourceMonitor.newChild(10));
                        if (info != null) {
                            FilePropertiesDTO fileProperties = FilesystemRestClientDTOresourceFactory.eINSTANCE.createFilePropertiesDTO();
                            fileProperties.setContentType(info.getContentType());
                            // Line delimiters are optional in the file info, so each is converted
                            // to a string only when present.
                            if( info.getLineDelimiter() != null)
                                fileProperties.setLineDelimiter(info.getLineDelimiter().toString());
                            fileProperties.setOriginalContentType(info.getOriginalContentType());
                            if( info.getOriginalLineDelimiter() != null)
                                fileProperties.setOriginalLineDelimiter(info.getOriginalLineDelimiter().toString());
                            fileProperties.setExecutable(shareable.isExecutable(resourceMonitor.newChild(10)));
                            try{
                            	fileProperties.setEncoding(SharingManager.getInstance().getContentExaminer(shareable).getEncoding(shareable,resourceMonitor.newChild(5)));
                            }catch (FileSystemException e){
                            	// the encoding is left unset when it cannot be determined
                            }
                            fileProperties.setOriginalExecutable(info.isOriginalExecutable());
                            fileProperties.setOriginalEncoding(info.getStoredEncoding());
                            resourceProperties.setFileProperties(fileProperties);
                        }
                        
                    } else if (type == ResourceType.FOLDER) {
                        resourceProperties.setVersionableItemType("folder");
                    } else if (type == ResourceType.SYMBOLIC_LINK){
                        // For symbolic links the file info only decides the link kind. Without
                        // info the link is reported as a file link.
                        FileItemInfo info = ((Shareable) shareable).getFileItemInfo(resourceMonitor.newChild(10));
                        resourceProperties.setVersionableItemType("symbolic_link");
                        SymlinkPropertiesDTO symlinkProperties = FilesystemRestClientDTOresourceFactory.eINSTANCE.createSymlinkPropertiesDTO();
                        if ( info != null) {
                            symlinkProperties.setType((info.isDirectoryLink()) ? "directory" : "file");
                        } else {
                            symlinkProperties.setType("file");
                        }
                        resourceProperties.setSymlinkProperties(symlinkProperties);
                    }
                    // Metadata properties are copied for every shared resource, whatever its type.
                    resourceProperties.getUserProperties().putAll(userProperties.getCurrentProperties());
                }
            }
            // Marks this resource's 100 units as done, even when branches above were skipped.
            resourceMonitor.done();
        }

        // Second phase, computeFully only: for each configuration, fill in remote paths and
        // permissions for the DTOs queued above.
        if (computeFully) {
            IConfiguration configuration;
            ITeamRepository repository;
            List<ResourcePropertiesDTO> properties;
            // 30 units per configuration: 10 to resolve it, 15 to locate ancestors and 5 to read
            // permissions.
            monitor = monitor.setWorkRemaining(sharePaths.size() * 30);
            for (Map.Entry<ConfigurationFacade, List<ResourcePropertiesDTO>> entry : sharePaths.entrySet()) {
                configuration = entry.getKey().getConfiguration(monitor.newChild(10));
                // If the configuration cannot be resolved, handles are still built but never
                // queried, because the guard below skips the lookups.
                repository = configuration == null ? null : configuration.teamRepository();
                properties = entry.getValue();
                List<IVersionableHandle> versionables = new ArrayList<IVersionableHandle>(properties.size());
                // Every queued DTO gets a permissions context that starts as accessible. The
                // permission reports below can only narrow it by adding a read context or clearing
                // accessibility.
                for( ResourcePropertiesDTO resourceProperties : properties){
                    if( "folder".equals(resourceProperties.getVersionableItemType())){
                        versionables.add((IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(repository, UUID.valueOf(resourceProperties.getItemId()), null));
                    } else if( "file".equals(resourceProperties.getVersionableItemType())){
                        versionables.add((IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(repository, UUID.valueOf(resourceProperties.getItemId()), null));
                    } else if( "symbolic_link".equals(resourceProperties.getVersionableItemType())){
                        versionables.add((ISymbolicLinkHandle)ISymbolicLink.ITEM_TYPE.createItemHandle(repository, UUID.valueOf(resourceProperties.getItemId()), null));
                    }
                    PermissionsContextDTO context = FilesystemRestClientDTOresourceFactory.eINSTANCE.createPermissionsContextDTO();
                    context.setAccessible(true);
                    resourceProperties.setPermissionsContext(context);
                }
                if( configuration != null && ! versionables.isEmpty()){
                    // Ancestor reports are paired with the group's DTOs by position, so the handle
                    // list must be built in the same order as the properties list.
                    List<IAncestorReport> ancestors = configuration.locateAncestors(versionables, monitor.newChild(15));
                    int i = 0;
                    for( IAncestorReport report : ancestors){
                        ResourcePropertiesDTO resourceProperties = properties.get(i);
                        i++;
                        // An empty ancestry leaves the remote path unset instead of writing an
                        // empty path.
                        if( ! report.getNameItemPairs().isEmpty()){
                            resourceProperties.setRemotePath(CoreUtil.translatePath(report));
                        }
                    }
                    IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repository);
                    // Permissions are asked for the configuration's component in one call for the
                    // whole group.
                    IVersionablePermissionsReport[] permissions = wm.getPermissions(
                            versionables.toArray(new IVersionableHandle[versionables.size()]),configuration.component(), monitor.newChild(5));
                    for( IVersionablePermissionsReport report : permissions){
                        // A report with a context copies its read context to every DTO whose item
                        // id it lists. A report without a context only matters when it marks items
                        // inaccessible.
                        if( report.getContext() != null){
                            for( ResourcePropertiesDTO rp : properties){
                                if( report.getItemsIds().contains(UUID.valueOf(rp.getItemId()))){
                                    rp.getPermissionsContext().setReadContext(report.getContext().getReadContext());
                                }
                            }
                        } else {
                            // Items reported as inaccessible have their default accessible flag
                            // cleared.
                            if( report.isReportOfInaccessible()){
                                for( ResourcePropertiesDTO rp : properties){
                                    if( report.getItemsIds().contains(UUID.valueOf(rp.getItemId()))){
                                        rp.getPermissionsContext().setAccessible(false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return resources;
    }

    /**
     * Get the full path of a resource at its remote state
     * 
     * @param target
     * @param monitor
     * @throws FileSystemException
     */
    public static String getRemoteFullPath(IShareable target, IProgressMonitor monitor) throws FileSystemException {
        // Returns null unless the target is shared, has a remote versionable, its repository and
        // configuration resolve and its ancestry is non-empty. Repository errors also give null
        // instead of propagating.
        String remotePath = null;
        // Units: 1 for the share, 1 for the remote handle, 8 for the configuration and 90 for
        // ancestor lookup, which is the costly remote call.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IShare share = target.getShare(progress.newChild(1));
        if (share != null) {
            IVersionableHandle h = target.getRemote(progress.newChild(1));
            if (h != null) {
                ISharingDescriptor sharingDescriptor = share.getSharingDescriptor();
                try {
                    ITeamRepository repo = RepositoryUtils.getTeamRepositoryById(sharingDescriptor.getRepositoryId());
                    if (repo != null) {
                        ConfigurationFacade descriptor = new ConfigurationFacade(repo, sharingDescriptor.getConnectionHandle(), sharingDescriptor.getComponent());
                        IConfiguration configuration = descriptor.getConfiguration(progress.newChild(8));
                        if (configuration != null) {
                            // One handle is passed in, so the single report is taken from position
                            // 0.
                            IAncestorReport ancestors = (IAncestorReport) configuration.locateAncestors(Collections.singletonList(h), progress.newChild(90)).get(0);
                            if( ! ancestors.getNameItemPairs().isEmpty()){
                                StringBuilder builder = new StringBuilder();
                                Iterator<INameItemPair> iterator = ancestors.getNameItemPairs().iterator();
                                iterator.next(); // skip the root entry
                                // Each segment after the root is prefixed with '/'. For example,
                                // pairs [root, src, Main.java] give "/src/Main.java".
                                while(iterator.hasNext()){
                                    INameItemPair nameItemPair = iterator.next();
                                    builder.append('/');
                                    builder.append(nameItemPair.getName());
                                }
                                // When only the root entry exists the builder stays empty, and the
                                // path is reported as "/" rather than "".
                                if( builder.length() == 0){
                                    remotePath = "/";
                                } else {
                                    remotePath = builder.toString();
                                }
                            }
                        }
                    }
                } catch (TeamRepositoryException e) {
                    /* We cannot compute the remote path so return null */
                }
            }
        }
        return remotePath;
    }

    /**
     * Fills in the reasons why the given shareable is ignored.
     * 
     * @param shareable
     * @param resourceProperties
     * @param monitor
     */
    private static void getResourceIgnoreProperties(IShareable shareable, ResourcePropertiesDTO resourceProperties, SubMonitor monitor) {
        // Leaves the DTO unchanged when the ignore lookup throws or returns no reasons, so a
        // failure here never breaks the property request.
        IIgnoreManager.IIgnoreReason reasons;
        try {
            reasons = IgnoreManager.getInstance().findIgnoreReasons(shareable, monitor);
        } catch (FileSystemException e) {
            return;
        }
        if(reasons == null) return;
        IgnoreReasonDTO reasonDTO = FilesystemRestClientDTOresourceFactory.eINSTANCE.createIgnoreReasonDTO();
        PathDTO inheritPath = null;
        // The inherits-from path is set only for inherited reasons. Otherwise it is set explicitly
        // to null.
        if(reasons.inherited()){
            inheritPath = CoreUtil.translatePath(reasons.inheritsFrom().getLocalPath());
        }
        reasonDTO.setInheritsFrom(inheritPath);
        
        // Rules are translated in the order the reasons object returns them.
        for(IIgnoreProvider.IIgnoreRule rule : reasons.getRules()){
            reasonDTO.getRules().add(IgnoresUtil.translateRule(rule));
        }
        resourceProperties.setIgnoreReason(reasonDTO);
    }

    /**
     * Contains handling logic and reporting structures for line delimiter errors and problems reported by change properties and sync
     * operations.
     */
    public static class LineDelimiterErrorHandler {
        /**
         * Per-file instructions keyed by the sandbox path joined with the file path. The value
         * says whether to force consistent delimiters for that file.
         */
        private final Map<String, Boolean> lineDelimiterInstructions;
        /**
         * Direction used for files with no specific instruction: 0 continue, 1 cancel, 2
         * otherwise. It is 0 when no handler parameters were given.
         */
        private final int generalLineDelimiterDirection;
        /**
         * Caller-owned list that errors are appended to. When it is null, errors are acted on but
         * not reported.
         */
        private final List<LineDelimiterErrorDTO> lineDelimiterErrorsReported;

        public LineDelimiterErrorHandler(ParmsLineDelimiterDilemmaHandler parmsLineDelimiterDilemmaHandler,
                List<LineDelimiterErrorDTO> lineDelimiterErrorsReported) {
            // Without handler parameters the handler continues and has no per-file instructions,
            // so every file falls back to the general case.
            if (parmsLineDelimiterDilemmaHandler == null) {
                generalLineDelimiterDirection = 0;
                lineDelimiterInstructions = Collections.emptyMap();
            } else {
                generalLineDelimiterDirection = getDirection(parmsLineDelimiterDilemmaHandler.generalLineDelimiterErrorInstruction);
                lineDelimiterInstructions = initializeLineDelimiterInstructions(parmsLineDelimiterDilemmaHandler.lineDelimiterErrorInstructions);
            }
            this.lineDelimiterErrorsReported = lineDelimiterErrorsReported;
        }

        private Map<String, Boolean> initializeLineDelimiterInstructions(ParmsLineDelimiterErrorInstructions[] lineDelimiterErrorInstructions) {
            Map<String, Boolean> instructions = new HashMap<String, Boolean>();
            if (lineDelimiterErrorInstructions != null) {
                for (int i = 0; i < lineDelimiterErrorInstructions.length; i++) {
                    ParmsLineDelimiterErrorInstructions instruction = lineDelimiterErrorInstructions[i];
                    // Keys are built from sandbox path plus file path so they can be compared with
                    // the full paths of shareables in the callbacks below.
                    IPath path = new Path(instruction.sandboxPath).append(instruction.filePath);
                    path.removeTrailingSeparator();
                    // If two instructions name the same path, the later one wins.
                    instructions.put(path.toString(), instruction.forceConsistentDelimiters);
                }
            }
            return instructions;
        }

        /**
         * First reports every request (30 units for the delimiter, 70 for translation), then
         * applies instructions. Returns the general direction when any request lacked its own
         * instruction, otherwise 0. Example: two requests, one with a true instruction and one
         * without, with general "cancel": the first is forced and the method returns 1.
         */
        public int inconsistentLineDelimiters(List<? extends IChangePropertiesRequest> inconsistentDelimiters, IProgressMonitor monitor)
                throws FileSystemException {
            if (lineDelimiterErrorsReported != null) {
                SubMonitor progress = SubMonitor.convert(monitor, inconsistentDelimiters.size());
                for (IChangePropertiesRequest request : inconsistentDelimiters) {
                    SubMonitor subProgress = progress.newChild(1).setWorkRemaining(100);
                    FileLineDelimiter d = request.getLineDelimiter(subProgress.newChild(30));
                    lineDelimiterErrorsReported.add(translateLineDelimiterError(request.getShareableToChange(), d, subProgress.newChild(70)));
                }
            }

            boolean followGeneralInstruction = false;
            for (IChangePropertiesRequest request : inconsistentDelimiters) {
                ILocation location = request.getShareableToChange().getFullPath();
                IPath path = location.getAdapter(IPath.class);
                // Instructions are keyed by hierarchical paths, so a location that cannot be
                // adapted to IPath cannot be matched and is an error.
                if (path == null)
                    throw new IllegalStateException("Not a hierarchical location " + location.toOSString()); //$NON-NLS-1$
                path.removeTrailingSeparator();
                Boolean instruction = lineDelimiterInstructions.get(path.toString());
                if (instruction == null) {
                    // With a general direction of continue, unmatched requests are told explicitly
                    // not to force conversion. Other directions leave the request's setting
                    // unchanged.
                    if (generalLineDelimiterDirection == 0) {
                        request.setForceLineDelimiterConversion(false);
                    }
                    followGeneralInstruction = true;
                } else {
                    request.setForceLineDelimiterConversion(instruction);
                }
            }
            if (followGeneralInstruction) {
                return generalLineDelimiterDirection;
            }
            return 0;
        }

        /**
         * Reports each failure (5 units to read the delimiter, 5 to translate), then applies
         * instructions. Returns the general direction as soon as one file without an instruction
         * is found while that direction is non-zero, otherwise 0.
         */
        public int lineDelimiterErrors(Collection<? extends ILineDelimiterUploadFailure> failedFiles,
                IProgressMonitor monitor) throws FileSystemException {
            if (lineDelimiterErrorsReported != null) {
                SubMonitor progress = SubMonitor.convert(monitor, 10 * failedFiles.size());
                // Locks the shared list so that appends from concurrent calls using the same list
                // are serialized.
                synchronized (lineDelimiterErrorsReported) {
                    for (ILineDelimiterUploadFailure failedFile : failedFiles) {
                        FileLineDelimiter ld = failedFile.getShareable().getLineDelimiter(progress.newChild(5));
                        // The shareable's current delimiter is preferred. The delimiter recorded
                        // with the failure is used only when the shareable reports none.
                        if (ld == null)
                            ld = failedFile.getLineDelimiter();
                        lineDelimiterErrorsReported.add(translateLineDelimiterError(failedFile.getStatus().getMessage(), failedFile.getShareable(),
                                ld, progress.newChild(5)));
                    }
                }
            }
            int result = 0;
            for (ILineDelimiterUploadFailure failedFile : failedFiles) {
                ILocation location = failedFile.getShareable().getFullPath();
                IPath path = location.getAdapter(IPath.class);
                if (path == null)
                    throw new IllegalStateException("Not a hierarchical location " + location.toOSString()); //$NON-NLS-1$
                path.removeTrailingSeparator();
                Boolean instruction = lineDelimiterInstructions.get(path.toString());
                if (instruction != null) {
                    failedFile.setForceConsistentDelimiters(instruction);
                } else if (generalLineDelimiterDirection != 0) {
                    result = generalLineDelimiterDirection;
                    // The loop stops at the first file without an instruction when the general
                    // direction is non-zero, so files after it keep their current setting.
                    break;
                } else {
                    // With a general direction of continue, files without an instruction are told
                    // not to force consistent delimiters.
                    failedFile.setForceConsistentDelimiters(false);
                }
            }
            return result;
        }
    }

    /**
     * Maps a direction instruction to its code: 1 cancels, 0 continues, 2 leaves the direction unspecified.
     */
    private static int getDirection(String direction) {
        // Any other string, null included, maps to 2.
        if ("cancel".equals(direction)) {
            return 1;
        } else if ("continue".equals(direction)) {
            return 0;
        } else {
            return 2;
        }
    }

    /**
     * Public entry that turns the parameter objects into directions. It passes null for executable
     * failures, so handlers built this way never record them.
     */
    public static ChangePropertiesDilemmaHandler getChangePropertiesDilemmaHandler(ParmsLineDelimiterDilemmaHandler lineDelimiterDilemmaHandler,
            List<LineDelimiterErrorDTO> lineDelimiterErrorsReported,
            ParmsInvalidPropertiesDilemmaHandler invalidPropertiesDilemmaHandler, List<PropertyFailureDTO> propertyFailuresReported,
            ParmsInvalidMimeTypeDilemmaHandler invalidMimeTypeDilemmaHandler, List<MimeTypeErrorDTO> mimeTypeFailuresReported,
            BackupDilemmaHandler backupDilemmaHandler) {
        final int invalidPropertyDirection = getInvalidPropertyDirection(invalidPropertiesDilemmaHandler);
        final int invalidMimeTypeDirection = getInvalidMimeTypeDirection(invalidMimeTypeDilemmaHandler);
        final ChangePropertiesDilemmaHandler dilemmaHandler = getChangePropertiesDilemmaHandler(lineDelimiterDilemmaHandler,
                lineDelimiterErrorsReported, invalidPropertyDirection, propertyFailuresReported, invalidMimeTypeDirection,
                mimeTypeFailuresReported, null, backupDilemmaHandler);
        return dilemmaHandler;
    }

    /**
     * Handler for extended property changes. It only handles invalid properties: it records each
     * failing request and returns the fixed direction computed beforehand.
     */
    private static ChangeExtendedPropertiesDilemmaHandler getChangeExtendedPropertiesDilemmaHandler(final int invalidPropertyDirection,
            final List<PropertyFailureDTO> propertyFailuresReported, final BackupDilemmaHandler backupDilemmaHandler) {
        final ChangeExtendedPropertiesDilemmaHandler dilemmaHandler = new ChangeExtendedPropertiesDilemmaHandler() {
            @Override
            public int invalidProperties(List<? extends IChangeExtendedPropertiesRequest> invalidPropertyChangeRequests, IProgressMonitor monitor)
                    throws FileSystemException {
                if (propertyFailuresReported != null) {
                    SubMonitor progress = SubMonitor.convert(monitor, invalidPropertyChangeRequests.size());
                    for (IChangeExtendedPropertiesRequest request : invalidPropertyChangeRequests) {
                        SubMonitor subProgress = progress.newChild(1).setWorkRemaining(100);
                        Map<String, IStatus> invalidProperties = request.getInvalidProperties();
                        propertyFailuresReported.add(translatePropertyFailure(request.getShareableToChange(), invalidProperties,
                                subProgress.newChild(70)));
                    }
                }
                // The same precomputed direction is returned whatever the number or kind of
                // failures.
                return invalidPropertyDirection;
            }

            @Override
            public BackupDilemmaHandler getBackupDilemmaHandler() {
                return backupDilemmaHandler;
            }
        };
        return dilemmaHandler;
    }

    private static ChangePropertiesDilemmaHandler getChangePropertiesDilemmaHandler(ParmsLineDelimiterDilemmaHandler lineDelimiterDilemmaHandler,
            List<LineDelimiterErrorDTO> lineDelimiterErrorsReported, final int invalidPropertyDirection,
            final List<PropertyFailureDTO> propertyFailuresReported, final int invalidMimeTypeDirection,
            final List<MimeTypeErrorDTO> mimeTypeFailuresReported, final List<ShareableDTO> executableFailuresReported,
            final BackupDilemmaHandler backupDilemmaHandler) {
        // One line-delimiter handler is created per dilemma handler and reused by every
        // inconsistentLineDelimiters callback it receives.
        final LineDelimiterErrorHandler lineDelimiterErrorHandler = new LineDelimiterErrorHandler(lineDelimiterDilemmaHandler,
                lineDelimiterErrorsReported);

        final ChangePropertiesDilemmaHandler dilemmaHandler = new ChangePropertiesDilemmaHandler() {
            @Override
            public int inconsistentLineDelimiters(List<? extends IChangePropertiesRequest> inconsistentDelimiters, IProgressMonitor monitor)
                    throws FileSystemException {
                return lineDelimiterErrorHandler.inconsistentLineDelimiters(inconsistentDelimiters, monitor);
            }

            @Override
            public int invalidProperties(List<? extends IChangePropertiesRequest> invalidPropertyChangeRequests, IProgressMonitor monitor)
                    throws FileSystemException {
                if (propertyFailuresReported != null) {
                    // Failures are recorded only when a list was supplied. The direction is
                    // returned either way, so a caller without a list still gets the decision.
                    SubMonitor progress = SubMonitor.convert(monitor, invalidPropertyChangeRequests.size());
                    for (IChangePropertiesRequest request : invalidPropertyChangeRequests) {
                        SubMonitor subProgress = progress.newChild(1).setWorkRemaining(100);
                        Map<String, IStatus> invalidProperties = request.getInvalidProperties();
                        propertyFailuresReported.add(translatePropertyFailure(request.getShareableToChange(), invalidProperties,
                                subProgress.newChild(70)));
                    }
                }
                return invalidPropertyDirection;
            }

            @Override
            public int invalidContentTypes(List<? extends IChangePropertiesRequest> invalidContentTypeChangeRequests,
                    IProgressMonitor monitor) throws FileSystemException {
                if (mimeTypeFailuresReported != null) {
                    SubMonitor progress = SubMonitor.convert(monitor, invalidContentTypeChangeRequests.size());
                    for (IChangePropertiesRequest request : invalidContentTypeChangeRequests) {
                        SubMonitor subProgress = progress.newChild(1).setWorkRemaining(100);
                        // The requested content type is read (30 units) so the error can report
                        // which MIME type was rejected.
                        String invalidMineType = request.getContentType(subProgress.newChild(30));
                        mimeTypeFailuresReported.add(translateMineTypeFailure(request.getShareableToChange(), invalidMineType,
                                subProgress.newChild(70)));
                    }
                }
                return invalidMimeTypeDirection;
            }

            @Override
            public void executableFailures(List<? extends IChangePropertiesRequest> executableChangeRequests, IProgressMonitor monitor)
                    throws FileSystemException {
                // Executable failures have no direction. They are only collected, as translated
                // shareables, when a list was supplied.
                if (executableFailuresReported != null) {
                    for (IChangePropertiesRequest request : executableChangeRequests) {
                        executableFailuresReported.add(CoreUtil.translateShareable(request.getShareableToChange()));
                    }
                }
            }

            @Override
            public BackupDilemmaHandler getBackupDilemmaHandler() {
                return backupDilemmaHandler;
            }
        };
        return dilemmaHandler;
    }

    /**
     * Builds one failure record per shareable with one invalid-property entry for each map entry,
     * using the status message as the reason. 55 units are given to the share lookup and 45 to
     * translating it.
     */
    protected static PropertyFailureDTO translatePropertyFailure(IShareable shareable, Map<String, IStatus> invalidProperties,
            IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        PropertyFailureDTO propertyFailure = FilesystemRestClientDTOresourceFactory.eINSTANCE.createPropertyFailureDTO();
        propertyFailure.setFileName(CoreUtil.translatePath(shareable.getLocalPath()));
        propertyFailure.setShare(CoreUtil.translateShare(shareable.getShare(progress.newChild(55)), progress.newChild(45)));
        for (Map.Entry<String, IStatus> entry : invalidProperties.entrySet()) {
            InvalidPropertyDTO invalidProperty = FilesystemRestClientDTOresourceFactory.eINSTANCE.createInvalidPropertyDTO();
            invalidProperty.setPropertyName(entry.getKey());
            invalidProperty.setReason(entry.getValue().getMessage());
            propertyFailure.getInvalidProperties().add(invalidProperty);
        }
        return propertyFailure;
    }

    /**
     * Records the file, its share and the rejected MIME type, with the same 55/45 split between
     * share lookup and translation.
     */
    protected static MimeTypeErrorDTO translateMineTypeFailure(IShareable shareable, String invalidMimeType,
            IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        MimeTypeErrorDTO mimeTypeFailure = FilesystemRestClientDTOresourceFactory.eINSTANCE.createMimeTypeErrorDTO();
        mimeTypeFailure.setFileName(CoreUtil.translatePath(shareable.getLocalPath()));
        mimeTypeFailure.setShare(CoreUtil.translateShare(shareable.getShare(progress.newChild(55)), progress.newChild(45)));
        mimeTypeFailure.setMimeType(invalidMimeType);
        return mimeTypeFailure;
    }

    /**
     * Delegates with no reason, so the reason field stays unset.
     */
    public static LineDelimiterErrorDTO translateLineDelimiterError(IShareable shareable,
            FileLineDelimiter incompatibleLineDelimiterSetting, IProgressMonitor monitor) throws FileSystemException {
        return translateLineDelimiterError(null, shareable, incompatibleLineDelimiterSetting, monitor);
    }

    /**
     * Reason and delimiter are both optional. Each field is set only when its argument is
     * non-null.
     */
    public static LineDelimiterErrorDTO translateLineDelimiterError(String reason, IShareable shareable,
            FileLineDelimiter incompatibleLineDelimiterSetting, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        LineDelimiterErrorDTO failedUpload = FilesystemRestClientDTOresourceFactory.eINSTANCE.createLineDelimiterErrorDTO();
        failedUpload.setFileName(CoreUtil.translatePath(shareable.getLocalPath()));
        failedUpload.setShare(CoreUtil.translateShare(shareable.getShare(progress.newChild(55)), progress.newChild(45)));
        if (reason != null) {
            failedUpload.setReason(reason);
        }
        if (incompatibleLineDelimiterSetting != null) {
            failedUpload.setLineDelimiter(getLineDelimiter(incompatibleLineDelimiterSetting));
        }
        return failedUpload;
    }

    /**
     * Add and remove properties for the remote state of the given share.
     * 
     * @param parms parameters guiding the operation.
     * @param progress
     * @throws TeamRepositoryException
     */
    public static ResourcePropertyChangeResultDTO postResourceProperties(
                ParmsResourcePropertyUpdates parms, IProgressMonitor progress) throws TeamRepositoryException {
        // 10 units to prepare the operation and 90 to run it.
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        ResourcePropertyChangeResultDTO result = FilesystemRestClientDTOresourceFactory.eINSTANCE.createResourcePropertyChangeResultDTO();
        // Backed-up files are recorded straight into the result's own list.
        final BackupDilemmaHandler backupDilemmaHandler = BackupUtil.getBackupDilemmaHandler(parms.backupDilemmaHandler, result.getBackedUpToShed());
        final int invalidPropertyDirection = getInvalidPropertyDirection(parms.invalidPropertiesDilemmaHandler);
        final int invalidMimeTypeDirection = getInvalidMimeTypeDirection(parms.invalidMimeTypeDilemmaHandler);
        // Every failure list handed to the dilemma handler belongs to the result DTO, so anything
        // recorded during preparation or run ends up in the returned object.
        final ChangePropertiesDilemmaHandler dilemmaHandler = getChangePropertiesDilemmaHandler(parms.lineDelimiterDilemmaHandler, 
                result.getLineDelimiterFailures(), invalidPropertyDirection, result.getPropertyFailures(), 
                invalidMimeTypeDirection, result.getMimeTypeFailures(), result.getExecutableFailures(), backupDilemmaHandler);

        // A cancellation thrown while preparing (an invalid property with direction 1) or while
        // running is turned into a result marked cancelled. Other exceptions still propagate.
        try {
			IChangePropertiesOperation op = prepareChangePropertyOperation(parms, invalidPropertyDirection, dilemmaHandler, result,
                    monitor.newChild(10));
			op.run(monitor.newChild(90));
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		}
        return result;
    }

    /**
     * A missing handler gives direction 2, the same code an unrecognised instruction maps to.
     */
    private static int getInvalidPropertyDirection(ParmsInvalidPropertiesDilemmaHandler invalidPropertiesDilemmaHandler) {
        final int invalidPropertyDirection;
        if( invalidPropertiesDilemmaHandler == null){
            invalidPropertyDirection = 2;
        } else {
            invalidPropertyDirection = getDirection(invalidPropertiesDilemmaHandler.generalInstruction);
        }
        return invalidPropertyDirection;
    }
    
    private static int getInvalidMimeTypeDirection(ParmsInvalidMimeTypeDilemmaHandler parmsInvalidMimeTypeDilemmaHandler) {
        final int invalidMimeTypeDirection;
        if( parmsInvalidMimeTypeDilemmaHandler == null){
            invalidMimeTypeDirection = 2;
        } else {
        	invalidMimeTypeDirection = getDirection(parmsInvalidMimeTypeDilemmaHandler.generalInstruction);
        }
        return invalidMimeTypeDirection;
    }

    /**
     * Prepare the change properties operation, but do not run the operation
     */
    private static IChangePropertiesOperation prepareChangePropertyOperation(ParmsResourcePropertyUpdates parms,
            final int invalidPropertyDirection, final ChangePropertiesDilemmaHandler dilemmaHandler,
            ResourcePropertyChangeResultDTO result, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        // 5 units per change request, taken as each request uses them.
        SubMonitor monitor = SubMonitor.convert(progress, 5*parms.resourcePropertyChanges.length);
        IChangePropertiesOperation op = IOperationFactory.instance.getChangePropertiesOperation(dilemmaHandler);
        // Refresh settings are applied to the operation before any request is registered on it.
        RefreshUtil.configureRefresh(parms.preOpRefresh, op);
        for (ParmsResourcePropertyChange propertyChangeRequest : parms.resourcePropertyChanges) {
            // Each request names its own sandbox, so requests in one call may target different
            // sandboxes. Resolution throws when the sandbox or the resource type cannot be found.
            IShareable shareable = findShareableFor(propertyChangeRequest.sandboxPath, propertyChangeRequest.filePath, monitor.newChild(1));
            // An empty delimiter or MIME type string counts as no change, the same as null.
            if (propertyChangeRequest.lineDelimiter != null && propertyChangeRequest.lineDelimiter.length() > 0) {
                FileLineDelimiter lineDelimiter = getLineDelimiter(propertyChangeRequest.lineDelimiter);
                op.setLineDelimiter(shareable, lineDelimiter);
            }
            if (propertyChangeRequest.linkType != null) {
                // "directory" makes the link a directory link. Any other non-null value makes it a
                // file link.
                op.setIsDirectoryLink(shareable, "directory".equals(propertyChangeRequest.linkType));
            }
            if (propertyChangeRequest.mimeType != null && propertyChangeRequest.mimeType.length() > 0) {
                op.setContentType(shareable, propertyChangeRequest.mimeType);
            }

            // A null executable flag leaves the executable bit untouched.
            if (propertyChangeRequest.executable != null) {
                op.setExecutable(shareable, propertyChangeRequest.executable);
            }
            
            if (propertyChangeRequest.oslcLinksAdditions != null || propertyChangeRequest.oslcLinksRemovals != null) {
                if (propertyChangeRequest.oslcLinksAdditions != null) {
                    for (ParamsAddOSLCLink oslcLink : propertyChangeRequest.oslcLinksAdditions) {
                        op.addExternalLink(shareable,
                                LinkTypeIdentifier.createFromLinkTypeIdAndInstance(oslcLink.linkTypeID,
                                        oslcLink.linkTypeInstanceId), URI.create(oslcLink.relatedArtifactUri));
                    }
                }
                if (propertyChangeRequest.oslcLinksRemovals != null) {
                    for (ParamsRemoveOSLCLink oslcLink : propertyChangeRequest.oslcLinksRemovals) {
                        // A link to remove is identified by artifact URI and relationship URI. The
                        // empty display name, null icon and outgoing direction only fill the
                        // remaining fields.
                        OslcFileLink link = OslcFileLink.create(URI.create(oslcLink.relatedArtifactUri), "",
                                null, URI.create(oslcLink.oslcRelationshipUri), Direction.Outgoing);
                        op.removeExternalLink(shareable, link, monitor.newChild(1));
                    }
                }
            }
            // A replacement set takes priority: when it is present, any changes and removals in
            // the same request are ignored and the new map becomes the whole property set.
            if( propertyChangeRequest.replacementProperties != null){
                Map<String,String> properties = new HashMap<String,String>();
                for( ParmsProperty property : propertyChangeRequest.replacementProperties){
                    properties.put(property.propertyName, property.propertyValue);
                }
                op.setProperties(shareable,properties);
            } else if (propertyChangeRequest.propertyChanges != null|| propertyChangeRequest.propertyRemovals != null) {
                //We need to handle additions, changes, and removals, so need to get the current state of the properties
                IMetadataProperties current = shareable.getMetadataProperties(monitor.newChild(1));
                // Changes are applied without name validation in this branch. Only removal names
                // are checked below.
                Map<String, String> changes = new HashMap<String, String>();
                Set<String> removals = new HashSet<String>();
                if (propertyChangeRequest.propertyChanges != null) {
                    for (ParmsProperty property : propertyChangeRequest.propertyChanges) {
                        changes.put(property.propertyName, property.propertyValue);
                    }
                }
                Map<String, IStatus> badProperties = new HashMap<String, IStatus>();
                if (propertyChangeRequest.propertyRemovals != null) {
                    for (String property : propertyChangeRequest.propertyRemovals) {
                        IStatus status = op.validatePropertyName(property);
                        if (!status.isOK()) {
                            badProperties.put(property, status);
                            continue;
                        }
                        removals.add(property);
                    }
                }
                // Failures are recorded before deciding. Direction 1 cancels the operation, 0 goes
                // on with only the valid removals, and any other value fails with a status that
                // lists every bad property.
                if (!badProperties.isEmpty()) {
                    result.getPropertyFailures().add(translatePropertyFailure(shareable, badProperties, monitor.newChild(1)));
                    if (invalidPropertyDirection == 1) {
                        throw new OperationCanceledException();
                    } else if (invalidPropertyDirection != 0) {
                        IStatus status = new MultiStatus("com.ibm.team.filesystem.client", 0, badProperties.values().toArray(
                                new IStatus[badProperties.size()]), NLS.bind(Messages.ResourceUtil_2,
                                shareable.getLocalPath().toString()), null);
                        throw new FileSystemStatusException(status);
                    }
                }
                // Merges the current properties with the changes and removals, then sets the full
                // resulting map. For example, current {a=1, b=2} with change b=3 and removal a
                // gives {b=3}.
                MetadataProperties delta = new MetadataProperties(current.getCurrentProperties(), changes, removals);
                op.setProperties(shareable, delta.getCurrentProperties());
            }
        }
        return op;
    }

    /**
     * Converts a request's delimiter string to the delimiter enum. The overload below converts the
     * other way for error DTOs.
     */
    private static FileLineDelimiter getLineDelimiter(String lineDelimiterSetting) {
        return CoreUtil.getLineDelimiter(lineDelimiterSetting);
    }
    
    private static String getLineDelimiter(FileLineDelimiter lineDelimiterSetting) {
        return CoreUtil.getLineDelimiter(lineDelimiterSetting);
    }

    public static IShareable findShareableFor(String sandboxPath, String path, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        // Throws when the path is not a known sandbox rather than returning null.
        ISandbox sandbox = SharingManager.getInstance().getSandbox(new PathLocation(new Path(sandboxPath)), true);

        if (sandbox == null) {
            throw new TeamRepositoryException(NLS.bind(Messages.ResourceUtil_0, sandboxPath));
        }
        // The relative location is built from the path's segments. The resource type is read at
        // the absolute location, sandbox root plus path.
        IRelativeLocation resourcePath = new RelativeLocation(new Path(path).segments());
        ResourceType resourceType = CommonUtil.getResourceType(sandbox.getRoot().append(path), progress);
        if (resourceType == null) {
            // A resource whose type cannot be determined is rejected here, unlike the batch reads,
            // which fall back to FILE.
            throw new TeamRepositoryException(NLS.bind(Messages.ResourceUtil_1, path));
        }
        IShareable shareable = sandbox.findShareable(resourcePath, resourceType);
        
        return shareable; 
    }

    public static SandboxPathsResultDTO getSandboxPaths(ParmsSandboxPaths parms, IProgressMonitor progress) {
        // One unit per path, with cancellation checked after each one.
        SubMonitor monitor = SubMonitor.convert(progress, parms.pathsToResolve.length);
        SandboxPathsResultDTO result = FilesystemRestClientDTOresourceFactory.eINSTANCE.createSandboxPathsResultDTO();
        ICopyFileAreaManager cfaMgr = ICopyFileAreaManager.instance;
        ISharingManager sm = SharingManager.getInstance();
        for( String completePath : parms.pathsToResolve){
            ILocation path = new PathLocation(new Path(completePath));
            ResourceType resourceType;
            try {
                // A classification error is treated like an unknown type, so one bad path does not
                // fail the whole batch.
                resourceType = CommonUtil.getResourceType(path, monitor.newChild(1));
            } catch (FileSystemException e) {
                resourceType = ResourceType.FILE;
            }
            if (resourceType == null) {
                resourceType = ResourceType.FILE;
            }
            IShareable shareable = sm.findShareable(path, resourceType);
            // A path that is itself a copy file area root but not a registered shareable is
            // reported as a folder with an empty relative path.
            if(shareable == null){
                if (cfaMgr.copyFileAreaExists(path, 0)) {
                    shareable = new Shareable(path, RelativeLocation.EMPTY_LOCATION, ResourceType.FOLDER);
                }
            }
            // Only when asked, walks up the parents until a copy file area is found or the path is
            // empty. For example, /a/b/c with an area at /a gives sandbox /a and relative path
            // b/c.
            if(shareable == null && parms.includeNonRegisteredSandboxes){
                ILocation sandboxPath = path;
                IRelativeLocation relativePath = RelativeLocation.EMPTY_LOCATION;
                // Go up the path looking for a sandbox
                while (! sandboxPath.isEmpty() && shareable == null) {
                    if (cfaMgr.copyFileAreaExists(sandboxPath, 2)) {
                        relativePath = path.getLocationRelativeTo(sandboxPath);
                        shareable = new Shareable(sandboxPath, relativePath, resourceType);
                    } else {
                        sandboxPath = sandboxPath.getParent();
                    }
                }
            }
            // An entry is added for every path, even when no shareable was found, so output
            // positions match input positions.
            result.getPaths().add(CoreUtil.translateShareable(shareable));
            monitor.worked(1);
            if (monitor.isCanceled()){
                throw new OperationCanceledException();
            }
        }
        return result;
    }

    public static ChangeSummaryDTO getChangeSummary(ParmsChangeSummary parms, IProgressMonitor progress) throws TeamRepositoryException {
        // 10 units to connect the workspace, 10 to fetch the change set and 80 to interpret its
        // changes.
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        ChangeSummaryDTO result = FilesystemRestClientDTOresourceFactory.eINSTANCE.createChangeSummaryDTO();
        //Resolve the workspace to get access to the repo
        final IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(10));
        ITeamRepository repo = wc.teamRepository();
        
        //Resolve the changeset item to get the file changed
        IChangeSetHandle handle = CommonUtil.createChangeSetHandle(repo, parms.changeSetItemId);
        // The complete change set is fetched because both its interpreted summary and its raw
        // changes are read below.
        IChangeSet changeSet = (IChangeSet) repo.itemManager().fetchCompleteItem(handle, 0, monitor.newChild(10));
        
        IFileSystemView fsv = FileSystemCore.getFileSystemManager(repo).getFileSystemView(wc);
        final List<IChangeSetSummary> summaries = fsv.interpretChanges(Collections.singletonList(changeSet), monitor.newChild(80));
        // Exactly one change set is interpreted, so its summary is at position 0.
        IChangeSetSummary summary = summaries.get(0);
        IChangeSummary changeSummary = null;
        // The first change whose item id equals the requested one is used. If none matches, the
        // request fails.
        for( IChangeSummary cs : summary.changes()){
            if( cs.item().getItemId().getUuidValue().equals(parms.versionableItemId)){
                changeSummary = cs;
                break;
            }
        }
        if( changeSummary == null){
            throw new TeamRepositoryException("Resource not found in given change set");
        }
        // Before or after state may be absent, for example for an added or deleted item, and then
        // the matching id stays unset.
        if( changeSummary.afterState() != null){
            result.setAfterStateId(changeSummary.afterState().getStateId().getUuidValue());
        }
        if( changeSummary.beforeState() != null){
            result.setBeforeStateId(changeSummary.beforeState().getStateId().getUuidValue());
        }
        // Looks only at the first raw change for the item and reports the state id of its last
        // merge state, if there is one.
        for( IChange change : changeSet.changes()){
            if( ! change.item().getItemId().getUuidValue().equals(parms.versionableItemId)) continue;
            if( change.mergeStates().size() > 0){
                IVersionableHandle lastMergeState = (IVersionableHandle) change.mergeStates().get(change.mergeStates().size() -1);
                if( lastMergeState != null){
                    if( lastMergeState.getStateId() != null){
                        result.setLastMergeState(lastMergeState.getStateId().getUuidValue());
                    }
                }
            }
            break;
        }
        // Path hints are joined with leading slashes, for example ["src", "a.txt"] gives
        // "/src/a.txt". The new path hint is set only when present.
        result.setPathHint(toString(changeSummary.getPathHint()));
        String[] newPathHint = changeSummary.getNewPathHint();
        if( newPathHint != null) result.setNewPathHint(toString(newPathHint));
        return result;
    }

    /**
     * Pairs a versionable handle with the full path it was requested by, so custom attribute
     * results can report the caller's own path.
     */
    private static class VersionablePath {
        private final IVersionableHandle handle;
        private final String path;
        
        public VersionablePath(IVersionableHandle handle, String path){
            this.handle = handle;
            this.path = path;
        }
        
        public IVersionableHandle getHandle(){
            return this.handle;
        }
        
        public String getPath(){
            return this.path;
        }
    }
    
    /**
     * Extracts the handles in list order. Callers match the returned attributes to entries of
     * pathList by position.
     */
    public static IVersionableHandle[] getVersionables( List<VersionablePath> pathList){
        List<IVersionableHandle> cleanedList = new ArrayList<IVersionableHandle>(pathList.size());
        
        for (VersionablePath pathEntry : pathList){
            cleanedList.add(pathEntry.getHandle());
        }
        
        return cleanedList.toArray(new IVersionableHandle[cleanedList.size()]);
    }

    public static CustomAttributesDTO[] getExtendedProperties(ParmsResourceProperties parms, IProgressMonitor progress) throws TeamRepositoryException {
        // Uses the same budget as getResourceProperties: 2n + 1 units, or 3n in computeFully mode.
        SubMonitor monitor = SubMonitor.convert(progress, 2*parms.fullResourcePaths.length + 1);
        boolean computeFully = parms.computeFully != null && parms.computeFully;
        if( computeFully){
            monitor.setWorkRemaining(parms.fullResourcePaths.length*3);
        }
        
        // Keyed by shareable, so duplicate shareables collapse to one entry, and output order
        // follows map iteration rather than input order.
        Map<IShareable,String> shareables = new HashMap<>(parms.fullResourcePaths.length);
        for( String fullResourceStringPath : parms.fullResourcePaths){
            ILocation path = new PathLocation(new Path(fullResourceStringPath));
            ResourceType resourceType = CommonUtil.getResourceType(path, monitor.newChild(1));
            if( resourceType == null) resourceType = ResourceType.FILE;
            IShareable shareable = SharingManager.getInstance().findShareable(path, resourceType);
            shareables.put(shareable, fullResourceStringPath);
        }
        SharingManager.getInstance().getIgnoreManager().flushInAbsenceOfEvents(shareables.keySet(), monitor.newChild(1));
        
		Map<ITeamRepository, List<VersionablePath>> repoMap = new HashMap<ITeamRepository, List<VersionablePath>>();
		// Counts versionables found so the result array can be sized before any repository is
		// queried.
		int versionCount = 0;
		for (Map.Entry<IShareable,String> entry : shareables.entrySet()) {
			IShareable shareable = entry.getKey();
			SubMonitor resourceMonitor = monitor.newChild(1);
			resourceMonitor.setWorkRemaining(100);
			if (shareable != null) {
				IShare share = shareable.getShare(resourceMonitor.newChild(10));
				// A shareable that is not part of any share has no properties to report and is
				// skipped.
				if (share == null) {
					// Only shared shareables with a versionable are counted. Each one is grouped
					// under the repository of its share.
					continue;
				}
				ISharingDescriptor descriptor = share.getSharingDescriptor();
				IVersionableHandle versionable = shareable.getVersionable(resourceMonitor.newChild(15));
				if (versionable == null) {
					continue;
				} else {
					ITeamRepository repo = RepositoryUtils.getTeamRepositoryById(descriptor.getRepositoryId());
					VersionablePath versionPath = new VersionablePath(versionable, entry.getValue());
					versionCount ++;
					if( repo != null){
						if( repoMap.containsKey(repo)){
							repoMap.get(repo).add(versionPath);
						} else {
							List<VersionablePath> initialList = new ArrayList<VersionablePath>(1);
							initialList.add(versionPath);
							repoMap.put(repo, initialList);
						}
					}
				}
			}
		}
		
		CustomAttributesDTO[] customAttrsArr = new CustomAttributesDTO[versionCount];
		// When no requested path resolves to a versionable, an empty array is returned without any
		// repository call.
		if (versionCount == 0) {
			return customAttrsArr;
		}
		// Get the resource's properties
		int res_ind = 0;
		IWorkspaceManager wm = null;
		for (Map.Entry<ITeamRepository, List<VersionablePath>> entry : repoMap.entrySet()) {
			ITeamRepository repo = entry.getKey();
			List<VersionablePath> repoVersionables = entry.getValue();
			wm = SCMPlatform.getWorkspaceManager(repo);
			// One custom-attribute call per repository, given 5 units each. The returned array is
			// matched to repoVersionables by position.
			IItemCustomAttributes[] customAttributesList = wm.getCustomAttributes(getVersionables(repoVersionables), monitor.newChild(5));
			
			int attr_ind = 0;
			for( VersionablePath versionable : repoVersionables) {
    			SubMonitor resourceMonitor = monitor.newChild(1);
    			
    			CustomAttributesDTO customAttrs = FilesystemRestClientDTOresourceFactory.eINSTANCE.createCustomAttributesDTO();
    			// res_ind runs across all repositories, so entries from later repositories follow
    			// those of earlier ones in the output.
    			customAttrsArr[res_ind++] = customAttrs;
    			customAttrs.setFullPath(versionable.getPath());
    			customAttrs.setItemId(versionable.getHandle().getItemId().getUuidValue());
    			
    			IItemCustomAttributes currentAttrs = customAttributesList[attr_ind++];
    			
    			Set<String> customNames = currentAttrs.getAttributeNames();
    			Map<String, String> convertedProperties = new HashMap<String,String>(customNames.size());
    			  
    			for (String attr : customNames){
    			    String currentValue = currentAttrs.getAttributeValue(attr);
    			    // Attributes with a null value are reported as empty strings, so every name
    			    // returned by the repository appears in the map.
    			    if( currentValue != null){
                        convertedProperties.put(attr, currentValue);
    			    } else {
                        convertedProperties.put(attr, "");
    			    }
    			}
                customAttrs.getCustomAttributes().putAll(convertedProperties);
    			resourceMonitor.done();
			}
		}
		return customAttrsArr;
    }

    private static IChangeExtendedPropertiesOperation prepareChangeExtendedPropertyOperation(ParmsResourcePropertyUpdates parms,
            final int invalidPropertyDirection, final ChangeExtendedPropertiesDilemmaHandler dilemmaHandler, 
            ResourcePropertyChangeResultDTO result, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        // Four units per change request.
        SubMonitor monitor = SubMonitor.convert(progress, 2*parms.resourcePropertyChanges.length*2);
        IChangeExtendedPropertiesOperation op = IOperationFactory.instance.getChangeExtendedPropertiesOperation(dilemmaHandler);
        RefreshUtil.configureRefresh(parms.preOpRefresh, op);
        for (ParmsResourcePropertyChange propertyChangeRequest : parms.resourcePropertyChanges) {
            IShareable shareable = findShareableFor(propertyChangeRequest.sandboxPath, propertyChangeRequest.filePath, monitor);
            // Unlike the plain property path, both changes and removals are validated here, and
            // they are passed to the operation separately instead of being merged with the current
            // properties.
            if ( propertyChangeRequest.propertyChanges != null || propertyChangeRequest.propertyRemovals != null) {
                    Map<String, Object> changes = new HashMap<String, Object>();
                    Set<String> removals = new HashSet<String>();
                    Map<String,IStatus> badProperties = new HashMap<String, IStatus>();
                    if( propertyChangeRequest.propertyChanges != null){
                        for( ParmsProperty property : propertyChangeRequest.propertyChanges){
                            IStatus status = op.validatePropertyName(property.propertyName);
                            if( ! status.isOK()) {
                                badProperties.put(property.propertyName, status);
                            } else {
                                changes.put(property.propertyName,property.propertyValue);
                            }
                        }
                    }
                    if( propertyChangeRequest.propertyRemovals != null){
                        for( String property : propertyChangeRequest.propertyRemovals){
                            IStatus status = op.validatePropertyName(property);
                            if( ! status.isOK()) {
                                badProperties.put(property, status);
                            } else {
                                removals.add(property);
                            }
                        }
                    }
                    // Same policy as the plain variant: record the failures, cancel on direction
                    // 1, go on with only the valid names on 0, and fail with a combined status
                    // otherwise.
                    if( ! badProperties.isEmpty()){
                        result.getPropertyFailures().add(translatePropertyFailure(shareable, badProperties, monitor.newChild(1)));
                        if( invalidPropertyDirection == 1){
                            throw new OperationCanceledException();
                        } else if( invalidPropertyDirection != 0){
                            IStatus status = new MultiStatus("com.ibm.team.filesystem.client", 0, badProperties.values().toArray(new IStatus[badProperties.size()]), NLS.bind(Messages.ResourceUtil_2, shareable.getLocalPath().toString()), null);
                            throw new FileSystemStatusException(status);
                        }
                    }
                    op.setProperties(shareable,changes, removals);
            }
        }
        return op;
    }
    
    /**
     * Same flow as postResourceProperties, but its dilemma handler deals only with invalid
     * properties and backups. Line delimiter, MIME type and executable failures are not involved.
     */
    public static ResourcePropertyChangeResultDTO postExtendedProperties(ParmsResourcePropertyUpdates parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        ResourcePropertyChangeResultDTO result = FilesystemRestClientDTOresourceFactory.eINSTANCE.createResourcePropertyChangeResultDTO();
        final BackupDilemmaHandler backupDilemmaHandler = BackupUtil.getBackupDilemmaHandler(parms.backupDilemmaHandler,
                result.getBackedUpToShed());
        final int invalidPropertyDirection = getInvalidPropertyDirection(parms.invalidPropertiesDilemmaHandler);
        // The failure list of the result is passed to the handler so that invalid properties
        // reported during the run end up in the returned DTO.
        final ChangeExtendedPropertiesDilemmaHandler dilemmaHandler = getChangeExtendedPropertiesDilemmaHandler(invalidPropertyDirection, result.getPropertyFailures(), backupDilemmaHandler);

        try {
            IChangeExtendedPropertiesOperation op = prepareChangeExtendedPropertyOperation(parms, invalidPropertyDirection, dilemmaHandler,
                    result, monitor.newChild(10));
            op.run(monitor.newChild(90));
        } catch (OperationCanceledException e) {
            // Cancellation from preparation or from the run is reported by the cancelled flag
            // instead of being thrown.
            result.setCancelled(true);
        }
        return result;
    }
    
    /**
     * Joins the segments, each one preceded by '/'. An empty array gives "".
     */
    private static String toString(String[] path){
        StringBuffer buffer = new StringBuffer();
        for( String s : path){
            buffer.append('/').append(s);
        }
        return buffer.toString();
    }
}
