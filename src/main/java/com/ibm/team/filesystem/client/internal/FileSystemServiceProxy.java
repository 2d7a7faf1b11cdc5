/*
 * Forwards file-system requests from client code to the server's IFilesystemService, wrapping each
 * call with argument checks, progress tracking and error shaping. Most public methods follow the
 * same path: check arguments, convert the caller's monitor to a SubMonitor, flatten any
 * synchronization info into sync times, pick a server method by the server's compatibility level,
 * and rewrite an ItemNotFoundException so its message names the missing workspace or baseline. The
 * compatibility level is fetched on first need and cached in the instance for later calls. The
 * conflict-resolving calls pass the server's resolution report back to the workspace connection as
 * committed work. A cross-repository workspace comparison keeps retrying with a refreshed remote
 * descriptor while each refresh yields a token different from the one just rejected.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.common.IChangeSetSummary;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.IWorkspaceCompareReport;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution2;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.filesystem.common.internal.dto.LocalChangeUndoReport;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.filesystem.common.internal.dto.Resolution;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.RemoteRepoDescriptorUtils;
import com.ibm.team.scm.client.internal.WorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.InvalidAuthenticationTokenException;
import com.ibm.team.scm.common.WorkspaceComparisonFlags;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.ISynchronizationInfo;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.SyncTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Each instance is bound to one client library context, and the compatibility level it caches
 * describes that context's server.
 */
public class FileSystemServiceProxy {

    private IClientLibraryContext clientLibraryContext;
    /**
     * Holds -1 until the first server query; getCompatabilityLevel treats any negative value as
     * not yet fetched.
     */
    private int cachedCompatabilityLevel;

    /**
     * Upper bound on how many change-set handles interpretChanges sends in one server call. Longer
     * lists are split into batches of this size.
     */
    private static final int MAX_CHANGESETS_TO_INTERPRET = 1024;
    
	/**
	 * The context is required; null is rejected with IllegalArgumentException before any field is
	 * set.
	 */
	public FileSystemServiceProxy(IClientLibraryContext context){
        super();
        if (context == null) {
            throw new IllegalArgumentException();
        }
		clientLibraryContext = context;
		// Marks the level as unknown, so the first getCompatabilityLevel call asks the server.
		cachedCompatabilityLevel = -1;
      }

    /**
     * Returns the FileSystemService for communicating with the SCM server.
     * 
     * @return The FileSystemService.
     */
    private IFilesystemService getServerFilesystemService()
                    throws TeamRepositoryException {
        IFilesystemService service = (IFilesystemService)
                clientLibraryContext.getServiceInterface(IFilesystemService.class);
        // A null service is reported as a NotLoggedInException whose origin is this context's
        // repository, so callers see a login failure rather than a NullPointerException later.
        if (service == null) {
            NotLoggedInException e = new NotLoggedInException();
            e.setOrigin(clientLibraryContext.teamRepository());
            throw e;
        }
        return service;
    }
    
    /**
     * Asks the server for blame on one file and returns the change-set handles it gives back. A
     * component is required only for workspace connections; baseline connections are resolved by
     * the baseline alone and pass no component.
     */
    public List<IChangeSetHandle> getBlame(
    		IConnection connection,
            IComponentHandle component,
            IFileItemHandle fileItemHandle, 
            IChangeSetHandle changeSetHandle,
            ISynchronizationInfo synchronizationInfo,
            IProgressMonitor progress) throws TeamRepositoryException {

        // Called before the argument checks, so a thread that may not run long operations is
        // rejected even when the arguments are also invalid.
        ThreadCheck.checkLongOpsAllowed();
        if(connection == null) {
            throw new IllegalArgumentException();
        }
        // Drives the choice between getBlameWS with the resolved workspace and getBlame with the
        // baseline; any non-workspace connection is treated as a baseline connection.
        boolean isWorkspaceContext = connection instanceof IWorkspaceConnection;
        if (component == null && isWorkspaceContext) {
        	throw new IllegalArgumentException();
        }
        if(fileItemHandle == null) {
            throw new IllegalArgumentException();
        }
        
		SubMonitor monitor = SubMonitor.convert(progress, 100);
        try {
        	// With no synchronization info, null sync times go to the server.
        	ISynchronizationTimes[] syncTimes = synchronizationInfo == null ? null : synchronizationInfo.getSyncTimes();
            IRepositoryProgressMonitor progressMonitor = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(monitor);
            IChangeSetHandle[] results;
            if (isWorkspaceContext) {
                results = getServerFilesystemService().getBlameWS(((IWorkspaceConnection)connection).getResolvedWorkspace(), component, fileItemHandle, changeSetHandle, syncTimes, progressMonitor);
            } else {
                results = getServerFilesystemService().getBlame(((IBaselineConnection)connection).getBaseline(), fileItemHandle, changeSetHandle, syncTimes, progressMonitor);
            }
            // Arrays.asList wraps the server's array without copying, so the returned list is
            // fixed-size and writes through to that array.
            return Arrays.asList(results);
        } catch (ItemNotFoundException e) {
            // Rewrites the message only when the missing item is the connection's own workspace or
            // baseline; other not-found errors pass through unchanged.
            throw expandItemNotFoundDetails(connection, e);
		} finally {
			// Runs in finally so the caller's progress is completed on failure as well as success.
			monitor.done();
		}
    }

