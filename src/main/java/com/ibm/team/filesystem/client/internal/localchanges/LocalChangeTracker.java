/*
 * Keeps a path tree and an item-id map of the pending local changes for one sandbox context, and
 * keeps them in step with the copy file area's metadata. Each request schedules a debounced
 * background job, LocalChangesComputer, which waits until 100 ms have passed since the latest
 * request, takes the update lock on the copy file area and runs refreshPendingChanges. That
 * refresh first settles versionables that were loaded without a date, then rebuilds the change
 * list from the metadata change tracker and notifies listeners of cancelled and new changes. The
 * static computePendingChanges walks the disk with LocalChangeVisitor to update per-item stored
 * info, then requests a refresh. Callers use syncChanges to wait for the refresh that covers their
 * last request; the query and cancel methods work on the tree under the tracker's monitor.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IMetadataChangeTracker;
import com.ibm.team.filesystem.client.internal.IShareableVisitor;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.LinkInfo;
import com.ibm.team.filesystem.client.internal.LinkType;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.ManagedFileStore;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Share;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.core.MetadataUpdateJob;
import com.ibm.team.filesystem.client.internal.exceptions.ContentRetrievalFailure;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * Class to manage the computation of changes against the parent spaces in
 * a sandbox.
 */
public class LocalChangeTracker {


    /**
     * Visitor for one traversal pass started by computePendingChanges. It shares the exceptions,
     * toDelete and toVisit lists with its caller. After the pass, the caller deletes the stored
     * info of everything in toDelete and starts a further pass from the last entry of toVisit.
     */
    public static class LocalChangeVisitor implements IShareableVisitor {
		/**
		 * Holds shareables whose stored info the caller removes after this pass: items with a null
		 * resource type, and items whose type on disk differs from their stored info.
		 */
		private final List<IShareable> toDelete;
		private final IShareable root;
		/**
		 * Retyped items are added here as well as to toDelete, so that a fresh pass visits them as
		 * new items once their old info is gone.
		 */
		private final List<IShareable> toVisit;
		private final ILocalChangeManager.RefreshType traversalType;
		private final Share share;
		/**
		 * Collects failures so that one bad item does not stop the traversal; the caller throws
		 * them together as a single MultiStatus.
		 */
		private final List<FileSystemException> exceptions;
		private final CopyFileArea cfa;
		private final IComponentHandle component;

		public LocalChangeVisitor(Share share, List<FileSystemException> exceptions,
				ILocalChangeManager.RefreshType traversalType, List<IShareable> toDelete,
				List<IShareable> toVisit, IShareable root, CopyFileArea cfa,
				IComponentHandle component) {
			this.toDelete = toDelete;
			this.root = root;
			this.toVisit = toVisit;
			this.traversalType = traversalType;
			this.share = share;
			this.exceptions = exceptions;
			this.cfa = cfa;
			this.component = component;
		}

		@Override
		public IComponentHandle getComponent() {
			return component;
		}

