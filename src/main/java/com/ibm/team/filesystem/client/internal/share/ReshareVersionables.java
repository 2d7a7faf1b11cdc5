/*
 * Re-attaches an existing local folder, file or symbolic link to a remote versionable and rebuilds
 * the copy file area metadata for the tree beneath it. reShare drives the work. It fetches the
 * remote root and compares it with what is on disk to build a FileItemInfo, then registers the
 * share through SharingManager. It then walks the remote load tree in loadMetadata, recording
 * per-item hashes, sizes and change flags. The helpers sameFileContents and sameLinkContents hash
 * local content in the remote's form so that an unchanged item is not flagged as modified.
 * Afterwards the configuration and workspace component states are stored and local changes are
 * refreshed.
 */
package com.ibm.team.filesystem.client.internal.share;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IContentExaminer;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.FileSystemManager;
import com.ibm.team.filesystem.client.internal.FileSystemServiceProxy;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.LinkInfo;
import com.ibm.team.filesystem.client.internal.LinkType;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingDescriptor;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.api.storage.FileOptionsFactory;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.operations.ILoadEvaluator;
import com.ibm.team.filesystem.client.internal.operations.ILoadMutator;
import com.ibm.team.filesystem.client.internal.share.ShareOperation.ShareProperties;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.filesystem.common.util.VerifyConvertToCRInputStream;
import com.ibm.team.filesystem.common.util.VerifyConvertToCRLFInputStream;
import com.ibm.team.filesystem.common.util.VerifyConvertToLFInputStream;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.ContentLineDelimiterError;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.VersionedContentDeleted;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.gc.ExternalLinksDTOUtils;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Each instance handles one shareable root against one remote versionable; the fields are fixed at
 * construction except the cached loaded configurations, which updateWorkspaceComponentState may
 * replace.
 */
public class ReshareVersionables {
    /**
     * Size in bytes of the scratch buffers used to drain digest streams; the bytes read are
     * discarded, and only the digest and byte count computed by the stream matter.
     */
    private static final int BUFFER_LENGTH = 16384;

    /**
     * Has to be an IWorkspaceConnection or an IBaselineConnection, because reShare casts to the
     * latter whenever it is not the former.
     */
    final IConnection connection;
    final IComponent component;
    final Shareable shareableRoot;
    final IFolderHandle parentForShare;
    final IVersionableHandle remoteShare;
    final String remoteName;
    
    /**
     * Opaque data handed on to SharingDescriptor.create when the share is registered.
     */
    private final Map<String, byte[]> clientData;
    final boolean overwrite;
    
    /**
     * Cache of loaded configurations for the sandbox; updateWorkspaceComponentState replaces it
     * with a freshly fetched collection when no descriptor for this component is present.
     */
    Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations;
    
    private final Log traceLog;
    /**
     * Caller-supplied share properties keyed by the full path of each shareable; a non-empty
     * property map here takes precedence over the user properties recorded on the remote item.
     */
    private final Map<ILocation, ShareProperties> properties;

    public ReshareVersionables(IConnection connection, IComponent component, IFolderHandle parentForShare, IVersionableHandle remoteShare, String remoteName, Shareable itemToReshare,
            Map<ILocation, ShareProperties> properties, Map<String, byte[]> clientData, boolean overwrite, Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations, Log traceLog) {
        this.connection = connection;
        this.component = component;
        this.parentForShare = parentForShare;
        this.remoteShare = remoteShare;
        this.remoteName = remoteName;
        shareableRoot = itemToReshare;
        this.properties = properties;
        this.clientData = clientData;
        this.overwrite = overwrite;
        this.loadedComponentConfigurations = loadedComponentConfigurations;
        this.traceLog = traceLog;
    }

    /**
     * The log may be null, in which case tracing is skipped. Callers still build their NLS message
     * before calling, so the check only avoids the write itself.
     */
    private void traceIfEnabled(String message){
        if (traceLog != null && traceLog.isTraceEnabled()) {
            traceLog.trace(message);
        }
    }
    