    /**
     * Requests the load information for the given delta.
     * @param updatesToProcess passed through to the server unchanged.
     */
    public FileAreaUpdateReport2 incrementalFileLoadStream(IWorkspaceConnection workspaceConnection, 
            IUpdateReport delta,
            Collection<? extends IComponentHandle> excludedComponents,
            boolean includeFileContents,
        	int updatesToProcess,
            ISynchronizationInfo synchronizationInfo,
            IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
     
        ThreadCheck.checkLongOpsAllowed();
        if(delta == null)   {
            throw new IllegalArgumentException();
        }
        if(excludedComponents == null)   {
            throw new IllegalArgumentException();
        }
        if(workspaceConnection == null){
            throw new IllegalArgumentException();
        }
        // One of the 1000 ticks goes to the compatibility query; the server call then reports
        // against the rest of the monitor.
        SubMonitor monitor = SubMonitor.convert(progress, 1000);
        IComponentHandle[] exclusions = excludedComponents.toArray(new IComponentHandle[excludedComponents.size()]);
        ISynchronizationTimes[] syncTimes = synchronizationInfo == null ? null : synchronizationInfo.getSyncTimes();
        // The level is cached after the first query, so this normally costs no server round trip.
        int serverLevel = getCompatabilityLevel(false, monitor.newChild(1));
        IRepositoryProgressMonitor progressMonitor = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(monitor);
        try {
            // Levels 1 to 3 are refused with a TeamRepositoryException; every other level uses the
            // fourth form of the call. Example: a server at level 2 never receives this request.
            if (serverLevel == 1 || serverLevel == 2 || serverLevel == 3) {
                throw new TeamRepositoryException(Messages.FileSystemServiceProxy_3); 
            }			
            else {
                // The delta, exclusions and updatesToProcess are passed as given; only the
                // connection is resolved to its workspace here.
                FileAreaUpdateReport2 result = getServerFilesystemService().incrementalFileLoadStream4(workspaceConnection.getResolvedWorkspace(), 
                		delta, exclusions, 
                        includeFileContents,
                        updatesToProcess,
                        syncTimes, 
                        progressMonitor);
                return result;
            }
        } catch (ItemNotFoundException e) {
            throw expandItemNotFoundDetails(workspaceConnection, e);
		} finally {
            monitor.done();
        }
    }
    
    /**
     * Returns an ILogicalConflictReport that interprets the given item conflicts.
     */
    public ILogicalConflictReport interpretConflicts(IWorkspaceConnection workspaceConnection,
    		Collection<? extends IItemConflictReport> itemUpdateReports,
            ISynchronizationInfo synchronizationInfo,
    		IProgressMonitor progress) throws TeamRepositoryException {
    	
		ThreadCheck.checkLongOpsAllowed();
        if(itemUpdateReports == null) {
            throw new IllegalArgumentException();
        }
        if(workspaceConnection == null) {
            throw new IllegalArgumentException();
        }
        // Every report must name a component; the whole collection is checked before any server
        // work, so one bad entry fails the call without a round trip.
        for (IItemConflictReport updateReport : itemUpdateReports) {
            if (updateReport.getComponent() == null) {
                throw new IllegalArgumentException();
            }
        }
		// Converted without a total, since the server call is the only work reported.
		SubMonitor monitor = SubMonitor.convert(progress);
        ISynchronizationTimes[] syncTimes = synchronizationInfo == null ? null : synchronizationInfo.getSyncTimes();
        IRepositoryProgressMonitor progressMonitor = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(monitor);
        try {
	        return getServerFilesystemService().interpretConflicts(workspaceConnection.getResolvedWorkspace(),
	        		itemUpdateReports.toArray(new IItemConflictReport[itemUpdateReports.size()]),
                    syncTimes, progressMonitor);        
	    } catch (ItemNotFoundException e) {
            throw expandItemNotFoundDetails(workspaceConnection, e);
		} finally {
            monitor.done();
        }
    }
    