		@Override
		public boolean visit(IShareable is, IProgressMonitor monitor) {
			SubMonitor sm = SubMonitor.convert(monitor,6);
		    try {	                    
                // Ignored items and their subtrees are skipped. If the ignore check itself fails,
                // the error is kept and the item is processed as if it were not ignored.
                if (is.shouldBeIgnored(sm.newChild(1))) return false;
            } catch (FileSystemException e1) {
                exceptions.add(e1);
            }
		    // Items shared into a different component are pruned with their subtree. A failed
		    // share lookup is recorded, and processing continues.
		    try {
                // make sure we match the right component
                if (!is.getShare(sm.newChild(1)).getSharingDescriptor().getComponent().sameItemId(component)) return false;
            } catch (FileSystemException e1) {
                exceptions.add(e1);
            }
		    IFileStorage fileStorage = ((Shareable)is).getFileStorage();
		    try {
		        // Under OPTIMIZED_TRAVERSAL, storage with a registered repository provider is
		        // pruned. Under TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, its hashes are recomputed
		        // and the traversal goes on. Any other traversal type falls through with no extra
		        // work.
		        if (fileStorage.isRepositoryProviderRegistered(sm.newChild(1))) {
		    	    if (traversalType == ILocalChangeManager.RefreshType.OPTIMIZED_TRAVERSAL) {
		    	        return false;
		    	    }
		    	    else if (traversalType == ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN) {
		    	        // This condition guards only the recompute, so hashes are recomputed just
		    	        // at the traversal root or at a path of one segment; the recompute runs
		    	        // through SharingManager.doSilentChange with the copy file area passed in.
		    	        if (root.equals(is) || fileStorage.getIDEPath().segmentCount() == 1)
		    	        SharingManager.getInstance().doSilentChange(new SharingManager.SilentOperation(){
		                    public void run(IProgressMonitor monitor) throws FileSystemException {
								fileStorage.recomputeHashes(cfa, monitor);
							}
		    	        	
		    	        });
					}
		        }
		    } catch (FileSystemException e1) {
		        exceptions.add(e1);
		    }
			sm.subTask(NLS.bind(Messages.LocalChangeTracker_RecomputeChangesForPath, is.getLocalPath().toString()));

			// find existing info for the parent of the shareable
            Shareable sParent = (Shareable)((Shareable)is).getParent();
			IFileStorage parentFile=null;
			FileItemInfo parentInfo = null;
			if (sParent != null) {
				parentFile = sParent.getFileStorage();
                parentInfo = cfa.getItemInfo(sParent.getLocalPath());
				// A parent with no stored info gets its folder hierarchy created first, so an
				// addition below can be tracked against the parent's folder handle. If creation
				// fails, parentInfo stays null and the addition step below is skipped.
				if (parentInfo == null) {
				    try {
						// lets create it
						ManagedFileStore.createFolderHierarchyUpToParentOf(is.getLocalPath(), share, cfa, false, sm.newChild(1));
		                parentInfo = cfa.getItemInfo(sParent.getLocalPath());
					} catch (CoreException e) {
                        exceptions.add(FileSystemStatusException.fromCoreException(e.getMessage(),e));
					} catch (FileSystemException e) {
                        exceptions.add(e);
					}
				}
			}

			ResourceType type;
			try {
				// Without a resource type the item cannot be classified, so its subtree is pruned
				// after the error is recorded.
				type = is.getResourceType(sm.newChild(1));
			} catch (FileSystemException e1) {
			    exceptions.add(e1);
			    return false;
			}
			// A folder with no parent shareable has no stored parent to check against, so only its
			// children are examined.
			if (parentFile == null && type == ResourceType.FOLDER) { // visit children of the root folder
				return true;
			}

			// A null type queues the item for deletion of its stored info and prunes its subtree.
			if (type == null) {
			    toDelete.add(is);
				return false;
			}

			// check the specific resource (as long as its parent is known)
			FileItemInfo info = cfa.getItemInfo(is.getLocalPath());
			// Type mismatch: a link on disk against non-link info or the reverse, or, for
			// non-links, a folder against file info or the reverse. For example, a stored file
			// that is now a directory is queued both for deletion and for a fresh pass, so it is
			// then recorded again as a new folder.
			if (parentFile != null && info != null &&
			        ((type == ResourceType.SYMBOLIC_LINK) != info.isSymbolicLink() ||
			                (!info.isSymbolicLink() && info.isFolder() != (type == ResourceType.FOLDER)))) {
		        // different types
			    toDelete.add(is);
		        toVisit.add(is);
		        return false;
			}

			// An item with no stored info under a known parent is tracked as an addition of the
			// matching kind to the parent's folder. Parents holding a symbolic link handle are
			// excluded, since the tracking calls cast the parent's handle to IFolderHandle.
			if (parentFile != null && info == null && parentInfo != null && !(parentInfo.getVersionableHandle() instanceof ISymbolicLinkHandle)) {
			    try {
					if (type == ResourceType.SYMBOLIC_LINK) {
					    cfa.trackSymbolicLinkAddition((IFolderHandle)parentInfo.getVersionableHandle(), is, sm.newChild(1));

					} else if (type == ResourceType.FOLDER) {
					    cfa.trackFolderAddition((IFolderHandle)parentInfo.getVersionableHandle(), is, sm.newChild(1));

					} else if (type == ResourceType.FILE){
					    cfa.trackFileAddition((IFolderHandle)parentInfo.getVersionableHandle(), is, sm.newChild(1));
					}
				} catch (FileSystemException e) {
				    exceptions.add(e);
				}
			} else if (info != null && info.isFile() && info.getHash() != null) {
				// pending changes update
				SubMonitor loopMonitor = sm.newChild(1).setWorkRemaining(100);
				boolean changed = info.isContentChanged(); // default value if we don't need content check to prove it
				boolean exec = info.isExecutable(); // default value if we don't need content check to prove it
				long stamp = 0;
				try {
	            	// Change monitoring is switched off while the file is read. The finally block
	            	// switches it back on for every exit path, including the two early returns.
	            	SharingManager.getInstance().disableChangeMonitoring();

					stamp = fileStorage.getModificationStamp();
					if (fileStorage.supportsExecBit()) {
					    // The exec bit is read from disk only where the storage supports it;
					    // otherwise the stored value is kept.
					    exec = fileStorage.isExecutable(loopMonitor.newChild(25));
					    loopMonitor.setWorkRemaining(100);
					}
					ISharingDescriptor desc = share.getSharingDescriptor();
					InverseFileItemInfo itemInfo = cfa.getItemInfo(info.getVersionableHandle(), desc.getComponent(), desc.getConnectionHandle(),  true);
				    // The content comparison uses the item's current properties, built from its
				    // original, changed and removed properties.
				    changed = fileStorage.isContentChangedFrom(info, new MetadataProperties(itemInfo.getOriginalProperties(), itemInfo.getChangedProperties(), itemInfo.getRemovedProperties()).getCurrentProperties(),loopMonitor.newChild(50));
				} catch (ContentRetrievalFailure e) {
				    // leave the stored info untouched - content retrieval problems will happen when trying to load the file
				    return true;
				} catch (FileSystemException e) {
					exceptions.add(e);
					// Other read failures are recorded; the stored info is left as it is, and the
					// children are still visited.
					return true;
				} finally {
					SharingManager.getInstance().enableChangeMonitoring();
				}

	            boolean caseChange = false;
	            // On a case-insensitive copy file area, the stored local name is compared exactly
	            // with the name on disk. A rename that only changes letter case, such as
	            // readme.txt to README.txt, therefore still counts as a change.
	            if (!cfa.isCaseSensitive()) {
	            	ISharingDescriptor desc = share.getSharingDescriptor();
	                InverseFileItemInfo itemInfo = cfa.getItemInfo(info.getVersionableHandle(), desc.getComponent(), desc.getConnectionHandle(),  true);
	                caseChange = !itemInfo.getLocalName().equals(is.getLocalPath().getName());
                }

				// The info is rewritten only when something differs: the stamp, the
				// content-changed flag, the exec bit or the name case. For example, a file saved
				// with new stamp 2000 against stored 1500 is rewritten with stamp 2000, even when
				// changed comes out the same as before.
				if (info.getLastContentChangeCheckStamp() != stamp || changed != info.isContentChanged() || exec != info.isExecutable() || caseChange) {
					// Copies every stored field except the recomputed changed flag, stamp and exec
					// bit. The two directory-link flags are passed as false, since this branch
					// handles only files.
					FileItemInfo touchedInfo = new FileItemInfo(info.getVersionableHandle(), changed, stamp, info.getParent(), info.getName(), info.isLoadedWithAnotherName(), info.getHash(), info.getContentLength(), info.getOriginalLineDelimiter(), info.getLineDelimiter(), info.getOriginalContentType(), info.getContentType(), info.getStoredPredecessorHintHash(), info.getStoredSize(), info.getStoredEncoding(), info.getStoredHash(), info.getStoredNumLineDelimiters(), exec, info.isOriginalExecutable(), false, false, info.getExternalLinks(), info.getOriginalExternalLinks());
					loopMonitor.setWorkRemaining(100);
					try {
					    cfa.setItemMetaData(is.getLocalPath(), touchedInfo, ICopyFileArea.PropertyUpdate.PRESERVE, null, loopMonitor.newChild(100));
					} catch (FileSystemException e) {
						exceptions.add(e);
					}
				}
				monitor.done();
				return true;
			} else if (info != null && info.isSymbolicLink() && info.getHash() != null) {
			    try {
                    // For a known link, the directory flag follows the link type on disk, except
                    // that a disk type of NONE keeps the stored flag. The info is rewritten only
                    // when the content-changed flag or the directory flag differs from what is
                    // stored.
                    LinkInfo diskInfo = fileStorage.getLinkInfo(sm.newChild(1));
                    
                    boolean directoryChange = false;
                    if (LinkType.NONE == diskInfo.getType()) {
                        directoryChange = info.isDirectoryLink();
                    }
                    else {
                        directoryChange = LinkType.DIRECTORY == diskInfo.getType();
                    }
                    boolean changed = CopyFileArea.contentChanged(info, diskInfo, sm.newChild(1));
                    if (changed != info.isContentChanged() ||
                            directoryChange != info.isDirectoryLink()) {
                        FileItemInfo touchedInfo = new FileItemInfo((ISymbolicLinkHandle)info.getVersionableHandle(), changed, info.getParent(), info.getName(), info.isLoadedWithAnotherName(), info.getHash(), info.getStoredHash(), directoryChange, info.isOriginalDirectoryLink());
                        cfa.setItemMetaData(is.getLocalPath(), touchedInfo, ICopyFileArea.PropertyUpdate.PRESERVE, null, sm.newChild(1));
                    }
                } catch (FileSystemException e) {
                    exceptions.add(e);
                }
			}
			// check if the item's name has changed...
			else if (info != null && info.isFolder()){
			    // Folders carry no content hash here, so only a case-only rename is checked, as
			    // for files. The rewritten info keeps the stored parent and name.
			    if (!cfa.isCaseSensitive()) {
			    	ISharingDescriptor desc = share.getSharingDescriptor();
			        InverseFileItemInfo itemInfo = cfa.getItemInfo(info.getVersionableHandle(), desc.getComponent(), desc.getConnectionHandle(),  true);
			        if (!itemInfo.getLocalName().equals(is.getLocalPath().getName())) {
			            // names don't match, update directory item info
		                FileItemInfo touchedInfo = new FileItemInfo((IFolderHandle)info.getVersionableHandle(), info.getParent(), info.getName(), info.isLoadedWithAnotherName());
		                try {
		                    cfa.setItemMetaData(is.getLocalPath(), touchedInfo, ICopyFileArea.PropertyUpdate.PRESERVE, null, sm.newChild(1));
		                } catch (FileSystemException e) {
		                    exceptions.add(e);
		                }
			        }
		        }
			}
			return true;
		}
	}

