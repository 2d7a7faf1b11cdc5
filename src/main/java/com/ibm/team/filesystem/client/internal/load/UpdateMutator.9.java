package com.ibm.team.filesystem.client.internal.load;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IFileContentManagerSession;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IKeywordExpansionContext;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.NonCancellingProgressMonitor;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.internal.utils.SilentProgressMonitor;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.internal.util.NewCollection;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

@SuppressWarnings("restriction")
public class UpdateMutator extends FileSystemOperation implements IUpdateMutator {
	
	protected final ITeamRepository repository;
	protected final IConnection connection;
	protected final IContextHandle connectionHandle;
	/**
	 * Shares found inconsistent during the update. They get the unknown configuration state
	 * instead of a new one.
	 */
	private final Set<ShareReference> inconsistentShares = NewCollection.hashSet();
	private final Set<ICopyFileArea> copyFileAreasToUpdate;
	/**
	 * Shares created while writing metadata. They receive the after configuration state once the
	 * update ends.
	 */
	private final Set<ShareReference> newShares = NewCollection.hashSet();
	private final Map<UUID, IComponentStateSummary> componentStatesBefore;
	private final Map<UUID, IComponentStateSummary> componentStatesAfter;
	/**
	 * Full components by item id, filled by getFullComponent.
	 */
	private final Map<UUID, IComponent> componentCache = NewCollection.hashMap();
	protected IFileContentManagerSession contentSession;
	private IKeywordExpansionContext keywordExpansionContext;
	
	private final Log traceLog;

