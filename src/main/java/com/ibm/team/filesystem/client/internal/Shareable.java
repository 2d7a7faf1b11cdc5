/*
 * Represents one sandbox resource by its path relative to the sandbox root, and answers questions
 * about it from two sources. The first is a lazily created file storage, which gives existence,
 * type, children and the executable flag. The second is the item info in the copy file area, which
 * is always read under a lock that a finally block releases through endBatching. Sharing
 * operations go to SharingManager. accept walks the metadata tree under an update lock and scans
 * disk folders for resources with no metadata, then rethrows any collected errors once the lock is
 * released.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IMetadataProperties;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.LinkTypeClientUtils;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.Pair;
import com.ibm.team.scm.common.RelatedArtifacts;
import com.ibm.team.scm.common.internal.gc.ExternalLink;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.gc.OslcFileLink;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SubMonitor;

/**
 * A resource in a sandbox, identified by its path relative to the sandbox
 * root. It combines the file storage of the resource with the metadata kept
 * for it in the copy file area.
 */
public final class Shareable implements IShareable, IShareableInternal {
	private final IRelativeLocation path;
	private final ResourceType resourceTypeHint;
	private final ISandbox sandbox;

	/**
	 * Created on first use by getFileStorage, or supplied through the third constructor or
	 * setFileStorage.
	 */
	private IFileStorage fileStorage;

	/**
	 * Cached on the first call to getFullPath, because the root and the relative path never
	 * change.
	 */
	private ILocation fullPath;
	/**
	 * Computed once in each constructor from the full path, so it stays stable for use as a hash
	 * key.
	 */
	private final int cachedHashCode;

	
	/**
	 * @param path relative to the sandbox
	 * @param resourceTypeHint must not be <code>null</code>
	 * @throws IllegalArgumentException if resourceTypeHint is <code>null</code>
	 */
	public Shareable(ILocation copyFileAreaRoot, IRelativeLocation path, ResourceType resourceTypeHint) {
		this.path=path;
		if(resourceTypeHint==null)
			throw new IllegalArgumentException();
		this.resourceTypeHint=resourceTypeHint;
		this.sandbox=new Sandbox(copyFileAreaRoot);
		// Must run after sandbox and path are assigned, because calculateHashCode goes through
		// getFullPath and getSandbox.
		this.cachedHashCode = calculateHashCode();
	}
	
	public Shareable(ISandbox sandbox, IRelativeLocation path, ResourceType resourceTypeHint) {
		this.sandbox=sandbox;
		this.path=path;
		if(resourceTypeHint==null)
			throw new IllegalArgumentException();
		this.resourceTypeHint=resourceTypeHint;
		this.cachedHashCode = calculateHashCode();
	}

	/**
	 * If you have already constructed a IFileStorage object, then this constructor
	 * allows you to get the IShareable filled in with that object.
	 * @param fileStorage
	 */
	public Shareable(ISandbox sandbox, IRelativeLocation path, IFileStorage fileStorage) {
		this.sandbox=sandbox;
		this.path=path;
		// The hint is left null because getFileStorage only reads it to build a wrapper, and here
		// a storage is cached up front.
		this.resourceTypeHint=null;
		this.fileStorage=fileStorage;
		this.cachedHashCode = calculateHashCode();
	}

	public final ILocation getCopyFileAreaRoot() {
		return getSandbox().getRoot();
	}

	public final IRelativeLocation getLocalPath() {
		return path;
	}

	public final ILocation getFullPath() {
		if(fullPath==null)
			fullPath=getCopyFileAreaRoot().append(getLocalPath());
		return fullPath;
	}

	public final IShare getShare(IProgressMonitor monitor) throws FileSystemException {
		return SharingManager.instance.getShare(getCopyFileAreaRoot(), path, monitor);
	}