    /**
     * Used when no rule is supplied. It conflicts with and contains every instance of its own
     * class, so the jobs of all trackers created this way never run at the same time.
     */
    private static final class DefaultSchedulingRule implements ISchedulingRule {
		public boolean isConflicting(ISchedulingRule rule) {
			return rule instanceof DefaultSchedulingRule;
		}

		@Override
		public boolean contains(ISchedulingRule rule) {
			return rule instanceof DefaultSchedulingRule;
		}
	}

    /**
     * Debounced system job that runs refreshPendingChanges. The nanoTime fields record the latest
     * request and the start and finish of the latest recompute; comparing them tells rejoin
     * whether the latest request has been covered. The two flags mark a cancel that comes from
     * requestRefresh or from rejoin.
     */
    class LocalChangesComputer extends Job {
    	volatile long lastRecomputeStarted;
    	volatile long lastRecomputeFinished;
    	volatile long lastRequest;
    	volatile boolean isRefreshingOutsideJob;
    	volatile boolean isReceivingRequest;
		/**
		 * Stack trace captured when the job is cancelled by anything other than requestRefresh or
		 * rejoin. Rejoin logs it when a request goes unprocessed.
		 */
		private Exception lastCancelTrace;

		public LocalChangesComputer(ISchedulingRule rule) {
        	super(Messages.LocalChangeTracker_1);
        	setPriority(Job.LONG);
        	setRule(rule);
        	setSystem(true);
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
        	try {
	        	SubMonitor progress = SubMonitor.convert(monitor, 100);
	        	if (progress.isCanceled()) {
	        		return Status.CANCEL_STATUS;
	        	}
	    		final AbstractLock rule = CFALockUtil.lockExistingForUpdate(context.getRoot(), context.getConnection(), context.getComponent(), progress.newChild(1));
	    		try {
	    			long presentTime = System.nanoTime();
	    			long requestTime = lastRequest;
	    			long delay = requestTime + DELAY - presentTime;
	    			delay /= 1000 * 1000; // nanosec-> millisec
	    			// A remaining delay of 5 ms or less lets the recompute run now.
	    			if (delay > 5) {
	    				// the nominal delay since the last request has not elapsed yet, so requeue for the rest of it
	    				schedule(delay);
	    				return Status.CANCEL_STATUS;
	    			}
	    			// With a null lock the recompute is skipped and no batching is ended.
	    			if (rule != null) {
	    				runRecompute(progress.newChild(98));
	    			}
		        } finally {
		        	if (rule != null) {
		        		CFALockUtil.endBatching(rule, progress.newChild(1));
		        	}
		        	progress.done();
		        }
        	} catch (FileSystemException e) {
        		// Lock and batching failures are turned into the job's result status rather than
        		// thrown.
        		return FileSystemStatusUtil.getStatusFor(e);
        	}
	        return Status.OK_STATUS;
        }

