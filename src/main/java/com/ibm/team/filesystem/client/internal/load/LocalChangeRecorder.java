/*
 * Records what the user had changed locally in a sandbox while a load overwrites it, then replays
 * those changes onto the loaded files and turns anything that does not replay cleanly into local
 * conflict records. During the load, the remember and preserve methods back up files or subtrees
 * to safe locations and fill one LocalChangeRecord per item id in a shared map. replayLocalChanges
 * then runs performAutoResolve once. That method finds each item's shareable and replays
 * modifications, then moves and renames over repeated passes, then deletions, and finally
 * auto-merges content that could not simply be restored. Failures are gathered into a single
 * status. A second part answers queries against the pending local change array, so callers can
 * tell whether a shareable or its descendants hold local work.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IMetadataProperties;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileContentMerger;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.team.filesystem.client.internal.IShareableVisitor;
import com.ibm.team.filesystem.client.internal.LinkInfo;
import com.ibm.team.filesystem.client.internal.LinkType;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictRecord;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictTracker;
import com.ibm.team.filesystem.client.internal.utils.VersionableStateCache;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedBufferedInputStream;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class LocalChangeRecorder {

	/**
	 * Sandbox whose files are backed up, restored and moved; the constructor rejects null.
	 */
	private ISandbox sandbox;
	/**
	 * Source of existing conflict records and of the connection and component context used to find
	 * shareables during replay.
	 */
	private LocalConflictTracker conflictTracker;
	/**
	 * One record per item id, so handles with different state ids share a record. Every access
	 * synchronizes on this map itself.
	 */
	private Map<UUID, LocalChangeRecord> changesToReplay = new HashMap<UUID, LocalChangeRecord>();
	/**
	 * Pending local changes used only by the query methods. It may be null, in which case those
	 * queries find nothing; updatePendingChanges merges in new entries.
	 */
	private ILocalChange[] localChanges;
	/**
	 * Set in a finally block after the first replay attempt, so a replay that threw is still not
	 * retried.
	 */
	private boolean localChangesReplayed = false;
	/**
	 * Used only in the merge phase of performAutoResolve; it stays null until setFileContentMerger
	 * is called.
	 */
	private IFileContentMerger merger;
	/**
	 * Holds the logger only when trace logging was enabled at construction; otherwise null, which
	 * makes trace a no-op.
	 */
	private final Log log;

	/**
	 * Accumulates every kind of local change for a single item. Its flags split the work into
	 * modifications (content, link target, blocked update, properties) and structural changes
	 * (deletion, move or rename). Replay clears the fields it has resolved and pushes whatever
	 * failed into the item's LocalConflictRecord.
	 */
	protected class LocalChangeRecord {
		private IVersionableHandle versionableHandle;
		private IRelativeLocation localPath;
		private IRelativeLocation afterPath;
		/**
		 * Sandbox-relative location of a preserved copy of the file, or of the whole subtree after
		 * a collision. It is reset to null once the copy has been restored, moved back or deleted.
		 */
		private IRelativeLocation backupPath;
		/**
		 * True when a whole subtree was moved aside; localPath then holds the original location,
		 * whose name rememberMove reuses.
		 */
		private boolean preservedAfterCollision;
		/**
		 * State the local change was based on. When a conflict already exists, its before state is
		 * reused so the common ancestor stays the same across loads.
		 */
		private UUID beforeStateId;
		/**
		 * Compared during replay with the copy file area's hash; a match lets the replay count as
		 * free of conflict, and a null value never does.
		 */
		private ContentHash hash;

		private boolean isContentChange;
		private boolean isBlockedContentUpdate;
		private String linkTarget;
		private boolean isDirectoryLink;

		/**
		 * Property values at the before state, the local new values and the local removals. After
		 * a property replay, the last two hold only the entries that conflicted.
		 */
		private Map<String, String> originalProperties;
		private Set<String> removedProperties;
		private Map<String, String> changedProperties;

		/**
		 * Paired before and after values; a null afterName together with a null afterParent means
		 * no move or rename is pending.
		 */
		private String beforeName;
		private String afterName;
		private IFolderHandle beforeParent;
		private IFolderHandle afterParent;
		/**
		 * File properties written back to the copy file area after a content replay; a null
		 * delimiter skips that write.
		 */
		private FileLineDelimiter fileLineDelimiter;
		private String contentType;
		private Boolean isExecutable;

		private boolean isDeletion;

		public void setLocalPath(IRelativeLocation path) {
			this.localPath = path;
		}

		public IRelativeLocation getLocalPath() {
			return localPath;
		}

		public void setBeforeStateId(UUID stateId) {
			this.beforeStateId = stateId;
		}

		public UUID getBeforeStateId() {
			return this.beforeStateId;
		}

		public void setAfterPath(IRelativeLocation path) {
			this.afterPath = path;
		}

		protected void setBackupPath(IRelativeLocation backupPath) {
			this.backupPath = backupPath;
		}

		protected IRelativeLocation getBackupPath() {
			return this.backupPath;
		}

		/**
		 * True only for a non-null, non-empty backup path.
		 */
		public boolean hasPreservedFile() {
			if (backupPath == null || backupPath.isEmpty())
				return false;
			return true;
		}

		/**
		 * Copies the current local file to a safe location before the load overwrites it, then
		 * records the original path and the backup path. When a conflict already exists, the
		 * conflict's before state is kept and the hash is left as it was; on a fresh record a null
		 * hash makes restoreFileContent report the replay as incomplete.
		 */
		protected void recordContentChange(IShareable shareable, UUID stateId, ContentHash hash, FileLineDelimiter fileLineDelimiter, String contentType, Boolean isExecutable, IProgressMonitor monitor) throws FileSystemException {
			IRelativeLocation path = shareable.getLocalPath();
			IRelativeLocation backupPath = LocalConflictTracker.getSafeLocation(shareable);
			LocalConflictTracker.backupFile(getSandbox(), path, backupPath, monitor);
			setLocalPath(path);
			setBackupPath(backupPath);
			if (hasExistingConflict())
				setBeforeStateId(getBeforeStateIdFromConflict());
			else {
				setBeforeStateId(stateId);
				setContentHash(hash);
			}
			setContentChange(true);
			setFileProperties(fileLineDelimiter, contentType, isExecutable);
			if (isTracingEnabled()) {
				trace(new StringBuilder("File ").append(path).append(" backed up to ").append(backupPath).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}

		/**
		 * Records the path, before state and file properties like recordContentChange but makes no
		 * backup and does not set the content change flag.
		 */
		public void recordContentProperties(Shareable shareable, UUID stateId, ContentHash hash, FileLineDelimiter fileLineDelimiter, String contentType, Boolean isExecutable) {
			IRelativeLocation path = shareable.getLocalPath();
			setLocalPath(path);
			if (hasExistingConflict())
				setBeforeStateId(getBeforeStateIdFromConflict());
			else {
				setBeforeStateId(stateId);
				setContentHash(hash);
			}
			setFileProperties(fileLineDelimiter, contentType, isExecutable);
		}

		/**
		 * Makes replayModification restore only file properties and report the item as incomplete,
		 * so it becomes a modification conflict.
		 */
		public void recordBlockedFileUpdate(Shareable shareable) {
			this.isBlockedContentUpdate = true;
		}

		/**
		 * A non-null afterName makes isMoveOrRename true until replayMove clears it.
		 */
		protected void recordRename(String beforeName, String afterName) {
			this.beforeName = beforeName;
			this.afterName = afterName;
		}

		protected void recordMove(IFolderHandle beforeParent, IFolderHandle afterParent) {
			this.beforeParent = beforeParent;
			this.afterParent = afterParent;
		}

		/**
		 * Stores the three property collections as given; they are read later by
		 * replayPropertyChange, which expects the original and changed maps and the removed set to
		 * be non-null.
		 */
		protected void recordPropertyChange(IRelativeLocation path, UUID stateId, Map<String, String> originalProperties, Map<String, String> changedProperties,
				Set<String> removedProperties) {
			setLocalPath(path);
			if (hasExistingConflict())
				setBeforeStateId(getBeforeStateIdFromConflict());
			else
				setBeforeStateId(stateId);
			this.originalProperties = originalProperties;
			this.changedProperties = changedProperties;
			this.removedProperties = removedProperties;
		}

		/**
		 * Looks the conflict up by versionableHandle, so setVersionableHandle must have been
		 * called before any record method that uses this.
		 */
		private boolean hasExistingConflict() {
			LocalConflictRecord conflict = conflictTracker.getConflict(versionableHandle);
			if (conflict != null)
				return true;
			return false;
		}

		private UUID getBeforeStateIdFromConflict() {
			LocalConflictRecord conflict = conflictTracker.getConflict(versionableHandle);
			if (conflict != null)
				return conflict.getBeforeStateId();
			return null;
		}

		/**
		 * A non-null target makes isTargetChange true, which routes replay through
		 * replayTargetChange.
		 */
		protected void recordLinkChanges(UUID stateId, String target, boolean isDirectory, ContentHash hash) {
			if (hasExistingConflict())
				setBeforeStateId(getBeforeStateIdFromConflict());
			else {
				setBeforeStateId(stateId);
				setContentHash(hash);
			}
			this.linkTarget = target;
			this.isDirectoryLink = isDirectory;
		}

		/**
		 * Marks the record so rememberMove takes the item's name from the original location rather
		 * than the current one.
		 */
		protected void recordSubtreeBackup(IRelativeLocation originalLocation, IRelativeLocation newLocation) {
			preservedAfterCollision = true;
			setLocalPath(originalLocation);
			setBackupPath(newLocation);
		}

		/**
		 * Called once rememberMove has taken the preserved name, so the subtree is no longer
		 * treated as backed up.
		 */
		public void clearSubtreeBackupInformation() {
			setBackupPath(null);
			preservedAfterCollision = false;
		}

		public void setFileProperties(FileLineDelimiter fileLineDelimiter, String contentType, Boolean isExecutable) {
			this.fileLineDelimiter = fileLineDelimiter;
			this.contentType = contentType;
			this.isExecutable = isExecutable;
		}

		public boolean isTargetChange() {
			if (this.linkTarget != null)
				return true;
			return false;
		}

		/**
		 * Only the first of content change, link target or blocked update is replayed. A property
		 * change is still attempted even if that first step threw. The first exception is rethrown
		 * after both steps, in which case no conflict is flagged. An incomplete result without an
		 * exception creates or updates the conflict record as a modification conflict.
		 */
		public boolean replayModification(IShareable shareable, IContextHandle connectionHandle, IComponentHandle component, Shed shed, SubMonitor progress) throws FileSystemException {
			boolean complete = true;
			FileSystemException exception = null;
			try {
				if (isContentChange()) {
					if (!restoreFileContent(shareable, progress.newChild(1)))
						complete = false;
				} else if (isTargetChange()) {
					if (!replayTargetChange(shed, sandbox, shareable, connectionHandle, component, progress.newChild(1)))
						complete = false;
				} else if (isBlockedContentUpdate) {
					restoreFileProperties(shareable, progress);
					complete = false;
				}
			} catch (FileSystemException e) {
				exception = e;
				complete = false;
			}
			if (isPropertyChange()) {
				try {
					if (!replayPropertyChange(shareable, connectionHandle, component, progress.newChild(1)))
						complete = false;
				} catch (FileSystemException e) {
					if (exception == null)
						exception = e;
					complete = false;
				}
			}
			if (exception != null)
				throw exception;
			if (!complete) {
				getLocalConflict().setModificationConflict(!complete);
			}
			return complete;
		}

		/**
		 * Deletion takes precedence, so a deleted item's move or rename fields are never replayed.
		 */
		public boolean replayStructuralChange(IShareable shareable, IContextHandle connectionHandle, IComponentHandle component, Shed shed, SubMonitor progress)
				throws FileSystemException {
			if (isDeletion()) {
				return replayDelete(shareable, shed, progress);
			}
			if (isMoveOrRename())
				return replayMove(shareable, connectionHandle, component, shed, progress);
			return true;
		}

		/**
		 * With no backup, succeeds only when a conflict already exists that is not a modification
		 * conflict. If the file exists, the backup's contents overwrite it, the backup is deleted,
		 * and success needs the pre-write copy file area hash to equal the recorded hash. If the
		 * file is missing, the backup is moved into its place and counts as success. A missing
		 * backup throws.
		 */
		private boolean restoreFileContent(IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
			SubMonitor progress = SubMonitor.convert(monitor, 5);
			IRelativeLocation backupPath = getBackupPath();
			if (backupPath == null) {
				LocalConflictRecord existing = conflictTracker.findExisting(versionableHandle);
				if (existing == null || existing.isModificationConflict())
					return false;
				return true;
			}

			IRelativeLocation path = getLocalPath();
			Shareable backupShareable = (Shareable)sandbox.findShareable(backupPath, ResourceType.FILE);
			if (shareable.exists(progress.newChild(1))) {
				// When the shareable's storage reports the backup missing, it retries through the
				// plain local file storage for that path before concluding the backup is absent.
				if (!backupShareable.getFileStorage().exists(progress.newChild(1))) {
					IFileStorage storage = SharingManager.getInstance().getLocalFileStorage(shareable.getSandbox(), backupPath, ResourceType.FILE);
					backupShareable = storage.getShareable();
					if (isTracingEnabled()) {
						trace(new StringBuilder("Backup at ").append(backupPath).append(" accessed through local storage").toString()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				if (backupShareable.exists(progress.newChild(1))) {
					// Item info is read here, before the local contents are written, so the hash
					// check below compares the loaded state and not the restored file.
					FileItemInfo itemInfo = restoreFileProperties(shareable, progress);

					// Dilemma handler that reports backups as disabled, so overwriting the loaded
					// file does not produce another backup copy.
					Shed shed = new Shed(new BackupDilemmaHandler() {
						@Override
						public boolean backupEnabled() {
							return false;
						}
					});
					try {
						InputStream stream = new UnsynchronizedBufferedInputStream(new FileInputStream(
										sandbox.getRoot().append(backupPath).getAdapter(File.class)));
						FileOptions options = new FileOptions(true, (Shareable)shareable, progress.newChild(1));
						((Shareable)shareable).getFileStorage().setContents(options, stream, shed, progress.newChild(1));
						backupShareable.getFileStorage().delete(shed, progress.newChild(1));
						setBackupPath(null);
						boolean complete = false;
						// Example: a null recorded hash leaves complete false, so the caller flags
						// a modification conflict and queues the item for an auto-merge.
						if (hash != null)
							complete = itemInfo != null && itemInfo.getHash() != null && itemInfo.getHash().equals(hash);
						if (isTracingEnabled()) {
							if (complete)
								trace(new StringBuilder("File at ").append(path).append(" restored from backup with no conflict").toString()); //$NON-NLS-1$ //$NON-NLS-2$
							else
								trace(new StringBuilder("File at ").append(path).append(" restored from backup and local conflict requested").toString()); //$NON-NLS-1$ //$NON-NLS-2$
						}

						return complete;
					} catch (FileSystemException e) {
						// A blocked write is not an error for an item marked as a blocked update:
						// the backup is discarded and the item is reported as conflicting.
						if (isBlockedContentUpdate) {
							backupShareable.getFileStorage().delete(shed, progress.newChild(1));
							setBackupPath(null);
							if (isTracingEnabled()) {
								trace(new StringBuilder("Restoring file at ").append(path).append(" from backup blocked.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
							}
							return false;
						}
						throw e;
					} catch (FileNotFoundException e) {
						throw new FileSystemException(e);
					}
				}
				throw new FileSystemException(NLS.bind(Messages.LocalConflictRecord_0, backupShareable.getFullPath().toString()));
			}
			// The local file is gone after the load, so the backup can be moved into place without
			// any comparison.
			if (backupShareable.exists(progress.newChild(1))) {
				backupShareable.getFileStorage().move(sandbox, path, progress.newChild(1));
				setBackupPath(null);
				if (isTracingEnabled()) {
					trace(new StringBuilder("Missing file at ").append(path).append(" restored from backup").toString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return true;
			} else {
				throw new FileSystemException(NLS.bind(Messages.LocalConflictRecord_0, backupShareable.getFullPath().toString()));
			}
		}

		/**
		 * Rewrites line delimiter, content type and executable flag in the copy file area while
		 * keeping the item's content-changed flag and check stamp. It returns the info as read
		 * before that rewrite.
		 */
		private FileItemInfo restoreFileProperties(IShareable shareable, SubMonitor progress) throws FileSystemException {
			ICopyFileArea cfa = ICopyFileAreaManager.instance.getCopyFileAreaForPath(sandbox.getRoot());
			FileItemInfo itemInfo = cfa.getItemInfo(shareable.getLocalPath());

			if (fileLineDelimiter != null) {
				FileItemInfoProxy newInfo = new FileItemInfoProxy(itemInfo);
				newInfo.changeProperties(itemInfo.isContentChanged(), itemInfo.getLastContentChangeCheckStamp(), fileLineDelimiter, contentType, isExecutable);
				cfa.setItemMetaData(shareable.getLocalPath(), newInfo.getFileItemInfo(), ICopyFileArea.PropertyUpdate.PRESERVE, null, progress.newChild(1));
			}
			return itemInfo;
		}

		/**
		 * Link info is read before the recorded target is applied. Success means either that the
		 * recorded hash equals the copy file area's hash, or that the link already had the same
		 * target and directory kind. Example: loaded link "a" as directory and local "a" as
		 * directory gives true; loaded "b" gives false.
		 */
		private boolean replayTargetChange(Shed shed, ISandbox sandbox, IShareable shareable, IContextHandle connectionHandle, IComponentHandle component, SubMonitor progress)
				throws FileSystemException {
			IFileStorage fileStorage = ((IShareableInternal)shareable).getFileStorage();
			LinkInfo linkInfo = fileStorage.getLinkInfo(progress);
			fileStorage.setTarget(shed, linkTarget, isDirectoryLink, progress);
			if (hash != null) {
				ICopyFileArea cfa = ICopyFileAreaManager.instance.getCopyFileAreaForPath(sandbox.getRoot());
				FileItemInfo itemInfo = cfa.getItemInfo(shareable.getLocalPath());
				if (itemInfo != null && itemInfo.getHash() != null && itemInfo.getHash().equals(hash))
					return true;
			}
			if (linkInfo != null) {
				if (linkInfo.getTarget().equals(linkTarget) && ((linkInfo.getType() == LinkType.DIRECTORY) == isDirectoryLink))
					return true;
			}
			return false;
		}

		/**
		 * Starts from the current properties, applies local values and removals, and writes the
		 * result even when conflicts exist, so local values win on disk. Only conflicting entries
		 * are kept for later. Example: original "x", current "y", local "z" is a conflict; current
		 * "z" or current "x" is not.
		 */
		private boolean replayPropertyChange(IShareable shareable, IContextHandle connectionHandle, IComponentHandle component, IProgressMonitor monitor) throws FileSystemException {
			SubMonitor progress = SubMonitor.convert(monitor, 2);
			IMetadataProperties metadataProperties = shareable.getMetadataProperties(progress.newChild(1));
			Map<String, String> currentProperties = metadataProperties.getOriginalProperties();
			Map<String, String> newProperties = new HashMap<String, String>(currentProperties);
			boolean allGood = true;
			Map<String, String> changesToRemember = new HashMap<String, String>();
			Set<String> removalsToRemember = new HashSet<String>();

			for (Map.Entry<String, String> entry : changedProperties.entrySet()) {
				String property = entry.getKey();
				String local = entry.getValue();
				// A null local value is skipped, so it neither sets nor conflicts.
				if (local == null)
					continue;
				String original = originalProperties.get(property);
				String current = currentProperties.get(property);
				newProperties.put(property, local);
				// A conflict needs the incoming value to differ from the original, where the
				// reference check covers two nulls, and also to differ from the local value.
				if (original != current && (original == null || current == null || !current.equals(original))
						&& (current == null || !current.equals(local))) {
					changesToRemember.put(property, local);
					allGood = false;
				}
			}
			// A removal is skipped when the property had no original value or is already absent;
			// it conflicts only when the incoming value was changed from the original.
			for (String property : removedProperties) {
				String original = originalProperties.get(property);
				if (original == null)
					continue;
				String current = currentProperties.get(property);
				if (current == null)
					continue;
				newProperties.remove(property);
				if (!current.equals(original)) {
					removalsToRemember.add(property);
					allGood = false;
				}
			}
			MetadataProperties propertyUpdate = new MetadataProperties(currentProperties, newProperties);
			getCopyFileArea(sandbox).setProperties(connectionHandle, component, versionableHandle, propertyUpdate, progress.newChild(1));
			changedProperties = changesToRemember;
			removedProperties = removalsToRemember;
			if (!allGood) {
				getLocalConflict().setPropertyConflict(!allGood);
			}
			return allGood;
		}

		public void setContentHash(ContentHash hash) {
			this.hash = hash;
		}

		public boolean isPreservedAfterCollision() {
			return preservedAfterCollision;
		}

		/**
		 * Deletes the item only if it still exists and always returns true, so a deletion never
		 * produces a conflict by itself.
		 */
		private boolean replayDelete(IShareable shareable, Shed shed, SubMonitor progress) throws FileSystemException {
			progress.setWorkRemaining(2);

			if (isDeletion() && shareable.exists(progress.newChild(1))) {
				IFileStorage fileStorage = ((IShareableInternal)shareable).getFileStorage();
				fileStorage.delete(shed, progress.newChild(1));
			}
			return true;
		}

		/**
		 * Returns false, for a retry in a later pass, when the item or a creatable parent is
		 * missing. The parent is the current one unless afterParent is set; a reparent conflict
		 * arises when the current remote parent is not beforeParent. A rename conflict arises when
		 * the current name is not beforeName. Anything at the destination is deleted and counts as
		 * a conflict. Dimensions without a conflict are cleared afterwards.
		 */
		private boolean replayMove(IShareable shareable, IContextHandle connectionHandle, IComponentHandle component, Shed shed, SubMonitor monitor)
				throws FileSystemException {
			monitor.setWorkRemaining(10);

			if (!shareable.exists(monitor.newChild(1)))
				return false;

			IShareable parentShareable;
			boolean reparentConflict = false;
			if (afterParent == null) {
				parentShareable = ((Shareable)shareable).getParent();
			} else {
				parentShareable = sandbox.findShareable(connectionHandle, component, afterParent, monitor.newChild(1));
				if (((Shareable)shareable).getParent() != null) {
					IVersionableHandle currentParent = ((Shareable)shareable).getParent().getRemote(monitor.newChild(1));
					if (currentParent != null)
						reparentConflict = !currentParent.sameItemId(beforeParent);
				}
			}
			// When the intended parent is not on disk, a folder is created at afterPath; without
			// an afterPath the move cannot proceed yet.
			if (parentShareable == null || !parentShareable.exists(monitor.newChild(1))) {
				if (afterPath == null)
					return false;
				parentShareable = sandbox.findShareable(afterPath, ResourceType.FOLDER);
				((IShareableInternal)parentShareable).getFileStorage().create(true, null, monitor.newChild(1));
			}

			String name;
			boolean renameConflict = false;
			if (afterName == null) {
				name = shareable.getLocalPath().getName();
			} else {
				name = afterName;
				renameConflict = !shareable.getLocalPath().getName().equals(beforeName);
			}
			IFileStorage fileStorage = ((IShareableInternal)shareable).getFileStorage();
			IRelativeLocation newPath = parentShareable.getLocalPath().append(name);

			// An existing item at the destination is deleted so the move can take its place; its
			// versionable is remembered on the conflict record.
			IShareable targetShareable = sandbox.findShareable(newPath, shareable.getResourceType(monitor.newChild(1)));
			IVersionableHandle deletedDuringReplay = null;
			if (targetShareable.exists(monitor.newChild(1))) {
				IFileStorage targetFileStorage = ((IShareableInternal)targetShareable).getFileStorage();
				deletedDuringReplay = targetShareable.getVersionable(monitor.newChild(1));
				targetFileStorage.delete(shed, monitor.newChild(1));
			}
			fileStorage.move(sandbox, newPath, monitor.newChild(1));
			setLocalPath(newPath);
			// The move changed the item's path, so an existing conflict record is updated too;
			// none is created here.
			LocalConflictRecord existing = getLocalConflict(false);
			if (existing != null)
				existing.setLocalPath(newPath);

			// Clearing only the dimensions that did not conflict leaves isMoveOrRename true when a
			// conflict remains, so the conflict keeps those values.
			if (!renameConflict) {
				beforeName = null;
				afterName = null;
			}
			if (!reparentConflict) {
				beforeParent = null;
				afterParent = null;
			}
			boolean isConflict = renameConflict || reparentConflict || deletedDuringReplay != null;
			if (isConflict) {
				getLocalConflict().setDeletedDuringReplay(deletedDuringReplay);
				getLocalConflict().setMoveOrRenameConflict(isConflict);
			}
			return !isConflict;
		}

		public boolean isContentChange() {
			return isContentChange;
		}

		public void setContentChange(boolean isContentChange) {
			this.isContentChange = isContentChange;
		}

		public boolean isDeletion() {
			return isDeletion;
		}

		public void setDeletion(boolean isDeletion) {
			this.isDeletion = isDeletion;
		}

		/**
		 * True when at least one changed or removed property remains; empty or null collections
		 * count as none.
		 */
		public boolean isPropertyChange() {
			if ((changedProperties != null && !changedProperties.isEmpty()) || (removedProperties != null && !removedProperties.isEmpty()))
				return true;
			return false;
		}

		/**
		 * True for any replayable modification, including a blocked update, which has no content
		 * to restore.
		 */
		public boolean isModify() {
			if (isTargetChange() || isContentChange() || isPropertyChange() || isBlockedContentUpdate)
				return true;
			return false;
		}

		public boolean isMoveOrRename() {
			if (afterName == null && afterParent == null)
				return false;
			return true;
		}

		public boolean isStructuralChange() {
			if (isMoveOrRename() || isDeletion())
				return true;
			return false;
		}

		private LocalConflictRecord getLocalConflict() {
			return getLocalConflict(true);
		}

		/**
		 * With createIfMissing false, returns the existing conflict or null unchanged. Otherwise
		 * it creates one at localPath if needed and brings it in line with this record: the before
		 * state is set only when absent, the deletion flag is mirrored, content change is only
		 * ever raised, and the handle is replaced when this record has a different state id.
		 */
		private LocalConflictRecord getLocalConflict(boolean createIfMissing) {
			LocalConflictRecord conflict = conflictTracker.getConflict(versionableHandle);
			if (!createIfMissing)
				return conflict;
			if (conflict == null) {
				conflict = conflictTracker.createConflict(versionableHandle, localPath);
			}

			if (conflict.getBeforeStateId() == null)
				conflict.setBeforeStateId(beforeStateId);
			if (conflict.isDeletion() != isDeletion())
				conflict.setDeletion(isDeletion());
			if (!conflict.isContentChange() && isContentChange())
				conflict.setContentChange(isContentChange());
			if (this.versionableHandle.getStateId() != null)
				if (!conflict.getVersionableHandle().sameStateId(versionableHandle))
					conflict.setVersionableHandle(versionableHandle);
			return conflict;
		}

		public void setVersionableHandle(IVersionableHandle versionable) {
			this.versionableHandle = versionable;
		}

		public IVersionableHandle getVersionableHandle() {
			return versionableHandle;
		}

		/**
		 * Handle for the same item at beforeStateId, used as the merge base; null when either the
		 * handle or the before state is missing.
		 */
		public IVersionableHandle getCommonAncestor() {
			if (getVersionableHandle() != null && getBeforeStateId() != null)
				return (IVersionableHandle)getVersionableHandle().getItemType().createItemHandle(getVersionableHandle().getItemId(), getBeforeStateId());
			return null;
		}
	}

	/**
	 * pendingChanges may be null; the logger is kept only when tracing is on.
	 */
	public LocalChangeRecorder(ISandbox sandbox, LocalConflictTracker localConflictTracker, ILocalChange[] pendingChanges) {
		if (sandbox == null)
			throw new IllegalArgumentException();
		if (localConflictTracker == null)
			throw new IllegalArgumentException();
		this.sandbox = sandbox;
		conflictTracker = localConflictTracker;
		localChanges = pendingChanges;
		Log log = LoggingHelper.getLog(LocalChangeRecorder.class);
		if (log != null && log.isTraceEnabled())
			this.log = log;
		else
			this.log = null;
	}

	/**
	 * Creates and stores a record on first use for an item id. A later call with another state of
	 * the same item returns the existing record and does not change its handle.
	 */
	private LocalChangeRecord getRecord(IVersionableHandle versionable) {
		synchronized (changesToReplay) {
			LocalChangeRecord record = findExisting(versionable);
			if (record == null) {
				record = new LocalChangeRecord();
				record.setVersionableHandle(versionable);
				changesToReplay.put(versionable.getItemId(), record);
			}
			return record;
		}
	}

	public LocalChangeRecord findExisting(IVersionableHandle versionable) {
		synchronized (changesToReplay) {
			return changesToReplay.get(versionable.getItemId());
		}
	}

	private ISandbox getSandbox() {
		return sandbox;
	}

	/**
	 * Throws instead of returning null when the sandbox root has no copy file area.
	 */
	private ICopyFileArea getCopyFileArea(ISandbox sandbox) throws FileSystemException {
		ICopyFileArea cfa = ICopyFileAreaManager.instance.getCopyFileAreaForPath(sandbox.getRoot());
		if (cfa == null)
			throw new FileSystemException(NLS.bind(Messages.MergeLoadMutator_25, sandbox.getRoot().toString()));
		return cfa;
	}

	/**
	 * When the file sits at another record's backup location, that earlier backup is moved to a
	 * fresh safe location and the record is repointed, so the load does not overwrite it; no new
	 * record is made. Otherwise the file is backed up and recorded as a content change for this
	 * item.
	 */
	public void rememberContent(IVersionableHandle versionable, UUID stateId, ContentHash hash, IShareable shareable, FileLineDelimiter fileLineDelimiter, String contentType, Boolean isExecutable, BackupDilemmaHandler dilemmaHandler,
			IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		LocalChangeRecord record = getRecordForBackupPath(shareable.getLocalPath());
		if (record != null) {
			IRelativeLocation path = shareable.getLocalPath();
			IRelativeLocation backupPath = LocalConflictTracker.getSafeLocation(shareable);
			LocalConflictTracker.backupFile(getSandbox(), path, backupPath, progress.newChild(1));
			record.setBackupPath(backupPath);
			if (isTracingEnabled()) {
				trace(new StringBuilder("Adjusting backup path of ").append(path).append(" to ").append(backupPath).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return;
		}

		record = getRecord(versionable);
		record.setVersionableHandle(versionable);
		record.recordContentChange(shareable, stateId, hash, fileLineDelimiter, contentType, isExecutable, progress.newChild(1));
	}

	/**
	 * Scans records only when the location is a safe location; any other path returns null at
	 * once.
	 */
	private LocalChangeRecord getRecordForBackupPath(IRelativeLocation location) {
		if (LocalConflictTracker.isSafeLocation(location)) {
			synchronized (changesToReplay) {
				for (LocalChangeRecord record : changesToReplay.values()) {
					if (record.getBackupPath() != null && record.getBackupPath().equals(location))
						return record;
				}
			}
		}
		return null;
	}

	public void rememberBlockedFileUpdate(Shareable shareable, IVersionableHandle versionable) {
		LocalChangeRecord record = getRecord(versionable);
		record.setVersionableHandle(versionable);
		record.recordBlockedFileUpdate(shareable);
	}

	public void rememberContentProperties(IVersionableHandle versionable, UUID stateId, ContentHash hash, Shareable shareable, FileLineDelimiter fileLineDelimiter, String contentType,
			Boolean isExecutable) {
		LocalChangeRecord record = getRecord(versionable);
		record.setVersionableHandle(versionable);
		record.recordContentProperties(shareable, stateId, hash, fileLineDelimiter, contentType, isExecutable);
	}

	/**
	 * Uses the current local name unless the subtree was preserved after a collision, in which
	 * case the original location's name is used. afterPath is the change's parent folder, which
	 * replayMove creates if missing. A rename is recorded only when the name differs from the
	 * original. For a reparent, the before parent comes from the file item info, or from the
	 * update when that info cannot be read; the failure is logged.
	 */
	public void rememberMove(FileAreaUpdate update, ILocalChange localChange, Shareable shareable, IProgressMonitor monitor) {
		LocalChangeRecord record = getRecord(localChange.getTarget());

		String name = shareable.getLocalPath().getName();
		if (record.isPreservedAfterCollision()) {
			name = record.getLocalPath().getName();
			record.clearSubtreeBackupInformation();
		} else
			name = shareable.getLocalPath().getName();
		record.setLocalPath(localChange.getOriginalPath());
		record.setAfterPath(localChange.getPath().getParent());
		if (!name.equals(localChange.getOriginalPath().getName()))
			record.recordRename(localChange.getOriginalPath().getName(), name);
		if (localChange.getTargetParent() != null) {
			FileItemInfo existingInfo = null;
			try {
				existingInfo = shareable.getFileItemInfo(monitor);
			} catch (FileSystemException e) {
				LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
			}
			record.recordMove(existingInfo == null ? update.parent() : existingInfo.getParent(), localChange.getTargetParent());
		}
	}

	/**
	 * Only the path and the deletion flag are set; replay happens after all moves.
	 */
	public void rememberDeletion(IRelativeLocation path, IVersionableHandle item) {
		LocalChangeRecord change = getRecord(item);
		change.setLocalPath(path);
		change.setDeletion(true);
	}

	public void rememberPropertyChanges(Shareable shareable, IVersionableHandle item, UUID stateId, Map<String, String> originalProperties, Map<String, String> changedProperties,
			Set<String> removedProperties) {
		LocalChangeRecord change = getRecord(item);
		change.recordPropertyChange(shareable.getLocalPath(), stateId, originalProperties, changedProperties, removedProperties);
	}

	public void rememberLinkChanges(Shareable shareable, IVersionableHandle item, UUID stateId, String localTarget, boolean localIsDirectoryLink, ContentHash hash) {
		LocalChangeRecord change = getRecord(item);
		change.setLocalPath(shareable.getLocalPath());
		change.recordLinkChanges(stateId, localTarget, localIsDirectoryLink, hash);
	}

	/**
	 * Moves the shareable to a safe location before the load writes there. For an unshared item
	 * whose location was itself another record's backup, that record is repointed to the new
	 * location. For a shared item, the record remembers both locations.
	 */
	public void preserveSubtree(IVersionableHandle versionable, IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
		IFileStorage fs = ((IShareableInternal)shareable).getFileStorage();
		IRelativeLocation originalLocation = shareable.getLocalPath();
		IRelativeLocation newLocation = LocalConflictTracker.getSafeLocation(shareable);
		fs.move(shareable.getSandbox(), newLocation, monitor);
		if (versionable == null) {
			LocalChangeRecord recordForBackupPath = getRecordForBackupPath(originalLocation);
			if (recordForBackupPath != null) {
				recordForBackupPath.setBackupPath(newLocation);
				trace(new StringBuilder("Previously moved folder moved from ").append(originalLocation).append(" to ").append(newLocation).append(" to avoid overwrite.").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				if (isTracingEnabled())
					trace(new StringBuilder("Unshared folder moved from ").append(originalLocation).append(" to ").append(newLocation).append(" to avoid overwrite.").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		} else {
			LocalChangeRecord change = getRecord(versionable);
			change.recordSubtreeBackup(originalLocation, newLocation);
			if (isTracingEnabled()) {
				trace(new StringBuilder("Subtree ").append(originalLocation).append(" backed up to ").append(newLocation).toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Returns a snapshot copy made under the lock, so callers iterate without holding it.
	 */
	public Collection<LocalChangeRecord> getChangesToReplay() {
		synchronized (changesToReplay) {
			ArrayList<LocalChangeRecord> result = new ArrayList<LocalChangeRecord>();
			for (LocalChangeRecord record : changesToReplay.values()) {
				result.add(record);
			}
			return result;
		}
	}

	private IShareable findShareable(IVersionableHandle versionable, IProgressMonitor monitor) throws FileSystemException {
		return getSandbox().findShareable(conflictTracker.getContext().getConnection(), conflictTracker.getContext().getComponent(), versionable, monitor);
	}

	/**
	 * Resolves shareables, replays modifications, replays moves over repeated passes, then replays
	 * deletions, and finally merges content that failed to restore. Each item keeps only its first
	 * recorded error. Work is budgeted at two ticks per record.
	 */
	public IStatus performAutoResolve(Shed shed, IProgressMonitor monitor) {
		Collection<LocalChangeRecord> changes = getChangesToReplay();
		if (changes.isEmpty())
			return Status.OK_STATUS;

		SubMonitor progress = SubMonitor.convert(monitor, changes.size() * 2);
		ISandbox sandbox = getSandbox();
		Map<UUID, IShareable> shareablesMap = new HashMap<UUID, IShareable>();
		Map<UUID, Throwable> exceptions = new HashMap<UUID, Throwable>();
		// A lookup failure is recorded per item, and that item is skipped in every later phase.
		for (LocalChangeRecord record : changes) {
			try {
				IShareable shareable = findShareable(record.getVersionableHandle(), progress.newChild(1));
				shareablesMap.put(record.getVersionableHandle().getItemId(), shareable);
			} catch (Throwable e) {
				exceptions.put(record.getVersionableHandle().getItemId(), e);
			}
		}
		if (shareablesMap.isEmpty())
			return asStatus(exceptions);

		VersionableStateCache stateCache = null;
		List<LocalChangeRecord> performMerge = new ArrayList<LocalChangeRecord>();
		// Failed content restores are queued for merging. A state cache is created on first use
		// from the first such shareable's repository, and the proposed state and its common
		// ancestor are added to it for a single fetch later.
		for (LocalChangeRecord record : changes) {
			UUID itemId = record.getVersionableHandle().getItemId();
			IShareable shareable = shareablesMap.get(itemId);
			if (shareable == null || !record.isModify())
				continue;
			try {
				boolean success = record.replayModification(shareable, conflictTracker.getContext().getConnection(), conflictTracker.getContext().getComponent(), shed, progress.newChild(1));
				if (!success) {
					if (record.isContentChange()) {
						if (stateCache == null) {
							ISharingDescriptor sharingDescriptor = shareable.getShare(progress.newChild(1)).getSharingDescriptor();
							ITeamRepository repository = IRepositoryResolver.EXISTING_SHARED.getRepoFor(null, sharingDescriptor.getRepositoryId());
							IWorkspaceManager manager = SCMPlatform.getWorkspaceManager(repository);
							stateCache = new VersionableStateCache(manager);
						}
						performMerge.add(record);
						stateCache.add(record.getVersionableHandle());
						if (record.getBeforeStateId() != null)
							stateCache.add(record.getCommonAncestor());
					}
				}
			} catch (Throwable e) {
				if (exceptions.get(itemId) == null)
					exceptions.put(itemId, e);
			}
		}

		Map<UUID, LocalChangeRecord> movesAndRenames = new HashMap<UUID, LocalChangeRecord>();
		for (LocalChangeRecord record : changes) {
			UUID itemId = record.getVersionableHandle().getItemId();
			IShareable shareable = shareablesMap.get(itemId);
			if (shareable == null || !record.isMoveOrRename())
				continue;
			movesAndRenames.put(itemId, record);
		}

		// Retry the remaining moves as long as a pass resolved some and left others failing
		boolean needAnotherPass = !movesAndRenames.isEmpty();
		Map<UUID, Throwable> moveExceptions = new HashMap<UUID, Throwable>();
		while (needAnotherPass) {
			needAnotherPass = false;
			boolean changeWasResolved = false;
			boolean changeFailed = false;
			Set<UUID> toTry = new HashSet<UUID>(movesAndRenames.keySet());
			for (UUID uuid : toTry) {
				LocalChangeRecord record = movesAndRenames.get(uuid);
				IShareable shareable = shareablesMap.get(uuid);
				try {
					boolean success = record.replayStructuralChange(shareable, conflictTracker.getContext().getConnection(), conflictTracker.getContext().getComponent(), shed, progress.newChild(1));
					// An error from an earlier pass is dropped once a later attempt returns
					// normally.
					moveExceptions.remove(uuid);
					if (success) {
						changeWasResolved = true;
						movesAndRenames.remove(uuid);
						// The item's path changed, so the shareable is looked up again for the
						// deletion and merge phases.
						shareable = sandbox.findShareable(conflictTracker.getContext().getConnection(), conflictTracker.getContext().getComponent(), record.getVersionableHandle(),
								progress.newChild(1));
						shareablesMap.put(record.getVersionableHandle().getItemId(), shareable);
					} else
						changeFailed = true;
				} catch (Throwable e) {
					changeFailed = true;
					moveExceptions.put(uuid, e);
					continue;
				}
			}
			// Another pass runs only when this pass resolved at least one move and at least one
			// still failed. Example: A fails and B succeeds, so A is retried; a pass with no
			// success stops. Each further pass removes an entry, so the loop ends.
			needAnotherPass = changeWasResolved & changeFailed;
		}

		if (!moveExceptions.isEmpty()) {
			for (Map.Entry<UUID, Throwable> entry : moveExceptions.entrySet()) {
				if (exceptions.get(entry.getKey()) == null)
					exceptions.put(entry.getKey(), entry.getValue());
			}
		}

		// Deletions run after moves, so a move into a folder does not act on an item already
		// deleted.
		for (LocalChangeRecord record : changes) {
			if (record.isDeletion()) {
				UUID itemId = record.getVersionableHandle().getItemId();
				IShareable shareable = shareablesMap.get(itemId);
				try {
					if (shareable != null)
						record.replayStructuralChange(shareable, conflictTracker.getContext().getConnection(), conflictTracker.getContext().getComponent(), shed, progress.newChild(1));
				} catch (Throwable e) {
					if (exceptions.get(itemId) == null)
						exceptions.put(itemId, e);
				}
			}
		}

		if (!performMerge.isEmpty()) {
			try {
				// Fetches all queued states at once; a failure here is recorded for every queued
				// item by the outer handler.
				stateCache.populate(progress.newChild(1));
				for (LocalChangeRecord record : performMerge) {
					UUID itemId = record.getVersionableHandle().getItemId();
					try {
						IShareable shareable = shareablesMap.get(itemId);
						ISharingDescriptor sharingDescriptor = shareable.getShare(progress.newChild(1)).getSharingDescriptor();
						ITeamRepository repository = IRepositoryResolver.EXISTING_SHARED.getRepoFor(null, sharingDescriptor.getRepositoryId());
						IFileItem proposedItem = (IFileItem)stateCache.getVersionable(record.getVersionableHandle());
						if (proposedItem == null) {
							throw new FileSystemException(NLS.bind(Messages.LocalConflictTracker_0, shareable.getLocalPath()));
						}
						if (sharingDescriptor == null) {
							continue;
						}

						// With no before state there is no ancestor to merge against; if the file
						// is not content-dirty, the modification conflict is cleared and a
						// completed conflict is removed.
						if (record.getBeforeStateId() == null) {
							if (!LocalChangeManager.getInstance().isContentDirty(shareable, progress.newChild(1))) {
								LocalConflictRecord conflict = conflictTracker.getConflict(record.getVersionableHandle());
								if (conflict != null) {
									conflict.setModificationConflict(false);
									if (conflict.isComplete()) {
										conflictTracker.remove(record.getVersionableHandle());
									}
								}
							}
							continue;
						}
						IFileItem commonAncestorItem = (IFileItem)stateCache.getVersionable(record.getCommonAncestor());
						if (commonAncestorItem == null) {
							throw new FileSystemException(NLS.bind(Messages.LocalConflictTracker_1, shareable.getLocalPath()));
						}
						// A three-way merge of the ancestor, the proposed item and the local file.
						// Only an OK status clears the modification conflict.
						IStatus status = getFileContentMerger().performAutoMerge(repository, commonAncestorItem, proposedItem, shareable, null, shed, progress.newChild(1));
						if (status.isOK()) {
							LocalConflictRecord conflict = conflictTracker.getConflict(record.getVersionableHandle());
							if (conflict != null) {
								conflict.setModificationConflict(false);
								if (conflict.isComplete()) {
									conflictTracker.remove(record.getVersionableHandle());
								}
							}

							FileLineDelimiter lineDelimiter = shareable.getLineDelimiter(progress.newChild(1));
							// Converts the merged file only when its delimiter is a specific one
							// that differs from the platform delimiter; a conversion failure is
							// logged and does not fail the item.
							if (!lineDelimiter.equals(FileLineDelimiter.LINE_DELIMITER_PLATFORM) && !lineDelimiter.equals(FileLineDelimiter.LINE_DELIMITER_NONE)
									&& !lineDelimiter.equals(FileLineDelimiter.getPlatformDelimiter())) {
								try {
									getFileContentMerger().convertLineDelimiter(shareable, proposedItem, lineDelimiter, shed, progress.newChild(1));
								} catch (Exception e) {
									LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
								}
							}
						}
					} catch (Throwable e) {
						if (exceptions.get(itemId) == null)
							exceptions.put(itemId, e);
					}
				}
			} catch (Throwable e) {
				// Any failure outside the per-item handler is charged to each queued item that has
				// no error yet.
				for (LocalChangeRecord localConflictRecord : performMerge) {
					UUID itemId = localConflictRecord.getVersionableHandle().getItemId();
					if (exceptions.get(itemId) == null)
						exceptions.put(itemId, e);
				}
			}
		}

		if (!exceptions.isEmpty())
			return asStatus(exceptions);
		return Status.OK_STATUS;
	}

	/**
	 * A single failure becomes its own status; several become children of one MultiStatus.
	 */
	private IStatus asStatus(Map<UUID, Throwable> exceptions) {
		if (exceptions.size() == 1)
			return FileSystemStatusUtil.getStatusFor(exceptions.values().iterator().next());
		IStatus[] children = new IStatus[exceptions.size()];
		int i = 0;
		for (Throwable t : exceptions.values()) {
			children[i++] = FileSystemStatusUtil.getStatusFor(t);
		}
		return new MultiStatus("com.ibm.team.filesystem.client", IStatus.OK, children, Messages.LocalConflictTracker_2, null); //$NON-NLS-1$
	}

	public boolean isLocalChangesReplayed() {
		return localChangesReplayed;
	}

	/**
	 * Replays at most once per recorder; later calls return OK without doing anything.
	 */
	public IStatus replayLocalChanges(Shed shed, IProgressMonitor progress) {
		if (!isLocalChangesReplayed()) {
			try {
				return performAutoResolve(shed, progress);
			} finally {
				localChangesReplayed = true;
			}
		} else
			return Status.OK_STATUS;
	}

	/**
	 * First pending change whose target has the same item id, or null when there are no pending
	 * changes.
	 */
	public ILocalChange getLocalChange(IVersionableHandle item) {
		if (localChanges != null) {
			for (ILocalChange localChange : localChanges) {
				if (localChange.getTarget() != null && localChange.getTarget().sameItemId(item))
					return localChange;
			}
			return null;
		}
		return null;
	}

	/**
	 * The change is kept only when isType(1) holds; otherwise null.
	 */
	public ILocalChange getLocalContentChange(IVersionableHandle item) {
		ILocalChange localChange = getLocalChange(item);
		if (localChange != null && !localChange.isType(1))
			localChange = null;
		return localChange;
	}

	/**
	 * An unshared shareable, one with no remote, counts as a local change; with no pending array
	 * the answer is always false.
	 */
	public boolean hasLocalContentChange(IShareable shareable, SubMonitor subMonitor) throws FileSystemException {
		if (localChanges == null)
			return false;
		IVersionableHandle remote = shareable.getRemote(subMonitor);
		if (remote == null)
			return true;
		if (getLocalContentChange(remote) != null)
			return true;
		return false;
	}

	/**
	 * True for a local content change, for a shareable sitting in a backup location, or for any
	 * descendant with a local content change; the checks stop at the first hit.
	 */
	public boolean containsLocalChange(IShareable shareable, SubMonitor progress) throws FileSystemException {
		progress.setWorkRemaining(2);
		if (hasLocalContentChange(shareable, progress.newChild(1)) || isBackupFile(shareable) || hasDescendantLocalChanges(shareable, true, progress.newChild(1)))
			return true;
		return false;
	}

	private boolean isBackupFile(IShareable shareable) {
		return LocalConflictTracker.isSafeLocation(shareable.getLocalPath());
	}

	/**
	 * Visits the subtree with no depth limit and stops at the first hit. Unshared items that are
	 * not ignored count as changes. Any error also counts as a change, so uncertainty is reported
	 * as local work. The one-element array lets the visitor set the result.
	 */
	public boolean hasDescendantLocalChanges(IShareable shareable, final boolean contentOnly, IProgressMonitor progress) {
		final boolean[] haveLocalChange = new boolean[1];
		try {
			((Shareable)shareable).accept(new IShareableVisitor() {
				public boolean visit(IShareable shareable, IProgressMonitor monitor) {
					try {
						IVersionableHandle remote = shareable.getRemote(monitor);
						if (remote != null) {
							ILocalChange localChange;
							if (contentOnly)
								localChange = getLocalContentChange(remote);
							else
								localChange = getLocalChange(remote);
							if (localChange != null) {
								haveLocalChange[0] = true;
								return false;
							}
							return true;
						}
						if (shareable.shouldBeIgnored(monitor))
							return true;
						haveLocalChange[0] = true;
						return false;
					} catch (FileSystemException e) {
						LoggingHelper.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
						haveLocalChange[0] = true;
						return false;
					}
				}

				public IComponentHandle getComponent() {
					return conflictTracker.getContext().getComponent();
				}
			}, Integer.MAX_VALUE, true, true, progress);
		} catch (FileSystemException e) {
			LoggingHelper.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
			return true;
		}
		return haveLocalChange[0];
	}

	public IComponentHandle getComponent() {
		return conflictTracker.getContext().getComponent();
	}

	public void setFileContentMerger(IFileContentMerger merger) {
		this.merger = merger;
	}

	private IFileContentMerger getFileContentMerger() {
		return this.merger;
	}

	private void trace(String string) {
		if (log != null)
			log.trace(string);
	}

	private boolean isTracingEnabled() {
		if (log != null && log.isTraceEnabled())
			return true;
		else
			return false;
	}

	/**
	 * New pending changes come first. An older change is kept only when its target item is not
	 * among the new ones, and changes without a target are always kept. Example: old A1 and B1,
	 * new A2, gives A2 and B1.
	 */
	public void updatePendingChanges(ILocalChange[] pendingChanges) {
		List<ILocalChange> newLocalChanges = new ArrayList<ILocalChange>();
		Set<UUID> affectedItemIds = new HashSet<UUID>();
		for (ILocalChange lc : pendingChanges) {
			newLocalChanges.add(lc);
			if (lc.getTarget() != null)
				affectedItemIds.add(lc.getTarget().getItemId());
		}
		if (localChanges != null) {
			for (ILocalChange lc : localChanges) {
				if (lc.getTarget() == null || !affectedItemIds.contains(lc.getTarget().getItemId())) {
					newLocalChanges.add(lc);
					if (lc.getTarget() != null)
						affectedItemIds.add(lc.getTarget().getItemId());
				}
			}
		}
		localChanges = newLocalChanges.toArray(new ILocalChange[newLocalChanges.size()]);
	}

}
