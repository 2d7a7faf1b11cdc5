/*
 * Connects REST parameter objects to the filesystem client's load, unload and load-rule
 * operations, and turns what those operations report into result DTOs. evaluateLoad and load both
 * build an ILoadOperation through prepareLoadRequest. evaluateLoad only evaluates the operation
 * and copies each kind of finding into a LoadEvaluationDTO, while load runs it with an anonymous
 * dilemma handler that answers each dilemma with a fixed code. unload builds an unshare operation
 * from share paths and workspace components, and getSandboxLoadRules examines a sandbox and
 * serializes the load rules it finds, either as strings or as files. The dilemma handlers write
 * their findings straight into lists owned by the result DTO, so those lists fill while the
 * operation runs and are returned with it.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILoadRuleFactory;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.load.loadRules.SandboxExaminerDilemmaHandler;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.IInvalidLoadLocation;
import com.ibm.team.filesystem.client.operations.IInvalidLoadRequest;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.ILoadOverlap;
import com.ibm.team.filesystem.client.operations.ILoadRequest;
import com.ibm.team.filesystem.client.operations.ILoadRule2;
import com.ibm.team.filesystem.client.operations.IMultipleSandboxLoad;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.ISandboxExaminerOperation;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IShareableToLoad;
import com.ibm.team.filesystem.client.operations.IUnshareOperation;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.client.operations.LoadRuleSerializationDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UnshareDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoad;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoadComponentVersionables;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoadRuleSerializationInstructions;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoadVersionable;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPath;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxLoadRules;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUnload;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceComponent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChanges2DTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.FilesystemRestClientDTOcoreFactory;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.CollisionDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.FilesystemRestClientDTOloadFactory;
import com.ibm.team.filesystem.common.internal.rest.client.load.InvalidLoadRequestDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.LoadEvaluationDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.LoadLocationDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.LoadOverlapDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.LoadResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.MultipleSandboxLoadDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.OverlappedItemDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.RemovedShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.SandboxLoadRuleDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.SandboxLoadRulesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.ShareToLoadDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.UnLoadResultDTO;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Holds only static methods; the only shared values are the two request names passed to
 * prepareLoadRequest.
 */
public class LoadUtil {
	/**
	 * Request name that load hands to prepareLoadRequest.
	 */
	private static final String LOAD_REQUEST = "putLoadCFA"; //$NON-NLS-1$
	/**
	 * Request name that evaluateLoad hands to prepareLoadRequest.
	 */
	private static final String EVALUATE_LOAD_REQUEST = "getLoadCFA"; //$NON-NLS-1$
	
	/**
	 * Evaluates the requested load without running it and reports every finding in one DTO.
	 * Progress is split 10 for preparation, 68 for evaluation, then 5, 5, 5, 5, 1 and 1 for the
	 * translations, which adds up to the 100 units converted here. translateInvalidLoadRequests
	 * and translateNewShares get no slice.
	 */
	public static LoadEvaluationDTO evaluateLoad(ParmsLoad parms, IProgressMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		final LoadEvaluationDTO result = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadEvaluationDTO();
		// Only loadRuleProblems is overridden, so every other dilemma gets the LoadDilemmaHandler
		// default. Each problem status is translated into the result, and 0 is returned so
		// evaluation goes on.
		LoadDilemmaHandler loadDilemmaHandler = new LoadDilemmaHandler() {
			public int loadRuleProblems(List<IStatus> problems) {
				for (IStatus problem : problems) {
					result.getLoadRuleProblems().add(CoreUtil.translateStatus(problem));
				}
				return 0;
			}
		};
		// The result DTO is passed in so that prepareLoadRequest can flag an unusable old-format
		// component filter on it instead of throwing, as it does for load.
		ILoadOperation loadOperation = prepareLoadRequest(EVALUATE_LOAD_REQUEST, parms, loadDilemmaHandler, result,
				monitor.newChild(10));
		// Evaluation runs before the getters below so that they report on the evaluated requests.
		loadOperation.evaluateLoadRequests(monitor.newChild(68));
		translateCollisions(result, loadOperation.getCollisions(), monitor.newChild(5));
		translateInvalidLoadRequests(result, loadOperation.getInvalidLoadRequests());
		translateOverlaps(result, loadOperation.getLoadOverlaps(), monitor.newChild(5));
		translateNewShares(result, loadOperation.getNewSharesToLoad());
		translateSharesOutOfSync(result, loadOperation.getSharesOutOfSync(), monitor.newChild(5));
		translateSharesToBeRemoved(result, loadOperation.getSharesToBeRemoved(), monitor.newChild(5));
		// Unlike the other getters, getMultipleSandboxLoads takes its own monitor slice, one unit
		// here.
		translateMultipleSandboxLoads(result, loadOperation.getMultipleSandboxLoads(monitor.newChild(1)));
		translateInvalidLoadLocations(result, loadOperation.getInvalidLoadLocations(), monitor.newChild(1));
		return result;
	}

	/**
	 * Translates an {@link Collection} of {@link IInvalidLoadLocation} into a list of {@link InvalidLoadRequestDTO}s
	 * @param result The {@link LoadEvaluationDTO}
	 * @param invalidLoadLocations the {@link Collection} of {@link IInvalidLoadLocation}s to translate
	 * @param monitor the {@link IProgressMonitor} used to determine if the operation was cancelled
	 * @throws TeamRepositoryException
	 */
	private static void translateInvalidLoadLocations(LoadEvaluationDTO result,
			Collection<IInvalidLoadLocation> invalidLoadLocations, IProgressMonitor monitor) throws TeamRepositoryException {
		// One unit per invalid location; each unit is handed to getReasons.
		SubMonitor progress = SubMonitor.convert(monitor, invalidLoadLocations.size());
		for (IInvalidLoadLocation invalid : invalidLoadLocations) {
			InvalidLoadRequestDTO invalidRequest = FilesystemRestClientDTOloadFactory.eINSTANCE
					.createInvalidLoadRequestDTO();
				// The load location is built from the location's load request: repository id and
				// URL, context item, component and versionable. Here the workspace flag tests the
				// context handle type, while translateLoadLocation tests the connection type.
				LoadLocationDTO location = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadLocationDTO();
				ITeamRepository teamRepository = invalid.getLoadRequest().getConnection().teamRepository();
				location.setRepositoryId(CoreUtil.translateRepositoryId(teamRepository));
				location.setRepositoryURL(teamRepository.getRepositoryURI());
				location.setContextItemId(invalid.getLoadRequest().getConnection().getContextHandle().getItemId().getUuidValue());
				location.setIsWorkspaceContext(invalid.getLoadRequest().getConnection().getContextHandle() instanceof IWorkspaceHandle);
				location.setComponentItemId(invalid.getLoadRequest().getComponent().getItemId().getUuidValue());
				location.setVersionableItemId(invalid.getLoadRequest().getVersionableToLoad().getItemId().getUuidValue());
				location.setVersionableItemType(CoreUtil.getVersionableItemType(invalid.getLoadRequest().getVersionableToLoad()));
			invalidRequest.setLoadLocation(location);
			// Reasons are appended directly to the DTO's reason list; the return value of
			// getReasons is not needed.
			getReasons(invalid, invalidRequest.getReason(), progress.newChild(1));
			result.getInvalidLoadRequests().add(invalidRequest);
		}
	}

