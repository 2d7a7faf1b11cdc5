/*
 * Converts client-side source control and sandbox objects into REST transfer objects made by the
 * DTO factories, and converts a few DTO strings back into core values. Most methods are single
 * translations with no shared state. The heavier ones, for workspace details and baseline
 * hierarchies, first collect item handles into UUID-keyed maps and fetch the full items from the
 * repository in bulk. They then pass those maps to recursive or per-item translators, which look
 * names up instead of fetching again. Progress is split across these steps with SubMonitor, and a
 * lookup a map lacks leaves the matching DTO field unset.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.DeliveryRequiresHistoryReorderingDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.FilesystemRestClientDTOchangesetFactory;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.GapChangeSetsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.ProblemChangeSetsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineHierarchyDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineSetDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ComponentHierarchyDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationDescriptor2DTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationDescriptorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConnectionDescriptor2DTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConnectionDescriptorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ExceptionDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.FilesystemRestClientDTOcoreFactory;
import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ReadScopeDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.SandboxDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.StackTraceElementDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.StatusDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceComponentDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceDetailsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceFlowEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.ComponentLockReportDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.ContributorNameDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.FilesystemRestClientDTOlocksFactory;
import com.ibm.team.filesystem.common.internal.rest.client.locks.StreamLockReportDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.VersionableLockDTO;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.ConfigurationDescriptor;
import com.ibm.team.scm.client.internal.ConnectionDescriptor;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyNode;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHierarchyResult;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.ICurrentComponentInfo;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAccessGroupScope;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IArchivedScope;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.IPrivateScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IPublicScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.dto.IUnknownScope;
import com.ibm.team.scm.common.dto.IVersionableLock;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Has no fields; every method is static and works only on its arguments and on the repository
 * calls it makes, so a result never depends on an earlier call.
 */
public class CoreUtil {

	public CoreUtil() {
		super();
	}

	/**
	 * Copies the share's sharing descriptor into a ShareDTO. Component, root versionable, context
	 * and repository identifiers become UUID strings, and the sandbox root becomes an OS-specific
	 * path string. The context flag is true only when the connection handle is a workspace handle.
	 * The loaded-with-another-name check is the only step here that can fail, and the DTO is still
	 * returned when it does.
	 */
	public static ShareDTO translateShare(IShare share, IProgressMonitor monitor) {
		ShareDTO translation = FilesystemRestClientDTOcoreFactory.eINSTANCE.createShareDTO();
		ISharingDescriptor sharingDescriptor = share.getSharingDescriptor();
		translation.setComponentItemId(sharingDescriptor.getComponent().getItemId().getUuidValue());
		translation.setComponentName(sharingDescriptor.getComponentName());
		translation.setRootVersionableItemId(sharingDescriptor.getRootVersionable().getItemId().getUuidValue());
		// The item type comes from the handle's Java type through the IVersionableHandle overload,
		// giving "file", "folder", "symbolic_link" or an empty string.
		translation.setRootVersionableItemType(getVersionableItemType(sharingDescriptor.getRootVersionable()));
		translation.setSandboxPath(share.getSandbox().getRoot().toOSString());
		// The share path is split into segments by the IRelativeLocation overload, so the DTO
		// carries a segment list rather than one joined string.
		translation.setPath(translatePath(share.getPath()));
		translation.setContextItemId(sharingDescriptor.getConnectionHandle().getItemId().getUuidValue());
		translation.setIsWorkspaceContext(sharingDescriptor.getConnectionHandle() instanceof IWorkspaceHandle);
		translation.setContextName(sharingDescriptor.getConnectionName());
		translation.setRepositoryId(sharingDescriptor.getRepositoryId().getUuidValue());
		try {
			translation.setIsLoadedWithAnotherName(share.isLoadedWithAnotherName(monitor));
		} catch (FileSystemException e) {
			// ignored, the flag is left unset
		}
		return translation;
	}

	/* Translation (from DTO to Core) */
	public static String translatePathToString(PathDTO path) {
		// Puts a slash before each segment, so segments [src, Main.java] give "/src/Main.java".
		// There is never a trailing slash, and a path with no segments gives an empty string
		// rather than "/".
		StringBuffer buf = new StringBuffer();
		for (String seg : path.getSegments()) {
			buf.append('/');
			buf.append(seg);
		}
		return buf.toString();
	}

	/* Translation (from Core to DTO) */
	public static PathDTO translatePath(IRelativeLocation path) {
		// Each translatePath overload that takes a location, shareable or string ends in
		// translatePath(String[]), which copies the segments in order into a fresh PathDTO.
		return translatePath(path.segments());
	}

	/* Translation (from Core to DTO) */
	public static PathDTO translatePath(IShareable shareable) {
		// Uses getLocalPath(), the same value translateShareable stores as the relative path.
		return translatePath(shareable.getLocalPath());
	}

	/* Translation (from Core to DTO) */
	public static PathDTO translatePath(String path) {
		// Eclipse Path splits on separators and yields no empty segments, so "/a/b/" and "a/b"
		// both give [a, b].
		return translatePath(new Path(path).segments());
	}

	/* Translation (from Core to DTO) */
	public static PathDTO translatePath(String[] pathSegments) {
		PathDTO path = FilesystemRestClientDTOcoreFactory.eINSTANCE.createPathDTO();
		// Arrays.asList wraps the array and addAll copies its elements into the DTO list, so later
		// changes to the caller's array do not reach the DTO.
		path.getSegments().addAll(Arrays.asList(pathSegments));
		return path;
	}
	
	/* Translation (from Core to DTO) */
	public static PathDTO translatePath(IAncestorReport report) {
		PathDTO path = FilesystemRestClientDTOcoreFactory.eINSTANCE.createPathDTO();
		// The first name/item pair is treated as the root and dropped, so pairs [root, src,
		// Main.java] give segments [src, Main.java]. The report must hold at least one pair,
		// otherwise the first next() throws NoSuchElementException.
		Iterator<INameItemPair> iPairs = report.getNameItemPairs().iterator();
		iPairs.next(); /* skip root instance */
		while (iPairs.hasNext()) {
			path.getSegments().add(iPairs.next().getName());
		}
		return path;
	}

	/* Translation (from Core to DTO) */
	public static ConfigurationDescriptorDTO translateConfigurationDescriptor(
			ConfigurationDescriptor descriptor) {
		// Reads the descriptor's public fields directly. The connection part gets repository id,
		// URL, context item id and a workspace flag that is true only for workspace handles, and
		// the configuration part adds just the component id.
		ConfigurationDescriptorDTO configurationDescriptor = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationDescriptorDTO();
		ConnectionDescriptorDTO connectionDescriptor = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConnectionDescriptorDTO();
		connectionDescriptor.setRepositoryId(descriptor.id.getUuidValue());
		connectionDescriptor.setRepositoryURL(descriptor.uri);
		connectionDescriptor.setContextItemId(descriptor.connectionHandle.getItemId().getUuidValue());
		connectionDescriptor.setIsWorkspaceContext(descriptor.connectionHandle instanceof IWorkspaceHandle);
		configurationDescriptor.setConnection(connectionDescriptor);
		configurationDescriptor.setComponentItemId(descriptor.componentHandle.getItemId().getUuidValue());
		return configurationDescriptor;
	}

	/* Translation (from Core to DTO) */
	public static ConfigurationDescriptor2DTO translateConfigurationDescriptor(
			IConfigurationDescriptor descriptor) {
		ConfigurationDescriptor2DTO configurationDescriptor = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationDescriptor2DTO();
		ConnectionDescriptor2DTO connectionDescriptor = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConnectionDescriptor2DTO();
		// No repository URL is set in this variant; only the repository id, context item id and
		// workspace flag go into the connection part.
		connectionDescriptor.setRepositoryId(descriptor.getRepositoryId().getUuidValue());
		IContextHandle connectionHandle = descriptor.getConnectionHandle();
		connectionDescriptor.setContextItemId(connectionHandle.getItemId().getUuidValue());
		connectionDescriptor.setIsWorkspaceContext(connectionHandle instanceof IWorkspaceHandle);
		configurationDescriptor.setConnection(connectionDescriptor);
		configurationDescriptor.setComponentItemId(descriptor.getComponentHandle().getItemId().getUuidValue());
		return configurationDescriptor;
	}