	/**
	 * Progress is split into 100 units: 1 and 1 for fetching the item and its link info, 1 for the
	 * root info, 2 for sharing, 20 for the load tree, 60 for metadata, 3 and 3 for the two state
	 * updates, 1 for getting the share and 8 for refreshing changes, which sums to exactly 100.
	 */
	public void reShare(IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        SubMonitor reshareProgress = SubMonitor.convert(progress, 100);
        ITeamRepository repo = connection.teamRepository();
        FileSystemServiceProxy fileSystemService = ((FileSystemManager) FileSystemCore.getFileSystemManager(repo)).getFileSystemService();
        
        progress.setTaskName(NLS.bind(Messages.ReshareProject_0, shareableRoot.getLocalPath(), new Object[0]));

        IVersionable remoteProjectState;
        ExternalLinkEntry[] linkInfo;

        // A workspace connection needs the component to resolve a configuration, whereas a
        // baseline connection exposes its configuration directly; both branches yield the complete
        // remote root and its external link entries.
        if (connection instanceof IWorkspaceConnection) {
            remoteProjectState = ((IWorkspaceConnection)connection).configuration(component).fetchCompleteItem(remoteShare, reshareProgress.newChild(1));
            linkInfo = ((IWorkspaceConnection)connection).getLinkInfo(remoteShare, reshareProgress.newChild(1));
        } else {
            remoteProjectState = ((IBaselineConnection)connection).configuration().fetchCompleteItem(remoteShare, reshareProgress.newChild(1));
            linkInfo = ((IBaselineConnection)connection).getLinkInfo(remoteShare, reshareProgress.newChild(1));
        }
        // The converted links are used only in the file case, where they go into the root file
        // info.
        ExternalLinks links = ExternalLinksDTOUtils.create(linkInfo);

        // Read from the field before the local variable of the same name declared further down
        // shadows it; after that declaration, properties refers to the MetadataProperties, not
        // this map.
        ShareProperties shareProperties = properties.get(shareableRoot.getFullPath());
        
        FileItemInfo proxy;
        // The root info depends on the remote type. A folder gets its info from the proxy without
        // reading the disk, while a symbolic link or file is compared against the disk. Any other
        // item type raises FileSystemException naming the type.
        if (remoteProjectState instanceof IFolderHandle) {
            proxy = new FileItemInfoProxy(
                    (IFolderHandle)remoteProjectState.getStateHandle(), 
                    parentForShare,
                    remoteName, 
                    PathUtils.isLoadedWithAnotherName(shareableRoot.getSandbox(), shareableRoot.getLocalPath(), remoteName)).getFileItemInfo();
            reshareProgress.worked(1);
        } else if (remoteProjectState instanceof ISymbolicLink) {
            ISymbolicLink link = (ISymbolicLink) remoteProjectState;
            proxy = sameLinkContents(shareableRoot, (ISymbolicLinkHandle)link.getStateHandle(), remoteName, parentForShare, link, reshareProgress.newChild(1));
        } else if (remoteProjectState instanceof IFileItem) {
            IFileItem fileItem = (IFileItem) remoteProjectState;
            boolean transformsContentsSet = SharingManager.getInstance().transformsContentsSet(shareableRoot.getSandbox());
            proxy = buildFileItemInfo(shareableRoot, (IFileItemHandle) fileItem.getStateHandle(), remoteName, parentForShare, fileItem.isExecutable(), fileItem.getContentType(),
                    (FileContent) fileItem.getContent(), fileItem.getUserProperties(), links, new byte[BUFFER_LENGTH], repo, shareProperties, transformsContentsSet,
                    reshareProgress.newChild(1));
        } else {
            throw new FileSystemException(
                    NLS.bind(Messages.ReshareVersionables_0, remoteName, new Object[] { remoteProjectState.getItemType().getName() }));
        }

        // This copy file area, found by the sandbox root, serves the old-info lookup here and
        // receives the per-item metadata, configuration state and workspace component state below.
        ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(shareableRoot.getSandbox().getRoot());
        IFolderHandle loadRoot = null;
        // Takes the first evaluator returned for this single sandbox, so the map is expected to
        // hold at least one entry; next() on an empty map would throw. The remote item's parent is
        // recorded as load root only when the evaluator declares USES_LOAD_ROOT; otherwise it
        // stays null.
        ILoadEvaluator loadEvaluator = SharingManager.getInstance().getLoadEvaluators(Collections.singletonList(shareableRoot.getSandbox())).values().iterator().next();
        if (loadEvaluator.getSupportedValidations().contains(ILoadEvaluator.LoadValidations.USES_LOAD_ROOT)) {
            loadRoot = remoteProjectState.getParent();
        }
        SharingDescriptor descriptor = SharingDescriptor.create(connection, component, remoteProjectState, loadRoot, clientData);
        
        // When metadata already exists for the root, the new property set is built on top of its
        // original, changed and removed properties instead of starting from the user properties
        // alone.
        InverseFileItemInfo oldInfo = cfa.getItemInfo(remoteProjectState, component, connection.getContextHandle(), false);
        MetadataProperties properties;
        Map<String, String> userProperties;
        // Share properties win only when they are present and non-empty; an empty map falls back
        // to the remote item's user properties, so an empty override cannot clear them.
        if (shareProperties != null && shareProperties.getProperties() != null && !shareProperties.getProperties().isEmpty()) {
            userProperties = shareProperties.getProperties();
        } else {
            userProperties = remoteProjectState.getUserProperties();
        }
        
        if (oldInfo == null) {
            properties = new MetadataProperties(userProperties);
        } else {
            MetadataProperties oldProperties = new MetadataProperties(oldInfo.getOriginalProperties(), oldInfo.getChangedProperties(), oldInfo.getRemovedProperties());
            properties = new MetadataProperties(userProperties, oldProperties);
        }
        
        // Registers the root with its computed info and merged properties; the tree below it is
        // filled in afterwards by loadMetadata from the load tree fetched next.
        SharingManager.getInstance().share(shareableRoot, descriptor, proxy, properties, 1, reshareProgress.newChild(2));
        progress.setTaskName(NLS.bind(Messages.ReshareProject_1, shareableRoot.getLocalPath().toString(), new Object[0]));
        
        // Requests the load tree for the reshared root only; its file area updates feed
        // loadMetadata, and the configuration and workspace component states it carries are stored
        // right after.
        LoadTree loadTree = fileSystemService.getFileTreeByVersionable(connection, component, new IVersionableHandle[] { remoteShare }, -1, true, null, reshareProgress.newChild(20));
        
        progress.setTaskName(NLS.bind(Messages.ReshareProject_1, shareableRoot.getLocalPath().toString(), new Object[0]));
        loadMetadata(cfa, loadTree.getFileAreaUpdates(), reshareProgress.newChild(60));
        // Stores the sync time from the same load tree whose updates were just written, keyed by
        // context, component and the reshared item.
        cfa.setConfigurationState(connection.getContextHandle(), component, remoteShare, ISyncTime.FACTORY.createFrom(loadTree.getConfigurationState()), reshareProgress.newChild(3));
        updateWorkspaceComponentState(cfa.getRoot(), loadTree.getWorkspaceComponentState(), reshareProgress.newChild(3));
        
        // Fetches the now-registered share and has LocalChangeManager refresh changes for its
        // shareable, using the last 8 units of progress.
        IShare share = shareableRoot.getShare(reshareProgress.newChild(1));
        
        LocalChangeManager.getInstance().refreshChanges(share.getShareable(), reshareProgress.newChild(8));
    }