	/**
	 * Translates an {@link IInvalidLoadLocation} reasons into a list of Strings and populates them into the provided statusList.
	 * It then returns the populated statusList
	 * @param invalidLoadLocation The {@link IInvalidLoadLocation} to translate the reason
	 * @param statusList the list of Strings to populate for the reasons
	 * @param monitor the {@link IProgressMonitor} used to determine if the operation was cancelled
	 * @return The populated statusList
	 * @throws TeamRepositoryException
	 */
	private static Collection<String> getReasons(IInvalidLoadLocation invalidLoadLocation, List<String> statusList, IProgressMonitor monitor) throws TeamRepositoryException {
		// 100 units, of which 60 go to resolving the remote path and 40 to the UUID fallback.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		ILoadRequest loadRequest = invalidLoadLocation.getLoadRequest();
		// One message per overlapping sandbox, pairing this request's sandbox root with the other
		// sandbox's root, both as OS paths.
		for (ISandbox sandbox : invalidLoadLocation.getSandboxesOverlapped()) {
			statusList.add(NLS.bind(Messages.LoadUtil_7, loadRequest.getSandbox().getRoot().toOSString(), sandbox.getRoot().toOSString()));
		}
		
		// Overlapping load requests yield a single message carrying only their count.
		if (!invalidLoadLocation.getLoadRequestsOverlapped().isEmpty()) {
			// TODO: can we detail the overlapping load requests?
			statusList.add(NLS.bind(Messages.LoadUtil_8, invalidLoadLocation.getLoadRequestsOverlapped().size()));
		}
		
		// One message per overlapping share, naming the request's sandbox root and the share's
		// path.
		for (IShare share : invalidLoadLocation.getSharesOverlapped()) {
			statusList.add(NLS.bind(Messages.LoadUtil_9, loadRequest.getSandbox().getRoot().toOSString(), share.getPath().toString()));
		}
		
		// When something is already loaded at the location, the message names that item by its
		// remote full path. If no remote path is found, it falls back to the versionable's UUID.
		IShareable share = invalidLoadLocation.getPresentLoadLocation();
		if (share != null) {
			String itemRemotePath = ResourceUtil.getRemoteFullPath(share, progress.newChild(60));
			if (itemRemotePath == null) {
				itemRemotePath = share.getVersionable(progress.newChild(40)).getItemId().getUuidValue();
			}
			statusList.add(NLS.bind(Messages.LoadUtil_10, itemRemotePath, loadRequest.getSandbox().getRoot().toOSString(), share.getLocalPath().toString()));
		}
		
		
		// This is the same list the caller passed in, now with the added messages.
		return statusList;
	}

	/**
	 * Each collision becomes a CollisionDTO carrying the local path, the status message, the two
	 * content/share flags and every candidate load location.
	 */
	private static void translateCollisions(LoadEvaluationDTO translation, Collection<ICollision> collisions, IProgressMonitor monitor) throws FileSystemException {
		for (ICollision collision : collisions) {
			CollisionDTO loadCollision = FilesystemRestClientDTOloadFactory.eINSTANCE.createCollisionDTO();
			loadCollision.setPath(CoreUtil.translatePath(collision.getShareable().getLocalPath()));
			loadCollision.setDetail(collision.getStatus().getMessage());
			loadCollision.setCollidedWithExistingContent(collision.collidedWithExistingContent());
			// The existing-share flag is set only when both hold. For example, a collision with
			// existing content but no share gives collidedWithExistingContent true and
			// collidedWithExistingShare false.
			if (collision.collidedWithExistingContent() && collision.getShare() != null) {
				loadCollision.setCollidedWithExistingShare(true);
			} else {
				loadCollision.setCollidedWithExistingShare(false);
			}
			// Every candidate location is translated through the shared translateLoadLocation
			// helper.
			for (ILoadLocation location : collision.getLocations()) {
				LoadLocationDTO loadLocation = translateLoadLocation(location);
				loadCollision.getLoadLocations().add(loadLocation);
			}
			translation.getCollisions().add(loadCollision);
		}
	}

	/**
	 * Each invalid request gets a location built from the request itself and exactly one reason,
	 * the status message. No progress is reported here.
	 */
	private static void translateInvalidLoadRequests(LoadEvaluationDTO translation, Collection<IInvalidLoadRequest> invalidLoadRequests) {
		for (IInvalidLoadRequest invalid : invalidLoadRequests) {
			InvalidLoadRequestDTO invalidRequest = FilesystemRestClientDTOloadFactory.eINSTANCE
					.createInvalidLoadRequestDTO();
			LoadLocationDTO location = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadLocationDTO();
			ITeamRepository teamRepository = invalid.getInvalidRequest().getConnection().teamRepository();
			location.setRepositoryId(CoreUtil.translateRepositoryId(teamRepository));
			location.setRepositoryURL(teamRepository.getRepositoryURI());
			location.setContextItemId(invalid.getInvalidRequest().getConnection().getContextHandle().getItemId().getUuidValue());
			location.setIsWorkspaceContext(invalid.getInvalidRequest().getConnection().getContextHandle() instanceof IWorkspaceHandle);
			location.setComponentItemId(invalid.getInvalidRequest().getComponent().getItemId().getUuidValue());
			location.setVersionableItemId(invalid.getInvalidRequest().getVersionableToLoad().getItemId().getUuidValue());
			location.setVersionableItemType(CoreUtil.getVersionableItemType(invalid.getInvalidRequest().getVersionableToLoad()));
			invalidRequest.setLoadLocation(location);
			invalidRequest.getReason().add(invalid.getStatus().getMessage());
			translation.getInvalidLoadRequests().add(invalidRequest);
		}
	}
	