	/* Translation (from Core to DTO) */
	public static ConfigurationDescriptorDTO translateConfigurationDescriptor(ConfigurationFacade descriptor) {
		ConfigurationDescriptorDTO configurationDescriptor = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationDescriptorDTO();
		ConnectionDescriptorDTO connectionDescriptor = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConnectionDescriptorDTO();
		connectionDescriptor.setRepositoryId(descriptor.getRepositoryId().getUuidValue());
		connectionDescriptor.setRepositoryURL(descriptor.getRepositoryURI());
		// Same mapping as the ConfigurationDescriptor overload, but every value, including the
		// repository URI, is read through the facade's getters.
		IContextHandle connectionHandle = descriptor.getConnectionHandle();
		connectionDescriptor.setContextItemId(connectionHandle.getItemId().getUuidValue());
		connectionDescriptor.setIsWorkspaceContext(connectionHandle instanceof IWorkspaceHandle);
		configurationDescriptor.setConnection(connectionDescriptor);
		configurationDescriptor.setComponentItemId(descriptor.getComponentHandle().getItemId().getUuidValue());
		return configurationDescriptor;
	}

	/* Translation (from Core to DTO) */
	public static ConnectionDescriptorDTO translateConnection(
			IConnection connection) {
		ConnectionDescriptorDTO connectionDescriptor = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConnectionDescriptorDTO();
		// The repository id goes through translateRepositoryId, so it is null when the id cannot
		// be resolved, while the URL is read straight from the repository.
		ITeamRepository teamRepository = connection.teamRepository();
		connectionDescriptor.setRepositoryId(translateRepositoryId(teamRepository));
		connectionDescriptor.setRepositoryURL(teamRepository.getRepositoryURI());
		connectionDescriptor.setContextItemId(connection.getContextHandle().getItemId().getUuidValue());
		connectionDescriptor.setIsWorkspaceContext(connection.getContextHandle() instanceof IWorkspaceHandle);
		return connectionDescriptor;
	}

	/**
	 * Get the creators and modifiers for the specified baselines.
	 */
	public static Map<UUID,IContributor> fetchCreatorAndGetModifiedByForBaselines(ITeamRepository repo,
			Collection<IBaseline> baselines, IProgressMonitor monitor) throws TeamRepositoryException {
		// Keying by contributor item id removes duplicates, so a contributor who created one
		// baseline and modified three others is fetched once.
		Map<UUID, IContributorHandle> contributorHandles = new HashMap<UUID, IContributorHandle>();
		accumulateCreatorAndModifiedByForBaselines(baselines, contributorHandles);
		return fetchContributors(repo, contributorHandles, monitor);
	}
	
	/**
	 * Adds the creator and the last modifier of each baseline to the caller's map, skipping null
	 * handles; a later put for the same UUID just replaces an equivalent handle.
	 * translateWorkspace calls this before adding lock owners to the same map, so one fetch covers
	 * both.
	 */
	private static void accumulateCreatorAndModifiedByForBaselines(Collection<IBaseline> baselines, Map<UUID,IContributorHandle> contributorHandles) {
		for (IBaseline baseline: baselines) {
			IContributorHandle contributor = baseline.getCreator();
			if (contributor != null) {
				contributorHandles.put(contributor.getItemId(), contributor);
			}
			contributor = baseline.getModifiedBy();
			if (contributor != null) {
				contributorHandles.put(contributor.getItemId(), contributor);
			}
		}	
	}

	/**
	 * Fetches every collected handle in one repository round trip and keeps only results that are
	 * IContributor instances, keyed by item id. Contributors that are not returned are absent from
	 * the map, and the translators then leave the matching name field unset.
	 */
	private static Map<UUID, IContributor> fetchContributors(ITeamRepository repo,
			Map<UUID, IContributorHandle> contributorHandles, IProgressMonitor monitor) throws TeamRepositoryException {
		// The map values are copied into an ArrayList so they can be passed as the handle list the
		// item manager takes.
		Collection<?> contributors = repo.itemManager().fetchCompleteItems(new ArrayList<IContributorHandle>(contributorHandles.values()), 0, monitor);
		Map<UUID, IContributor> result = new HashMap<UUID, IContributor>(contributors.size());
		for (Object obj : contributors) {
			if (obj instanceof IContributor) {
				IContributor contributor = (IContributor)obj;
				result.put(contributor.getItemId(), contributor);
			}
		}
		return result;
	}
	
	/**
	 * Fetch all referenced components for the specified baselines
	 */
	public static Map<UUID,IComponent> fetchComponentsForBaselines(ITeamRepository repo, Collection<IBaseline> baselines, IProgressMonitor monitor) throws TeamRepositoryException {
		// Deduplicates components by item id before the bulk fetch, so ten baselines of one
		// component cause one component fetch. Each baseline's component handle is read without a
		// check, so none may be null.
		Map<UUID, IComponentHandle> componentHandles = new HashMap<UUID, IComponentHandle>();
		for (IBaseline baseline: baselines) {
			IComponentHandle componentHandle = baseline.getComponent();
			componentHandles.put(componentHandle.getItemId(), componentHandle);
		}
		Collection<?> components = repo.itemManager().fetchCompleteItems(new ArrayList<IComponentHandle>(componentHandles.values()), 0, monitor);
		Map<UUID, IComponent> result = new HashMap<UUID, IComponent>(components.size());
		// Results that are not IComponent instances are skipped, so the map can hold fewer entries
		// than there were distinct components.
		for (Object obj : components) {
			if (obj instanceof IComponent) {
				IComponent component = (IComponent)obj;
				result.put(component.getItemId(), component);
			}
		}
		return result;
	}

	/* Translation (from Core to DTO) */
	public static BaselineDTO translateBaseline(ITeamRepository repository, IBaselineHandle baselineHandle, IBaseline baseline,
			Map<UUID,IContributor> contributors, Map<UUID,IComponent> components, IBaselineConnection baselineConnection) {
		// The handle, not the baseline, supplies the item id, so a DTO is produced even when the
		// full baseline is null; it then holds only the item id and the repository id and URL.
		BaselineDTO baselineDTO = FilesystemRestClientDTOcoreFactory.eINSTANCE.createBaselineDTO();
		baselineDTO.setItemId(baselineHandle.getItemId().getUuidValue());
		baselineDTO.setRepositoryId(translateRepositoryId(repository));
		baselineDTO.setRepositoryURL(repository.getRepositoryURI());
		if (baseline != null) {
			baselineDTO.setId(baseline.getId());
			baselineDTO.setName(baseline.getName());
			baselineDTO.setComment(baseline.getComment());
			baselineDTO.setComponentItemId(baseline.getComponent().getItemId().getUuidValue());
			// Names come only from the prefetched maps and no repository call is made here, so a
			// component or contributor missing from its map just leaves its name unset.
			IComponent component = components.get(baseline.getComponent().getItemId());
			if (component != null) {
			    baselineDTO.setComponentName(component.getName());
			}
			// Dates are stored as milliseconds since the epoch through getTime().
			baselineDTO.setCreationDate(baseline.getCreationDate().getTime());
			IContributorHandle creator = baseline.getCreator();
			// The creator is read without a null check, so the baseline must have one; the
			// modifier below is optional, and both its id and name are skipped when it is absent.
			baselineDTO.setCreatorContributorItemId(creator.getItemId().getUuidValue());
			IContributor contributor = contributors.get(creator.getItemId());
			if (contributor != null) {
				baselineDTO.setCreatorContributorName(contributor.getName());
			}
			baselineDTO.setModifiedDate(baseline.modified().getTime());
			IContributorHandle modifiedBy = baseline.getModifiedBy();
			if (modifiedBy != null) {
				baselineDTO.setModifierContributorItemId(modifiedBy.getItemId().getUuidValue());
				contributor = contributors.get(modifiedBy.getItemId());
				if (contributor != null) {
					baselineDTO.setModifierContributorName(contributor.getName());
				}
			}
			// Tags need a baseline connection; translateComponent passes null, so baselines inside
			// workspace component DTOs carry no tags.
			if (baselineConnection != null) {
			    baselineDTO.setTags(baselineConnection.getTags());
			}
		}
		return baselineDTO;
	}

	/* Translation (from Core to DTO) */
	public static BaselineSetDTO translateBaselineSet(ITeamRepository repository, IBaselineSet baselineSet) {
		// Copies the set's own fields plus its baselines' item ids in the set's order. Creator,
		// modifier and owner are read without null checks, so the set must have each. Unlike
		// translateBaseline, no contributor or component names are looked up.
		BaselineSetDTO baselineSetDTO = FilesystemRestClientDTOcoreFactory.eINSTANCE.createBaselineSetDTO();
		baselineSetDTO.setComment(baselineSet.getComment());
		baselineSetDTO.setCreationDate(baselineSet.getCreationDate().getTime());
		baselineSetDTO.setCreatorContributorItemId(baselineSet.getCreator().getItemId().getUuidValue());
		baselineSetDTO.setItemId(baselineSet.getItemId().getUuidValue());
		baselineSetDTO.setModifiedDate(baselineSet.modified().getTime());
		baselineSetDTO.setModifierContributorItemId(baselineSet.getModifiedBy().getItemId().getUuidValue());
		baselineSetDTO.setName(baselineSet.getName());
		baselineSetDTO.setOwnerWorkspaceItemId(baselineSet.getOwner().getItemId().getUuidValue());
		baselineSetDTO.setRepositoryId(translateRepositoryId(repository));
		baselineSetDTO.setRepositoryURL(repository.getRepositoryURI());
		for (IBaselineHandle baselineHandle : baselineSet.getBaselines()) {
			baselineSetDTO.getBaselineItemIds().add(baselineHandle.getItemId().getUuidValue());
		}
		return baselineSetDTO;
	}

