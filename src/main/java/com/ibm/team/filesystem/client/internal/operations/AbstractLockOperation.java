/*
 * Collects lock or unlock requests per repository and applies them in one pass per repository,
 * leaving the choice of lock operation to subclasses. Callers queue entries with add or
 * addLockEntry before execute runs. For each repository, execute checks incoming changes, but only
 * when isLockOperation is true. It then builds and applies the lock operations and afterwards
 * adjusts local file writability according to the configured patterns. checkLockOwners is a
 * separate step over the same batch: it finds entries locked by someone other than the logged-in
 * contributor and passes them to the dilemma handler.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.ExclusiveFileLockPatternUtil;
import com.ibm.team.filesystem.client.operations.LockDilemmaHandler;
import com.ibm.team.filesystem.client.operations.LockEntry;
import com.ibm.team.filesystem.common.internal.util.StringMatcher;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.IWorkspaceManager.IVersionableLockOperation;
import com.ibm.team.scm.client.IWorkspaceManager.IVersionableLockOperationFactory;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LockOperationFailureException;
import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.ILockSearchCriteria;
import com.ibm.team.scm.common.dto.ILockSearchResult;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableLock;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Lock operation of one or more files/folders
 */
public abstract class AbstractLockOperation extends FileSystemOperation {
	
	/**
	 * Entries grouped by the repository each LockEntry reports; filled by addLockEntry and read by
	 * execute and checkLockOwners. Because it is a HashMap, the order in which repositories are
	 * processed is unspecified.
	 */
	private Map<ITeamRepository, List<LockEntry>> repoBatch;

	public AbstractLockOperation(LockDilemmaHandler dilemmaHandler) {
		// A null handler is replaced by a default LockDilemmaHandler, so the later handler
		// callbacks and the cast in getDilemmaHandler always have a LockDilemmaHandler to work
		// with.
		super(dilemmaHandler == null ? new LockDilemmaHandler() : dilemmaHandler);
		repoBatch = new HashMap<ITeamRepository, List<LockEntry>>();
	}
	
	/**
	 * Builds an entry that has only a target connection and queues it under its repository. The
	 * entry is returned so the caller can keep or adjust it.
	 */
	protected LockEntry add(IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle, IVersionableHandle versionableHandle, IContributorHandle contributorHandle) {
		final LockEntry lockEntry = new LockEntry(workspaceConnection, componentHandle, versionableHandle, contributorHandle);
		addLockEntry(lockEntry);
		return lockEntry;
	}
	
	/**
	 * Variant that also records a source workspace connection; checkIncomingChanges and
	 * refreshFileAttributes only act on entries that have one.
	 */
	protected LockEntry add(IWorkspaceConnection sourceWorkspaceConnection, IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle, IVersionableHandle versionableHandle, IContributorHandle contributorHandle) {
		final LockEntry lockEntry = new LockEntry(sourceWorkspaceConnection, workspaceConnection, componentHandle, versionableHandle, contributorHandle);
		addLockEntry(lockEntry);
		return lockEntry;
	}
	