	@Override
	public int getState(IProgressMonitor monitor) throws FileSystemException {
		// Builds a bit mask: 8 when the resource exists on disk, 1 when a share covers it, and 2
		// when its item info has a state id. For example, a file in a share that exists locally
		// but has no state id yields 8|1 = 9. With no share, the item info is never read.
		SubMonitor progress=SubMonitor.convert(monitor, 100);
		int mask=0;
		if(exists(progress.newChild(1)))
			mask|=8;
		if(getShare(progress.newChild(49))==null)
			return mask;
		mask|=1;
		FileItemInfo itemInfo=getFileItemInfo(progress.newChild(50));
		if(itemInfo != null){
			IVersionableHandle versionable = itemInfo.getVersionableHandle();
			if(versionable.hasStateId())
				mask|=2;
		}
		return mask;
	}

	public final IShare share(ISharingDescriptor descriptor, FileItemInfo fileItemInfo,
			MetadataProperties properties, boolean overwrite, IProgressMonitor monitor) throws FileSystemException {
		return share(descriptor, fileItemInfo, properties, overwrite, true, monitor);
	}

	public IShare share(ISharingDescriptor descriptor, FileItemInfo fileItemInfo,
			MetadataProperties properties, boolean overwrite, boolean loadChanges, IProgressMonitor monitor) throws FileSystemException {
		// Encodes the flags as bits, 1 for overwrite and 4 for loadChanges, so overwrite=true with
		// loadChanges=true passes 5. The five-argument overload always passes loadChanges=true.
		int options=0;
		if(overwrite)
			options|=1;
		if(loadChanges)
			options|=4;
		return SharingManager.getInstance().share(this, descriptor, fileItemInfo, properties, options, monitor);
	}

	public final IVersionableHandle getRemote(IProgressMonitor monitor) throws FileSystemException {
		FileItemInfo info = getFileItemInfo(monitor);
		// Unlike getVersionable, this returns null when the handle carries no state id.
		return info != null && info.getVersionableHandle().hasStateId() ? info.getVersionableHandle() : null;
	}

	public final IVersionableHandle getVersionable(IProgressMonitor monitor) throws FileSystemException {
		FileItemInfo info = getFileItemInfo(monitor);
		return info != null ? info.getVersionableHandle() : null;
	}
	
	public boolean isPresentInRepository(IProgressMonitor monitor) throws FileSystemException {
		IVersionableHandle vh = getVersionable(monitor);
		if(vh == null) return false;
		return vh.hasStateId();
	}
	