    /**
     * Loads a file tree from root for the given versionables at depth -1, 0 or 1 and returns the
     * server's LoadTree. The handle list is deduplicated by item id before sending, and the server
     * form is chosen by compatibility level.
     */
    public LoadTree getFileTreeByVersionable(IConnection connection,
    		IComponentHandle root, 
    		IVersionableHandle[] versionableHandles,
    		int depth,
    		boolean includeFileContents,
            ISynchronizationInfo synchronizationInfo,
    		IProgressMonitor progress) throws TeamRepositoryException {
    	
        ThreadCheck.checkLongOpsAllowed();
        if(connection == null) {
            throw new IllegalArgumentException();
        }
        if (root == null) {
            throw new IllegalArgumentException();
        }
        if(versionableHandles == null) {
            throw new IllegalArgumentException();
        }
        // Drop duplicate handles, keeping the original order.
        Map<UUID,IVersionableHandle> handles = new LinkedHashMap<UUID,IVersionableHandle>();
        for(IVersionableHandle handle: versionableHandles) {
        	if (handle == null) {
        		throw new IllegalArgumentException();
        	}
        	// A later duplicate replaces the stored handle but keeps the first position. Example:
        	// handles A1, B, A2 where A1 and A2 share an item id give [A2, B].
        	handles.put(handle.getItemId(),handle);
        }
        IVersionableHandle[] toRetrieve = handles.values().toArray(new IVersionableHandle[handles.size()]);
        
        // Only -1, 0 and 1 are accepted; this runs after the handle loop, so a null handle is
        // reported before a bad depth.
        if(depth < -1 || depth > 1) {
            throw new IllegalArgumentException();
        }
        SubMonitor monitor = SubMonitor.convert(progress, 1000);
		try {
            ISynchronizationTimes[] syncTimes = synchronizationInfo == null ? null : synchronizationInfo.getSyncTimes();
			int serverLevel = getCompatabilityLevel(false, monitor.newChild(1));
			IRepositoryProgressMonitor progressMonitor = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(monitor);
			LoadTree result;
            // Level 1 uses the original call, levels 2 and 3 their numbered forms, and any other
            // level, including those above 3, uses the fourth form.
            if(serverLevel == 2){
				result = getServerFilesystemService().getFileTreeByVersionable2(connection.getContextHandle(), root, toRetrieve, depth, includeFileContents, syncTimes, progressMonitor);
			}
            else {
            	if (serverLevel == 1) {
            		result = getServerFilesystemService().getFileTreeByVersionable(connection.getContextHandle(), root, toRetrieve, depth, includeFileContents, syncTimes, progressMonitor);
            	} else if (serverLevel == 3) {
            		result = getServerFilesystemService().getFileTreeByVersionable3(connection.getContextHandle(), root, toRetrieve, depth, includeFileContents, syncTimes, progressMonitor);
            	} else {
            		result = getServerFilesystemService().getFileTreeByVersionable4(connection.getContextHandle(), root, toRetrieve, depth, includeFileContents, syncTimes, progressMonitor);
            	}
            }
            // Guarantees callers never see a null inaccessible part; an empty one is created when
            // the server sends none.
            if(result.getInaccessible() == null){
                result.setInaccessible(FilesystemDTOFactory.eINSTANCE.createInaccessible());
            }
            return result;
        } catch (ItemNotFoundException e) {
            throw expandItemNotFoundDetails(connection, e);
        } finally {
			monitor.done();
		}
    }