        @Override
        protected void canceling() {
        	// Only cancels that arrive outside requestRefresh and rejoin keep a trace. Those two
        	// methods call cancel() themselves, so a cancel during either one clears the trace.
        	if (!isReceivingRequest && !isRefreshingOutsideJob) {
        		lastCancelTrace= new OperationCanceledException("Cancel Received");
        		lastCancelTrace.fillInStackTrace();
        	} else {
        		lastCancelTrace = null;
        	}
        	super.canceling();
        }

		@Override
        public boolean belongsTo(Object family) {
			if (family == CHANGES_COMPUTER_JOB_FAMILY) return true;
			return false;
        }

		/**
		 * Records the request time, cancels a running recompute and schedules the job 100 ms out.
		 * Because run checks lastRequest again before working, requests that arrive within the
		 * delay lead to one recompute after the last of them.
		 */
		public synchronized void requestRefresh() {
			try {
				isReceivingRequest = true;
				lastRequest = System.nanoTime();
				if (getState() == Job.RUNNING) {
					cancel();
				}
				schedule(DELAY_MS);
			} finally {
				isReceivingRequest = false;
			}
        }

        /**
         * Stamps the start and finish times around refreshPendingChanges while holding the
         * tracker's monitor, so the synchronized query and cancel methods do not run during a
         * refresh. If the refresh fails and the copy file area reports itself corrupted, the error
         * is dropped and lastRecomputeFinished is not advanced.
         */
        private void runRecompute(IProgressMonitor monitor) throws FileSystemException {
        	lastRecomputeStarted = System.nanoTime();
        	try {
        		synchronized(LocalChangeTracker.this) {
        			refreshPendingChanges(monitor);
        			lastRecomputeFinished = System.nanoTime();
        		}
        	} catch (FileSystemException ex) {
        		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(context.getRoot());
        		if (cfa.isCorrupted()) return;
        		throw ex;
        	}
        	catch (RuntimeException ex) {
        		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(context.getRoot());
        		if (cfa.isCorrupted()) return;
        		throw ex;
        	}
        }

		/**
		 * Returns when all previously received requests have been processed and there is no new one
		 * in 100 millisec.  If the copy file area is locked for update by the caller, the recompute
		 * runs directly in the calling thread instead of waiting for the job.
		 */
        public void rejoin(AbstractLock rule, IProgressMonitor monitor) {
    		// When this context is locked for update, the job is cancelled and the recompute runs
    		// in this thread, unless the latest request is already covered. Failures in that case
    		// are logged, not thrown.
    		if (CFALockUtil.isLockedForUpdate(context.getRoot(), context.getComponent(), context.getConnection())) {
    			try {
    				isRefreshingOutsideJob = true;
    				cancel();
    				if (hasCompletedLastRefreshRequest()) {
    					return;
    				}
    				try {
    					runRecompute(monitor);
    				} catch (FileSystemException e) {
						LoggingHelper.log("com.ibm.team.filesystem.client", e);
    				}
    			} finally {
    				isRefreshingOutsideJob = false;
    			}
    			return;
			}

    		// A caller that passes a lock while this context holds none is inconsistent, so the
    		// method fails at once.
    		if (rule != null) {
    			throw new IllegalStateException("Caller indicated ("+rule.toString()+") is locked but current context found no lock ("+context.toString()+")");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    		}

			long startTime = System.currentTimeMillis();
			// Polls in steps of 20 ms. While the job is scheduled or running it is joined. Once
			// the job is idle, the loop returns when the latest request has finished or at least
			// started. It keeps waiting while a request or an in-thread refresh is in progress,
			// and otherwise while there was activity within the last 100 ms.
			while (true) {
				if (getState() == Job.NONE) {
	        		if (hasCompletedLastRefreshRequest()) {
	        			return;
	        		}
					if (isRefreshingOutsideJob || isReceivingRequest ) {
						startTime = System.currentTimeMillis();
						try {
							Thread.sleep(20);
						} catch (InterruptedException e1) {
							// ignore
						}
					}
					else {
						if (hasStartedLastRefreshRequest()) {
								return;
						}
						// keep waiting while there was activity within the nominal delay
						boolean progress = startTime + DELAY_MS > System.currentTimeMillis();
						// After 100 ms with no activity, MetadataUpdateJobs of the copy file area
						// manager family that are not idle count as activity, and sleeping ones
						// are scheduled to run.
						if (!progress) {
							Job[] allKeep = getJobManager().find(ICopyFileAreaManager.instance);
							for (Job job : allKeep) {
								if (job.belongsTo(ICopyFileAreaManager.instance)  && job instanceof MetadataUpdateJob && job.getState() != Job.NONE) {
									if (job.getState() == Job.SLEEPING) {
										job.schedule();
									}
									progress = true;
									startTime = System.currentTimeMillis();
								}
							}
						}
						if (progress) {
							try {
								Thread.sleep(20);
							} catch (InterruptedException e1) {
								// ignore
							}
							continue;
						}
						// At this point there is no job, no request work and no metadata job. The
						// request is reported as lost with a warning, along with the stack of the
						// last unexpected cancel if one was captured.
						LoggingHelper.log(FileSystemStatusUtil.getStatusFor(
								IStatus.WARNING,
								"Request to refresh at "+lastRequest+" was not processed after no activity for "+(System.currentTimeMillis()-startTime)+" ms."));
						if (lastCancelTrace != null) {
							LoggingHelper.error("com.ibm.team.filesystem.client", "Last Cancel", lastCancelTrace);
						}
						return;
					}
				}
				else {
					try {
						join();
					} catch (InterruptedException e) {
						// ignore
					}
					// The idle timer restarts after each join, so the 100 ms wait counts from when
					// the job stopped.
					startTime = System.currentTimeMillis();
				}
			}
		}