	/* Translation (from Core to DTO) */
	public static ProblemChangeSetsDTO translateProblemChangeSetsDTO(ConfigurationFacade configurationFacade, Collection<? extends IChangeSetHandle> changeSets) {
		// This overload takes the repository id straight from the facade, while the
		// IWorkspaceConnection overload below goes through translateRepositoryId; change set ids
		// are added in the collection's iteration order in both.
		ProblemChangeSetsDTO problemChangeSetsDTO = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createProblemChangeSetsDTO();
		problemChangeSetsDTO.setRepositoryId(configurationFacade.getRepositoryId().getUuidValue());
		problemChangeSetsDTO.setRepositoryURL(configurationFacade.getRepositoryURI());
		problemChangeSetsDTO.setWorkspaceItemId(configurationFacade.getContextHandle().getItemId().getUuidValue());
		for (IChangeSetHandle changeSet : changeSets) {
			problemChangeSetsDTO.getChangeSetItemIds().add(changeSet.getItemId().getUuidValue());
		}
		return problemChangeSetsDTO;
	}

	/* Translation (from Core to DTO) */
	public static ProblemChangeSetsDTO translateProblemChangeSetsDTO(IWorkspaceConnection workspace, Collection<? extends IChangeSetHandle> changeSets) {
		ProblemChangeSetsDTO problemChangeSetsDTO = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createProblemChangeSetsDTO();
		ITeamRepository teamRepository = workspace.teamRepository();
		// translateRepositoryId returns null when the id cannot be resolved, so this DTO's
		// repository id can be null.
		problemChangeSetsDTO.setRepositoryId(translateRepositoryId(teamRepository));
		problemChangeSetsDTO.setRepositoryURL(teamRepository.getRepositoryURI());
		problemChangeSetsDTO.setWorkspaceItemId(workspace.getContextHandle().getItemId().getUuidValue());
		for (IChangeSetHandle changeSet : changeSets) {
			problemChangeSetsDTO.getChangeSetItemIds().add(changeSet.getItemId().getUuidValue());
		}
		return problemChangeSetsDTO;
	}

	/* Translation (from Core to DTO) */
	public static GapChangeSetsDTO translateGapProblemChangeSetsDTO(IWorkspaceConnection workspace, Collection<IChangeSetHandle> changeSets, boolean handlingSuspended) {
		// Same fields as the workspace-connection problem change set translation, plus the
		// handlingSuspended flag, which is copied unchanged from the caller.
		GapChangeSetsDTO gapChangeSetsDTO = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createGapChangeSetsDTO();
		ITeamRepository teamRepository = workspace.teamRepository();
		gapChangeSetsDTO.setRepositoryId(translateRepositoryId(teamRepository));
		gapChangeSetsDTO.setRepositoryURL(teamRepository.getRepositoryURI());
		gapChangeSetsDTO.setWorkspaceItemId(workspace.getContextHandle().getItemId().getUuidValue());
		for (IChangeSetHandle changeSet : changeSets) {
			gapChangeSetsDTO.getChangeSetItemIds().add(changeSet.getItemId().getUuidValue());
		}
		gapChangeSetsDTO.setHandlingSuspended(handlingSuspended);
		return gapChangeSetsDTO;
	}

	/* Translation (from Core to DTO) */
	public static BaselineDTO[] translateBaselineSetHierarchyResult(IBaselineSetHierarchyResult hierarchyResult,
			IWorkspaceManager workspaceManager, IProgressMonitor monitor) throws TeamRepositoryException {
		// The whole monitor becomes one 100-tick child rescaled to 100 ticks per root; each root
		// spends 10 on opening its baseline connection and 90 on translateBaselineHierarchy. With
		// 3 roots the loop has 300 ticks, 30 for connections and 270 for translation.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// The array is sized from the root count and filled in the roots' iteration order, so
		// result[i] belongs to the i-th root.
		BaselineDTO[] result = new BaselineDTO[hierarchyResult.getRoots().size()];
		int i = 0;
		SubMonitor loopProgress = progress.newChild(100).setWorkRemaining(100 * hierarchyResult.getRoots().size());
		for (IBaselineHierarchyNode node : hierarchyResult.getRoots()) {
			IBaselineConnection baselineConnection = workspaceManager.getBaselineConnection(node.getBaselineHandle(),
					loopProgress.newChild(10));
			BaselineDTO baselineDTO = translateBaselineHierarchy(baselineConnection, loopProgress.newChild(90));
			result[i++] = baselineDTO;
		}
		return result;
	}

	/* Translation (from Core to DTO) */
	public static WorkspaceDetailsDTO translateWorkspace(IWorkspaceConnection connection, 
			boolean includeComponents, boolean includeComponentHierarchy, boolean includeFlowTargets, 
			boolean includeComponentOwner, boolean includeComponentReadScope,
			boolean includeSandboxSubfolder, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
		// Budget of 100 ticks: 10 for the basic workspace fields, 20 for components and baselines,
		// 10 for the hierarchy. setWorkRemaining(60) then resets what is left whether or not the
		// hierarchy step ran, giving 20 for contributors and 20 for owners. setWorkRemaining(20)
		// leaves 20 for read scopes, and the sandbox subfolder lookup takes a 2-tick child of
		// whatever remains.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		WorkspaceDetailsDTO workspace = translateWorkspace(connection.teamRepository(), connection.getResolvedWorkspace(),
		        progress.newChild(10));
		// Everything component-related is produced only inside this branch, so the hierarchy,
		// owner and read scope flags have no effect when includeComponents is false.
		if (includeComponents) {			
			Map<UUID, IComponent> components = new HashMap<UUID, IComponent>();
			Map<UUID, IComponent> componentsNotInWorkspace = new HashMap<UUID, IComponent>();
			Map<UUID, IBaseline> baselines = new HashMap<UUID, IBaseline>();
			Map<UUID, IAuditableHandle> componentOwners = new HashMap<UUID, IAuditableHandle>();
			Map<UUID, IReadScope> componentReadScopes = new HashMap<UUID, IReadScope>();
			Map<UUID, UUID> lockedComponents = new HashMap<UUID, UUID>();
			// Components and baselines are fetched first because every later step reads these
			// maps. The hierarchy step uses the component map to tell in-workspace components
			// apart, the contributor step needs the baselines, and the lock step walks the
			// components.
			fetchComponentsAndBaselines(connection, components, baselines, refresh, progress.newChild(20));
			
			IComponentHierarchyResult hierarchy = null;
			if (includeComponentHierarchy) {
				// The hierarchy result is kept in a local because the same object is walked again
				// later, after the component DTOs are built.
				hierarchy = connection.getComponentHierarchy(Collections.<IComponentHandle>emptySet());
				fetchComponentsNotInWorkspace(connection.teamRepository(), components, hierarchy, componentsNotInWorkspace, progress.newChild(10));
			}
			progress.setWorkRemaining(60);
			
			// Baseline creators and modifiers and component lock owners go into one handle map, so
			// a single fetchContributors call resolves all of them.
			Map<UUID, IContributorHandle> contributorHandles = new HashMap<UUID, IContributorHandle>();
			accumulateCreatorAndModifiedByForBaselines(baselines.values(), contributorHandles);
			accumultateLockByForComponents(connection, components.values(), lockedComponents, contributorHandles);
			Map<UUID, IContributor> contributors = fetchContributors(connection.teamRepository(), contributorHandles, progress.newChild(20));
			
			if (includeComponentOwner) {
				fetchOwnerForComponents(connection.teamRepository(), components, componentOwners, progress.newChild(20));
			}
			progress.setWorkRemaining(20);

			if (includeComponentReadScope) {
				fetchVisibilityForComponents(connection.teamRepository(), components, componentReadScopes, progress.newChild(20));
			}
			// One WorkspaceComponentDTO is added per component the connection reports, in
			// getComponentsInfo() order; lookups into the maps filled above replace per-component
			// repository calls.
			for (ICurrentComponentInfo currentComponentInfo : connection.getComponentsInfo()) {
				WorkspaceComponentDTO componentDto = translateComponent(connection, currentComponentInfo,
						includeComponentOwner, includeComponentReadScope, components, baselines,
						contributors, componentOwners, componentReadScopes, lockedComponents);
				workspace.getComponents().add(componentDto);
			}
			if (includeComponentHierarchy) {
				// translateComponentHierarchy marks every node as non-root, so only these
				// top-level DTOs are switched to root, after the recursive call returns.
				for (IComponentHierarchyNode node : hierarchy.getRoots()) {
					ComponentHierarchyDTO componentHierarchyDto = translateComponentHierarchy(
							connection.getResolvedWorkspace(), node, components, componentsNotInWorkspace);
					componentHierarchyDto.setRoot(true);
					workspace.getComponentHierarchies().add(componentHierarchyDto);
				}
			}
		}
		