    /**
     * Applies accepted resolutions for the given logical changes in the workspace, then records
     * the resulting change sets with the workspace connection and returns the update reports.
     * Progress is split as 1 tick for the level query, 94 for the server call and 5 for recording.
     */
    public List<IUpdateReport> applyAccepted(IWorkspaceConnection workspaceConnection, Collection<? extends ILogicalChange> conflicts, Collection<? extends ConflictResolution2> conflictResolutions,
            IProgressMonitor progress) throws TeamRepositoryException {
        
        if(conflicts == null) {
            throw new IllegalArgumentException();
        }
        if(workspaceConnection == null) {
            throw new IllegalArgumentException();
        }
        
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        int serverLevel = getCompatabilityLevel(false, monitor.newChild(1));
        
        ConflictResolutionReport report = null;
        List<IUpdateReport> result = null;
        try {
        	
            IRepositoryProgressMonitor progressMonitor = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(monitor.newChild(94));      
            // Levels 2 and below only take ConflictResolution, so each ConflictResolution2 is
            // copied down to its item, name and parent, with conflict type 7 set on every entry;
            // the component is dropped.
            if (serverLevel <= 2) {
	            ConflictResolution[] resolutions = new ConflictResolution[conflictResolutions.size()];
                // Because the older form carries no component, an item must map to one component.
                // The same item given twice with the same component is allowed; with two different
                // components the call fails before reaching the server.
                Map<UUID, UUID> itemIdToComponentId = new HashMap<UUID, UUID>();
	            int i = 0;
	            for (ConflictResolution2 cr : conflictResolutions) {
                    ConflictResolution resolution = FilesystemDTOFactory.eINSTANCE.createConflictResolution();
                    resolution.setItem(cr.getItem());
                    resolution.setName(cr.getName());
                    resolution.setParent(cr.getParent());
                    resolution.setConflictType(7);
                    resolutions[i++] = resolution;
                    
                    UUID old = itemIdToComponentId.put(cr.getItem().getItemId(), cr.getComponent().getItemId());
                    if (old != null && !old.equals(cr.getComponent().getItemId())) {
                        throw new TeamRepositoryException(Messages.FileSystemServiceProxy_2); 
                    }
	            }
                
	            report = getServerFilesystemService().applyAccepted(workspaceConnection.getResolvedWorkspace(), conflicts.toArray(new ILogicalChange[conflicts.size()]), resolutions, null, progressMonitor);
            } else {
                report = getServerFilesystemService().applyAccepted2(workspaceConnection.getResolvedWorkspace(), conflicts.toArray(new ILogicalChange[conflicts.size()]), conflictResolutions.toArray(new ConflictResolution2[conflictResolutions.size()]), null, progressMonitor);
            }
            // Records the change sets from the report on the workspace connection and keeps the
            // update reports as the result.
            result = notifyCommitsPerformed(workspaceConnection, report, monitor.newChild(5));
        } catch (TeamRepositoryException e) {
            // A failure can still carry a ConflictResolutionReport; its resolutions are passed to
            // the workspace connection before the exception is rethrown. Such an exception is not
            // rewritten even if it is an ItemNotFoundException, because this branch is tested
            // first.
            if (e.getData() instanceof ConflictResolutionReport) {
                report = (ConflictResolutionReport)e.getData();
                notifyCommitsPerformed(workspaceConnection, report, monitor.newChild(5));
            } else if (e instanceof ItemNotFoundException) {
                e = expandItemNotFoundDetails(workspaceConnection, (ItemNotFoundException) e);
            }
            throw e; 
        }finally{
            monitor.done();
        }
        // Returned as a read-only view of the list built in notifyCommitsPerformed.
        return Collections.unmodifiableList(result);
    }
    
    /**
     * Changes the state of the given changes from conflicted to merged.
     */
    public List<IUpdateReport> markAsMerged(IWorkspaceConnection workspaceConnection, Collection<? extends ILogicalChange> logicalConflicts,
                IProgressMonitor monitor) throws TeamRepositoryException {
        
        if(logicalConflicts == null) {
            throw new IllegalArgumentException();
        }
        if(workspaceConnection == null) {
            throw new IllegalArgumentException();
        }
        
        // Same split as applyAccepted: 1 tick for the level, 94 for the server, 5 for recording
        // commits.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        int serverLevel = getCompatabilityLevel(false, progress.newChild(1));
        
        ConflictResolutionReport report = null;
        List<IUpdateReport> result = null;
        try {
            IRepositoryProgressMonitor progressMonitor = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(progress.newChild(94));      
            // Levels 2 and below use markAsMerged, higher levels markAsMerged2; both take the same
            // arguments.
            if (serverLevel <= 2) {
                report = getServerFilesystemService().markAsMerged(workspaceConnection.getResolvedWorkspace(), logicalConflicts.toArray(new ILogicalChange[logicalConflicts.size()]), null, progressMonitor);
            } else {
                report = getServerFilesystemService().markAsMerged2(workspaceConnection.getResolvedWorkspace(), logicalConflicts.toArray(new ILogicalChange[logicalConflicts.size()]), null, progressMonitor);
            }
            result = notifyCommitsPerformed(workspaceConnection, report, progress.newChild(5));
        } catch (TeamRepositoryException e) {
            // As in applyAccepted, a partial report attached to the failure is still recorded
            // before the exception propagates.
            if (e.getData() instanceof ConflictResolutionReport) {
                report = (ConflictResolutionReport)e.getData();
                notifyCommitsPerformed(workspaceConnection, report, progress.newChild(5));
            } else if (e instanceof ItemNotFoundException) {
                e = expandItemNotFoundDetails(workspaceConnection, (ItemNotFoundException) e);
            }
            throw e; 
        }finally{
            progress.done();
        }
        return Collections.unmodifiableList(result);
    }
    
