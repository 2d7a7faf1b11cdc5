/*
 * Records share and reshare requests that map local locations, absolute or relative to a sandbox,
 * into repository components, then carries them out in execute. Requests are grouped by workspace
 * connection and by a configuration descriptor; a null descriptor groups requests that need a new
 * component. execute takes a workspace write lock and runs doShare inside the file system lock.
 * doShare creates any new components and takes the copy file area locks. It then sorts each root
 * into a new share or a reshare, checks for overlaps and multi-sandbox conflicts through the
 * dilemma handler, and applies the local changes. After the locks are released, execute commits
 * the new contents remotely and collects the committed change sets, so all share, reshareAs and
 * assignProperties calls must come before execute.
 */
package com.ibm.team.filesystem.client.internal.share;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemManager;
import com.ibm.team.filesystem.client.internal.FileSystemServiceProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.internal.utils.RepoIdConnectionComponentTriple;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.IShareOperation;
import com.ibm.team.filesystem.client.operations.ShareDilemmaHandler;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.OverlapDescription;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.ConfigurationDescriptor;
import com.ibm.team.scm.common.FolderEntryConflictException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Collects requests through the share, reshareAs and assign*Properties methods into shareRequests,
 * and performs them in execute. allShares is shared by every ShareRequest this instance creates,
 * so a root may appear in only one request per operation.
 */
public class ShareOperation extends FileSystemOperation implements IShareOperation {

    /**
     * Per-location settings given through assignProperties or assignFileProperties. A user
     * property map and a line delimiter/content type pair are held side by side, and either group
     * may be null if only the other was assigned.
     */
    static class ShareProperties {

        private String contentType;
        private FileLineDelimiter lineDelimiter;
        private Map<String,String> properties;

        /**
         * Sets only the user property map; lineDelimiter and contentType stay null until
         * setFileProperties is called.
         */
        public ShareProperties(Map<String, String> properties) {
            this.properties= properties;
        }
         
        /**
         * Sets only the file settings; properties stays null, so update(IVersionable) adds nothing
         * until setProperties supplies a map.
         */
        public ShareProperties(FileLineDelimiter lineDelimiter, String contentType) {
            this.lineDelimiter = lineDelimiter;
            this.contentType= contentType;
         }

        /**
         * Replaces the whole map rather than merging, so a second assignProperties for the same
         * location drops keys given only by the first.
         */
        public void setProperties(Map<String, String> properties) {
            this.properties= properties;
        }

        /**
         * Overwrites both file settings together; passing null for one clears it.
         */
        public void setFileProperties(FileLineDelimiter lineDelimiter, String contentType) {
           this.lineDelimiter = lineDelimiter;
           this.contentType= contentType;
        }
        
        public String getContentType() {
            return contentType;
        }

        public FileLineDelimiter getLineDelimiter() {
            return lineDelimiter;
        }
        
        public Map<String, String> getProperties() {
            return properties;
        }

        /**
         * Copies each map entry onto the versionable as a user property. A null map leaves the
         * versionable unchanged, and keys already on the versionable but absent from the map are
         * not touched by this loop.
         */
        public void update(IVersionable versionable) {
            Map<String, String> userProperties = getProperties();
            if (userProperties != null) {
                for (Map.Entry<String, String> entry : userProperties.entrySet()) {
                    versionable.setUserProperty(entry.getKey(), entry.getValue());
                }
            }
            return;
        }
        
        /**
         * Pushes all three settings onto the upload handler as they are, nulls included, so the
         * handler sees exactly what was assigned for this location.
         */
        public void update(IShareable shareable, ShareUploadHandler uh) {
            uh.setLineDelimiter(lineDelimiter);
            uh.setContentType(contentType);
            uh.setProperties(properties);
        }
    }

    /**
     * One share or reshare call, already resolved to shareables. A share into an existing
     * component sets component, a share into a new component sets componentName and leaves
     * component null until doShare creates it, and a known reshare sets remoteShare. Constructors
     * finish by calling init, which fills shareableRoots and registers each root in the outer
     * allShares set.
     */
    private class ShareRequest {
        private final IWorkspaceConnection workspace;
        private final IChangeSetHandle changeSet;
        private IComponentHandle component;
        private String componentName;
        private IFolderHandle parentFolder;
        private String[] newFolderUnderParent;
        private final boolean overwrite;
        /**
         * Kept in input order; the sandbox-relative init reads remoteNames by the same index, so
         * names line up with roots.
         */
        private final List<IShareable> shareableRoots= new ArrayList<IShareable>();
        private final IVersionableHandle remoteShare;
        /**
         * Keyed by the exact location given to assignProperties or assignFileProperties, and
         * handed on to ShareVersionables or ReshareVersionables in determineReshares.
         */
        private final Map<ILocation, ShareProperties> properties = new HashMap<ILocation, ShareProperties>();
        /**
         * Set only by the first constructor; every other constructor stores null.
         */
        private final Map<String, byte[]> clientData;
        
        /**
         * If an alternate name should be given to the remote object, remoteNames will be supplied.
         * It is a map of shareable to remote name
         */
        private Map<IShareable, String> remoteNames;

        /**
         * this variable is to hold information about all the copy file areas we will need a lock from and those that we may be interested in for one
         * particular ShareRequest
         */
        private HashMap<RepoIdConnectionComponentTriple, Set<ILocation>> cfaConfigurationOfInterest;
        
        /**
         * Stays true while every root resolved to ResourceType.FILE, and also when there are no
         * roots. doShare only lets a configuration span several sandboxes when every request for
         * it keeps this true.
         */
        private boolean allFiles = true;

        /**
         * This request is to socialize a subtree.
         * @param sandbox 
         * @throws TeamRepositoryException 
         */
        public ShareRequest(IWorkspaceConnection workspace, IChangeSetHandle changeSet, IComponentHandle component,
                IFolderHandle parentFolder, String[] newFolderUnderParent, ISandbox sandbox,
                List<? extends IRelativeLocation> shareRoots, List<String> remoteNames, boolean overwrite, Map<String,byte[]> clientData, IProgressMonitor progress) throws TeamRepositoryException {
        	// Both checks throw before any field is assigned, so a bad call leaves nothing in
        	// allShares.
        	if(workspace == null)
        		throw new IllegalArgumentException(Messages.ShareOperation_0);
        	if(component == null)
        		throw new IllegalArgumentException(Messages.ShareOperation_1);
            this.workspace= workspace;
            this.changeSet= changeSet;
            this.component= component;
            this.parentFolder= parentFolder;
            this.newFolderUnderParent= newFolderUnderParent;
            this.overwrite= overwrite;
            this.remoteShare= null;
            this.clientData = clientData;
            // init must run after the fields are set; it throws IllegalArgumentException if any
            // root was already claimed by an earlier request of this operation.
            init(sandbox, shareRoots, remoteNames, progress);
        }

        /**
         * This request is to share a subtree into a new component
         * @param workspace
         * @param componentName
         * @param newFolderUnderRoot
         * @param sandbox
         * @param shareRoots
         * @param overwrite
         * @param progress 
         * @throws TeamRepositoryException 
         */
        public ShareRequest(IWorkspaceConnection workspace, String componentName, String[] newFolderUnderRoot,
        		ISandbox sandbox, List<? extends IRelativeLocation> shareRoots, boolean overwrite, IProgressMonitor progress) throws TeamRepositoryException {
            // New-component request: component and changeSet stay null, and doShare later fills
            // component from manager.createComponent using componentName.
            this.workspace= workspace;
            this.changeSet= null;
            this.componentName= componentName;
            this.parentFolder = null;
            this.newFolderUnderParent= newFolderUnderRoot;
            this.overwrite= overwrite;
            this.remoteShare= null;
            this.clientData = null;
            // Passing null remote names makes getRemoteName fall back to each root's local name.
            init(sandbox, shareRoots, null, progress);
        }

        /**
         * This request is to take an existing descendant path of a share and to share it in place but
         * with a new remote name.
         * @param workspace
         * @param component
         * @param changeSet
         * @param remoteShare
         * @param sandbox
         * @param relativeSharePath
         * @param progress
         * @throws TeamRepositoryException
         */
		public ShareRequest(IWorkspaceConnection workspace, IComponentHandle component, IChangeSetHandle changeSet,
				IVersionableHandle remoteShare, ISandbox sandbox, IRelativeLocation relativeSharePath, IProgressMonitor progress) throws TeamRepositoryException {
            // Known reshare: parentFolder and newFolderUnderParent stay null, because
            // determineReshares takes the isKnownReshare branch and reads the remote item's parent
            // and name instead.
            this.workspace= workspace;
            this.changeSet= changeSet;
            this.component= component;
            this.overwrite = false;
            this.remoteShare= remoteShare;
            this.clientData = null;
            // A known reshare always holds exactly one root, which determineReshares reads as
            // getShareableRoots().get(0).
            init(sandbox, Collections.<IRelativeLocation>singletonList(relativeSharePath), null, progress);
		}

		/**
		 * Same as the sandbox-based existing-component constructor, but roots are absolute
		 * locations and no remote names or client data are supported.
		 */
		public ShareRequest(IWorkspaceConnection workspace, IChangeSetHandle changeSet, IComponentHandle component,
		                    IFolderHandle parentFolder, String[] newFolderUnderParent, List<? extends ILocation> shareRoots,
		                    boolean overwrite, IProgressMonitor progress) throws TeamRepositoryException {
		    if(workspace == null)
		        throw new IllegalArgumentException(Messages.ShareOperation_0);
		    if(component == null)
		        throw new IllegalArgumentException(Messages.ShareOperation_1);
		    this.workspace= workspace;
		    this.changeSet= changeSet;
		    this.component= component;
		    this.parentFolder= parentFolder;
		    this.newFolderUnderParent= newFolderUnderParent;
		    this.overwrite= overwrite;
		    this.remoteShare= null;
		    this.clientData = null;
		    init(shareRoots, progress);
		}

		/**
		 * Absolute-location form of the new-component request; no null checks here, the public
		 * share method makes them.
		 */
		public ShareRequest(IWorkspaceConnection workspace, String componentName, String[] newFolderUnderRoot,
		                    List<? extends ILocation> shareRoots, boolean overwrite, IProgressMonitor progress)
		throws TeamRepositoryException {
		    this.workspace= workspace;
		    this.changeSet= null;
		    this.componentName= componentName;
		    this.parentFolder = null;
		    this.newFolderUnderParent= newFolderUnderRoot;
		    this.overwrite= overwrite;
		    this.remoteShare= null;
		    this.clientData = null;
		    init(shareRoots, progress);
		}