		private boolean hasCompletedLastRefreshRequest() {
			// A request is covered once a recompute finished at or after the time the request was
			// made.
			if (lastRequest <= lastRecomputeFinished) return true;
			return false;
		}


		private boolean hasStartedLastRefreshRequest() {
			// True once a recompute started at or after the latest request, even if it has not
			// finished yet.
			if (lastRequest <= lastRecomputeStarted) return true;
			else {
				return false;
			}
		}
    }

    /**
     * Links both halves of a move to each other.
     */
    private static void setCounterpart(LocalMoveFrom moveFrom, LocalMoveTo moveTo) {
    	moveFrom.setCounterpart(moveTo);
    	moveTo.setCounterpart(moveFrom);
    }

    /**
     * Keeps the change's node pointer and the node's change list in step; removal elsewhere goes
     * through getNode().removeChange.
     */
    private static void setNode(LocalChangeNode node, LocalChange change) {
    	change.setNode(node);
    	node.addChange(change);
    }

    /**
     * Root of the path tree; each change hangs off the node at its path.
     */
    private final LocalChangeNode changeTree = new LocalChangeNode(null,null);
    private final LocalChangesComputer computeChangesjob;
    /**
     * Current changes keyed by item id, so there is at most one change per item; it holds the same
     * changes as the tree.
     */
    private final Map<UUID, LocalChange> localChanges = NewCollection.hashMap();
	LocalChangeContext context;
    private final LocalChangeNotifier notifier;

    /**
     * Tracks versionables that have no date.  That way they can be recomputed immediately if they get one.
     */
    private static class DateRecord {
    	IVersionableHandle versionable;
    	IComponentHandle component;
    	IContextHandle connection;
		DateRecord(IVersionableHandle handle, IComponentHandle component2, IContextHandle connection) {
			this.versionable = handle;
			this.component = component2;
			this.connection = connection;
		}
    	/**
    	 * Hashes on the versionable id only, while equality also compares the component and
    	 * connection ids. Records that are equal therefore always hash equal.
    	 */
    	@Override
    	public int hashCode() {
    		return versionable.getItemId().hashCode();
    	}
    	@Override
    	public boolean equals(Object obj) {
    		if (!(obj instanceof DateRecord)) {
    			return false;
    		}
    		DateRecord o = (DateRecord) obj;
    		if (versionable.sameItemId(o.versionable)
    				&& component.sameItemId(o.component)
    				&& connection.sameItemId(o.connection)) {
    			return true;
    		}
    		return false;
    	}
    	@Override
    	public String toString() {
    		return "DateRecord("+versionable.toString()+")";
    	}
    }
    public static final Object CHANGES_COMPUTER_JOB_FAMILY = Messages.LocalChangeTracker_0;
	/**
	 * Debounce interval, used both for scheduling the job and as rejoin's idle timeout.
	 */
	private static final long DELAY_MS = 100;
	private static final long DELAY = DELAY_MS * 1000 * 1000; // change millisec to nanosec

    /**
     * Guarded by its own monitor rather than the tracker's, so registrations do not wait for a
     * refresh that holds the tracker lock.
     */
    private final Map<DateRecord, Long> needDates = NewCollection.hashMap();// map to the pre-modification modification stamp


    /**
     * Schedules an initial refresh at once, so the tree is filled from the existing metadata.
     */
    public LocalChangeTracker(LocalChangeNotifier notifier, LocalChangeContext context, ISchedulingRule schedulingRule) {
        super();
        this.notifier = notifier;
        this.context = context;
        if (schedulingRule == null) {
			schedulingRule = new DefaultSchedulingRule();
		}
		computeChangesjob = new LocalChangesComputer(schedulingRule);
		computeChangesjob.requestRefresh();
    }

    /**
     * Listeners receive only the changes actually removed, which excludes any change that was
     * already cancelled.
     */
    public synchronized void cancelChanges(ILocalChange[] canceled) {
        ILocalChange[] allCanceled = forgetChanges(canceled);

        notifier.changesCanceled(context, allCanceled);
    }

	/**
	 * Removes every change at or below root's path and prunes that part of the tree.
	 */
	public synchronized void cancelChanges(IShareable root) {
		ILocalChange[] allCanceled = forgetChanges(root);

		notifier.changesCanceled(context, allCanceled);
	}

	public synchronized void cancelAllChanges() {
		if( localChanges.isEmpty()) return;
		// The values are copied into an array first, since forgetChanges removes entries from the
		// map while it loops.
		cancelChanges(localChanges.values().toArray(new ILocalChange[localChanges.size()]));
	}

    private void changeCanceled(LocalChange change) {
	    // Notification is skipped when the tracker has no notifier or no context.
	    if (notifier != null && context != null)
            notifier.changeCanceled(context, change);
    }

    private void changeOccurred(LocalChange change) {
    	if (notifier != null && context != null) {
            notifier.changeOccurred(context, change);
    	}
    }

    public synchronized void confirmChanges(ILocalChange[] confirmed) {
        ILocalChange[] allConfirmed = forgetChanges(confirmed);

        notifier.changesConfirmed(context, allConfirmed);
    }

    /**
     * Detaches each change that is not yet cancelled from its node and from the map. Already
     * cancelled ones are skipped and left out of the result.
     */
    private ILocalChange[] forgetChanges(ILocalChange[] toForget) {
        Collection closure = NewCollection.arrayList();

        for (int i = 0; i < toForget.length; i++) {
            if (!toForget[i].isCanceled()) {
		        LocalChange c = (LocalChange)toForget[i];
		        closure.add(c);
		        c.cancel();
		        c.getNode().removeChange(c);
		        localChanges.remove(c.getItemId());
            }
        }
        return (ILocalChange[])closure.toArray(new ILocalChange[closure.size()]);
    }