    /**
     * Gathers the update report of each resolution and all of its change-set handles, in
     * resolution order, and hands both to the workspace connection in one committedWork call. The
     * cast requires the connection to be the WorkspaceConnection implementation; the returned list
     * is the same one passed on, order intact.
     */
    private List<IUpdateReport> notifyCommitsPerformed(IWorkspaceConnection workspaceConnection, ConflictResolutionReport report, IProgressMonitor monitor) throws TeamRepositoryException {
        List<IUpdateReport> reports = new ArrayList<IUpdateReport>(report.getResolutions().size());
        List<IChangeSetHandle> handles = new ArrayList<IChangeSetHandle>(report.getResolutions().size());
        // Raw iterator; each element is cast to Resolution.
        for (Iterator iResolutions = report.getResolutions().iterator(); iResolutions.hasNext();) {
            Resolution resolution = (Resolution)iResolutions.next();
            reports.add(resolution.getUpdateReport());
            handles.addAll(resolution.getChangeSet());
        }
        ((WorkspaceConnection)workspaceConnection).committedWork(handles, reports.toArray(new IUpdateReport[reports.size()]), monitor);
        return reports;
    }
    
    /**
     * Interprets change sets into summaries, sending at most MAX_CHANGESETS_TO_INTERPRET handles
     * per server call and joining the results in input order. Example with 2500 handles: batches
     * of 1024, 1024 and 452.
     */
    public List<IChangeSetSummary> interpretChanges(IConnection connection, List<? extends IChangeSetHandle> changeSets, ISynchronizationInfo synchronizationInfo, IProgressMonitor monitor) throws TeamRepositoryException {
        ThreadCheck.checkLongOpsAllowed();
        if (changeSets == null) {
            throw new IllegalArgumentException();
        }
        if (connection == null) {
            throw new IllegalArgumentException();
        }
        // One tick for the level query plus one per change set, credited as each batch completes.
        SubMonitor progress = SubMonitor.convert(monitor, changeSets.size()+1);
        int serverLevel = getCompatabilityLevel(false, progress.newChild(1));
        try {
			// An empty list returns an empty list without any interpretation call, though the
			// level query above has already run.
			if (changeSets.isEmpty()) {
				return Collections.emptyList();
			}
			
            ISynchronizationTimes[] syncTimes = synchronizationInfo == null ? null : synchronizationInfo.getSyncTimes();
            IRepositoryProgressMonitor progressMonitor = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(monitor);
            int j = 0;
			// The first batch array is min(1024, n) long; for n = 500 a single 500-slot array
			// holds the whole list.
			IChangeSetHandle[] changeSetsToInterpret = new IChangeSetHandle[Math.min(MAX_CHANGESETS_TO_INTERPRET, changeSets.size())];
			List<IChangeSetSummary> result = null;
			// Each handle is null-checked as it is copied, so a null late in the list fails only
			// after earlier batches have already been sent.
			for (ListIterator<? extends IChangeSetHandle> i = changeSets.listIterator(); i.hasNext();) {
				changeSetsToInterpret[j] = i.next();
	            if (changeSetsToInterpret[j] == null) {
	                throw new IllegalArgumentException();
	            }
	            ++j;
				// A full array triggers a server call; the array length is always kept equal to
				// the next batch size, so this is how each batch, including the last, is sent.
				if (j == changeSetsToInterpret.length) {
					IChangeSetSummary[] summaries;
	                // Levels below 4 use interpretChanges, level 4 and above interpretChanges2.
	                if (serverLevel < 4) {
	                    summaries = getServerFilesystemService().interpretChanges(connection.getContextHandle(), changeSetsToInterpret, syncTimes, progressMonitor);
	                } else {
	                    summaries = getServerFilesystemService().interpretChanges2(connection.getContextHandle(), changeSetsToInterpret, syncTimes, progressMonitor);
	                }
					if (result == null) {
						// Single-batch shortcut: when the first batch consumed the whole list, the
						// server's array is returned directly as a fixed-size list with no copy.
						if (!i.hasNext()) {
							return Arrays.asList(summaries);
						}
						// Sized for the whole input, since the server returns summaries per handle
						// sent.
						result = new ArrayList<IChangeSetSummary>(changeSets.size());
					}
					result.addAll(Arrays.asList(summaries));
					progress.worked(j);
					j = 0;
					// nextIndex is the number of handles consumed. For 2500 handles after the
					// second batch it is 2048, leaving 452, so the last array shrinks to 452 and
					// fills exactly at the final handle.
					int numRemaining = changeSets.size() - i.nextIndex();
					if (numRemaining < changeSetsToInterpret.length) {
						changeSetsToInterpret = new IChangeSetHandle[numRemaining];
					}
				}
            }
            // result is non-null here because a non-empty list always ends with a full final batch
            // that has gone through the block above.
            return Collections.unmodifiableList(result);
        } catch (ItemNotFoundException e) {
            throw expandItemNotFoundDetails(connection, e);
		} finally {
            progress.done();
        }
    }
    