	public void accept(final IShareableVisitor visitor, int depth, final boolean includeLocal, final boolean mutable, IProgressMonitor monitor) throws FileSystemException {
		
		// Errors inside the visitors cannot be thrown through IVisitor, so they are collected.
		// This lets the walk go on, and the lock is released before they are rethrown at the end.
		final ArrayList<FileSystemException> visitorExceptions = new ArrayList<FileSystemException>();

		// A one-element array so the anonymous visitor can set it. It stays false when the copy
		// file area has no entry at this path, which triggers the disk-only fallback below.
		final boolean[] visitedRoot = new boolean[1];
		
		IVisitor metadataVisitor=new IVisitor(){

			public boolean visit(IRelativeLocation path, FileItemInfo fileItem, IProgressMonitor monitor) {
				visitedRoot[0] = true;
				IVersionableHandle versionableHandle = fileItem.getVersionableHandle();
				boolean remote=versionableHandle.hasStateId();
				// Without includeLocal, items with no state id are skipped along with their
				// subtrees, and no disk scan takes place.
				if(!includeLocal){
					if(!remote)
						return false;
					final IShareable shareable=new Shareable(getCopyFileAreaRoot(), path, ResourceType.getResourceType(fileItem.getVersionableHandle()));
					return visitor.visit(shareable, monitor);
				}
				// With includeLocal, after the item itself is visited, a folder's disk children
				// are also scanned so that resources without metadata are reported.
				final IShareable shareable=new Shareable(getCopyFileAreaRoot(), path, ResourceType.getResourceType(fileItem.getVersionableHandle()));

				SubMonitor progress=SubMonitor.convert(monitor, 100);
				boolean visitChildren=true;
				visitChildren=visitor.visit(shareable, progress.newChild(50));
				if(!visitChildren)
					return false;
				// Returning false stops the metadata walk from descending; a file has nothing
				// below it.
				if(!fileItem.isFolder()) {
					return false;
				}
				try {
					((Shareable) shareable).visit(new IShareableVisitor() {

						public boolean visit(IShareable shareableToVisit, IProgressMonitor monitor) {
							// A resource equal to the folder already reported is not passed to the
							// visitor again; returning true keeps the walk going.
							if(shareable.equals(shareableToVisit))
								return true;
							try {
								IShare share = shareableToVisit.getShare(monitor);
								if(share != null) {
									IComponentHandle currentComponent = getComponent();
									// Children in a share of a different component than the one
									// the visitor asks for are skipped together with their
									// subtrees. A null component disables this filter.
									if(currentComponent != null && !share.getSharingDescriptor().getComponent().sameItemId(currentComponent))
										return false;
								}
							} catch (FileSystemException e) {
								visitorExceptions.add(e);
							}
							
							SubMonitor progress=SubMonitor.convert(monitor, 100);
							boolean hasMetadata=false;
							try {
								FileItemInfo fileItemInfo=((Shareable) shareableToVisit).getFileItemInfo(progress.newChild(1));
								hasMetadata=fileItemInfo!=null;
								// On a case-insensitive sandbox, a lookup can match metadata
								// stored under a differently cased name. The stored local name is
								// therefore compared exactly with the disk name. For example,
								// metadata "Foo.java" against disk "foo.java" gives
								// hasMetadata=false, so the disk entry is reported.
								if(hasMetadata && !shareable.getSandbox().isCaseSensitive()) {
									// Component and connection come from the share of the outer
									// folder, not of the child.
									ISharingDescriptor desc=shareable.getShare(progress.newChild(1)).getSharingDescriptor();
									InverseFileItemInfo itemInfo=ICopyFileAreaManager.instance.getExistingCopyFileArea(getCopyFileAreaRoot()).getItemInfo(fileItemInfo.getVersionableHandle(), desc.getComponent(), desc.getConnectionHandle(), true);
									hasMetadata=itemInfo.getLocalName().equals(shareableToVisit.getLocalPath().getName());
								}
							} catch (FileSystemException e) {
								visitorExceptions.add(e);
							}
							// Only resources without metadata go to the visitor, and its answer
							// decides descent. Those with metadata return false here, because the
							// metadata walk already covers them.
							if(!hasMetadata){
								boolean result = visitor.visit(shareableToVisit, progress.newChild(99));
								return result;
							}
							return false;
						}

						public IComponentHandle getComponent() {
							return visitor.getComponent();
						}
					}, depth, progress.newChild(50));
					progress.done();
				} catch (FileSystemException e) {
					visitorExceptions.add(e);
				}
				// Always continues the metadata walk into children, even when the disk scan
				// failed; its errors surface at the end.
				return true;
			}};

			SubMonitor progress=SubMonitor.convert(monitor, 100);
			// A null lock means there is no copy file area at this root, and accept returns
			// without visiting anything.
			AbstractLock lock = CFALockUtil.lockExistingForUpdate(getCopyFileAreaRoot(), getLocalPath(), progress.newChild(1));
			if(lock==null) {
				progress.done();
				return;
			}
			try {
				ICopyFileAreaManager.instance.getExistingCopyFileArea(getCopyFileAreaRoot()).accept(metadataVisitor, getLocalPath(), mutable, depth, progress.newChild(95));
				// The metadata walk never reached this path, for example for an unshared resource.
				// A disk-only walk then starts here, visiting this resource first if it exists and
				// descending only if the visitor returns true.
				if(!visitedRoot[0]) {
					progress.setWorkRemaining(100);
					if(exists(progress.newChild(1))) {
						if(visitor.visit(this, progress.newChild(4)))
							visit(visitor, depth, progress.newChild(95));
					}
				}
			} finally {
				// Runs even when the walk throws, so the update lock is always released.
				CFALockUtil.endBatching(lock, progress.newChild(1));
			}
			
			if(!visitorExceptions.isEmpty()) {
				// A single error is rethrown unchanged; several are combined into a MultiStatus
				// wrapped in one exception.
				if(visitorExceptions.size()==1)
					throw visitorExceptions.get(0);
				MultiStatus ms=new MultiStatus("com.ibm.team.filesystem.client", 0, NLS.bind(Messages.Shareable_0, getLocalPath()), null); //$NON-NLS-1$
				for(FileSystemException e : visitorExceptions)
					ms.add(FileSystemStatusUtil.getStatusFor(e));
				throw new FileSystemStatusException(ms);
			}
		}
	