    private ILocalChange[] forgetChanges(IShareable shareable) {
        // Collects the subtree's changes before pruning it. A path with no node yields an empty
        // array.
        LocalChangeNode startingPoint = changeTree.getNode(shareable.getLocalPath(), false);

        if (startingPoint == null) {
            return new ILocalChange[0];
        }

        Collection closure = NewCollection.arrayList();
        startingPoint.collect(closure);
        for (Iterator i = closure.iterator(); i.hasNext(); ) {
            LocalChange c = (LocalChange)i.next();
            c.cancel();
            localChanges.remove(c.getItemId());
        }

    	clear(startingPoint);
        return (ILocalChange[])closure.toArray(new ILocalChange[closure.size()]);
    }

    /**
     * Returns NoOpChange.NO_OP rather than null, both for a null item and for an item without a
     * change. Each change handed out is passed through setWild first.
     */
    public synchronized ILocalChange getPendingChange(IVersionableHandle item) {
        if (item == null) {
			return NoOpChange.NO_OP;
		}

	    LocalChange c = localChanges.get(item.getItemId());

	    if (c == null) {
			return NoOpChange.NO_OP;
		}

    	c.setWild();
	    return c;
    }

    public ILocalChange[] getPendingChanges() {
		return getPendingChanges(false);
	}

	/**
	 * Covers the whole tree; with consume, the returned changes are also removed from the tracker.
	 */
	public synchronized ILocalChange[] getPendingChanges(boolean consume) {
        ILocalChange[] changes = getPendingChanges(changeTree, consume);
        for (ILocalChange change : changes) {
        	((LocalChange)change).setWild();
        }
        return changes;
    }

	public synchronized ILocalChange[] getPendingChanges(IRelativeLocation root, boolean consume) {
		LocalChangeNode rootNode = changeTree.getNode(root, false);
		if (rootNode == null) {
			return LocalChangeManager.NO_CHANGES;
		}

        ILocalChange[] changes = getPendingChanges(rootNode, consume);
        for (ILocalChange change : changes) {
        	((LocalChange)change).setWild();
        }
        return changes;
	}

	/**
	 * Returns only the changes held directly by the node at root, not those of its descendants.
	 */
	public synchronized ILocalChange[] getPendingChangesAt(IRelativeLocation root) {
		LocalChangeNode rootNode = changeTree.getNode(root, false);
		if (rootNode == null) {
			return LocalChangeManager.NO_CHANGES;
		}

		LocalChange[] changes = rootNode.getChanges().toArray(new LocalChange[rootNode.getChanges().size()]);
		for (LocalChange c : changes) {
			c.setWild();
		}

		return changes;
	}

    /**
     * With consume, the returned changes are cancelled, removed from the map and their subtree is
     * pruned, so each one is handed out only once.
     */
    private ILocalChange[] getPendingChanges(LocalChangeNode startingPoint, boolean consume) {
        Assert.isNotNull(startingPoint);
    	Collection<LocalChange> result = NewCollection.arrayList();
        startingPoint.collect(result);

        if (consume) {
	        for (LocalChange change : result) {
	            localChanges.remove(change.getItemId());
	        	change.cancel();
	        }
	        clear(startingPoint);
        }
        return result.toArray(new ILocalChange[result.size()]);
    }

    private void clear(LocalChangeNode startingPoint) {
    	startingPoint.prune();
    }

    public void syncChanges(IProgressMonitor monitor) {
    	syncChanges(null, monitor);
    }

	/**
	 * Blocks until the latest refresh request is covered; rejoin describes the case where the
	 * caller holds the lock.
	 */
	public void syncChanges(AbstractLock rule, IProgressMonitor monitor) {
    	computeChangesjob.rejoin(rule, monitor);
    }