	/**
	 * Sorts the deferred download failures by root cause. Unsupported or undecodable encodings are
	 * collected and downloaded again with the encoding ignored. A cancellation is rethrown, and
	 * any other failure is left for reportDownloadFailures.
	 */
	private void doDilemmaHandling(final List<DeferredDownloadInformation> deferredDownloadInfo, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		final SubMonitor progress= SubMonitor.convert(monitor, 100);
		
		final List<EncodingDownloadFailure> encodingFailures=NewCollection.arrayList();
		Iterator<DeferredDownloadInformation> itInfo=deferredDownloadInfo.iterator();
		while(itInfo.hasNext()){
			DeferredInformation deferredUpdateInformation=itInfo.next();
			if (deferredUpdateInformation != null && deferredUpdateInformation.getFailure() != null){
				Throwable rootCause=deferredUpdateInformation.getFailure();
				Throwable cause=null;
				int digParanoiaCount=0;
				
				// dig for the root cause, bounded to avoid endless loops
				while (rootCause instanceof TeamRepositoryException && digParanoiaCount<50){
					// TeamRepositoryException wraps the cause, dig further
					cause=((TeamRepositoryException)rootCause).getCause();
					if (cause==null)
						break;
					rootCause=cause;
					digParanoiaCount++;
				}
				
				if (rootCause instanceof UnsupportedEncodingException || rootCause instanceof UnsupportedCharsetException){
					// the encoding is not supported by the runtime environment.
					encodingFailures.add(new EncodingDownloadFailure(deferredUpdateInformation));
					continue;
				}
				else if (rootCause instanceof CharacterCodingException){
					// CharacterCodingException, this can mean that a user has selected a wrong encoding for
					// the file or that the file is corrupt.
					encodingFailures.add(new EncodingDownloadFailure(deferredUpdateInformation));
					continue;
				}
				else if (rootCause instanceof OperationCanceledException){
					// A cancellation found anywhere in the cause chain ends the whole handling at
					// once, and no retries are attempted for the remaining entries.
					throw new OperationCanceledException();
				}
			}
		}
		
		// Failed encoding downloads are retried with the encoding ignored. The retry runs in a
		// fresh content session sized to the number of failures, and it takes 75 of the 100 units.
		// Line delimiter conversion takes the other 25.
		if (encodingFailures.size()>0){
			for (EncodingDownloadFailure failure:encodingFailures){
				failure.setIgnoreEncoding(true);
			}
			boolean moreContentUploaded=false;
			// let's create a session for the downloads that failed
			contentSession = FileSystemCore.getContentManager(repository).createSession(
					NLS.bind(Messages.UpdateMutator_19, connection.getName()), 
					true, 
					encodingFailures.size(), 
					progress.newChild(75));
			try{
				for (EncodingDownloadFailure failure:encodingFailures){
					// Failures without a direction are skipped here. The line delimiter pass below
					// still visits them.
					if (failure.hasDirection()){
						DeferredDownloadInformation info=(DeferredDownloadInformation)failure.getDeferredUpdateInformation();
						IVersionableHandle fileItemState=info.getFileItemState();
						// Keyword expansion is only checked when a keyword expansion context
						// exists. Otherwise the file is retrieved without expansion.
						info.setExpandKeywords(keywordExpansionContext!=null?KeywordExpansionContext.isShareLoadedWithKeywordExpansionEnabled(info.getShareable(), progress.newChild(1)):false);
						contentSession.retrieveContent((IFileItemHandle) fileItemState, 
								info.getContent(), 
								info.getEncoding(), 
								info.getLineDelimiter(), 
								new DownloadHandler(info.getShareable(), info, false) 
								);
						
						moreContentUploaded=true;
					}
				}
			}
			finally{
				// wait for the downloads that were started
				if (moreContentUploaded){
					contentSession.join();
				}
			}
		
			// convert the line delimiters of the files that were downloaded
			{
				SubMonitor iterProgress=progress.newChild(25);
				iterProgress.setWorkRemaining(encodingFailures.size());
				for (EncodingDownloadFailure failure:encodingFailures){
					if (failure.getDeferredUpdateInformation().isLineDelimiterIgnored()){
						// The retry may fail again. Only content that arrived without a failure is
						// converted, so a file is never converted from stale or partial data.
						if (failure.getDeferredUpdateInformation().getFailure()==null){
							// only convert if the content has been downloaded
							// without a failure.
							failure.getDeferredUpdateInformation().convert(iterProgress.newChild(1));
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Turns each deferred download into collected statuses, then marks the share or copy file area
	 * it belongs to as inconsistent. Two units of progress are budgeted per entry, one for looking
	 * up the share and one for recording it.
	 */
	private void reportDownloadFailures(List<DeferredDownloadInformation> deferredDownloadInfo, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress=SubMonitor.convert(monitor, deferredDownloadInfo.size()*2);
		boolean reportedSupportedCharSets=false;
		Iterator<DeferredDownloadInformation> itInfo=deferredDownloadInfo.iterator();
		while(itInfo.hasNext()){
			DeferredDownloadInformation deferredUpdateInformation=itInfo.next();
			if (deferredUpdateInformation != null){
				if (null != deferredUpdateInformation.getFailure()){
					// if the failure is an UnsupportedEncodingException
					// then let's add some hint about which charsets are supported

					IStatus status;
					Throwable rootCause=getCauseOfFailure(deferredUpdateInformation);
					
					if (rootCause instanceof UnsupportedEncodingException || rootCause instanceof UnsupportedCharsetException){
						// The list of runtime charsets is reported once per call, however many
						// files failed on an unsupported encoding.
						if (!reportedSupportedCharSets){
							StringBuffer charSetsAvailable=new StringBuffer();
							for (String charsetName:Charset.availableCharsets().keySet()){
								charSetsAvailable.append(charsetName).append(' ');
							}
							IStatus infoStatus = FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.UpdateMutator_11,charSetsAvailable.toString()));

							collectStatus(infoStatus);
							reportedSupportedCharSets=true;
						}

						status=FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_21, deferredUpdateInformation.getShareable().getLocalPath(), deferredUpdateInformation.getContent().getCharacterEncoding()), 
								deferredUpdateInformation.getFailure()); 
					}
					else if (rootCause instanceof CharacterCodingException){
						// the content could not be decoded with its encoding
						status=FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.UpdateMutator_23, deferredUpdateInformation.getShareable().getLocalPath(), deferredUpdateInformation.getContent().getCharacterEncoding()), 
								deferredUpdateInformation.getFailure());
					}
					else if (rootCause instanceof OperationCanceledException){
						// cancelled, no need to give error information.
						continue;						
					}
					else{
						// something went really wrong
						status=FileSystemStatusUtil.getStatusFor(IStatus.ERROR, 
								NLS.bind(Messages.UpdateMutator_22, deferredUpdateInformation.getShareable().getLocalPath()),
								deferredUpdateInformation.getFailure());
					}
					
					// create a status for the information
					collectStatus(status);
					// collect the broken shares in a list
					IShare share=null;
					try{
						share=deferredUpdateInformation.getShareable().getShare(progress.newChild(1));								
					}catch (FileSystemException e){
						// squelch, sandbox not loaded or not shared according to the current configuration
					}
					// With no share to mark, the component is recorded against the copy file area
					// instead.
					if (null==share){
						// invalidate any copy file area pointing to the component
						recordInconsistentComponent(deferredUpdateInformation.getCopyFileArea(), deferredUpdateInformation.getComponent(), progress.newChild(1));					
					}
					else{
						// A failed download whose content update was blocked does not mark the
						// share inconsistent.
						if (!deferredUpdateInformation.isContentUpdateBlocked()){
							// take down this sandbox as inconsistent
							recordInconsistentShare(deferredUpdateInformation.getComponent(), deferredUpdateInformation.getShareable().getShare(progress.newChild(1)));
						}
					}
				}
				else if (deferredUpdateInformation.isLineDelimiterIgnored()){
					// warn that the file was loaded without converting its line delimiters
					IFileContent contentInfo=deferredUpdateInformation.getFileAreaUpdate().getOptionalContent();
					IStatus status=FileSystemStatusUtil.getStatusFor(IStatus.WARNING, 
							NLS.bind(Messages.UpdateMutator_51, 
									deferredUpdateInformation.getShareable().getLocalPath(), 
									contentInfo.getCharacterEncoding(),
									contentInfo.getLineDelimiter().toString()			
					));
					// report the problem
					collectStatus(status);
					
					IShare share=null;
					try{
						share=deferredUpdateInformation.getShareable().getShare(progress.newChild(1));								
					}catch (FileSystemException e){
						// squelch, sandbox not loaded or not shared according to the current configuration
					}
					if (null==share){
						// invalidate any copy file area pointing to the component
						recordInconsistentComponent(deferredUpdateInformation.getCopyFileArea(), deferredUpdateInformation.getComponent(), progress.newChild(1));					
					}
					else{
						// take down this sandbox as inconsistent
						recordInconsistentShare(deferredUpdateInformation.getComponent(), deferredUpdateInformation.getShareable().getShare(progress.newChild(1)));
					}
				}
			}
		}	
	}
	