		/**
		 * Resolves absolute locations to shareables. For each root it resolves the real path on
		 * hierarchical storage, reads the resource type and asks the sharing manager for a
		 * shareable. If the location is not inside a known sandbox, it walks up the parents to the
		 * nearest copy file area. For example, /w/a/b/f.txt with a copy file area at /w gives the
		 * sandbox /w and the relative path a/b/f.txt.
		 */
		private void init(List<? extends ILocation> roots, IProgressMonitor monitor) throws TeamRepositoryException {

		    SubMonitor progress= SubMonitor.convert(monitor, 100);
		    ICopyFileAreaManager cfaMgr = ICopyFileAreaManager.instance;
		    SharingManager sharingManager= SharingManager.getInstance();
		    for(ILocation path : roots) { 

		        ILocation realLocation;

		        // Locations on this storage are replaced by their real OS path, so a root reached
		        // through a different path spelling resolves to the same shareable.
		        if (path.getStorageId().equals("com.ibm.team.filesystem.hfs")) { //$NON-NLS-1$
		            String realPathString = PathUtils.getRealPath(path.toOSString());
		            // A null real path means the location could not be resolved and is reported as
		            // a FileSystemException naming the original path.
		            if (realPathString == null) {
		                throw new FileSystemException(NLS.bind(Messages.ShareOperation_7, path.toOSString()));
		            }
		            IPath realPath = new Path(realPathString);
		            realLocation = new PathLocation(realPath);
		        } else {
		            realLocation = path;
		        }

		        // One of the 100 ticks goes to each type lookup; getType may throw if the location
		        // does not exist.
		        ResourceType type= getType(realLocation, progress.newChild(1));
		        IShareable shareable= 
		            sharingManager.findShareable(realLocation, type);

		        // Is the given path in a sandbox or not.
		        // If not, find the best sandbox and do the relative path from there
		        if (shareable == null) {
		            // The search starts at the parent, since the root itself is the thing being
		            // shared, not its sandbox.
		            ILocation cfaPath = realLocation.getParent();
		            boolean found = false;

		            // Walks upward until a copy file area is found or the location becomes empty,
		            // so the nearest enclosing area wins over any outer one.
		            while (!found && !cfaPath.isEmpty()) {
		                if (cfaMgr.copyFileAreaExists(cfaPath, 1)) {
		                    found = true;
		                } else {
		                    cfaPath = cfaPath.getParent();
		                }
		            }
		            // if no sandbox was found, fall back to the immediate parent
		            if (!found) {
		                // With no copy file area anywhere above, the immediate parent is used as
		                // the sandbox root, so the relative path is a single segment.
		                cfaPath = realLocation.getParent();
		            }
		            IRelativeLocation relativeLocation = realLocation.getLocationRelativeTo(cfaPath);
		            // getSandbox is called with false for its second argument, and the relative
		            // path is looked up within that sandbox.
		            shareable = sharingManager.findShareable(sharingManager.getSandbox(cfaPath, false), relativeLocation, type);
		        }
		        getShareableRoots().add(shareable);
		        // A single folder or symbolic-link root is enough to mark the whole request as not
		        // file-only.
		        if (type != ResourceType.FILE) {
		            allFiles = false;
		        }
		    }

		    // Validate user requests
		    for(IShareable shareable: getShareableRoots())
		        if(!ShareOperation.this.allShares.add(shareable))
		            throw new IllegalArgumentException("Share root specified in more than 1 request: " + shareable.getFullPath().toString()); //$NON-NLS-1$
		}
        
		/**
		 * Sandbox-relative form of init. It builds each absolute location from the sandbox root,
		 * resolves it on hierarchical storage, and rejects roots that are the sandbox root or
		 * above it. It then re-derives the relative path from the resolved location. When remote
		 * names are given they are read by index i, so the caller must pass a list the same size
		 * as roots, which addShareRequest checks.
		 */
		private void init(ISandbox sandbox, List<? extends IRelativeLocation> roots, 
				List<String> remoteNames, IProgressMonitor monitor)
				throws TeamRepositoryException {
        	SubMonitor progress= SubMonitor.convert(monitor, 100);
            SharingManager sharingManager= SharingManager.getInstance();
            // Decided once from the sandbox root's storage id and applied to every root of this
            // request.
            boolean isHierarchical = sandbox.getRoot().getStorageId().equals("com.ibm.team.filesystem.hfs"); //$NON-NLS-1$

        	for(int i= 0; i < roots.size(); i++) {
        		IRelativeLocation path = roots.get(i);
        		
                ILocation realLocation;

                if (isHierarchical) {
                    // The real path comes from PathUtils.getRealPath on sandbox root plus relative
                    // path; null is treated as unresolvable.
                    String realPathString = PathUtils.getRealPath(sandbox.getRoot().append(path).toOSString());
                    if (realPathString == null) {
                        throw new FileSystemException(NLS.bind(Messages.ShareOperation_8, sandbox.getRoot().append(path).toOSString()));
                    }
                    IPath realPath = new Path(realPathString);
                    realLocation = new PathLocation(realPath);
                } else {
                    realLocation = sandbox.getRoot().append(path);
                }
        		
        		ResourceType type= getType(realLocation, progress.newChild(1));
                // A root that is a prefix of the sandbox root is refused; for example an empty
                // relative path gives the sandbox root itself, which is its own prefix and throws.
                if (realLocation.isPrefixOf(sandbox.getRoot(), sandbox.isCaseSensitive())) {
                    throw new IllegalArgumentException(NLS.bind(Messages.ShareOperation_4, realLocation.toOSString(), new Object[]{sandbox.toString()}));
                }
        		// The relative path is recomputed from the resolved location, because the resolved
        		// path can differ from root plus the original relative path.
        		path = realLocation.getLocationRelativeTo(sandbox.getRoot());
        		IShareable shareable= sharingManager.findShareable(sandbox, path, type);
        		getShareableRoots().add(shareable);
                if (type != ResourceType.FILE) {
                    allFiles = false;
                }
                // The map is created lazily on the first root, so it stays null when no remote
                // names were given and getRemoteName then uses local names.
                if (remoteNames != null) {
                	String remoteName = remoteNames.get(i);
                	if (this.remoteNames == null) {
                		this.remoteNames = new HashMap<IShareable, String>();
                	}
                	this.remoteNames.put(shareable, remoteName);
                }
        	}

            // Adding to the operation-wide allShares set fails on any root seen before, including
            // the same root twice within this request. Roots checked before the failing one stay
            // registered.
            for(IShareable shareable: getShareableRoots())
                if(!ShareOperation.this.allShares.add(shareable))
                    throw new IllegalArgumentException("Share root specified in more than 1 request: " + shareable.getFullPath().toString()); //$NON-NLS-1$
        
        }
        
        /**
         * Read by doShare's multi-sandbox check; true means every root of this request is a plain
         * file.
         */
        private boolean allFileShares() {
            return allFiles;
        }

        /**
         * Reads the type from the local file system when the location has EFS support and adapts
         * to an IPath. A symbolic link is checked first, so a link to a folder reports
         * SYMBOLIC_LINK; otherwise a directory is FOLDER and any other existing entry is FILE. A
         * missing entry leaves the type null and throws IllegalArgumentException.
         */
        private ResourceType getType(ILocation location, IProgressMonitor monitor)
                throws FileSystemException {
            if (SharingManager.getInstance().hasEFSSupport(location)) {
                IPath realPath = location.getAdapter(IPath.class);
                // Without an IPath adapter the local file system cannot be asked, and the method
                // falls through to return FOLDER.
                if (realPath != null) { 
                IFileStore fileStore = EFS.getLocalFileSystem().getStore(realPath);
                IFileInfo fileInfo;
                try {
                    // The 0 passed to fetchInfo requests no extra option flags; a CoreException
                    // becomes a FileSystemException naming the path.
                    fileInfo = fileStore.fetchInfo(0, monitor);
                } catch (CoreException e) {
                    throw new FileSystemException(NLS.bind(Messages.ShareOperation_10,
                            realPath.toOSString()), e);
                }
                ResourceType type= null;
                if(fileInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK))
                    type= ResourceType.SYMBOLIC_LINK;
                else if(fileInfo.isDirectory())
                    type=ResourceType.FOLDER;
                else if(fileInfo.exists())
                    type= ResourceType.FILE;
                if(type == null)
                    throw new IllegalArgumentException(NLS.bind(Messages.ShareOperation_3, realPath.toOSString()));
                return type;
            }
            }
            // all non local sandboxes are folder sandboxes
            return ResourceType.FOLDER;
        }

        /**
         * This returns a collection of all the configurations that would be changed by the requests
         */
        Collection<RepoIdConnectionComponentTriple> getConfigurationAffected(IProgressMonitor monitor) throws FileSystemException {
            // One tick per root, spent only on the getShare lookups in the overwrite branch.
            SubMonitor progress= SubMonitor.convert(monitor, getShareableRoots().size());
            // Without overwrite only the target configuration changes. A new-component request has
            // no component yet and returns an empty list; getAffectedConfigurations locks the
            // workspace context instead.
            if(!overwrite) {
                // there is an easy common case
                if(component == null)
                    return Collections.emptyList();
                RepoIdConnectionComponentTriple configuration= 
                    new RepoIdConnectionComponentTriple(workspace.teamRepository().getId(), workspace.getContextHandle(), component);
                return Collections.singletonList(configuration);
            }
            // when overwriting, the configurations the shareables are currently shared in are affected as well
            ArrayList<RepoIdConnectionComponentTriple> configurations= new ArrayList<RepoIdConnectionComponentTriple>(2);
            if(component != null) {
                RepoIdConnectionComponentTriple configuration= 
                    new RepoIdConnectionComponentTriple(workspace.teamRepository().getId(), workspace.getContextHandle(), component);
                configurations.add(configuration);
            }
            // add all the configurations that are hit by tossing shares
            for(IShareable shareable: this.getShareableRoots()) {
                // getShare returns null for a root that is not shared yet, and such a root adds no
                // configuration.
                IShare share= shareable.getShare(progress.newChild(1));
                if(share == null)
                    // Not shared
                    continue;
                ISharingDescriptor descriptor= share.getSharingDescriptor();
                configurations.add(new RepoIdConnectionComponentTriple(descriptor.getRepositoryId(), 
                        descriptor.getConnectionHandle(),
                        descriptor.getComponent()));
            }
            return configurations;
        }
        
        /**
         * return the mapping structure of configurations to shared CFA roots
         * @return - {@link #cfaConfigurationOfInterest}
         */
        Map<RepoIdConnectionComponentTriple, Set<ILocation>> getCopyFileAreasOfInterest() {
            return cfaConfigurationOfInterest;
        }
        
        /**
         * Return the collection of all the locks that we will need from the CopyFileAreaManager for this ShareRequest instance.
         */
        Collection<ICopyFileAreaLockRequest> getCopyFileAreaLocksNeeded(IProgressMonitor monitor) throws FileSystemException {
            // Builds the copy file area lock requests for this request and, as a side effect,
            // refills cfaConfigurationOfInterest from scratch. It must run before
            // getCopyFileAreasOfInterest, which returns null until then. doShare calls it after
            // new components are created, so component is set when the triples are built.
            SubMonitor progress = SubMonitor.convert(monitor, getShareableRoots().size() + 100);
            ICopyFileAreaManager.ICopyFileAreaLockRequestFactory cfaLockFactory = ICopyFileAreaManager.instance.lockRequestFactory();
            HashSet<ICopyFileAreaLockRequest> locksNeeded = new HashSet<ICopyFileAreaLockRequest>();
            cfaConfigurationOfInterest = new HashMap<RepoIdConnectionComponentTriple, Set<ILocation>>();
            // lock the sandbox of each shareable root for this request's configuration and, when overwriting,
            // for the configuration the shareable is currently shared in
            for (IShareable shareable : getShareableRoots()) {
                // Each root's own sandbox is always locked for the target configuration, even if
                // no copy file area is yet registered for that configuration.
                RepoIdConnectionComponentTriple configuration= new RepoIdConnectionComponentTriple(workspace.teamRepository().getId(),
                                    workspace.getContextHandle(), component);
                addCopyFileAreaOfInterest(configuration, shareable.getSandbox().getRoot());
                ICopyFileAreaLockRequest lockRequest = cfaLockFactory.getLockRequest(shareable.getSandbox().getRoot(), Collections.singleton(configuration), false);
                locksNeeded.add(lockRequest);
                // With overwrite, the sandbox is also locked for the configuration the root is
                // shared in now, because resharing rewrites that sharing.
                if (overwrite) {
                    // if overwrite (aka reshare as) is true, we must make sure that this shareable we are reassociating is
                    // re-registered with the sharing manager in case it was created since last load/register. the register call
                    // is idempotent.
                    FileSystemCore.getSharingManager().register(shareable.getSandbox(), false, progress.newChild(1));
                    // Asked only after register so a shareable created since the last load is
                    // known; a null share means nothing else to lock for this root.
                    IShare share = shareable.getShare(progress.newChild(1));
                    if(share == null) {
                        // this shareable is not shared yet
                        continue;
                    }
                    ISharingDescriptor sharingDescriptor = share.getSharingDescriptor();
                    RepoIdConnectionComponentTriple config = new RepoIdConnectionComponentTriple(sharingDescriptor.getRepositoryId(), 
                                        sharingDescriptor.getConnectionHandle(),
                                        sharingDescriptor.getComponent());
                    ICopyFileAreaLockRequest lock = cfaLockFactory.getLockRequest(shareable.getSandbox().getRoot(), Collections.singleton(config), false);
                    locksNeeded.add(lock);
                }
            }
            
            // Every copy file area that has any affected configuration loaded is locked too, since
            // changing the configuration touches them. The remaining ticks are re-split as one per
            // affected configuration.
            Collection<RepoIdConnectionComponentTriple> configurationAffected = getConfigurationAffected(progress.newChild(1));
            progress.setWorkRemaining(configurationAffected.size());
            for (RepoIdConnectionComponentTriple configuration : configurationAffected) {
                Collection<ICopyFileArea> affectedCopyFileAreas = ICopyFileAreaManager.instance.getCopyFileAreasForConfiguration(configuration, progress.newChild(1));
                for (ICopyFileArea cfa : affectedCopyFileAreas) {
                    // Each such area is recorded as of interest for its configuration; doShare
                    // merges these into cfasAffected to find sandboxes and loaded configurations.
                    addCopyFileAreaOfInterest(configuration, cfa.getRoot());
                    ICopyFileAreaLockRequest lock = cfaLockFactory.getLockRequest(cfa.getRoot(), Collections.singleton(configuration), false);
                    locksNeeded.add(lock);
                }
            }
            return locksNeeded;
        }
        