    /**
     * The progress is shared by two phases. First the dateless versionables are settled; then the
     * change list is rebuilt from the metadata change tracker and compared against the current
     * map.
     */
    private void refreshPendingChanges(IProgressMonitor monitor) throws FileSystemException {
        SharingManager shareManager = SharingManager.getInstance();
        Map modifiedInFuture = NewCollection.hashMap();
        CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(context.getRoot());
        // On a large workspace this can take a while, so split the progress into two.
        SubMonitor progress = SubMonitor.convert(monitor, 2);
        SubMonitor mySlow = progress.newChild(1);

        // Takes one entry at a time under the needDates lock and processes it outside the lock, so
        // new registrations can arrive meanwhile. The work remaining is rescaled to the current
        // size on each round.
        while (true) {
        	Map.Entry<DateRecord,Long> pair;
        	int size;
        	synchronized(needDates) {
        		size = needDates.size();
	        	if (size == 0) break;
		        Iterator<Map.Entry<DateRecord,Long>> it = needDates.entrySet().iterator();
		        pair = it.next();
		        it.remove(); // remove the pair before continuing in case an IO exception is thrown and we don't want to try again multiple times to process it
        	}
        	mySlow.setWorkRemaining(size+1);
	        DateRecord rec = pair.getKey();
	        long hashedAt = pair.getValue();
	        IShareable shareable = shareManager.findShareable(context.getRoot(), rec.connection, rec.component, rec.versionable, null);
	        // Entries whose item is no longer found as a shareable are dropped.
	        if (shareable == null) continue;
	        long stamp = ((Shareable)shareable).getFileStorage().getLocalTimeStamp();
	        // Entries whose storage time stamp differs from the recorded one are not settled. A
	        // stamp older than the recorded one, for example 900 against 1000, means the recorded
	        // time lies ahead; such entries are put back after the loop, while a newer stamp drops
	        // the entry.
	        if (stamp != hashedAt) {
	        	if (stamp < hashedAt) {
	        		// future stamps are considered as permanent overridden modifications.
	        		modifiedInFuture.put(rec, hashedAt);
	        	}
	        	continue;
	        }
	        FileItemInfo oldInfo = ((Shareable)shareable).getFileItemInfo(mySlow.newChild(1));
	        Assert.isNotNull(oldInfo);
	        Assert.isNotNull(oldInfo.getHash());
	        // When the stamp matches, the stored last-check stamp is set to the storage's
	        // modification stamp and every other field is copied. The visitor then sees no stamp
	        // change for this file on its next pass.
	        long modStamp = ((Shareable)shareable).getFileStorage().getModificationStamp();
	        if (modStamp != oldInfo.getLastContentChangeCheckStamp()) {
	            FileItemInfo newInfo = new FileItemInfo(oldInfo.getVersionableHandle(), oldInfo.isContentChanged(), modStamp, oldInfo.getParent(), oldInfo.getName(), oldInfo.isLoadedWithAnotherName(), oldInfo.getHash(), oldInfo.getContentLength(), oldInfo.getOriginalLineDelimiter(), oldInfo.getLineDelimiter(), oldInfo.getOriginalContentType(), oldInfo.getContentType(), oldInfo.getStoredPredecessorHintHash(), oldInfo.getStoredSize(), oldInfo.getStoredEncoding(), oldInfo.getStoredHash(), oldInfo.getStoredNumLineDelimiters(), oldInfo.isExecutable(), oldInfo.isOriginalExecutable(), oldInfo.isDirectoryLink(), oldInfo.isOriginalDirectoryLink(), oldInfo.getExternalLinks(), oldInfo.getOriginalExternalLinks());
	            cfa.setItemMetaData(shareable.getLocalPath(), newInfo, ICopyFileArea.PropertyUpdate.PRESERVE, null, null);
	        }
        }
        mySlow.done();
        synchronized(needDates) {
        	// In case there was a new future modification.
        	needDates.putAll(modifiedInFuture);
        }
        // Phase two fetches the local changes for this context's component and connection.
        List<IMetadataChangeTracker.IChangeType> changes = cfa.internalGetMetadata().getMetadataChangeTracker().getLocalChanges(context.getComponent(), context.getConnection(), progress.newChild(1));
        // A local list, separate from the localChanges field, which is reached through this.
        // below.
        List<LocalChange> localChanges = NewCollection.arrayList(changes.size());
        // Ids of items that still have a reported change; map entries whose id is missing here are
        // dropped below.
        Set<UUID> modifiedItems = NewCollection.hashSet();
        for (IMetadataChangeTracker.IChangeType ct : changes) {
			switch (ct.getType()) {
				case 1: {
					localChanges.add(new LocalDeletion(context, ct.getCurrentPath(), ct.getOriginalPath(), ct.getItem(), ct.getPreviousParent()));
					modifiedItems.add(ct.getItem().getItemId());
					break;
				}
				// Type 2 produces no change and adds no item id, so an older change for that item
				// is dropped below.
				case 2:
					break;
				// Type 3 builds both halves of a move and links them; only the move-to goes into
				// the list and the tree, and the move-from is reached through it. The kind bits
				// are 1 for content and 0x20 for flags, so a move with both gives 0x21.
				case 3: {
					int type = 0;
					if (ct.isContentChange()) {
						type = 1;
					}
					if (ct.isFlagChange()) {
						type = type | 0x20;
					}
					LocalMoveFrom from = new LocalMoveFrom(context, ct.getCurrentMovedFromPath(), ct.getOriginalPath(), ct.getItem(), ct.getPreviousParent(), type);
					LocalMoveTo to = new LocalMoveTo(context, ct.getCurrentPath(), ct.getItem(), ct.getCurrentParent(), type);
					setCounterpart(from, to);
					localChanges.add(to);
					modifiedItems.add(ct.getItem().getItemId());
					break;
				}
				case 4: {
					localChanges.add(new LocalAddition(context, ct.getCurrentPath(), ct.getItem(), ct.getCurrentParent()));
					modifiedItems.add(ct.getItem().getItemId());
					break;
				}

				// Any other type becomes a modification only when content or flags changed. With
				// neither, type stays 0 and the item is handled as for type 2.
				default: {
					int type = 0;
					if (ct.isContentChange()) {
						type = 1;
					}
					if (ct.isFlagChange()) {
						type = type | 0x20;
					}
					if (type != 0) {
						localChanges.add(new LocalModification(context, ct.getCurrentPath(), ct.getOriginalPath(), ct.getItem(), type));
						modifiedItems.add(ct.getItem().getItemId());
					}
					break;
				}
			}
		}

        // Drop changes that are no longer reported, and only replace changes that differ from the known ones.
    	Iterator<Map.Entry<UUID, LocalChange>> i = this.localChanges.entrySet().iterator();
    	// Each dropped change is cancelled, detached from its node and reported as cancelled.
    	while (i.hasNext()) {
    		Map.Entry<UUID, LocalChange> e = i.next();
    		if (!modifiedItems.contains(e.getKey())) {
    			e.getValue().cancel();
    	        e.getValue().getNode().removeChange(e.getValue());
    			changeCanceled(e.getValue());
    			i.remove();
    		}
    	}
        // A new change equal to the known one keeps the known object. Otherwise the old one is
        // cancelled and reported, and the new one is hung on the node for its path, with nodes
        // created as needed, stored and reported as occurred.
        for (LocalChange c : localChanges) {
        	LocalChange oldChange = this.localChanges.get(c.getItemId());
        	if (oldChange != null) {
        		if (c.equals(oldChange)) continue;
    			oldChange.cancel();
    	        oldChange.getNode().removeChange(oldChange);
    			changeCanceled(oldChange);
    		}
        	LocalChangeNode node = changeTree.getNode(c.getPath(), true);
	    	setNode(node, c);
	        this.localChanges.put(c.getItemId(), c);
	        changeOccurred(c);
        }
    }