	/**
	 * Same bounded walk as in doDilemmaHandling. It returns the failure itself when that is not a
	 * TeamRepositoryException or wraps nothing, and it returns null when there is no failure.
	 */
	private Throwable getCauseOfFailure(DeferredDownloadInformation deferredUpdateInformation) {
		Throwable rootCause=deferredUpdateInformation.getFailure();
		if (rootCause==null) rootCause=deferredUpdateInformation.getFailure();
		Throwable cause=null;
		int paranoiaCount=0;
		// dig for the root cause, bounded to avoid endless loops
		while (rootCause instanceof TeamRepositoryException && paranoiaCount<50){
			// TeamRepositoryException wraps the cause, dig further
			cause=((TeamRepositoryException)rootCause).getCause();
			if (cause==null)
				break;
			rootCause=cause;
			paranoiaCount++;
		}
		return rootCause;
	}	

	/**
	 * The progress monitor is wrapped so it cannot be cancelled, so a refresh that has started
	 * always completes. A null monitor is accepted.
	 */
	protected void refresh(final DeferredDownloadInformation downloadInfo, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// refresh the cached file tree below the shareable
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		final SubMonitor progress = SubMonitor.convert(new NonCancellingProgressMonitor(monitor), 1);

		Shareable shareable = downloadInfo.getShareable();
		final IFileStorage file = shareable.getFileStorage();
		if (file != null) {
			// The refresh runs as a silent change, with depth Integer.MAX_VALUE so the whole
			// subtree below the shareable is refreshed.
			SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
				@Override
				public void run() throws FileSystemException {
					file.refreshCachedSubTree(Integer.MAX_VALUE, new SilentProgressMonitor(progress.newChild(1)));
				}
			});
		}
	}

	/**
	 * Records metadata for a downloaded file. The monitor cannot be cancelled, so the metadata
	 * never stops half written.
	 */
	protected void updateMetaData(DeferredDownloadInformation downloadInfo, boolean skipUpdate, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// set the meta data for the downloaded shareable
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		SubMonitor progress = SubMonitor.convert(new NonCancellingProgressMonitor(monitor), 100);

		Shareable shareable = downloadInfo.getShareable();

		IFileStorage file= shareable.getFileStorage();
        // Without file storage, no metadata is written.
        if (file != null) {
            long modificationStamp = file.getModificationStamp();
            FileContent content = (FileContent)downloadInfo.getContent();

            FileItemInfo oldInfo= downloadInfo.getCopyFileArea().getItemInfo(shareable.getLocalPath());
            IFolderHandle parent;
            String name;
            boolean isLoadedWithAnotherName;
            // The stored parent, name and renamed flag are kept when the copy file area already
            // knows the path. Otherwise they come from the remote item.
            if (oldInfo == null) {
            	parent= downloadInfo.getRemoteParent();
            	name= downloadInfo.getRemoteName();
            	isLoadedWithAnotherName= PathUtils.isLoadedWithAnotherName(shareable.getSandbox(), shareable.getLocalPath(), name);
            } else {
            	parent= oldInfo.getParent();
            	name= oldInfo.getName();
            	isLoadedWithAnotherName= oldInfo.isLoadedWithAnotherName();
            }
            FileItemInfoProxy infoProxy = new FileItemInfoProxy(downloadInfo.getFileItemState(), parent, name, isLoadedWithAnotherName);
            infoProxy.setContentInfo(modificationStamp, downloadInfo.getHash(), downloadInfo.getContentSize(), content);
            infoProxy.setExecutable(downloadInfo.isExecutable(), downloadInfo.isExecutable());
            infoProxy.setContentType(downloadInfo.getContentType());
            infoProxy.setLinks(downloadInfo.getLinkInfo());
            // When the update is skipped or blocked, the item is flagged as content changed at the
            // current stamp, so local content is not taken to match the remote state.
            if (skipUpdate || downloadInfo.isContentUpdateBlocked()) {
                infoProxy.setContentChanged(true, modificationStamp);
            }
            
            ISharingDescriptor sharingDescriptor = downloadInfo.getSharingDescriptor();
            // A sharing descriptor means a new share is created. That share is remembered so it
            // gets a configuration state in updateConfigStatesAndWCState.
            if (sharingDescriptor != null) {
                IShare share= SharingManager.getInstance().share(shareable, sharingDescriptor, infoProxy.getFileItemInfo(), downloadInfo.getMetadataProperties(), 2, progress.newChild(100));
                newShares.add(new ShareReference(sharingDescriptor.getComponent(), share));
            } else {
                downloadInfo.getCopyFileArea().setItemMetaData(shareable.getLocalPath(), infoProxy.getFileItemInfo(), ICopyFileArea.PropertyUpdate.REPLACE, downloadInfo.getMetadataProperties(), progress.newChild(100));
            }
            
            // With skipUpdate, a local file that no longer exists is marked pending deletion.
            // Because of the && the existence check is only made when skipUpdate is true.
            if (skipUpdate && !shareable.exists(progress.newChild(1))) {
                downloadInfo.getCopyFileArea().makePendingDeletion(downloadInfo.getShareable().getLocalPath(), progress.newChild(99));
            }
		}
		
		progress.done();
	}

    private IComponent getFullComponent(FileAreaUpdate update, IProgressMonitor monitor) throws TeamRepositoryException {
		IComponentHandle component=update.component();
		
		// try to get the full item if it's available
		return getFullComponent(component, monitor);
	}

	/**
	 * Handles that are already full items are returned as they are. Otherwise the fetched
	 * component is cached by item id, so each component is fetched from the repository at most
	 * once per mutator.
	 */
	private IComponent getFullComponent(IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException {
		if (component instanceof IComponent) {
			return (IComponent) component;
		} 
	    IComponent fullComponent= componentCache.get(component.getItemId());
	    if (fullComponent != null) {
	        return fullComponent; 
	    }
	    
        fullComponent= (IComponent) repository.itemManager().fetchCompleteItem(component, 0, monitor);
        componentCache.put(fullComponent.getItemId(), fullComponent);
        return fullComponent;
	}
    
	private void updateConfigStatesAndWCState(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
	    if (isTraceLoggingEnabled()) {
	        logTraceInfo("UpdateMutator#updateConfigStatesAndWCState: Start."); //$NON-NLS-1$
	    }
		// now update the configuration states to the new state
		newShares.removeAll(inconsistentShares);
		// One unit per new share, one per inconsistent share and two per component after the
		// update (configuration state, then workspace component state). For example, 3 new shares,
		// 1 inconsistent and 2 components give 3 + 1 + 4 = 8 units.
		SubMonitor subMonitor = SubMonitor.convert(monitor, newShares.size() + inconsistentShares.size() + componentStatesAfter.size() * 2);
		Iterator<ShareReference> itShares=newShares.iterator();
		// set the configuration state for the new shares created
		while(itShares.hasNext()){
			ShareReference childShare=itShares.next();

			// A new share is expected to have an after state for its component; without one this
			// line fails with a NullPointerException.
			IComponentStateSummary iComponentStateSummary = componentStatesAfter.get(childShare.component.getItemId());
			
			ICopyFileArea cfa=ICopyFileAreaManager.instance.getExistingCopyFileArea(childShare.share.getSandbox().getRoot());
			cfa.setConfigurationState(connectionHandle, childShare.component, childShare.share.getSharingDescriptor().getRootVersionable(), iComponentStateSummary.getConfigurationTime(), subMonitor.newChild(1));
		}
		
		// cache of ILocation of sandbox to loaded components.
		Map<ILocation, Collection<LoadedConfigurationDescriptor>> cfaRootToLoadedComponentConfigurations = new HashMap<ILocation, Collection<LoadedConfigurationDescriptor>>();
		// set the WS component-states correctly
		for (IComponentStateSummary iComponentStateSummary : componentStatesAfter.values()) {
			IComponentStateSummary oldState= componentStatesBefore.get(iComponentStateSummary.getComponent().getItemId());
			// A component with no before state only has its workspace component state updated, and
			// the unit for the skipped configuration step is still counted.
			if (oldState != null) {
				SubMonitor configStateProgress= subMonitor.newChild(1);
				configStateProgress.setWorkRemaining(copyFileAreasToUpdate.size());
				for (ICopyFileArea cfa : copyFileAreasToUpdate) {
				    
				    ISyncTime beforeConfigurationTime = oldState.getConfigurationTime();
				    // A before time of TIME_NONE is passed on as null rather than as the sentinel,
				    // so the copy file area receives no before time for that component.
				    if (beforeConfigurationTime.equals(ISyncTime.TIME_NONE)) {
				        if (isTraceLoggingEnabled()) {
				            logTraceInfo(NLS.bind("UpdateMutator#updateConfigStatesAndWCState: The before IComponentStateSummary had configuration time set to UNKNOWN, for component with item id: \"{0}\". This is only expected to happen in case of IncrementalLoadOperation.", iComponentStateSummary.getComponent().getItemId())); //$NON-NLS-1$
				        }
				        beforeConfigurationTime = null;
				    }
				    
			        cfa.setConfigurationState(connectionHandle, iComponentStateSummary.getComponent(), beforeConfigurationTime, iComponentStateSummary.getConfigurationTime(), configStateProgress.newChild(1));
				}
			}
			else {
				// no state before the update, so no configuration state to update
				subMonitor.worked(1);
			}
			
			SubMonitor wcStateProgress= subMonitor.newChild(1);
			wcStateProgress.setWorkRemaining(copyFileAreasToUpdate.size());
			for (ICopyFileArea cfa : copyFileAreasToUpdate) {
				updateWorkspaceComponentState(cfaRootToLoadedComponentConfigurations, cfa.getRoot(), iComponentStateSummary, wcStateProgress.newChild(1));
			}
		}
		
		// set the unknown configuration state
		itShares=inconsistentShares.iterator();
		while(itShares.hasNext()){
			ShareReference inconsistentShare=itShares.next();
			ICopyFileArea cfa=ICopyFileAreaManager.instance.getExistingCopyFileArea(inconsistentShare.share.getSandbox().getRoot());
			cfa.setUnknownConfigurationState(connectionHandle, inconsistentShare.component, inconsistentShare.share.getPath(), subMonitor.newChild(1));
		}
		if (isTraceLoggingEnabled()) {
		    logTraceInfo("UpdateMutator#updateConfigStatesAndWCState: End."); //$NON-NLS-1$
		}
	}

	/**
	 * Only components loaded in the sandbox for this connection get their workspace component
	 * state updated. The rest are skipped, and their 50 units are still counted.
	 */
	private void updateWorkspaceComponentState(Map<ILocation, Collection<LoadedConfigurationDescriptor>> cfaRootToLoadedComponentConfigurations, ILocation cfaRoot,
			IComponentStateSummary iComponentStateSummary, IProgressMonitor monitor) throws FileSystemException {
	    if (isTraceLoggingEnabled()) {
	        logTraceInfo("UpdateMutator#updateWorkspaceComponentState: Start."); //$NON-NLS-1$
	    }
		SubMonitor progress= SubMonitor.convert(monitor, 100);
		if (isTraceLoggingEnabled()) {
            logTraceInfo(NLS.bind("UpdateMutator#updateWorkspaceComponentState: Processing the sandbox at location: \"{0}\".", cfaRoot)); //$NON-NLS-1$
        }
		
		if (isTraceLoggingEnabled()) {
            logTraceInfo("UpdateMutator#updateWorkspaceComponentState: Fetching all the loaded configuration descriptors for the sandbox."); //$NON-NLS-1$
		}
		
		Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations= SharingManager.getInstance().allLoadedConfigurations(cfaRoot, cfaRootToLoadedComponentConfigurations, progress.newChild(50));
		
		UUID componentItemId = iComponentStateSummary.getComponent().getItemId();
		
		if (isTraceLoggingEnabled()) {
		    logTraceInfo(NLS.bind("UpdateMutator#updateWorkspaceComponentState: Retrieving the loaded configuration descriptor for the component with itemId \"{0}\".", componentItemId.getUuidValue())); //$NON-NLS-1$
		}
		
		LoadedConfigurationDescriptor loadedComponentConfiguration= CopyFileAreaUtil.getFilteredLoadedConfigurationForComponent(connectionHandle.getItemId(), componentItemId, loadedComponentConfigurations);
		if (loadedComponentConfiguration != null) {
		    if (isTraceLoggingEnabled()) {
	            logTraceInfo("UpdateMutator#updateWorkspaceComponentState: Invoking CopyFileAreaUtil#updateWorkspaceComponentState()."); //$NON-NLS-1$
	        }
			CopyFileAreaUtil.updateWorkspaceComponentState(cfaRoot, iComponentStateSummary.getWorkspaceComponentState(), false, loadedComponentConfiguration, traceLog, progress.newChild(50));			
		}
		else {
		    if (isTraceLoggingEnabled()) {
		        logTraceInfo(NLS.bind("UpdateMutator#updateWorkspaceComponentState: The component with itemId \"{0}\" is not loaded, hence we do not update it's workspace component state in the metadata.", componentItemId.getUuidValue())); //$NON-NLS-1$
		    }
		    progress.worked(50);
		}
		if (isTraceLoggingEnabled()) {
            logTraceInfo("UpdateMutator#updateWorkspaceComponentState: End."); //$NON-NLS-1$
        }
	}

	/**
	 * The component must have a before state. Otherwise this throws a NullPointerException.
	 */
	protected ISyncTime getBeforeConfigState(IComponentHandle component) {
		return componentStatesBefore.get(component.getItemId()).getConfigurationTime();
	}
}
