/*
 * Rebuilds a sandbox's sharing metadata from the descriptor and loaded-component stores under the
 * metadata root. execute takes the sandbox's tracking rule and a super-exclusive lock. If an
 * old-format or interim metadata folder is present, it first moves those descriptors into the live
 * metadata. It then reads the descriptors and loaded components into memory and clears the
 * metadata. After that it re-adds one share per distinct connection, component and root key and
 * brings the repository providers on top-level entries into line, then seeds and synchronizes each
 * share. Non-fatal problems are collected, given to the dilemma handler as a warning status, and
 * any error resets the loaded components' workspace component state to unknown.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.ISharingMetadata;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.PersistentHeapManager;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Share;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingDescriptorsMap;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.StringWrapper;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaStore;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.migration.GlobalMetadataValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.migration.MigrationUtil;
import com.ibm.team.filesystem.client.internal.core.LoadedComponentsStore;
import com.ibm.team.filesystem.client.internal.core.SharingMetadata2;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.operations.IMetadataRepairOperation;
import com.ibm.team.filesystem.client.operations.IMetadataSynchronizeOperation;
import com.ibm.team.filesystem.client.operations.MetadataRepairDilemmaHandler;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepositoryService;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

public class RebuildCFAOperation extends FileSystemOperation implements IMetadataRepairOperation {

	/**
	 * Holds the class log only if trace was enabled at construction, and null otherwise, so
	 * traceIfEnabled can return at the null test.
	 */
	private final Log traceLog;
	/**
	 * Never null after construction, because a null argument falls back to the default handler. It
	 * reports an empty descriptor set and decides whether collected errors continue, cancel or
	 * fail the operation.
	 */
	private final MetadataRepairDilemmaHandler dilemmaHandler;
	/**
	 * Not final because execute replaces it with the copy file area's own root, which has the
	 * proper case. All later steps, including the error-path reset, use the replaced value.
	 */
	private ILocation cfaRoot;
	/**
	 * Folder that holds the .descriptors.dat and .components stores. When an old-format or interim
	 * folder is detected, this same folder is the one deleted after reading.
	 */
	private final ILocation metadataRoot;
	/**
	 * May be null, in which case isLoggedInToRepo asks the team platform directly. It is also
	 * handed to each metadata synchronize operation.
	 */
	private final IRepositoryResolver resolver;

	/**
	 * Identifies a share by the item ids of its connection, component and root versionable, so two
	 * descriptor paths naming the same root collapse onto one key. All three ids must be non-null,
	 * since hashCode and equals dereference them.
	 */
	private static class RootKey {
		UUID connection, component, root;
		public RootKey(UUID connection, UUID component, UUID root) {
			this.connection= connection;
			this.component= component;
			this.root= root;
		}

		/**
		 * XOR of the three hashes, so ids swapped between fields hash alike, but equals compares
		 * field by field and still tells them apart.
		 */
		public int hashCode() {
			return connection.hashCode() ^ component.hashCode() ^ root.hashCode();
		}

		public boolean equals(Object obj) {
			if(obj == this)
				return true;
			if(!(obj instanceof RootKey))
				return false;
			RootKey other= (RootKey)obj;
			if(connection.equals(other.connection) && component.equals(other.component) && root.equals(other.root))
				return true;
			return false;
		}
	}

	/**
	 * The given root may differ in case from the real sandbox path; execute swaps it for the copy
	 * file area's root. The same defaulted handler is passed to the superclass and kept in the
	 * field.
	 */
	public RebuildCFAOperation(ILocation root, ILocation metadataRoot, MetadataRepairDilemmaHandler dilemmaHandler, IRepositoryResolver resolver) {
		super(dilemmaHandler == null ? MetadataRepairDilemmaHandler.getDefault() : dilemmaHandler);
		this.dilemmaHandler = dilemmaHandler == null ? MetadataRepairDilemmaHandler.getDefault() : dilemmaHandler;
		this.cfaRoot = root;
		this.metadataRoot= metadataRoot;
		this.resolver= resolver;
		// Example: with trace off, traceLog stays null and every traceIfEnabled call costs one
		// null comparison.
		Log log = LoggingHelper.getLog(RebuildCFAOperation.class);
		if (log != null && log.isTraceEnabled()) {
			traceLog = log;
		} else {
			traceLog = null; // for efficient short-circuiting.
		}
	}
	
	/**
	 * Rechecks the trace level on each call, so lowering the level after construction silences
	 * output too.
	 */
	private void traceIfEnabled(String message) {
		if (traceLog != null && traceLog.isTraceEnabled()) {
			traceLog.trace(message);
		}
	}

	/**
	 * Progress is split over 101 ticks, 82 of them for synchronizing shares. The order is:
	 * register the sandbox, begin the rule, take the lock. Nested finally blocks release them in
	 * reverse. The case-mode file update and the listener event after the rule ends run only when
	 * nothing escaped.
	 */
	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		SubMonitor progress= SubMonitor.convert(monitor, Messages.RebuildCFAOperation_0, 101);
		// The rule is fetched with the caller's root, before the case correction on the next
		// lines.
		ISchedulingRule rule = SharingManager.getInstance().getTrackingRule(cfaRoot);
		CopyFileArea cfa= CopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
		cfaRoot= cfa.getRoot(); // Switch to proper case of the cfa path.
		ISandbox sandbox= SharingManager.getInstance().getSandbox(cfaRoot, false);
		SharingManager.getInstance().register(sandbox, true, progress.newChild(1));
		try {
			Job.getJobManager().beginRule(rule, progress.newChild(1));
			// The super-exclusive lock covers every metadata rewrite below. It is released by
			// CopyFileAreaStore.endBatching in the outer finally.
			AbstractLock lock= CFALockUtil.createAndLockSuperExclusive(cfaRoot, progress.newChild(1));
			try {
				// Set when any exception escapes the body. Together with a non-empty error list it
				// triggers the workspace component state reset in the finally block.
				boolean unsetWorkspaceComponentState = false;
				// Non-fatal problems gathered across all phases. OperationCanceledException is
				// always rethrown rather than collected, so a cancel ends the rebuild.
				List<Exception> exceptions= new ArrayList<Exception>();
				try {
					ISharingMetadata metadata= cfa.internalGetMetadata();

					progress.setTaskName(Messages.RebuildCFAOperation_1);
					File oldMetadataFolder= null;
					// Old-format migration: a descriptor is copied in only if its path has no
					// descriptor yet, its shareable exists in the sandbox, and its repository is
					// logged in. Each failed check is recorded instead.
					if(CopyFileAreaManager.instance.hasOldMetaDataFolder(cfaRoot)) {
						IPath path= metadataRoot.getAdapter(IPath.class);
						try {
							GlobalMetadataValidator.SharingInfoWrapper[] sharingDescriptors= MigrationUtil.readOldSharingDescriptors(cfaRoot);
							SubMonitor sub= progress.newChild(1);
							sub.setWorkRemaining(sharingDescriptors.length);
							for(GlobalMetadataValidator.SharingInfoWrapper sharingInfoWrapper : sharingDescriptors) {
								IRelativeLocation sharePath= sharingInfoWrapper.path;
								ISharingDescriptor sharingDescriptor= metadata.getSharingDescriptor(sharePath);
								if(sharingDescriptor == null) {
									ISharingDescriptor desc= sharingInfoWrapper.getSharingDescriptor();
									IShareable shareRoot= sandbox.findShareable(sharePath, ResourceType.getResourceType(desc.getRootVersionable()));
									if(shareRoot.exists(sub.newChild(1))) {
										// When the repository is not logged in, ensureUnshared
										// deregisters the folder's repository provider and an
										// error naming the share path and sandbox is recorded.
										if(isLoggedInToRepo(resolver, desc)) {
											metadata.setSharingDescriptor(sharePath, desc, sub.newChild(1));
										} else {
											ensureUnshared(cfaRoot, sharePath, sub.newChild(1));
											exceptions.add(new FileSystemException(NLS.bind(Messages.RebuildCFAOperation_RepositoryNotLoggedIn, new Object[] {sharePath.toString(), cfaRoot.toOSString() })));
										}
									} else{
										exceptions.add(new FileSystemException(NLS.bind(Messages.RebuildCFAOperation_FolderNotInSandbox, sharePath.toString(), cfaRoot.toOSString())));
									}
								} else {
									// A descriptor already present wins, and the duplicate is
									// recorded only as a warning-severity status.
									exceptions.add(new FileSystemStatusException(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.RebuildCFAOperation_FolderAlreadySharedInSandbox, sharePath.toString(), cfaRoot.toOSString()), null)));
								}
							}
							sub.done();
							// The old folder is deleted once its descriptors and components have
							// been read again below; an IOException from reading skips the delete
							// and aborts the whole rebuild.
							oldMetadataFolder= path.toFile();
						}catch (IOException e) {
							throw new FileSystemException(NLS.bind(Messages.RebuildCFAOperation_ErrorReadingOldMetadata, path.toOSString()), e);
						}
					}else if(CopyFileAreaManager.instance.hasInterumMetadataFolder(cfaRoot)) {
						try {
							IPath metadataPath= metadataRoot.getAdapter(IPath.class);
							IPath descPath= metadataPath.append(".descriptors.dat"); //$NON-NLS-1$
							SharingDescriptorsMap descriptorsMap= new SharingDescriptorsMap(descPath.toFile(), metadata.isCaseSensitive());
							SubMonitor sub= progress.newChild(1);
							sub.setWorkRemaining(descriptorsMap.size());
							try {
								// The loop has no condition and next() drives it.
								// NoSuchElementException is the normal end, while any other read
								// failure is recorded and stops the walk, keeping entries already
								// applied.
								for (Iterator<Map.Entry<StringWrapper, ISharingDescriptor>> i=descriptorsMap.entrySet().iterator();;) {
									Map.Entry<StringWrapper, ISharingDescriptor> e;
									try {
										e= i.next();
									}catch(NoSuchElementException ex) {
										break;
									}catch(OperationCanceledException ex) {
										throw ex;
									}catch(Exception ex) {
										exceptions.add(ex);
										break;
									}
									// A failure on one entry is recorded and the walk moves on to
									// the next; only cancellation escapes.
									try {
										String path= e.getKey().toString();
										ISharingDescriptor descriptor= e.getValue();
										IRelativeLocation sharePath= new RelativeLocation(new Path(path).segments());
										ISharingDescriptor sharingDescriptor= metadata.getSharingDescriptor(sharePath);
										if(sharingDescriptor == null) {
											IShareable shareable= sandbox.findShareable(sharePath, ResourceType.getResourceType(descriptor.getRootVersionable()));
											if(shareable.exists(sub.newChild(1))) {
												if(isLoggedInToRepo(resolver, descriptor)) {
													metadata.setSharingDescriptor(sharePath, descriptor, sub.newChild(1));
												} else {
													ensureUnshared(cfaRoot, sharePath, sub.newChild(1));
													exceptions.add(new FileSystemException(NLS.bind(Messages.RebuildCFAOperation_RepositoryNotLoggedIn, new Object[] {sharePath.toString(), cfaRoot.toOSString() })));
												}
											} else {
												exceptions.add(new FileSystemException(NLS.bind(Messages.RebuildCFAOperation_FolderNotInSandbox, sharePath.toString(), cfaRoot.toOSString())));
											}
										} else {
											exceptions.add(new FileSystemStatusException(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.RebuildCFAOperation_FolderAlreadySharedInSandbox, sharePath.toString(), cfaRoot.toOSString()), null)));
										}
									}catch(OperationCanceledException ex) {
										throw ex;
									}catch(Exception ex) {
										exceptions.add(ex);
									}
								}
							} finally {
								// Closing here runs even when cancellation escapes the walk.
								descriptorsMap.close();
							}
							sub.done();
							// Reached only when the walk did not throw out, so the interim folder
							// survives a failure that escapes the loop; it is deleted once read
							// again below.
							oldMetadataFolder= metadataPath.toFile();
						} catch(OperationCanceledException ex) {
							throw ex;
						} catch(Exception ex) {
							exceptions.add(ex);
						}
					}
					// Closed after migration and before the stores are read again. The same
					// metadata object is used later by clear, setFileItemInfo, setCorrupt and
					// release.
					metadata.close();

					// Both maps use RootKey: roots holds the single path that will become the
					// share, and descriptors holds the descriptor kept for it.
					Map<RootKey, ISharingDescriptor> descriptors= new HashMap<RootKey, ISharingDescriptor>();
					Map<RootKey, String> roots= new HashMap<RootKey, String>();

					try {
						IPath metadataPath= metadataRoot.getAdapter(IPath.class);
						IPath descPath= metadataPath.append(".descriptors.dat"); //$NON-NLS-1$
						SharingDescriptorsMap descriptorsMap= new SharingDescriptorsMap(descPath.toFile(), metadata.isCaseSensitive());
						SubMonitor sub= progress.newChild(1);
						// Four ticks per entry cover the up to four exists and type checks made
						// when a key repeats.
						sub.setWorkRemaining(descriptorsMap.size()*4);
						try {
							for (Iterator<Map.Entry<StringWrapper, ISharingDescriptor>> i=descriptorsMap.entrySet().iterator();;) {
								Map.Entry<StringWrapper, ISharingDescriptor> e;
								try {
									e= i.next();
								}catch(NoSuchElementException ex) {
									break;
								}catch(OperationCanceledException ex) {
									throw ex;
								}catch(Exception ex) {
									exceptions.add(ex);
									break;
								}
								try {
									String path= e.getKey().toString();
									ISharingDescriptor descriptor= e.getValue();
									RootKey r= new RootKey(descriptor.getConnectionHandle().getItemId(),
											descriptor.getComponent().getItemId(),
											descriptor.getRootVersionable().getItemId());
									// put returns the previously stored path, so a non-null result
									// means a second path names the same connection, component and
									// root.
									String otherPath= roots.put(r, path);
									if(otherPath == null) {
										descriptors.put(r, descriptor);
									} else {
										// Duplicate resolution keeps the earlier path if it is an
										// existing folder, else takes the new path if that is an
										// existing folder, else keeps the earlier one. Example:
										// a/b is read first and c/d repeats its key; if a/b is
										// gone and c/d is a folder, roots ends at c/d with c/d's
										// descriptor. Each message names the losing path first.
										IShareable otherShareable= sandbox.findShareable(new RelativeLocation(new Path(null, otherPath).segments()), ResourceType.FOLDER);
										if(otherShareable.exists(sub.newChild(1)) && otherShareable.getResourceType(sub.newChild(1)) == ResourceType.FOLDER) {
											roots.put(r, otherPath);
											exceptions.add(new Exception(NLS.bind(Messages.RebuildCFAOperation_4, path, otherPath)));
										} else {
											IShareable newShareable= sandbox.findShareable(new RelativeLocation(new Path(null, path).segments()), ResourceType.FOLDER);
											if(newShareable.exists(sub.newChild(1)) && newShareable.getResourceType(sub.newChild(1)) == ResourceType.FOLDER) {
												descriptors.put(r, descriptor);
												exceptions.add(new Exception(NLS.bind(Messages.RebuildCFAOperation_4, otherPath, path)));
											} else {
												roots.put(r, otherPath);
												exceptions.add(new Exception(NLS.bind(Messages.RebuildCFAOperation_4, path, otherPath)));
											}
										}
									}
								}catch(OperationCanceledException ex) {
									throw ex;
								}catch(Exception ex) {
									exceptions.add(ex);
								}
							}
						}finally {
							descriptorsMap.close();
						}
					}catch(OperationCanceledException ex) {
						throw ex;
					}catch(Exception ex) {
						exceptions.add(ex);
					}
					// Every loaded configuration from the .components store, replayed into the
					// copy file area once the shares are restored.
					List<LoadedConfigurationDescriptor> loaded= new ArrayList<LoadedConfigurationDescriptor>();

					try {
						IPath metadataPath= metadataRoot.getAdapter(IPath.class);
						IPath descPath= metadataPath.append(".components"); //$NON-NLS-1$
						// A fresh heap manager backs the store only for this read, and the store
						// is closed in the finally.
						PersistentHeapManager mgr= new PersistentHeapManager();
						LoadedComponentsStore componentsMap= new LoadedComponentsStore(mgr, descPath.toFile());
						try {
							for (Iterator<Map.Entry<ISharingMetadata.IConnectionComponent, LoadedConfigurationDescriptor>> i=componentsMap.entrySet().iterator();;) {
								Map.Entry<ISharingMetadata.IConnectionComponent, LoadedConfigurationDescriptor> e;
								try {
									e= i.next();
								}catch(NoSuchElementException ex) {
									break;
								}catch(OperationCanceledException ex) {
									throw ex;
								}catch(Exception ex) {
									exceptions.add(ex);
									break;
								}
								try {
									LoadedConfigurationDescriptor desc= e.getValue();
									loaded.add(desc);
								}catch(OperationCanceledException ex) {
									throw ex;
								}catch(Exception ex) {
									exceptions.add(ex);
								}
							}
						}finally {
							componentsMap.close();
						}
					}catch(OperationCanceledException ex) {
						throw ex;
					}catch(Exception ex) {
						exceptions.add(ex);
					}
					// Deletion waits until both stores are read. The folder is set only when its
					// migration completed without an escaping exception.
					if(oldMetadataFolder != null)
						delete(oldMetadataFolder);
					
					progress.worked(1);
					progress.setTaskName(Messages.RebuildCFAOperation_5);

					// An empty result is reported to the handler but the rebuild continues,
					// clearing the metadata and leaving the sandbox with no shares.
					if (roots.isEmpty()) {
						dilemmaHandler.noDescriptorsFound();
					}
					// From here everything is rebuilt from the in-memory maps. Unless the whole
					// block completes, the finally marks the metadata corrupt.
					metadata.clear();
					boolean corrupt= true;
					try {
						progress.worked(4);
						// Top-level sandbox entries whose file storage has a registered repository
						// provider, keyed by name. Names matching a kept share's last path segment
						// are removed, and the rest are deregistered further down.
						Map<String, Shareable> managedRoots= new HashMap<String, Shareable>();
						SharingManager mgr= SharingManager.getInstance(); 
						SubMonitor sub= progress.newChild(1);
						try {
							List<IShareable> shareables= getRootShareables(cfaRoot, progress.newChild(1));
							sub.setWorkRemaining(shareables.size());
							for(IShareable s : shareables) {
								Shareable sh= (Shareable)s;
								if(sh.getFileStorage().isRepositoryProviderRegistered(sub.newChild(1)))
									managedRoots.put(sh.getLocalPath().getName(), sh);
							}
						}catch(OperationCanceledException e) {
							throw e;
						}catch(Exception e) {
							exceptions.add(e);
						}
						sub.done();
						sub=progress.newChild(1);
						sub.setWorkRemaining(roots.size()*2);
						// Both maps share the same keys, so their values are walked in parallel.
						Iterator<String> i=roots.values().iterator();
						// For each kept root, the sharing info is written into the copy file area
						// and the repository provider is registered. A registration failure is
						// recorded, but a setSharingInfo failure escapes the block and leaves the
						// metadata corrupt.
						for(ISharingDescriptor desc : descriptors.values()) {
							IShareable s= sandbox.findShareable(new RelativeLocation(new Path(null, i.next()).segments()), ResourceType.getResourceType(desc.getRootVersionable()));
							managedRoots.remove(s.getLocalPath().getName());
							cfa.setSharingInfo(s.getLocalPath(), desc, sub.newChild(1));
							try {
								((Shareable)s).getFileStorage().registerRepositorProvider(sub.newChild(1));
							}catch(OperationCanceledException e) {
								throw e;
							}catch(Exception e) {
								exceptions.add(e);
							}
						}
						sub.done();
						sub=progress.newChild(1);
						sub.setWorkRemaining(loaded.size());
						// Components are replayed only after all sharing info is written; a
						// failure here also escapes the block.
						for (LoadedConfigurationDescriptor desc : loaded) {
							cfa.componentLoaded(desc, sub.newChild(1));
						}
						sub.done();
						sub=progress.newChild(2);
						sub.setWorkRemaining(managedRoots.size());
						// Providers still registered on top-level entries that belong to no kept
						// share are deregistered, with failures recorded.
						for (Shareable s : managedRoots.values()) {
							try {
								s.getFileStorage().deregisterRepositoryProvider(sub.newChild(1));
							}catch(OperationCanceledException e) {
								throw e;
							}catch(Exception e) {
								exceptions.add(e);
							}
						}
						sub.done();
						sub=progress.newChild(82);
						sub.setWorkRemaining(roots.size());
						// One-based counter shown in the progress text together with the total
						// number of roots.
						int rebuilt= 1;
						for(String path : roots.values()) {
							try {
								SubMonitor sub2= sub.newChild(1);
								sub2.setWorkRemaining(100);
								// Looks up the share whose sharing info was just written; its
								// descriptor supplies the root handle for the entry below.
								Share share= (Share)mgr.getShare(cfaRoot, new RelativeLocation(new Path(path).segments()), sub2.newChild(1));
								sub2.setTaskName(NLS.bind(Messages.RebuildCFAOperation_6, new Object[] {share.getPath().toString(), rebuilt++, roots.size()}));
								ISharingDescriptor desc= share.getSharingDescriptor();
								// Placeholder root entry that carries only the root versionable's
								// handle and the share's name. Lengths and the timestamp are -1,
								// checksums and ids are null, and the maps and sets are empty, so
								// the root has an entry before synchronizing.
								InverseFileItemInfo info= new InverseFileItemInfo((IVersionableHandle)desc.getRootVersionable().getItemType().createItemHandle(desc.getRootVersionable().getItemId(), null), //Root
										/*isSymLink*/false, //Symlink
										-1, //Length
										null, //Filter Crc
										null, //Symlink target
										false, //isCrcFilterEncoded
										Collections.EMPTY_MAP, //Sandbox properties
										null, //FileAreaUUID
										share.getPath().getName(), //Name
										null, //CA Crc
										-1, //CALength
										null, //CAUUID
										null, //serverCrc
										null, //contentCrc
										null, //hijackCA
										null, //MetadataCrc
										-1, //MetadataLength
										null, //MetadataUUID
										null, //ItemUUID
										-1, //time stamp
										false, //isFileExecutable
										false, //hasPendingChanges
										false, //isPendingDeleted
										false, //isDerived
										Collections.EMPTY_MAP, //Local Properties
										Collections.EMPTY_SET, //Content types
										Collections.EMPTY_MAP, //Non-interesting facets
										null,
										null);
								// Stored twice: once by share path, and once by versionable handle
								// with its component and connection.
								metadata.setFileItemInfo(share.getPath(), info);
								sub2.worked(1);
								metadata.setFileItemInfo(info.getVersionableHandle(), desc.getComponent(), desc.getConnectionHandle(), info, sub2.newChild(1));
								sub2.worked(1);
								try {
									// Synchronizing the share against the repository takes 97 of
									// the share's 100 ticks.
									IMetadataSynchronizeOperation synchronizeOperation= IOperationFactory.instance.getMetadataSynchronizeOperation(resolver);
									synchronizeOperation.synchronizeRequest(share, null);
									synchronizeOperation.run(sub2.newChild(97));
								}catch(ComponentNotInWorkspaceException e) {
									Shareable shareable= (Shareable)share.getShareable();
									shareable.forget(sub2.newChild(1));
									throw new FileSystemException(NLS.bind(Messages.RebuildCFAOperation_ComponentOfShareNotInWorkspace, shareable.getFullPath().toOSString()), e);
								}catch(ItemNotFoundException e) {
									Shareable shareable= (Shareable)share.getShareable();
									shareable.forget(sub2.newChild(1));
									throw new FileSystemException(NLS.bind(Messages.RebuildCFAOperation_ItemNotFound, shareable.getFullPath().toOSString()), e);
								}catch(OperationCanceledException e) {
									cfa.deleteTreeInfo(share.getPath(), true, sub2.newChild(1));
									throw e;
								}
								sub2.done();
							}catch(OperationCanceledException e) {
								throw e;
							}catch(Exception e) {
								exceptions.add(e);
							}
						}
						sub.done();
						corrupt= false;
					} finally {
						// Records success or failure with the current time. setCorrupt runs
						// whether or not the block completed.
						String debugExplanation= corrupt ? NLS.bind("Repair sandbox failed {0} ", new Date(System.currentTimeMillis()).toString()) : NLS.bind("Rebuilt sandbox {0}", new Date(System.currentTimeMillis()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
						metadata.setCorrupt(corrupt, debugExplanation, null);
					}
					// Stays 0 when no errors were collected, so the code goes straight on to
					// release.
					int direction= 0;
					IStatus status= Status.OK_STATUS;
					switch(exceptions.size()) {
						case 0:
							break;
						// A single error becomes one warning status. Several errors are each
						// converted and bundled into a MultiStatus that is forced to warning
						// severity.
						case 1:
							Exception e= exceptions.get(0);
							status= FileSystemStatusUtil.getStatusFor(IStatus.WARNING, Messages.RebuildCFAOperation_7, e);
							direction= dilemmaHandler.ignoredErrors(status);
							break;
						default:
							IStatus[] statuses= new IStatus[exceptions.size()];
							for(int idx= exceptions.size()-1; idx >= 0; idx--) {
								statuses[idx]= FileSystemStatusUtil.getStatusFor(exceptions.get(idx));
							}
							status= new MultiStatus("com.ibm.team.filesystem.client", 0, statuses, Messages.RebuildCFAOperation_8, null) {{setSeverity(IStatus.WARNING);}};; //$NON-NLS-1$
							direction= dilemmaHandler.ignoredErrors(status);
							break;
					}
					// 1 cancels, 0 continues, anything else fails with the collected status
					if(direction == 1)
						throw new OperationCanceledException();
					if(direction != 0)
						throw new FileSystemStatusException(status);
					// Reached only when the handler chose to continue, or when there was nothing
					// to ask about.
					metadata.release(false);
				} catch(Exception e) {
					// Catches every exception, including cancellation, so the reset in the finally
					// runs for those too before rethrowing.
					unsetWorkspaceComponentState = true;
					throw e;
				} finally {
					// The reset also runs when errors were collected and the handler chose to
					// continue, not only when an exception escaped.
					if (unsetWorkspaceComponentState || exceptions.size() > 0) {
						/*
						 * If something went wrong, set the workspace component state of all the loaded components to UNKNOWN.
						 * A sync on all the shares in this sandbox will establish the correct workspace component state.
						 */
						traceIfEnabled(NLS.bind(
								"RebuildCFAOperation#execute: There were errors while performing rebuild operation. Set the workspace component state of all the components loaded into sandbox: \"{0}\", to UNKNOWN, in the metadata.",
								cfaRoot));
						updateWorkspaceComponentStateToUnknown(progress.newChild(1));
					} else {
						progress.worked(1);						
					}
				}
			}finally {
				// Ends batching with the lock taken above, releasing it after any state reset.
				CopyFileAreaStore.endBatching(lock, progress.newChild(1));
			}
		}finally {
			Job.getJobManager().endRule(rule);
		}
		// Runs only after normal completion and outside the lock. The cast requires the metadata
		// to be a SharingMetadata2.
		SharingMetadata2 sm2 = (SharingMetadata2)cfa.internalGetMetadata();
		sm2.updateCaseModeFile();
		cfa.markSandboxListenerEvent(new Date());
	}

	/**
	 * Fetches all loaded configurations of the sandbox through SharingManager using half the
	 * ticks. It then passes them, with the trace log, to CopyFileAreaUtil to set their workspace
	 * component state to unknown.
	 */
	private void updateWorkspaceComponentStateToUnknown(IProgressMonitor monitor) throws FileSystemException {
		traceIfEnabled("RebuildCFAOperation#updateWorkspaceComponentStateToUnknown: Start."); //$NON-NLS-1$
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		traceIfEnabled(NLS.bind("RebuildCFAOperation#updateWorkspaceComponentStateToUnknown: Processing the sandbox at location: \"{0}\".", cfaRoot)); //$NON-NLS-1$
		traceIfEnabled("RebuildCFAOperation#updateWorkspaceComponentStateToUnknown: Fetching all the loaded configuration descriptors for the sandbox."); //$NON-NLS-1$
		Collection<LoadedConfigurationDescriptor> allLoadedComponentConfigurations = SharingManager.getInstance().allLoadedConfigurations(cfaRoot, progress.newChild(50));
		traceIfEnabled("RebuildCFAOperation#updateWorkspaceComponentStateToUnknown: Invoking CopyFileAreaUtil#updateWorkspaceComponentStateToUnknown()."); //$NON-NLS-1$
		CopyFileAreaUtil.updateWorkspaceComponentStateToUnknown(cfaRoot, allLoadedComponentConfigurations, traceLog, progress.newChild(50));
		traceIfEnabled("RebuildCFAOperation#updateWorkspaceComponentStateToUnknown: End."); //$NON-NLS-1$
	}
	
	/**
	 * Wraps each direct child of the sandbox root as a Shareable, typed as a folder for
	 * directories and as a file otherwise. The list is empty when the root has no File adapter or
	 * cannot be listed. The monitor argument is not used.
	 */
	private static List<IShareable> getRootShareables(ILocation cfaRoot, SubMonitor newChild) {
		List<IShareable> result= new ArrayList<IShareable>();
		File root= cfaRoot.getAdapter(File.class);
		if(root != null) {
			File[] children= root.listFiles();
			if(children != null) {
				for(File child : children) {
					result.add(new Shareable(cfaRoot, new RelativeLocation(child.getName()), child.isDirectory() ? ResourceType.FOLDER : ResourceType.FILE));
				}
			return result;
			}
		}
		return result;
	}

	/**
	 * Finds the folder at the share path through the global sharing manager and deregisters its
	 * repository provider. Nothing happens when the shareable or its file storage is null.
	 */
	private static void ensureUnshared(ILocation cfaRoot, IRelativeLocation sharePath, SubMonitor progress) throws FileSystemException {
		Shareable shareable= (Shareable)FileSystemCore.getSharingManager().findShareable(cfaRoot.append(sharePath), ResourceType.FOLDER);
		if(shareable != null) {
			IFileStorage fileStorage= shareable.getFileStorage();
			if(fileStorage != null) {
				fileStorage.deregisterRepositoryProvider(progress);
			}
		}
	}

	/**
	 * Without a resolver, the result is true only if some known team repository has the
	 * descriptor's repository id and is logged in. With a resolver, it asks for that repository,
	 * and a TeamRepositoryException counts as not logged in.
	 */
	private static boolean isLoggedInToRepo(IRepositoryResolver resolver, ISharingDescriptor descriptor) {
		if(resolver == null) {
			ITeamRepositoryService service;
			service = TeamPlatform.getTeamRepositoryService();
			ITeamRepository[] repos= service.getTeamRepositories();
			for(ITeamRepository teamRepository : repos) {
				if(teamRepository.getId().equals(descriptor.getRepositoryId()))
					if(teamRepository.loggedIn())
						return true;
			}
			return false;
		} else {
			try {
				ITeamRepository repository = resolver.getRepoFor(null, descriptor.getRepositoryId());
				return repository.loggedIn();
			} catch(TeamRepositoryException e) {
				return false;
			}
		}
	}

	/**
	 * Tries a plain delete first. If the file remains and is a directory, it deletes the children
	 * recursively and retries. Failures are not reported.
	 */
	private static void delete(File file) {
		if(file.delete() && !file.exists())
			return;
		if(file.isDirectory()) {
			File[] children= file.listFiles();
			for(File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