	public IFileStorage getFileStorage() {
		// The hint is null only for the third constructor, whose storage is already cached.
		if(fileStorage==null)
			fileStorage=new FileStorageWrapper(this, resourceTypeHint);
		return fileStorage;
	}

	public void forget(IProgressMonitor monitor) throws FileSystemException {
		SharingManager.getInstance().forget(this, monitor);
	}

	public void unshare(IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress=SubMonitor.convert(monitor, 100);
		// Only the share root can be unshared; other shared paths are removed through forget.
		if(!isShare(progress.newChild(10)))
			throw new IllegalStateException(NLS.bind("Cannot unshare {0} as it is not a share root", getLocalPath())); //$NON-NLS-1$
		SharingManager.getInstance().forget(this, progress.newChild(90));
	}

	public boolean isShare(IProgressMonitor monitor) throws FileSystemException {
		IShare share=getShare(monitor);
		// A share returned for this path may be rooted at an ancestor folder, so only an exact
		// path match counts as a share root.
		if(share != null && getLocalPath().equals(share.getPath()))
			return true;
		else return false;
	}

	public IShareable getParent() {
		IRelativeLocation parentPath = getLocalPath().getParent();
		// A resource directly under the sandbox root has an empty parent path and gets null rather
		// than a shareable for the root itself.
		if(parentPath.isEmpty())
			return null;
		IFileStorage parent = getFileStorage().getParent();
		if(parent == null) return null;
		return parent.getShareable();
	}

	public boolean shouldBeIgnored(IProgressMonitor monitor) throws FileSystemException {
		return getFileStorage().shouldBeIgnored(monitor);
	}

	public ResourceType getResourceType(IProgressMonitor monitor) throws FileSystemException {
		return getFileStorage().getResourceType(monitor);
	}

	public ILocalChange getChange(IProgressMonitor progress) throws FileSystemException {
		return SharingManager.getInstance().getChange(this, progress);
	}

	public FileLineDelimiter getLineDelimiter(IProgressMonitor monitor) throws FileSystemException {
		FileItemInfo info = getFileItemInfo(monitor);
		if (info != null) {
			return info.getLineDelimiter();
		}
		return FileLineDelimiter.LINE_DELIMITER_NONE;
	}

	@Override
	public String getContentType(IProgressMonitor monitor) throws FileSystemException {
		FileItemInfo info = getFileItemInfo(monitor);
		if (info != null) {
			return info.getContentType();
		}
		return null;
	}

	@Override
	public FileLineDelimiter getOriginalLineDelimiter(IProgressMonitor monitor) throws FileSystemException {
		FileItemInfo info = getFileItemInfo(monitor);
		if (info != null) {
			return info.getOriginalLineDelimiter();
		}
		return FileLineDelimiter.LINE_DELIMITER_NONE;
	}
	
	@Override
	public String getOriginalContentType(IProgressMonitor monitor) throws FileSystemException {
		FileItemInfo info = getFileItemInfo(monitor);
		if (info != null) {
			return info.getOriginalContentType();
		}
		return null;
	}
	