    /**
     * Locks the copy file area of root, then works only if the share's context is locked for
     * update and has a tracker. Passes run like a stack: each starts at the last entry of toVisit,
     * and retyped items found in a pass are pushed for another pass after their old info is
     * deleted. Errors from all passes are thrown together at the end; once a tracker was found, a
     * refresh is requested in every case.
     */
    public static void computePendingChanges(IShareable root, ILocalChangeManager.RefreshType traversalType, IProgressMonitor monitor) throws FileSystemException {
    	SubMonitor progress = SubMonitor.convert(monitor, 100);
    	List<FileSystemException> exceptions = NewCollection.arrayList();
    	LocalChangeTracker tracker = null;
        final ICopyFileAreasLock lock = ICopyFileAreaManager.instance.lock(Collections.singleton(ICopyFileAreaManager.instance.lockRequestFactory().getLockRequest(Collections.singleton(root))),progress.newChild(1));
        try {
        	Share share = (Share)root.getShare(progress.newChild(1));
        	IComponentHandle component = share != null ? share.getSharingDescriptor().getComponent() : null;
    		if(share != null && CFALockUtil.isLockedForUpdate(share.getSandbox().getRoot(), component, share.getSharingDescriptor().getConnectionHandle())) { // needs to be locked
    			tracker = LocalChangeManager.getInstance().getTracker(share, progress.newChild(1));
    			if (tracker == null) return;
    			CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(root.getSandbox().getRoot());
    			List<IShareable> toVisit = NewCollection.arrayList();
    			toVisit.add(root);
    			do {
    				// Rescaled on each pass, since the number of passes is not known; 97 of the
    				// 100 units remain after the lock, share and tracker steps.
    				progress.setWorkRemaining(97);
    				List<IShareable> toDelete = NewCollection.arrayList();
    				Shareable next = (Shareable) toVisit.remove(toVisit.size()-1);
    				// Integer.MAX_VALUE sets no depth limit, so one pass covers the whole subtree
    				// except where the visitor prunes.
    				next.accept(new LocalChangeVisitor(share, exceptions, traversalType, toDelete, toVisit, root, cfa, component), Integer.MAX_VALUE,true, true, progress.newChild(67));
    				SubMonitor subProgress = progress.newChild(10);
    				subProgress.setWorkRemaining(toDelete.size());
    				for (IShareable shareable: toDelete) {
    					try {
    						IRelativeLocation shareablePath = shareable.getLocalPath();
    						FileItemInfo info = cfa.getItemInfo(shareablePath);
    						// Items whose stored info has no parent are forgotten through the
    						// shareable. All other items, including those with no stored info,
    						// have their tree info deleted from the copy file area.
    						if (info != null) {
    							if (info.getParent() == null) {
    								((Shareable)shareable).forget(subProgress.newChild(1));
    							} else {
    								cfa.deleteTreeInfo(shareable.getLocalPath(), false, subProgress.newChild(1));
    							}
    						} else {
    							cfa.deleteTreeInfo(shareable.getLocalPath(), false, subProgress.newChild(1));
    						}
    					} catch (FileSystemException e) {
    						exceptions.add(e);
    						//continue going in spite of the exception.
    					}
    				}
        			subProgress.done();
    			} while(!toVisit.isEmpty());
    			if (!exceptions.isEmpty()) {
    				MultiStatus multi = new MultiStatus("com.ibm.team.filesystem.client", 0, Messages.LocalChangeTracker_11, null);
    				for (FileSystemException ex : exceptions) {
    					multi.add(FileSystemStatusUtil.getStatusFor(ex));
    				}
    				throw new FileSystemStatusException(multi);
    			}
    		}
        } finally {
        	lock.release(progress.newChild(1));
        	if (tracker != null) {
            	tracker.computeChangesjob.requestRefresh();
        	}
            progress.done();
        }
    }


    public LocalChangeContext getContext() {
        return context;
    }

    /**
     * Only schedules a debounced refresh; the caller does not wait for it.
     */
    public void metadataChanged() {
    	computeChangesjob.requestRefresh();
    }

	/**
	 * A new versionable has been loaded.  Since there is no date yet
	 * we need to note it, so the next refresh gets the date
	 * of the versionable and sees if the local pending changes data needs updating.
	 */
	public void registerDatelessVersionable(long hashedAt, IVersionableHandle handle, IComponentHandle component, IContextHandle connection) {
		// Removing before putting replaces the key object as well as the value, because
		// HashMap.put keeps the old key when an equal one is already present.
		synchronized (needDates) {
			DateRecord rec = new DateRecord(handle, component, connection);
			needDates.remove(rec);
			needDates.put(rec, hashedAt);
		}
		// A refresh is requested so the new entry is settled soon.
		computeChangesjob.requestRefresh();
	}

	public void deregisterDatelessVersionable(IVersionableHandle handle, IComponentHandle component, IContextHandle connection) {
		// No refresh is requested, since dropping the entry leaves nothing to settle.
		synchronized (needDates) {
			DateRecord rec = new DateRecord(handle, component, connection);
			needDates.remove(rec);
		}
	}

	/**
	 * Checks whether the versionable is registered as dateless with the given stamp.
	 */
	public boolean containsDatelessVersionable(long hashedAt, IVersionableHandle handle, IComponentHandle component, IContextHandle connection) {
		synchronized (needDates) {
			Long oldDate = needDates.get(new DateRecord(handle, component, connection));
			// The stored Long is unboxed for the comparison, so a registered stamp of 1000 matches
			// only hashedAt 1000; a missing record gives false.
			if (oldDate != null && oldDate == hashedAt) {
				return true;
			}
			return false;
		}
	}

	public void shutdown() {
		// Cancels the job only; a later requestRefresh, for example from metadataChanged,
		// schedules it again.
		computeChangesjob.cancel();
	}

}
