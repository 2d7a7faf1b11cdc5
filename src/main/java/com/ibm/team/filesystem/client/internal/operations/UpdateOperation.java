/*
 * Applies one or more server update reports to the local copy file areas that share the affected
 * components. The constructor validates its arguments and gathers a configuration facade for every
 * component named in each report. execute takes a workspace read lock on those configurations and
 * runs updateCopyFileArea inside the file system lock. That method locks copy file areas, finds
 * the affected ones, widens the excluded-component set and verifies shares; then, for each report
 * in turn, it fetches a load stream and applies it through update mutators. A failing report
 * becomes a collected status instead of stopping the loop, and the setters only take effect if
 * called before run.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.EclipseReadException;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.internal.FileSystemManager;
import com.ibm.team.filesystem.client.internal.FileSystemServiceProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileContentMerger;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Sandbox;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.ISynchronizationInfo;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.lang.reflect.InvocationTargetException;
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
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class UpdateOperation extends FileSystemOperation {
	
	/**
	 * Applied in list order; the constructor rejects a null or empty list and any element that is
	 * not an IUpdateReport.
	 */
	private final List<IUpdateReport> updateReports;
	/**
	 * Holds facades for components that are affected, or that have a before or after state, in any
	 * report; it sets the scope of the workspace read lock and of the copy file area search.
	 */
	private final HashSet<ConfigurationFacade> affectedConfigurations;
	/**
	 * Filled by determineCopyFileAreasAffected; then used to build mutators, to suspend sandbox
	 * listening and to sync metadata after the loop.
	 */
	private final HashSet<ICopyFileArea> copyFileAreasAffected;
	private final IWorkspaceConnection connection;
	
	/** load updates */
	public static final int PROCESS_UPDATES = 1;
	/** load incidental updates */
	public static final int PROCESS_INCIDENTAL_UPDATES = 2;
	/** load all updates */
	public static final int PROCESS_ALL_UPDATES = PROCESS_UPDATES | PROCESS_INCIDENTAL_UPDATES;
	
	/**
	 * Bit mask of PROCESS_UPDATES and/or PROCESS_INCIDENTAL_UPDATES, passed unchanged to
	 * incrementalFileLoadStream.
	 */
	private final int updatesToProcess;
	/**
	 * Running total of adds, deletes, modifies and moves over the reports that loaded without an
	 * exception; it is only read by getTraceMessage.
	 */
	private int updateCount;
	/**
	 * Keyed by component item id, so the same component given twice is kept once;
	 * updateCopyFileArea adds components that no affected copy file area shares.
	 */
	private HashMap<UUID, IComponentHandle> excludedComponents;
	/**
	 * Stays null unless setSynchronizationInfo is called; it is forwarded as is to the load
	 * stream.
	 */
	private ISynchronizationInfo synchronizationInfo;
	
	protected final UpdateDilemmaHandler problemHandler;

	/**
	 * Given to each mutator through setSkipStoreContent; it starts empty and setIgnoreList
	 * replaces the whole map.
	 */
	private Map<ILocation, Map<ConfigurationFacade, Set<UUID>>> ignoreList = new HashMap<ILocation, Map<ConfigurationFacade, Set<UUID>>>();

    private final IDownloadListener downloadMonitor;

	/** when set, only the copy file area rooted here is updated */
	private final ILocation cfaRoot;
	private boolean expandKeywords;

	/**
	 * Excludes no components and does not restrict the update to one copy file area root.
	 */
	public UpdateOperation(IWorkspaceConnection connection, List<IUpdateReport> updateReports, int updatesToProcess, UpdateDilemmaHandler problemHandler, IDownloadListener downloadMonitor) {
		this(connection, updateReports, Collections.<IComponentHandle>emptyList(), updatesToProcess, problemHandler, downloadMonitor);
	}
	
	public UpdateOperation(IWorkspaceConnection connection, List<IUpdateReport> updateReports, Collection<IComponentHandle> componentsToExclude, int updatesToProcess, UpdateDilemmaHandler problemHandler, IDownloadListener downloadMonitor) {
		this(connection, updateReports, componentsToExclude, updatesToProcess, problemHandler, null, downloadMonitor);
	}

	/**
	 * A null problemHandler is replaced by the default handler, both in the superclass and in the
	 * field.
	 */
	public UpdateOperation(IWorkspaceConnection connection, List<IUpdateReport> updateReports, Collection<IComponentHandle> componentsToExclude, int updatesToProcess, UpdateDilemmaHandler problemHandler, ILocation cfaRoot, IDownloadListener downloadMonitor) {
		super(problemHandler == null ? UpdateDilemmaHandler.getDefault() : problemHandler);
		this.problemHandler = problemHandler == null ? UpdateDilemmaHandler.getDefault() : problemHandler;
		
		if (connection == null) throw new IllegalArgumentException();
		if (updateReports == null || updateReports.isEmpty()) throw new IllegalArgumentException();
		if (componentsToExclude == null) throw new IllegalArgumentException();
		// OR-ing with 3 leaves 3 only when no bit other than 1 or 2 is set, so 1, 2 and 3 pass;
		// for example 4 gives 7 and is rejected, and 0 is rejected by the second test.
		if (((updatesToProcess | PROCESS_ALL_UPDATES) != PROCESS_ALL_UPDATES) || updatesToProcess == 0) throw new IllegalArgumentException();
		
		this.excludedComponents = new HashMap<UUID, IComponentHandle>();
		for(IComponentHandle component : componentsToExclude) {
			this.excludedComponents.put(component.getItemId(), component);
		}
		
		this.connection = connection;
		this.updateReports = updateReports;
		this.downloadMonitor = downloadMonitor;
		this.cfaRoot = cfaRoot;
		this.affectedConfigurations = new HashSet<ConfigurationFacade>();
		// The list is walked as raw objects so that an element of another type raises
		// IllegalArgumentException.
		for (final Iterator i = updateReports.iterator(); i.hasNext();) {
			final Object next = i.next();
			if (!(next instanceof IUpdateReport)) {
				throw new IllegalArgumentException();
			}
			final IUpdateReport report = (IUpdateReport)next;
			/*
			 * Create configuration facades for all affected components and
			 * their respective states before and after the update.
			 */
			for (final IComponentHandle component : report.getAffectedComponents()) {
				this.affectedConfigurations.add(new ConfigurationFacade(connection, component));
			}
			for (final IComponentStateSummary componentStateSummary : report.getComponentStatesBefore()) {
				this.affectedConfigurations.add(new ConfigurationFacade(connection, componentStateSummary.getComponent()));
			}
			for (final IComponentStateSummary componentStateSummary : report.getComponentStatesAfter()) {
				this.affectedConfigurations.add(new ConfigurationFacade(connection, componentStateSummary.getComponent()));
			}
		}

		// Rebuilds the mask from its two known bits; since the check above admits only 1, 2 or 3,
		// the result equals the argument, for example 3 sets both bits.
		int flag = 0;
		if ((updatesToProcess & PROCESS_UPDATES) == PROCESS_UPDATES) {
			flag |= PROCESS_UPDATES;
		}
		if ((updatesToProcess & PROCESS_INCIDENTAL_UPDATES) == PROCESS_INCIDENTAL_UPDATES) {
			flag |= PROCESS_INCIDENTAL_UPDATES;
		}
		
		this.updatesToProcess = flag;
		this.copyFileAreasAffected = new HashSet<ICopyFileArea>();
	}
	
	public void setSynchronizationInfo(ISynchronizationInfo synchronizationInfo) {
		this.synchronizationInfo = synchronizationInfo;
	}

	public void setExpandKeywords(boolean expandKeywords) {
		this.expandKeywords = expandKeywords;
	}
	
	@Override
	protected void execute(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {

		// IRunnableWithProgress.run cannot throw the checked file system or repository exceptions,
		// so they are wrapped in InvocationTargetException.
		final IRunnableWithProgress runable = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor iprogressmonitor) throws InvocationTargetException, InterruptedException {

				try {
					updateCopyFileArea(iprogressmonitor);
				} catch (final FileSystemException e) {
					throw new InvocationTargetException(e);
				} catch (final TeamRepositoryException e) {
					throw new InvocationTargetException(e);
				}
			}
		};

		// One of the 100 units goes to taking the read lock and 99 to the locked update; the
		// finally block releases the lock even if the run throws.
		final SubMonitor progress = SubMonitor.convert(monitor, 100);
		final FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireReadForConfigurations(this.affectedConfigurations, progress.newChild(1));
		try {
			runWithinFileSystemLock(runable, Messages.UpdateOperation_4, progress.newChild(99));
		} finally {
			WorkspaceLockUtil.release(workspaceLock);
		}
		progress.done();
	}
	
	/**
	 * Updates the copy-file area.
	 * 
	 * @param monitor
	 *            a progress monitor
	 * @throws FileSystemException
	 * @throws TeamRepositoryException
	 */
	private void updateCopyFileArea(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		
		monitor.setTaskName(Messages.UpdateOperation_0);
		// The total is 30 fixed units (1 lock, 10 area search, 10 exclusion, 8 verification, 1
		// release) plus 100 per report, of which 50 go to the load stream and 49 to applying it;
		// for example, two reports give 230 units.
		SubMonitor progress = SubMonitor.convert(monitor, 30 + 100 * updateReports.size());
		// The lock request covers the configurations of the before states only.
		List<ICopyFileAreaLockRequest> lockRequest = cfaLockRequests();
		ICopyFileAreasLock copyfileAreaLock = ICopyFileAreaManager.instance.lock(lockRequest, progress.newChild(1));
		try {
			// This must run before getAdditionalComponentsToExclude, which loops over
			// copyFileAreasAffected; with that set empty, every affected component not yet
			// excluded would be excluded.
			determineCopyFileAreasAffected(progress.newChild(10));
			
			/* Obtain additional components to exclude */
			Collection<IComponentHandle> moreComponents = getAdditionalComponentsToExclude(this.connection, this.excludedComponents.values(), this.updateReports, progress.newChild(10));
			for(IComponentHandle componentHandle : moreComponents) {
				this.excludedComponents.put(componentHandle.getItemId(), componentHandle);
			}
	
			FileSystemServiceProxy fileSystemService = ((FileSystemManager)FileSystemCore.getFileSystemManager(this.connection.teamRepository())).getFileSystemService();
			
			verifyShares(progress.newChild(8));
			
			try {
				int numReports = updateReports.size();
				int currentReport = 1;
				monitor.setTaskName(Messages.UpdateOperation_1);
				// When local changes are not preserved, change monitoring stays off during the
				// loop and the finally block turns it back on even if an exception escapes.
				if (!problemHandler.isPreserveLocalChanges()) {
					SharingManager.getInstance().disableChangeMonitoring();
				}
				for (final Iterator i = updateReports.iterator(); i.hasNext();) {
		
					IUpdateReport updateReport = (IUpdateReport) i.next();
					// A "current of total" task name is shown only when there is more than one
					// report.
					if (numReports > 1) {
						monitor.setTaskName(NLS.bind(Messages.UpdateOperation_2, Integer
								.valueOf(currentReport), Integer.valueOf(numReports)));
					}
					// A failing report is recorded as a status (read failures as warnings, others
					// as errors), the loop goes on with the next report, and that report adds
					// nothing to updateCount.
					try {
						FileAreaUpdateReport2 updates = fileSystemService.incrementalFileLoadStream(this.connection, updateReport, excludedComponents.values(), true, updatesToProcess, synchronizationInfo, progress.newChild(50));
				
						loadFileArea(this.connection, updateReport.getComponentStatesBefore(), updateReport.getComponentStatesAfter(), updates, updateReport.updates(), progress.newChild(49));
						
						updateCount += updates.getAdds().size() + updates.getDeletes().size() + updates.getModifies().size() + updates.getMoves().size();
					} catch (EclipseReadException e) {
						collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, e.getMessage(), e));
					} catch (FileSystemException e) {
						collectStatus(FileSystemStatusUtil.getStatusFor(e));
					} catch (TeamRepositoryException e) {
						collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.UpdateOperation_3, e));
					}
					currentReport++;
				}
			} finally {
				if (!problemHandler.isPreserveLocalChanges()) {
					SharingManager.getInstance().enableChangeMonitoring();
				}
				// Metadata of every affected copy file area is synced even when the loop ended
				// with an exception.
				for (ICopyFileArea cfa : copyFileAreasAffected) {
					cfa.syncMetaData();
				}
			}
		} finally {
			// Released in the outer finally, so the copy file area lock is freed on every exit
			// path.
			copyfileAreaLock.release(progress.newChild(1));
		}
		progress.done();
	}
	
	/**
	 * Asks the manager for the copy file areas of each affected configuration, one progress unit
	 * per configuration; when cfaRoot is set, only an area whose root equals it is kept.
	 */
	private void determineCopyFileAreasAffected(IProgressMonitor progress) throws FileSystemException {
		final SubMonitor monitor = SubMonitor.convert(progress, this.affectedConfigurations.size());
		final ICopyFileAreaManager copyFileAreaManager = ICopyFileAreaManager.instance;
		for (final ConfigurationFacade configuration : this.affectedConfigurations) {
			for (final ICopyFileArea cfa : copyFileAreaManager.getCopyFileAreasForConfiguration(configuration, monitor.newChild(1))) {
				if (this.cfaRoot == null || this.cfaRoot.equals(cfa.getRoot())) {
					this.copyFileAreasAffected.add(cfa);
				}
			}
		}
	}
	
	/**
	 * Builds a single lock request from the before-state configurations of all reports; unlike
	 * affectedConfigurations, after states and the affected-components lists are not included.
	 */
	private List<ICopyFileAreaLockRequest> cfaLockRequests() {
		final ICopyFileAreaManager.ICopyFileAreaLockRequestFactory lockFactory = ICopyFileAreaManager.instance.lockRequestFactory();
		final Set<ConfigurationFacade> configurationsToLock = new HashSet<ConfigurationFacade>();
		for (final Iterator i = this.updateReports.iterator(); i.hasNext();) {
			final Object next = i.next();
			if (!(next instanceof IUpdateReport)) {
				throw new IllegalArgumentException();
			}
			final IUpdateReport report = (IUpdateReport) next;
			for (final IComponentStateSummary componentStateSummary : report.getComponentStatesBefore()) {
				configurationsToLock.add(new ConfigurationFacade(this.connection, componentStateSummary.getComponent()));
			}
		}
		return Collections.singletonList(lockFactory.getLockRequest(configurationsToLock, true));
	}
	

	/**
	 * Is skipped, with the monitor marked done, when in-sync verification is off or the
	 * out-of-sync handler ignores all out-of-sync shares. Otherwise it queues each affected
	 * component that is not excluded and, per component, the first before state met in report
	 * order, then runs a VerifySharesOperation that uses the out-of-sync handler.
	 */
	private void verifyShares(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		if(verifyInSyncEnabled() && !problemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
			VerifySharesOperation verifyOp = new VerifySharesOperation(problemHandler.getOutOfSyncDilemmaHandler());
			HashMap<UUID, IComponentStateSummary> componentStates = new HashMap<UUID, IComponentStateSummary>();
			for (final Iterator i = updateReports.iterator(); i.hasNext();) {
				IUpdateReport updateReport = (IUpdateReport) i.next();
				
				/* Verify that all shares are in sync */
				if(excludedComponents.isEmpty()) {
					/* No components to exclude */
					for(IComponentHandle componentHandle: updateReport.getAffectedComponents()) {
						verifyOp.addToVerify(connection, componentHandle);
					}
				} else {
					/* Some components to exclude, keep in mind when building verifier */
					for(IComponentHandle componentHandle: updateReport.getAffectedComponents()) {
						if(!excludedComponents.containsKey(componentHandle.getItemId())) {
							verifyOp.addToVerify(connection, componentHandle);
						}
					}
				}
				
				/* Verify that the component states that will be overwritten are in sync */
				for(IComponentStateSummary stateSummary : updateReport.getComponentStatesBefore()) {
					/* 
					 * After the update, any component states between the consolidated before and consolidated afters 
					 * will be overwritten.  Verify that any changes made after those states on disk are synced up.
					 */
					if(componentStates.get(stateSummary.getComponent().getItemId()) == null) {
						componentStates.put(stateSummary.getComponent().getItemId(), stateSummary);					
					}
					/* Keep the first before component state as we want the consolidated before.  */
				}
			}
			verifyOp.addToVerifyAgainst(connection, componentStates.values());
			verifyOp.run(monitor);
		} else {
			monitor.done();
		}
	}

	public void setIgnoreList(Map<ILocation, Map<ConfigurationFacade, Set<UUID>>> fullCancelPaths) {
		this.ignoreList = fullCancelPaths;
	}

	/**
	 * Gets this report's mutators from SharingManager, gives each the merger from
	 * getFileContentMerger, the ignore list and the keyword flag, and runs them in order on the
	 * same progress monitor.
	 */
	private void loadFileArea(IWorkspaceConnection connection, Collection<IComponentStateSummary> componentStatesBefore, Collection<IComponentStateSummary> componentStatesAfter, FileAreaUpdateReport2 loadStream, Collection<IItemUpdateReport> rawUpdates, IProgressMonitor progress)
	throws FileSystemException, TeamRepositoryException {
		final IUpdateMutator[] mutators = SharingManager.getInstance().getUpdateMutator(connection, componentStatesBefore, componentStatesAfter, loadStream, rawUpdates, this.copyFileAreasAffected, problemHandler, downloadMonitor);
		for (final IUpdateMutator mutator : mutators) {
			mutator.setFileContentMerger(getFileContentMerger());
		}
		try {
			for(IComponentStateSummary componentState : componentStatesBefore) {
				for(ICopyFileArea cfa : copyFileAreasAffected) {
					// Suspends listening for each pair of before-state component and affected
					// area; for example, 2 components and 3 areas give 6 begin calls, matched by 6
					// end calls in the finally block.
					SharingManager.getInstance().beginAvoidSandboxListening(new Sandbox(cfa), componentState.getComponent());
				}
			}
			for (final IUpdateMutator mutator : mutators) {
				mutator.setSkipStoreContent(this.ignoreList);
				mutator.setExpandKeywords(this.expandKeywords);
				mutator.run(progress);
			}
		} finally {
		    /*
			 * Failures to stop listening are only logged, so the remaining
			 * sandboxes still get their listening restored.
			 */
			for (IComponentStateSummary componentState : componentStatesBefore) {
				for (ICopyFileArea cfa : copyFileAreasAffected) {
					try {
						SharingManager.getInstance().endAvoidSandboxListening(new Sandbox(cfa),
								componentState.getComponent());
					} catch (RuntimeException e) {
						LoggingHelper.log(new Status(IStatus.ERROR,
								"com.ibm.team.filesystem.client", e.getMessage(), e)); //$NON-NLS-1$
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns the components named as affected in any report that no affected copy file area
	 * shares in the resolved workspace. Components already excluded, or already examined for an
	 * earlier report, are skipped. A FileSystemException during the check leaves the component out
	 * of the result, but it still counts as examined. The progress total is areas times
	 * configurations, and each sharing check uses one unit.
	 */
	private Collection<IComponentHandle> getAdditionalComponentsToExclude(IWorkspaceConnection connection, Collection<IComponentHandle> excludedComponents, List<IUpdateReport> updateReports, IProgressMonitor progress) {
		final SubMonitor monitor = SubMonitor.convert(progress, this.copyFileAreasAffected.size() * this.affectedConfigurations.size());
		
		HashMap<UUID, IComponentHandle> result = new HashMap<UUID, IComponentHandle>();
		HashSet<UUID> componentsExamined = new HashSet<UUID>();
		
		for(IComponentHandle component : excludedComponents) {
			componentsExamined.add(component.getItemId());
		}
		IContextHandle context = connection.getResolvedWorkspace();
		
		for(IUpdateReport report : updateReports) {
			for(IComponentHandle component : report.getAffectedComponents()) {
				if(!componentsExamined.contains(component.getItemId())) {
					try {
						boolean found = false;
						for(ICopyFileArea copyFileArea : this.copyFileAreasAffected) {
							if(copyFileArea.isConfigurationShared(context, component, monitor.newChild(1))) {
								found = true;
								break;
							}
						}
						if(!found) {
							result.put(component.getItemId(), component);
						}
					} catch (FileSystemException e) {
						// An error here is considered non-fatal
					}
					componentsExamined.add(component.getItemId());
				}
			}
		}
		
		return result.values();
	}
	
	@Override
	protected String getTraceMessage() {

		// Adds the connection name and the number of applied changes to the inherited trace text.
		return super.getTraceMessage() + " : " + this.connection.getName() + " " + this.updateCount + " updates"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public IFileContentMerger getFileContentMerger() {
		// The merger of the problem handler wins when it has one; otherwise the inherited merger
		// is used.
		if (problemHandler != null && problemHandler.getFileContentMerger() != null) {
			return problemHandler.getFileContentMerger();
		}
		return super.getFileContentMerger();
	}
	
}