    /**
     * Writes the workspace component state from the load tree into the copy file area metadata,
     * but only when this component has a loaded configuration in the sandbox for the same
     * workspace context.
     */
    private void updateWorkspaceComponentState(ILocation cfaRoot, long workspaceComponentState, IProgressMonitor monitor) throws FileSystemException {
    	traceIfEnabled("ReshareVersionables#updateWorkspaceComponentState: Start.");
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        
        // The refetch is skipped as soon as any cached descriptor has this component's item id,
        // whatever context it belongs to; the filter below also matches the context id and can
        // still return null.
        boolean refetchLoadedConfigurationDescriptor = true;
        for(LoadedConfigurationDescriptor compConfiguration : loadedComponentConfigurations){
            if(compConfiguration.getComponentHandle().getItemId().equals(component.getItemId())){
            	refetchLoadedConfigurationDescriptor = false;
                break;
            }
        }
        
        // Get the list of components for which configuration is loaded
        traceIfEnabled(NLS.bind("ReshareVersionables#updateWorkspaceComponentState: Processing the sandbox at location: \"{0}\".", cfaRoot));
		traceIfEnabled("ReshareVersionables#updateWorkspaceComponentState: Fetching all the loaded configuration descriptors for the sandbox.");
		// Both branches consume 50 units, so the monitor's total stays consistent whether or not
		// the refetch happens.
		if (refetchLoadedConfigurationDescriptor) {
			loadedComponentConfigurations = SharingManager.getInstance().allLoadedConfigurations(cfaRoot, progress.newChild(50));
		} else {
			progress.worked(50); //Update the progress monitor.
		}
        
        traceIfEnabled(NLS.bind("ReshareVersionables#updateWorkspaceComponentState: Retrieving the loaded configuration descriptor for the component \"{0}\".", component.getName()));
        // Matches both the connection's context item id and the component item id against the
        // cached or refreshed descriptors.
        LoadedConfigurationDescriptor loadedComponentConfiguration = 
				CopyFileAreaUtil.getFilteredLoadedConfigurationForComponent(
						connection.getContextHandle().getItemId(), 
						component.getItemId(), 
						loadedComponentConfigurations);

		// Invoke CopyFileAreaUtil#updateWorkspaceComponentState if the component configuration is loaded.
		if (loadedComponentConfiguration != null) {
            traceIfEnabled("ReshareVersionables#updateWorkspaceComponentState: Invoking CopyFileAreaUtil#updateWorkspaceComponentState().");
			// Consumes the remaining 50 units; the else branch accounts for the same 50 when
			// nothing is written.
			CopyFileAreaUtil.updateWorkspaceComponentState(
					cfaRoot, 
					workspaceComponentState, 
					false, 
					loadedComponentConfiguration, 
					traceLog, 
					progress.newChild(50));
		} else {
            traceIfEnabled(NLS.bind("ReshareVersionables#updateWorkspaceComponentState: The component \"{0}\" is not loaded, hence we do not update it's workspace component state in the metadata.", component.getName()));
			progress.worked(50); //Update the progress monitor.
		}
        
		traceIfEnabled("ReshareVersionables#updateWorkspaceComponentState: End.");
    }