    /**
     * Fetches the workspace's current logical conflict report from the server.
     */
    public ILogicalConflictReport conflictReport(
            IWorkspaceConnection workspaceConnection,
            ISynchronizationInfo synchronizationInfo,
            IProgressMonitor monitor) throws TeamRepositoryException {
        ThreadCheck.checkLongOpsAllowed();
        // Converted before the null check, so the finally below is only reached once the workspace
        // connection is known to be present.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        if (workspaceConnection == null) {
            throw new IllegalArgumentException();
        }

        try {
            ISynchronizationTimes[] syncTimes = synchronizationInfo == null ? null : synchronizationInfo.getSyncTimes();
            IRepositoryProgressMonitor progressMonitor = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(progress);
            return getServerFilesystemService().conflictReport(workspaceConnection.getResolvedWorkspace(), syncTimes, progressMonitor);
        } catch (ItemNotFoundException e) {
            throw expandItemNotFoundDetails(workspaceConnection, e);
        } finally {
            progress.done();
        }
    }
    
    /**
     * Sends overlap requests to the server and returns its responses as a read-only list. Every
     * request is null-checked before anything else, and an empty list returns an empty list
     * without a server call.
     */
    public List<OverlapResponse> detectOverlap(List<? extends OverlapRequest> overlapRequests,
            ISynchronizationInfo synchronizationInfo,
    		IProgressMonitor monitor) throws TeamRepositoryException {
        ThreadCheck.checkLongOpsAllowed();
    	SubMonitor progress = SubMonitor.convert(monitor);
    	if (overlapRequests == null) {
    		throw new IllegalArgumentException();
    	}
    	for (OverlapRequest request : overlapRequests) {
    		if (request == null) {
    			throw new IllegalArgumentException();
    		}
    	}
    	if (overlapRequests.isEmpty()) {
    		return Collections.emptyList();
    	}
    	
    	try {
            ISynchronizationTimes[] syncTimes = synchronizationInfo == null ? null : synchronizationInfo.getSyncTimes();
    		IRepositoryProgressMonitor progressMonitor = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(progress);
        	OverlapRequest[] requestArray = new OverlapRequest[overlapRequests.size()];
        	// The pre-sized array is filled in place by toArray.
        	requestArray = overlapRequests.toArray(requestArray);
        	OverlapResponse[] response = getServerFilesystemService().detectOverlap(requestArray, syncTimes, progressMonitor);
            return Collections.unmodifiableList(Arrays.asList(response));
        } finally {
			progress.done();
		}
    }
    
    /**
     * For a workspace connection, the summaries come from the server; for a baseline connection,
     * one summary is built locally with no server call; any other connection type is rejected.
     */
    public List<IComponentStateSummary> getComponentStateSummaries(IConnection connection, IProgressMonitor monitor) throws TeamRepositoryException {
        ThreadCheck.checkLongOpsAllowed();
        SubMonitor progress = SubMonitor.convert(monitor);
        if (connection == null) {
            throw new IllegalArgumentException();
        }

        if (connection instanceof IWorkspaceConnection) {
            try {
                IRepositoryProgressMonitor progressMonitor = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(progress);
                IComponentStateSummary[] response = getServerFilesystemService().getComponentStateSummaries(connection.getContextHandle(), progressMonitor);
                return Collections.unmodifiableList(Arrays.asList(response));
            } catch (ItemNotFoundException e) {
                throw expandItemNotFoundDetails(connection, e);
            } finally {
                progress.done();
            }
        } else if (connection instanceof IBaselineConnection) {
            IBaselineConnection baselineConnection = (IBaselineConnection)connection;
            ComponentStateSummary summary = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
            summary.setComponent(baselineConnection.getComponent());
            // The baseline's configuration time is read on the client and its raw value taken
            // through the SyncTime implementation.
            ISyncTime syncTime = ISyncTime.FACTORY.getConfigTimeFor(baselineConnection.getResolvedBaseline(), null);
            long value = ((SyncTime)syncTime).getValue();
            summary.setConfigurationState(value);
            // Both the configuration state and the change-history state get this same value.
            summary.setChangeHistoryState(value);
            return Collections.singletonList(summary);
        } else {
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Returns a replacement exception only when the missing item is the connection's own workspace
     * or baseline, matched by item id against its context handle; any other exception is returned
     * as is. The new message names the workspace, or gives the baseline's comment and creation
     * date.
     */
    private ItemNotFoundException expandItemNotFoundDetails(IConnection connection, ItemNotFoundException e) {
        if (e.getData() instanceof IItemHandle && ((IItemHandle)e.getData()).sameItemId(connection.getContextHandle())) {
            String improvedMessage = null;
            if (connection instanceof IWorkspaceConnection) {
                improvedMessage = NLS.bind(Messages.FileSystemServiceProxy_0, ((IWorkspaceConnection)connection).getResolvedWorkspace().getName());
            } else if (connection instanceof IBaselineConnection) {
                improvedMessage = NLS.bind(Messages.FileSystemServiceProxy_1, ((IBaselineConnection)connection).getResolvedBaseline().getComment(), ((IBaselineConnection)connection).getResolvedBaseline().getCreationDate());
            }
            
            if (improvedMessage != null) {
                ItemNotFoundException newException = new ItemNotFoundException(improvedMessage, (IItemHandle)e.getData());
                // Keeps the original stack trace so the replacement still points where the server
                // error surfaced.
                if (e.getStackTrace() != null) {
                    newException.setStackTrace(e.getStackTrace());
                }
                e = newException;
            }
        }
        return e;
    }

    /**
     * Compares two workspaces, possibly in different repositories, restricted to the given
     * components and governed by compareFlags. Both connections, valid flags and a filter free of
     * null entries are required.
     */
    public IWorkspaceCompareReport compareAsWorkspaces(IWorkspaceConnection local,
            IWorkspaceConnection remote, int compareFlags,
            List<? extends IComponentHandle> componentFilter,
            IProgressMonitor monitor) throws TeamRepositoryException {
        ThreadCheck.checkLongOpsAllowed();
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        if (local == null || remote == null) {
            throw new IllegalArgumentException();
        }
        if (!WorkspaceComparisonFlags.isValid(compareFlags)) {
            throw new IllegalArgumentException();
        }
        if (componentFilter == null) {
            throw new IllegalArgumentException();
        }
        IComponentHandle[] filter = null;
        for (IComponentHandle comp : componentFilter) {
            if (comp == null) {
                throw new IllegalArgumentException();
            }
        }
        filter = componentFilter.toArray(new IComponentHandle[componentFilter.size()]);

        RemoteRepoDescriptor remoteDescriptor = null;
        InvalidAuthenticationTokenException authEx = null;
        // Each pass makes one compare attempt; the loop only repeats after a rejected token in a
        // cross-repository comparison.
        while (true) {
            if (local.sameRepository(remote)) {
                remoteDescriptor = null; // we won't be needing this
            } else {
                // Get the server descriptor for the remote repository.
                ITeamRepository remoteRepo = remote.teamRepository();
                // Cross-repository comparisons need a descriptor of the remote server, including
                // an auth token; fetching it takes 20 ticks.
                RemoteRepoDescriptor newDescriptor = RemoteRepoDescriptorUtils.getRemoteDescriptor(remoteRepo, progress.newChild(20));
                // remoteDescriptor is non-null here only on a retry, where it holds the descriptor
                // whose token was just rejected.
                if (remoteDescriptor != null && newDescriptor.getAuthToken().getTruth().equals(remoteDescriptor.getAuthToken().getTruth())) {
                    // The refreshed descriptor carries the same token that was just rejected, so retrying won't help.
                    throw authEx;
                }
                remoteDescriptor = newDescriptor;
            }
            IRepositoryProgressMonitor progressMonitor = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(progress);
            try {
                IWorkspaceCompareReport report = getServerFilesystemService().compareWorkspaces(local.getResolvedWorkspace(), remote.getResolvedWorkspace(), remoteDescriptor, filter, compareFlags, progressMonitor);
                // Completes progress only on success; the failure paths leave that to the caller's
                // monitor.
                progress.done();
                return report;
            } catch (ItemNotFoundException e) {
                // Either workspace may be the missing one; each call rewrites only when the handle
                // matches that connection's context, so at most one message change applies.
                e = expandItemNotFoundDetails(local, e);
                e = expandItemNotFoundDetails(remote, e);
                throw e;
            } catch (InvalidAuthenticationTokenException e) {
                // A same-repository comparison sent no descriptor, so there is nothing to refresh
                // and the failure propagates at once.
                if (remoteDescriptor == null) {
                    throw e;
                }
                // Clears the remote repository's stored descriptor so the next pass fetches a
                // fresh one, then remembers this failure in case the fresh token matches it.
                RemoteRepoDescriptorUtils.resetRemoteDescriptor(remote.teamRepository());
                authEx = e;
                // Restores the tick budget so the next pass has work to report against.
                progress.setWorkRemaining(100);
                // fall through to the loop again
            }
        }
    }
    
	/**
	 * Asks the server to undo local deletes of the given versionables in a component, returning
	 * its report. Handles are deduplicated by item id, but unlike getFileTreeByVersionable the
	 * order is not kept, since a HashMap is used.
	 */
	public LocalChangeUndoReport localChangeUndo(
	        IConnection connection,
    		IComponentHandle componentHandle, 
    		IVersionableHandle[] deletesToUndoHandles,
            ISynchronizationInfo synchronizationInfo,
    		IProgressMonitor progress) throws TeamRepositoryException {
    	
        ThreadCheck.checkLongOpsAllowed();
        if (connection == null) {
            throw new IllegalArgumentException();
        }
        if (componentHandle == null) {
            throw new IllegalArgumentException();
        }
        if (deletesToUndoHandles == null) {
            throw new IllegalArgumentException();
        }
        
        Map<UUID,IVersionableHandle> handles = new HashMap<UUID,IVersionableHandle>();
        for (IVersionableHandle handle : deletesToUndoHandles) {
            if (handle == null) throw new IllegalArgumentException();
            handles.put(handle.getItemId(),handle);
        }
        IVersionableHandle[] deletesToUndo = handles.values().toArray(new IVersionableHandle[handles.size()]);
        
        SubMonitor monitor = SubMonitor.convert(progress, 1000);
		try {
            ISynchronizationTimes[] syncTimes = synchronizationInfo == null ? null : synchronizationInfo.getSyncTimes();
			int serverLevel = getCompatabilityLevel(false, monitor.newChild(1));
			IRepositoryProgressMonitor progressMonitor = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(monitor);
            // Levels 1 to 3 are refused with a TeamRepositoryException, matching
            // incrementalFileLoadStream; any other level goes to the server.
            if (serverLevel == 2 || serverLevel == 1 || serverLevel == 3) {
                throw new TeamRepositoryException(Messages.FileSystemServiceProxy_3);
            }
            else {
                LocalChangeUndoReport result = getServerFilesystemService().localChangeUndo(connection.getContextHandle(), componentHandle, deletesToUndo, syncTimes, progressMonitor);
                return result;
            }
        } catch (ItemNotFoundException e) {
            throw expandItemNotFoundDetails(connection, e);
        } finally {
			monitor.done();
		}
    }

	/**
	 * Returns the server's compatibility level, querying it only when nothing is cached or refresh
	 * is true. The thread check and monitor apply only when the server is actually queried, so a
	 * cached call is cheap from any thread.
	 */
	int getCompatabilityLevel(boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
		if(cachedCompatabilityLevel < 0 || refresh) {
            ThreadCheck.checkLongOpsAllowed();
			SubMonitor progress = SubMonitor.convert(monitor);
			IRepositoryProgressMonitor progressMonitor = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(progress);
			// Overwrites the cache with whatever the server reports; a negative value would make
			// the next call query again.
			cachedCompatabilityLevel = getServerFilesystemService().getCompatabilityLevel(progressMonitor);
		}
		return cachedCompatabilityLevel;
	}
    
    /**
     * See if the server is capable of supporting symbolic links
     */
    public boolean serverSupportsSymbolicLinks(IProgressMonitor progress) throws TeamRepositoryException {
        // servers >= compatability level 2 have support for symbolic links
    	if (getCompatabilityLevel(false, progress) >= 2) {
    		// Uses the cached level, so only the first such check on a proxy can reach the server.
    		return true;
    	}
        return false;
    }
    
    /**
     * See if the server is capable of supporting versionable properties
     */
    public boolean serverSupportsVersionableProperties(IProgressMonitor progress) throws TeamRepositoryException {
        // servers >= compatability level 3 have support for versionable properties
    	if (getCompatabilityLevel(false, progress) >= 3) {
    		// Level 3 and above; a level 2 server supports symbolic links but not versionable
    		// properties.
    		return true;
    	}
        return false;
    }

}
