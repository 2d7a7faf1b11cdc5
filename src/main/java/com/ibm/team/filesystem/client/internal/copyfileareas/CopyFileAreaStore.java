/*
 * Abstract base that keeps the sharing metadata for one local root: per-path file item infos,
 * per-item inverse infos keyed by component and connection, and the sharing descriptors of share
 * roots, all stored through ISharingMetadata. Nearly every public method first asserts that the
 * caller holds this area's read lock. Most then acquire a ComponentLock for the affected
 * connection and component from the manager's shared batching lock, read or rewrite both maps,
 * queue CopyFileAreaEvents with that batching lock, and release the lock in a finally block.
 * Path-based operations look up the enclosing share, lock its component, then look it up again and
 * retry if it moved meanwhile. Operations that change sharing descriptors also hold
 * sharingInfoLock through a lock participant.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ICopyFileAreaListener;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IRemoteVisitor;
import com.ibm.team.filesystem.client.internal.ISharingMetadata;
import com.ibm.team.filesystem.client.internal.IVisitor;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.SharingDescriptor;
import com.ibm.team.filesystem.client.internal.StringWrapper;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ISyncTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public abstract class CopyFileAreaStore {
	/**
	 * Backing store for the path-keyed infos, the item-keyed inverse infos and the sharing
	 * descriptors; every read and write in this class goes through it.
	 */
	protected final ISharingMetadata metadata;
	/**
	 * Root of this copy file area; returned by getRoot and used to build every ComponentLock and
	 * to find this instance in the manager.
	 */
	protected final ILocation path;
	protected final ListenerList listeners;		// of ICopyFileAreaListener

	/**
	 * All operations that modify the sharing information as well as operations
	 * that scan the sharing information must be protected using this lock.
	 */
	protected final ReentrantLock sharingInfoLock;
	// The read lock of this CFA. All CFA API must hold it so that the CFA
	// isn't deregistered while an API is executing.
	protected final CFAReadLock rlock;
	/**
	 * Non-null only when trace logging was enabled when the store was built; traceIfEnabled checks
	 * the level again on each call.
	 */
	private final Log traceLog;

	/**
	 * Both arguments must be non-null, otherwise Assert throws AssertionFailedException; the read
	 * lock is created for the same root as the store.
	 */
	protected CopyFileAreaStore(ILocation path, ISharingMetadata metadataStore) {
		Assert.isNotNull(path);
		Assert.isNotNull(metadataStore);
		this.path = path;
		this.metadata = metadataStore;
		this.listeners = new ListenerList();
		this.sharingInfoLock = new ReentrantLock();
		this.rlock = new CFAReadLock(path);
		// The log is kept only if trace is on now, so enabling trace later has no effect on this
		// instance.
		Log log = LoggingHelper.getLog(CopyFileAreaStore.class);
		if (log != null && log.isTraceEnabled())
			this.traceLog = log;
		else
			this.traceLog = null;
	}
	
	/**
	 * Checks the level again on each call, so turning trace off after construction silences
	 * output, but turning it on never enables it when traceLog is null.
	 */
	private void traceIfEnabled(String message) {
		if (this.traceLog != null && this.traceLog.isTraceEnabled()) {
			this.traceLog.trace(message);
		}
	}

	public void addListener(ICopyFileAreaListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ICopyFileAreaListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Obtain the lock for sharing changes.
	 * 
	 * @return the lock for sharing changes
	 */
	public ReentrantLock getSharingLock() {
		return sharingInfoLock;
	}

	/**
	 * Two checks, both failing with AssertionFailedException: the batching lock must report this
	 * area's read lock as held, and the manager must still map getRoot() to this very instance, so
	 * a deregistered or replaced store is rejected.
	 */
	protected void assertReadLocked() {
		Assert.isTrue(CopyFileAreaManager.instance.batchingLock
				.isLocked(rlock));
		Assert.isTrue(this == CopyFileAreaManager.instance
				.getExistingCopyFileArea(getRoot()));
	}

	/**
	 * Builds a fresh ComponentLock for this root, connection and component and asks the batching
	 * lock whether it is held; no read-lock assertion is made.
	 */
	public boolean isLocked(IComponentHandle component,
			IContextHandle connection) {
		return CopyFileAreaManager.instance.batchingLock
				.isLocked(new ComponentLock(getRoot(), connection, component));
	}

	/**
	 * Returns the acquired component lock without asserting the read lock; the caller owns it and
	 * must hand it back through release.
	 */
	public AbstractLock lock(IComponentHandle component,
			IContextHandle connection, IProgressMonitor monitor) {
		return beginBatching(new ComponentLock(getRoot(), connection, component), monitor);
	}

	/**
	 * Progress is split 99 for acquiring and 1 for releasing. When the path is not inside any
	 * share, beginBatching(path) has taken only the null scheduling rule, so it is released here
	 * at once and null is returned; otherwise the caller owns the share's component lock.
	 */
	public AbstractLock lock(IRelativeLocation shareablePath,
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		RuleDescriptorPair pair = beginBatching(shareablePath,
				progress.newChild(99));
		if (pair.desc == null) {
			endBatching(pair.rule, progress.newChild(1));
			return null;
		}
		return pair.rule;
	}

	public void release(AbstractLock rule, IProgressMonitor monitor)
			throws FileSystemException {
		// Releases any lock obtained from lock(...) or the static beginBatching methods through
		// the manager's shared batching lock.
		CopyFileAreaManager.instance.batchingLock.release(rule, monitor);
	}

	/**
	 * Keeps the remote-children map of the remote parent's inverse info consistent when an item's
	 * remote parent or remote name changes. Both infos must describe the same item id. Share roots
	 * are skipped entirely. A change of name under the same parent becomes a rename; a change of
	 * parent removes the entry from the old parent and adds it to the new one. Example: old parent
	 * P name "a", new parent P name "b" gives a rename; old parent P, new parent Q gives a removal
	 * from P and an addition to Q; same parent and name changes nothing.
	 */
	private void updateParentInfoForChange(FileItemInfo newInfo,
			FileItemInfo oldInfo, IComponentHandle component,
			IContextHandle connection, IProgressMonitor monitor)
			throws FileSystemException {
		if (oldInfo != null
				&& !oldInfo.getVersionableHandle().sameItemId(
						newInfo.getVersionableHandle())) {
			// Mixing infos of two items would corrupt both parents' child maps, so this is
			// rejected before anything is written.
			throw new IllegalArgumentException(
					"Infos must be for the same versionable");
		}
		if (metadata.getPathForShareRoot(newInfo.getVersionableHandle(),
				component, connection) == null) {
			// Two work units: one for removal from the old parent and one for addition to the new
			// parent, or both for a rename.
			SubMonitor progress = SubMonitor.convert(monitor, 2);
			if (oldInfo != null
					&& oldInfo.getParent() != null
					&& oldInfo.getParent().sameItemId(newInfo.getParent())
					&& !oldInfo.getName().equals(newInfo.getName())) {
				updateParentInfoForRename(oldInfo, newInfo, component,
						connection, progress.newChild(2));
			} else {
				// The old parent loses the child only when the parent really changed; with the
				// same parent and the same name nothing happens here.
				if (oldInfo != null && oldInfo.getParent() != null
						&& !oldInfo.getParent().sameItemId(newInfo.getParent())) {
					updateParentInfoForRemoval(oldInfo, component, connection,
							progress.newChild(1));
				}
				// The new parent gains the child when the item is new or was moved to another
				// remote parent.
				if (newInfo.getParent() != null
						&& (oldInfo == null || !newInfo.getParent().sameItemId(
								oldInfo.getParent()))) {
					InverseFileItemInfo oldParentInverseInfo = metadata
							.getFileItemInfo(newInfo.getParent(), component,
									connection);
					// The new remote parent must already have inverse info in this component; if
					// it does not, the metadata is flagged corrupt before the RuntimeException is
					// thrown, so later operations can see the corruption flag.
					if (oldParentInverseInfo == null) {
						metadata.setCorrupt(true,
								"Unexpected null parent", null);
						throw new RuntimeException("Detected metadata corruption");
					}
					// addRemoteChild gives back an updated info, which must be stored again for
					// the change to take effect.
					InverseFileItemInfo newParentInverseInfo = oldParentInverseInfo
							.addRemoteChild(newInfo.getName(),
									newInfo.getVersionableHandle());
					metadata.setFileItemInfo(newInfo.getParent(), component,
							connection, newParentInverseInfo,
							progress.newChild(1));
				}
			}
		}
	}

	/**
	 * Renames a child entry inside the remote parent's child map. The caller has checked that old
	 * and new remote parents are the same, so the parent is read once through the new info. Throws
	 * when the old name has no entry at all.
	 */
	private void updateParentInfoForRename(FileItemInfo oldInfo,
			FileItemInfo newInfo, IComponentHandle component,
			IContextHandle connection, IProgressMonitor monitor)
			throws FileSystemException {
		InverseFileItemInfo oldParentInverseInfo = metadata.getFileItemInfo(
				newInfo.getParent(), component, connection);
		IVersionableHandle oldChild = oldParentInverseInfo.getRemoteChild(oldInfo.getName());
		if (oldChild == null) {
			throw new FileSystemException(NLS.bind(Messages.CopyFileAreaStore_0, newInfo.getName()));
		}
		// LinkedHashMap keeps the existing children in their current order; the new name is added
		// after them.
		Map children = new LinkedHashMap(oldParentInverseInfo.getRemoteChildren());
		// The old name is removed only if it still maps to this item; if another item took that
		// name meanwhile, its entry is kept and only the new name is added.
		if (oldInfo.getVersionableHandle().sameItemId(oldChild)) {
			children.remove(oldInfo.getName());
		}
		children.put(newInfo.getName(), newInfo.getVersionableHandle());
		InverseFileItemInfo newParentInverseInfo = oldParentInverseInfo
				.withRemoteChildren(children);
		metadata.setFileItemInfo(newInfo.getParent(), component, connection,
				newParentInverseInfo, monitor);
	}

	/**
	 * Removes the item's name from its remote parent's child map. Items without a remote parent
	 * are left alone.
	 */
	private void updateParentInfoForRemoval(FileItemInfo oldInfo,
			IComponentHandle component, IContextHandle connection,
			IProgressMonitor monitor) throws FileSystemException {
		if (oldInfo.getParent() != null) {
			InverseFileItemInfo oldParentInverseInfo = metadata
					.getFileItemInfo(oldInfo.getParent(), component,
							connection);
			// check for null after metadata corruption
			if (oldParentInverseInfo == null)
				return;
			// A parent that has no entry under the item's name points at inconsistent metadata, so
			// this throws instead of silently continuing.
			IVersionableHandle child = oldParentInverseInfo
					.getRemoteChild(oldInfo.getName());
			if (child == null) {
				throw new FileSystemException(NLS.bind(Messages.CopyFileAreaStore_0, oldInfo.getName()));
			}
			// The name may now belong to another item, for example after a rename took it over;
			// that entry must stay.
			if (!oldInfo.getVersionableHandle().sameItemId(child)) {
				return;
			}
			InverseFileItemInfo newParentInverseInfo = oldParentInverseInfo
					.removeRemoteChild(oldInfo.getName());
			metadata.setFileItemInfo(oldInfo.getParent(), component,
					connection, newParentInverseInfo, monitor);
		}
	}

	/**
	 * For every path-keyed child under path, rewrites its inverse info so its local parent becomes
	 * newParent. Called when a folder gets a new item handle, so that local path resolution
	 * through the children keeps working. Children that have no inverse info or no local name are
	 * skipped.
	 */
	private void updateLocalParent(IRelativeLocation path,
			IFolderHandle newParent, IComponentHandle component,
			IContextHandle connection, IProgressMonitor monitor)
			throws FileSystemException {
		Map<StringWrapper, FileItemInfo> childMap = metadata.getChildInfos(path);
		for (FileItemInfo i : childMap.values()) {
			InverseFileItemInfo oldInfo = metadata.getFileItemInfo(
					i.getVersionableHandle(), component, connection);
			if (oldInfo != null && oldInfo.getLocalName() != null) {
				InverseFileItemInfo newInfo = oldInfo
						.withLocalParent(newParent);
				metadata.setFileItemInfo(newInfo.getVersionableHandle(),
						component, connection, newInfo, monitor);
			}
		}
	}

	/**
	 * Writes info at a local path and the matching inverse info for the enclosing share's
	 * component, returning the path-keyed info that was there before, or null. Steps: lock the
	 * share's component, pick the local parent, replace the path-keyed entry, demote or drop a
	 * different item that occupied the path, update the remote parent's children, merge property
	 * sets by updateType, then store the new inverse info. Uses six work units.
	 */
	protected FileItemInfo setItemInfo(IRelativeLocation shareablePath,
			FileItemInfo info, ICopyFileArea.PropertyUpdate updateType,
			MetadataProperties updateProperties, IProgressMonitor monitor)
			throws FileSystemException {
		Assert.isNotNull(info);
		assertReadLocked();
		AbstractLock rule = null;
		SubMonitor progress = SubMonitor.convert(monitor, 6);
		try {
			// Locks the component of the share that encloses the path; a path outside every share
			// is an internal error.
			RuleDescriptorPair pair = beginBatching(shareablePath,
					progress.newChild(1));
			ISharingDescriptor desc = pair.desc;
			if (desc == null) {
				throw new FileSystemException(NLS.bind("Internal error: The path {0} is not within a share", shareablePath.toString()));
			}
			rule = pair.rule;
			InverseFileItemInfo oldInfo = metadata
					.getFileItemInfo(info.getVersionableHandle(),
							desc.getComponent(), desc.getConnectionHandle());
			IFolderHandle parent;
			// A share root takes its local parent from info itself, because there is no enclosing
			// share folder above it.
			if (info.getVersionableHandle()
					.sameItemId(desc.getRootVersionable())) {
				parent = info.getParent();
				if (oldInfo != null
						&& !oldInfo.getVersionableHandle().sameItemId(
								info.getVersionableHandle())) {
					throw new FileSystemException(
							"Internal error: Share root must be at root of share"); //$NON-NLS-1$
				}
			} else {
				// Any other item takes its local parent from the item stored at the parent path,
				// which must exist.
				FileItemInfo parentInfo = metadata.getFileItemInfo(shareablePath
						.getParent());
				if (parentInfo == null) {
					throw new FileSystemException(NLS.bind("Internal error: Parent info missing for path {0}", shareablePath.toString())); //$NON-NLS-1$
				}
				parent = (IFolderHandle) parentInfo.getVersionableHandle();
				// If the item already has a local parent that differs, it is loaded at another
				// place in this component; the error names that other local path.
				if (oldInfo != null
						&& oldInfo.getLocalParent() != null
						&& (parent == null || !parent.sameItemId(oldInfo
								.getLocalParent()))) {
					throw new FileSystemException(NLS.bind(Messages.CopyFileAreaStore_3, shareablePath.toString(), getLocalPathInternal(oldInfo, desc.getComponent(), desc.getConnectionHandle())));
				}
			}
			String name = shareablePath.getName();
			FileItemInfo existing;
			// On a case-insensitive store the old entry is removed with a separate call before the
			// new info is written; existing holds what that first call returned.
			if (isCaseSensitive()) {
				existing = metadata.setFileItemInfo(shareablePath, info);
			} else {
				existing = metadata.setFileItemInfo(shareablePath, null);
				metadata.setFileItemInfo(shareablePath, info);
			}
			// A different item used to occupy this path. The share root itself may not be replaced
			// this way; any other displaced item is detached from the local tree below.
			if (existing != null
					&& !info.getVersionableHandle().sameItemId(
							existing.getVersionableHandle())) {
				if (existing.getVersionableHandle().sameItemId(
						desc.getRootVersionable())) {
					throw new FileSystemException(
							"Internal error: Cannot change share root item id this way"); //$NON-NLS-1$
				}
				// If the displaced item was a folder, its path-keyed children get the new item as
				// local parent; this casts the new handle to IFolderHandle.
				if (existing.getVersionableHandle() instanceof IFolderHandle) {
					updateLocalParent(shareablePath,
							(IFolderHandle) info.getVersionableHandle(),
							desc.getComponent(), desc.getConnectionHandle(),
							progress.newChild(1));
				}
				// A displaced item that is known remotely, because it has a state id, keeps its
				// inverse info but becomes remote-only: local parent and name cleared,
				// content-changed false, check stamp -1, executable and directory-link flags reset
				// to their original values. A purely local item has nothing remote to keep, so its
				// inverse info is removed.
				if (existing.getVersionableHandle().hasStateId()) {
					InverseFileItemInfo existingInverse = metadata
							.getFileItemInfo(existing.getVersionableHandle(),
									desc.getComponent(),
									desc.getConnectionHandle());
					existingInverse = new InverseFileItemInfo(
							existingInverse.getVersionableHandle(), false,
									-1L,
									existingInverse.getParent(),
									existingInverse.getName(),
									existingInverse.isLoadedWithAnotherName(),
									existingInverse.getRemoteChildren(), null,
									null, existingInverse.getHash(),
									existingInverse.getContentLength(),
									existingInverse.getOriginalLineDelimiter(),
									existingInverse.getLineDelimiter(),
									existingInverse.getOriginalContentType(),
									existingInverse.getContentType(),
									existingInverse
											.getStoredPredecessorHintHash(),
									existingInverse.getStoredSize(),
									existingInverse.getStoredEncoding(),
									existingInverse.getStoredHash(),
									existingInverse.getStoredNumLineDelimiters(),
									existingInverse.isOriginalExecutable(),
									existingInverse.isOriginalExecutable(),
									existingInverse.isOriginalDirectoryLink(),
									existingInverse.isOriginalDirectoryLink(),
									existingInverse.getOriginalProperties(),
									existingInverse.getRemovedProperties(),
									existingInverse.getChangedProperties(),
									existingInverse.getExternalLinks(),
									existingInverse.getOriginalExternalLinks());
					metadata.setFileItemInfo(existing.getVersionableHandle(),
							desc.getComponent(), desc.getConnectionHandle(),
							existingInverse, progress.newChild(1));
				} else {
					metadata.setFileItemInfo(existing.getVersionableHandle(),
							desc.getComponent(), desc.getConnectionHandle(),
							null, progress.newChild(1));
				}
			}
			// Done after the path-keyed write so that the remote parent's children reflect the new
			// remote parent and name.
			updateParentInfoForChange(info, oldInfo, desc.getComponent(),
					desc.getConnectionHandle(), progress.newChild(1));
			Map children;
			// Only folders keep their known remote children; files and items seen for the first
			// time start with an empty map.
			if (info.isFolder()) {
				if (oldInfo != null) {
					children = oldInfo.getRemoteChildren();
				} else {
					children = Collections.EMPTY_MAP;
				}
			} else {
				children = Collections.EMPTY_MAP;
			}
			Map<String, String> originalProperties = Collections.<String, String>emptyMap();
			Map<String, String> changedProperties = Collections.<String, String>emptyMap();
			Set<String> removedProperties = Collections.<String>emptySet();
			// PRESERVE keeps all three property sets from the old inverse info; CANCEL_CHANGES
			// keeps only the originals, which drops pending changes and removals; REPLACE takes
			// all three from updateProperties; REPLACE_ORIGINAL takes the new originals and
			// rebases any pending changes onto them; REPLACE_DELTA derives changes and removals by
			// comparing updateProperties' current properties with the old originals. When there is
			// no old info, every set starts empty.
			switch (updateType) {
			case PRESERVE:
				if (oldInfo != null) {
					originalProperties = oldInfo.getOriginalProperties();
					changedProperties = oldInfo.getChangedProperties();
					removedProperties = oldInfo.getRemovedProperties();
				}
				break;
			case CANCEL_CHANGES:
				if (oldInfo != null)
					originalProperties = oldInfo.getOriginalProperties();
				break;
			case REPLACE:
				originalProperties = updateProperties.getOriginalProperties();
				changedProperties = updateProperties.getChangedProperties();
				removedProperties = updateProperties.getRemovedProperties();
				break;
			case REPLACE_ORIGINAL:
				originalProperties = updateProperties.getOriginalProperties();
				// If the file has pending changes then we need to migrate the local changes
				// by replacing original with both original and local.  If the file does not
				// have pending changes then we need only replace the original with the new 
				// original.
				if (oldInfo != null && (!oldInfo.getChangedProperties().isEmpty()
						|| !oldInfo.getRemovedProperties().isEmpty())) {
					MetadataProperties oldProperties = new MetadataProperties(oldInfo.getOriginalProperties(), 
							oldInfo.getChangedProperties(), oldInfo.getRemovedProperties());
					MetadataProperties properties = new MetadataProperties(updateProperties.getOriginalProperties(), oldProperties);
					changedProperties = properties.getChangedProperties();
					removedProperties = properties.getRemovedProperties();
				} 
				break;
			case REPLACE_DELTA:
				if (oldInfo != null)
					originalProperties = oldInfo.getOriginalProperties();
				MetadataProperties properties = new MetadataProperties(originalProperties, updateProperties.getCurrentProperties());
				changedProperties = properties.getChangedProperties();
				removedProperties = properties.getRemovedProperties();
				break;
			}	
			// Remote fields come from info; the local parent is the one chosen above and the local
			// name is the last segment of shareablePath.
			InverseFileItemInfo newInfo = new InverseFileItemInfo(
					info.getVersionableHandle(), info
							.isContentChanged(), info
							.getLastContentChangeCheckStamp(),
					info.getParent(), info.getName(), info
							.isLoadedWithAnotherName(), children, parent, name,
					info.getHash(), info.getContentLength(), info
							.getOriginalLineDelimiter(), info
							.getLineDelimiter(), info
							.getOriginalContentType(), info.getContentType(),
					info.getStoredPredecessorHintHash(), info
							.getStoredSize(), info.getStoredEncoding(),
					info.getStoredHash(), info
							.getStoredNumLineDelimiters(), info
							.isExecutable(), info.isOriginalExecutable(),
					info.isDirectoryLink(), info
							.isOriginalDirectoryLink(),originalProperties,removedProperties,changedProperties, info
									.getExternalLinks(), info
									.getOriginalExternalLinks()			);
			metadata.setFileItemInfo(info.getVersionableHandle(), desc
					.getComponent(), desc.getConnectionHandle(), newInfo,
					progress.newChild(1));

			// The finally block releases the component lock even when one of the internal-error
			// checks threw.
			return existing;
		} finally {
			if (rule != null) {
				endBatching(rule, progress.newChild(1));
			}
			progress.done();
		}
	}

	/**
	 * Updates an item by identity rather than by path. It locks the component, updates the remote
	 * parent's children, rewrites the path-keyed entry at the item's current local path if it
	 * resolves, and keeps the old local name and local parent. Returns the previous inverse info,
	 * or null. Progress is 1 + 1 + 1 + 96 + 1 units.
	 */
	protected FileItemInfo setItemInfo(IVersionableHandle item,
			IComponentHandle component, IContextHandle connection,
			FileItemInfo info, ICopyFileArea.PropertyUpdate updateType, MetadataProperties updateProperties, IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		AbstractLock rule = null;
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			rule = beginBatching(new ComponentLock(getRoot(), connection, component), progress.newChild(1));
			InverseFileItemInfo oldInfo = metadata.getFileItemInfo(item, component, connection);
			updateParentInfoForChange(info, oldInfo, component, connection, progress.newChild(1));
			Map children;
			IRelativeLocation localPath;
			if (info.isFolder() && oldInfo != null) {
				children = oldInfo.getRemoteChildren();
			} else {
				children = Collections.EMPTY_MAP;
			}
			// With no previous inverse info the local path resolves to null, so an item that is
			// not yet loaded gets no path-keyed entry here.
			localPath = getLocalPathInternal(oldInfo, component, connection);
			if (localPath != null) {
				metadata.setFileItemInfo(localPath, info);
			}
			String localName;
			IFolderHandle localParent;
			// The local position cannot be derived from info itself, so it comes from the old
			// inverse info; a new item has none.
			if (oldInfo != null) {
				localName = oldInfo.getLocalName();
				localParent = oldInfo.getLocalParent();
			} else {
				localName = null;
				localParent = null;
			}
			
			Map<String, String> originalProperties = Collections.<String, String>emptyMap();
			Map<String, String> changedProperties = Collections.<String, String>emptyMap();
			Set<String> removedProperties = Collections.<String>emptySet();
			switch (updateType) {
			case PRESERVE:
				if (oldInfo != null) {
					originalProperties = oldInfo.getOriginalProperties();
					changedProperties = oldInfo.getChangedProperties();
					removedProperties = oldInfo.getRemovedProperties();
				}
				break;
			case CANCEL_CHANGES:
				if (oldInfo != null)
					originalProperties = oldInfo.getOriginalProperties();
				break;
			case REPLACE:
				originalProperties = updateProperties.getOriginalProperties();
				changedProperties = updateProperties.getChangedProperties();
				removedProperties = updateProperties.getRemovedProperties();
				break;
			case REPLACE_ORIGINAL:
				originalProperties = updateProperties.getOriginalProperties();
				// If the file has pending changes then we need to migrate the local changes
				// by replacing original with both original and local.  If the file does not
				// have pending changes then we need only replace the original with the new 
				// original.
				if (oldInfo != null && (!oldInfo.getChangedProperties().isEmpty()
						|| !oldInfo.getRemovedProperties().isEmpty())) {
					MetadataProperties oldProperties = new MetadataProperties(oldInfo.getOriginalProperties(), 
							oldInfo.getChangedProperties(), oldInfo.getRemovedProperties());
					MetadataProperties properties = new MetadataProperties(updateProperties.getOriginalProperties(), oldProperties);
					changedProperties = properties.getChangedProperties();
					removedProperties = properties.getRemovedProperties();
				} 
				break;
			case REPLACE_DELTA:
				if (oldInfo != null)
					originalProperties = oldInfo.getOriginalProperties();
				MetadataProperties properties = new MetadataProperties(originalProperties, updateProperties.getCurrentProperties());
				changedProperties = properties.getChangedProperties();
				removedProperties = properties.getRemovedProperties();
				break;
			}	
			InverseFileItemInfo newInfo = new InverseFileItemInfo(
					info.getVersionableHandle(), info
							.isContentChanged(), info
							.getLastContentChangeCheckStamp(), info
							.getParent(), info.getName(), info
							.isLoadedWithAnotherName(), children, localParent,
					localName, info.getHash(), info.getContentLength(), info
							.getOriginalLineDelimiter(), info
							.getLineDelimiter(), info
							.getOriginalContentType(), info.getContentType(),
					info.getStoredPredecessorHintHash(), info
							.getStoredSize(), info.getStoredEncoding(),
					info.getStoredHash(), info
							.getStoredNumLineDelimiters(), info
							.isExecutable(), info.isOriginalExecutable(),
					info.isDirectoryLink(), info
							.isOriginalDirectoryLink(),originalProperties,removedProperties,changedProperties, info
									.getExternalLinks(), info
									.getOriginalExternalLinks()	);
			metadata.setFileItemInfo(item, component, connection, newInfo,
					progress.newChild(1));

			// The existing info is returned to the caller
			progress.worked(96);
			return oldInfo;
		} finally {
			if (rule != null) {
				endBatching(rule, progress.newChild(1));
			}
			progress.done();
		}
	}

	/**
	 * Reads the path-keyed children under shareablePath without taking any batching lock; only the
	 * read lock is asserted.
	 */
	public Map<StringWrapper, FileItemInfo> getChildInfos(
			IRelativeLocation shareablePath, IProgressMonitor monitor)
			throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		Map<StringWrapper, FileItemInfo> result = metadata
				.getChildInfos(shareablePath);
		progress.done();
		return result;
	}

	/**
	 * Walks from item up through its remote parents and returns the first item id found in
	 * potentialAncestors, or null once a share root is reached. Example: potentialAncestors {F}
	 * and item x whose remote parent is F gives F. The empty set and item itself being in the set
	 * are answered before any lock is taken. An item that has no inverse info, has no state id, or
	 * is itself a share root gives null.
	 */
	public UUID getRemoteAncestor(Set<UUID> potentialAncestors,
			IVersionableHandle item, IComponentHandle component,
			IContextHandle connection, IProgressMonitor monitor)
			throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		AbstractLock rule = null;
		try {
			if (potentialAncestors.isEmpty()) {
				return null;
			}
			if (potentialAncestors.contains(item.getItemId())) {
				return item.getItemId();
			}
			rule = beginBatching(new ComponentLock(getRoot(), connection, component), progress.newChild(1));
			InverseFileItemInfo info = metadata
					.getFileItemInfo(item, component, connection);
			if (info == null) {
				return null;
			}
			if (!info.getVersionableHandle().hasStateId()) {
				return null;
			}
			IRelativeLocation rootPath = metadata.getPathForShareRoot(
					info.getVersionableHandle(), component, connection);
			if (rootPath != null) {
				return null; // share root reached
			}
			return getRemoteAncestorInternal_rec(potentialAncestors, info
					.getParent(), component, connection);
		} finally {
			if (rule != null) {
				endBatching(rule, progress.newChild(1));
			}
			progress.done();
		}
	}

	/**
	 * Unlocked variant for callers that already hold the component lock. Unlike the public method
	 * it does not require a state id, and an item without a remote name ends the walk with null.
	 */
	private UUID getRemoteAncestorInternal(Set<UUID> potentialAncestors,
			IVersionableHandle item, IComponentHandle component,
			IContextHandle connection) throws FileSystemException {
		if (potentialAncestors.isEmpty()) {
			return null;
		}
		if (potentialAncestors.contains(item.getItemId())) {
			return item.getItemId();
		}
		InverseFileItemInfo info = metadata
				.getFileItemInfo(item, component, connection);
		if (info == null) {
			return null;
		}
		IRelativeLocation rootPath = metadata.getPathForShareRoot(info.getVersionableHandle(), component, connection);
		if (rootPath != null) {
			return null; // share root reached
		}
		if (info.getName() == null) {
			return null;
		}
		return getRemoteAncestorInternal_rec(potentialAncestors,
				info.getParent(), component, connection);
	}

	/*
	 * Walks up the remote parents until one of the potential ancestors or a
	 * share root is reached.
	 */
	private UUID getRemoteAncestorInternal_rec(Set<UUID> potentialAncestors,
			IVersionableHandle item, IComponentHandle component,
			IContextHandle connection) throws FileSystemException {
		// The set is checked before the share-root check, so a share root that is in
		// potentialAncestors is still returned. A missing inverse info or a missing remote name
		// above the start item means the metadata is inconsistent, so those cases throw
		// IllegalStateException.
		for (;;) {
			if (potentialAncestors.contains(item.getItemId())) {
				return item.getItemId();
			}
			IRelativeLocation rootPath = metadata.getPathForShareRoot(item, component, connection);
			if (rootPath != null) {
				return null; // share root reached
			}
			FileItemInfo info = metadata.getFileItemInfo(item, component, connection);
			if (info == null) {
				throw new IllegalStateException(NLS.bind(Messages.CopyFileAreaStore_6, item));
			}
			if (info.getName() == null) {
				throw new IllegalStateException(NLS.bind(Messages.CopyFileAreaStore_7, info.getVersionableHandle()));
			}
			item = info.getParent();
		}
	}

	/**
	 * Returns the item's path in the remote tree, or null when the path has no info or the item
	 * has no state id. For a share root whose remote name differs from the last local segment, the
	 * remote name replaces that segment: share root at local "w/src" with remote name "source"
	 * gives "w/source". Any other item gets its remote parent's remote path plus its own remote
	 * name.
	 */
	public IRelativeLocation getRemotePathFor(IRelativeLocation shareablePath,
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		AbstractLock rule = null;
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			RuleDescriptorPair pair = beginBatching(shareablePath,
					progress.newChild(1));
			ISharingDescriptor desc = pair.desc;
			rule = pair.rule;

			FileItemInfo info = metadata.getFileItemInfo(shareablePath);
			if (info == null) {
				return null;
			}
			if (!info.getVersionableHandle().hasStateId()) {
				return null;
			}
			IRelativeLocation rootPath = metadata.getPathForShareRoot(info
					.getVersionableHandle(), desc.getComponent(), desc
					.getConnectionHandle());
			if (rootPath != null) {
				if (info.getName() != null
						&& !info.getName().equals(rootPath.getName())) {
					return rootPath.getParent().append(info.getName());
				}
				return rootPath;
			}
			return getRemotePathInternal(info.getParent(), desc.getComponent(),
					desc.getConnectionHandle()).append(info.getName());
		} finally {
			if (rule != null) {
				endBatching(rule, progress.newChild(1));
			}
			progress.done();
		}
	}

	/**
	 * Same rules as the path-based variant, but the item is found through its inverse info in the
	 * given component.
	 */
	public IRelativeLocation getRemotePathFor(IVersionableHandle item,
			IComponentHandle component, IContextHandle connection,
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		AbstractLock rule = null;
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			rule = beginBatching(new ComponentLock(getRoot(), connection, component), progress.newChild(1));
			InverseFileItemInfo info = metadata
					.getFileItemInfo(item, component, connection);
			if (info == null) {
				return null;
			}
			if (!info.getVersionableHandle().hasStateId()) {
				return null;
			}
			IRelativeLocation rootPath = metadata.getPathForShareRoot(info
					.getVersionableHandle(), component, connection);
			if (rootPath != null) {
				if (info.getName() != null
						&& !info.getName().equals(rootPath.getName())) {
					return rootPath.getParent().append(info.getName());
				}
				return rootPath;
			}
			return getRemotePathInternal(info.getParent(), component, connection).append(info.getName());
		} finally {
			if (rule != null) {
				endBatching(rule, progress.newChild(1));
			}
			progress.done();
		}
	}

	/**
	 * Resolves the remote path of a remote parent: null if it has no inverse info or no state id,
	 * the share-root rule when it is a share root, otherwise the upward walk.
	 */
	private IRelativeLocation getRemotePathInternal(IVersionableHandle item,
			IComponentHandle component, IContextHandle connection)
			throws FileSystemException {
		FileItemInfo info = metadata.getFileItemInfo(item, component,
				connection);
		if (info == null || !info.getVersionableHandle().hasStateId()) {
			return null;
		}
		IRelativeLocation rootPath = metadata.getPathForShareRoot(item, component,
				connection);
		if (rootPath != null) {
			if (info.getName() != null
					&& !info.getName().equals(rootPath.getName())) {
				return rootPath.getParent().append(info.getName());
			}
			return rootPath;
		}
		return getRemotePathInternal_rec(info, component, connection);
	}

	/*
	 * Collects the remote names up to the share root and builds the path from
	 * them.
	 */
	private IRelativeLocation getRemotePathInternal_rec(FileItemInfo info,
			IComponentHandle component, IContextHandle connection)
			throws FileSystemException {
		// Segments are collected from the leaf upward; the list is created only once a first
		// non-root name is seen.
		List<String> segments = null;
		int pathlen = 0;
		for (;;) {
			IRelativeLocation rootPath = metadata.getPathForShareRoot(info
					.getVersionableHandle(), component, connection);
			// At the share root its remote name is used if it differs from the local root's last
			// segment, otherwise that segment; the root path's own parent segments are not part of
			// the result. Example: c under b under a root at local "w/r" named "r" gives segments
			// [c, b, r] and the result "r/b/c"; with remote name "q" the result is "q/b/c".
			if (rootPath != null) {
				String[] remotePath;
				int max;
				if (info.getName() != null
						&& !info.getName().equals(rootPath.getName())) {
					if (segments == null) {
						return new RelativeLocation(info.getName());
					}
					rootPath = rootPath.getParent();
					String name = info.getName();
					segments.add(name);
				} else if (segments == null) {
					return new RelativeLocation(rootPath.getName());
				} else {
					segments.add(rootPath.getName());
				}

				max = segments.size() - 1;
				if (max == 0) {
					return new RelativeLocation(segments.get(0));
				}

				remotePath = new String[segments.size()];
				int j = 0;
				// Reverses the leaf-first segment list so the array starts at the share root.
				for (int i = max; i >= 0; i--) {
					remotePath[j] = segments.get(i);
					++j;
				}
				return new RelativeLocation(remotePath);
			}
			String name = info.getName();
			// Every item below the share root must have a remote name; a missing one means the
			// remote chain is broken.
			if (name == null) {
				throw new IllegalStateException(NLS.bind(Messages.CopyFileAreaStore_8, info.getVersionableHandle()));
			}
			if (segments == null) {
				segments = new ArrayList<String>();
			}
			segments.add(name);
			info = metadata.getFileItemInfo(info.getParent(), component,
					connection);
		}
	}

	/**
	 * Resolves many items under one component lock; the result has the same order and size as
	 * items, with null for items that have no local path.
	 */
	public List<IRelativeLocation> getLocalPathFor(
			List<IVersionableHandle> items, IComponentHandle component,
			IContextHandle connection, IProgressMonitor monitor)
			throws FileSystemException {
		assertReadLocked();
		AbstractLock rule = null;
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			rule = beginBatching(new ComponentLock(getRoot(), connection, component), progress.newChild(1));
			List<IRelativeLocation> result = new ArrayList<IRelativeLocation>(
					items.size());
			SubMonitor subProgress = progress.newChild(98);
			subProgress.setWorkRemaining(items.size());
			for (IVersionableHandle item : items) {
				result.add(getLocalPathInternal(item, component, connection));
				subProgress.worked(1);
			}
			subProgress.done();
			return result;
		} finally {
			if (rule != null) {
				endBatching(rule, progress.newChild(1));
			}
			progress.done();
		}
	}

	/**
	 * Single-item form under its own component lock.
	 */
	public IRelativeLocation getLocalPathFor(IVersionableHandle item,
			IComponentHandle component, IContextHandle connection,
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		AbstractLock rule = null;
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			rule = beginBatching(new ComponentLock(getRoot(), connection, component), progress.newChild(1));
			return getLocalPathInternal(item, component, connection);
		} finally {
			if (rule != null) {
				endBatching(rule, progress.newChild(1));
			}
			progress.done();
		}
	}

	/**
	 * Looks up the item's inverse info in the component and resolves it.
	 */
	private IRelativeLocation getLocalPathInternal(IVersionableHandle item,
			IComponentHandle component, IContextHandle connection)
			throws FileSystemException {
		InverseFileItemInfo info = metadata.getFileItemInfo(item, component, connection);
		return getLocalPathInternal(info, component, connection);
	}

	/**
	 * Null info gives null; a share root resolves to its share path; an item without a local name,
	 * such as a remote-only entry, gives null; anything else walks its local parents.
	 */
	private IRelativeLocation getLocalPathInternal(InverseFileItemInfo info,
			IComponentHandle component, IContextHandle connection)
			throws FileSystemException {
		if (info == null) {
			return null;
		}
		IRelativeLocation rootPath = metadata.getPathForShareRoot(
				info.getVersionableHandle(), component, connection);
		if (rootPath != null) {
			return rootPath;
		}
		if (info.getLocalName() == null) {
			return null;
		}
		return getLocalPathInternal_rec(info, component, connection);
	}

	/*
	 * Collects the local names up to the share root and appends them to the
	 * share root path.
	 */
	private IRelativeLocation getLocalPathInternal_rec(
			InverseFileItemInfo info, IComponentHandle component,
			IContextHandle connection) throws FileSystemException {
		// Walks local parents up to a share root. Example: c with local parent b, whose local
		// parent is a share root at "w/r", gives segments [c, b] and the path "w/r/b/c".
		List<String> segments = new ArrayList<String>();
		for (;;) {
			segments.add(info.getLocalName());
			InverseFileItemInfo parentInfo = metadata
					.getFileItemInfo(info.getLocalParent(), component,
							connection);
			// A missing parent entry means the local chain is broken; the metadata is flagged
			// corrupt and the exception carries the partial path resolved so far, built on the
			// empty location.
			if (parentInfo == null) {
				IRelativeLocation knownLocalPath = appendChildToParentSegmentsToPath(RelativeLocation.EMPTY_LOCATION, segments);
				String message;
				if (info.getLocalParent() == null) {
					message = "The parent of item {0} is missing. Local segments resolved before missing item encountered: {1}."; //$NON-NLS-1$
				} else {
					message = "The parent info for item {0} is missing. Local segments resolved before missing item encountered: {1}."; //$NON-NLS-1$
				}
				IllegalStateException e = new IllegalStateException(NLS.bind(message, new Object[] {getPrintableDescription(info.getName(), info.getVersionableHandle(), component, connection), knownLocalPath}));
				e.fillInStackTrace();
				metadata.setCorrupt(true, e.getMessage(), e);
				throw e;
			}
			IRelativeLocation rootPath = metadata.getPathForShareRoot(parentInfo
					.getVersionableHandle(), component, connection);
			if (rootPath != null) {
				return appendChildToParentSegmentsToPath(rootPath, segments);
			}

			// a parent without a local name means the local path does not resolve
			if (parentInfo.getLocalName() == null) {
				IRelativeLocation knownLocalPath = appendChildToParentSegmentsToPath(RelativeLocation.EMPTY_LOCATION, segments);
				IllegalStateException e = new IllegalStateException(NLS.bind("Local Path for {0} does not resolve. Local segments resolved before missing item encountered: {1}.", new Object[] {getPrintableDescription(parentInfo.getName(), parentInfo.getVersionableHandle(), component, connection), knownLocalPath}));
				e.fillInStackTrace();
				metadata.setCorrupt(true, e.getMessage(), e);
				throw e;
			}
			info = parentInfo;
		}
	}
	
	/**
	 * Builds a readable description of an item for error messages: its item type name, its name in
	 * quotes if known, then item id, state id (only when present), context id and component id.
	 */
	private String getPrintableDescription(String name, IVersionableHandle versionableHandle, IComponentHandle component, IContextHandle context){
		StringBuffer buffer = new StringBuffer();
		buffer.append(versionableHandle.getItemType().getName());
		if (name != null){
			buffer.append(" named '"); //$NON-NLS-1$
			buffer.append(name);
			buffer.append("'"); //$NON-NLS-1$
		}
		buffer.append(" with item id: "); //$NON-NLS-1$
		buffer.append(versionableHandle.getItemId().getUuidValue());
		if (versionableHandle.getStateId() != null ){
			buffer.append(" state id: "); //$NON-NLS-1$
			buffer.append(versionableHandle.getStateId().getUuidValue());
		}
		buffer.append(" context id: "); //$NON-NLS-1$
		buffer.append(context.getItemId().getUuidValue());
		buffer.append(" component id: "); //$NON-NLS-1$
		buffer.append(component.getItemId().getUuidValue());
		return buffer.toString();
	}
	
	/**
	 * Segments are stored leaf-first, so they are appended in reverse. Example: rootPath "w/r" and
	 * segments [c, b] give "w/r/b/c".
	 */
	private IRelativeLocation appendChildToParentSegmentsToPath(IRelativeLocation rootPath, List<String> segments){
		for (int i = segments.size() - 1; i >= 0; --i) {
			rootPath = rootPath.append(segments.get(i));
		}
		return rootPath;
	}

	/**
	 * Reads inverse info without taking a batching lock. When mustBePresent is set, a missing
	 * entry flags the metadata corrupt and throws IllegalStateException, and a store error is
	 * wrapped in IllegalStateException; otherwise a store error is logged and null returned.
	 */
	public InverseFileItemInfo getItemInfo(IVersionableHandle handle,
			IComponentHandle component, IContextHandle connection,
			boolean mustBePresent) {
		assertReadLocked();
		try {
			InverseFileItemInfo info = metadata
					.getFileItemInfo(handle, component, connection);
			if (mustBePresent && info == null) {
				IllegalStateException e = new IllegalStateException(
						NLS.bind(
								Messages.CopyFileAreaStore_1,
								handle.getItemId().toString())); 
				metadata.setCorrupt(true, e.toString(), e);
				throw e;
			}
			return info;
		} catch (FileSystemException e) {
			if (mustBePresent) {
				throw new IllegalStateException(e);
			}
			LoggingHelper.log("com.ibm.team.filesystem.client", e);
		}
		return null;
	}

	/**
	 * Returns the inverse info of the remote child named name in the given folder, but only while
	 * that child has no local name, that is, while it is remote-only. Returns null if the folder
	 * has no info or no such child. A child entry without its own inverse info flags the metadata
	 * corrupt and throws; store errors, including errors while releasing the lock, are only
	 * logged.
	 */
	public FileItemInfo getDeletedItem(IFolderHandle handle, String name,
			IComponentHandle component, IContextHandle connection,
			IProgressMonitor monitor) {
		assertReadLocked();
		AbstractLock rule = null;
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			rule = beginBatching(new ComponentLock(getRoot(), connection, component), progress.newChild(1));
			InverseFileItemInfo info = metadata
					.getFileItemInfo(handle, component, connection);
			if (info == null) {
				return null;
			}
			IVersionableHandle h = info
					.getRemoteChildren().get(name);
			if (h == null) {
				return null;
			}
			info = metadata.getFileItemInfo(h, component,
					connection);
			if (info == null) {
				IllegalStateException e = new IllegalStateException(NLS.bind("The state recorded for item named ''{0}'' is inconsistent", name));
				e.fillInStackTrace();
				metadata.setCorrupt(true, e.getMessage(), e);
				throw e;
			}

			/*
			 * if this entry in the inverse metadata still has a local name,
			 * then it is a REAL item and not an item that has been deleted.
			 */
			if (info.getLocalName() != null) {
				return null;
			}
			return info;
		} catch (FileSystemException e) {
			LoggingHelper.log("com.ibm.team.filesystem.client", e);

			return null;
		} finally {
			if (rule != null) {
				try {
					endBatching(rule, progress.newChild(1));
				} catch (FileSystemException e) {
					LoggingHelper.log("com.ibm.team.filesystem.client", e);
				}
			}
			progress.done();
		}
	}

	/*
	 * Acquires the locks of all components the item is loaded in, then checks
	 * that the set of locations did not change in the meantime; otherwise the
	 * locks are released and the attempt is repeated.
	 */
	public Collection<IRelativeLocation> getLocalItemPaths(
			IVersionableHandle handle, IProgressMonitor monitor)
			throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// The locations are read before any lock is held; the loop below checks them again once
		// all their components are locked.
		Collection<ISharingMetadata.IConnectionComponent> locations = metadata
				.getLocations(handle);
		AbstractLock rule;
		outer: for (;;) {
			// Each attempt starts with a fresh budget of 100 units, so a retry does not exhaust
			// the monitor.
			progress.setWorkRemaining(100);
			if (locations.isEmpty()) {
				// not loaded in any workspace known to this copy file area
				return Collections.emptyList();
			}
			// One ComponentLock per location, combined into one MultiLock so all components are
			// acquired together.
			AbstractLock[] rules = new AbstractLock[locations.size()];
			int idx = 0;
			for (ISharingMetadata.IConnectionComponent c : locations) {
				rules[idx++] = new ComponentLock(getRoot(), c.getConnection(), c.getComponent());
			}
			AbstractLock schedRule = MultiLock.combine(rules);
			rule = beginBatching(schedRule, progress.newChild(1));
			boolean success = false;
			try {
				Collection<ISharingMetadata.IConnectionComponent> newLocations = metadata
						.getLocations(handle);

				// A changed count means locations were added or removed while waiting; the loop
				// retries with the fresh set, and the finally below releases the lock taken in
				// this attempt.
				if (newLocations.size() != locations.size()) {
					locations = newLocations; // loop will start pessimistically
					// again
					continue outer;
				}

				HashSet<ISharingMetadata.IConnectionComponent> old = new HashSet<ISharingMetadata.IConnectionComponent>(
						locations);
				// Assigned before the membership check so a retry started from inside the loop
				// already uses the fresh set.
				locations = newLocations;
				for (ISharingMetadata.IConnectionComponent c : newLocations) {
					if (!old.contains(c)) {
						// loop will start pessimistically again
						continue outer;
					}
				}

				success = true;
				break;
			} finally {
				// Only a failed attempt releases here; on success the lock stays held until the
				// paths are computed and is released by the finally at the end.
				if (!success) {
					endBatching(rule, progress.newChild(1));
				}
			}
		}
		try {
			SubMonitor subProgress = progress.newChild(98);
			subProgress.setWorkRemaining(locations.size());
			List<IRelativeLocation> paths = new ArrayList<IRelativeLocation>(
					locations.size());
			for (ISharingMetadata.IConnectionComponent c : locations) {
				IRelativeLocation path = getLocalPathInternal(handle, c
						.getComponent(), c.getConnection());
				// Locations where the item has no resolvable local path are skipped, so the result
				// can be shorter than the number of locations.
				if (path != null) {
					paths.add(path);
				}
				subProgress.worked(1);
			}
			subProgress.done();
			return paths;
		} finally {
			endBatching(rule, progress.newChild(1));
			progress.done();
		}
	}

	/**
	 * Same optimistic scheme as the unfiltered variant, limited to locations whose connection
	 * matches. With no matching location nothing is locked and an empty list is returned.
	 */
	public Collection<IRelativeLocation> getLocalItemPaths(
			IVersionableHandle handle, IContextHandle connection,
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		Collection<ISharingMetadata.IConnectionComponent> locations = metadata
				.getLocations(handle);
		AbstractLock rule;
		outer: for (;;) {
			progress.setWorkRemaining(100);
			int numResults = 0;
			AbstractLock[] rules = new AbstractLock[locations.size()];
			for (ISharingMetadata.IConnectionComponent c : locations) {
				if (c.getConnection().sameItemId(connection)) {
					rules[numResults++] = new ComponentLock(getRoot(), c.getConnection(), c.getComponent());
				}
			}
			if (numResults == 0) {
				// not loaded in this workspace
				return Collections.emptyList();
			}
			AbstractLock schedRule = MultiLock.combine(rules);
			rule = beginBatching(schedRule, progress.newChild(1));
			boolean success = false;
			try {
				// Capacity numResults * 4 / 3 lets the set hold all entries without rehashing at
				// the default load factor.
				HashSet<ISharingMetadata.IConnectionComponent> old = new HashSet<ISharingMetadata.IConnectionComponent>(
						numResults * 4 / 3);
				for (ISharingMetadata.IConnectionComponent c : locations) {
					if (c.getConnection().sameItemId(connection)) {
						old.add(c);
					}
				}

				locations = metadata.getLocations(handle);
				numResults = 0;
				// A matching location that was not locked forces a retry; the count check after
				// the loop catches locations that disappeared. Example: locked {A, B}, then only
				// {A} remain, so the count 1 differs from 2 and the loop retries.
				for (ISharingMetadata.IConnectionComponent c : locations) {
					if (c.getConnection().sameItemId(connection)) {
						if (!old.contains(c)) {
							continue outer;
						}
						++numResults;
					}
				}
				if (numResults != old.size()) {
					// loop will start pessimistically again
					continue outer;
				}

				success = true;
			} finally {
				if (!success) {
					endBatching(rule, progress.newChild(1));
				}
			}
			// Reached only after a successful check; this lock is always released by the inner
			// finally, whether the paths are built or an error occurs.
			try {
				SubMonitor subProgress = progress.newChild(98);
				subProgress.setWorkRemaining(numResults);
				List<IRelativeLocation> paths = new ArrayList<IRelativeLocation>(
						numResults);
				for (ISharingMetadata.IConnectionComponent c : locations) {
					if (c.getConnection().sameItemId(connection)) {
						IRelativeLocation path = getLocalPathInternal(handle, c
								.getComponent(), c.getConnection());
						if (path != null) {
							paths.add(path);
						}
						subProgress.worked(1);
					}
				}
				subProgress.done();
				return paths;
			} finally {
				endBatching(rule, progress.newChild(1));
				progress.done();
			}
		}
	}

	/**
	 * Same optimistic scheme, limited to locations whose component matches; with none nothing is
	 * locked and an empty list is returned.
	 */
	public Collection<IRelativeLocation> getLocalItemPaths(
			IVersionableHandle handle, IComponentHandle component,
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		Collection<ISharingMetadata.IConnectionComponent> locations = metadata
				.getLocations(handle);
		AbstractLock rule;
		outer: for (;;) {
			progress.setWorkRemaining(100);
			int numResults = 0;
			AbstractLock[] rules = new AbstractLock[locations.size()];
			for (ISharingMetadata.IConnectionComponent c : locations) {
				if (c.getComponent().sameItemId(component)) {
					rules[numResults++] = new ComponentLock(getRoot(), c.getConnection(), c.getComponent());
				}
			}
			if (numResults == 0) {
				// not loaded from this component
				return Collections.emptyList();
			}
			AbstractLock schedRule = MultiLock.combine(rules);
			rule = beginBatching(schedRule, progress.newChild(1));
			boolean success = false;
			try {
				HashSet<ISharingMetadata.IConnectionComponent> old = new HashSet<ISharingMetadata.IConnectionComponent>(
						numResults * 4 / 3);
				for (ISharingMetadata.IConnectionComponent c : locations) {
					if (c.getComponent().sameItemId(component)) {
						old.add(c);
					}
				}

				locations = metadata.getLocations(handle);
				numResults = 0;
				// A new matching location, or a changed count of them, means the locked set is
				// stale, so the loop releases and retries.
				for (ISharingMetadata.IConnectionComponent c : locations) {
					if (c.getComponent().sameItemId(component)) {
						if (!old.contains(c)) {
							continue outer;
						}
						++numResults;
					}
				}
				if (numResults != old.size()) {
					// loop will start pessimistically again
					continue outer;
				}

				success = true;
			} finally {
				if (!success) {
					endBatching(rule, progress.newChild(1));
				}
			}
			try {
				SubMonitor subProgress = progress.newChild(98);
				subProgress.setWorkRemaining(numResults);
				List<IRelativeLocation> paths = new ArrayList<IRelativeLocation>(
						numResults);
				for (ISharingMetadata.IConnectionComponent c : locations) {
					if (c.getComponent().sameItemId(component)) {
						IRelativeLocation path = getLocalPathInternal(handle, c
								.getComponent(), c.getConnection());
						if (path != null) {
							paths.add(path);
						}
						subProgress.worked(1);
					}
				}
				subProgress.done();
				return paths;
			} finally {
				endBatching(rule, progress.newChild(1));
				progress.done();
			}
		}
	}

	/**
	 * Reads path-keyed info without a batching lock; store errors are logged and give null.
	 */
	public FileItemInfo getItemInfo(IRelativeLocation path) {
		assertReadLocked();
		try {
			return metadata.getFileItemInfo(path);
		} catch (FileSystemException e) {
			LoggingHelper.log("com.ibm.team.filesystem.client", e);
			return null;
		}
	}

	/**
	 * Moves the share rooted at sourcePath, and every share nested below it, to destinationPath.
	 * The conflict check, the descriptor lookup and the choice of component lock run inside the
	 * lock participant while sharingInfoLock is held. waiting() releases that hold whenever the
	 * batching lock calls it, and the finally unlocks the hold taken by the last locking() call.
	 * Then the root's inverse local name and the path-keyed entries move, and each descriptor is
	 * re-registered at its new path with events queued.
	 */
	public void moveSharingInfo(final IRelativeLocation sourcePath,
			final IRelativeLocation destinationPath, IProgressMonitor monitor)
			throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		final ISharingDescriptor[] oldInfo = new ISharingDescriptor[1];
		final FileSystemException[] exception = new FileSystemException[1];
		AbstractLock rule = null;
		try {
			rule = beginBatchingWithLock(null, new ILockParticipant() {
				// locking() cannot throw a checked exception, so a FileSystemException is parked
				// in the exception array and rethrown after the lock is acquired; an
				// IllegalArgumentException propagates directly.
				public AbstractLock locking(AbstractLock rule) {
					sharingInfoLock.lock();
					try {
						IRelativeLocation conflicting = metadata
								.findConflictingShare(destinationPath);
						// A conflict with another share at the destination is refused. Only a
						// conflict with the source share itself, compared in canonical form with
						// this store's case sensitivity, is tolerated, and never when source and
						// destination are equal.
						if (conflicting != null
								&& (sourcePath.equals(destinationPath) || !conflicting
										.getCanonicalForm(isCaseSensitive(),
												true)
										.equals(
												sourcePath
														.getCanonicalForm(
																isCaseSensitive(),
																true)))) {
							throw new IllegalArgumentException(
									"Cannot move share from " + sourcePath + " to " + destinationPath + " because destination conflicts with existing share " + conflicting); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
						oldInfo[0] = metadata.getSharingDescriptor(sourcePath);
						if (oldInfo[0] == null) {
							throw new FileSystemException(NLS.bind(Messages.CopyFileAreaStore_11, sourcePath));
						}
						AbstractLock lock = new ComponentLock(getRoot(), oldInfo[0].getConnectionHandle(), oldInfo[0].getComponent());
						return lock;
					} catch (FileSystemException e) {
						exception[0] = e;
						return null;
					}
				}

				public void waiting() {
					sharingInfoLock.unlock();
				}
			}, progress.newChild(1));

			if (exception[0] != null) {
				throw exception[0];
			}
			// The share root's inverse info gets the destination's last segment as local name, and
			// the path-keyed entries move with it; both are skipped when the root has no inverse
			// info.
			InverseFileItemInfo oldFiInfo = metadata
					.getFileItemInfo(oldInfo[0].getRootVersionable(), oldInfo[0]
							.getComponent(), oldInfo[0].getConnectionHandle());
			if (oldFiInfo != null) {
				metadata.setFileItemInfo(oldFiInfo.getVersionableHandle(),
						oldInfo[0].getComponent(), oldInfo[0]
								.getConnectionHandle(), oldFiInfo
								.withLocalName(destinationPath.getName()),
						progress.newChild(1));
				metadata.moveFileItemInfo(sourcePath, destinationPath);
			}
			progress.worked(50);

			// Holds one descriptor move: old path, new path and the descriptor to re-register.
			class Triple {
				IRelativeLocation source;
				IRelativeLocation destination;
				ISharingDescriptor descriptor;

				Triple(IRelativeLocation source,
						IRelativeLocation destination,
						ISharingDescriptor descriptor) {
					this.source = source;
					this.destination = destination;
					this.descriptor = descriptor;
				}
			}
			List<Triple> toProcess = new ArrayList<Triple>();
			toProcess.add(new Triple(sourcePath, destinationPath, oldInfo[0]));
			Map<IRelativeLocation, ISharingDescriptor> allDesc = metadata
					.getSharingDescriptors();
			// Nested shares are found by prefix and keep their relative position. Example: source
			// "a", nested share "a/x/y", destination "b" gives "b/x/y".
			for (IRelativeLocation loc : allDesc.keySet()) {
				if (sourcePath.equals(loc)) {
					continue;
				}
				if (sourcePath.isPrefixOf(loc)) {
					ISharingDescriptor desc = allDesc.get(loc);
					IRelativeLocation newPath = destinationPath.append(loc
							.removeFirstSegments(sourcePath.segmentCount()));
					toProcess.add(new Triple(loc, newPath, desc));
				}
			}
			// Each descriptor is cleared at its old path with an event of code 2 queued, then set
			// at its new path with an event of code 1 queued.
			for (Triple trip : toProcess) {
				metadata.setSharingDescriptor(trip.source, null, progress
						.newChild(24));
				CopyFileAreaManager.instance.batchingLock
						.addChange(new CopyFileAreaEvent(trip.descriptor
								.getRootVersionable(), this, trip.source,
								2));

				metadata.setSharingDescriptor(trip.destination,
						trip.descriptor, progress.newChild(24));
				CopyFileAreaManager.instance.batchingLock
						.addChange(new CopyFileAreaEvent(trip.descriptor
								.getRootVersionable(), this, trip.destination,
								1));
			}
		} finally {
			sharingInfoLock.unlock();
			if (rule != null) {
				endBatching(rule, progress.newChild(1));
			}
			progress.done();
		}
	}

	/**
	 * Installs info as the sharing descriptor at path. Inside the lock participant it takes
	 * sharingInfoLock, reads the old descriptor, and locks both the new and the old component when
	 * replacing one, or checks for conflicts and locks only the new component otherwise. Then it
	 * reconciles existing metadata, writes the descriptor, clears pending changes of an abandoned
	 * component, records the component as loaded and queues events.
	 */
	public void setSharingInfo(IRelativeLocation path, ISharingDescriptor info,
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		final IRelativeLocation sharePath = path;
		Assert.isNotNull(info);
		AbstractLock rule = null;
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		final ISharingDescriptor[] oldInfo = new ISharingDescriptor[1];
		final FileSystemException[] exception = new FileSystemException[1];
		try {
			rule = beginBatchingWithLock(null, new ILockParticipant() {
				public AbstractLock locking(AbstractLock rule) {
					sharingInfoLock.lock();
					try {
						oldInfo[0] = metadata.getSharingDescriptor(sharePath);
						// MultiLock.combine keeps both components locked, so neither can change
						// while the share is reassigned.
						if (oldInfo[0] != null) {
							rule = MultiLock.combine(
									new ComponentLock(getRoot(), info.getConnectionHandle(), info.getComponent()),
									new ComponentLock(getRoot(), oldInfo[0].getConnectionHandle(), oldInfo[0].getComponent())
									);
						} else {
							IRelativeLocation conflicting = metadata
									.findConflictingShare(sharePath);
							if (conflicting != null) {
								throw new IllegalArgumentException(
										"Cannot share " + sharePath + " because it conflicts with " + conflicting); //$NON-NLS-1$ //$NON-NLS-2$
							}
							rule = new ComponentLock(getRoot(), info.getConnectionHandle(), info.getComponent());
						}
						return rule;
					} catch (FileSystemException e) {
						exception[0] = e;
						return null;
					}
				}

				public void waiting() {
					sharingInfoLock.unlock();
				}
			}, progress.newChild(1));

			if (exception[0] != null) {
				throw exception[0];
			}
			// A new share is refused if its root item already has inverse info in that component,
			// which would mean it is loaded elsewhere. Path-keyed info at path is dropped only
			// when no other share lies at or below it.
			if (oldInfo[0] == null) {
				if (getFileItemInfo(info) != null) {
					throw new FileSystemException(NLS.bind(Messages.CopyFileAreaStore_12, new Object[] { sharePath, info.getRootVersionable().getItemId().getUuidValue(), info.getConnectionName(), info.getComponentName() }));
				}
				Collection<IRelativeLocation> allSharePaths = allSharePaths(sharePath);
				if (allSharePaths.isEmpty()) {
					metadata.deleteFileItemInfo(sharePath, progress.newChild(70));
				}
			} else if (oldInfo[0].getComponent()
					.sameItemId(info.getComponent())
					&& oldInfo[0].getConnectionHandle().sameItemId(info
							.getConnectionHandle())
					&& oldInfo[0].getRootVersionable().sameItemId(
							info.getRootVersionable())) {
				// Nothing to do:
				progress.setWorkRemaining(29);
			} else {
				if (getFileItemInfo(info) != null) {
					throw new FileSystemException(NLS.bind(Messages.CopyFileAreaStore_12, new Object[] { sharePath, info.getRootVersionable().getItemId().getUuidValue(), info.getConnectionName(), info.getComponentName() }));
				}
				// Reassigning to a different item first queues an event with code 2 for the old
				// root at this path.
				if (!oldInfo[0].getRootVersionable().sameItemId(
						info.getRootVersionable())) {
					CopyFileAreaManager.instance.batchingLock
							.addChange(new CopyFileAreaEvent(oldInfo[0]
									.getRootVersionable(), this, sharePath,
									2));
				}
				IRelativeLocation oldSharePath = metadata.getPathForShareRoot(
						oldInfo[0].getRootVersionable(),
						oldInfo[0].getComponent(), oldInfo[0]
								.getConnectionHandle());
				// A folder replacing a folder migrates the tree; a folder replacing a file
				// discards the old tree's info.
				if (info.getRootVersionable() instanceof IFolderHandle) {
					if (oldInfo[0].getRootVersionable() instanceof IFolderHandle) {
						moveShareRootToWC(oldSharePath, oldInfo[0], sharePath,
								info, progress.newChild(70));
					} else {
						deleteTreeInfoInternal(oldSharePath, oldInfo[0],
								progress.newChild(70));
					}
				} else if (info.getRootVersionable().sameItemId(
						oldInfo[0].getRootVersionable())) {
					InverseFileItemInfo oldRootInfo = metadata
							.getFileItemInfo(
									info.getRootVersionable(),
									oldInfo[0].getComponent(),
									oldInfo[0].getConnectionHandle());

					deleteTreeInfoInternal(oldSharePath, oldInfo[0],
							progress.newChild(69));
					InverseFileItemInfo newRootInfo = oldRootInfo
							.withLocalName(sharePath.getName());
					metadata.setFileItemInfo(sharePath, newRootInfo);
					metadata.setFileItemInfo(info.getRootVersionable(), info
							.getComponent(), info.getConnectionHandle(),
							newRootInfo, progress.newChild(1));
				} else {
					deleteTreeInfoInternal(oldSharePath, oldInfo[0],
							progress.newChild(70));
				}
			}
			metadata.setSharingDescriptor(sharePath, info, progress
					.newChild(14));
			// When the old share belonged to another component or connection and that one has no
			// shares left, its pending local changes are cleared.
			if (oldInfo[0] != null
					&& (!oldInfo[0].getComponent().sameItemId(
							info.getComponent()) || !oldInfo[0]
							.getConnectionHandle().sameItemId(
									info.getConnectionHandle()))) {
				progress.setWorkRemaining(16);
				if (!metadata.hasShares(oldInfo[0].getComponent(), oldInfo[0]
						.getConnectionHandle(), progress.newChild(1))) {
					LocalChangeManager.getInstance().clearPendingChanges(
							oldInfo[0].getConnectionHandle(),
							oldInfo[0].getComponent(), getRoot());
				}
			}
			
			// Reuses the workspace component state already recorded for this component, or -1 when
			// none is recorded, as traced below.
			LoadedConfigurationDescriptor descriptor2 = getLoadedConfigurationDescriptor(info, progress.newChild(4));
			if (descriptor2.workspaceComponentState == -1L) {
				traceIfEnabled(NLS.bind("CopyFileAreaStore#setSharingInfo: Updating the workspace component state for component: \"{0}\", with workspace context: \"{1}\", at sandbox location: \"{2}\", to UNKNOWN.", new String[] { 
						info.getComponentName(), info.getConnectionName(), metadata.getRoot().toString() }));
			} else {
				traceIfEnabled(NLS.bind("CopyFileAreaStore#setSharingInfo: Updating the workspace component state for component: \"{0}\", with workspace context: \"{1}\", at sandbox location: \"{2}\", to: \"{3}\".", new String[] { 
						info.getComponentName(), info.getConnectionName(), metadata.getRoot().toString(), String.valueOf(descriptor2.workspaceComponentState)}));
			}
			// The event with code 7 is queued only when the store call reports that the component
			// was not recorded before; the event with code 1 for the share path is always queued.
			boolean alreadyLoaded = metadata.componentLoaded(descriptor2, progress.newChild(10)) != null;
			CopyFileAreaManager.instance.batchingLock
					.addChange(new CopyFileAreaEvent(info.getRootVersionable(),
							this, sharePath, 1));
			if (!alreadyLoaded) {
				CopyFileAreaManager.instance.batchingLock
						.addChange(new CopyFileAreaEvent(null, this, null,
								7));
			}
		} finally {
			sharingInfoLock.unlock();
			if (rule != null) {
				endBatching(rule, progress.newChild(1));
			}
			progress.done();
		}
	}

	/**
	 * Scans all loaded components for one with the same connection and component item ids and
	 * takes its workspace component state, keeping -1 if none matches. The returned descriptor
	 * otherwise comes from the sharing descriptor's ids and names.
	 */
	private LoadedConfigurationDescriptor getLoadedConfigurationDescriptor(ISharingDescriptor info, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100); 
		long workspaceComponentState = -1L;
		Collection<LoadedConfigurationDescriptor> descriptors = metadata.allLoadedComponents(progress.newChild(100));
		for (LoadedConfigurationDescriptor descriptor : descriptors) {
			if (descriptor.connectionHandle.getItemId().equals(info.getConnectionHandle().getItemId()) && 
					descriptor.getComponentHandle().getItemId().equals(info.getComponent().getItemId())) {
				workspaceComponentState = descriptor.workspaceComponentState;
				break;
			}
		}
		return new LoadedConfigurationDescriptor(info.getRepositoryId(), info.getConnectionHandle(), info.getConnectionName(), info.getComponent(), info.getComponentName(), workspaceComponentState);
	}

	/**
	 * Deletes the info of the tree at oldSharePath in the old share's component. If walking the
	 * local paths changed no inverse info but the old root still has inverse info, the inverse
	 * tree is removed from the root instead; errors from that step are thrown together.
	 */
	protected void deleteTreeInfoInternal(IRelativeLocation oldSharePath,
			ISharingDescriptor oldInfo, SubMonitor progress)
			throws FileSystemException {
		progress.setWorkRemaining(100);
		if (!deleteTreeInfoInternal(oldSharePath, oldInfo.getComponent(),
				oldInfo.getConnectionHandle(), true, progress.newChild(70))) {
			if (metadata.getFileItemInfo(oldInfo.getRootVersionable(),
					oldInfo.getComponent(), oldInfo.getConnectionHandle()) != null) {
				List<FileSystemException> exceptions = new ArrayList<FileSystemException>();
				deleteInverseTreeInfo(oldInfo.getRootVersionable(), oldInfo
						.getConnectionHandle(), oldInfo.getComponent(),
						exceptions, progress.newChild(30));
				handleExceptions(exceptions, Messages.CopyFileAreaStore_19);
			}
		}
	}

	/**
	 * Inverse info of a descriptor's root item in the descriptor's own component and connection.
	 */
	private InverseFileItemInfo getFileItemInfo(ISharingDescriptor info) throws FileSystemException {
		return metadata.getFileItemInfo(info
				.getRootVersionable(), info.getComponent(), info
				.getConnectionHandle());
	}

	/**
	 * Any failure of the migration, including runtime errors, is rethrown as FileSystemException
	 * whose message names both share paths and both descriptors.
	 */
	private void moveShareRootToWC(IRelativeLocation oldSharePath,
			ISharingDescriptor oldInfo, IRelativeLocation newSharePath,
			ISharingDescriptor newInfo, IProgressMonitor monitor)
			throws FileSystemException {
		try {
			internalMoveShareRootToWC(oldSharePath, oldInfo, newSharePath,
					newInfo, monitor);
		} catch (Throwable e) {
			StringBuffer message = new StringBuffer();
			message
					.append("Unexpected error during share reconciliation."); //$NON-NLS-1$
			message.append(" Old share path "); //$NON-NLS-1$
			message.append(oldSharePath.toString());
			message.append(" from "); //$NON-NLS-1$
			appendSharingDescriptor(message, oldInfo);
			message.append(" New share path "); //$NON-NLS-1$
			message.append(newSharePath.toString());
			message.append(" from "); //$NON-NLS-1$
			appendSharingDescriptor(message, newInfo);
			throw new FileSystemException(message.toString(), e);
		}
	}

	/**
	 * Appends the workspace name and id, component name and id and root versionable id, plus the
	 * reload root id in parentheses when it is a different item.
	 */
	private void appendSharingDescriptor(StringBuffer message,
			ISharingDescriptor sharingDescriptor) {
		message.append("workspace "); //$NON-NLS-1$
		message.append(sharingDescriptor.getConnectionName());
		message.append(" ("); //$NON-NLS-1$
		message.append(sharingDescriptor.getConnectionHandle().getItemId()
				.getUuidValue());
		message.append(") "); //$NON-NLS-1$
		message.append("component "); //$NON-NLS-1$
		message.append(sharingDescriptor.getComponentName());
		message.append(" ("); //$NON-NLS-1$
		message.append(sharingDescriptor.getComponent().getItemId()
				.getUuidValue());
		message.append(") "); //$NON-NLS-1$
		message.append("versionable "); //$NON-NLS-1$
		message.append(sharingDescriptor.getRootVersionable().getItemId()
				.getUuidValue());
		if (!sharingDescriptor.getReloadRoot().sameItemId(
				sharingDescriptor.getRootVersionable())) {
			message.append(" ("); //$NON-NLS-1$
			message.append(sharingDescriptor.getReloadRoot().getItemId()
					.getUuidValue());
			message.append(")"); //$NON-NLS-1$
		}
	}

	/**
	 * Moves a folder share root's metadata to a new component or connection. Within the same
	 * component and connection it only checks whether the new root lies remotely under the old one
	 * and fetches the old root's inverse info. Otherwise it migrates in four ordered steps.
	 * Finally the old root is forgotten if it has no inverse info, the tree is re-rooted if the
	 * root item changed, and the path-keyed entries move if the path changed.
	 */
	private void internalMoveShareRootToWC(IRelativeLocation oldSharePath,
			ISharingDescriptor oldInfo, IRelativeLocation newSharePath,
			ISharingDescriptor newInfo, IProgressMonitor monitor)
			throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		boolean foundNewRootInRemoteSubtree = false;
		InverseFileItemInfo oldRootInfo = null;
		if (sameWorkspaceComponent(oldInfo, newInfo)) {
			// With a one-element set, a non-null answer means the walk from the new root up its
			// remote parents reached the old root before any share root.
			foundNewRootInRemoteSubtree = getRemoteAncestorInternal(Collections
					.singleton(oldInfo.getRootVersionable().getItemId()), newInfo
					.getRootVersionable(), oldInfo.getComponent(), oldInfo
					.getConnectionHandle()) != null;
			oldRootInfo = metadata.getFileItemInfo(oldInfo.getRootVersionable(), oldInfo
					.getComponent(), oldInfo.getConnectionHandle());
			progress.setWorkRemaining(10);
		} else {
			/*
			 * 1) correct any local info (remove any LOCAL CHANGES/INFO, but only
			 * for remote versionables that exist locally)
			 */
			removeLocalInfoFromInverseMetadata(oldSharePath, oldInfo
					.getComponent(), oldInfo.getConnectionHandle(), progress
					.newChild(25));
			/*
			 * 2) assign new UUIDs to the locally present items of the remote
			 * subtree; this is done after 1.
			 */
			assignNewUUIDsToRemoteSharesWithNoLocal(oldInfo
					.getRootVersionable(), oldInfo.getComponent(), oldInfo
					.getConnectionHandle(), progress.newChild(20));

			/*
			 * 3) move inverse metadata for remote VERSIONABLE items to the new
			 * WC
			 */
			foundNewRootInRemoteSubtree = moveInverseMetadataForShareRootToNewWC(
					oldInfo, newInfo, progress.newChild(20));

			/*
			 * 4) correct inverse metadata for LOCAL items
			 */
			oldRootInfo = fixLocalItemInverseMetadataForShareRootToNewWC(
					oldSharePath, oldInfo, newInfo, progress.newChild(25));
		}
		// This cast requires the concrete subclass to implement ICopyFileArea.
		if (oldRootInfo == null) {
			((ICopyFileArea) this).forget(oldInfo.getConnectionHandle(), oldInfo.getComponent(),
					oldInfo.getRootVersionable(), progress.newChild(1));
		} else {
			if (!oldRootInfo.getVersionableHandle().sameItemId(
					newInfo.getRootVersionable())) {
				handeLocalMoveWithRemoteVersionableChange(oldSharePath,
						oldInfo, oldRootInfo, newSharePath, newInfo,
						foundNewRootInRemoteSubtree, progress);
			}
		}
		// Path-keyed entries are moved last, after all inverse updates, so the steps above still
		// find them at the old path.
		if (!oldSharePath.equals(newSharePath)) {
			metadata.moveFileItemInfo(oldSharePath, newSharePath);
		}
		progress.done();
	}

	/**
	 * Re-roots a migrated tree so the new root item sits at the old share path, the old root
	 * becomes one of its remote children, and local parents are relinked. All new infos are
	 * collected in itemInfos, keyed by item id, and written to the new component at the end, so
	 * later steps see earlier edits through the cache.
	 */
	private void handeLocalMoveWithRemoteVersionableChange(
			IRelativeLocation oldSharePath, ISharingDescriptor oldInfo,
			InverseFileItemInfo oldRootInfo, IRelativeLocation newSharePath,
			ISharingDescriptor newInfo, boolean foundNewRootInRemoteSubtree,
			SubMonitor progress) throws FileSystemException {
		InverseFileItemInfo newRootInfo;
		IRelativeLocation pathToNewRootInOldComponent;
		// When the root item changes, the new root's info and local path are looked up in the old
		// component to know where it used to be loaded.
		if (!oldInfo.getRootVersionable().sameItemId(
				newInfo.getRootVersionable())) {
			newRootInfo = metadata.getFileItemInfo(
					newInfo.getRootVersionable(), oldInfo.getComponent(),
					oldInfo.getConnectionHandle());
			pathToNewRootInOldComponent = getLocalPathInternal(newRootInfo,
					oldInfo.getComponent(), oldInfo.getConnectionHandle());
		} else {
			newRootInfo = null;
			pathToNewRootInOldComponent = null;
		}
		Map<UUID, InverseFileItemInfo> itemInfos = new HashMap<UUID, InverseFileItemInfo>();
		itemInfos.put(oldRootInfo.getVersionableHandle().getItemId(),
				oldRootInfo);
		// Re-read from the new component, because earlier steps may already have moved the info
		// there.
		if (newRootInfo != null) {
			newRootInfo = getFileItemInfo(newInfo);
		}
		String localName;
		IFolderHandle localParent;
		if (newRootInfo != null) {
			localName = newRootInfo.getLocalName();
			localParent = newRootInfo.getLocalParent();
		} else {
			localName = null;
			localParent = null;
		}
		// The new root was found remotely under the old root, so it is removed from its remote
		// parent's children; otherwise a synthetic folder info with a fresh state id is created,
		// named after the new share path's last segment.
		if (foundNewRootInRemoteSubtree) {
			itemInfos.put(newRootInfo.getVersionableHandle().getItemId(),
					newRootInfo);
			InverseFileItemInfo parentInfo = getFileItemInfo(newRootInfo
					.getParent(), newInfo.getComponent(), newInfo
					.getConnectionHandle(), itemInfos);
			parentInfo = parentInfo.removeRemoteChild(newRootInfo.getName());
			itemInfos.put(parentInfo.getVersionableHandle().getItemId(),
					parentInfo);
		} else {
			newRootInfo = new InverseFileItemInfo(
					(IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(newInfo.getRootVersionable().getItemId(), UUID.generate()), 
					null, null, true, Collections.EMPTY_MAP, null,
					newSharePath.getName(), Collections.EMPTY_MAP, 
					Collections.EMPTY_SET, Collections.EMPTY_MAP);
			itemInfos.put(newRootInfo.getVersionableHandle().getItemId(),
					newRootInfo);
		}

		// update old share item info in the reconciled workspace. Make
		// sure that the remote children are up to date.
		oldRootInfo = getFileItemInfo(oldRootInfo.getVersionableHandle(),
				newInfo.getComponent(), newInfo.getConnectionHandle(),
				itemInfos);
		// Only an old root that is known remotely is hung under the new root; its child name gets
		// a numeric suffix until unique. Example: "src" already taken gives "src0", and if that is
		// taken too, "src1".
		if (oldRootInfo.getVersionableHandle().hasStateId()) {
			Map children = new HashMap(newRootInfo.getRemoteChildren());
			String name = newSharePath.getName();
			int i = 0;
			while (children.containsKey(name)) {
				name = newSharePath.getName() + Integer.toString(i); //$NON-NLS-1$
				++i;
			}
			children.put(name, oldRootInfo.getVersionableHandle());
			IVersionableHandle newRootHandle;
			// A root without a state id is given a freshly generated one so that it counts as
			// remotely known.
			if (newRootInfo.getVersionableHandle().hasStateId()) {
				newRootHandle = newRootInfo.getVersionableHandle();
			} else {
				newRootHandle = (IVersionableHandle) newRootInfo
						.getVersionableHandle().getItemType()
						.createItemHandle(
								newRootInfo.getVersionableHandle().getItemId(),
								UUID.generate());
			}
			newRootInfo = new InverseFileItemInfo(newRootHandle, newRootInfo
					.isContentChanged(), newRootInfo
					.getLastContentChangeCheckStamp(), null, null, true,
					Collections.unmodifiableMap(children), newRootInfo
							.getLocalParent(), newRootInfo.getLocalName(),
					newRootInfo.getHash(), newRootInfo.getContentLength(),
					newRootInfo.getOriginalLineDelimiter(), newRootInfo
							.getLineDelimiter(), newRootInfo
							.getOriginalContentType(), newRootInfo
							.getContentType(), newRootInfo
							.getStoredPredecessorHintHash(), newRootInfo
							.getStoredSize(), newRootInfo.getStoredEncoding(),
					newRootInfo.getStoredHash(), newRootInfo
							.getStoredNumLineDelimiters(), newRootInfo
							.isExecutable(), newRootInfo
							.isOriginalExecutable(), newRootInfo
							.isDirectoryLink(), newRootInfo
							.isOriginalDirectoryLink(), newRootInfo.getOriginalProperties(), 
							newRootInfo.getRemovedProperties(), newRootInfo.getChangedProperties(), newRootInfo.getExternalLinks(), newRootInfo.getOriginalExternalLinks());
			// the new root now has the old root as a remote child
			itemInfos.put(newRootInfo.getVersionableHandle().getItemId(),
					newRootInfo);

			// The old root's remote parent becomes the new root under the unique name, and it
			// takes over the local position the new root had.
			oldRootInfo = new InverseFileItemInfo(oldRootInfo
					.getVersionableHandle(), oldRootInfo.isContentChanged(),
					oldRootInfo.getLastContentChangeCheckStamp(),
					((IFolderHandle) newInfo.getRootVersionable()), name, oldRootInfo
							.isLoadedWithAnotherName(), oldRootInfo
							.getRemoteChildren(), localParent, localName,
					oldRootInfo.getHash(), oldRootInfo.getContentLength(),
					oldRootInfo.getOriginalLineDelimiter(), oldRootInfo
							.getLineDelimiter(), oldRootInfo
							.getOriginalContentType(), oldRootInfo
							.getContentType(), oldRootInfo
							.getStoredPredecessorHintHash(), oldRootInfo
							.getStoredSize(), oldRootInfo.getStoredEncoding(),
					oldRootInfo.getStoredHash(), oldRootInfo
							.getStoredNumLineDelimiters(), oldRootInfo
							.isExecutable(), oldRootInfo.isOriginalExecutable(),
					oldRootInfo.isDirectoryLink(), oldRootInfo
							.isOriginalDirectoryLink(), oldRootInfo.getOriginalProperties(), 
							oldRootInfo.getRemovedProperties(), oldRootInfo.getChangedProperties(), oldRootInfo.getExternalLinks(), 
									oldRootInfo.getOriginalExternalLinks());
			itemInfos.put(oldRootInfo.getVersionableHandle().getItemId(),
					oldRootInfo);
		}
		// the old share path now holds the new share root
		metadata.setFileItemInfo(oldSharePath, newRootInfo);

		// the former location of the new root now holds the old root
		if (pathToNewRootInOldComponent != null
				&& oldSharePath.isPrefixOf(pathToNewRootInOldComponent)) {
			metadata.setFileItemInfo(pathToNewRootInOldComponent, oldRootInfo);
		}
		// Children at the old share path now have the new root as local parent; the updates go
		// into the cache only.
		adjustChildrenToNewParent(oldSharePath,
				(IFolderHandle) newInfo.getRootVersionable(), newInfo
						.getComponent(), newInfo.getConnectionHandle(),
				itemInfos, progress.newChild(5));
		// children of that location now have the old root as local parent
		if (pathToNewRootInOldComponent != null
				&& oldSharePath.isPrefixOf(pathToNewRootInOldComponent)) {
			adjustChildrenToNewParent(pathToNewRootInOldComponent,
					(IFolderHandle) oldRootInfo.getVersionableHandle(), newInfo
							.getComponent(), newInfo.getConnectionHandle(),
					itemInfos, progress.newChild(4));
		}
		// Writes every cached info to the new component in one pass.
		SubMonitor subProgress = SubMonitor.convert(progress.newChild(1),
				itemInfos.values().size());
		for (InverseFileItemInfo info : itemInfos.values()) {
			metadata.setFileItemInfo(info.getVersionableHandle(), newInfo
					.getComponent(), newInfo.getConnectionHandle(), info,
					subProgress.newChild(1));
		}
	}

	/**
	 * True when both descriptors have the same component and the same connection by item id.
	 */
	private boolean sameWorkspaceComponent(ISharingDescriptor oldInfo,
			ISharingDescriptor newInfo) {
		if (oldInfo.getComponent().sameItemId(newInfo.getComponent())
				&& oldInfo.getConnectionHandle().sameItemId(
						newInfo.getConnectionHandle())) {
			return true;
		}
		return false;
	}

	/**
	 * Walks path-keyed entries below oldSharePath at any depth and replaces each remotely known
	 * item's inverse info with its local-deletion form; purely local items are left alone. Errors
	 * are collected so the walk continues, then reported together.
	 */
	private void removeLocalInfoFromInverseMetadata(
			IRelativeLocation oldSharePath, final IComponentHandle component,
			final IContextHandle connection, SubMonitor progress)
			throws FileSystemException {
		final List<FileSystemException> exceptions = new ArrayList<FileSystemException>();
		metadata.accept(new IVisitor() {
			public boolean visit(IRelativeLocation path,
					FileItemInfo entry, IProgressMonitor monitor) {
				try {
					if (entry.getVersionableHandle().hasStateId()) {
						InverseFileItemInfo inverse = metadata
								.getFileItemInfo(entry.getVersionableHandle(),
										component, connection);
						metadata.setFileItemInfo(entry.getVersionableHandle(),
								component, connection, inverse
										.asLocalDeletion(), monitor);
					}
				} catch (FileSystemException e) {
					exceptions.add(e);
				}
				return true;
			}
		}, oldSharePath, Integer.MAX_VALUE, true, progress);
		handleExceptions(exceptions, Messages.CopyFileAreaStore_21);
	}

	/**
	 * Walks the inverse tree from root and gives every loaded, remotely known item a new identity
	 * through withNewUUID, written both at its local path and in the inverse map. Folder children
	 * are relinked to the new handle. Must run after removeLocalInfoFromInverseMetadata.
	 */
	private void assignNewUUIDsToRemoteSharesWithNoLocal(
			final IVersionableHandle root,
			final IComponentHandle component, final IContextHandle connection,
			SubMonitor progress) throws FileSystemException {
		final List<FileSystemException> exceptions = new ArrayList<FileSystemException>();
		metadata.accept(new IRemoteVisitor() {
			public boolean visit(InverseFileItemInfo entry,
					IProgressMonitor monitor) {
				SubMonitor progress = SubMonitor.convert(monitor, 2);
				try {
					if (entry.getLocalName() != null
							&& entry.getVersionableHandle().hasStateId()) {
						// The local path is resolved before any write, while the old parent chain
						// is still intact.
						IRelativeLocation localPath = getLocalPathInternal(
								entry, component, connection);
						InverseFileItemInfo newItemInfo = entry.withNewUUID();
						metadata.setFileItemInfo(localPath, newItemInfo);
						metadata.setFileItemInfo(newItemInfo
								.getVersionableHandle(), component, connection,
								newItemInfo, progress.newChild(1));
						if (entry.getVersionableHandle() instanceof IFolderHandle) {
							updateLocalParent(localPath,
									(IFolderHandle) newItemInfo
											.getVersionableHandle(), component,
									connection, progress.newChild(1));
						}
					}
				} catch (FileSystemException e) {
					exceptions.add(e);
				}
				progress.done();
				return true;
			}
		}, root, component, connection, Integer.MAX_VALUE, true, progress);
		handleExceptions(exceptions, Messages.CopyFileAreaStore_22);
	}

	/**
	 * Moves every inverse entry under the old root from the old component into the new one.
	 * Entries new to the new component are added to their remote parent's children there, with a
	 * numeric suffix when the name is taken. An entry the new component already had is restored
	 * from the value the write returned. The result tells whether the new root item was among the
	 * moved entries.
	 */
	private boolean moveInverseMetadataForShareRootToNewWC(
			final ISharingDescriptor oldInfo, final ISharingDescriptor newInfo,
			SubMonitor progress) throws FileSystemException {
		final List<FileSystemException> exceptions = new ArrayList<FileSystemException>();
		final boolean[] foundNewRootInRemoteSubtree = new boolean[1];
		metadata.accept(new IRemoteVisitor() {
			public boolean visit(InverseFileItemInfo entry,
					IProgressMonitor monitor) {
				SubMonitor progress = SubMonitor.convert(monitor, 4);
				InverseFileItemInfo oldFI;
				IVersionableHandle versionableHandle;
				try {
					versionableHandle = entry.getVersionableHandle();
					// The entry is removed from the old component first, so it exists in only one
					// component afterwards.
					metadata.setFileItemInfo(versionableHandle, oldInfo
							.getComponent(), oldInfo.getConnectionHandle(),
							null, progress.newChild(1));
					boolean isNewRoot = versionableHandle.sameItemId(newInfo.getRootVersionable());
					if (isNewRoot) {
						foundNewRootInRemoteSubtree[0] = true;
					}
					InverseFileItemInfo newFI = entry.forMoveToNewWC(
							entry.getParent(), entry.getName());
					oldFI = metadata
							.setFileItemInfo(versionableHandle, newInfo
									.getComponent(), newInfo
									.getConnectionHandle(), newFI, progress
									.newChild(1));
					// The write returned null, so the new component had no entry; the old root
					// itself is not registered under any remote parent here.
					if (oldFI == null) {
						if (!versionableHandle.sameItemId(oldInfo
								.getRootVersionable())) {
							InverseFileItemInfo parentFI = metadata
									.getFileItemInfo(entry.getParent(), newInfo
											.getComponent(), newInfo
											.getConnectionHandle());
							String name = entry.getName();

							// Same suffix rule as elsewhere: "a" taken gives "a0", then "a1",
							// until a free name is found, and the entry is rewritten under it.
							if (parentFI.getRemoteChildren().containsKey(name)) {
								int cnt = 0;
								do {
									name = entry.getName()
											+ Integer.toString(cnt);
									cnt += 1;
								} while (parentFI.getRemoteChildren()
										.containsKey(name));

								newFI = entry.forMoveToNewWC(
										entry.getParent(), name);
								metadata.setFileItemInfo(versionableHandle,
										newInfo.getComponent(), newInfo
												.getConnectionHandle(), newFI,
										progress.newChild(1));
							}
							parentFI = parentFI.addRemoteChild(name,
									versionableHandle);
							metadata.setFileItemInfo(parentFI
									.getVersionableHandle(), newInfo
									.getComponent(), newInfo
									.getConnectionHandle(), parentFI, progress
									.newChild(1));
						}
					} else {
						// The new component already knew this item, so its previous info is
						// written back, undoing the overwrite.
						metadata.setFileItemInfo(versionableHandle, newInfo
								.getComponent(), newInfo.getConnectionHandle(),
								oldFI, progress.newChild(4));
					}
				} catch (FileSystemException e) {
					exceptions.add(e);
				}
				progress.done();
				return true;
			}
		}, oldInfo.getRootVersionable(), oldInfo.getComponent(), oldInfo
				.getConnectionHandle(), Integer.MAX_VALUE, true, progress);
		handleExceptions(exceptions, Messages.CopyFileAreaStore_14);
		return foundNewRootInRemoteSubtree[0];
	}

	// Returns the inverse info recorded for the old share root, or null
	private InverseFileItemInfo fixLocalItemInverseMetadataForShareRootToNewWC(
			final IRelativeLocation oldSharePath,
			final ISharingDescriptor oldInfo, final ISharingDescriptor newInfo,
			SubMonitor progress) throws FileSystemException {
		final List<FileSystemException> exceptions = new ArrayList<FileSystemException>();
		final InverseFileItemInfo[] oldRootInfo = new InverseFileItemInfo[1];
		// Walks path-keyed entries under the old share path. Local-only entries are dropped from
		// the old component. Each entry then gets inverse info in the new component: created when
		// none exists, updated with local data when it exists but is not loaded and is not a share
		// root there, or replaced by a fresh local-only identity otherwise.
		metadata.accept(new IVisitor() {
			public boolean visit(IRelativeLocation path,
					FileItemInfo entry, IProgressMonitor monitor) {
				SubMonitor progress = SubMonitor.convert(monitor, 2);
				try {
					if (!entry.getVersionableHandle().hasStateId()) {
						metadata.setFileItemInfo(entry.getVersionableHandle(),
								oldInfo.getComponent(), oldInfo
										.getConnectionHandle(), null, progress
										.newChild(1));
					}
					InverseFileItemInfo inverse = metadata
							.getFileItemInfo(entry.getVersionableHandle(),
									newInfo.getComponent(), newInfo
											.getConnectionHandle());
					String localName = path.getName();
					if (inverse == null) {
						FileItemInfo parentInfo = metadata.getFileItemInfo(path
								.getParent());
						inverse = entry.createInverseFileItemInfoForLocalItem(
								(IFolderHandle) parentInfo
										.getVersionableHandle(), path.getName());
						metadata.setFileItemInfo(inverse
								.getVersionableHandle(), newInfo
								.getComponent(), newInfo.getConnectionHandle(),
								inverse, progress.newChild(1));
					} else if (inverse.getLocalName() == null
							&& metadata
									.getPathForShareRoot(inverse
											.getVersionableHandle(), newInfo
											.getComponent(), newInfo
											.getConnectionHandle()) == null) {
						if (!entry.getVersionableHandle().sameItemId(
								oldInfo.getRootVersionable())) {
							// An item that is being moved into the WC and is
							// not a share
							FileItemInfo parentInfo = metadata
									.getFileItemInfo(path.getParent());
							long timeStamp;
							boolean modified;
							// Folders get no content check. A file with the same length and hash
							// keeps the entry's modified flag and check stamp; any difference
							// marks it modified with stamp -1.
							if (inverse.isFolder()) {
								timeStamp = -1L;
								modified = false;
							} else {
								if (entry.getContentLength() == inverse
										.getContentLength()
										&& inverse.getHash().equals(
												entry.getHash())) {
									timeStamp = entry
											.getLastContentChangeCheckStamp();
									modified = entry.isContentChanged();
								} else {
									timeStamp = -1L;
									modified = true;
								}
							}
							inverse = inverse.updateLocalInfo(entry, modified,
									timeStamp, (IFolderHandle) parentInfo
											.getVersionableHandle(), localName);

							metadata.setFileItemInfo(path, inverse);
							metadata.setFileItemInfo(entry
									.getVersionableHandle(), newInfo
									.getComponent(), newInfo
									.getConnectionHandle(), inverse, progress
									.newChild(1));
						} else {
							// the old share root: its local parent is kept
							// only if the remote parent is unknown in the new WC
							IFolderHandle parent = inverse.getParent();
							if (parent != null
									&& metadata.getFileItemInfo(parent,
											newInfo.getComponent(), newInfo
													.getConnectionHandle()) != null) {
								parent = null;
							}
							inverse = new InverseFileItemInfo(
									(IFolderHandle) inverse
											.getVersionableHandle(), inverse
											.getParent(), inverse.getName(),
									inverse.isLoadedWithAnotherName(), inverse
											.getRemoteChildren(), parent,
									localName,inverse.getOriginalProperties(),inverse.getRemovedProperties(),inverse.getChangedProperties());
							metadata.setFileItemInfo(path, inverse);
							metadata.setFileItemInfo(entry
									.getVersionableHandle(), newInfo
									.getComponent(), newInfo
									.getConnectionHandle(), inverse, progress
									.newChild(1));

							oldRootInfo[0] = inverse;
						}
					} else {
						// The item is already loaded or is a share root in the new component, so
						// this local copy gets a new item id without a state id; its property sets
						// collapse into changed properties over empty originals.
						IVersionableHandle h = (IVersionableHandle) entry
								.getVersionableHandle().getItemType()
								.createItemHandle(UUID.generate(), null);
						if (entry.getVersionableHandle().sameItemId(
								oldInfo.getRootVersionable())) {
							inverse = new InverseFileItemInfo(
									(IFolderHandle) h, null, null, false,
									Collections.EMPTY_MAP, null, localName, Collections.EMPTY_MAP, 
									Collections.EMPTY_SET, MetadataProperties.getCurrentProperties(
											inverse.getOriginalProperties(),inverse.getChangedProperties(), inverse.getRemovedProperties()
											)
										);
							metadata.setFileItemInfo(path, inverse);
							metadata.setFileItemInfo(inverse
									.getVersionableHandle(), newInfo
									.getComponent(), newInfo
									.getConnectionHandle(), inverse, progress
									.newChild(1));
							oldRootInfo[0] = inverse;
						} else {
							FileItemInfo parentInfo = metadata
									.getFileItemInfo(path.getParent());
							inverse = new InverseFileItemInfo(
									h,
									false,
									-1L,
									null,
									null,
									false,
									Collections.EMPTY_MAP,
									(IFolderHandle) parentInfo
											.getVersionableHandle(),
									localName,
									null,
									-1L,
									null,
									entry.getLineDelimiter(),
									null,
									entry.getContentType(),
									null,
									-1L,
									null, null,
									-1L,
									entry.isExecutable(),
									false,
									entry.isDirectoryLink(),
									false,
									Collections.EMPTY_MAP,Collections.EMPTY_SET,
									
									MetadataProperties.getCurrentProperties(
											inverse.getOriginalProperties(),inverse.getChangedProperties(), inverse.getRemovedProperties()	),
										entry.getExternalLinks(),
										null			);
							metadata.setFileItemInfo(path, inverse);
							metadata.setFileItemInfo(inverse
									.getVersionableHandle(), newInfo
									.getComponent(), newInfo
									.getConnectionHandle(), inverse, progress
									.newChild(1));
						}
					}
				} catch (FileSystemException e) {
					exceptions.add(e);
				}
				progress.done();
				return true;
			}
		}, oldSharePath, Integer.MAX_VALUE, true, progress);
		handleExceptions(exceptions, Messages.CopyFileAreaStore_15);
		return oldRootInfo[0];
	}

	/**
	 * For each path-keyed child of parentPath, puts into cache an inverse info with newParent as
	 * local parent; nothing is written to the store here.
	 */
	private void adjustChildrenToNewParent(IRelativeLocation parentPath,
			IFolderHandle newParent, IComponentHandle component,
			IContextHandle connection, Map<UUID, InverseFileItemInfo> cache,
			IProgressMonitor monitor) throws FileSystemException {
		Map<StringWrapper, FileItemInfo> childMap = metadata
				.getChildInfos(parentPath);
		for (FileItemInfo entry : childMap.values()) {
			InverseFileItemInfo newInfo = getFileItemInfo(entry
					.getVersionableHandle(), component, connection, cache);
			cache.put(newInfo.getVersionableHandle().getItemId(), newInfo
					.withLocalParent(newParent));
		}
	}

	/**
	 * Returns the cached info for the item id, or loads and caches it. A null result is not
	 * cached, so a later call reads the store again.
	 */
	private InverseFileItemInfo getFileItemInfo(IVersionableHandle item,
			IComponentHandle component, IContextHandle connection,
			Map<UUID, InverseFileItemInfo> cache) throws FileSystemException {
		InverseFileItemInfo result = cache.get(item.getItemId());
		if (result != null) {
			return result;
		}
		result = metadata.getFileItemInfo(item,
				component, connection);
		if (result == null) {
			return null;
		}
		cache.put(item.getItemId(), result);
		return result;
	}

	/**
	 * Descriptor registered exactly at sharePath; store errors are logged and give null.
	 */
	public ISharingDescriptor getSharingInfo(IRelativeLocation sharePath) {
		assertReadLocked();
		try {
			return metadata.getSharingDescriptor(sharePath);
		} catch (FileSystemException e) {
			LoggingHelper.log("com.ibm.team.filesystem.client", e);
			return null;
		}
	}

	public ISharingDescriptor findSharingDescriptor(
			IRelativeLocation shareablePath) throws FileSystemException {
		assertReadLocked();
		return internalFindSharingDescriptor(shareablePath);
	}

	/**
	 * Descriptor of the share enclosing the path; used by the path-based locking, which treats
	 * null as outside every share.
	 */
	private ISharingDescriptor internalFindSharingDescriptor(
			IRelativeLocation shareablePath) throws FileSystemException {
		return metadata.findSharingDescriptor(shareablePath);
	}

	/**
	 * True when the item is the root of a share in this component and connection.
	 */
	public boolean isShareRoot(IVersionableHandle item,
			IComponentHandle component, IContextHandle connection)
			throws FileSystemException {
		assertReadLocked();
		IRelativeLocation name = metadata.getPathForShareRoot(item, component, connection);
		if (name != null) {
			return true;
		}
		return false;
	}

	/**
	 * Removes the descriptor exactly at sharePath, queueing an event with code 2. If the component
	 * and connection have no shares left, pending local changes are cleared and the component is
	 * recorded as unloaded. Path-keyed and inverse item infos are not touched.
	 */
	public void removeSharingInfo(IRelativeLocation sharePath,
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		RuleDescriptorPair pair = beginBatching(sharePath,
				progress.newChild(1));
		try {
			ISharingDescriptor info = pair.desc;
			if (info == null) {
				throw new IllegalArgumentException(sharePath + " is not shared"); //$NON-NLS-1$
			}
			// The path may lie inside a share without being its root; in that case nothing was
			// removed and this throws.
			if (metadata.setSharingDescriptor(sharePath, null, progress
					.newChild(49)) == null) {
				throw new IllegalArgumentException(sharePath
						+ " is not a share root"); //$NON-NLS-1$
			}
			CopyFileAreaManager.instance.batchingLock
					.addChange(new CopyFileAreaEvent(info.getRootVersionable(),
							this, sharePath, 2));
			if (!metadata.hasShares(info.getComponent(), info
					.getConnectionHandle(), progress.newChild(44))) {
				LocalChangeManager.getInstance().clearPendingChanges(
						info.getConnectionHandle(), info.getComponent(),
						getRoot());
				componentUnloaded(info.getComponent(), info
						.getConnectionHandle(), progress.newChild(5));
			}
		} finally {
			endBatching(pair.rule, progress.newChild(1));
			progress.done();
		}
	}

	/**
	 * Removes the share whose root is item in the given component, if any; otherwise it only
	 * completes the progress.
	 */
	public void removeSharingInfo(IContextHandle connectionHandle,
			IComponentHandle component, IVersionableHandle item,
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		AbstractLock rule = beginBatching(new ComponentLock(getRoot(), connectionHandle, component), progress
				.newChild(1));
		try {
			IRelativeLocation sharePath = metadata.getPathForShareRoot(item,
					component, connectionHandle);
			if (sharePath != null) {
				metadata.setSharingDescriptor(sharePath, null, progress
						.newChild(49));
				CopyFileAreaManager.instance.batchingLock
						.addChange(new CopyFileAreaEvent(item, this, sharePath,
								2));
				if (!metadata.hasShares(component, connectionHandle, progress
						.newChild(44))) {
					LocalChangeManager.getInstance().clearPendingChanges(
							connectionHandle, component, getRoot());
					componentUnloaded(component, connectionHandle, progress
							.newChild(5));
				}
			} else {
				progress.setWorkRemaining(1);
			}
		} finally {
			endBatching(rule, progress.newChild(1));
			progress.done();
		}
	}

	/**
	 * Finds the descriptor of the share enclosing the path, locks its component, then looks it up
	 * again. If the share vanished or now belongs to another component or connection, the lock is
	 * released and the loop retries with the fresh descriptor. The caller must release
	 * result.rule.
	 */
	protected RuleDescriptorPair beginBatching(IRelativeLocation shareablePath,
			IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		RuleDescriptorPair result = new RuleDescriptorPair();
		ISharingDescriptor desc = internalFindSharingDescriptor(shareablePath);
		outer: for (;;) {
			progress.setWorkRemaining(100);
			result.desc = desc;
			if (desc == null) {
				// This path (and any overlapping path) is not shared in any
				// workspace, so:
				result.rule = beginBatching(
						BatchingLock.NULL_SCHEDULING_RULE, null);
				progress.done();
				return result;
			}
			result.rule = beginBatching(new ComponentLock(getRoot(), desc
					.getConnectionHandle(), desc.getComponent()), progress
					.newChild(50));
			boolean success = false;
			try {
				desc = internalFindSharingDescriptor(shareablePath);
				if (desc == null
						|| !desc.getComponent().sameItemId(
								result.desc.getComponent())
						|| !desc.getConnectionHandle().sameItemId(
								result.desc.getConnectionHandle())) {
					// loop will start again
					continue outer;
				}
				progress.done();
				success = true;
				return result;
			} finally {
				if (!success) {
					// Releases the attempt's lock whenever the re-check failed or threw, so the
					// retry starts with nothing held.
					endBatching(result.rule, progress.newChild(1));
				}
			}
		}
	}

	/**
	 * Two-path form of the same retry: the pair picks a lock for both enclosing shares, and the
	 * attempt is kept only if both shares still belong to the same components and connections.
	 */
	private RuleDescriptorPairForMove beginBatching(
			IRelativeLocation sourcePath, IRelativeLocation destinationPath,
			SubMonitor progress) throws FileSystemException {
		RuleDescriptorPairForMove desc = new RuleDescriptorPairForMove();
		outer: for (;;) {
			progress.setWorkRemaining(100);
			desc.beginBatching(
					getRoot(),
					internalFindSharingDescriptor(sourcePath),
					internalFindSharingDescriptor(destinationPath),
					progress.newChild(50)
					);
			boolean success = false;
			try {
				if (!desc.descriptorsInSameComponent(
						internalFindSharingDescriptor(sourcePath),
						internalFindSharingDescriptor(destinationPath))) {
					continue outer;
				}
				progress.done();
				success = true;
				return desc;
			} finally {
				if (!success) {
					desc.endBatching(progress.newChild(1));
				}
			}
		}
	}

	/**
	 * Blocking acquire with no participant, through the manager's shared batching lock.
	 */
	public static AbstractLock beginBatching(AbstractLock resourceRule,
			IProgressMonitor monitor) {
		CopyFileAreaManager manager = CopyFileAreaManager.instance;
		return manager.batchingLock.acquire(resourceRule, manager,
				BatchingLock.NULL_LOCK_PARTICIPANT, true, monitor);
	}

	/**
	 * Blocking acquire in which participant can do extra work while the lock is obtained and be
	 * told when it has to wait.
	 */
	public static AbstractLock beginBatchingWithLock(
			AbstractLock resourceRule, ILockParticipant participant,
			IProgressMonitor monitor) {
		CopyFileAreaManager manager = CopyFileAreaManager.instance;
		return manager.batchingLock.acquire(resourceRule, manager, participant,
				true, monitor);
	}

	/**
	 * Acquire that is told not to wait and gets no monitor.
	 */
	public static AbstractLock beginBatchingNoWait(AbstractLock resourceRule) {
		CopyFileAreaManager manager = CopyFileAreaManager.instance;
		return manager.batchingLock.acquire(resourceRule, manager,
				BatchingLock.NULL_LOCK_PARTICIPANT, false, null);
	}

	public static void endBatching(AbstractLock rule, IProgressMonitor monitor)
			throws FileSystemException {
		CopyFileAreaManager.instance.batchingLock.release(rule, monitor);
	}

	/**
	 * True when any share of this area uses the connection.
	 */
	public boolean isConnectionShared(IContextHandle connection)
			throws FileSystemException {
		assertReadLocked();
		return internalIsConnectionShared(connection);
	}

	boolean internalIsConnectionShared(IContextHandle connection)
			throws FileSystemException {
		for (ISharingDescriptor descriptor : metadata.getSharingDescriptors()
				.values()) {
			if (descriptor.getConnectionHandle().sameItemId(connection)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * If a rule is given it is acquired first and the variable then holds the acquired lock; the
	 * walk's mutable flag is true exactly when a rule was given, and the finally releases it.
	 */
	public void accept(IRemoteVisitor metadataVisitor,
			IVersionableHandle item, IComponentHandle component,
			IContextHandle connection, AbstractLock rule, int depth,
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			if (rule != null) {
				rule = beginBatching(rule, progress.newChild(1));
			}
			metadata.accept(metadataVisitor, item, component, connection,
					depth, (rule != null), progress.newChild(98));
		} finally {
			if (rule != null) {
				endBatching(rule, progress.newChild(1));
			}
			progress.done();
		}
	}

	/**
	 * Walks path-keyed entries with the caller's mutable flag and no batching lock; only the read
	 * lock is asserted.
	 */
	public void accept(final IVisitor metadataVisitor,
			final IRelativeLocation shareablePath, boolean mutable,
			final int depth, final IProgressMonitor monitor)
			throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			metadata.accept(metadataVisitor, shareablePath, depth, mutable, progress.newChild(98));
		} finally {
			progress.done();
		}
	}	
	
	public IRelativeLocation[] allSharePaths() throws FileSystemException {
		assertReadLocked();
		return metadata.allShares();
	}

	public Collection<IRelativeLocation> allSharePaths(IRelativeLocation parent)
			throws FileSystemException {
		assertReadLocked();
		return metadata.allShares(parent);
	}

	/**
	 * Deletes all info under a path. Outside every share the component is null, so only path-keyed
	 * info is removed. Returns whether any inverse info changed.
	 */
	public boolean deleteTreeInfo(IRelativeLocation shareablePath,
			boolean removeRemoteInfo, IProgressMonitor monitor)
			throws FileSystemException {
		assertReadLocked();
		AbstractLock rule = null;
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			RuleDescriptorPair pair = beginBatching(shareablePath,
					progress.newChild(1));
			ISharingDescriptor desc = pair.desc;
			rule = pair.rule;
			IComponentHandle component;
			IContextHandle connection;
			if (desc != null) {
				component = desc.getComponent();
				connection = desc.getConnectionHandle();
			} else {
				component = null;
				connection = null;
			}
			return deleteTreeInfoInternal(shareablePath, component, connection,
					removeRemoteInfo, progress.newChild(98));
		} finally {
			if (rule != null) {
				endBatching(rule, progress.newChild(1));
			}
			progress.done();
		}
	}

	/**
	 * Removes item and all its remote descendants from the inverse map of the component. Loaded
	 * ones get a fresh local-only identity at their local path so the local files stay tracked;
	 * folders relink their children.
	 */
	public void deleteTreeInfo(IVersionableHandle item,
			IComponentHandle component, IContextHandle connection,
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		AbstractLock rule = null;
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			rule = beginBatching(new ComponentLock(getRoot(), connection, component), progress.newChild(1));
			InverseFileItemInfo info = metadata
					.getFileItemInfo(item, component, connection);
			if (info == null) {
				return;
			}
			// Detaches the item from its remote parent first, unless it is a share root.
			if (info.getParent() != null
					&& metadata.getPathForShareRoot(info
							.getVersionableHandle(), component, connection) == null) {
				updateParentInfoForRemoval(info, component, connection,
						progress.newChild(1));
			}
			List<IVersionableHandle> toDelete = new ArrayList<IVersionableHandle>();
			toDelete.add(item);
			// toDelete is used as a stack, removing from the end, so the tree is handled depth
			// first.
			do {
				IVersionableHandle itemToDelete = toDelete
						.remove(toDelete.size() - 1);
				// Removing the inverse entry returns the info it held, which still carries the
				// local position used below.
				info = metadata.setFileItemInfo(
						itemToDelete, component, connection, null, progress
								.newChild(1));
				IRelativeLocation localPath = getLocalPathInternal(info,
						component, connection);
				if (localPath != null) {
					FileItemInfo fileInfo = getItemInfo(localPath);
					if (fileInfo != null) {
						InverseFileItemInfo newInfo = new InverseFileItemInfo(
								(IVersionableHandle) info
										.getVersionableHandle().getItemType()
										.createItemHandle(UUID.generate(), null),
								false, -1L,
								null,
								null,
								false,
								Collections.EMPTY_MAP,
								info.getLocalParent(),
								info.getLocalName(),
								null,
								-1L,
								null,
								info.getLineDelimiter(),
								null,
								info.getContentType(),
								null,
								-1L,
								null, null,
								-1L,
								info.isExecutable(),
								false,
								info.isDirectoryLink(),
								false, Collections.EMPTY_MAP,Collections.EMPTY_SET,
								
								MetadataProperties.getCurrentProperties(
										info.getOriginalProperties(),info.getChangedProperties(), info.getRemovedProperties()),
										info.getExternalLinks(),
										null						
								);
						metadata.setFileItemInfo(newInfo.getVersionableHandle(),
								component, connection, newInfo, progress
										.newChild(1));
						metadata.setFileItemInfo(localPath, newInfo);
						// Children of a folder must point at the new handle, otherwise their local
						// paths would no longer resolve once they are processed.
						if (info.isFolder()) {
							updateLocalParent(localPath,
									(IFolderHandle) newInfo
											.getVersionableHandle(), component,
									connection, progress.newChild(1));
						}
					}
				}
				toDelete.addAll(info.getRemoteChildren().values());
			} while (!toDelete.isEmpty());
		} finally {
			if (rule != null) {
				endBatching(rule, progress.newChild(1));
			}
			progress.done();
		}
	}

	/**
	 * Walks path-keyed entries under startingPath, remembering the handle at startingPath itself.
	 * When a component is given, each remote-known entry becomes remote-only and each local-only
	 * entry loses its inverse info. Afterwards the remote tree is optionally removed from that
	 * root, and finally the path-keyed entries are deleted. Returns whether any inverse info
	 * changed.
	 */
	private boolean deleteTreeInfoInternal(final IRelativeLocation startingPath,
			final IComponentHandle component, final IContextHandle connection,
			final boolean removeRemoteInfo, IProgressMonitor monitor)
			throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		final List<FileSystemException> exceptions = new ArrayList<FileSystemException>();
		final IVersionableHandle[] root = new IVersionableHandle[1];
		final boolean[] changed = new boolean[1];
		metadata.accept(new IVisitor() {
			public boolean visit(IRelativeLocation path,
					FileItemInfo entry, IProgressMonitor monitor) {
				if (path.equals(startingPath)) {
					root[0] = entry.getVersionableHandle();
				}
				if (component != null) {
					try {
						InverseFileItemInfo info = metadata
								.getFileItemInfo(entry.getVersionableHandle(), component,
										connection);
						// Missing inverse info is only logged as a warning so that the rest of the
						// tree is still processed.
						if (info == null) {
							LoggingHelper.log(FileSystemStatusUtil
									.getStatusFor(IStatus.WARNING, NLS.bind("Inverse metadata is missing for path {0}", path.toString())));
						} else {
							// Both sides must have a state id or both lack one, and present state
							// ids must match. Example: path-keyed state S1 and inverse state S2
							// throws. This IllegalStateException is not collected and ends the
							// operation.
							if (info.getVersionableHandle().hasStateId() != entry.getVersionableHandle().hasStateId()
									|| (info.getVersionableHandle().hasStateId() && !info.getVersionableHandle().sameStateId(entry.getVersionableHandle()))) {
								throw new IllegalStateException(NLS.bind(Messages.CopyFileAreaStore_18, path));
							}
							if (info.getVersionableHandle().hasStateId()) {
								InverseFileItemInfo newInfo = new InverseFileItemInfo(
										info.getVersionableHandle(), 
										false, -1L, 
										info.getParent(),
												info.getName(), info
														.isLoadedWithAnotherName(), info
														.getRemoteChildren(), null, null,
												info.getHash(), 
												info.getContentLength(),
												info.getOriginalLineDelimiter(), info
														.getLineDelimiter(), info
														.getOriginalContentType(), info
														.getContentType(), info
														.getStoredPredecessorHintHash(),
												info.getStoredSize(), info
														.getStoredEncoding(), info
														.getStoredHash(), info
														.getStoredNumLineDelimiters(),
												info.isOriginalExecutable(),
												info.isOriginalExecutable(),
												info.isOriginalDirectoryLink(),
												info.isOriginalDirectoryLink(),
												info.getOriginalProperties(),
												info.getRemovedProperties(),
												info.getChangedProperties(),
												info.getExternalLinks(),
												info.getOriginalExternalLinks()
												);
								metadata.setFileItemInfo(
										entry.getVersionableHandle(), component,
										connection, newInfo, monitor);
							} else {
								metadata.setFileItemInfo(
										entry.getVersionableHandle(), component,
										connection, null, monitor);
							}
							changed[0] = true;
						}
					} catch (FileSystemException e) {
						exceptions.add(e);
					}
				}
				return true;
			}
		}, startingPath, Integer.MAX_VALUE, true, progress.newChild(33));
		// Remote info can be removed only for a remotely known root, and only when requested.
		if (component != null && removeRemoteInfo && root[0] != null && root[0].hasStateId()) {
			changed[0] |= deleteInverseTreeInfo(root[0], connection, component,
					exceptions, progress.newChild(34));
		} else { 			
			progress.setWorkRemaining(33);
		}
		// Path-keyed entries go last, after all inverse lookups have used them.
		metadata.deleteFileItemInfo(startingPath, progress.newChild(33));
		handleExceptions(exceptions, Messages.CopyFileAreaStore_19);
		return changed[0];
	}

	/**
	 * Walks the inverse tree under root. The root is detached from its remote parent unless it is
	 * a share root. Each loaded entry is replaced at its local path by a fresh local-only
	 * identity, with folder children relinked first, and then every entry is removed. Errors go
	 * into exceptions, which the caller reports.
	 */
	protected boolean deleteInverseTreeInfo(final IVersionableHandle root,
			final IContextHandle connection, final IComponentHandle component,
			final List<FileSystemException> exceptions, IProgressMonitor monitor)
			throws FileSystemException {
		final boolean[] changed = new boolean[1];
		metadata.accept(new IRemoteVisitor() {
			public boolean visit(InverseFileItemInfo entry,
					IProgressMonitor monitor) {
				SubMonitor progress = SubMonitor.convert(monitor, 4);
				try {
					if (entry.getVersionableHandle().sameItemId(root)) {
						if (entry.getParent() != null
								&& metadata
										.getPathForShareRoot(entry
												.getVersionableHandle(),
												component, connection) == null) {
							updateParentInfoForRemoval(entry, component,
									connection, progress.newChild(1));
						}
					}
					if (entry.getLocalName() != null) {
						InverseFileItemInfo newInfo = new InverseFileItemInfo(
								(IVersionableHandle) entry
										.getVersionableHandle().getItemType()
										.createItemHandle(UUID.generate(), null),
								false, -1L,
								null,
								null,
								false,
								Collections.EMPTY_MAP,
								entry.getLocalParent(),
								entry.getLocalName(),
								null,
								-1L,
								null,
								entry.getLineDelimiter(),
								null,
								entry.getContentType(),
								null,
								-1L,
								null, null,
								-1L,
								entry.isExecutable(),
								false,
								entry.isDirectoryLink(),
								false, Collections.EMPTY_MAP,Collections.EMPTY_SET,
								
								MetadataProperties.getCurrentProperties(
										entry.getOriginalProperties(),entry.getChangedProperties(), entry.getRemovedProperties()),
										entry.getExternalLinks(),
										null									
								
								
								);
						// The local path is resolved before any write so the parent chain is still
						// the old one.
						IRelativeLocation localPath = getLocalPathInternal(
								entry, component, connection);
						if (entry.getVersionableHandle() instanceof IFolderHandle) {
							updateLocalParent(localPath,
									(IFolderHandle) newInfo
											.getVersionableHandle(), component,
									connection, progress.newChild(1));
						}
						metadata.setFileItemInfo(localPath, newInfo);
						metadata.setFileItemInfo(newInfo.getVersionableHandle(),
								component, connection, newInfo, progress
										.newChild(1));
					}
					metadata.setFileItemInfo(entry.getVersionableHandle(),
							component, connection, null, progress.newChild(1));
					changed[0] = true;
				} catch (FileSystemException e) {
					exceptions.add(e);
				}
				progress.done();
				return true;
			}
		}, root, component, connection, Integer.MAX_VALUE, true, monitor);
		return changed[0];
	}

	/**
	 * Locks the components of both paths. The destination must be inside a share. Any existing
	 * info at the destination is deleted first, unless both paths name the same location under
	 * this store's case sensitivity. Then the subtree moves within one component or into another.
	 */
	public void moveTreeInfo(IRelativeLocation sourcePath,
			IRelativeLocation destinationPath, boolean remoteMove,
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		RuleDescriptorPairForMove pair = null;
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			pair = beginBatching(sourcePath, destinationPath, progress.newChild(1));
			ISharingDescriptor sourceDesc = pair.sourceDesc;
			ISharingDescriptor destDesc = pair.destDesc;
			if (destDesc == null) {
				throw new AssertionFailedException(NLS.bind("No sharing descriptor found for path ''{0}''", destinationPath.toString()));
			}
			// First check if deleting anything at the destination
			// Anything at the destination is to be removed even if the path
			// is getting move over a part of itself
			FileItemInfo destInfo = metadata.getFileItemInfo(destinationPath);
			if ( destInfo != null &&
				 ! sourcePath.sameLocation(destinationPath, metadata.isCaseSensitive())) {
				deleteTreeInfoInternal(destinationPath, destDesc.getComponent(), destDesc.getConnectionHandle(), false, progress.newChild(1));
			}
			if (this.sameWorkspaceComponent(sourceDesc, destDesc)) {
				moveSubtree(sourcePath, sourceDesc, destinationPath, remoteMove, progress.newChild(97));
			} else {
				moveSubtreeToWC(sourcePath, sourceDesc, destinationPath, destDesc, progress.newChild(97));
			}
		} finally {
			if (pair != null)
				pair.endBatching(progress.newChild(1));
			progress.done();
		}
	}

	/**
	 * Moves a subtree into another component: requires info at the source and at the destination's
	 * parent but none at the destination. It then runs the same ordered steps as a share-root
	 * migration, with the subtree root placed under the destination parent and name, and removes
	 * the source from its old remote parent.
	 */
	private void moveSubtreeToWC(IRelativeLocation sourcePath,
			ISharingDescriptor sourceDesc, IRelativeLocation destinationPath, ISharingDescriptor destDesc, 
			SubMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		// Check that the source and destination paths are correct.
		FileItemInfo sourceFileItemInfo = metadata.getFileItemInfo(sourcePath);
		if (sourceFileItemInfo == null) {
			throw new AssertionFailedException("File item info expected but not found at source path " +sourcePath.toString());
		}
		IVersionableHandle sourceVersionable = sourceFileItemInfo.getVersionableHandle();
		FileItemInfo destFileItemInfo = metadata.getFileItemInfo(destinationPath);
		if (destFileItemInfo != null) {
			throw new AssertionFailedException("File item info found but not expected at destination path " + destinationPath.toString());
		}
		FileItemInfo destinationParentInfo = metadata.getFileItemInfo(destinationPath.getParent());
		if (destinationParentInfo == null) {
			throw new AssertionFailedException("File item info not found but expected for parent of destination path " + destinationPath.toString());
		}
		
		/*
		 * 1) correct any local info (remove any LOCAL CHANGES/INFO, but only
		 * for remote versionables that exist locally)
		 */
		removeLocalInfoFromInverseMetadata(sourcePath, sourceDesc
				.getComponent(), sourceDesc.getConnectionHandle(), progress
				.newChild(25));
		/*
		 * 2) assign new UUIDs to the locally present items of the remote
		 * subtree; this is done after 1.
		 */
		assignNewUUIDsToRemoteSharesWithNoLocal(sourceVersionable, sourceDesc
				.getComponent(), sourceDesc.getConnectionHandle(), progress
				.newChild(20));
		/*
		 * 3) move inverse metadata for remote VERSIONABLE items to the new
		 * WC
		 */
		moveInverseMetadataToNewWC(sourceVersionable, sourceDesc, (IFolderHandle) destinationParentInfo
				.getVersionableHandle(), destinationPath.getName(), destDesc, progress.newChild(20));
	
		// Delete the entry in the inverse metadata for the source
		InverseFileItemInfo sourceParentInfo = metadata.getFileItemInfo(sourceFileItemInfo.getParent(),
				sourceDesc.getComponent(), sourceDesc.getConnectionHandle());
		metadata.setFileItemInfo(sourceFileItemInfo.getParent(), sourceDesc.getComponent(), sourceDesc.getConnectionHandle(), 
				sourceParentInfo.removeRemoteChild(sourcePath.getName()), progress.newChild(10));
		
		/*
		 * 4) correct inverse metadata for LOCAL items
		 */
		fixInverseMetadataForLocalItems(sourcePath, sourceDesc, (IFolderHandle) destinationParentInfo
				.getVersionableHandle(), destDesc, destinationPath.getName(), progress.newChild(25));
		// Path-keyed entries move last, after all inverse updates have read them at the source
		// path.
		if (!sourcePath.equals(destinationPath)) {
			metadata.moveFileItemInfo(sourcePath, destinationPath);
		}
		progress.done();
	}
	
	/**
	 * Move inverse metadata for remote versionable items 
	 * @param sourceRoot versionable item at the root of the tree being moved
	 * @param destinationParent parent at the destination that the source root is moved into
	 * @param destinationDesc
	 * @param monitor
	 * @throws FileSystemException
	 */
	private void moveInverseMetadataToNewWC(IVersionableHandle sourceRoot,
			final ISharingDescriptor sourceDesc,
			final IFolderHandle destinationParent,
			final String destinationName, final ISharingDescriptor destinationDesc,
			SubMonitor progress) throws FileSystemException {
		final List<FileSystemException> exceptions = new ArrayList<FileSystemException>();
		// Each entry under sourceRoot is removed from the source component and stored in the
		// destination component. The subtree root is placed under destinationParent with
		// destinationName, and every entry new to the destination is added to its remote parent's
		// children, with a numeric suffix appended to the entry's remote name when taken. An entry
		// the destination already knew is restored from the value the write returned.
		metadata.accept(new IRemoteVisitor() {
			public boolean visit(InverseFileItemInfo entry,
					IProgressMonitor monitor) {
				SubMonitor progress = SubMonitor.convert(monitor, 4);
				InverseFileItemInfo oldFI;
				IVersionableHandle versionableHandle;
				try {
					versionableHandle = entry.getVersionableHandle();
					metadata.setFileItemInfo(versionableHandle, sourceDesc
							.getComponent(), sourceDesc.getConnectionHandle(),
							null, progress.newChild(1));
					IFolderHandle parentVersionable;
					String name;
					if (sourceRoot.sameItemId(entry.getVersionableHandle())) {
						parentVersionable = destinationParent;
						name = destinationName;
					}
					else {
						parentVersionable = entry.getParent();
						name = entry.getName();
					}
					InverseFileItemInfo newFI = entry.forMoveToNewWC(
							parentVersionable, name);
					oldFI = metadata.setFileItemInfo(
							versionableHandle, destinationDesc.getComponent(),
							destinationDesc.getConnectionHandle(), newFI,
							progress.newChild(1));
					if (oldFI == null) {
						InverseFileItemInfo parentFI = metadata
								.getFileItemInfo(parentVersionable, destinationDesc.getComponent(),
										destinationDesc.getConnectionHandle());
						if (parentFI.getRemoteChildren().containsKey(name)) {
							int cnt = 0;
							do {
								name = entry.getName()
										+ Integer.toString(cnt);
								cnt += 1;
							} while (parentFI.getRemoteChildren()
									.containsKey(name));

							newFI = entry.forMoveToNewWC(parentVersionable,
									name);
							metadata.setFileItemInfo(versionableHandle,destinationDesc.getComponent(),
									destinationDesc.getConnectionHandle(), newFI, progress
											.newChild(1));
						}
						parentFI = parentFI.addRemoteChild(
								name, versionableHandle);
						metadata.setFileItemInfo(parentFI
								.getVersionableHandle(), destinationDesc.getComponent(), destinationDesc.getConnectionHandle(),
								parentFI, progress.newChild(1));
					} else {
						metadata.setFileItemInfo(versionableHandle, destinationDesc.getComponent(), destinationDesc.getConnectionHandle(),
								oldFI, progress.newChild(2));
					}
				} catch (FileSystemException e) {
					exceptions.add(e);
				}
				progress.done();
				return true;
			}
		}, sourceRoot, sourceDesc.getComponent(), sourceDesc
				.getConnectionHandle(), Integer.MAX_VALUE, true, progress);
		handleExceptions(exceptions, Messages.CopyFileAreaStore_14);
		return;
	}

	/**
	 * Correct inverse metadata for LOCAL items.
	 * @param sourcePath
	 * @param sourceDesc
	 * @param destinationParent
	 * @param destinationDesc
	 * @param destinationName
	 * @param monitor
	 * @throws FileSystemException
	 */
	private void fixInverseMetadataForLocalItems(final IRelativeLocation sourcePath,
			final ISharingDescriptor sourceDesc,
			final IFolderHandle destinationParent, final ISharingDescriptor destinationDesc,
			final String destinationName, 
			SubMonitor progress) throws FileSystemException {
			final List<FileSystemException> exceptions = new ArrayList<FileSystemException>();
			// For each path-keyed entry under sourcePath, local-only items leave the source
			// component. The source path itself takes the destination parent and name; other
			// entries take their path-keyed parent. Missing inverse info in the destination is
			// created; existing info is updated with local data using the same length and hash
			// rule, and written both at the path and in the inverse map.
			metadata.accept(new IVisitor() {
				public boolean visit(IRelativeLocation path,
						FileItemInfo entry, IProgressMonitor monitor) {
					SubMonitor progress = SubMonitor.convert(monitor, 2);
					try {
						if (!entry.getVersionableHandle().hasStateId()) {
							metadata.setFileItemInfo(entry.getVersionableHandle(),
									sourceDesc.getComponent(), sourceDesc
											.getConnectionHandle(), null, progress
											.newChild(1));
						}
						InverseFileItemInfo inverse = metadata
								.getFileItemInfo(entry.getVersionableHandle(),
										destinationDesc.getComponent(), destinationDesc
												.getConnectionHandle());
						IFolderHandle parentHandle; 
						String name;
						if (path.equals(sourcePath))
						{
							parentHandle = destinationParent;
							name = destinationName;
						}
						else
						{
							FileItemInfo parentInfo = metadata.getFileItemInfo(path
									.getParent());
							parentHandle = (IFolderHandle) parentInfo
									.getVersionableHandle();
							name = path.getName();		
						}

						if (inverse == null) {
							inverse = entry.createInverseFileItemInfoForLocalItem(
									parentHandle, name);
							metadata.setFileItemInfo(inverse
									.getVersionableHandle(), destinationDesc
									.getComponent(), destinationDesc.getConnectionHandle(),
									inverse, progress.newChild(1));
						} else {
							// update
							long timeStamp;
							boolean modified;
							if (inverse.isFolder()) {
								timeStamp = -1L;
								modified = false;
							} else {
								// Same length and hash keep the entry's modified flag and check
								// stamp; otherwise the file counts as modified with stamp -1.
								if (entry.getContentLength() == inverse
										.getContentLength()
										&& inverse.getHash().equals(
												entry.getHash())) {
									timeStamp = entry
											.getLastContentChangeCheckStamp();
									modified = entry.isContentChanged();
								} else {
									timeStamp = -1L;
									modified = true;
								}
							}
							inverse = inverse.updateLocalInfo(entry, modified,
									timeStamp, parentHandle,
									name);

							metadata.setFileItemInfo(path, inverse);
							metadata.setFileItemInfo(entry.getVersionableHandle(),
									destinationDesc.getComponent(), destinationDesc
											.getConnectionHandle(), inverse, progress
											.newChild(1));
						}
					} catch (FileSystemException e) {
						exceptions.add(e);
					}
					progress.done();
					return true;
				}
			}, sourcePath, Integer.MAX_VALUE, true, progress);
			handleExceptions(exceptions, Messages.CopyFileAreaStore_15);
		}
	
	/**
	 * Moves a subtree inside one component. The source must not be the share root. Local parent
	 * and name always follow the destination; remote parent and name follow it only for a remote
	 * move. Remote children and property sets come from the old inverse info. Without info at the
	 * source only the path-keyed entries move.
	 */
	private void moveSubtree(IRelativeLocation sourcePath, ISharingDescriptor sourceDesc, IRelativeLocation destinationPath, boolean remoteMove, IProgressMonitor monitor)
			throws FileSystemException {
		FileItemInfo info = metadata.getFileItemInfo(sourcePath);
		if (info == null) {
			// nothing to even consider:
		} else {
			SubMonitor progress = SubMonitor.convert(monitor, 2);
			Assert.isTrue(
					!info.getVersionableHandle().sameItemId(sourceDesc.getRootVersionable()));
			FileItemInfo parentInfo = metadata
					.getFileItemInfo(destinationPath.getParent());
			IFolderHandle parent = (IFolderHandle) parentInfo
					.getVersionableHandle();
			String name = destinationPath.getName();
			IFolderHandle remoteParent;
			String remoteName;
			if (remoteMove) {
				remoteParent = parent;
				remoteName = name;
			} else {
				remoteParent = info.getParent();
				remoteName = info.getName();
			}
			InverseFileItemInfo oldInverseInfo = metadata
					.getFileItemInfo(info.getVersionableHandle(), sourceDesc
							.getComponent(), sourceDesc.getConnectionHandle());
			InverseFileItemInfo newInfo = new InverseFileItemInfo(info
					.getVersionableHandle(), info.isContentChanged(), info
					.getLastContentChangeCheckStamp(), remoteParent,
					remoteName, info.isLoadedWithAnotherName(),
					oldInverseInfo.getRemoteChildren(), parent, name, info
							.getHash(), info.getContentLength(), info
							.getOriginalLineDelimiter(), info
							.getLineDelimiter(), info
							.getOriginalContentType(), info.getContentType(),
					info.getStoredPredecessorHintHash(), info.getStoredSize(),
					info.getStoredEncoding(), info.getStoredHash(), info
							.getStoredNumLineDelimiters(), info.isExecutable(),
					info.isOriginalExecutable(), info.isDirectoryLink(), info
							.isOriginalDirectoryLink(),oldInverseInfo.getOriginalProperties(),oldInverseInfo.getRemovedProperties(),oldInverseInfo.getChangedProperties(),
							info.getExternalLinks(),info.getOriginalExternalLinks()
					);
			// The previous path-keyed info supplies the old remote parent and name, so a remote
			// move renames or re-parents the child entry; a local-only move leaves the remote
			// children unchanged.
			updateParentInfoForChange(newInfo, info, sourceDesc.getComponent(), sourceDesc
					.getConnectionHandle(), progress.newChild(1));
			metadata.setFileItemInfo(info.getVersionableHandle(), sourceDesc
					.getComponent(), sourceDesc.getConnectionHandle(), newInfo,
					progress.newChild(1));
			// Only a remote move changes remote fields, so only then is the path-keyed entry
			// rewritten before it is moved.
			if (remoteMove) {
				metadata.setFileItemInfo(sourcePath, newInfo);
			}
		}
		metadata.moveFileItemInfo(sourcePath, destinationPath);
	}

	/**
	 * Gives direct access to the store, without the read-lock assertion or any batching.
	 */
	public ISharingMetadata internalGetMetadata() {
		return metadata;
	}

	/**
	 * Deregistration goes through the manager, keyed by this area's root.
	 */
	public void close() throws FileSystemException {
		CopyFileAreaManager.instance.deregister(this.getRoot(), false, null);
	}

	/**
	 * Pending local changes of this root are cleared even when releasing the metadata throws.
	 */
	void release(boolean eraseMetadata) throws FileSystemException {
		try {
			metadata.release(eraseMetadata);
		} finally {
            LocalChangeManager.getInstance().clearPendingChanges(this.getRoot());
		}
	}

	/**
	 * Closes the metadata store while the read lock is asserted.
	 */
	public void sync() throws FileSystemException {
		assertReadLocked();
		metadata.close();
	}

	public ILocation getRoot() {
		return path;
	}

	public boolean isCaseSensitive() {
		return metadata.isCaseSensitive();
	}
	
	/**
	 * Updates the configuration state of every share of the component and connection under one
	 * component lock, one work unit per share.
	 */
	public void setConfigurationState(IContextHandle connectionHandle, IComponentHandle component, ISyncTime beforeConfigurationState, ISyncTime configurationState, IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		AbstractLock rule = beginBatching(new ComponentLock(getRoot(), connectionHandle, component), progress
				.newChild(1));
		try {
			Map<IRelativeLocation, ISharingDescriptor> sharingDescriptors = metadata.getSharingDescriptors(component, connectionHandle);
			SubMonitor subProgress = progress.newChild(98);
			subProgress.setWorkRemaining(sharingDescriptors.size());
			for (Map.Entry<IRelativeLocation, ISharingDescriptor> entry : sharingDescriptors.entrySet()) {
				ISharingDescriptor descriptor = entry.getValue();
				IRelativeLocation sharePath = entry.getKey();
				updateConfigurationState(sharePath, descriptor, beforeConfigurationState, configurationState, subProgress);
			}
			subProgress.done();
		} finally {
			endBatching(rule, progress.newChild(1));
			progress.done();
		}
	}

	/**
	 * Applies a state change only if beforeConfigurationState matches the recorded state, or is
	 * null. On a mismatch nothing changes when the recorded state already equals the target;
	 * otherwise a descriptor in the unknown state is reset to TIME_NONE. Example: recorded T1,
	 * before T1, after T2 sets T2; recorded T3, before T1, after T2 only resets an unknown
	 * descriptor. Each write queues an event with code 6. The cast requires the store to return
	 * SharingDescriptor instances.
	 */
	private void updateConfigurationState(IRelativeLocation sharePath, ISharingDescriptor sharingDescriptor, ISyncTime beforeConfigurationState, ISyncTime configurationState, SubMonitor subProgress) throws FileSystemException {
		SharingDescriptor descriptor = (SharingDescriptor) sharingDescriptor;
		if (beforeConfigurationState != null && !beforeConfigurationState.equals(descriptor.getConfigurationState())) {
			if (configurationState.equals(descriptor.getConfigurationState())) {
				subProgress.worked(1);
			} else {
				if (descriptor.isUnknownState()) {
					ISharingDescriptor newDescriptor = new SharingDescriptor(descriptor, ISyncTime.TIME_NONE);
					metadata.setSharingDescriptor(sharePath, newDescriptor, subProgress.newChild(1));
					CopyFileAreaManager.instance.batchingLock
					.addChange(new CopyFileAreaEvent(newDescriptor.getRootVersionable(),
							this, sharePath, 6));
				}
			}
		} else {
			ISharingDescriptor newDescriptor = new SharingDescriptor(descriptor, configurationState);
			metadata.setSharingDescriptor(sharePath, newDescriptor, subProgress.newChild(1));
			CopyFileAreaManager.instance.batchingLock
			.addChange(new CopyFileAreaEvent(newDescriptor.getRootVersionable(),
					this, sharePath, 6));
		}
	}

	/**
	 * Finds the share path through the share root item's local path and writes the new state only
	 * when it differs from the recorded one.
	 */
	public void setConfigurationState(IContextHandle connectionHandle, IComponentHandle component, IVersionableHandle shareRootItem, ISyncTime configurationState, IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		AbstractLock rule = beginBatching(new ComponentLock(getRoot(), connectionHandle, component), progress
				.newChild(1));
		try {
			IRelativeLocation sharePath = getLocalPathInternal(shareRootItem, component, connectionHandle);
			if (sharePath != null) {
				SharingDescriptor descriptor = (SharingDescriptor) metadata.getSharingDescriptor(sharePath);
				if (descriptor != null && !configurationState.equals(descriptor.getConfigurationState())) {
					ISharingDescriptor newDescriptor = new SharingDescriptor(descriptor, configurationState);
					metadata.setSharingDescriptor(sharePath, newDescriptor, progress.newChild(98));
					CopyFileAreaManager.instance.batchingLock
					.addChange(new CopyFileAreaEvent(newDescriptor.getRootVersionable(),
							this, sharePath, 6));
				}
			}
			progress.setWorkRemaining(1); // Finish the 100 units of work if the share paths is null or if the share descriptor is null or if the new state is equal to the old state, otherwise, it has already been done.
		} finally {
			endBatching(rule, progress.newChild(1));
			progress.done();
		}
	}

	/**
	 * Acts only when the descriptor at sharePath belongs to this component and connection, then
	 * applies the before and after rule.
	 */
	public void setConfigurationState(IContextHandle connectionHandle, IComponentHandle component, IRelativeLocation sharePath, ISyncTime beforeConfigurationState, ISyncTime configurationState, IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		AbstractLock rule = beginBatching(new ComponentLock(getRoot(), connectionHandle, component), progress
				.newChild(1));
		try {
			ISharingDescriptor descriptor = metadata.getSharingDescriptor(sharePath);
			if (descriptor != null && descriptor.getComponent().sameItemId(component) && descriptor.getConnectionHandle().sameItemId(connectionHandle)) {
				updateConfigurationState(sharePath, descriptor, beforeConfigurationState, configurationState, progress.newChild(98));
			}
			progress.setWorkRemaining(1); // Finish the 100 units of work if the
			// share paths is null or if the share descriptor is null or if the
			// new state is equal to the old state, otherwise, it has already
			// been done.
		} finally {
			endBatching(rule, progress.newChild(1));
			progress.done();
		}
	}
	
	/**
	 * Writes the state unconditionally, but only to a descriptor of this component and connection
	 * whose state differs.
	 */
	public void setConfigurationState(IContextHandle connectionHandle, IComponentHandle component, IRelativeLocation sharePath, ISyncTime configurationState, IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		AbstractLock rule = beginBatching(new ComponentLock(getRoot(), connectionHandle, component), progress
				.newChild(1));
		try {
			SharingDescriptor descriptor = (SharingDescriptor) metadata.getSharingDescriptor(sharePath);
			if (descriptor != null && descriptor.getComponent().sameItemId(component) && descriptor.getConnectionHandle().sameItemId(connectionHandle) && !configurationState.equals(descriptor.getConfigurationState())) {
				ISharingDescriptor newDescriptor = new SharingDescriptor(descriptor, configurationState);
				metadata.setSharingDescriptor(sharePath, newDescriptor, progress.newChild(98));
				CopyFileAreaManager.instance.batchingLock
				.addChange(new CopyFileAreaEvent(newDescriptor.getRootVersionable(),
						this, sharePath, 6));
			}
			progress.setWorkRemaining(1); // Finish the 100 units of work if the share paths is null or if the share descriptor is null or if the new state is equal to the old state, otherwise, it has already been done.
		} finally {
			endBatching(rule, progress.newChild(1));
			progress.done();
		}
	}

	/**
	 * Resets the state of a descriptor of this component and connection to TIME_NONE, even when it
	 * already holds that value.
	 */
	public void setUnknownConfigurationState(IContextHandle connectionHandle, IComponentHandle component, IRelativeLocation sharePath, IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		AbstractLock rule = beginBatching(new ComponentLock(getRoot(), connectionHandle, component), progress
				.newChild(1));
		try {
			SharingDescriptor descriptor = (SharingDescriptor) metadata.getSharingDescriptor(sharePath);
			if (descriptor != null && descriptor.getComponent().sameItemId(component) && descriptor.getConnectionHandle().sameItemId(connectionHandle)) {
				ISharingDescriptor newDescriptor = new SharingDescriptor(descriptor, ISyncTime.TIME_NONE);
				metadata.setSharingDescriptor(sharePath, newDescriptor, progress.newChild(98));
				CopyFileAreaManager.instance.batchingLock
				.addChange(new CopyFileAreaEvent(newDescriptor.getRootVersionable(),
						this, sharePath, 6));
			}
			progress.setWorkRemaining(1); // Finish the 100 units of work if the share path's descriptor is missing or belongs to another component, otherwise, it has already been done.
		} finally {
			endBatching(rule, progress.newChild(1));
			progress.done();
		}
	}

	public boolean isLoaded(IComponentHandle component,
			IContextHandle connection, IProgressMonitor monitor)
			throws FileSystemException {
		assertReadLocked();
		return internalIsLoaded(component, connection, monitor);
	}

	/**
	 * Package-level variant without the read-lock assertion.
	 */
	boolean internalIsLoaded(IComponentHandle component,
			IContextHandle connection, IProgressMonitor monitor)
			throws FileSystemException {
		return metadata.isLoaded(component, connection, monitor);
	}

	public Collection<LoadedConfigurationDescriptor> allLoadedComponents(
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		return internalAllLoadedComponents(monitor);
	}


	/**
	 * Package-level variant without the read-lock assertion.
	 */
	Collection<LoadedConfigurationDescriptor> internalAllLoadedComponents(
			IProgressMonitor monitor) throws FileSystemException {
		return metadata.allLoadedComponents(monitor);
	}

	public Collection<? extends IConfigurationDescriptor> allLoadedContexts(
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		return internalAllLoadedContexts(monitor);
	}

	/**
	 * Returns the same loaded-component collection, typed as configuration descriptors.
	 */
	Collection<? extends IConfigurationDescriptor> internalAllLoadedContexts(
			IProgressMonitor monitor) throws FileSystemException {
		return metadata.allLoadedComponents(monitor);
	}

	/**
	 * A null descriptor is rejected. When the recorded before state is -1 and overwriting is not
	 * allowed, nothing is written; otherwise the new state is recorded through componentLoaded
	 * with the descriptor's ids and names, which also asserts the read lock.
	 */
	public void updateWorkspaceComponentState(
			long workspaceComponentState,
			boolean overwriteWithAfterStateIfBeforeStateIsUnknown,
			LoadedConfigurationDescriptor configurationDescriptor,
			IProgressMonitor monitor) throws FileSystemException {
		if (configurationDescriptor == null) {
			throw new IllegalArgumentException(Messages.CopyFileAreaUtil_ErrorUpdatingWorkspaceComponentStateInMetadata);
		}
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		if (configurationDescriptor.workspaceComponentState == -1L
				&& !overwriteWithAfterStateIfBeforeStateIsUnknown) {
			// Do not set the after state when the before state is unknown.
			progress.done();
		} else {
			componentLoaded(new LoadedConfigurationDescriptor(
					configurationDescriptor.getRepositoryId(),
					configurationDescriptor.getConnectionHandle(),
					configurationDescriptor.connectionName,
					configurationDescriptor.getComponentHandle(),
					configurationDescriptor.componentName,
					workspaceComponentState), progress.newChild(100));
		}
	}

	/**
	 * Records desc under its component lock. The event with code 7 is queued only when the store
	 * call returns null, meaning no earlier record existed.
	 */
	public void componentLoaded(LoadedConfigurationDescriptor desc,
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		AbstractLock rule = beginBatching(
				new ComponentLock(getRoot(),
						desc.connectionHandle, desc.componentHandle),
				progress.newChild(1));
		try {
			boolean alreadyLoaded = metadata.componentLoaded(desc,
					progress.newChild(98)) != null;
			if (!alreadyLoaded) {
				CopyFileAreaManager.instance.batchingLock
						.addChange(new CopyFileAreaEvent(null, this, null,
								7));
			}
		} finally {
			endBatching(rule, progress.newChild(1));
			progress.done();
		}
	}

	/**
	 * Refuses while the component still has shares here. The event with code 8 is queued only when
	 * the store call returns a previous record.
	 */
	public void componentUnloaded(IComponentHandle component,
			IContextHandle connection, IProgressMonitor monitor)
			throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		AbstractLock rule = beginBatching(new ComponentLock(getRoot(), connection, component), progress
				.newChild(1));
		try {
			if (metadata.hasShares(component, connection, progress
					.newChild(49))) {
				throw new FileSystemException(Messages.CopyFileAreaStore_20);
			}
			boolean wasLoaded = metadata.componentUnloaded(component,
					connection, progress.newChild(49)) != null;
			if (wasLoaded) {
				CopyFileAreaManager.instance.batchingLock
						.addChange(new CopyFileAreaEvent(null, this, null,
								8));
			}
		} finally {
			endBatching(rule, progress.newChild(1));
			progress.done();
		}
	}

	public boolean isCorrupted() {
		assertReadLocked();
		return metadata.isCorrupted();
	}

	public int getNumShares(IComponentHandle component,
			IContextHandle connection, IProgressMonitor monitor)
			throws FileSystemException {
		assertReadLocked();
		return internalGetNumShares(component, connection, monitor);
	}

	/**
	 * Counts the component's shares without any batching lock.
	 */
	int internalGetNumShares(IComponentHandle component,
			IContextHandle connection, IProgressMonitor monitor)
			throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		int result = metadata.getSharingDescriptors(component, connection)
				.size();
		progress.done();
		return result;
	}

	/**
	 * Reads the shares under the component lock; the returned map is used after the lock is
	 * released.
	 */
	public Map<IRelativeLocation, ISharingDescriptor> getShares(
			IContextHandle context, IComponentHandle component,
			IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		AbstractLock rule = beginBatching(new ComponentLock(getRoot(), context, component), progress
				.newChild(1));
		try {
			return metadata.getSharingDescriptors(component, context);
		} finally {
			endBatching(rule, progress.newChild(1));
			progress.done();
		}
	}

	/**
	 * No errors returns normally; one error is wrapped in a FileSystemException with message;
	 * several become one MultiStatus inside a FileSystemStatusException.
	 */
	private void handleExceptions(List<FileSystemException> exceptions, String message)
			throws FileSystemException {
		if (!exceptions.isEmpty()) {
			if (exceptions.size() == 1) {
				throw new FileSystemException(message, exceptions.get(0));
			}
			MultiStatus multi = new MultiStatus("com.ibm.team.filesystem.client", 0,
					message, null);
			Iterator<FileSystemException> i = exceptions.iterator();
			while (i.hasNext()) {
				FileSystemException ex = i.next();
				multi.add(FileSystemStatusUtil.getStatusFor(ex));
			}
			throw new FileSystemStatusException(multi);
		}
	}


	/**
	 * Replaces only the three property sets of the item's inverse info and copies every other
	 * field. The item must have inverse info, otherwise getItemInfo flags corruption and throws.
	 * Path-keyed info is not changed. Returns the previous sets.
	 */
	public MetadataProperties setProperties(IContextHandle connection,
			IComponentHandle component, IVersionableHandle item, MetadataProperties properties, IProgressMonitor monitor) throws FileSystemException {
		assertReadLocked();
		AbstractLock rule = null;
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			rule = beginBatching(new ComponentLock(getRoot(), connection, component), progress.newChild(1));
			InverseFileItemInfo info = getItemInfo(item, component, connection, true);
			InverseFileItemInfo newInfo = new InverseFileItemInfo(
					info.getVersionableHandle(), 
					info.isContentChanged(), 
					info.getLastContentChangeCheckStamp(), 
					info.getParent(),
					info.getName(), 
					info.isLoadedWithAnotherName(), 
					info.getRemoteChildren(), 
					info.getLocalParent(),
					info.getLocalName(), 
					info.getHash(), 
					info.getContentLength(),
					info.getOriginalLineDelimiter(), 
					info.getLineDelimiter(), 
					info.getOriginalContentType(), 
					info.getContentType(), 
					info.getStoredPredecessorHintHash(),
					info.getStoredSize(), 
					info.getStoredEncoding(), 
					info.getStoredHash(), 
					info.getStoredNumLineDelimiters(),
					info.isExecutable(),
					info.isOriginalExecutable(),
					info.isDirectoryLink(),
					info.isOriginalDirectoryLink(),
					properties.getOriginalProperties(), 
					properties.getRemovedProperties(), 
					properties.getChangedProperties(),
					info.getExternalLinks(),
					info.getOriginalExternalLinks()
					);

			metadata.setFileItemInfo(item, component, connection, newInfo,
					progress.newChild(1));
			
			return new MetadataProperties(info.getOriginalProperties(), info.getChangedProperties(), info.getRemovedProperties());
		} finally {
			if (rule != null) {
				endBatching(rule, progress.newChild(1));
			}
			progress.done();
		}
	}

	
	/**
	 * Holds the acquired lock and the descriptor seen while acquiring it; the caller must release
	 * rule even when desc is null.
	 */
	protected static class RuleDescriptorPair {
		protected AbstractLock rule;
		protected ISharingDescriptor desc;
	}

	protected static class RuleDescriptorPairForMove {
		protected AbstractLock rule;

		protected ISharingDescriptor sourceDesc;
		protected ISharingDescriptor destDesc;

		/**
		 * Chooses the lock: both descriptors null gives the null rule; only the destination gives
		 * its component lock; different components give both, combined; a null destination or the
		 * same component gives the source's lock. Example: source in C1 and destination in C2
		 * locks C1 and C2 together.
		 */
		protected void beginBatching(ILocation cfaRoot, ISharingDescriptor sourceDesc,
				ISharingDescriptor destDesc, SubMonitor monitor)
				 {
			this.sourceDesc = sourceDesc;
			this.destDesc = destDesc;
			AbstractLock lock;
			if (sourceDesc == null && destDesc == null) {
				lock = BatchingLock.NULL_SCHEDULING_RULE;
			} else if (sourceDesc == null && destDesc != null) {
				lock = new ComponentLock(cfaRoot, destDesc.getConnectionHandle(), destDesc.getComponent());
			} else if (!(destDesc == null || sameWSC(sourceDesc, destDesc))) {
				lock = MultiLock.combine(new ComponentLock(cfaRoot, sourceDesc.getConnectionHandle(), sourceDesc.getComponent()),
						new ComponentLock(cfaRoot, destDesc.getConnectionHandle(), destDesc.getComponent()));
			} else {
				lock = new ComponentLock(cfaRoot, sourceDesc.getConnectionHandle(), sourceDesc.getComponent());
			}
			this.rule = CopyFileAreaStore.beginBatching(lock, monitor);
		}

		/**
		 * True when the recorded source and destination descriptors still match the current ones
		 * by component and connection; null matches only null.
		 */
		protected boolean descriptorsInSameComponent(ISharingDescriptor currentSourceDesc ,
				ISharingDescriptor currentDestDesc) {
			if ( sameWSC(sourceDesc, currentSourceDesc) &&
					sameWSC(destDesc, currentDestDesc) ) {
				return true;
			}
			return false;
		}
		
		/**
		 * Null-aware comparison by component and connection item ids.
		 */
		private boolean sameWSC(ISharingDescriptor desc1, ISharingDescriptor desc2) {
			if (desc1 == null) {
				if (desc2 == null) {
					return true;
				} else {
					return false;
				}
			}
			if (desc2 == null) {
				return false;
			}
			if (!desc1.getComponent().sameItemId(desc2.getComponent())) {
				return false;
			}
			if (!desc1.getConnectionHandle().sameItemId(desc2.getConnectionHandle())) {
				return false;
			}
			return true;
		}
		
		/**
		 * Clears rule after releasing, so calling this a second time does nothing.
		 */
		public void endBatching(SubMonitor monitor) throws FileSystemException {
			if (rule != null) {
				CopyFileAreaStore.endBatching(rule, monitor);
				rule = null;
			}
		}

	}


	/**
	 * Work done on the store in one go. Besides client exceptions it may throw E.
	 */
	public interface IOperation<E extends Exception> {
		void execute(IProgressMonitor monitor) throws com.ibm.team.filesystem.client.FileSystemClientException, E;
	}
}