	/**
	 * Picks the user properties used to read the local file: the share properties when non-empty,
	 * otherwise those stored on the remote file, then delegates to sameFileContents. The monitor
	 * is converted without a total, and sameFileContents sets its own 100-unit budget.
	 */
	private FileItemInfo buildFileItemInfo(Shareable file, IFileItemHandle afterState, String name, IFolderHandle parent, boolean executable, String contentType,
            FileContent content, Map<String, String> properties, ExternalLinks links, byte[] buffer, ITeamRepository repo, ShareProperties shareProperties, boolean transformsContentsSet, IProgressMonitor monitor)
            throws TeamRepositoryException {
        
        SubMonitor progress = SubMonitor.convert(monitor);
        Map<String, String> userProperties;
        if (shareProperties != null && shareProperties.getProperties() != null && !shareProperties.getProperties().isEmpty()) {
            userProperties = shareProperties.getProperties();
        } else {
            userProperties = properties;
        }
        
        return sameFileContents(file, afterState, name, parent, executable, contentType, content, userProperties, links, buffer, repo, transformsContentsSet, progress);
    }

	/**
	 * Records copy file area metadata for every file area update of the load tree, resolving each
	 * item's local path from its parent folder's path. Items whose disk type agrees with the
	 * remote type get their info from the folder proxy or a disk comparison; all others get
	 * metadata computed from the remote description alone.
	 */
	private void loadMetadata(ICopyFileArea cfa, List<FileAreaUpdate> additions, IProgressMonitor monitor) throws TeamRepositoryException {
        // Maps a folder's item id to the relative path it resolved to, so children can append
        // their names. Parents have to appear in the list before their children: an item whose
        // parent is not yet in the map is treated as the reshared root.
        Map<UUID, IRelativeLocation> foldersEncountered = NewCollection.hashMap();
        byte[] buffer = new byte[BUFFER_LENGTH];
        SharingManager sharingManager = SharingManager.getInstance();
        ISandbox sandbox= shareableRoot.getSandbox();
        boolean transformsContents = sharingManager.transformsContentsSet(sandbox);
        SubMonitor progress = SubMonitor.convert(monitor, additions.size());
        try{
            for (FileAreaUpdate currentAddition : additions) {
                SubMonitor subProgress = progress.newChild(1);
                IRelativeLocation parentPath = foldersEncountered.get(currentAddition.parent().getItemId());
                IRelativeLocation resourcePath;
                boolean isLoadedWithAnotherName;
                // Example: the root update's parent lies outside the tree, so its path is the
                // shareable root's local path and only it is checked for being loaded with another
                // name; a child a.txt of that folder then resolves to the root path plus a.txt
                // with the flag false.
                if (parentPath == null) {
                    resourcePath = shareableRoot.getLocalPath();
                    isLoadedWithAnotherName = PathUtils.isLoadedWithAnotherName(sandbox, resourcePath, currentAddition.getName());
                } else {
                    resourcePath = parentPath.append(currentAddition.getName());
                    isLoadedWithAnotherName = false;
                }
                IVersionableHandle handle = currentAddition.afterState();
                // The Assert fails for an update without a state id. The handle's type becomes the
                // hint used to look up the shareable, and only items that are folders by hint are
                // remembered as parents.
                Assert.isTrue(handle.hasStateId());
                ResourceType hint = ResourceType.getResourceType(handle);
                Shareable resource = sharingManager.findShareable(sandbox, resourcePath, hint);
                // The type actually found on disk may differ from the hint; the branches below
                // build info only when both agree.
                ResourceType type = resource.getResourceType(subProgress.newChild(1));
                if(hint == ResourceType.FOLDER) {
                    foldersEncountered.put(handle.getItemId(), resourcePath);
                }
                ShareProperties shareProperties = properties.get(resource.getFullPath());
                Map<String, String> userProperties;
                // Same precedence as for the root: non-empty share properties for this item's full
                // path, else the metadata properties carried by the update.
                if (shareProperties != null && shareProperties.getProperties() != null && !shareProperties.getProperties().isEmpty()) {
                    userProperties = shareProperties.getProperties();
                } else {
                    userProperties = currentAddition.getMetadataProperties();
                }

                ExternalLinks links = currentAddition.getLinkInfo();
                IFolderHandle parent = currentAddition.parent();
                FileItemInfo info = null;
                // info stays null when the disk holds a different kind of item than the remote
                // one, which sends the item to the remote-only branch below.
                if(type == ResourceType.FOLDER) {
                    if(hint == ResourceType.FOLDER) {
                        info = new FileItemInfoProxy(handle, parent, currentAddition.getName(), isLoadedWithAnotherName).getFileItemInfo();
                    }
                } else if(type == ResourceType.FILE) {
                    if(hint == ResourceType.FILE) {
                        // Two units remain: one for the content comparison and one for writing the
                        // metadata.
                        subProgress.setWorkRemaining(2);
                        info = sameFileContents(resource, (IFileItemHandle)currentAddition.afterState(), currentAddition.getName(), currentAddition.getDestinationParent(), currentAddition.isExecutable(), currentAddition.getContentType(), (FileContent)currentAddition.getOptionalContent(), userProperties, links, buffer, connection.teamRepository(), transformsContents, subProgress.newChild(1));
                    }
                } else if(type == ResourceType.SYMBOLIC_LINK){
                    if(hint == ResourceType.SYMBOLIC_LINK) {
                        subProgress.setWorkRemaining(2);
                        info = sameLinkContents(resource, (ISymbolicLinkHandle)currentAddition.afterState(), currentAddition.getName(), currentAddition.getDestinationParent(), currentAddition, subProgress);
                    }
                }
                // The remaining budget is reset to a single unit for the metadata write, whichever
                // branch ran.
                subProgress.setWorkRemaining(1);
                if(info != null) {
                    subProgress.setWorkRemaining(1);
                    // Matched items are stored against their resolved local path, while the branch
                    // below stores through the overload taking context and component.
                    cfa.setItemMetaData(resourcePath , info, ICopyFileArea.PropertyUpdate.REPLACE_ORIGINAL, new MetadataProperties(userProperties), subProgress.newChild(1));
                } else {
                    // The defaults describe an item without content: no hash, sizes and delimiter
                    // count of -1, no encoding. Folders keep these values, and symbolic links get
                    // only the hash of their target.
                    ContentHash hash = null;
                    long size = -1;
                    FileLineDelimiter lineDelimiter = null;
                    String contentType = null;
                    ContentHash predecessorHintHash = null;
                    long storedSize = -1;
                    String encoding = null;
                    ContentHash storedHash = null;
                    long storedNumLineDelimiters = -1;
                    if(currentAddition.getOptionalContent() != null) {
                        FileContent content = (FileContent)currentAddition.getOptionalContent();
                        // When delimiters are converted during retrieval, the content is
                        // downloaded with 9 of 10 units and its hash and size are taken from the
                        // converted stream; if the content was deleted on the server, the stored
                        // hash and size are used. Otherwise the stored hash and estimated
                        // converted length are used without downloading.
                        if(FileSystemCore.getContentManager(connection.teamRepository()).convertDelimitersDuringRetrieval(content)) {
                            subProgress.setWorkRemaining(10);
                            try{
                                InputStream in = FileSystemCore.getContentManager(connection.teamRepository()).retrieveContentStream((IFileItemHandle)currentAddition.afterState(), content, subProgress.newChild(9));
                                try {
                                    DigestComputingInputStream hin = ContentHash.getDigestComputingStream(in);
                                    while(hin.read(buffer) != -1) {
                                        // Nothing to do
                                    }
                                    hash = ContentHash.valueOf(hin.getFinalDigest());
                                    size = hin.getContentSize();
                                } finally {
                                    in.close();
                                }
                            } catch (VersionedContentDeleted e) {
                                hash = content.getHash();
                                size = content.getSize();
                            }
                        } else {
                            hash = content.getHash();
                            size = content.getEstimatedConvertedLength();
                        }

                        // These remote-side fields are recorded whichever way the hash and size
                        // were obtained.
                        lineDelimiter = content.getLineDelimiter();
                        contentType = currentAddition.getContentType();
                        predecessorHintHash = content.getPredecessorHintHash();
                        storedSize = content.getSize();
                        encoding = content.getCharacterEncoding();
                        storedHash = content.getHash();
                        storedNumLineDelimiters = content.getLineDelimiterCount();
                    } else if(currentAddition.afterState() instanceof ISymbolicLinkHandle) {
                        // The link target is converted to local form before hashing, the same form
                        // sameLinkContents hashes.
                        String remoteTargetInLocalForm = resource.getFileStorage().convertTargetIntoLocalForm(currentAddition.getLinkTarget());
                        storedHash = FileItemInfoProxy.getLinkTargetHash(remoteTargetInLocalForm);
                        hash = storedHash;
                    }
                    subProgress.setWorkRemaining(1);
                    // Old metadata for the same item decides whether the new record is flagged
                    // modified and which check stamp it keeps.
                    FileItemInfo oldInfo = cfa.getItemInfo(handle, component, connection.getContextHandle(), false);
                    boolean modified;
                    long lastCheckStamp;
                    // Folders and items with no previous metadata start unmodified with no check
                    // stamp (-1).
                    if( oldInfo == null || handle instanceof IFolderHandle) {
                        modified = false;
                        lastCheckStamp = -1;
                    } else {
                        // Flagged modified when there was no old hash, the hash changed, or the
                        // item is neither a symbolic link nor a file whose old content length
                        // equals the new size. Example: a file with matching hashes and lengths 10
                        // and 10 keeps its old flag and stamp; with 10 and 12 it becomes modified
                        // with stamp -1. Symbolic links are judged by hash only.
                        if( oldInfo.getHash() == null || !oldInfo.getHash().equals(hash) || (!(handle instanceof ISymbolicLinkHandle) && !(handle instanceof IFileItemHandle && oldInfo.getContentLength() == size)) ) {
                            modified = true;
                            lastCheckStamp = -1;
                        } else {
                            modified = oldInfo.isContentChanged();
                            lastCheckStamp = oldInfo.getLastContentChangeCheckStamp();
                        }
                    }
                    // Original and actual values are set equal for line delimiter, content type,
                    // executable, directory link and links, as nothing on disk was compared.
                    info = new FileItemInfo(handle, modified, lastCheckStamp, parent, currentAddition.getName(), isLoadedWithAnotherName, hash, size, lineDelimiter, lineDelimiter, contentType, contentType, predecessorHintHash, storedSize, encoding, storedHash, storedNumLineDelimiters, currentAddition.isExecutable(), currentAddition.isExecutable(), currentAddition.isDirectoryLink(), currentAddition.isDirectoryLink(), links, links);
                    cfa.setItemMetaData(connection.getContextHandle(), component, info, ICopyFileArea.PropertyUpdate.REPLACE_ORIGINAL, new MetadataProperties(userProperties), subProgress.newChild(1));
                }
                subProgress.done();
            }
        } catch(IOException e) {
            throw new FileSystemException(e);
        } finally {
            progress.done();
        }
    }