		if (includeFlowTargets) {
			translateFlowTargets(connection, workspace);
		}
		
		if (includeSandboxSubfolder) {
			// The parent folder is copied as is; the default-subfolder flag below is derived
			// separately from the workspace's configuration data.
			workspace.setSandboxSubfolder(connection.getParentFolder());
			boolean useDefaultSandboxSubfolder;
			try {
				useDefaultSandboxSubfolder = connection.getWorkspaceParentFolderConfigurationData(progress.newChild(2));
			} catch (TeamRepositoryException e) {
				// A TeamRepositoryException from the configuration lookup does not fail the whole
				// translation; it is reported as useDefaultSandboxSubfolder false.
				useDefaultSandboxSubfolder = false;
			}
			workspace.setUseDefaultSandboxSubfolder(useDefaultSandboxSubfolder);
		}
		progress.done();
		return workspace;
	}

	/* Translation (from Core to DTO) */
	public static WorkspaceDetailsDTO translateWorkspace(IWorkspaceConnection connection, 
			boolean includeComponents, boolean includeComponentHierarchy, boolean includeFlowTargets, 
			boolean includeComponentOwner, boolean includeComponentReadScope, IProgressMonitor monitor
			) throws TeamRepositoryException {
		// Shorter overload: the sandbox subfolder and refresh flags both default to false, so
		// items use the non-refresh fetch and the subfolder fields stay unset.
		return translateWorkspace(connection, includeComponents, includeComponentHierarchy, includeFlowTargets, 
				includeComponentOwner, includeComponentReadScope, false, false, monitor);
	}

	/**
	 * For each component with a non-empty lock owner id, builds a contributor handle from that id.
	 * The handle goes into contributorHandles so the owner's name is fetched with the baseline
	 * contributors, and lockedComponents maps component id to owner id for translateComponent. A
	 * null or empty owner string leaves the component out of both maps.
	 */
	private static void accumultateLockByForComponents(IWorkspaceConnection connection,
			Collection<IComponent> components, Map<UUID, UUID> lockedComponents,
			Map<UUID, IContributorHandle> contributorHandles) {
		for (IComponent component : components) {
			String lockOwnerItemID = connection.getLockOwnerItemID(component);
			if (lockOwnerItemID != null && !lockOwnerItemID.isEmpty()) {
				// The owner id string must be a valid UUID because UUID.valueOf parses it; the
				// handle is created from the item id alone, with null as the second argument.
				IContributorHandle contributorHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(lockOwnerItemID), null);
				contributorHandles.put(contributorHandle.getItemId(), contributorHandle);
				lockedComponents.put(component.getItemId(), contributorHandle.getItemId());
			}
		}
		
	}

	/* Translation (from Core to DTO) */
	public static BaselineDTO translateBaselineHierarchy(IBaselineConnection connection,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// Budget of 125 ticks: 25 for reading the hierarchy, 25 for fetching baselines, 25 for
		// fetching components, and 1 each for contributors and the baseline connection.
		SubMonitor progress = SubMonitor.convert(monitor, 125);
		ITeamRepository teamRepository = connection.teamRepository();
		
		IBaselineHierarchyResult baselineHierarchy = connection.getBaselineHierarchy(progress.newChild(25));
	
		/* Retrieve the baselines in flattened manner */
		Map<UUID, IBaselineHandle> flattenedSubcomponents = baselineHierarchy.getFlattenedElementsMap();
		// The flattened map is keyed by item id, so each baseline in the hierarchy is fetched once
		// even if it appears under several parents.
		Collection<IBaselineHandle> values = flattenedSubcomponents.values();
		List<IBaselineHandle> allBaselines = new ArrayList<IBaselineHandle>(values);
		
	    // fetch the baselines
	    Collection<?> fetched = teamRepository.itemManager().fetchCompleteItems(allBaselines, 0, progress.newChild(25));
	    
	    // Only IBaseline results are kept; each kept baseline adds its component handle to a plain
	    // list, which can hold repeats when baselines share a component.
	    Map<UUID, IBaseline> baselines = new HashMap<UUID, IBaseline>();
	    List<IComponentHandle> allComponents = new ArrayList<IComponentHandle>();
	    for (Object obj : fetched) {
	    	if (obj instanceof IBaseline) {
	    		IBaseline baseline = (IBaseline)obj;
	    		baselines.put(baseline.getItemId(), baseline);
	    		allComponents.add(baseline.getComponent());
	    	}
	    }
	    
        // fetch the components
        Collection<?> fetchedComponents = teamRepository.itemManager().fetchCompleteItems(allComponents, 0,
                progress.newChild(25));
        Map<UUID, IComponent> components = new HashMap<UUID, IComponent>();
        for (Object obj : fetchedComponents) {
            if (obj instanceof IComponent) {
                IComponent component = (IComponent)obj;
                components.put(component.getItemId(), component);
            }
        }
        
	    // fetch the contributors
	    Map<UUID, IContributor> contributors = fetchCreatorAndGetModifiedByForBaselines(teamRepository, baselines.values(), progress.newChild(1));
	    
        // The top baseline is looked up in the fetched map by item id; if it was not returned,
        // translateBaseline gets null and produces a DTO with only ids and repository fields.
        IBaselineHandle baselineHandle = connection.getBaseline();
	    IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(teamRepository);
	    // A second baseline connection for the same baseline supplies the tags that
	    // translateBaseline copies.
	    IBaselineConnection baselineConnection = workspaceManager.getBaselineConnection(baselineHandle, progress.newChild(1));

	    // finally create the hierarchy
		BaselineDTO translateBaseline = translateBaseline(teamRepository, baselineHandle, baselines.get(baselineHandle.getItemId()), contributors, components, baselineConnection);
		// Each root node becomes a BaselineHierarchyDTO built from the maps fetched above, with no
		// further repository calls, and is marked as a root after the recursive translation
		// returns.
		for (IBaselineHierarchyNode node : baselineHierarchy.getRoots()) {
			BaselineHierarchyDTO dto = translateBaselineHierarchy(node, teamRepository, baselines, contributors, components);
			dto.setRoot(true);
			translateBaseline.setHierarchy(dto);
		}
		return translateBaseline;
	}

	/**
	 * Walks the component hierarchy breadth first with a queue, collecting handles of components
	 * the workspace does not contain; a component seen at several places is kept once, keyed by
	 * UUID. The handles are then fetched in one call, and only IComponent results go into
	 * componentsNotInWorkspace, so components the repository does not return stay absent and later
	 * show as inaccessible.
	 */
	public static void fetchComponentsNotInWorkspace(ITeamRepository repository,
			Map<UUID, IComponent> componentsInWorkspace, IComponentHierarchyResult hierarchy,
			Map<UUID, IComponent> componentsNotInWorkspace, SubMonitor monitor) throws TeamRepositoryException {
		Queue<IComponentHierarchyNode> toVisit = NewCollection.arrayQueue();
		toVisit.addAll(hierarchy.getRoots());
		Map<UUID, IComponentHandle> componentsNotInWorkspaceHandles = new HashMap<UUID, IComponentHandle>();
		while (!toVisit.isEmpty()) {
			IComponentHierarchyNode node = toVisit.remove();
			IComponentHandle parentComponent = node.getComponentHandle();
			UUID parentUuid = parentComponent.getItemId();
			// Membership is decided only by componentsInWorkspace, so that map must already be
			// filled, as fetchComponentsAndBaselines does before translateWorkspace calls this.
			if (!componentsInWorkspace.containsKey(parentUuid)) {
				componentsNotInWorkspaceHandles.put(parentUuid, parentComponent);
			}
			for (IComponentHierarchyNode child : node.getChildren()) {
				toVisit.add(child);
			}
		}
		Collection<?> componentsNotInWorkspaceList = repository.itemManager().fetchCompleteItems(
				new ArrayList<IComponentHandle>(componentsNotInWorkspaceHandles.values()),
				0, monitor);
		for (Object obj : componentsNotInWorkspaceList) {
			if (obj instanceof IComponent) {
				IComponent componentNotInWorkspace = (IComponent)obj;
			    componentsNotInWorkspace.put(componentNotInWorkspace.getItemId(), componentNotInWorkspace);
			}
		}
	}
	
	/* Translation (from Core to DTO) */
	public static ComponentHierarchyDTO translateComponentHierarchy(IWorkspace workspace, IComponentHierarchyNode node,
			Map<UUID, IComponent> componentsInWorkspace, Map<UUID, IComponent> componentsNotInWorkspace) {
		// Builds the DTO depth first, recursing into each child with the same maps. inWorkspace is
		// true only when the first map has the component; accessible is true when either map has
		// it, and only then is the name set. Example: a component absent from the workspace but
		// returned by the not-in-workspace fetch gives inWorkspace false, accessible true and a
		// name.
		ComponentHierarchyDTO componentHierarchyDto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createComponentHierarchyDTO();
		UUID componentUuid = node.getComponentHandle().getItemId();
		IComponent component = componentsInWorkspace.get(componentUuid);
		componentHierarchyDto.setInWorkspace(component != null);
		if (component == null) {
			component = componentsNotInWorkspace.get(componentUuid);
		}
		componentHierarchyDto.setAccessible(component != null);
		if (component != null) {
			componentHierarchyDto.setName(component.getName());
		}
		componentHierarchyDto.setWorkspaceItemId(workspace.getItemId().getUuidValue());
		componentHierarchyDto.setComponentItemId(componentUuid.getUuidValue());
		// Every node starts as a non-root; the caller that iterates the hierarchy roots sets root
		// to true afterwards.
		componentHierarchyDto.setRoot(false);
		componentHierarchyDto.setBranchContainsCycles(node.isBranchContainsCycles());
		componentHierarchyDto.setInCycle(node.isInCycle());
		for (UUID ancestorUuid : node.getAncestorPath()) {
			componentHierarchyDto.getAncestorPath().add(ancestorUuid.getUuidValue());
		}
		for (IComponentHierarchyNode child : node.getChildren()) {
			ComponentHierarchyDTO childDto = translateComponentHierarchy(workspace, child, componentsInWorkspace, componentsNotInWorkspace);
			componentHierarchyDto.getSubcomponents().add(childDto);
		}
		return componentHierarchyDto;
	}

	/* Translation (from Core to DTO) */
	private static BaselineHierarchyDTO translateBaselineHierarchy(IBaselineHierarchyNode node,
			ITeamRepository repository, Map<UUID, IBaseline> allBaselines, Map<UUID,IContributor> contributors,
			Map<UUID,IComponent> components){
		
		// Mirrors translateBaseline for one hierarchy node, reading only from prefetched maps,
		// then recurses into the children. When the node's baseline is missing from allBaselines,
		// the DTO still carries item id, repository fields, cycle flags and ancestors, with
		// accessible false and no names or dates.
		BaselineHierarchyDTO baselineHierarchyDto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createBaselineHierarchyDTO();
		IBaseline baseline = allBaselines.get(node.getBaselineHandle().getItemId());
		baselineHierarchyDto.setItemId(node.getBaselineHandle().getItemId().getUuidValue());
        baselineHierarchyDto.setRepositoryId(translateRepositoryId(repository));
        baselineHierarchyDto.setRepositoryURL(repository.getRepositoryURI());
        baselineHierarchyDto.setRoot(false);
        baselineHierarchyDto.setBranchContainsCycles(node.isBranchContainsCycles());
        baselineHierarchyDto.setInCycle(node.isInCycle());
        baselineHierarchyDto.setAccessible(baseline != null);
		if (baseline != null) {
			baselineHierarchyDto.setId(baseline.getId());
		    baselineHierarchyDto.setName(baseline.getName());
		    baselineHierarchyDto.setComment(baseline.getComment());
		    UUID componentItemId = baseline.getComponent().getItemId();
			baselineHierarchyDto.setComponentItemId(componentItemId.getUuidValue());
			IComponent component = components.get(componentItemId);
	        if (component != null) {
	        	baselineHierarchyDto.setComponentName(component.getName());
	        }
			baselineHierarchyDto.setCreationDate(baseline.getCreationDate().getTime());
			IContributorHandle creator = baseline.getCreator();
			// As in translateBaseline, the creator must be non-null while the modifier is
			// optional.
			baselineHierarchyDto.setCreatorContributorItemId(creator.getItemId().getUuidValue());
			IContributor contributor = contributors.get(creator.getItemId());
			if (contributor != null) {
				baselineHierarchyDto.setCreatorContributorName(contributor.getName());
			}
			baselineHierarchyDto.setModifiedDate(baseline.modified().getTime());
			IContributorHandle modifiedBy = baseline.getModifiedBy();
			if (modifiedBy != null) {
				baselineHierarchyDto.setModifierContributorItemId(modifiedBy.getItemId().getUuidValue());
				contributor = contributors.get(modifiedBy.getItemId());
				if (contributor != null) {
					baselineHierarchyDto.setModifierContributorName(contributor.getName());
				}
			}
		}
		for (UUID ancestorUuid : node.getAncestorPath()) {
			baselineHierarchyDto.getAncestorPath().add(ancestorUuid.getUuidValue());
		}
		for (IBaselineHierarchyNode child : node.getChildren()) {
			BaselineHierarchyDTO childDto = translateBaselineHierarchy(child, repository, allBaselines, contributors, components);
			baselineHierarchyDto.getSubbaselines().add(childDto);
		}
		return baselineHierarchyDto;
	}
	
	private static void translateFlowTargets(IWorkspaceConnection connection,
			WorkspaceDetailsDTO workspace) {
		// Merges the flow table's accept sources and deliver targets into one entry per flow node
		// item id, keeping only workspace handles. The four collaboration handles are looked up
		// once and passed to every translateFlowEntry call; a null descriptor becomes a null
		// handle, which marks no entry as current or default.
		List<WorkspaceFlowEntryDTO> flowEntries = workspace.getFlowEntries();
		IFlowTable flowTable = connection.getFlowTable();
		ConnectionDescriptor defaultIncomingCollaboration = FlowTableUtil.getDefaultIncomingCollaborationDescriptor(connection);
		IWorkspaceHandle defaultIncomingCollaborationHandle = (IWorkspaceHandle)(defaultIncomingCollaboration == null ? null : defaultIncomingCollaboration.connectionHandle);
		ConnectionDescriptor defaultOutgoingCollaboration = FlowTableUtil.getDefaultOutgoingCollaborationDescriptor(connection);
		IWorkspaceHandle defaultOutgoingCollaborationHandle = (IWorkspaceHandle)(defaultOutgoingCollaboration == null ? null : defaultOutgoingCollaboration.connectionHandle);
		ConnectionDescriptor currentIncomingCollaboration = FlowTableUtil.getCurrentIncomingCollaborationDescriptor(connection);
		IWorkspaceHandle currentIncomingCollaborationHandle = (IWorkspaceHandle)(currentIncomingCollaboration == null ? null : currentIncomingCollaboration.connectionHandle);
		ConnectionDescriptor currentOutgoingCollaboration = FlowTableUtil.getCurrentOutgoingCollaborationDescriptor(connection);
		IWorkspaceHandle currentOutgoingCollaborationHandle = (IWorkspaceHandle)(currentOutgoingCollaboration == null ? null : currentOutgoingCollaboration.connectionHandle);
		Map<UUID, WorkspaceFlowEntryDTO> flowIdToEntryMap = new HashMap<UUID, WorkspaceFlowEntryDTO>();
		for (IFlowEntry entry : flowTable.acceptSources()) {
			IFlowNodeHandle flowNode = entry.getFlowNode();
			// The first accept source for a given node wins; later accept sources for the same
			// node are skipped.
			if (flowNode instanceof IWorkspaceHandle && ! flowIdToEntryMap.containsKey(flowNode.getItemId())) {
				WorkspaceFlowEntryDTO flowEntryDTO = translateFlowEntry(entry,
						defaultIncomingCollaborationHandle, defaultOutgoingCollaborationHandle,
						currentIncomingCollaborationHandle, currentOutgoingCollaborationHandle,
						connection.teamRepository(), flowTable.getComponentScopes(flowNode));
				flowEntryDTO.setIncomingFlow(true);
				flowIdToEntryMap.put(flowNode.getItemId(), flowEntryDTO);
			}
		}
		for (IFlowEntry entry : flowTable.deliverTargets()) {
			IFlowNodeHandle flowNode = entry.getFlowNode();
			if (flowNode instanceof IWorkspaceHandle) {
				// A node that is both an accept source and a deliver target reuses the DTO from
				// its accept source, so it ends with incoming and outgoing both true and keeps
				// that entry's repository fields and scoped components. A workspace in both lists
				// thus yields one entry, not two.
				WorkspaceFlowEntryDTO flowEntryDTO = flowIdToEntryMap.get(flowNode.getItemId());
				if (flowEntryDTO == null) {
					flowEntryDTO = translateFlowEntry(entry,
							defaultIncomingCollaborationHandle, defaultOutgoingCollaborationHandle,
							currentIncomingCollaborationHandle, currentOutgoingCollaborationHandle,
							connection.teamRepository(), flowTable.getComponentScopes(flowNode));
				}
				flowEntryDTO.setOutgoingFlow(true);
				flowIdToEntryMap.put(flowNode.getItemId(), flowEntryDTO);
			}
		}
		// Entries are added in HashMap value order, so their order in the DTO does not follow the
		// flow table.
		flowEntries.addAll(flowIdToEntryMap.values());
	}

	private static WorkspaceComponentDTO translateComponent(IWorkspaceConnection connection,
			ICurrentComponentInfo currentComponentInfo,
            boolean includeComponentOwner, boolean includeComponentReadScope,
            Map<UUID, IComponent> components, Map<UUID, IBaseline> baselines, Map<UUID, IContributor> contributors,
            Map<UUID, IAuditableHandle> componentOwners, Map<UUID, IReadScope> componentReadScopes,
            Map<UUID, UUID> lockedComponents) {
		// Builds one component DTO from the prefetched maps plus connection calls for the active
		// and current change sets; name and root folder are set only when the component itself was
		// fetched.
		WorkspaceComponentDTO componentDto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createWorkspaceComponentDTO();
		IComponentHandle componentHandle = currentComponentInfo.getComponent();
		UUID componentUuid = componentHandle.getItemId();
		componentDto.setItemId(componentUuid.getUuidValue());
		IComponent component = components.get(componentUuid);
		if (component != null) {
			componentDto.setName(component.getName());
			componentDto.setRootFolder(component.getRootFolder().getItemId().getUuidValue());
		}
		// Each element of the untyped list is cast to IChangeSetHandle, and the ids are added in
		// list order.
		List<?> changeSetHandles = connection.activeChangeSets(componentHandle);
		for (Iterator<?> i = changeSetHandles.iterator(); i.hasNext();) {
			IChangeSetHandle changeSet = (IChangeSetHandle)i.next();
			componentDto.getActiveChangeSetIds().add(changeSet.getItemId().getUuidValue());
		}
		IChangeSetHandle currentChangeSet = connection.getCurrentChangeSet(componentHandle);
		if (currentChangeSet != null) {
			componentDto.setCurrentChangeSetId(currentChangeSet.getItemId().getUuidValue());
		}
		// isAtBaseline starts true and is recomputed only when the basis baseline was fetched:
		// then it is true exactly when the hierarchy has not diverged from the basis. A basis
		// missing from the map therefore reports at baseline with no baseline DTO.
		IBaseline baseline = baselines.get(currentComponentInfo.basis().getItemId());
		boolean isAtBaseline = true;
		if (baseline != null) {
			BaselineDTO baselineDTO = translateBaseline(connection.teamRepository(),
					(IBaselineHandle)baseline.getItemHandle(), baseline, contributors, components, null);
			componentDto.setBaseline(baselineDTO);
			isAtBaseline = !currentComponentInfo.isHierarchyDivergedFromBasis();
		}
		componentDto.setAtBaseline(isAtBaseline);
		// Owner and read scope are set only when requested. A component whose owner was null or
		// not found gets a null owner, and a missing scope goes to translate(null), which yields
		// unknown_scope.
		if (includeComponentOwner) {
			IAuditableHandle owner = componentOwners.get(componentUuid);
			componentDto.setOwner(owner);
		}
		if (includeComponentReadScope) {
			IReadScope scope = componentReadScopes.get(componentUuid);
			componentDto.setReadScope(translate(scope));
		}
		// A locked component gets a ContributorNameDTO even when the owner's contributor record
		// was not fetched, and then only the id is filled. isCurrentUser stays false when nobody
		// is logged in.
		UUID lockedById = lockedComponents.get(componentUuid);
		if (lockedById != null) {
			IContributor contributor = contributors.get(lockedById);
			boolean isCurrentUser = false;
			if (connection.teamRepository().loggedInContributor() != null) {
				isCurrentUser = connection.teamRepository().loggedInContributor().getItemId().equals(lockedById);
			}
			componentDto.setLockedBy(getContributorNameDTO(lockedById, contributor, isCurrentUser));
		}
		return componentDto;
	}

	private static void fetchComponentsAndBaselines(IWorkspaceConnection connection, Map<UUID, IComponent> components,
			Map<UUID, IBaseline> baselines, boolean refresh, SubMonitor monitor) throws TeamRepositoryException {
		// Two handles per component, the component and its basis baseline, so the list is presized
		// to twice the component count; all go into one fetch and the results are split by type
		// into the two output maps.
		List<IAuditableHandle> toRetrieve = new ArrayList<IAuditableHandle>(2*connection.getComponentsInfo().size());
		for (ICurrentComponentInfo currentComponentInfo : connection.getComponentsInfo()) {
		    toRetrieve.add(currentComponentInfo.getComponent());
		    toRetrieve.add(currentComponentInfo.basis());
		}
	    // refresh chooses the flags argument passed to fetchCompleteItems: 1 when true, 0
	    // otherwise; the other fetches in this class all pass 0.
	    int refreshFlag = refresh ? 1 : 0;
		Collection<?> items = connection.teamRepository().itemManager().fetchCompleteItems(toRetrieve, refreshFlag,
				monitor);
		for (Object auditable : items) {
			if (auditable instanceof IComponent) {
				IComponent component = (IComponent)auditable;
			    components.put(component.getItemId(), component);
			}
			if (auditable instanceof IBaseline) {
				IBaseline baseline = (IBaseline)auditable;
			    baselines.put(baseline.getItemId(), baseline);
			}
		}
	}

	/**
	 * Read scopes come back as a list matched to the components by position, so
	 * visibilities.get(i) belongs to componentsList.get(i) and the list order used for the request
	 * must be kept. Unlike fetchOwnerForComponents, null scopes are stored as returned.
	 */
	private static void fetchVisibilityForComponents(ITeamRepository repo, Map<UUID, IComponent> components,
			Map<UUID, IReadScope> vizByOwner, SubMonitor monitor) throws TeamRepositoryException {
		List<IComponentHandle> componentsList = new ArrayList<IComponentHandle>(components.values());
		// An empty component map skips the repository call; the empty list makes the loop run zero
		// times and leaves vizByOwner unchanged.
		List<IReadScope> visibilities = components.isEmpty() ? Collections.EMPTY_LIST : SCMPlatform.getWorkspaceManager(repo).findReadScopeForComponents(componentsList, monitor.newChild(20));
		for (int i = 0; i < visibilities.size(); i++) {
			IReadScope viz = visibilities.get(i);
			IComponentHandle comp = componentsList.get(i);
			vizByOwner.put(comp.getItemId(), viz);
		}
	}

	/**
	 * Same positional matching as fetchVisibilityForComponents, but null owners are skipped, so a
	 * component with no owner is absent from byOwner and empty input makes no repository call.
	 */
	private static void fetchOwnerForComponents(ITeamRepository repo, Map<UUID, IComponent> components,
			Map<UUID, IAuditableHandle> byOwner, SubMonitor monitor) throws TeamRepositoryException {
		List<IComponent> componentsList = new ArrayList<IComponent>(components.values());
		List<IAuditableHandle> owners = components.isEmpty() ? Collections.EMPTY_LIST : SCMPlatform.getWorkspaceManager(repo).findOwnersForComponents(componentsList, monitor.newChild(20));
		for (int i = 0; i < owners.size(); i++) {
			IAuditableHandle owner = owners.get(i);
			IComponentHandle comp = componentsList.get(i);
			if (owner != null) {
				byOwner.put(comp.getItemId(), owner);
			}
		}
	}

	/* Translation (from Core to DTO) */
	public static WorkspaceDetailsDTO translateWorkspace(ITeamRepository repo, IWorkspace workspace, SubMonitor newChild)
			throws TeamRepositoryException {
		// Fills the workspace-level fields that need no component data. The monitor is used only
		// by the lock owner fetch below, so for an unlocked stream or a non-stream workspace it is
		// never consumed.
		WorkspaceDetailsDTO workspaceDetails = FilesystemRestClientDTOcoreFactory.eINSTANCE.createWorkspaceDetailsDTO();
		workspaceDetails.setRepositoryId(translateRepositoryId(repo));
		workspaceDetails.setRepositoryURL(repo.getRepositoryURI());
		workspaceDetails.setItemId(workspace.getItemId().getUuidValue());
		workspaceDetails.setOwner(workspace.getOwner());
		workspaceDetails.setName(workspace.getName());
		workspaceDetails.setDescription(workspace.getDescription());
		workspaceDetails.setStream(workspace.isStream());
		workspaceDetails.setReadScope(translate(workspace.getReadScope()));
		// streams carry the exclusive file lock patterns and the lock owner
		if (workspace.isStream()) {
			Map<String, String> properties = workspace.getProperties();
			// The pattern string is copied as stored; a key mapped to null is treated the same as
			// a missing key, and the field stays unset.
			if (properties.containsKey("exclusiveFileLockPattern")) { //$NON-NLS-1$
				String patternString = properties.get("exclusiveFileLockPattern"); //$NON-NLS-1$
				if (patternString != null) {
					workspaceDetails.setExclusiveFileLockPatterns(patternString);
				}
			}
			
			if (workspace.isLocked()) {
				// The lock owner id is parsed with UUID.valueOf and resolved with a single
				// fetchCompleteItem call, whereas component lock owners are resolved in bulk
				// through fetchContributors.
				UUID contributorId = UUID.valueOf(workspace.getLockOwnerItemID());
				IContributorHandle contributorHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(contributorId, null);
				IContributor contributor =  (IContributor) repo.itemManager().fetchCompleteItem(contributorHandle, 0, newChild);
				boolean isCurrentUser = false;
				if (repo.loggedInContributor() != null) {
					isCurrentUser = repo.loggedInContributor().getItemId().equals(contributorId);
				}
				ContributorNameDTO contributorDTO = getContributorNameDTO(contributorId, contributor, isCurrentUser);
				workspaceDetails.setLockedBy(contributorDTO);
			}
		}
		return workspaceDetails;
	}
	
	/**
	 * With no contributor record, only lockedById is written; with one, its own item id, name and
	 * user id are used. isCurrentUser is copied as given, and both callers here compute it by
	 * comparing against the logged-in contributor.
	 */
	public static ContributorNameDTO getContributorNameDTO(UUID lockedById, IContributor contributor, boolean isCurrentUser) {
		ContributorNameDTO contributorDTO = FilesystemRestClientDTOlocksFactory.eINSTANCE.createContributorNameDTO();
		if (contributor == null) {
			contributorDTO.setContributorItemId(lockedById.getUuidValue());
		} else {
			contributorDTO.setContributorItemId(contributor.getItemId().getUuidValue());
			contributorDTO.setName(contributor.getName());
			contributorDTO.setUserId(contributor.getUserId());
		}
		contributorDTO.setCurrentUser(isCurrentUser);
		return contributorDTO;
	}

	/* Translation (from Core to DTO) */
	private static ReadScopeDTO translate(IReadScope scope) {
		// The instanceof checks run in this order and the first match wins, so a scope
		// implementing several of these interfaces gets the earliest label. A null scope matches
		// none and becomes unknown_scope, the same label as IUnknownScope.
		ReadScopeDTO dto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createReadScopeDTO();
		if (scope instanceof IContributorDeferringScope) {
			dto.setReadScope("contributor_deferring_scope"); //$NON-NLS-1$
			// Only the contributor-deferring and access-group branches fill defersTo; every other
			// label leaves it unset.
			dto.setDefersTo(((IContributorDeferringScope)scope).getScope());
		} else if (scope instanceof IPrivateScope) {
			dto.setReadScope("private_scope"); //$NON-NLS-1$
		} else if (scope instanceof IArchivedScope) {
			dto.setReadScope("archived_scope"); //$NON-NLS-1$
		} else if (scope instanceof IProcessAreaScope) {
			dto.setReadScope("process_area_scope"); //$NON-NLS-1$
		} else if (scope instanceof IPublicScope) {
			dto.setReadScope("public_scope"); //$NON-NLS-1$
		} else if (scope instanceof ITeamAreaPrivateScope) {
			dto.setReadScope("team_area_private_scope"); //$NON-NLS-1$
		} else if (scope instanceof IAccessGroupScope) {
			dto.setReadScope("access_group_scope"); //$NON-NLS-1$
			// The access group is read through the concrete AccessGroupScope class, so the scope
			// must be that class and not only an IAccessGroupScope.
			dto.setDefersTo(((AccessGroupScope)scope).getAccessGroup());
		} else if (scope instanceof IUnknownScope) {
			dto.setReadScope("unknown_scope"); //$NON-NLS-1$
		} else {
			dto.setReadScope("unknown_scope"); //$NON-NLS-1$
		}
		return dto;
	}
	
	/* Translation (from Core to DTO) */
	private static WorkspaceFlowEntryDTO translateFlowEntry(IFlowEntry entry,
			IWorkspaceHandle defaultIncomingCollaborationHandle, 
			IWorkspaceHandle defaultOutgoingCollaborationHandle, 
			IWorkspaceHandle currentIncomingCollaborationHandle, 
			IWorkspaceHandle currentOutgoingCollaborationHandle, 
			ITeamRepository repo,
			Collection<IComponentHandle> componentScopes) {
		// When the entry has no remote repository URI, the local repository's URL and id are used;
		// otherwise both come from the entry, and the remote id is then read without a null check.
		WorkspaceFlowEntryDTO flowEntry = FilesystemRestClientDTOcoreFactory.eINSTANCE.createWorkspaceFlowEntryDTO();
		if (entry.getRemoteRepositoryURI() == null) {
			flowEntry.setRepositoryURL(repo.getRepositoryURI());
			flowEntry.setRepositoryId(translateRepositoryId(repo));
		} else {
			flowEntry.setRepositoryURL(entry.getRemoteRepositoryURI());
			flowEntry.setRepositoryId(entry.getRemoteRepositoryIdentifier().getUuidValue());
		}
		flowEntry.setWorkspaceItemId(entry.getFlowNode().getItemId().getUuidValue());
		// Each of the four flags compares the entry's flow node with one collaboration handle by
		// item id, and a null handle leaves that flag false. Example: if the current incoming
		// collaboration is this node but the default one is another, currentIncomingFlow is true
		// and defaultIncomingFlow false.
		boolean isCurrentFlow = false;
		if (currentIncomingCollaborationHandle != null) {
			isCurrentFlow = currentIncomingCollaborationHandle.sameItemId(entry.getFlowNode());
		}
		flowEntry.setCurrentIncomingFlow(isCurrentFlow);
		isCurrentFlow = false;
		if (currentOutgoingCollaborationHandle != null) {
			isCurrentFlow = currentOutgoingCollaborationHandle.sameItemId(entry.getFlowNode());
		}
		flowEntry.setCurrentOutgoingFlow(isCurrentFlow);
		boolean isDefaultFlow = false;
		if (defaultIncomingCollaborationHandle != null) {
			isDefaultFlow = defaultIncomingCollaborationHandle.sameItemId(entry.getFlowNode());
		}
		flowEntry.setDefaultIncomingFlow(isDefaultFlow);
		isDefaultFlow = false;
		if (defaultOutgoingCollaborationHandle != null) {
			isDefaultFlow = defaultOutgoingCollaborationHandle.sameItemId(entry.getFlowNode());
		}
		flowEntry.setDefaultOutgoingFlow(isDefaultFlow);
		// A null scope collection leaves the scoped component list empty.
		if (componentScopes != null) {
			for (IComponentHandle componentHandle : componentScopes) {
				flowEntry.getScopedComponentItemIds().add(componentHandle.getItemId().getUuidValue());
			}
		}
		return flowEntry;
	}

	/* Translation (from Core to DTO) */
	public static ShareableDTO translateShareable(IShareable shareable) {
		// A null shareable yields an empty ShareableDTO instead of null, so callers always get an
		// object.
		ShareableDTO shareableDTO = FilesystemRestClientDTOcoreFactory.eINSTANCE.createShareableDTO();
		if (shareable != null) {
			shareableDTO.setSandboxPath(shareable.getSandbox().getRoot().toOSString());
			shareableDTO.setRelativePath(translatePath(shareable.getLocalPath()));
		}
		return shareableDTO;
	}

	public static SandboxDTO translateSandbox(ISandbox sandbox, boolean computeFully, IProgressMonitor progress) throws FileSystemException {
		SandboxDTO dto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createSandboxDTO();
		// Work is split into 4 ticks: 1 for the corruption check and, when computeFully is set, 1
		// for listing the shares and 1 for each share translated.
		SubMonitor monitor = SubMonitor.convert(progress,4);
		dto.setSandboxPath(sandbox.getRoot().toOSString());
		dto.setCaseSensitive(sandbox.isCaseSensitive());
		dto.setCorrupted(sandbox.isCorrupted(monitor.newChild(1)));
		// Listener state comes from the SharingManager singleton rather than from the sandbox
		// itself.
		dto.setSandboxListening(SharingManager.getInstance().hasSandboxListener(sandbox));
		// Without computeFully the share list stays empty, which skips the share listing and every
		// per-share isLoadedWithAnotherName check.
		if (computeFully) {
			List<ShareDTO> shares = dto.getAllShares();
			for (IShare share : sandbox.allShares(monitor.newChild(1))) {
				shares.add(CoreUtil.translateShare(share, monitor.newChild(1)));
			}
		}
		return dto;
	}

	/* Translation (from Core to DTO) */
	public static StatusDTO translateStatus(IStatus status) {
		// A null status maps to null; otherwise the children are translated recursively in order,
		// so the DTO tree has the same shape as the status tree.
		if (status == null) {
			return null;
		}
		StatusDTO statusDTO = FilesystemRestClientDTOcoreFactory.eINSTANCE.createStatusDTO();
		statusDTO.setPluginId(status.getPlugin());
		statusDTO.setSeverity(status.getSeverity());
		statusDTO.setCode(status.getCode());
		statusDTO.setMessage(status.getMessage());
		// The exception chain starts at depth 1; convertException caps how deep the cause chain is
		// followed.
		statusDTO.setException(convertException(1, status.getException()));
		for (IStatus child : status.getChildren()) {
			statusDTO.getChildren().add(translateStatus(child));
		}
		return statusDTO;
	}
	
	/**
	 * Copies the message and every stack frame, then follows getCause() while the depth is below
	 * 20. Starting at 1, the top exception and up to 19 causes are converted, 20 levels at most,
	 * which also stops a cause chain that refers back to itself.
	 */
	private static ExceptionDTO convertException(int paranoia, Throwable exception) {
		if (exception == null) {
			return null;
		}
		ExceptionDTO exceptionDTO = FilesystemRestClientDTOcoreFactory.eINSTANCE.createExceptionDTO();
		exceptionDTO.setMessage(exception.getMessage());
		for (StackTraceElement trace: exception.getStackTrace()) {
			StackTraceElementDTO stackTraceElementDTO = FilesystemRestClientDTOcoreFactory.eINSTANCE.createStackTraceElementDTO();
			stackTraceElementDTO.setFileName(trace.getFileName());
			stackTraceElementDTO.setLineNumber(trace.getLineNumber());
			stackTraceElementDTO.setClassName(trace.getClassName());
			stackTraceElementDTO.setMethodName(trace.getMethodName());
			exceptionDTO.getStackTrace().add(stackTraceElementDTO);
		}
		if ((exception.getCause() != null) && (paranoia < 20)) {
			exceptionDTO.setCause(convertException(paranoia + 1, exception.getCause()));
		}
		return exceptionDTO;
	}

	/**
	 * Compares item types with equals, checking file, folder and symbolic link in that order; any
	 * other type, or null, returns an empty string.
	 */
	public static String getVersionableItemType(IItemType itemType) {
		if (IFileItem.ITEM_TYPE.equals(itemType)) {
			return "file"; //$NON-NLS-1$
		} else if (IFolder.ITEM_TYPE.equals(itemType)) {
			return "folder"; //$NON-NLS-1$
		} else if (ISymbolicLink.ITEM_TYPE.equals(itemType)) {
			return "symbolic_link"; //$NON-NLS-1$
		} else {
			return "";
		}
	}

	/**
	 * Same labels as the IItemType overload, chosen by the handle's Java type; null fails every
	 * instanceof check and gives an empty string.
	 */
	public static String getVersionableItemType(IVersionableHandle versionableHandle) {
		if (versionableHandle instanceof IFileItemHandle) {
			return "file"; //$NON-NLS-1$
		} else if (versionableHandle instanceof IFolderHandle) {
			return "folder"; //$NON-NLS-1$
		} else if (versionableHandle instanceof ISymbolicLinkHandle) {
			return "symbolic_link"; //$NON-NLS-1$
		} else {
			return "";
		}
	}

	/* Translation (from Core to DTO) */
	public static StreamLockReportDTO getStreamLockReportDTO(IWorkspaceConnection wc, IStreamLockReport report) {
		// The stream name comes from the workspace connection, so passing null still produces a
		// report, only without a name. Each component lock report is translated with its
		// versionable locks, in the report's order.
		StreamLockReportDTO result = FilesystemRestClientDTOlocksFactory.eINSTANCE.createStreamLockReportDTO();
		result.setStreamItemId(report.getStream().getItemId().getUuidValue());
		if (wc != null) {
			result.setStreamName(wc.getName());
		}
		for (IComponentLockReport clr : report.getComponentLocks()) {
			result.getComponentLockReports().add(getComponentLockReportDTO(clr));
		}
		return result;
	}
	
	private static ComponentLockReportDTO getComponentLockReportDTO(IComponentLockReport report) {
		ComponentLockReportDTO result = FilesystemRestClientDTOlocksFactory.eINSTANCE.createComponentLockReportDTO();
		result.setComponentItemId(report.getComponent().getItemId().getUuidValue());
		for (IVersionableLock lock : report.getLocks()) {
			result.getVersionableLocks().add(getVersionableLockDTO(lock));
		}
		return result;
	}
	
	private static VersionableLockDTO getVersionableLockDTO(IVersionableLock lock) {
		VersionableLockDTO result = FilesystemRestClientDTOlocksFactory.eINSTANCE.createVersionableLockDTO();
		// Records only the lock holder's and the versionable's item ids; no names are resolved
		// here.
		result.setContributorItemId(lock.getContributor().getItemId().getUuidValue());
		result.setVersionableItemId(lock.getVersionable().getItemId().getUuidValue());
		return result;
	}

	/* Translation (from Core to DTO) */
	public static DeliveryRequiresHistoryReorderingDTO getDeliveryRequiresHistoryReorderingDTO(IWorkspaceConnection source, 
			IWorkspaceConnection target, IComponent component) {
		// Records the component and the resolved workspace ids of source and target;
		// getResolvedWorkspace is called on both connections, so neither may be null.
		DeliveryRequiresHistoryReorderingDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createDeliveryRequiresHistoryReorderingDTO();
		result.setComponentItemId(component.getItemId().getUuidValue());
		result.setWorkspaceItemId(source.getResolvedWorkspace().getItemId().getUuidValue());
		result.setTargetWorkspaceItemId(target.getResolvedWorkspace().getItemId().getUuidValue());
		return result;
	}

	/* Translation (from Core to DTO) */
	public static String getLineDelimiter(FileLineDelimiter lineDelimiterSetting) {
		// Maps each delimiter constant to its lowercase label; null, and any constant not listed
		// in the switch, give an empty string. The labels match the ones the String overload
		// accepts, so LINE_DELIMITER_CRLF becomes "crlf" and back.
		if (lineDelimiterSetting == null) {
			return ""; //$NON-NLS-1$
		}
		switch (lineDelimiterSetting) {
		case LINE_DELIMITER_NONE:
			return "none"; //$NON-NLS-1$
		case LINE_DELIMITER_LF:
			return "lf"; //$NON-NLS-1$
		case LINE_DELIMITER_CR:
			return "cr"; //$NON-NLS-1$
		case LINE_DELIMITER_CRLF:
			return "crlf"; //$NON-NLS-1$
		case LINE_DELIMITER_PLATFORM:
			return "platform"; //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$
	}
	
	/* Translation (from DTO to Core) */
	public static FileLineDelimiter getLineDelimiter(String lineDelimiterSetting) {
		// Matching is exact and case-sensitive, so "LF" is rejected. Any value other than the five
		// labels, including null, throws IllegalArgumentException, whose message lists the
		// accepted labels.
		if ("lf".equals(lineDelimiterSetting)) { //$NON-NLS-1$
			return FileLineDelimiter.LINE_DELIMITER_LF;
		} else if ("cr".equals(lineDelimiterSetting)) { //$NON-NLS-1$
			return FileLineDelimiter.LINE_DELIMITER_CR;
		} else if ("crlf".equals(lineDelimiterSetting)) { //$NON-NLS-1$
			return FileLineDelimiter.LINE_DELIMITER_CRLF;
		} else if ("platform".equals(lineDelimiterSetting)) { //$NON-NLS-1$
			return FileLineDelimiter.LINE_DELIMITER_PLATFORM;
		} else if ("none".equals(lineDelimiterSetting)) { //$NON-NLS-1$
			return FileLineDelimiter.LINE_DELIMITER_NONE;
		} else {
			throw new IllegalArgumentException(NLS.bind("{0} has value {1} which is not one of {2}, {3}, {4}, {5}, {6}", //$NON-NLS-1$
					new Object[]{"lineDelimiter", lineDelimiterSetting, "lf", "cr", "crlf", "platform", "none"})); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		}
	}
	
	/* Translation (from DTO to Interface) */
	public static int getDilemmaInstruction(String instruction, int defaultInstruction) {
		// A null instruction returns the caller's default. The four recognised words map to fixed
		// codes (cancel 1, continue 0, no 3, load 100), and any other non-null word, such as
		// "yes", falls through to 2.
		if (instruction == null) {
			return defaultInstruction;
		}
		if ("cancel".equals(instruction)) { //$NON-NLS-1$
			return 1;
		} else if ("continue".equals(instruction)) { //$NON-NLS-1$
			return 0;
		} else if ("no".equals(instruction)) { //$NON-NLS-1$
			return 3;
		} else if ("load".equals(instruction)) { //$NON-NLS-1$
			return 100;
		} else {
			return 2;
		}
	}
	
	/**
	 * Returns the repository UUID as a string, or null when RepositoryUtils finds no id, so every
	 * DTO repository id filled through this method may be null.
	 */
	public static String translateRepositoryId(ITeamRepository repository) {
		UUID id = RepositoryUtils.getRepositoryId(repository);
	
		return id == null ? null : id.getUuidValue();
	}
}