	/* 
	 * @see com.ibm.team.filesystem.client.IShareable#getExternalLinks(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public ExternalLinks getExternalLinks(IProgressMonitor monitor) throws FileSystemException {
		FileItemInfo info = getFileItemInfo(monitor);
		ExternalLinks result = null;
		if (info != null) {
			result = info.getExternalLinks();
		}
		// Callers always receive a link collection, which is empty when there is no item info or
		// no links.
		return (result != null) ? result : ExternalLinks.create();
	}
	

	@Override
	public RelatedArtifacts getRelatedArtifacts(String gcContext, IProgressMonitor monitor)
			throws FileSystemException {
		final SubMonitor progress = SubMonitor.convert(monitor, 100);
		ExternalLinks extLinks = getExternalLinks(progress.newChild(20));
		IShare share = getShare(progress.newChild(20));
		// The repository stays null for a resource outside any share, and null is passed on to the
		// link conversion.
		ITeamRepository repo = null;
		if (share != null) {
			ISharingDescriptor descriptor = share.getSharingDescriptor();
			repo = RepositoryUtils.getTeamRepositoryById(descriptor.getRepositoryId());
		}
		
		try {
			Collection<Pair<ExternalLink, OslcFileLink>> linkMapping = LinkTypeClientUtils.asOslcFileLinks(extLinks, gcContext, repo, progress
					.newChild(60));
			// Each pair maps a stored external link to its converted OSLC link, and only the
			// converted links are kept.
			List<OslcFileLink> result = NewCollection.arrayList(Pair.getSecondValueSet(linkMapping));
			return RelatedArtifacts.create(result);
		} catch (TeamRepositoryException e) {
			throw new FileSystemException(e);
		}
	}

	@Override
	public ExternalLinks getOriginalExternalLinks(IProgressMonitor monitor) throws FileSystemException {
		FileItemInfo info = getFileItemInfo(monitor);
		ExternalLinks result = null;
		if (info != null) {
			result = info.getOriginalExternalLinks();
		}
		return (result != null) ? result : ExternalLinks.create();
	}

	@Override
	public boolean isExecutable(IProgressMonitor monitor) throws FileSystemException {
		return getFileStorage().isExecutable(monitor);
	}
	
	public IMetadataProperties getMetadataProperties(IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress=SubMonitor.convert(monitor, 10);
		IMetadataProperties properties=null;
		// Locks the whole copy file area root for reading, not just this path.
		AbstractLock lock = CFALockUtil.lockExistingForRead(getCopyFileAreaRoot(), progress.newChild(1));
		if(lock!=null){
			try {
				ICopyFileArea cfa=ICopyFileAreaManager.instance.getExistingCopyFileArea(getCopyFileAreaRoot());
				if(cfa!=null){
					FileItemInfo info=cfa.getItemInfo(path);
					if(info!=null){
						IShare share=SharingManager.instance.getShare(getCopyFileAreaRoot(), path, progress.newChild(1));
						if(share!=null){
							// Properties are held on the inverse item info, which is looked up by
							// versionable, component and connection of the covering share.
							InverseFileItemInfo inverseInfo=cfa.getItemInfo(info.getVersionableHandle(), share.getSharingDescriptor().getComponent(), share.getSharingDescriptor().getConnectionHandle(), true);
							properties=new MetadataProperties(inverseInfo.getOriginalProperties(), inverseInfo.getChangedProperties(), inverseInfo.getRemovedProperties());
						}
					}
				}
			} finally {
				CFALockUtil.endBatching(lock, progress.newChild(1));
			}
		}
		// Empty properties stand for every miss: no lock, no copy file area, no item info, or no
		// share.
		if(properties==null)
			properties=new MetadataProperties();
		return properties;
	}

	@Override
	public int hashCode() {
		return this.cachedHashCode;
	}
	
	private final int calculateHashCode() {
		// The full path is canonicalized by the sandbox's case sensitivity, so on a
		// case-insensitive sandbox paths that differ only in case hash alike, in line with equals.
		return getFullPath().getCanonicalForm(getSandbox().isCaseSensitive(), true).hashCode();
	}

	/**
	 * Two {@link Shareable}s are considered equal if they belong to equal
	 * sandboxes and their local paths denote the same location. The paths are
	 * compared case sensitively only if both sandboxes are case sensitive.
	 * 
	 * @param obj the reference with which to compare
	 * @return <code>true</code> if both denote the same resource
	 * @see java.lang.Object#equals(Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Shareable other = (Shareable) obj;
		if (!getSandbox().equals(other.getSandbox()))
			return false;
		return getLocalPath().sameLocation(other.getLocalPath(), getSandbox().isCaseSensitive() && other.getSandbox().isCaseSensitive());
	}
	
	public Object getAdapter(Class adaptTo) {
		// Checked in order: Shareable or any of its supertypes returns this, File comes from the
		// full path, and anything else is delegated to the file storage.
		if (adaptTo.isAssignableFrom(Shareable.class))
			return this;
		if(adaptTo.isAssignableFrom(File.class))
			return getFullPath().getAdapter(File.class);
		IFileStorage fileStorage = getFileStorage();
		return fileStorage.getAdapter(adaptTo);
	}

	final void setFileStorage(IFileStorage fileStorageToCache) {
		// Storage that points back to a different Shareable instance is ignored, so the cache only
		// ever holds this resource's own storage.
		if(fileStorageToCache.getShareable()==this)
			fileStorage=fileStorageToCache;
	}
	
	private void visit(IShareableVisitor visitor, int depth, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress=SubMonitor.convert(monitor, 100);
		// Walks the disk tree below this resource without visiting the resource itself. Depth
		// drops by one per level, so depth 1 visits only direct children. A negative depth never
		// reaches zero and walks the whole tree.
		if(getResourceType(progress.newChild(1))==ResourceType.FOLDER && depth != 0) {
			IFileStorage fileStorage=getFileStorage();
			Collection<IFileStorage> children = fileStorage.getChildren(true, progress.newChild(1));
			if(children!=null) {
				// Each child gets one unit of work, split 5 for the visitor call and 95 for its
				// subtree.
				progress.setWorkRemaining(children.size());
				for(IFileStorage child : children){
					SubMonitor subProgress = progress.newChild(1);
					subProgress.setWorkRemaining(100);
					Shareable shareable=child.getShareable();
					boolean visitChildren=true;
					visitChildren=visitor.visit(shareable, subProgress.newChild(5));
					if(visitChildren){
						shareable.visit(visitor, depth-1, subProgress.newChild(95));
					}
				}
				return;
			}
		}
	}

	@Override
	public ISandbox getSandbox() {
		return this.sandbox;
	}

	@Override
	public FileItemInfo getFileItemInfo(IProgressMonitor monitor) throws FileSystemException {
		return getFileItemInfo(path, monitor);
	}
	
	private FileItemInfo getFileItemInfo(IRelativeLocation localPath, IProgressMonitor monitor) throws FileSystemException {
		FileItemInfo info=null;
		SubMonitor progress=SubMonitor.convert(monitor, 2);
		// A null lock, meaning no copy file area exists, gives the same null result as a missing
		// entry.
		AbstractLock lock = CFALockUtil.lockExistingForRead(getCopyFileAreaRoot(), progress.newChild(1));
		if(lock!=null){
			try {
				ICopyFileArea cfa=ICopyFileAreaManager.instance.getExistingCopyFileArea(getCopyFileAreaRoot());
				if(cfa!=null){
					info=cfa.getItemInfo(localPath);
				}
			} finally {
				CFALockUtil.endBatching(lock, progress.newChild(1));
			}
		}
		return info;
	}

	@Override
	public String toString() {
		return getSandbox().getRoot().toString()+" -> "+getLocalPath().toString(); //$NON-NLS-1$
	}

	@Override
	public boolean exists(IProgressMonitor progress) throws FileSystemException {
		return getFileStorage().exists(progress);
	}
}