    /**
     * Builds a symbolic link's info from a fetched remote link. The disk target is hashed and
     * compared with the hash of the remote target converted to local form, while the hash of the
     * unconverted remote target is stored alongside. Example: if the disk target equals the
     * converted remote target, the hashes match and contentChanged is false.
     */
    private static FileItemInfo sameLinkContents(Shareable link, ISymbolicLinkHandle afterState, String name, IFolderHandle parent, ISymbolicLink remote, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IFileStorage linkStorage = link.getFileStorage();
        LinkInfo diskTargetInfo = linkStorage.getLinkInfo(progress.newChild(1));
        String remoteTarget = remote.getTarget();
        remoteTarget = link.getFileStorage().convertTargetIntoLocalForm(remoteTarget);
        boolean isLoadedWithAnotherName = PathUtils.isLoadedWithAnotherName(link.getSandbox(), link.getLocalPath(), name);
        ContentHash hashCode = FileItemInfoProxy.getLinkTargetHash(diskTargetInfo.getTarget());
        ContentHash remoteHashCode = FileItemInfoProxy.getLinkTargetHash(remoteTarget);
        ContentHash realRemoteHashCode = FileItemInfoProxy.getLinkTargetHash(remote.getTarget());
        boolean contentChanged = !hashCode.equals(remoteHashCode);
        // The disk's link type wins when it reports one; LinkType.NONE falls back to the remote
        // directory flag, which is also passed separately as the remote value.
        boolean isDirectoryLink = diskTargetInfo.getType() != LinkType.NONE ? diskTargetInfo.getType() == LinkType.DIRECTORY : remote.isDirectoryLink();
        return new FileItemInfo(afterState, contentChanged, parent, name, isLoadedWithAnotherName, remoteHashCode, realRemoteHashCode, isDirectoryLink, remote.isDirectoryLink());
    }