        /**
         * Helper method to add a configuration "hit" to the {@link #cfaConfigurationOfInterest} map of interest.
         * @param configuration
         * @param root
         */
        private void addCopyFileAreaOfInterest(RepoIdConnectionComponentTriple configuration, ILocation root) {
            // Creates the root set for a configuration on first use and adds the root; duplicates
            // collapse in the HashSet.
            Set<ILocation> cfaRoots = cfaConfigurationOfInterest.get(configuration);
            if (cfaRoots == null) {
                cfaRoots = new HashSet<ILocation>();
                cfaConfigurationOfInterest.put(configuration, cfaRoots);
            }
            cfaRoots.add(root);
        }

        /**
         * True only for requests built by the reshareAs constructor, which alone sets remoteShare.
         */
        boolean isKnownReshare() {
            if(remoteShare != null)
                return true;
            return false;
        }

        /**
         * Merges into any entry already held for this exact location, replacing only the user
         * property map and keeping file settings set earlier.
         */
        public void assignProperties(ILocation location, Map<String, String> properties, IProgressMonitor monitor) {
        	ShareProperties sp = this.properties.get(location);
        	if (sp == null) {
        		this.properties.put(location, new ShareProperties(properties));
        	} else {
        		sp.setProperties(properties);
        	}
        	
        }

        /**
         * Like assignProperties but replaces only line delimiter and content type, keeping any
         * user property map already assigned.
         */
        public void assignFileProperties(ILocation location, FileLineDelimiter lineDelimiter, String contentType) {
        	ShareProperties sp = this.properties.get(location);
        	if (sp == null) {
        	    properties.put(location, new ShareProperties(lineDelimiter, contentType));
        	} else {
        	    sp.setFileProperties(lineDelimiter, contentType);
        	}
        }

        /**
         * True when any root's full path is a prefix of the location, so a location below a shared
         * folder belongs to the request, and so does the root itself.
         */
        public boolean contains(ILocation location) {
            for (IShareable shareable : getShareableRoots()) {
                if (shareable.getFullPath().isPrefixOf(location)) {
                    return true;
                }
            }
            return false;
        }

        public Map<String, byte[]> getClientData() {
            return clientData;
        }

        /**
         * @return the shareableRoots
         */
        private List<IShareable> getShareableRoots() {
            return shareableRoots;
        }