	/**
	 * One unit per overlap; each overlap's unit is split again over its overlapping shares.
	 */
	private static void translateOverlaps(LoadEvaluationDTO translation, Collection<ILoadOverlap> overlaps, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, overlaps.size());
		for (ILoadOverlap overlap : overlaps) {
			LoadOverlapDTO loadOverlap = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadOverlapDTO();
			LoadLocationDTO loadLocation = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadLocationDTO();
			loadLocation.setContextItemId(overlap.getConnection().getContextHandle().getItemId().getUuidValue());
			loadLocation.setIsWorkspaceContext(overlap.getConnection().getContextHandle() instanceof IWorkspaceHandle);
			ITeamRepository teamRepository = overlap.getConnection().teamRepository();
			loadLocation.setRepositoryId(CoreUtil.translateRepositoryId(teamRepository));
			loadLocation.setRepositoryURL(teamRepository.getRepositoryURI());
			loadLocation.setComponentItemId(overlap.getComponent().getItemId().getUuidValue());
			loadLocation.setVersionableItemId(overlap.getItem().getItemId().getUuidValue());
			loadLocation.setVersionableItemType(CoreUtil.getVersionableItemType(overlap.getItem()));
			loadOverlap.setLoadLocation(loadLocation);
			// Path of the overlapped location itself, separate from the paths of the overlapping
			// items below.
			loadOverlap.setPath(CoreUtil.translatePath(overlap.getPath()));
			SubMonitor iterProgress = progress.newChild(1);
			// Gives one tick per overlapping share. With no shares, the loop below does nothing
			// and the child unit is simply consumed.
			iterProgress.setWorkRemaining(overlap.getOverlappingShares().size());
			for (IShare share : overlap.getOverlappingShares()) {
				ShareDTO overlappedShare = CoreUtil.translateShare(share, iterProgress.newChild(1));
				loadOverlap.getOverlappingShares().add(overlappedShare);
			}
			
			// The map runs from versionable handle to path segments. Each entry becomes an
			// OverlappedItemDTO, in the map's iteration order.
			Map<IVersionableHandle, String[]> overlappingItems = overlap.getOverlappingItems();
			for (Map.Entry<IVersionableHandle, String[]> item : overlappingItems.entrySet()) {
				OverlappedItemDTO overlappedItem = FilesystemRestClientDTOloadFactory.eINSTANCE.createOverlappedItemDTO();
				overlappedItem.setVersionableHandle(item.getKey());
				overlappedItem.setPath(CoreUtil.translatePath(item.getValue()));
				loadOverlap.getOverlappingItems().add(overlappedItem);
			}
			
			translation.getOverlappingLoadRequests().add(loadOverlap);
		}
	}
	
	/**
	 * Each new share carries the local path where it will appear and the load location it comes
	 * from.
	 */
	private static void translateNewShares(LoadEvaluationDTO translation, Collection<IShareableToLoad> newSharesToLoad) {
		for (IShareableToLoad newShare : newSharesToLoad) {
			ShareToLoadDTO newShareToLoad = FilesystemRestClientDTOloadFactory.eINSTANCE.createShareToLoadDTO();
			newShareToLoad.setPath(CoreUtil.translatePath(newShare.getShareable().getLocalPath()));
			LoadLocationDTO loadLocation = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadLocationDTO();
			ITeamRepository teamRepository = newShare.getLoadLocation().getConnection().teamRepository();
			loadLocation.setRepositoryId(CoreUtil.translateRepositoryId(teamRepository));
			loadLocation.setRepositoryURL(teamRepository.getRepositoryURI());
			loadLocation.setContextItemId(newShare.getLoadLocation().getConnection().getContextHandle().getItemId().getUuidValue());
			// The workspace flag is derived from the connection type, as in translateLoadLocation.
			loadLocation.setIsWorkspaceContext(newShare.getLoadLocation().getConnection() instanceof IWorkspaceConnection);
			loadLocation.setComponentItemId(newShare.getLoadLocation().getComponent().getItemId().getUuidValue());
			loadLocation.setVersionableItemId(newShare.getLoadLocation().getRootToLoad().getItemId().getUuidValue());
			loadLocation.setVersionableItemType(CoreUtil.getVersionableItemType(newShare.getLoadLocation().getRootToLoad()));
			newShareToLoad.setLoadLocation(loadLocation);
			translation.getNewSharesToLoad().add(newShareToLoad);
		}
	}
	
	/**
	 * One unit per share; an out-of-sync share is reported as a plain ShareDTO.
	 */
	private static void translateSharesOutOfSync(LoadEvaluationDTO translation, Collection<IShareOutOfSync> sharesOutOfSync, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, sharesOutOfSync.size());
		for (IShareOutOfSync shareOutOfSync : sharesOutOfSync) {
			ShareDTO share = CoreUtil.translateShare(shareOutOfSync.getShare(), progress.newChild(1));
			translation.getSharesOutOfSync().add(share);
		}
	}
	
	/**
	 * Each removed share is wrapped together with its count of uncommitted changes, so the caller
	 * can see what unloading it would discard.
	 */
	private static void translateSharesToBeRemoved(LoadEvaluationDTO translation, Collection<IRemovedShare> sharesToBeRemoved, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, sharesToBeRemoved.size());
		for (IRemovedShare shareToBeRemoved : sharesToBeRemoved) {
			ShareDTO share = CoreUtil.translateShare(shareToBeRemoved.getShare(), progress.newChild(1));
			RemovedShareDTO shareRemoved = FilesystemRestClientDTOloadFactory.eINSTANCE.createRemovedShareDTO();
			shareRemoved.setShare(share);
			shareRemoved.setUncommittedChangeCount(shareToBeRemoved.getUncommittedChangeCount());
			translation.getSharesToBeRemoved().add(shareRemoved);
		}
	}
	
	/**
	 * Each configuration that would be loaded in more than one place becomes one DTO with its
	 * configuration descriptor.
	 */
	private static void translateMultipleSandboxLoads(LoadEvaluationDTO loadEvaluationDTO, Collection<IMultipleSandboxLoad> dilemmaHandlerArguments){
		for (IMultipleSandboxLoad multipleSandboxLoad : dilemmaHandlerArguments) {
			MultipleSandboxLoadDTO multipleSandboxLoadDTO = FilesystemRestClientDTOloadFactory.eINSTANCE.createMultipleSandboxLoadDTO();
			multipleSandboxLoadDTO.setConfiguration(CoreUtil.translateConfigurationDescriptor(multipleSandboxLoad.getConfiguration()));
			// A local multi-load lists the sandbox roots and the load locations. A remote conflict
			// instead reports the other workspace's name and its last load host and path, leaving
			// both lists empty.
			if (!multipleSandboxLoad.isRemoteLoadConflict()) {
				for (ISandbox sandbox : multipleSandboxLoad.getSandboxes()) {
					multipleSandboxLoadDTO.getSandboxes().add(sandbox.getRoot().toOSString());
				}
				for (ILoadLocation loadLocation : multipleSandboxLoad.getLoadLocations()) {
					multipleSandboxLoadDTO.getLoadLocations().add(translateLoadLocation(loadLocation));
				}
			} else {
				IWorkspaceConnection remoteLoadConflictWorkspace = multipleSandboxLoad.getRemoteLoadConflictWorkspace();
				multipleSandboxLoadDTO.setRemoteLoadConflictWorkspaceName(remoteLoadConflictWorkspace.getName());
				multipleSandboxLoadDTO.setRemoteLoadConflictHostName(remoteLoadConflictWorkspace.getLastLoadHost());
				multipleSandboxLoadDTO.setRemoteLoadConflictPath(remoteLoadConflictWorkspace.getLastLoadPath());
			}
			loadEvaluationDTO.getMultipleSandboxLoads().add(multipleSandboxLoadDTO);
		}
	}

	/**
	 * Shared translator used for collisions and multiple-sandbox loads. The context comes from the
	 * connection's context handle, and the workspace flag is true when the connection is an
	 * IWorkspaceConnection.
	 */
	private static LoadLocationDTO translateLoadLocation(ILoadLocation location) {
		LoadLocationDTO loadLocation = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadLocationDTO();
		ITeamRepository teamRepository = location.getConnection().teamRepository();
		loadLocation.setRepositoryId(CoreUtil.translateRepositoryId(teamRepository));
		loadLocation.setRepositoryURL(teamRepository.getRepositoryURI());
		loadLocation.setContextItemId(location.getConnection().getContextHandle().getItemId().getUuidValue());
		loadLocation.setIsWorkspaceContext(location.getConnection() instanceof IWorkspaceConnection);
		loadLocation.setComponentItemId(location.getComponent().getItemId().getUuidValue());
		loadLocation.setVersionableItemId(location.getRootToLoad().getItemId().getUuidValue());
		loadLocation.setVersionableItemType(CoreUtil.getVersionableItemType(location.getRootToLoad()));
		return loadLocation;
	}

	/**
	 * Unloads shares and workspace components in one unshare operation. Its dilemma handler fills
	 * the lists and dilemma DTOs of the result that is returned after the run.
	 */
	public static UnLoadResultDTO unload(final ParmsUnload parms, IProgressMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);

		UnLoadResultDTO result = FilesystemRestClientDTOloadFactory.eINSTANCE.createUnLoadResultDTO();
		// The handler receives the result's own lists, so anything it records during op.run is
		// already in the returned DTO.
		UnshareDilemmaHandler dilemmaHandler = getUnshareDilemmaHandler(parms, 
				result.getConfigurationsWithUncheckedInChanges(), result.getOutOfSyncShares(), result.getCommitDilemma(), 
				result.getSandboxUpdateDilemma(), result.getUpdateDilemma(), monitor.newChild(10));
		// Repositories are resolved from those already shared.
		IUnshareOperation op = IOperationFactory.instance.getUnshareOperation(dilemmaHandler, IRepositoryResolver.EXISTING_SHARED);
		RefreshUtil.configureRefresh(parms.preoperationRefresh, op);
		op.setDeleteContent(parms.deleteContent);
		
		// Each share path is resolved to a sandbox plus a relative path, and only shares rooted
		// exactly at that path are queued.
		if (parms.fullSharePaths != null) {
			SharingManager sharingManager= SharingManager.getInstance();
			List<IShare> projects= new ArrayList<IShare>();
			// Two units per path: one for the resource type and one for getShare.
			SubMonitor loopProgress = monitor.newChild(5).setWorkRemaining(parms.fullSharePaths.length * 2);
			for (ParmsPath shareName : parms.fullSharePaths) {
				ISandbox sandbox = sharingManager.getSandbox(new PathLocation(new Path(shareName.sandboxPath)), false);
				ILocation path = sandbox.getRoot().append(new RelativeLocation(new Path(shareName.relativePath).segments()));
				ResourceType resourceType = CommonUtil.getResourceType(path, loopProgress.newChild(1));
				// A path with no resource type or no shareable is skipped without a message.
				if (resourceType != null) {
					IShareable shareable = sharingManager.findShareable(path, resourceType);
					if (shareable != null) {
						IShare share = shareable.getShare(loopProgress.newChild(1));
						// A shareable is queued only when its local path has as many segments as
						// the share's path, which means it is the share root. For example, a
						// folder one level inside a share has one segment more and is skipped.
						if (share != null && shareable.getLocalPath().segmentCount() == share.getPath().segmentCount()) {
							projects.add(share);
						}
					}
				}
			}
			op.requestUnshareShares(projects);
		}
			
		// Each workspace and component pair becomes a ConfigurationFacade, and all of them are
		// requested in one call.
		if (parms.unloadRequests != null) {
			List<ConfigurationFacade> descriptors= new ArrayList<ConfigurationFacade>();
			SubMonitor loopProgress = monitor.newChild(10).setWorkRemaining(parms.unloadRequests.length);
			for (ParmsWorkspaceComponent component : parms.unloadRequests) {
				IWorkspaceConnection workspaceConnection = component.workspace.getWorkspaceConnection(loopProgress.newChild(1));
				IComponentHandle componentHandle = component.getComponentHandle();
				ConfigurationFacade descriptor= new ConfigurationFacade(workspaceConnection, componentHandle);
				descriptors.add(descriptor);
			}
			op.requestUnshare(descriptors);
		}
		// Cancellation is reported through the cancelled flag rather than an exception, and
		// whatever the handler collected so far is still returned.
		try {
			op.run(monitor.newChild(100));
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		}
		return result;
	}

	/**
	 * Builds the unshare handler. The out-of-sync handler is built first and passed into the
	 * commit handler, so both share the same sandbox update dilemma DTO.
	 */
	private static UnshareDilemmaHandler getUnshareDilemmaHandler(final ParmsUnload parms, 
			final List<ConfigurationWithUncheckedInChanges2DTO> configurationsWithUncheckedInChanges, 
			List<ShareDTO> outOfSyncShares, CommitDilemmaDTO commitDilemma, SandboxUpdateDilemmaDTO sandboxUpdateDilemma, 
			UpdateDilemmaDTO updateDilemma, IProgressMonitor progress) {
		// The instruction is computed once, before the operation runs, and every
		// uncheckedInChanges call returns it.
		int pendingChangesInstruction = CommitUtil.getUncheckedInChangesInstruction(parms.pendingChangesDilemmaHandler, 3);
		final OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, 
				outOfSyncShares, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, progress);
		final CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(parms.pendingChangesDilemmaHandler, commitDilemma, 
				parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, parms.updateDilemmaHandler, updateDilemma, outOfSyncDilemmaHandler);
		// Final copy captured by the anonymous handler.
		final int finalPendingChangesInstruction = pendingChangesInstruction;
		return new UnshareDilemmaHandler() {
			@Override
			public int emptySandbox(Collection<ISandbox> emptySandboxes) {
				// The answer depends only on the deleteEmptySandboxes flag: 0 when it is set,
				// otherwise 3, whatever sandboxes are listed.
				if (parms.deleteEmptySandboxes) {
					return 0;
				} else {
					return 3;
				}
			}
			
			@Override
			public CommitDilemmaHandler getCommitDilemmaHandler() {
				return commitDilemmaHandler;
			}
			
			@Override
			public int uncheckedInChanges(Map<IConfigurationDescriptor, Collection<ILocalChange>> changes) {
				// One DTO per configuration with its number of local changes. For example, a
				// configuration with 4 uncommitted changes is recorded with changeCount 4.
				for (Map.Entry<IConfigurationDescriptor, Collection<ILocalChange>> entry : changes.entrySet()) {
					ConfigurationWithUncheckedInChanges2DTO uncheckedInChanges = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChanges2DTO();
					uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
					uncheckedInChanges.setChangeCount(entry.getValue().size());
					configurationsWithUncheckedInChanges.add(uncheckedInChanges);
				}
				return finalPendingChangesInstruction;
			}
		};
	}

	/**
	 * Runs the load with a handler that answers each dilemma with a fixed code. Progress is split
	 * 5 for preparation and 95 for the run.
	 */
	public static LoadResultDTO load(final ParmsLoad parms, IProgressMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		LoadResultDTO result = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadResultDTO();
		// Writes into the result's sandbox update dilemma. The handler delegates backup and
		// deleted-content decisions to it.
		final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma());
		LoadDilemmaHandler loadDilemmaHandler = new LoadDilemmaHandler() {
			@Override
			public int collision(Collection<ICollision> collisions,
					Collection<IRemovedShare> removedShares,
					Collection<IShareOutOfSync> sharesOutOfSync) {
				// If any collision has more than one candidate location, 2 is returned at once,
				// and the remaining collisions and removed shares are left untouched. Otherwise
				// each collision is pinned to its single location. This assumes each collision
				// lists at least one location, since next() on an empty collection throws
				// NoSuchElementException.
				for (ICollision collision : collisions) {
					if (collision.getLocations().size() > 1) {
						return 2;
					}
					collision.setLoadLocation(collision.getLocations().iterator().next());
				}
				// A null deleteRemovedShares is treated as false, so removed shares are kept.
				for (IRemovedShare removedShare : removedShares) {
					removedShare.isToBeDeleted(parms.deleteRemovedShares == null ?
							false :
							parms.deleteRemovedShares.booleanValue());
				}
				return 0;
			}

			@Override
			public int invalidLoadRequest(Collection<IInvalidLoadRequest> requests) {
				// Any invalid load request gets 2, the same code returned for overlaps, invalid
				// locations and collisions with several locations.
				return 2;
			}
			
			@Override
			public int newItemsToLoad(Collection<IShareableToLoad> sharesToLoad) {
				return super.newItemsToLoad(sharesToLoad);
			}
			
			@Override
			public int overlappingLoadRequests(Collection<ILoadOverlap> foldersOverlapping) {
				return 2;
			}
			
			
			@Override
			public int invalidLoadLocations(Collection<IInvalidLoadLocation> invalidLoadLocations) {
				return 2;
			}
			
			// Loading the same configuration into several sandboxes is accepted with 0.
			@Override
			public int multipleSandboxLoad(Collection<IMultipleSandboxLoad> locations) {
				return 0;
			}
			
			@Override
			public BackupDilemmaHandler getBackupDilemmaHandler() {
				return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
			}
			
			@Override
			public int deletedContent(Collection<IShareable> contentDeleted) {
				return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
			}
			
			@Override
			public int loadRuleProblems(List<IStatus> problems) {
				for (IStatus problem : problems) {
					result.getLoadRuleProblems().add(CoreUtil.translateStatus(problem));
				}
				return 0;
			}
		};
		// A null evaluation result makes prepareLoadRequest throw for an unusable old-format
		// component filter instead of flagging it.
		ILoadOperation loadOperation = prepareLoadRequest(LOAD_REQUEST, parms, loadDilemmaHandler, null, monitor.newChild(5));
		try {
			loadOperation.run(monitor.newChild(95));
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		}
		// Metadata read failure messages are copied after the run, including when the run was
		// cancelled.
		if (loadOperation.isEclipseMetadataReadFailure()) {
			result.getEclipseReadFailureMessage().addAll(loadOperation.getEclipseMetadataReadFailureMessage());
		}
		return result;
	}

	/**
	 * Builds the load operation in three optional steps, each with 100 of 400 units: a load rule,
	 * whole component versionables, then single versionables. When evaluationResult is null,
	 * filter errors throw; otherwise they are flagged on it.
	 */
	private static ILoadOperation prepareLoadRequest(String request, ParmsLoad parms, LoadDilemmaHandler loadDilemmaHandler, LoadEvaluationDTO evaluationResult, IProgressMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 400);
		ISharingManager sharingManager = FileSystemCore.getSharingManager();

		ILoadOperation loadOperation = null;

		// set up the load rule
		if (parms.loadRule != null) {
			SubMonitor subMonitor = monitor.newChild(100);
			ILocation cfaPath = new PathLocation(new Path((parms.loadRule.sandboxPath)));
			ISandbox sandbox = sharingManager.getSandbox(cfaPath, false);
			String subFolder = parms.loadRule.subFolder;
			IWorkspaceConnection workspaceConnection = parms.loadRule.workspace.getWorkspaceConnection(subMonitor.newChild(10));
			IFileItemHandle loadRuleFileItem = parms.loadRule.getLoadRuleFileItemHandle();
			final ILoadRuleFactory factory = ILoadRuleFactory.loadRuleFactory;
			
			ILoadRule2 loadRule = null;
			List<IComponentHandle> componentFilter = parms.loadRule.getComponentFilter();
			// A load rule stored as a repository file item takes precedence over inline contents
			// or a local file path.
			if (loadRuleFileItem != null) {
				IComponentHandle component = parms.loadRule.getComponentHandle();
				loadRule = factory.getLoadRule(workspaceConnection, component, loadRuleFileItem, subMonitor.newChild(10));
			} else {
				Reader formatReader;
				Reader ruleReader;
				// Two readers over the same text: one goes to isXMLLoadRule and the other to the
				// parser, so that each reads from the start.
				if (parms.loadRule.loadRuleFileContents != null) {
					formatReader = new StringReader(parms.loadRule.loadRuleFileContents);
					ruleReader = new StringReader(parms.loadRule.loadRuleFileContents);
				} else {
					try {
						File file = new File(parms.loadRule.loadRuleFile);
						FileInputStream fis = new FileInputStream(file);
						// Strict UTF-8 decoding reports malformed or unmappable bytes, so invalid
						// input raises an error when read rather than being silently replaced.
						CharsetDecoder decoder = Charset.forName("UTF-8") //$NON-NLS-1$
								.newDecoder()
								.onMalformedInput(CodingErrorAction.REPORT)
								.onUnmappableCharacter(CodingErrorAction.REPORT);
						formatReader = new BufferedReader(new InputStreamReader(fis, decoder));
						// The file is opened a second time to give the parser its own stream,
						// mirroring the two string readers above.
						file = new File(parms.loadRule.loadRuleFile);
						fis = new FileInputStream(file);
						decoder = Charset.forName("UTF-8") //$NON-NLS-1$
								.newDecoder()
								.onMalformedInput(CodingErrorAction.REPORT)
								.onUnmappableCharacter(CodingErrorAction.REPORT);
						ruleReader = new BufferedReader(new InputStreamReader(fis, decoder));
					} catch (IOException e) {
						// Opening failures are wrapped in a FileSystemException that names the
						// load rule file.
						throw new FileSystemException(NLS.bind(Messages.LoadUtil_3, parms.loadRule.loadRuleFile, e.getMessage()), e);
					}
				}
				// XML rules are parsed without a component; the older format needs exactly one
				// component from the filter.
				if (factory.isXMLLoadRule(formatReader)) {
					loadRule = factory.getLoadRule(workspaceConnection, ruleReader, true, subMonitor.newChild(10));
				} else {
					// With an empty filter, loadRule stays null, so evaluation falls through to
					// the plain operation created further down.
					if (componentFilter.isEmpty()) {
						if (evaluationResult == null) {
							throw new FileSystemException(Messages.LoadUtil_4);
						} else {
							evaluationResult.setInvalidFilterForOldLoadRuleFormat(true);
						}
					} else if (componentFilter.size() > 1) {
						// For example, a filter of 2 components fails the load with a message
						// carrying 2, while evaluation only sets the invalid-filter flag.
						if (evaluationResult == null) {
							throw new FileSystemException(NLS.bind(Messages.LoadUtil_5, componentFilter.size()));
						} else {
							evaluationResult.setInvalidFilterForOldLoadRuleFormat(true);
						}
					} else {
						loadRule = factory.getLoadRule(workspaceConnection, componentFilter.get(0), ruleReader, true, subMonitor.newChild(10));
					}
				}
			}

			if (loadRule != null) {
				// A non-empty filter restricts the rule's operation to those components.
				if (!componentFilter.isEmpty()) {
					loadOperation = loadRule.getLoadOp(sandbox, subFolder, componentFilter, loadDilemmaHandler, subMonitor.newChild(10));
				} else {
					loadOperation = loadRule.getLoadOp(sandbox, subFolder, loadDilemmaHandler, subMonitor.newChild(10));
				}
			}

		}

		// Used when there is no load rule or when none could be built from the old format.
		if (loadOperation == null) {
			loadOperation = IOperationFactory.instance.getLoadOperation(loadDilemmaHandler);
		}

		// general load parms
		loadOperation.setPreserveLocalChanges(parms.preserveLocalChanges);
		loadOperation.setPreserveFileTimestamps(parms.preserveFileTimestamps);
		loadOperation.setExpandKeywords(parms.expandKeywords);

		if (parms.componentVersionablesToLoad != null) {
			// Ten units per entry, of which 10 go to fetching the workspace connection.
			SubMonitor subMonitor = monitor.newChild(100).setWorkRemaining(parms.componentVersionablesToLoad.length * 10);
			for (ParmsLoadComponentVersionables componentFolders : parms.componentVersionablesToLoad) {
				ILocation cfaPath = new PathLocation(new Path((componentFolders.sandboxPath)));
				ISandbox sandbox = sharingManager.getSandbox(cfaPath, false);
				IRelativeLocation relativePath;
				// A null relative path means loading at the sandbox root.
				if (componentFolders.relativeLoadPath == null) {
					relativePath = new RelativeLocation(new String[0]);
				} else {
					relativePath = new RelativeLocation(new Path(componentFolders.relativeLoadPath).segments());
				}
				IWorkspaceConnection workspaceConnection = componentFolders.workspace.getWorkspaceConnection(subMonitor.newChild(10));
				IComponentHandle component = componentFolders.getComponentHandle();

				// Folders, files and symbolic links are combined into one request. When none are
				// given, all root children of the component in that workspace's configuration are
				// loaded instead.
				List<IVersionableHandle> versionablesToLoad = new ArrayList<IVersionableHandle>(componentFolders.getFolderHandles());
				versionablesToLoad.addAll(componentFolders.getFileItemHandles());
				versionablesToLoad.addAll(componentFolders.getSymbolicLinkHandles());
				if (versionablesToLoad.isEmpty()) {
					// Only the handles are kept, not their names. A null map adds nothing, so
					// requestLoad receives an empty list.
					Map<String,IVersionableHandle> exp = workspaceConnection.configuration(component).childEntriesForRoot(subMonitor.newChild(1));
					if (exp != null) {
						versionablesToLoad.addAll(exp.values());
					}
				}
				loadOperation.requestLoad(sandbox, relativePath, workspaceConnection, component, versionablesToLoad);
			}
		}
		
		// Each versionable is requested on its own, optionally under alternativeName at the given
		// relative path.
		if (parms.versionablesToLoad != null) {
			SubMonitor subMonitor = monitor.newChild(100).setWorkRemaining(parms.versionablesToLoad.length * 10);
			for (ParmsLoadVersionable componentFolders : parms.versionablesToLoad) {
				ILocation cfaPath = new PathLocation(new Path((componentFolders.sandboxPath)));
				ISandbox sandbox = sharingManager.getSandbox(cfaPath, false);
				IRelativeLocation relativePath;
				if (componentFolders.relativeLoadPath == null) {
					relativePath = RelativeLocation.EMPTY_LOCATION;
				} else {
					relativePath = new RelativeLocation(new Path(componentFolders.relativeLoadPath).segments());
				}
				IWorkspaceConnection workspaceConnection = componentFolders.workspace.getWorkspaceConnection(subMonitor.newChild(10));
				IComponentHandle component = componentFolders.getComponentHandle();
				IVersionableHandle versionableToLoad = componentFolders.getVersionableHandle();
				loadOperation.requestLoadAs(sandbox, relativePath, componentFolders.alternativeName, workspaceConnection, component, versionableToLoad, true);
			}
			return loadOperation;
		}
		return loadOperation;
	}

	/**
	 * Examines a sandbox and returns its load rules. getSandbox with true is used here, and a null
	 * sandbox ends the call with an error naming the path. Progress uses 1+1+1+73+20 = 96 of the
	 * 100 units.
	 */
	public static SandboxLoadRulesResultDTO getSandboxLoadRules(ParmsSandboxLoadRules parms, IProgressMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		SandboxLoadRulesResultDTO result = FilesystemRestClientDTOloadFactory.eINSTANCE.createSandboxLoadRulesResultDTO();
		ILocation sandboxLocation = new PathLocation(new Path(parms.sandboxPath));
		ISandbox sandbox = SharingManager.getInstance().getSandbox(sandboxLocation, true);
		if (sandbox == null) {
			throw new TeamRepositoryException(NLS.bind(Messages.LoadUtil_0, sandboxLocation.toOSString()));
		}
		// The handler feeds the result's out-of-sync shares and sandbox update dilemma.
		SandboxExaminerDilemmaHandler dilemmaHandler = getSandboxExaminerDilemmaHandler(result.getOutOfSyncShares(), 
				result.getSandboxUpdateDilemma(), parms, monitor.newChild(1));
		ISandboxExaminerOperation examiner = IOperationFactory.instance.getSandboxExaminerOperation(dilemmaHandler);
		// The inspection scope is a workspace and component, a whole workspace, or every existing
		// share resolved through EXISTING_SHARED.
		if (parms.workspace != null) {
			IWorkspaceConnection workspace = parms.workspace.getWorkspaceConnection(monitor.newChild(1));
			if (parms.componentItemId != null) {
				// The component handle is built from the item id string with a null state id.
				IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId), null);
				examiner.inspect(sandbox, workspace, componentHandle);
			} else {
				examiner.inspect(sandbox, workspace);
			}
		} else {
			examiner.inspect(sandbox, IRepositoryResolver.EXISTING_SHARED, monitor.newChild(1));
		}
		// Cancellation only sets the flag; the rules the examiner holds are still serialized
		// below.
		try {
			examiner.run(monitor.newChild(73));
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		}
		Map<ISandbox, Collection<ILoadRule2>> rules = examiner.getLoadRules();
		serializeRules(parms, rules, result, monitor.newChild(20));
		return result;
	}
	
	/**
	 * Serializes each rule as XML, either into a string or into a new file under resultFolder.
	 * Inline rules go to loadRules and file paths go to loadRuleFiles.
	 */
	private static void serializeRules(final ParmsSandboxLoadRules parms, Map<ISandbox, Collection<ILoadRule2>> rules, SandboxLoadRulesResultDTO result, IProgressMonitor progress) throws TeamRepositoryException {
		ParmsLoadRuleSerializationInstructions instructions = parms.serializationInstructions;
		// Each preference is read from parms.serializationInstructions on every call. The Eclipse
		// option override goes through getInstruction.
		LoadRuleSerializationDilemmaHandler preferences = new LoadRuleSerializationDilemmaHandler() {
			@Override
			public boolean useRepositoryPath() {
				return parms.serializationInstructions.useRepositoryPath;
			}
			@Override
			public boolean useComponentName() {
				return parms.serializationInstructions.useComponentName;
			}
			@Override
			public int overrideEclipseLoadOption(int currentEclipseOption) {
				return getInstruction(parms.serializationInstructions.eclipseOptionOverride, currentEclipseOption);
			}
		};
		// One slot more than the caller's comments, reserved for the per-sandbox comment. For
		// example, 2 caller comments give size 3, and index 2 is rewritten for each sandbox.
		int commentSize = 1 + (instructions.comments == null ? 0 : instructions.comments.length);
		List<String> comments = new ArrayList<String>(commentSize);
		if (instructions.comments != null) {
			for (String comment : instructions.comments) {
				comments.add(comment);
			}
		}
		// Placeholder for the reserved last slot, replaced before any rule is written.
		comments.add("");//$NON-NLS-1$
		SubMonitor monitor = SubMonitor.convert(progress, rules.size());
		for (Map.Entry<ISandbox, Collection<ILoadRule2>> entry : rules.entrySet()) {
			SubMonitor iterProgress = monitor.newChild(1);
			iterProgress.setWorkRemaining(entry.getValue().size());
			String ourComment = NLS.bind(Messages.LoadUtil_1, entry.getKey().getRoot().toOSString());
			// Swaps the last comment for one naming this sandbox's root, so each sandbox's rules
			// carry their own path.
			comments.remove(commentSize - 1);
			comments.add(commentSize - 1, ourComment);
			// The file-name counter and its limit are reset per sandbox. For example, a sandbox
			// with 5 rules gets a limit of 3005.
			int i = 1;
			int paranoiaCount = 3000 + entry.getValue().size();
			// Stays empty for string output and is used in error messages.
			String path = ""; //$NON-NLS-1$
			for (ILoadRule2 rule : entry.getValue()) {
				Writer writer = null;
				if (instructions.resultFolder != null) {
					File saveFolder = new File(instructions.resultFolder);
					if (!saveFolder.exists()) {
						saveFolder.mkdirs();
					}
					// The base name is tried first, then numbered names. If name.loadrule and
					// name1.loadrule exist, the loop tries name1 (i becomes 2), then name2 (i
					// becomes 3), and stops at name2.loadrule. Because i keeps growing, later
					// rules in the same sandbox resume numbering from there.
					File saveFile = new File(instructions.resultFolder, instructions.preferredFileName + "." + "loadrule");//$NON-NLS-1$ //$NON-NLS-2$
					while (i < paranoiaCount && saveFile.exists()) {
						saveFile = new File(instructions.resultFolder, instructions.preferredFileName + i + "." + "loadrule");//$NON-NLS-1$ //$NON-NLS-2$
						i++;
					}
					// Reaching the limit means no free name was found, and serialization stops
					// with an error.
					if (i >= paranoiaCount) {
						// if we ever get to this code, something is seriously wrong
						throw new TeamRepositoryException(Messages.LoadUtil_2);
					}
					try {
						FileOutputStream fos = new FileOutputStream(saveFile);
						// Strict UTF-8 encoding reports characters it cannot encode instead of
						// replacing them.
						CharsetEncoder encoder = Charset.forName("UTF-8") //$NON-NLS-1$
								.newEncoder()
								.onMalformedInput(CodingErrorAction.REPORT)
								.onUnmappableCharacter(CodingErrorAction.REPORT);
						OutputStreamWriter osw = new OutputStreamWriter(fos, encoder);
						writer = new BufferedWriter(osw);
					} catch (IOException e) {
						throw new TeamRepositoryException(NLS.bind(Messages.LoadUtil_6, saveFile.getAbsolutePath()), e);
					}
					path = saveFile.getAbsolutePath();
				} else {
					writer = new StringWriter();
				}
				// Every rule in this sandbox shares the same comments list, including the sandbox
				// comment.
				rule.serializeToXML(writer, comments, preferences, iterProgress.newChild(1));
				try {
					// On a flush failure the writer is closed before the error is rethrown; a
					// close failure at that point is ignored.
					writer.flush();
				} catch (IOException e) {
					try {
						writer.close();
					} catch (IOException e1) {
						// we've already gotten an error, an failure to close doesn't matter
					}
					throw new TeamRepositoryException(NLS.bind(Messages.LoadUtil_6, path), e);
				}
				try {
					writer.close();
				} catch (IOException e) {
					throw new TeamRepositoryException(NLS.bind(Messages.LoadUtil_6, path), e);
				}
				// The writer type tells the two outputs apart: a StringWriter puts the XML inline,
				// and a file writer puts the file path in the DTO.
				SandboxLoadRuleDTO sandboxRule = FilesystemRestClientDTOloadFactory.eINSTANCE.createSandboxLoadRuleDTO();
				sandboxRule.setConnection(CoreUtil.translateConnection(rule.getConnection()));
				if (writer instanceof StringWriter) {
					sandboxRule.setRule(((StringWriter) writer).toString());
					result.getLoadRules().add(sandboxRule);
				} else {
					sandboxRule.setRule(path);
					result.getLoadRuleFiles().add(sandboxRule);
				}
			}
		}
	}

	/**
	 * Overrides only getOutOfSyncDilemmaHandler, returning a handler built once from the
	 * parameters that feeds the given lists.
	 */
	private static SandboxExaminerDilemmaHandler getSandboxExaminerDilemmaHandler(List outOfSyncShares,
			SandboxUpdateDilemmaDTO sandboxUpdateDilemma, final ParmsSandboxLoadRules parms, IProgressMonitor progress) {
		final OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, 
				outOfSyncShares, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, progress);
		SandboxExaminerDilemmaHandler result = new SandboxExaminerDilemmaHandler() {
			@Override
			public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
				return outOfSyncDilemmaHandler;
			}
		};
		return result;
	}
	
	/**
	 * Maps "none" to 0, "create_projects" to 1 and "import_projects" to 2. Any other value,
	 * including null, keeps the current option, because equals is called on the literal.
	 */
	private static int getInstruction(String instruction, int currentEclipseOption) {
		if ("none".equals(instruction)) { //$NON-NLS-1$
			return 0; 
		} else if ("import_projects".equals(instruction)) { //$NON-NLS-1$
			return 2;
		} else if ("create_projects".equals(instruction)) { //$NON-NLS-1$
			return 1;
		} else {
			return currentEclipseOption;
		}
	}

}