    /**
     * Same comparison as the overload above, but the remote target and directory flag come from a
     * load tree file area update instead of a fetched ISymbolicLink.
     */
    private static FileItemInfo sameLinkContents(Shareable link, ISymbolicLinkHandle afterState, String name, IFolderHandle parent, FileAreaUpdate update, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IFileStorage linkStorage = link.getFileStorage();
        LinkInfo diskTargetInfo = linkStorage.getLinkInfo(progress.newChild(1));
        String remoteTarget = update.getLinkTarget();
        remoteTarget = link.getFileStorage().convertTargetIntoLocalForm(remoteTarget);
        boolean isLoadedWithAnotherName = PathUtils.isLoadedWithAnotherName(link.getSandbox(), link.getLocalPath(), name);
        ContentHash hashCode = FileItemInfoProxy.getLinkTargetHash(diskTargetInfo.getTarget());
        ContentHash remoteHashCode = FileItemInfoProxy.getLinkTargetHash(remoteTarget);
        ContentHash realRemoteHashCode = FileItemInfoProxy.getLinkTargetHash(update.getLinkTarget());
        boolean contentChanged = !hashCode.equals(remoteHashCode);
        boolean isDirectoryLink = diskTargetInfo.getType() != LinkType.NONE ? diskTargetInfo.getType() == LinkType.DIRECTORY : update.isDirectoryLink();
        return new FileItemInfo(afterState, contentChanged, parent, name, isLoadedWithAnotherName, remoteHashCode, realRemoteHashCode, isDirectoryLink, update.isDirectoryLink());
    }