	/**
	 * Get-or-create of the repository's list. Duplicates are not filtered, so an entry added twice
	 * is processed twice.
	 */
	protected void addLockEntry(LockEntry lockEntry) {
		ITeamRepository repo = lockEntry.getRepository();
		List<LockEntry> list = repoBatch.get(repo);
		if (list == null) {
			list = new ArrayList<LockEntry>();
			repoBatch.put(repo, list);
		}
		list.add(lockEntry);
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// One unit per repository. Each child is rescaled to 100 and split 5 for the incoming
		// check, 5 for building operations, 85 for applying them and 5 for the attribute refresh.
		SubMonitor progress = SubMonitor.convert(monitor, repoBatch.size());
		for (Map.Entry<ITeamRepository, List<LockEntry>> entry : repoBatch.entrySet()) {
			SubMonitor sub = progress.newChild(1).setWorkRemaining(100);
			List<LockEntry> lockEntries = entry.getValue();
			IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(entry.getKey());
			
			// check for incoming changes
			checkIncomingChanges(workspaceManager, lockEntries, sub.newChild(5));
			
			// Operations are built only after the incoming check, which can cancel, so nothing is
			// sent to the server when the user declines.
			SubMonitor getLockProgress = sub.newChild(5);
			getLockProgress.setTaskName(Messages.AbstractLockOperation_0);
			List<IVersionableLockOperation> lockOperations = getLockOperations(workspaceManager, lockEntries, getLockProgress);
			SubMonitor applyLockProgress = sub.newChild(85);
			applyLockProgress.setTaskName(Messages.AbstractLockOperation_1);
			try {
				// The locks are applied before refreshFileAttributes, so files change writability
				// only after the server accepted the operations. Any exception leaves the loop,
				// and repositories not yet reached are skipped.
				workspaceManager.applyLockOperations(lockOperations, applyLockProgress);
			} catch (LockOperationFailureException e) {
				// The failure message is split on any line-break style. A single line rethrows the
				// original exception unchanged. Otherwise each line becomes its own error status
				// under one MultiStatus; for example, "a\nb" gives two child statuses.
				String[] strings = e.getMessage().split("\r\n|\r|\n"); //$NON-NLS-1$
				if (strings.length == 1) {
					throw e;
				}
				IStatus[] errors = new IStatus[strings.length];
				for (int i=0; i<strings.length; i++) {
					errors[i] = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, strings[i]);
				}
				MultiStatus status = new MultiStatus("com.ibm.team.filesystem.client", IStatus.ERROR, errors, Messages.AbstractLockOperation_2, null); //$NON-NLS-1$
				throw new FileSystemStatusException(status);
			}
			
			// refresh the file attributes if necessary
			refreshFileAttributes(lockEntries, sub.newChild(5));
		}
	}
	
	/**
	 * Only lock operations check. It picks the first entry that has a source workspace and groups
	 * the entries by target stream. It then runs one combined update compare from that source to
	 * each stream and collects every queued versionable that shows up as an update or a conflict.
	 * Any non-zero answer from the handler cancels.
	 */
	private void checkIncomingChanges(IWorkspaceManager workspaceManager, List<LockEntry> lockEntries, IProgressMonitor monitor) throws TeamRepositoryException {
		if (!isLockOperation()) {
			return;
		}
		
		// The budget is 4 units per entry. The two loops below take up to one unit per entry each,
		// and setWorkRemaining then rescales the rest to one unit per stream.
		SubMonitor sub = SubMonitor.convert(monitor, lockEntries.size() * 4);
		IWorkspaceConnection sourceWorkspace = null;
		// Only the first non-null source connection is kept, so entries that have different
		// sources are all compared against that one workspace.
		for (LockEntry lockEntry : lockEntries) {
			sourceWorkspace = lockEntry.getSourceWorkspaceConnection(sub.newChild(1));
			if (sourceWorkspace != null) {
				break;
			}
		}
		if (sourceWorkspace == null) {
			// cannot have incoming changes without a source workspace
			return;
		}
		Map<UUID, IWorkspaceConnection> streams = new HashMap<UUID, IWorkspaceConnection>(); // stream.id -> IWorkspaceConnection
		// group files by versionable item id
		Map<UUID, LockEntry> byVersionable = new HashMap<UUID, LockEntry>(); // versionable.id -> LockEntry
		// stream.id -> (versionable.id -> versionable) this is used to determine which versionable is affected from the stream
		// (source) - stream (target) combined update
		Map<UUID, Map<UUID, IVersionableHandle>> byStream = new HashMap<UUID, Map<UUID, IVersionableHandle>>();
		// stream.id -> (component.id -> component) this is used for the source - stream (target) combined update
		// the source could have more component than the stream and we don't know which are affected for sure
		Map<UUID, Map<UUID, IComponentHandle>> componentsForTarget = new HashMap<UUID, Map<UUID, IComponentHandle>>();
		for (LockEntry lockEntry : lockEntries) {
			// Keyed by versionable id. A later entry for the same versionable replaces the earlier
			// one, so only the last is reported.
			byVersionable.put(lockEntry.getVersionable().getItemId(), lockEntry);
			
			IWorkspaceConnection stream = lockEntry.getWorkspaceConnection(sub.newChild(1));
			// Keying on the resolved workspace id makes entries that hold different connection
			// objects to the same stream share one compare.
			UUID id = stream.getResolvedWorkspace().getItemId();
			streams.put(id, stream);
			
			Map<UUID, IVersionableHandle> toLock = byStream.get(id);
			if (toLock == null) {
				toLock = new HashMap<UUID, IVersionableHandle>();
				byStream.put(id, toLock);
			}
			toLock.put(lockEntry.getVersionable().getItemId(), lockEntry.getVersionable());
			
			Map<UUID, IComponentHandle> components = componentsForTarget.get(id);
			if (components == null) {
				components = new HashMap<UUID, IComponentHandle>();
				componentsForTarget.put(id, components);
			}
			IComponentHandle c = lockEntry.getComponent();
			components.put(c.getItemId(), c);
		}
		
		sub.setWorkRemaining(streams.size()); // we are doing one combined update compare from the sourceWorkspace to each of the streams
		Collection<LockEntry> conflictedLocks = new ArrayList<LockEntry>();
		for (Map.Entry<UUID, IWorkspaceConnection> entry : streams.entrySet()) {
			IWorkspaceConnection stream = entry.getValue();
			// Only the components of entries that target this stream are compared, because the
			// source may hold more components than the stream.
			List<IComponentHandle> components = new ArrayList<IComponentHandle>(componentsForTarget.get(entry.getKey()).values());
			// One server compare per distinct stream, from the chosen source workspace to this
			// stream.
			IAcceptCombinedUpdateReport compareReport = sourceWorkspace.fetchAcceptCombinedUpdateReport(stream,
					0, components, sub.newChild(1));
			
			// iterate through the updates, see if any files that are being locked appears as an update from incoming changes
			Collection<IItemUpdateReport> updates = compareReport.getUpdateReport().updates();
			Map<UUID, IVersionableHandle> toLock = byStream.get(entry.getKey());
			for (IItemUpdateReport report : updates) {
				IVersionableHandle item = report.item();
				// The toLock check limits matches to versionables queued for this stream. A
				// versionable that appears in both updates and conflicts is added to
				// conflictedLocks twice.
				if (toLock.containsKey(item.getItemId())) {
					LockEntry lockEntry  = byVersionable.get(item.getItemId());
					if (lockEntry != null) {
						conflictedLocks.add(lockEntry);
					}
				}
			}
			
			// iterate through the conflicts, see if any files that are being locked appears as an conflict from incoming changes
			Collection<IItemConflictReport> conflicts = compareReport.getUpdateReport().conflicts();
			for (IItemConflictReport report : conflicts) {
				IVersionableHandle item = report.item();
				if (toLock.containsKey(item.getItemId())) {
					LockEntry lockEntry  = byVersionable.get(item.getItemId());
					if (lockEntry != null) {
						conflictedLocks.add(lockEntry);
					}
				}
			}
		}
		
		if (!conflictedLocks.isEmpty()) {
			// All conflicts found in this call belong to one repository, so a single-entry map is
			// enough for the handler.
			Map<ITeamRepository, Collection<LockEntry>> locks = Collections.singletonMap(workspaceManager.teamRepository(), conflictedLocks);
			int result = getDilemmaHandler().incomingChangesToLockedFiles(locks);
			// Any non-zero answer throws OperationCanceledException, which aborts execute before
			// any lock is applied. Zero lets the operation continue.
			if (result != 0) {
				throw new OperationCanceledException();
			}
		}
	}

	@Override
	protected LockDilemmaHandler getDilemmaHandler() {
		// The cast relies on the constructor only ever passing a LockDilemmaHandler to the
		// superclass.
		return (LockDilemmaHandler)super.getDilemmaHandler();
	}
	
	/**
	 * Fetches a connection for each entry's stream, one call per entry, and asks the subclass for
	 * an operation. Null results are dropped, so the list can be shorter than the entries or
	 * empty.
	 */
	private List<IVersionableLockOperation> getLockOperations(IWorkspaceManager workspaceManager, List<LockEntry> lockEntries, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor sub = SubMonitor.convert(monitor, lockEntries.size());
		IVersionableLockOperationFactory lockOperationFactory = workspaceManager.lockOperationFactory();
		List<IVersionableLockOperation> lockOperations = new ArrayList<IVersionableLockOperation>();
		for (LockEntry lockEntry : lockEntries) {
			IWorkspaceConnection connection = workspaceManager.getWorkspaceConnection(lockEntry.getStream(), sub.newChild(1));
			IVersionableLockOperation op = getLockOperation(lockOperationFactory, lockEntry, connection);
			if (op != null) {
				lockOperations.add(op);
			}
		}
		return lockOperations;
	}
	
	/**
	 * Returns the live map rather than a copy, so a subclass that changes it also changes what
	 * execute and checkLockOwners process.
	 */
	protected Map<ITeamRepository, List<LockEntry>> getRepositoryBatch() {
		return repoBatch;
	}

	/**
	 * return the locker operation for the lockEntry 
	 * @param lockOperationFactory
	 * @param lockEntry
	 * @param connection
	 * @return operation or null to indicate it should be skipped
	 */
	protected abstract IVersionableLockOperation getLockOperation(IVersionableLockOperationFactory lockOperationFactory, LockEntry lockEntry, IWorkspaceConnection connection);

	/**
	 * True makes execute run the incoming-change check. The attribute refresh instead chooses
	 * between writable and read-only by checking whether this is a LockOperation instance.
	 */
	protected abstract boolean isLockOperation();

	/**
	 * For each repository, entries whose known owner differs from the logged-in contributor are
	 * reported directly. Entries with no owner are resolved through the server: stream entries by
	 * the stream's lock state, component entries by the component's lock state, and versionable
	 * entries through findLocks in batches. Entries owned by the caller are never reported.
	 */
	protected int checkLockOwners(IProgressMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		Map<ITeamRepository, List<LockEntry>> notLockOwner = new HashMap<ITeamRepository, List<LockEntry>>(); // repo -> List<notLockOwnerLockEntries>
		for (Map.Entry<ITeamRepository, List<LockEntry>> entry : getRepositoryBatch().entrySet()) {
			ITeamRepository repo = entry.getKey();
			IContributor caller = repo.loggedInContributor();
			
			// Versionable searches are grouped by stream id and then by component id, so each
			// query covers a single stream and component.
			Map<UUID, Map<UUID, List<IVersionableHandle>>> workspaceComponentLockSearch = new HashMap<UUID, Map<UUID, List<IVersionableHandle>>>(); // workspace.id -> (component.id -> componentLocks)
			List<IWorkspaceHandle> streamLockSearch = new ArrayList<IWorkspaceHandle>();
			Map<ItemId<IWorkspace>, List<IComponentHandle>> componentsInStreamLockSearch = new HashMap<ItemId<IWorkspace>, List<IComponentHandle>>();
			
			for (LockEntry lockEntry : entry.getValue()) {
				IContributorHandle owner = lockEntry.getContributor();
				if (owner == null) {
					if (lockEntry.isStreamLockEntry()) {
						// stream lock entry with no known owner
						streamLockSearch.add(lockEntry.getStream());
					} else if (lockEntry.isComponentLockEntry()) {
						ItemId<IWorkspace> id = ItemId.create(lockEntry.getStream());
						List<IComponentHandle> components = componentsInStreamLockSearch.get(id);
						if (components == null) {
							components = new ArrayList<IComponentHandle>();
							componentsInStreamLockSearch.put(id, components);
						}
						components.add(lockEntry.getComponent());
					} else {
						// If the owner is null then we need to query the repository to see if the caller is
						// the lock owner. Queue up all of the null owners for the server check
						Map<UUID, List<IVersionableHandle>> componentLockSearch = workspaceComponentLockSearch.get(lockEntry.getStream().getItemId());
						if (componentLockSearch == null) {
							componentLockSearch = new HashMap<UUID, List<IVersionableHandle>>();
							workspaceComponentLockSearch.put(lockEntry.getStream().getItemId(), componentLockSearch);
						}
						
						List<IVersionableHandle> versionables = componentLockSearch.get(lockEntry.getComponent().getItemId());
						if (versionables == null) {
							versionables = new ArrayList<IVersionableHandle>();
							componentLockSearch.put(lockEntry.getComponent().getItemId(), versionables);
						}
						versionables.add(lockEntry.getVersionable());
					}
					// the owner is not null and the item ids do not match, add the lock entry to notLockOwner
				} else if (!owner.sameItemId(caller)) {
					List<LockEntry> list = notLockOwner.get(repo);
					if (list == null) {
						list = new ArrayList<LockEntry>();
						notLockOwner.put(repo, list);
					}
					list.add(lockEntry);
				}
			}
			if (!workspaceComponentLockSearch.isEmpty()) {
				// The monitor is rescaled to 100 units per stream, and each stream's share is
				// split into 10 units per component.
				monitor.setWorkRemaining(workspaceComponentLockSearch.size() * 100);
				IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(repo);
				for (Map.Entry<UUID, Map<UUID, List<IVersionableHandle>>> searchEntries : workspaceComponentLockSearch.entrySet()) {
					IWorkspaceHandle streamHandle = (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(searchEntries.getKey(), null);
					SubMonitor subMonitor = monitor.newChild(100);
					subMonitor.setWorkRemaining(10 * searchEntries.getValue().size());
					for (Map.Entry<UUID, List<IVersionableHandle>> search : searchEntries.getValue().entrySet()) {
						IComponentHandle componentHandle = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(search.getKey(), null);
						List<IVersionableHandle> versionableHandles = search.getValue();
						SubMonitor iterMonitor = subMonitor.newChild(10);
						iterMonitor.setWorkRemaining(versionableHandles.size());
						// Drains the queued list in chunks of at most 512; the iterator removal
						// empties it as it goes. For example, 1100 handles produce queries of 512,
						// 512 and 76.
						while (!versionableHandles.isEmpty()) {
							ILockSearchCriteria searchCriteria = ILockSearchCriteria.FACTORY.newInstance();
							searchCriteria.getStreams().add(streamHandle);
							searchCriteria.getComponents().add(componentHandle);
							
							Iterator<IVersionableHandle> iter = versionableHandles.iterator();
							for (int count=0; count < 512 && iter.hasNext(); count++) {
								IVersionableHandle handle = iter.next();
								iter.remove();
								searchCriteria.getVersionables().add(handle);
							}
							// The result limit matches the chunk size, so a chunk can return one
							// lock for each of its versionables.
							ILockSearchResult result = workspaceManager.findLocks(searchCriteria, 512, iterMonitor.newChild(searchCriteria.getVersionables().size()));
							for (IStreamLockReport report : result.getReports()) {
								for (IComponentLockReport lockReport : report.getComponentLocks()) {
									for (IVersionableLock lock : lockReport.getLocks()) {
										// Only locks held by someone else are reported. The new
										// entry is built from the returned lock, so the reported
										// owner is the real holder, and an unlocked versionable
										// produces nothing.
										if (!lock.getContributor().sameItemId(caller)) {
											List<LockEntry> list = notLockOwner.get(repo);
											if (list == null) {
												list = new ArrayList<LockEntry>();
												notLockOwner.put(repo, list);
											}
											LockEntry lockEntry = new LockEntry(repo, streamHandle, componentHandle, lock.getVersionable(), lock.getContributor());
											list.add(lockEntry);
										}
									}
								}
							}
						}
					}
				}
			}
			
			if (!streamLockSearch.isEmpty()) {
				IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(repo);
				SubMonitor iterMonitor = monitor.newChild(streamLockSearch.size());
				// The i-th connection is paired with the i-th queued handle below, which relies on
				// the connections coming back in request order.
				List<IWorkspaceConnection> workspaceConnections = workspaceManager.getWorkspaceConnections(streamLockSearch, iterMonitor);
				for (int i=0; i < workspaceConnections.size(); i++) {
					IWorkspaceConnection workspaceConnection = workspaceConnections.get(i);
					// Compares UUID string values. Streams that are unlocked or locked by the
					// caller are skipped.
					if (workspaceConnection.isLocked() && !caller.getItemId().getUuidValue().equals(workspaceConnection.getLockOwnerItemID())) {
						List<LockEntry> list = notLockOwner.get(repo);
						if (list == null) {
							list = new ArrayList<LockEntry>();
							notLockOwner.put(repo, list);
						}
						IContributorHandle lockOwnerHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
								UUID.valueOf(workspaceConnection.getLockOwnerItemID()), null);
						// Fetches the complete contributor record so the handler receives a full
						// owner item; this is one fetch per foreign-locked stream.
						IContributor lockOwner = (IContributor)repo.itemManager().fetchCompleteItem(lockOwnerHandle, 0,
								iterMonitor);
						// A null component and a null versionable mark this as a stream-level
						// entry.
						LockEntry lockEntry = new LockEntry(repo, streamLockSearch.get(i), null, null, lockOwner);
						list.add(lockEntry);
					}
				}
			}
			if (!componentsInStreamLockSearch.isEmpty()) {
				IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(repo);
				SubMonitor iterMonitor = monitor.newChild(componentsInStreamLockSearch.size());
				List<IWorkspaceHandle> workspaces = new ArrayList<IWorkspaceHandle>(componentsInStreamLockSearch.size());
				for (ItemId<IWorkspace> id : componentsInStreamLockSearch.keySet()) {
					workspaces.add((IWorkspaceHandle)id.toHandle());
				}
				List<IWorkspaceConnection> workspaceConnections = workspaceManager.getWorkspaceConnections(workspaces, iterMonitor);
				for (int i=0; i < workspaceConnections.size(); i++) {
					IWorkspaceConnection workspaceConnection = workspaceConnections.get(i);
					// Unlike the stream case, the components are found through each connection's
					// context handle, so the order of the returned connections does not matter
					// here.
					List<IComponentHandle> components = componentsInStreamLockSearch.get(ItemId.create(workspaceConnection.getContextHandle()));
					for (IComponentHandle componentHandle : components) {
						if (workspaceConnection.isLocked(componentHandle) && !caller.getItemId().getUuidValue().equals(workspaceConnection.getLockOwnerItemID(componentHandle))) {
							List<LockEntry> list = notLockOwner.get(repo);
							if (list == null) {
								list = new ArrayList<LockEntry>();
								notLockOwner.put(repo, list);
							}
							IContributorHandle lockOwnerHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
									UUID.valueOf(workspaceConnection.getLockOwnerItemID(componentHandle)), null);
							IContributor lockOwner = (IContributor)repo.itemManager().fetchCompleteItem(lockOwnerHandle, 0,
									iterMonitor);
							// A null versionable with a component set marks this as a
							// component-level entry.
							LockEntry lockEntry = new LockEntry(repo, (IWorkspaceHandle)workspaceConnection.getContextHandle(), componentHandle, null, lockOwner);
							list.add(lockEntry);
						}
					}
				}
			}
		}
		LockDilemmaHandler handler = getDilemmaHandler();
		// When nothing was found, the handler is not called and 3 is returned. Otherwise the
		// handler's answer is returned as is.
		int result = (!notLockOwner.isEmpty() ? handler.currentUserDoesntOwnLock(notLockOwner) : 3);
		return result;
	}
	
	/**
	 * Pass one keeps entries whose source workspace delivers by default to the locked stream and
	 * whose workspace has lock patterns. It records one configuration per workspace and component.
	 * Pass two finds each entry's local shareable in the affected sandboxes and makes it writable
	 * for a LockOperation, or read-only otherwise.
	 */
	private void refreshFileAttributes(List<LockEntry> lockEntries, SubMonitor subMonitor) throws TeamRepositoryException {
		// we're going to check to see if the unlocked files need to be marked readonly and if the locked 
		// files got marked writeable
		// figure out which configurations to check for file attribute preferences
		Set<ConfigurationFacade> configurations = new HashSet<ConfigurationFacade>();
		Map<IWorkspaceConnection, List<StringMatcher>> patterns = new HashMap<IWorkspaceConnection, List<StringMatcher>>();
		Map<IWorkspaceConnection, List<IComponentHandle>> workspaceComponent = new HashMap<IWorkspaceConnection, List<IComponentHandle>>();
		for (LockEntry lockEntry : lockEntries) {
			// Entries without a source workspace have no local copy to adjust.
			IWorkspaceConnection workspaceConnection = lockEntry.getSourceWorkspaceConnection(subMonitor.newChild(1));
			if (workspaceConnection == null) {
				continue;
			}
			IFlowEntry defaultFlowEntry = workspaceConnection.getFlowTable().getDefaultDeliverFlow();
			// Only the default deliver target counts; a lock on any other stream leaves local
			// files alone.
			if (defaultFlowEntry != null && defaultFlowEntry.getFlowNode().getItemId().equals(lockEntry.getStream().getItemId())) {
				// hasPattern caches patterns per connection, so each workspace's patterns are
				// fetched once per call.
				List<StringMatcher> matchers = hasPattern(workspaceConnection, patterns, subMonitor.newChild(1));
				if (matchers != null && matchers.size() != 0) {
					List<IComponentHandle> components = workspaceComponent.get(workspaceConnection);
					if (components == null) {
						components = new ArrayList<IComponentHandle>();
						workspaceComponent.put(workspaceConnection, components);
					}
					// This de-duplicates components per workspace, so each workspace and component
					// pair yields a single ConfigurationFacade.
					if (!components.contains(lockEntry.getComponent())) {
						components.add(lockEntry.getComponent());
						configurations.add(new ConfigurationFacade(lockEntry.getSourceWorkspaceConnection(subMonitor.newChild(1)), lockEntry.getComponent()));
					}
				}
			}
		}
		
		// if no configurations had attributes then return
		if (configurations.size() == 0) {
			return;
		}
		
		// find the shares that needs attention
		Map<ISandbox, Set<ConfigurationFacade>> affectedAreas = ExclusiveFileLockPatternUtil.getCopyFileAreasAffected(configurations, subMonitor.newChild(10));
		if (affectedAreas.size() == 0) {
			return;
		}
		
		// find the path for each locked file and check for preferences
		Map<IWorkspaceConnection, ISandbox> sandboxes = new HashMap<IWorkspaceConnection, ISandbox>();
		for (LockEntry lockEntry : lockEntries) {
			IWorkspaceConnection workspaceConnection = lockEntry.getSourceWorkspaceConnection(subMonitor.newChild(1));
			
			// get the shareable and check for preferences
			ISandbox sandbox = null;
			// containsKey also caches null lookups, so a workspace with no affected sandbox is
			// queried only once.
			if (sandboxes.containsKey(workspaceConnection)) {
				sandbox = sandboxes.get(workspaceConnection);
			} else {
				sandbox = ExclusiveFileLockPatternUtil.getSandbox(affectedAreas, workspaceConnection, subMonitor.newChild(1));
				sandboxes.put(workspaceConnection, sandbox);
			}
			
			if (sandbox == null) {
				continue;
			}
			
			IShareable shareable = sandbox.findShareable(workspaceConnection.getContextHandle(), lockEntry.getComponent(), lockEntry.getVersionable(), subMonitor.newChild(1));
			if (shareable != null) {
				// Reuses the matchers cached in pass one for this workspace.
				List<StringMatcher> matchers = patterns.get(workspaceConnection);
				
				// A LockOperation makes the file writable. Any other subclass makes it read-only,
				// but only when a local change is returned and its type is 0; files with other
				// change types keep their attributes.
				if (this instanceof LockOperation) {
					ExclusiveFileLockPatternUtil.makeFileWriteable(shareable, matchers);
				} else {
					ILocalChange localChange = shareable.getChange(subMonitor.newChild(1));
					if (localChange != null && localChange.getType() == 0) {
						ExclusiveFileLockPatternUtil.makeFileReadOnly(shareable, matchers);
					}
				}
			}
		}
	}
	
	/**
	 * Memoizes pattern lookups per connection. A null result is stored but reads back as a miss,
	 * so it is fetched again on the next call.
	 */
	private List<StringMatcher> hasPattern(IWorkspaceConnection workspaceConnection, Map<IWorkspaceConnection, List<StringMatcher>> workspacePatterns, SubMonitor progress) {
		List<StringMatcher> patterns = workspacePatterns.get(workspaceConnection);
		if (patterns != null) {
			return patterns;
		}

		patterns = ExclusiveFileLockPatternUtil.getPatternsToMatch(workspaceConnection, progress.newChild(1));
		workspacePatterns.put(workspaceConnection, patterns);
		
		return patterns;
	}

}