		/**
		 * With remote names supplied, returns the mapped name for the shareable; otherwise the
		 * last segment of its local path, so a file shared from a/b/c.txt is named c.txt remotely.
		 */
		public String getRemoteName(IShareable shareable) {
			if (remoteNames != null) {
				return remoteNames.get(shareable);
			}
			return shareable.getLocalPath().getName();
		}
    }
    
    /**
     * Never null after construction; falls back to ShareDilemmaHandler.getDefault().
     */
    private ShareDilemmaHandler problemHandler;
    /**
     * Workspace connection, then configuration descriptor, then requests. The null descriptor key
     * holds requests for components not created yet; doShare removes that key and re-adds each
     * request under the descriptor of its new component.
     */
    private HashMap<IWorkspaceConnection, HashMap<ConfigurationDescriptor, List<ShareRequest>>> shareRequests= new HashMap<IWorkspaceConnection, HashMap<ConfigurationDescriptor,List<ShareRequest>>>();
    /**
     * Built by doShare from the requests and read by execute's commit loop and the overlap
     * helpers; null until doShare runs.
     */
    private HashMap<ConfigurationDescriptor, List<ReshareVersionables>> reshares;
    private HashMap<ConfigurationDescriptor, List<ShareVersionables>> shares;
    /**
     * Passed to every ShareVersionables in determineReshares, so it must be set before execute to
     * take effect.
     */
    private boolean checkInChildrenAutomatically = true;
    /**
     * Keyed by change set item id, so a change set reported by several ShareVersionables appears
     * once.
     */
    private HashMap<UUID, IChangeSetHandle> changeSetsCommitted;
    /**
     * Every root of every request in this operation; a duplicate add makes the ShareRequest
     * constructor throw.
     */
    private HashSet<IShareable> allShares;
	/**
	 * Non-null only when trace logging was enabled at construction, so later changes to the log
	 * level are not picked up.
	 */
	private final Log traceLog;
    
    /**
     * If we observe that we are operating under TRACE level logging, then do the
     * following:
     * 
     * <ul>
     *  <li> always log a TRACE level message starting the method/block of code you are executing
     *  <li> log any intermediate values if they mutate, at a TRACE level
     *  <li> log the final result of the method/block of code at a TRACE level.
     * </ul> 
     */
	private void traceIfEnabled(String message) {
		// The null check covers operations built when tracing was off.
		if (traceLog != null && traceLog.isTraceEnabled()) {
			traceLog.trace(message);
		}
    }
  
    /**
     * The handler given to the superclass may be null, while problemHandler itself is always
     * replaced by the default handler.
     */
    public ShareOperation(ShareDilemmaHandler problemHandler) {
        super(problemHandler);
        this.problemHandler= problemHandler == null ? ShareDilemmaHandler.getDefault() : problemHandler;
        this.changeSetsCommitted= new HashMap<UUID, IChangeSetHandle>();
        this.allShares= new HashSet<IShareable>();
		Log log = LoggingHelper.getLog(ShareOperation.class);
		if (log != null && log.isTraceEnabled()) {
			this.traceLog = log;
		} else {
			this.traceLog = null;
		}
    }

    /**
     * No parent folder and no new folders: determineReshares then places the roots directly under
     * the component's root folder.
     */
    @Override
    public void share(IWorkspaceConnection workspace, IChangeSetHandle changeSet, IComponentHandle component,
                      List<? extends ILocation> shareRoots, boolean overwrite, IProgressMonitor progress)
    throws TeamRepositoryException {
        addShareRequest(workspace, changeSet, component, null, new String[0], shareRoots, overwrite, progress);
    }

    /**
     * Requires an explicit parent folder and a non-null folder path, which may be empty to share
     * directly under the parent.
     */
    @Override
    public void share(IWorkspaceConnection workspace, IChangeSetHandle changeSet, IComponentHandle component,
                      IFolderHandle parentFolder, String[] newFolderUnderParent, List<? extends ILocation> shareRoots,
                      boolean overwrite, IProgressMonitor progress) throws TeamRepositoryException {
        if (parentFolder == null) 
            throw new IllegalArgumentException();
        if (newFolderUnderParent == null)
            throw new IllegalArgumentException();
        addShareRequest(workspace, changeSet, component, parentFolder, newFolderUnderParent, shareRoots, overwrite,
                progress);
    }

    /**
     * Validates the new-component request here, because the ShareRequest constructor it uses
     * checks nothing.
     */
    @Override
    public void share(IWorkspaceConnection workspace, String componentName, String[] newFolderUnderRoot,
            List<? extends ILocation> shareRoots, boolean overwrite, IProgressMonitor progress) throws TeamRepositoryException {
        if (workspace == null)
            throw new IllegalArgumentException();
        if (componentName == null)
            throw new IllegalArgumentException();
        if (newFolderUnderRoot == null)
            throw new IllegalArgumentException();
        for (String name : newFolderUnderRoot)
            if (name == null)
                throw new IllegalArgumentException();
        if (shareRoots == null)
            throw new IllegalArgumentException();
        for (ILocation shareRoot : shareRoots) {
            if (shareRoot == null)
                throw new IllegalArgumentException("Share root can not be null");
        }
        HashMap<ConfigurationDescriptor, List<ShareRequest>> requestsByConnection= shareRequests.get(workspace);
        if(requestsByConnection == null) {
            requestsByConnection= new HashMap<ConfigurationDescriptor, List<ShareRequest>>();
            shareRequests.put(workspace, requestsByConnection);
        }
        // New-component requests are filed under the null descriptor because no component handle
        // exists yet to build one from.
        ConfigurationDescriptor descriptor= null;
        List<ShareRequest> requests= requestsByConnection.get(descriptor);
        if(requests == null) {
            requests= new ArrayList<ShareRequest>();
            requestsByConnection.put(descriptor, requests);
        }
        requests.add(new ShareRequest(workspace, componentName, newFolderUnderRoot, shareRoots, overwrite, progress));
    }

    /**
     * Sandbox-relative share into an existing component with no remote names and no client data.
     */
    @Override
	public void share(IWorkspaceConnection workspace, IChangeSetHandle changeSet, IComponentHandle component,
			IFolderHandle parentFolder, String[] newFolderUnderParent, ISandbox sandbox, List<? extends IRelativeLocation> relativeSharePaths,
			boolean overwrite, IProgressMonitor progress) 
	throws TeamRepositoryException {
    	
    	if (parentFolder == null) 
    		throw new IllegalArgumentException();
    	if (newFolderUnderParent == null)
    		throw new IllegalArgumentException();
    	if (sandbox == null)
    	    throw new IllegalArgumentException("Sandbox must be supplied"); //$NON-NLS-1$
    	addShareRequest(workspace, changeSet, component, parentFolder, newFolderUnderParent, sandbox, relativeSharePaths, null, overwrite, null, progress);
	}

    /**
     * Like the overload above but adds per-root remote names and client data; addShareRequest
     * checks the names.
     */
    @Override
	public void share(IWorkspaceConnection workspace, IChangeSetHandle changeSet, IComponentHandle component,
			IFolderHandle parentFolder, String[] newFolderUnderParent, ISandbox sandbox, List<? extends IRelativeLocation> relativeSharePaths, List<String> remoteNames,
			boolean overwrite, Map<String, byte[]> clientData, IProgressMonitor progress) throws TeamRepositoryException {
    	
    	if (parentFolder == null) 
    		throw new IllegalArgumentException();
    	if (newFolderUnderParent == null)
    		throw new IllegalArgumentException();
    	if (sandbox == null)
    		throw new IllegalArgumentException("Sandbox must be supplied"); //$NON-NLS-1$
    	addShareRequest(workspace, changeSet, component, parentFolder, newFolderUnderParent, sandbox, relativeSharePaths, remoteNames, overwrite, clientData, progress);
	}
    
    /**
     * Sandbox-relative form of the new-component share; the requests go under the null descriptor
     * just like the absolute form.
     */
    @Override
	public void share(IWorkspaceConnection workspace, String componentName, String[] newFolderUnderRoot, ISandbox sandbox,
			List<? extends IRelativeLocation> relativeSharePaths, boolean overwrite, IProgressMonitor progress) throws TeamRepositoryException {
        if (workspace == null)
            throw new IllegalArgumentException();
        if (componentName == null)
            throw new IllegalArgumentException();
        if (newFolderUnderRoot == null)
            throw new IllegalArgumentException();
        for (String name : newFolderUnderRoot)
            if (name == null)
                throw new IllegalArgumentException();
        if (relativeSharePaths == null)
            throw new IllegalArgumentException();
        if (sandbox == null)
            throw new IllegalArgumentException("Sandbox must be supplied"); //$NON-NLS-1$
        for (IRelativeLocation shareRoot : relativeSharePaths) {
            if (shareRoot == null)
                throw new IllegalArgumentException("Project can not be null");
        }
        HashMap<ConfigurationDescriptor, List<ShareRequest>> requestsByConnection= shareRequests.get(workspace);
        if(requestsByConnection == null) {
            requestsByConnection= new HashMap<ConfigurationDescriptor, List<ShareRequest>>();
            shareRequests.put(workspace, requestsByConnection);
        }
        ConfigurationDescriptor descriptor= null;
        List<ShareRequest> requests= requestsByConnection.get(descriptor);
        if(requests == null) {
            requests= new ArrayList<ShareRequest>();
            requestsByConnection.put(descriptor, requests);
        }
        requests.add(new ShareRequest(workspace, componentName, newFolderUnderRoot, sandbox, relativeSharePaths, overwrite, progress));
	}

	/**
	 * Reshares one existing local path in place against an existing remote versionable. The path
	 * must have at least one segment, so the sandbox root itself cannot be reshared this way.
	 */
	@Override
    public void reshareAs(IWorkspaceConnection workspace, IComponentHandle component, IChangeSetHandle changeSet, IVersionableHandle remoteShare,
    		ISandbox sandbox, IRelativeLocation relativeSharePath, IProgressMonitor progress) throws TeamRepositoryException {
        if(workspace == null)
            throw new IllegalArgumentException();
        if(component == null)
            throw new IllegalArgumentException();
        if(remoteShare == null)
            throw new IllegalArgumentException();
        if(sandbox == null)
            throw new IllegalArgumentException();
        if(relativeSharePath == null || relativeSharePath.segmentCount() < 1)
            throw new IllegalArgumentException("share root must be supplied");
    	HashMap<ConfigurationDescriptor, List<ShareRequest>> requestsByConnection= shareRequests.get(workspace);
    	if (requestsByConnection == null) {
    	    requestsByConnection= new HashMap<ConfigurationDescriptor, List<ShareRequest>>();
    	    shareRequests.put(workspace, requestsByConnection);
    	}
    	// reshareAs requests go under the component's normal descriptor. determineReshares handles
    	// every request in a list, known reshares included.
    	ConfigurationDescriptor descriptor= new ConfigurationDescriptor(workspace.teamRepository().getId(),
    	                                                                workspace.teamRepository().getRepositoryURI(),
    	                                                                workspace.getContextHandle(),component);
    	// Filed with any ordinary share requests for the same component, so one determineReshares
    	// call handles both kinds of request.
    	List<ShareRequest> requests= requestsByConnection.get(descriptor);
    	if(requests == null) {
    	    requests= new ArrayList<ShareRequest>();
    	    requestsByConnection.put(descriptor, requests);
    	}
    	requests.add(new ShareRequest(workspace, component, changeSet, remoteShare, sandbox, relativeSharePath, progress));
    }

    /**
     * Validates and files a share into an existing component given absolute locations. Requests
     * for the same workspace and component join one list, which lets determineReshares fetch all
     * their parent folders in a single batch.
     */
    private void addShareRequest(IWorkspaceConnection workspace, IChangeSetHandle changeSet,
                                 IComponentHandle component, IFolderHandle parentFolder, String[] newFolderUnderParent,
                                 List<? extends ILocation> shareRoots, boolean overwrite, IProgressMonitor progress)
    throws TeamRepositoryException {
        if (workspace == null) 
            throw new IllegalArgumentException();
        if (component == null) 
            throw new IllegalArgumentException();
        if (newFolderUnderParent == null)
            throw new IllegalArgumentException();
        for (String name : newFolderUnderParent)
            if (name == null)
                throw new IllegalArgumentException();
        if (shareRoots == null)
            throw new IllegalArgumentException();
        for (ILocation shareRoot : shareRoots) {
            if (shareRoot == null)
                throw new IllegalArgumentException("share root can not be null");
        }
        HashMap<ConfigurationDescriptor, List<ShareRequest>> requestsByConnection= shareRequests.get(workspace);
        if(requestsByConnection == null) {
            requestsByConnection= new HashMap<ConfigurationDescriptor, List<ShareRequest>>();
            shareRequests.put(workspace, requestsByConnection);
        }
        // The descriptor is built from repository id, repository URI, workspace context and
        // component, so two calls naming the same component in the same workspace end up in the
        // same list.
        ConfigurationDescriptor descriptor= new ConfigurationDescriptor(workspace.teamRepository().getId(),
                                                                        workspace.teamRepository().getRepositoryURI(),
                                                                        workspace.getContextHandle(),component);
        List<ShareRequest> requests= requestsByConnection.get(descriptor);
        if(requests == null) {
            requests= new ArrayList<ShareRequest>();
            requestsByConnection.put(descriptor, requests);
        }
        requests.add(new ShareRequest(workspace, changeSet, component, parentFolder, newFolderUnderParent,
                                      shareRoots, overwrite, progress));
    }

	/**
	 * Sandbox-relative counterpart of addShareRequest, also validating remote names: one per root,
	 * none null, and none containing a slash.
	 */
	private void addShareRequest(IWorkspaceConnection workspace, IChangeSetHandle changeSet, IComponentHandle component,
			IFolderHandle parentFolder, String[] newFolderUnderParent, ISandbox sandbox, List<? extends IRelativeLocation> shareRoots,
			List<String> remoteNames, boolean overwrite, Map<String, byte[]> clientData, IProgressMonitor progress)
					throws TeamRepositoryException {
		if(workspace == null)
			throw new IllegalArgumentException();
		if (component == null) 
			throw new IllegalArgumentException();
        if (newFolderUnderParent == null)
            throw new IllegalArgumentException();
        for (String name : newFolderUnderParent)
            if (name == null)
                throw new IllegalArgumentException();
		if (shareRoots == null)
			throw new IllegalArgumentException();
		if (sandbox == null) 
            throw new IllegalArgumentException();
        for (IRelativeLocation shareRoot : shareRoots) {
            if (shareRoot == null)
                throw new IllegalArgumentException("share root can not be null");
        }
        if (remoteNames != null) {
	        if (remoteNames.size() != shareRoots.size())
	        	throw new IllegalArgumentException("remote names size must match share root size");
	        for (String remoteName : remoteNames) {
	        	if (remoteName == null)
	        		throw new IllegalArgumentException("remote name can not be null");
	        	// Only '/' is rejected; a name is otherwise used as given as the root's name in
	        	// the parent folder.
	        	if (remoteName.indexOf('/') != -1)
	        		throw new IllegalArgumentException("remote name most be a single path segment: " + remoteName);
	        }
        }

        HashMap<ConfigurationDescriptor, List<ShareRequest>> requestsByConnection= shareRequests.get(workspace);
        if(requestsByConnection == null) {
            requestsByConnection= new HashMap<ConfigurationDescriptor, List<ShareRequest>>();
            shareRequests.put(workspace, requestsByConnection);
        }
        ConfigurationDescriptor descriptor= new ConfigurationDescriptor(workspace.teamRepository().getId(),
                workspace.teamRepository().getRepositoryURI(),
                workspace.getContextHandle(),component);
        List<ShareRequest> requests= requestsByConnection.get(descriptor);
        if(requests == null) {
        	requests= new ArrayList<ShareRequest>();
            requestsByConnection.put(descriptor, requests);
        }
        requests.add(new ShareRequest(workspace, changeSet, component, parentFolder, newFolderUnderParent,
        								sandbox, shareRoots, remoteNames, overwrite, clientData, progress));
	}

    /**
     * Runs in this order: collect the affected configurations and take the workspace write lock;
     * run doShare inside the file system lock; release the workspace lock; then commit the new
     * shares remotely. The remote commit happens outside both locks, after local changes are
     * written.
     */
    @Override
    protected void execute(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        monitor.setTaskName(Messages.ShareProjectsOperation_4);
        // Calling execute before any share or reshareAs call is a usage error.
        if(shareRequests.isEmpty())
            throw new IllegalStateException();
        Set<RepoIdConnectionComponentTriple> configurations = new HashSet<RepoIdConnectionComponentTriple>();
        Collection<IContextHandle> contexts = new ArrayList<IContextHandle>();

        // 202 ticks: one each for collecting configurations and taking the lock, 100 for doShare.
        // What remains is resized below for the commit phase.
        SubMonitor progress= SubMonitor.convert(monitor, 202);
        // Fills configurations with the component triples to lock and contexts with workspace
        // contexts that gain new components, since those have no component triple yet.
        getAffectedConfigurations(configurations, contexts, progress.newChild(1));
        FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(configurations, contexts, Collections.EMPTY_LIST, progress.newChild(1));
        try {
            // The same set object is passed to doShare, which adds the triples of newly created
            // components to it.
            final Set<RepoIdConnectionComponentTriple> configurationsFinal = configurations;
            TeamRepositoryException[] repositoryException = new TeamRepositoryException[1];
            // run may only throw InvocationTargetException or InterruptedException, so a
            // TeamRepositoryException from doShare is wrapped in InvocationTargetException.
            IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException,
                        InterruptedException {
                    try {
                        doShare(configurationsFinal, monitor);
                    } catch (TeamRepositoryException e) {
                        throw new InvocationTargetException(e);
                    }
                }
            };
            runWithinFileSystemLock(runnableWithProgress, Messages.ShareOperation_5, progress.newChild(100));
            if (repositoryException[0] != null) {
                throw repositoryException[0];
            }
        } finally {
            // Released in finally so a failure in doShare does not leave the workspace write lock
            // held.
            WorkspaceLockUtil.release(workspaceLock);
        }

        // if we get to this point, we have written local metadata and are now committing remote metadata
        progress.setWorkRemaining(shares.size() * 100);
        for(Map.Entry<ConfigurationDescriptor, List<ShareVersionables>> sharesEntry: shares.entrySet()) {
            List<ShareVersionables> pendingShareProjects= sharesEntry.getValue();
            SubMonitor iterProgress= progress.newChild(100);
            iterProgress.setWorkRemaining(pendingShareProjects.size() * 10);
            for(ShareVersionables shareProjects: pendingShareProjects) {
                // Only ShareVersionables are committed here, ten ticks each; reshare work was done
                // locally inside doShare.
                shareProjects.commitNewProjectContents(iterProgress.newChild(10));
                // now that we have completed everything successfully against the server, we can reliably return the
                // completed change sets to our caller.
                Collection<IChangeSetHandle> csCommitted= shareProjects.getCommittedChangeSets();
                for(IChangeSetHandle changeSet: csCommitted)
                    changeSetsCommitted.put(changeSet.getItemId(), changeSet);
            }
        }
    }

    /*
     * Compute the pending changes into {@link #shares} and {@link #reshares} and apply them to the local disk
     * and local metadata while holding the copy file area locks.
     */
    private void doShare (Set<RepoIdConnectionComponentTriple> configurations,
            IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        // Computes and applies all local changes while holding the copy file area locks. Phase one
        // creates new components and gathers locks, phase two sorts requests into shares and
        // reshares and checks conflicts, and phase three applies shares and then reshares. Any
        // failure releases the locks in finally.
        SubMonitor reporter = SubMonitor.convert(monitor, Messages.ShareOperation_SHARE_PROGRESS_MESSAGE, 100);
        SubMonitor subProgress= reporter.newChild(5);
        // 100 ticks per workspace connection in phase one.
        subProgress.setWorkRemaining(shareRequests.size() * 100);
        ISharingManager sharingManager= SharingManager.getInstance();
        HashMap<RepoIdConnectionComponentTriple, Set<ILocation>> cfasAffected = new HashMap<RepoIdConnectionComponentTriple, Set<ILocation>>();
        HashSet<ICopyFileAreaLockRequest> cfaLocksNeeded = new HashSet<ICopyFileAreaLockRequest>();

        // create the new components and collect the copy file area locks needed
        for(Map.Entry<IWorkspaceConnection, HashMap<ConfigurationDescriptor, List<ShareRequest>>> entryByConnection: shareRequests.entrySet()) {
            // Removing the null key before iterating the inner map's values lets each
            // new-component request be re-added under its own real descriptor without changing a
            // map that is being walked.
            List<ShareRequest> sharesForNewComponents = entryByConnection.getValue().remove(null);
            if(sharesForNewComponents != null) {
                SubMonitor iterProgress = subProgress.newChild(50);
                iterProgress.setWorkRemaining(sharesForNewComponents.size());
                List<IFlowNodeConnection.IComponentAdditionOp> componentOps = new ArrayList<IFlowNodeConnection.IComponentAdditionOp>(sharesForNewComponents.size());
                IWorkspaceConnection workspace= entryByConnection.getKey();
                IWorkspaceManager manager= SCMPlatform.getWorkspaceManager(workspace.teamRepository());
                for(ShareRequest request: sharesForNewComponents) {
                    IContributorHandle owner= RepositoryUtils.getLoggedInContributor(workspace.teamRepository());
                    // The new component is stored on the request, so getCopyFileAreaLocksNeeded
                    // below builds triples with a real component.
                    request.component= manager.createComponent(request.componentName, owner , iterProgress.newChild(1));
                    // Addition operations are batched and applied to the workspace once per
                    // connection rather than once per component.
                    componentOps.add(workspace.componentOpFactory().addComponent(request.component, false));
                }
                workspace.applyComponentOperations(componentOps, subProgress.newChild(20));
                for(ShareRequest request: sharesForNewComponents) {
                    // Each new component gets its own descriptor and a one-element request list,
                    // since no two new-component requests share a component.
                    List requests= new ArrayList<ShareRequest>(1);
                    requests.add(request);
                    ConfigurationDescriptor configuration= new ConfigurationDescriptor(workspace.teamRepository().getId(),
                            workspace.teamRepository().getRepositoryURI(),
                            workspace.getContextHandle(),request.component);
                    entryByConnection.getValue().put(configuration, requests);
                    // Adds the new component's triple to the set passed in from execute.
                    configurations.add(new RepoIdConnectionComponentTriple(workspace.teamRepository().getId(),
                            workspace.getContextHandle(),request.component));
                }
            }
            // Ten ticks per descriptor, now counting the descriptors of the newly created
            // components.
            subProgress.setWorkRemaining(10 * entryByConnection.getValue().size());
             // Inside this loop the name shareRequests means one descriptor's request list, not
             // the field.
             for(List<ShareRequest> shareRequests:  entryByConnection.getValue().values()) {
                SubMonitor iterProgress = subProgress.newChild(10).setWorkRemaining(shareRequests.size());
                for(ShareRequest request: shareRequests) {
                    // Lock requests from all requests are pooled so they can be taken in one lock
                    // call below.
                    cfaLocksNeeded.addAll(request.getCopyFileAreaLocksNeeded(iterProgress.newChild(1)));
                    Map<RepoIdConnectionComponentTriple, Set<ILocation>> cfaConfigurationsOfInterest = request.getCopyFileAreasOfInterest();
                    // Merges each request's configuration-to-sandbox-roots map into cfasAffected,
                    // which feeds determineReshares and the multi-sandbox check.
                    for (Map.Entry<RepoIdConnectionComponentTriple, Set<ILocation>> entry : cfaConfigurationsOfInterest.entrySet()) {
                        RepoIdConnectionComponentTriple configuration = entry.getKey();
                        Set<ILocation> roots = entry.getValue();
                        Set<ILocation> otherRoots = cfasAffected.get(configuration);
                        if (otherRoots == null) {
                            otherRoots = new HashSet<ILocation>();
                            cfasAffected.put(configuration, otherRoots);
                        }
                        otherRoots.addAll(roots);
                    }
                }
            }
        }
        // All copy file area locks are taken at once before any metadata is read for the share
        // decisions.
        ICopyFileAreasLock cfaLock = ICopyFileAreaManager.instance.lock(cfaLocksNeeded, reporter.newChild(1));
        try {
            // Both maps are rebuilt on every doShare; determineReshares fills them per descriptor.
            reshares = new HashMap<ConfigurationDescriptor, List<ReshareVersionables>>();
            shares = new HashMap<ConfigurationDescriptor, List<ShareVersionables>>();
            // Keyed by share root; filled by determineOverlaps, buildOverlapRequest and
            // recordOverlaps, then shown to the dilemma handler.
            HashMap<IShareable, ShareOverlap> overlaps= new HashMap<IShareable, ShareOverlap>();
            HashMap<ConfigurationDescriptor, MultipleSandboxShare> multipleSandboxesForConfiguration = new HashMap<ConfigurationDescriptor, MultipleSandboxShare>();
            HashSet<ISandbox> allAffectedSandboxes = new HashSet<ISandbox>();
            subProgress = reporter.newChild(5);
            subProgress.setWorkRemaining(shareRequests.size() * 10);
            // Verify and calculate changes to be done
            for(Map.Entry<IWorkspaceConnection, HashMap<ConfigurationDescriptor, List<ShareRequest>>> entryByConnection: shareRequests.entrySet()) {
                IWorkspaceConnection connection= entryByConnection.getKey();
                // Overlap queries are grouped per sandbox and sent to the server once per
                // connection after all its descriptors are processed.
                Map<ISandbox, List<OverlapRequest>> overlapRequests= new HashMap<ISandbox, List<OverlapRequest>>();

                SubMonitor subSubProgress= subProgress.newChild(8);
                // Three ticks per descriptor: determineReshares, buildOverlapRequest and the
                // multi-sandbox check.
                subSubProgress.setWorkRemaining(entryByConnection.getValue().size() * 3);
                for(Map.Entry<ConfigurationDescriptor, List<ShareRequest>> entry: entryByConnection.getValue().entrySet()) {
                    ConfigurationDescriptor descriptor= entry.getKey();
                    List<ShareRequest> requests= entry.getValue();
                    // determineReshares must come first, because buildOverlapRequest reads the
                    // shares and reshares it records for this descriptor.
                    determineReshares(connection, descriptor, requests, cfasAffected, subSubProgress.newChild(1));
                    buildOverlapRequest(connection, descriptor, overlaps, overlapRequests, subSubProgress.newChild(1));
                    // multiple sandbox share check
                    RepoIdConnectionComponentTriple cfasAffectedKey = new RepoIdConnectionComponentTriple(descriptor.id, descriptor.connectionHandle, descriptor.componentHandle);
                    Set<ILocation> sandboxRoots = cfasAffected.get(cfasAffectedKey);
                    Set<ISandbox> sandboxes = new HashSet<ISandbox>();
                    if (sandboxRoots != null) {
                        for (ILocation sandboxRoot : sandboxRoots) {
                            ISandbox sandbox = sharingManager.getSandbox(sandboxRoot, false);
                            allAffectedSandboxes.add(sandbox);
                            sandboxes.add(sandbox);
                        }
                        // only relevant when more than one sandbox is affected
                        if (sandboxRoots.size() > 1) {
                            boolean multipleSandboxesAllowed = true;
                            // One request with a folder or symbolic-link root is enough to refuse
                            // the multi-sandbox case for the descriptor.
                            for (ShareRequest request : requests) {
                                // if any of the share requests are not all files, then there will be a problem
                                if(!request.allFileShares()) {
                                    multipleSandboxesAllowed = false;
                                    break;
                                }
                            }
                            
                            if (multipleSandboxesAllowed) {
                                // if all are file only then we need to ensure that the names they
                                // are trying to share as DO NOT collide with shares and resides in 
                                // other sandboxes;
                                SubMonitor progress = SubMonitor.convert(subSubProgress.newChild(1), 3 * sandboxes.size());
                                List<ReshareVersionables> resharesForDtor = reshares.get(descriptor);
                                
                                // The label lets a conflict found deep inside the share loop stop
                                // the scan of all remaining sandboxes.
                                sandboxLoop:
                                for (ISandbox sandbox : sandboxes) {
                                    IShare[] sandboxShares = sandbox.allShares(progress.newChild(1));
                                    for (IShare share : sandboxShares) {
                                        // only shares from the same repository, component and connection as
                                        // the ShareRequest we are currently examining matter.
                                        ISharingDescriptor sharingDtor = share.getSharingDescriptor();
                                        // Only shares from the same repository and component, on
                                        // this connection, count; shares of other configurations
                                        // are skipped with one tick.
                                        if (sharingDtor.getRepositoryId().equals(descriptor.id) &&
                                            sharingDtor.getComponent().getItemId().equals(descriptor.componentHandle.getItemId()) && 
                                            sharingDtor.isAssociatedWithConnection(connection)) {
                                            // An existing non-file share of the same configuration
                                            // in one of the sandboxes refuses the multi-sandbox
                                            // case.
                                            if (share.getShareable().getResourceType(progress.newChild(1)) != ResourceType.FILE) {
                                                // reject multiple sandboxes when the sharing descriptors, component, and connection all match
                                                // but the resource type is not FILE
                                                multipleSandboxesAllowed = false;
                                                break sandboxLoop;
                                            }
                                        } else {
                                            progress.worked(1); // not a share that needs to be explored
                                        }
                                        // since in_place reshares are limited to a single shareable per request, we can look for collisions
                                        if(resharesForDtor != null && multipleSandboxesAllowed) {
                                            SubMonitor progress2 = SubMonitor.convert(progress, resharesForDtor.size());
                                            for(ReshareVersionables reshare : resharesForDtor) {
                                                IShareable findShareable = sandbox.findShareable(connection.getContextHandle(), 
                                                                descriptor.getComponentHandle(), reshare.remoteShare, progress2.newChild(1));
                                                if (findShareable != null) {
                                                    multipleSandboxesAllowed = false;
                                                    break sandboxLoop;
                                                }
                                            }
                                        } else {
                                            progress.worked(1);
                                        }
                                    }
                                }
                            } else {
                                subSubProgress.worked(1); // do not consider this one
                            }
                            
                            // Refused descriptors gather their sandboxes and all request roots
                            // into one MultipleSandboxShare for the dilemma handler.
                            if(!multipleSandboxesAllowed) {
                               MultipleSandboxShare multipleSandboxShare = multipleSandboxesForConfiguration.get(descriptor);
                               if (multipleSandboxShare == null) {
                                   multipleSandboxShare = new MultipleSandboxShare(descriptor, sandboxes);
                                   multipleSandboxesForConfiguration.put(descriptor, multipleSandboxShare);
                               }
                               for (ShareRequest request : requests) {
                                   multipleSandboxShare.addShareables(request.getShareableRoots());
                               }
                           }
                        } else {
                            subSubProgress.worked(1); // one sandbox root, nothing to do
                        }
                    } else {
                        subSubProgress.worked(1); // sandbox roots is null
                    }
                }
                subSubProgress.done();
                // Sends this connection's overlap groups to the server after all descriptors for
                // the connection are processed.
                detectOverlaps(connection, overlapRequests, overlaps, subProgress.newChild(2));
            }

            // notify sandbox listeners of the affected sandboxes
            for (ISandbox sandbox : allAffectedSandboxes) {
                if (sharingManager.hasSandboxListener(sandbox)) {
                    ICopyFileArea cfa = ICopyFileAreaManager.instance.getCopyFileAreaForPath(sandbox.getRoot());
                    cfa.markSandboxListenerEvent(new Date());
                }
            }
    
            subProgress.done();
    
            // The handler answers with a code: 1 cancels the operation, 0 continues, and any other
            // value fails it with a FileSystemException.
            if(!multipleSandboxesForConfiguration.isEmpty()) {
                int ok= problemHandler.multipleSandboxesForConfigurations(multipleSandboxesForConfiguration.values());
                if(ok == 1)
                    throw new OperationCanceledException();
                if(ok != 0)
                    throw new FileSystemException(Messages.ShareOperation_6);
            }    
            // Same codes for overlaps; on 0, overlapped roots are dropped from shares and reshares
            // and the rest goes ahead.
            if(!overlaps.isEmpty()) {
                int ok= problemHandler.overlappingShareRequests(overlaps.values());
                if(ok == 1)
                    throw new OperationCanceledException();
                if(ok != 0)
                    throw new FileSystemException(Messages.ShareProjectsOperation_0);
                // remove all the projects that are overlapped from the requests
                updateSharesToDo(overlaps);
            }        
            
            // Sizes the rest of the work: 1 per ShareVersionables, 10 per reshare, 5 per shareable
            // and 1 for the lock release. For example, two ShareVersionables with three shareables
            // and one reshare give 2 + 10 + 15 + 1 = 28.
            int shareSize = 0, shareableSize = 0, reshareSize = 0;
            for (List<ShareVersionables> shareList : shares.values()) {
                shareSize += shareList.size();
                for (ShareVersionables shareVersionables : shareList) {
                    shareableSize += shareVersionables.getShareableCount();
                }
            }
            
            for (List<ReshareVersionables> reshareList : reshares.values()) {
                reshareSize += reshareList.size();
            }
    
            reporter.setWorkRemaining(shareSize * 1 + reshareSize * 10 + shareableSize * 5 + 1);
            // Descriptor, then parent folder item id, then folder name. The same map is handed to
            // every ShareVersionables with the same parent, so folders created for one request can
            // be found by the next.
            Map<ConfigurationDescriptor, Map<UUID, Map<String, IFolder>>> newFolders = new HashMap<ConfigurationDescriptor, Map<UUID, Map<String, IFolder>>>();
            Collection<IStatus> results= new ArrayList<IStatus>();
            for(Map.Entry<ConfigurationDescriptor, List<ShareVersionables>> sharesEntry: shares.entrySet()) {
                List<ShareVersionables> pendingShareProjects= sharesEntry.getValue();
                ConfigurationDescriptor descriptor = sharesEntry.getKey();
                for(ShareVersionables shareProjects: pendingShareProjects) {
                    Map<String, IFolder> foldersCreated= getNewFoldersCreatedUnderParent(descriptor, shareProjects, newFolders);
                    boolean unsetWorkspaceComponentState = false;
                    // The error count taken before this share lets the finally block tell whether
                    // this share added errors.
                    int errorsBeforeSandboxChanges = getErrors().length;
                    try {
                        try {
                            // share locally; the remote commit happens later in execute()
                            Collection<IStatus> result= shareProjects.share(foldersCreated, reporter.newChild(shareProjects.getShareableCount() * 5));
                            // Any returned status that is not OK marks the component state to be
                            // reset to unknown.
                            if (!unsetWorkspaceComponentState) {
                            	unsetWorkspaceComponentState = getErrorCountInStatusList(result) > 0;
                            }
                            results.addAll(result);
                        } catch (FolderEntryConflictException e) {
                            // a folder entry conflict is collected as a status rather than thrown
                            collectStatus(FileSystemStatusUtil.getStatusFor(e));
                        }
                    } catch (Exception e){
                        // Any other exception flags the state and propagates; the finally block
                        // resets the component state before the exception leaves.
                        unsetWorkspaceComponentState = true;
                        // rethrow
                        throw e;
                    } finally {
                        // On any error from this share, the component's workspace component state
                        // is set to UNKNOWN in the metadata of each sandbox it touched. Otherwise
                        // the one reserved tick is simply consumed.
                        if (unsetWorkspaceComponentState || getErrors().length > errorsBeforeSandboxChanges) {
                            traceIfEnabled(NLS.bind("ShareOperation#doShare: There were errors while performing share operation. Set the workspace component state of the component: \"{0}\" to UNKNOWN, in the metadata.", shareProjects.component.getName()));
							updateWorkspaceComponentStateToUnknownForShares(shareProjects, reporter.newChild(1));
                        } else {
                            reporter.worked(1);
                        }
                    }
                }
            }
    
            // All statuses from the local shares, OK ones included, are passed to
            // RepositoryUtils.throwAppropriateException when the list is not empty; the reshares
            // run after this check.
            if(!results.isEmpty()) {
                RepositoryUtils.throwAppropriateException(Messages.ShareVersionables_0, results.toArray(new IStatus[results.size()]));
            }

            for(Map.Entry<ConfigurationDescriptor, List<ReshareVersionables>> resharesEntry: reshares.entrySet()) {
                List<ReshareVersionables> pendingReshareProjects= resharesEntry.getValue();
                for(ReshareVersionables reshareProject: pendingReshareProjects) {
                    boolean unsetWorkspaceComponentState = false;
                    int errorsBeforeSandboxChanges = getErrors().length;
                    try {
                        // Each reshare gets nine ticks, with the tenth spent in the finally block
                        // either way.
                        reshareProject.reShare(reporter.newChild(9));
                    } catch (Exception e) {
                        unsetWorkspaceComponentState = true;
                        // rethrow
                        throw e;
                    } finally {
                        // Same rule as for shares: a thrown exception or a new error sets the
                        // component state to unknown in the reshared root's sandbox.
                        if (unsetWorkspaceComponentState || getErrors().length > errorsBeforeSandboxChanges) {
                            traceIfEnabled(NLS.bind("ShareOperation#doShare: There were errors while performing share operation. Set the workspace component state of the component: \"{0}\" to UNKNOWN, in the metadata.", reshareProject.component.getName()));
							updateWorkspaceComponentStateToUnknownForReShares(reshareProject, reporter.newChild(1));
                        } else {
                            reporter.worked(1);
                        }
                    }
                }
            }
        } finally {
            // Released in finally with the last reserved tick, whether the phases succeeded or
            // threw.
            cfaLock.release(reporter.newChild(1));
        }
    }
    
    /**
     * Counts every status whose severity is not OK, so warnings and infos count as well as errors;
     * for example [OK, WARNING, ERROR] gives 2.
     */
    private int getErrorCountInStatusList(Collection<IStatus> result) {
    	int count = 0;
    	for (IStatus status : result) {
    		if (status.getSeverity() != IStatus.OK) {
    			count++;
    		}
    	}
    	return count;
    }

    /**
     * Collects the distinct sandbox roots of the share's shareables, so a sandbox holding several
     * roots is updated only once.
     */
    private void updateWorkspaceComponentStateToUnknownForShares(ShareVersionables shareVersionables, IProgressMonitor monitor) throws FileSystemException {
    	traceIfEnabled("ShareOperation#updateWorkspaceComponentStateToUnknownForShares: Start.");
    	SubMonitor progress = SubMonitor.convert(monitor, 100);
        Set<ILocation> cfaRoots = new HashSet<ILocation>();
        for(IShareable shareable: shareVersionables.getShareables()) {
            cfaRoots.add(shareable.getSandbox().getRoot());
        }
        updateWorkspaceComponentStateToUnknown(cfaRoots, shareVersionables.component, shareVersionables.workspace.getContextHandle().getItemId(), progress.newChild(100));
    	traceIfEnabled("ShareOperation#updateWorkspaceComponentStateToUnknownForShares: End.");
    }

    /**
     * A reshare has one root, so only that root's sandbox is updated.
     */
    private void updateWorkspaceComponentStateToUnknownForReShares(ReshareVersionables reshareVersionables, IProgressMonitor monitor) throws FileSystemException {
    	traceIfEnabled("ShareOperation#updateWorkspaceComponentStateToUnknownForReShares: Start.");
    	SubMonitor progress = SubMonitor.convert(monitor, 100);
        updateWorkspaceComponentStateToUnknown(Collections.singletonList(reshareVersionables.shareableRoot.getSandbox().getRoot()), 
        		reshareVersionables.component, reshareVersionables.connection.getContextHandle().getItemId(), progress.newChild(100));
    	traceIfEnabled("ShareOperation#updateWorkspaceComponentStateToUnknownForReShares: End.");
    }

    /**
     * For each sandbox root, loads its loaded configurations and picks the one for this workspace
     * and component. When found, it marks that configuration's workspace component state UNKNOWN.
     * When the component is not loaded there, the sandbox is skipped. Two ticks per root.
     */
    private void updateWorkspaceComponentStateToUnknown(Collection<ILocation> cfaRoots, IComponent component, UUID workspaceItemId, IProgressMonitor monitor) throws FileSystemException {
    	traceIfEnabled("ShareOperation#updateWorkspaceComponentStateToUnknown: Start.");
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        SubMonitor subProgress = progress.newChild(100);
        subProgress.setWorkRemaining(cfaRoots.size() * 2);
        for (ILocation cfaRoot : cfaRoots) {
        	traceIfEnabled(NLS.bind("ShareOperation#updateWorkspaceComponentStateToUnknown: Processing the sandbox at location: \"{0}\".", cfaRoot));
        	traceIfEnabled("ShareOperation#updateWorkspaceComponentStateToUnknown: Fetching all the loaded configuration descriptors for the sandbox.");
            Collection<LoadedConfigurationDescriptor> allLoadedComponentConfigurations = SharingManager.getInstance().allLoadedConfigurations(cfaRoot, subProgress.newChild(1));
        	traceIfEnabled(NLS.bind("ShareOperation#updateWorkspaceComponentStateToUnknown: Retrieving the loaded configuration descriptor for the component: \"{0}\".", component.getName()));
            // Filtering by workspace item id and component item id picks at most one loaded
            // configuration, or null.
            LoadedConfigurationDescriptor loadedComponentConfiguration = CopyFileAreaUtil.getFilteredLoadedConfigurationForComponent(workspaceItemId, component.getItemId(), allLoadedComponentConfigurations);
            if (loadedComponentConfiguration != null) {
            	traceIfEnabled("ShareOperation#updateWorkspaceComponentStateToUnknown: Invoking CopyFileAreaUtil#updateWorkspaceComponentStateToUnknown()");
            	CopyFileAreaUtil.updateWorkspaceComponentStateToUnknown(cfaRoot, Collections.singletonList(loadedComponentConfiguration), traceLog, subProgress.newChild(1));
            } else {
            	traceIfEnabled(NLS.bind("ShareOperation#updateWorkspaceComponentStateToUnknown: The component: \"{0}\" is not loaded, hence we do not update it's workspace component state to UNKNOWN in the metadata.", component.getName()));
            	subProgress.worked(1);
            }
        }
        traceIfEnabled("ShareOperation#updateWorkspaceComponentStateToUnknown: End.");
    }

    /**
     * For one descriptor, runs determineOverlaps on each pending share and reshare, with one tick
     * each. It also adds their remote targets to per-sandbox overlap groups: a share contributes
     * its parent folder once per sandbox, and a reshare contributes its remote item.
     */
    private void buildOverlapRequest(IWorkspaceConnection connection, ConfigurationDescriptor descriptor, HashMap<IShareable, ShareOverlap> overlaps, 
            Map<ISandbox, List<OverlapRequest>> overlapRequestsBySandbox, IProgressMonitor progress) throws FileSystemException {
        List<ShareVersionables> toShare = shares.get(descriptor);
        List<ReshareVersionables> toReshare = reshares.get(descriptor);
        int count= 0;
        if(toShare != null)
            count += toShare.size();
        if(toReshare != null)
            count += toReshare.size();
        SubMonitor monitor= SubMonitor.convert(progress, count);
        if(toShare != null)
            for(ShareVersionables shareRequest: toShare) {
                shareRequest.determineOverlaps(overlaps, monitor.newChild(1));
                // The parent folder is added once per distinct sandbox, even when several of the
                // request's shareables sit in that sandbox.
                Set<ISandbox> sandboxesSeen= new HashSet<ISandbox>();
                for(IShareable shareable: shareRequest.getShareables()) 
                    if(sandboxesSeen.add(shareable.getSandbox()))
                        addOverlapRequest(descriptor, overlapRequestsBySandbox, shareable, shareRequest.parentFolder);
            }
        if(toReshare != null)
            for(ReshareVersionables request: reshares.get(descriptor)) {
                request.determineOverlaps(overlaps, monitor.newChild(1));
                addOverlapRequest(descriptor, overlapRequestsBySandbox, request.shareableRoot, request.remoteShare);
            }
    }

    /**
     * Finds or creates the sandbox's overlap request for this context and component, then appends
     * the remote handle to its group. A sandbox therefore holds one request per configuration,
     * with all the remotes to test together.
     */
    private void addOverlapRequest(ConfigurationDescriptor descriptor, Map<ISandbox, List<OverlapRequest>> overlapRequestsBySandbox, IShareable shareable, IVersionableHandle remote) {
        List<OverlapRequest> overlapRequests= overlapRequestsBySandbox.get(shareable.getSandbox());
        if(overlapRequests == null) {
            overlapRequests= new ArrayList<OverlapRequest>();
            overlapRequestsBySandbox.put(shareable.getSandbox(), overlapRequests);
        }
        
        OverlapRequest overlapRequest= null;
        for(OverlapRequest request: overlapRequests)
            if(request.getContext().sameItemId(descriptor.connectionHandle) && request.getComponent().sameItemId(descriptor.componentHandle)) {
                overlapRequest= request;
                break;
            }
        if(overlapRequest == null) {
            overlapRequest= FilesystemDTOFactory.eINSTANCE.createOverlapRequest();
            overlapRequest.setContext(descriptor.connectionHandle);
            overlapRequest.setComponent(descriptor.componentHandle);
            overlapRequests.add(overlapRequest);
        }
        List<IVersionableHandle> toVerfiyForOverlap= overlapRequest.getGroup();
        toVerfiyForOverlap.add(remote);
    }

    /**
     * Sends only groups with more than one remote handle to the file system service, since a
     * single remote has nothing in its group to overlap. Server detection gets 95 ticks and
     * recording gets 5.
     */
    private void detectOverlaps(IWorkspaceConnection connection, Map<ISandbox, List<OverlapRequest>> overlapRequests, HashMap<IShareable, ShareOverlap> overlaps, IProgressMonitor progress)
    throws TeamRepositoryException {
        SubMonitor monitor= SubMonitor.convert(progress, 100);
        // now spin through the requests and discover overlaps in existing projects
        List<OverlapRequest> requests= new ArrayList<OverlapRequest>();
        for(List<OverlapRequest> overlapRequestForSandbox: overlapRequests.values())
            for(OverlapRequest overlapRequest: overlapRequestForSandbox)
                if(overlapRequest.getGroup().size() > 1)
                    requests.add(overlapRequest);
        if(!requests.isEmpty()) {
            FileSystemManager fsm= (FileSystemManager)FileSystemCore.getFileSystemManager(connection.teamRepository());
            FileSystemServiceProxy fss= fsm.getFileSystemService();
            // The second argument to detectOverlap is passed as null.
            List<OverlapResponse> overlapResults = fss.detectOverlap(requests, null, monitor.newChild(95));
            // now record the resource based overlaps
            recordOverlaps(connection, overlapResults, overlaps, monitor.newChild(5));
        }
    }

    /**
     * Returns the shared map of folders already created under this share's parent, creating it on
     * first use. A share with no new folders gets an immutable empty map, since nothing will be
     * added to it.
     */
    private Map<String, IFolder> getNewFoldersCreatedUnderParent(ConfigurationDescriptor descriptor,
            ShareVersionables shareProjects, Map<ConfigurationDescriptor, Map<UUID, Map<String, IFolder>>> newFolders) {
        Map<String, IFolder> foldersCreated;
        if(shareProjects.newFolderUnderParent.length > 0) {
            Map<UUID, Map<String, IFolder>> newFoldersUnderParents= newFolders.get(descriptor);
            if(newFoldersUnderParents == null) {
                newFoldersUnderParents= new HashMap<UUID, Map<String, IFolder>>();
                newFolders.put(descriptor, newFoldersUnderParents);
            }
            // Keyed by parent folder item id, so requests naming the same parent folder through
            // different handle objects still share one map.
            foldersCreated= newFoldersUnderParents.get(shareProjects.parentFolder.getItemId());
            if(foldersCreated == null) {
                foldersCreated= new HashMap<String, IFolder>();
                newFoldersUnderParents.put(shareProjects.parentFolder.getItemId(), foldersCreated);
            }
        } else {
            foldersCreated= Collections.emptyMap();
        }
        return foldersCreated;
    }

    /**
     * Removes every overlapped root from its descriptor's pending reshares and from each pending
     * share, so none of them is applied. The descriptor is rebuilt from the overlap's connection
     * and component to match the keys used in shares and reshares.
     */
    private void updateSharesToDo(HashMap<IShareable, ShareOverlap> overlaps) {
        for(ShareOverlap shareOverlap: overlaps.values()) {
            ConfigurationDescriptor descriptor= new ConfigurationDescriptor(shareOverlap.getConnection().teamRepository().getId(),
                    shareOverlap.getConnection().teamRepository().getRepositoryURI(),
                    shareOverlap.getConnection().getContextHandle(), shareOverlap.getComponent());
            IShareable project= shareOverlap.getShareRoot();
            List<ReshareVersionables> pendingReshares= reshares.get(descriptor);
            if(pendingReshares != null) {
                Iterator<ReshareVersionables> i= pendingReshares.iterator();
                while(i.hasNext()) {
                    ReshareVersionables reshareProject= i.next();
                    if(reshareProject.shareableRoot.equals(project))
                        i.remove();
                }
            }
            List<ShareVersionables> pendingShares= shares.get(descriptor);
            if(pendingShares != null)
                for(ShareVersionables shareProjects: pendingShares)
                    shareProjects.removeProject(project);
        }
    }

    /**
     * Turns server overlap responses into ShareOverlap records. Only descriptions whose element is
     * the remote target of a pending reshare are considered. Each overlapped child is then
     * recorded both ways, against other pending reshares and share requests with that child as
     * parent, and one way against any existing local share of that child.
     */
    private void recordOverlaps(IWorkspaceConnection connection, List<OverlapResponse> overlapResults, HashMap<IShareable, ShareOverlap> overlaps, IProgressMonitor progress)
    throws FileSystemException {
        SubMonitor monitor= SubMonitor.convert(progress, overlapResults.size());
        for(OverlapResponse response: overlapResults) {
            ConfigurationDescriptor descriptor= new ConfigurationDescriptor(connection.teamRepository().getId(),
                    connection.teamRepository().getRepositoryURI(),
                    connection.getContextHandle(), response.getComponent());
            SubMonitor subMonitor= monitor.newChild(1);
            subMonitor.setWorkRemaining(response.getOverlapDescriptions().size());
            for(OverlapDescription overlapDescription: response.getOverlapDescriptions()) {
                // A description whose element matches no pending reshare is ignored.
                ReshareVersionables reshareRequest= getReshareRequest(descriptor, overlapDescription.getElement());
                if(reshareRequest == null)
                    continue;
                Shareable project= reshareRequest.shareableRoot;
                ShareOverlap overlap= overlaps.get(project);
                if(overlap == null) {
                    overlap= new ShareOverlap(connection, response.getComponent(), project);
                    overlaps.put(project, overlap);
                }
                SubMonitor subSubMonitor= subMonitor.newChild(1);
                subSubMonitor.setWorkRemaining(overlapDescription.getOverlappedChildren().size());
                for(IVersionableHandle versionableOverlapped: overlapDescription.getOverlappedChildren()) {
                    ReshareVersionables otherReshareRequest= getReshareRequest(descriptor, versionableOverlapped);
                    // record all the shared projects that would overlap in this reshare request
                    if(otherReshareRequest != null) {
                        overlap.addShareRootOverlap(otherReshareRequest.shareableRoot);
                        ShareOverlap overlap2= overlaps.get(otherReshareRequest.shareableRoot);
                        if(overlap2 == null) {
                            overlap2= new ShareOverlap(connection, response.getComponent(), otherReshareRequest.shareableRoot);
                            overlaps.put(otherReshareRequest.shareableRoot, overlap2);
                        }
                        overlap2.addShareRootOverlap(project);
                    }
                    // record all the roots that would overlap in this reshare request with share requests
                    Collection<ShareVersionables> sharesForParent= getSharesForParent(descriptor, versionableOverlapped);
                    for(ShareVersionables shareProjects: sharesForParent)
                        for(IShareable p2: shareProjects.getShareables()) {
                            overlap.addShareRootOverlap(p2);
                            ShareOverlap overlap2= overlaps.get(p2);
                            if(overlap2 == null) {
                                overlap2= new ShareOverlap(connection, response.getComponent(), p2);
                                overlaps.put(p2, overlap2);
                            }
                            overlap2.addShareRootOverlap(project);
                        }
                    // record all the project shares that would overlap the versionable for this request
                    IShareable shareable= reshareRequest.shareableRoot.getSandbox().findShareable(descriptor.connectionHandle,
                            descriptor.componentHandle, versionableOverlapped, subSubMonitor.newChild(1));
                    if(shareable != null) {
                        subSubMonitor.setWorkRemaining(1);
                        IShare share= shareable.getShare(subSubMonitor.newChild(1));
                        if(share != null)
                            overlap.addShareOverlap(share);
                    }
                }
            }
        }
    }

    /**
     * Returns every pending share for the descriptor whose parent folder is the given item, or an
     * empty list.
     */
    private Collection<ShareVersionables> getSharesForParent(ConfigurationDescriptor descriptor, IVersionableHandle versionableOverlapped) {
        ArrayList<ShareVersionables> result= new ArrayList<ShareVersionables>();
        List<ShareVersionables> currentShares= shares.get(descriptor);
        if(currentShares != null) {
            for(ShareVersionables shareProjects: currentShares) {
                if(shareProjects.parentFolder.sameItemId(versionableOverlapped))
                    result.add(shareProjects);
            }
            return result;
        }
        return result;
    }

    /**
     * Returns the first pending reshare whose remote target matches the item id, or null when none
     * does or the descriptor has no reshares.
     */
    private ReshareVersionables getReshareRequest(ConfigurationDescriptor descriptor, IVersionableHandle versionable) {
        List<ReshareVersionables> currentReshares= reshares.get(descriptor);
        if(currentReshares != null) {
            for(ReshareVersionables reshareProject: currentReshares)
                if(reshareProject.remoteShare.sameItemId(versionable))
                    return reshareProject;
            return null;
        }
        return null;
    }

    /**
     * Fetches the loaded configurations of one sandbox through the SharingManager overload that
     * takes the cache map built in determineReshares.
     */
    private Collection<LoadedConfigurationDescriptor> getLoadedComponentConfigurationsForCFA(ILocation cfaRoot, Map<ILocation, 
    		Collection<LoadedConfigurationDescriptor>> cfaRootToLoadedComponentConfigurations, IProgressMonitor progress) 
    				throws FileSystemException {
    	traceIfEnabled("ShareOperation#getLoadedComponentConfigurationsForCFA: Start.");
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        traceIfEnabled(NLS.bind("ShareOperation#getLoadedComponentConfigurationsForCFA: Fetching all the loaded configuration descriptors for the sandbox at location: \"{0}\".", cfaRoot));
        Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations = SharingManager.getInstance().allLoadedConfigurations(cfaRoot, cfaRootToLoadedComponentConfigurations, monitor.newChild(100));
    	traceIfEnabled("ShareOperation#getLoadedComponentConfigurationsForCFA: End.");
        return loadedComponentConfigurations;
    }
    
    /**
     * Analyze the trees of the various requests and record the requested projects to share and reshare as well as those hitting already existing items..
     * 
     * @param connection
     * @param descriptor
     * @param requests
     * @param cfasAffected
     * @param progress
     * @throws TeamRepositoryException
     */
    private void determineReshares(IConnection connection, ConfigurationDescriptor descriptor, List<ShareRequest> requests, HashMap<RepoIdConnectionComponentTriple, Set<ILocation>> cfasAffected, IProgressMonitor progress) 
    throws TeamRepositoryException, FileSystemException {
        // Splits each request's roots into new shares and reshares. Fetching the full component
        // takes 5 ticks, the batched child lookup of all parent folders 50, and per-request work
        // 45. A root whose remote name already exists under the parent becomes a reshare, provided
        // the types match; a name not found there becomes a new share.
        SubMonitor monitor= SubMonitor.convert(progress, 100);

        // The complete component is needed for its root folder, the default parent when a request
        // names none.
        IComponent fullComponent= (IComponent)connection.teamRepository().itemManager().fetchCompleteItem(descriptor.componentHandle, 0, monitor.newChild(5));
        // gather the folders we are going to hit to check on items with the desired names
        ArrayList<IFolderHandle> foldersToRetrieve= new ArrayList<IFolderHandle>(requests.size());
        // One parent folder is added per request in request order, known reshares included, so
        // folderChildren.get(i) lines up with requests.get(i).
        for(ShareRequest request: requests) {
        	IFolderHandle parentFolderForShare= request.parentFolder;
            if(parentFolderForShare == null)
                parentFolderForShare= fullComponent.getRootFolder();
            foldersToRetrieve.add(parentFolderForShare);
        }
        // do a batch query for the parent folders
        IConfiguration configuration;
        // The configuration comes from the workspace for this component, or from the baseline
        // connection as a whole.
        if(connection instanceof IWorkspaceConnection)
            configuration= ((IWorkspaceConnection)connection).configuration(descriptor.componentHandle);
        else
            configuration= ((IBaselineConnection)connection).configuration();
        List<Map<String, IVersionableHandle>> folderChildren= configuration.childEntries(foldersToRetrieve, monitor.newChild(50));
        // record all the share and reshare requests
        SubMonitor requestProgress= monitor.newChild(45);
        requestProgress.setWorkRemaining(requests.size() * 2);
        // Caches the loaded configurations per sandbox root, since several lookups are done for the same CFA
        Map<ILocation, Collection<LoadedConfigurationDescriptor>> cfaRootToLoadedComponentConfigurations = new HashMap<ILocation, Collection<LoadedConfigurationDescriptor>>();
        for(int i= 0; i < requests.size(); i++) {
            // Check the existing files find any conflicting names
            Map<String, IVersionableHandle> children= folderChildren.get(i);
            // A null child map for a parent folder fails the whole operation.
            if(children == null)
                throw new FileSystemException(Messages.ShareProjectsOperation_1);

            ShareRequest request= requests.get(i);

            if(!request.isKnownReshare()) {
                IFolderHandle parentFolderForShare= request.parentFolder;
                if(parentFolderForShare == null)
                    parentFolderForShare= fullComponent.getRootFolder();

                // check that the first folder we are creating does not already exist under the parent
                if(request.newFolderUnderParent.length > 0) {
                    if(children.get(request.newFolderUnderParent[0]) != null)
                        throw new FileSystemException(NLS.bind(Messages.ShareProjectsOperation_2, PathUtils.getString(request.newFolderUnderParent)));
                }

                // do all the work of figuring out what exists and what does not.
                SubMonitor shareableProgress = requestProgress.newChild(2);
                shareableProgress.setWorkRemaining(request.getShareableRoots().size() * 2);

                ShareVersionables shareProjects= new ShareVersionables(request.workspace, request.changeSet, fullComponent,
                                                                       parentFolderForShare, request.newFolderUnderParent,
                                                                       request.overwrite, request.properties, request.getClientData(), checkInChildrenAutomatically,
                                                                       traceLog, cfasAffected, problemHandler);
                for(IShareable shareable: request.getShareableRoots()) {
                	String remoteName = request.getRemoteName(shareable);
                	// When new folders are created, every root is a new item inside them, so no
                	// name lookup is needed.
                	if(request.newFolderUnderParent.length > 0) {
                		// if you are creating a new folder, you must be sharing a new item
                		shareProjects.addShareable(shareable, remoteName);
                	} else {
                		IVersionableHandle child= children.get(remoteName);
                		if(child == null) {
                			shareProjects.addShareable(shareable, remoteName);
                			shareableProgress.worked(2);
                		} else {
                			// An existing entry of a different type, such as a folder where the
                			// root is a file, fails with FileSystemException.
                			if(ResourceType.getResourceType(child) != shareable.getResourceType(shareableProgress.newChild(1)))
                				throw new FileSystemException(NLS.bind(Messages.ShareProjectsOperation_3, shareable.getLocalPath()));
                			List<ReshareVersionables> currentReshares= reshares.get(descriptor);
                			if(currentReshares == null) {
                				currentReshares= new ArrayList<ReshareVersionables>();
                				reshares.put(descriptor, currentReshares);
                			}
                			// get the Config Descriptors of interest
                			Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations = getLoadedComponentConfigurationsForCFA(shareable.getSandbox().getRoot(),
                							cfaRootToLoadedComponentConfigurations, shareableProgress.newChild(1));
                			currentReshares.add(new ReshareVersionables(connection, fullComponent, parentFolderForShare, child,
                					remoteName, (Shareable)shareable, request.properties, request.getClientData(), request.overwrite, loadedComponentConfigurations, traceLog));
                		}
                	}
                }

                // track what we actually need to share
                if(shareProjects.getShareableCount() != 0) {
                    List<ShareVersionables> currentShares= shares.get(descriptor);
                    if(currentShares == null) {
                        currentShares= new ArrayList<ShareVersionables>();
                        shares.put(descriptor, currentShares);
                    }
                    currentShares.add(shareProjects);
                }
            } else {
                // this is a known reshare request
                List<ReshareVersionables> currentReshares= reshares.get(descriptor);
                if(currentReshares == null) {
                    currentReshares= new ArrayList<ReshareVersionables>();
                    reshares.put(descriptor, currentReshares);
                }
                // A known reshare takes its parent and name from the fetched remote item, so the
                // local root keeps the remote item's existing name.
                IVersionable remote = configuration.fetchCompleteItem(request.remoteShare, requestProgress.newChild(requests.size()));
                Shareable shareable= (Shareable)request.getShareableRoots().get(0);
                // get the Config Descriptors of interest
                Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations = getLoadedComponentConfigurationsForCFA(shareable.getSandbox().getRoot(),
								cfaRootToLoadedComponentConfigurations, requestProgress.newChild(requests.size()));
                currentReshares.add(new ReshareVersionables(connection, fullComponent,
                                                            remote.getParent(), request.remoteShare, remote.getName(),
                                                            shareable,
                                                            request.properties, request.getClientData(), request.overwrite, loadedComponentConfigurations, traceLog));
                // the remaining requests are still processed after a known reshare
                continue;
            }
        }
        monitor.done();
    }

    /**
     * Collects, per workspace, every configuration any request affects for locking. Descriptor
     * lists under the null key add the workspace context instead, since their components do not
     * exist yet.
     */
    private Set<RepoIdConnectionComponentTriple> getAffectedConfigurations(Set<RepoIdConnectionComponentTriple> configurations, Collection<IContextHandle> contexts, IProgressMonitor monitor) throws FileSystemException {
        // calculate what configurations we should be locking at the beginning
        SubMonitor progress= SubMonitor.convert(monitor, shareRequests.size());
        for(Map.Entry<IWorkspaceConnection, HashMap<ConfigurationDescriptor, List<ShareRequest>>> sharesByConnection: shareRequests.entrySet()) {
            IWorkspaceConnection workspace= sharesByConnection.getKey();
            HashMap<ConfigurationDescriptor, List<ShareRequest>> shares= sharesByConnection.getValue();
            SubMonitor iterProgress= progress.newChild(1).setWorkRemaining(shares.size());
            for(Map.Entry<ConfigurationDescriptor, List<ShareRequest>> requestsByConfiguration: shares.entrySet()) {
                // the key will be null if it is to be associated with a new component
                List<ShareRequest> requests= requestsByConfiguration.getValue();
                for(ShareRequest request: requests)
                    configurations.addAll(request.getConfigurationAffected(iterProgress.newChild(1)));
                if(requestsByConfiguration.getKey() == null)
                    contexts.add(workspace.getContextHandle());
            }
        }
        return configurations;
    }

    @Override
    public Collection<IChangeSetHandle> getCommittedChangeSets() {
        // Returns a live view of the map's values, filled only by execute's commit loop.
        return changeSetsCommitted.values();
    }

    @Override
    public void assignProperties(ILocation location, Map<String, String> properties, IProgressMonitor monitor) {
        // The location must lie under a root of a request already added, so assignProperties must
        // follow the matching share call.
        ShareRequest request = getShareRequest(location);
        if (request == null) {
            throw new IllegalArgumentException(NLS.bind("The location {0} is not part of a subtree that is being shared", location.toOSString()));
        }
        request.assignProperties(location, properties, monitor);
    }

    @Override
    public void assignFileProperties(ILocation location, FileLineDelimiter lineDelimiter, String contentType, IProgressMonitor monitor) {
        ShareRequest request = getShareRequest(location);
        if (request == null) {
            throw new IllegalArgumentException(NLS.bind("The location {0} is not part of a subtree that is being shared", location.toOSString()));
        }
        request.assignFileProperties(location, lineDelimiter, contentType);
    }

    /**
     * Searches every request of every workspace and returns the first whose roots contain the
     * location, or null.
     */
    private ShareRequest getShareRequest(ILocation location) {
        for (HashMap<ConfigurationDescriptor, List<ShareRequest>> requestsByComponent : shareRequests.values()) {
            for (List<ShareRequest> requests : requestsByComponent.values()) {
                for (ShareRequest shareRequest : requests) {
                    if (shareRequest.contains(location)) {
                        return shareRequest;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void checkInNewShareChildren(boolean checkInChildrenAutomatically) {
        // Read only when determineReshares builds each ShareVersionables, so it must be set before
        // execute.
        this.checkInChildrenAutomatically = checkInChildrenAutomatically;
    }

}