    /**
     * Checks whether the local file already holds the remote content; if so contentChanged is
     * false and the locally computed hash and size are kept. Otherwise the file stays changed and
     * the hash describes the remote content, which is downloaded and passed through the load
     * mutator when delimiters are converted on retrieval or the sandbox transforms contents.
     */
    private static FileItemInfo sameFileContents(Shareable file, IFileItemHandle afterState, String name, IFolderHandle parent,
            boolean executable, String contentType, FileContent content, Map<String, String> properties, ExternalLinks links, byte[] buffer, ITeamRepository repo, boolean transformsContentsSet, IProgressMonitor monitor)
            throws TeamRepositoryException {
        SubMonitor progress= SubMonitor.convert(monitor, 100);
        // Stays -1 when the file does not exist on disk.
        long modificationTime = -1;
        // Assumed changed until the disk comparison proves otherwise; any failure along the way
        // leaves it true.
        boolean contentChanged= true;
        long contentSize= content.getEstimatedConvertedLength();
        ContentHash hashCode= null;
        FileLineDelimiter originalLineDelimiter= content.getLineDelimiter();
        FileLineDelimiter actualLineDelimiter= content.getLineDelimiter();
        String originalContentType= contentType;
        String actualContentType= contentType;
        IFileStorage fileStorage= file.getFileStorage();

        if (fileStorage.exists(progress.newChild(1))) {
            try {
                modificationTime= fileStorage.getModificationStamp();
                // When the sandbox transforms contents, the disk bytes are not compared and the
                // file remains changed.
                if(!transformsContentsSet){
                    long localLength= fileStorage.getSize(progress.newChild(1));
                    // A length different from the estimated converted length rules out a match
                    // without reading; -1 means the size is unknown, so the content is read
                    // anyway.
                    if (localLength == content.getEstimatedConvertedLength() || localLength == -1) {
                        IFileOptions options= new FileOptions(true, content.getLineDelimiter(), content.getCharacterEncoding(), properties);
                        InputStream inStream= fileStorage.getContents(options);
                        DigestComputingInputStream remoteHashedStream;
                        DigestComputingInputStream localHashedStream;
                        IContentExaminer contentExaminer= SharingManager.getInstance().getContentExaminer(fileStorage.getShareable());

                        try{
                            DigestComputingInputStream digestStream;
                            // The local text goes through a verifying converter for the remote
                            // delimiter before hashing. For a fixed LF, CR or CRLF delimiter one
                            // digest serves as both local and remote hash.
                            switch(originalLineDelimiter) {
                                case LINE_DELIMITER_LF:
                                    String encoding = contentExaminer.getEncoding(file, progress.newChild(1));
                                    inStream= new ReaderToInputStream(new VerifyConvertToLFInputStream(inStream, encoding));
                                    digestStream= ContentHash.getDigestComputingStream(inStream);
                                    localHashedStream= digestStream;
                                    remoteHashedStream= digestStream;
                                    break;
                                case LINE_DELIMITER_CR:
                                    encoding = contentExaminer.getEncoding(file, progress.newChild(1));
                                    inStream= new ReaderToInputStream(new VerifyConvertToCRInputStream(inStream, encoding));
                                    digestStream= ContentHash.getDigestComputingStream(inStream);
                                    localHashedStream= digestStream;
                                    remoteHashedStream= digestStream;
                                    break;
                                case LINE_DELIMITER_CRLF:
                                    encoding = contentExaminer.getEncoding(file, progress.newChild(1));
                                    inStream= new ReaderToInputStream(new VerifyConvertToCRLFInputStream(inStream, encoding));
                                    digestStream= ContentHash.getDigestComputingStream(inStream);
                                    localHashedStream= digestStream;
                                    remoteHashedStream= digestStream;
                                    break;
                                // For the platform delimiter two digests are chained: the first
                                // hashes the file in the platform form, and the second converts
                                // that to LF and hashes the result for the comparison with the
                                // stored hash. When the platform delimiter is neither CR nor CRLF,
                                // one LF digest serves both roles.
                                case LINE_DELIMITER_PLATFORM:
                                    encoding = contentExaminer.getEncoding(file, progress.newChild(1));
                                    FileLineDelimiter platformDelimiter = FileLineDelimiter.getPlatformDelimiter();
                                    switch (platformDelimiter) {
                                        case LINE_DELIMITER_CR:
                                            inStream= new ReaderToInputStream(new VerifyConvertToCRInputStream(inStream, encoding));
                                            localHashedStream= ContentHash.getDigestComputingStream(inStream);
                                            inStream= new ReaderToInputStream(new VerifyConvertToLFInputStream(localHashedStream, encoding));
                                            remoteHashedStream= ContentHash.getDigestComputingStream(inStream);
                                            break;
                                        case LINE_DELIMITER_CRLF:
                                            inStream= new ReaderToInputStream(new VerifyConvertToCRLFInputStream(inStream, encoding));
                                            localHashedStream= ContentHash.getDigestComputingStream(inStream);
                                            inStream= new ReaderToInputStream(new VerifyConvertToLFInputStream(localHashedStream, encoding));
                                            remoteHashedStream= ContentHash.getDigestComputingStream(inStream);
                                            break;
                                        default:
                                            inStream= new ReaderToInputStream(new VerifyConvertToLFInputStream(inStream, encoding));
                                            digestStream= ContentHash.getDigestComputingStream(inStream);
                                            localHashedStream= digestStream;
                                            remoteHashedStream= digestStream;
                                    }
                                    break;
                                // Any other delimiter value hashes the local bytes unchanged.
                                default:
                                    digestStream= ContentHash.getDigestComputingStream(inStream);
                                    localHashedStream= digestStream;
                                    remoteHashedStream= digestStream;
                            }
                            // Reading the outermost stream pulls data through every wrapper, so
                            // both digests and byte counts are filled in one pass.
                            while(remoteHashedStream.read(buffer) != -1) {
                                // Nothing to do
                            }
                        } finally{
                            // Closes the outermost stream built so far, or the stream from
                            // getContents if wrapping had not begun.
                            inStream.close();
                        }
                        ContentHash convertedRemoteHashCode= ContentHash.valueOf(remoteHashedStream.getFinalDigest());
                        // A match needs the remote-form hash and byte count to equal the stored
                        // hash and raw length, and the local-form byte count to equal the
                        // estimated converted length. The local digest is then used, or the shared
                        // one when only one digest exists.
                        if (convertedRemoteHashCode.equals(content.getHash()) && remoteHashedStream.getContentSize() == content.getRawLength()
                                && localHashedStream.getContentSize() ==  content.getEstimatedConvertedLength()) {
                            hashCode= localHashedStream == remoteHashedStream ? convertedRemoteHashCode : ContentHash.valueOf(localHashedStream.getFinalDigest());
                            contentSize= localHashedStream.getContentSize();
                            contentChanged= false;
                        }
                    }
                }
            } catch (ContentLineDelimiterError e) {
                // A delimiter that fails verification, or an I/O failure, records NONE as the
                // actual delimiter and leaves the file marked changed.
                actualLineDelimiter= FileLineDelimiter.LINE_DELIMITER_NONE;
            } catch (IOException ioe) {
                actualLineDelimiter = FileLineDelimiter.LINE_DELIMITER_NONE;
            }
        }

        // Reached when the file is missing, the comparison was skipped, or it found no match.
        if (hashCode == null) {
            // Without delimiter conversion on retrieval and without content transforms, the stored
            // hash and estimated converted length are taken as is; otherwise the content is
            // downloaded with 20 units, prepared by the sandbox's load mutator and hashed.
            if (!FileSystemCore.getContentManager(repo).convertDelimitersDuringRetrieval(content) && !transformsContentsSet) {
                hashCode= content.getHash();
                contentSize= content.getEstimatedConvertedLength();
            } else {
                progress.setWorkRemaining(20);
                try{
                    InputStream in= FileSystemCore.getContentManager(repo).retrieveContentStream(afterState, content, progress.newChild(20));
                    DigestComputingInputStream hin= null;
                    try {
                        ILoadMutator loadMutator = SharingManager.getInstance().getLoadMutator(file.getSandbox(), LoadDilemmaHandler.getDefault());
                        IFileOptions fileOptions = FileOptionsFactory.getFileOptions(true, content.getLineDelimiter(), content.getCharacterEncoding(), properties);
                        in = loadMutator.prepareContentsToSet(fileOptions, in);
                        hin= ContentHash.getDigestComputingStream(in);
                        while(hin.read(buffer) != -1) {
                            // Nothing to do
                        }
                        hashCode= ContentHash.valueOf(hin.getFinalDigest());
                        contentSize= hin.getContentSize();
                    } catch (IOException e) {
                        // I/O failures while reading are wrapped as TeamRepositoryException;
                        // failures while closing are ignored.
                        throw new TeamRepositoryException(e);
                    } finally {
                        try {
                            // Closes the digest stream when it was created, else whichever stream
                            // in last held.
                            if(hin != null) {
                                hin.close();
                            } else {
                                in.close();
                            }
                        } catch (IOException e) {
                            // do nothing
                        }
                    }
                } catch (VersionedContentDeleted e) {
                    // Content deleted on the server falls back to the stored hash and the stored
                    // size rather than the estimated converted length.
                    hashCode= content.getHash();
                    contentSize= content.getSize();
                }
            }
        }
        boolean isLoadedWithAnotherName = PathUtils.isLoadedWithAnotherName(file.getSandbox(), file.getLocalPath(), name);
        // Original and actual content types are the same value and executable is passed twice; the
        // two false values fill the directory-link positions that the link builders fill for
        // links.
        return new FileItemInfo(afterState, contentChanged, modificationTime, parent, name, isLoadedWithAnotherName, hashCode,
                contentSize, originalLineDelimiter, actualLineDelimiter, originalContentType, actualContentType, content.getPredecessorHintHash(),
                content.getSize(), content.getCharacterEncoding(), content.getHash(), content.getLineDelimiterCount(), executable, executable, false, false,
                links, links);
    }
 

    /**
     * Records an overlap when the sandbox's copy file area already has a share for this context
     * and component under parentForShare. Results are collected per shareable root: the first hit
     * creates the ShareOverlap entry and later hits add shares to it, so one map can gather
     * results across several calls.
     */
    public void determineOverlaps(Map<IShareable, ShareOverlap> overlaps, IProgressMonitor monitor) throws FileSystemException {
        ISandbox sandbox = shareableRoot.getSandbox();
        ICopyFileArea cfa = ICopyFileAreaManager.instance.getCopyFileAreaForPath(sandbox.getRoot());
        IShare share = cfa.getShare(connection.getContextHandle(), component, parentForShare, monitor);
        if(share != null) {
            ShareOverlap overlap = overlaps.get(shareableRoot);
            if(overlap == null) {
                overlap = new ShareOverlap(connection, component, shareableRoot);
                overlaps.put(shareableRoot, overlap);
            }
            overlap.addShareOverlap(share);
        }
    }
}
