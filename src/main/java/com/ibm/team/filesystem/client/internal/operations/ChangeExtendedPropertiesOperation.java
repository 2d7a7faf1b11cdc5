/*
 * Applies queued changes to custom attributes of shareables, setting some names and removing
 * others on the repository versionables behind them, under the file system lock and a copy file
 * area lock. setProperties keeps one request per local path, and execute turns the affected shares
 * into a scheduling rule, optionally refreshes the sandbox, takes the lock and calls
 * updateProperties. updateProperties runs convert on each request, which checks type, share and
 * item info before changeUserProperties validates names and writes attributes. Requests with
 * invalid names are gathered for the dilemma handler, whose answer decides between dropping those
 * names, cancelling, or reporting errors. Most per-request failures are collected as statuses
 * rather than thrown.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.utils.ChangeSetRefreshUtils;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.operations.ChangeExtendedPropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IChangeExtendedPropertiesOperation;
import com.ibm.team.filesystem.client.operations.IChangeExtendedPropertiesRequest;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IItemCustomAttributes;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IVersionableHandle;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class ChangeExtendedPropertiesOperation extends FileSystemOperation implements IChangeExtendedPropertiesOperation {

	/**
	 * Never null after construction; asked what to do once any request holds an invalid attribute
	 * name.
	 */
	private ChangeExtendedPropertiesDilemmaHandler dilemmaHandler;
	/**
	 * Keyed by local path, so a second setProperties call for the same path replaces that
	 * request's updates instead of adding another request.
	 */
	private HashMap<IRelativeLocation, ChangeExtendedPropertiesRequest> changeProperties;
	/**
	 * Upper bound on attribute name length: a 256-character name passes validatePropertyName,
	 * while a 257-character name gets an error status.
	 */
	private final int MAX_CUSTOM_ATTRIBUTE_NAME_LENGTH = 256;
	/**
	 * When true, execute refreshes the cached file tree and local changes before taking the copy
	 * file area lock.
	 */
	private boolean refreshBeforeRun = false;

	/**
	 * One pending change for one shareable; propertyUpdates becomes null once changeUserProperties
	 * has saved it, which marks the request as done.
	 */
	private class ChangeExtendedPropertiesRequest implements IChangeExtendedPropertiesRequest {

		private final Shareable shareable;
		private Map <String, Object> propertyUpdates;
		private Set <String> removals;

		/**
		 * Both collections are copied, so later edits by the caller do not reach the request;
		 * removals must be non-null for the copy.
		 */
		public ChangeExtendedPropertiesRequest(Shareable shareable, Map<String, Object> properties, Set <String> removals) {
			this.shareable = shareable;
			this.propertyUpdates = new HashMap<String, Object>(properties);
			this.removals = new HashSet<String>(removals);
		}

		@Override
		public IShareable getShareableToChange() {
			return shareable;
		}

		@Override
		public boolean isChangePropertiesRequest() {
			// propertyUpdates is null only after a successful save, so true means the request is
			// still pending.
			if (propertyUpdates != null) {
				return true;
			}
			return false;
		}

		@Override
		public Map<String, IStatus> getInvalidProperties() {
			// A saved request or one with no updates reports no invalid names; otherwise each name
			// goes through validateProperties.
			if (propertyUpdates == null || propertyUpdates.isEmpty()) {
				return Collections.EMPTY_MAP;
			}
			return validateProperties(propertyUpdates);
		}

		/**
		 * Replaces the earlier updates and removals outright rather than merging with them.
		 */
		public void setPropertyUpdates(Map<String, Object> properties, Set <String> removals) {
			this.propertyUpdates = new HashMap<String, Object>(properties);
			this.removals = new HashSet<String>(removals);
		}
	}

	/**
	 * A null handler is replaced by the default, and the same handler is given to the superclass
	 * and kept for updateProperties.
	 */
	public ChangeExtendedPropertiesOperation(ChangeExtendedPropertiesDilemmaHandler dilemmaHandler) {
		super((dilemmaHandler == null) ? ChangeExtendedPropertiesDilemmaHandler.getDefault() : dilemmaHandler);
		this.dilemmaHandler = (dilemmaHandler == null) ? ChangeExtendedPropertiesDilemmaHandler.getDefault() : dilemmaHandler;
		changeProperties = new HashMap<IRelativeLocation, ChangeExtendedPropertiesRequest>();
	}

	@Override
	public void setProperties(IShareable shareable, Map<String, Object> properties, Set <String> removals) {
		// The shareable must be a Shareable, since it is cast when a new request is created.
		if (shareable == null) {
			throw new IllegalArgumentException();
		}

		if (properties == null) {
			throw new IllegalArgumentException();
		}

		IRelativeLocation path = shareable.getLocalPath();
		ChangeExtendedPropertiesRequest existingRequest = changeProperties.get(path);
		if (existingRequest == null)
			changeProperties.put(path, new ChangeExtendedPropertiesRequest((Shareable)shareable, properties, removals));
		else {
			existingRequest.setPropertyUpdates(properties, removals);
		}
	}

	/**
	 * Returns only the names whose status is not OK, each mapped to that status; an all-valid map
	 * gives an empty result.
	 */
	public Map<String, IStatus> validateProperties(Map<String, Object> updatedProperties) {
		Map<String, IStatus> invalidProperties = new HashMap<String, IStatus>();
		for (Iterator<Entry<String, Object>> iter = updatedProperties.entrySet().iterator(); iter.hasNext();) {
			Entry<String, Object> entry = iter.next();
			String propertyName = entry.getKey();
			Object propertyValue = entry.getValue();
			IStatus status = validateProperty(propertyName, propertyValue);
			if (!status.isOK()) {
				invalidProperties.put(propertyName, status);
			}
		}
		return invalidProperties;
	}

	/**
	 * Only the name is checked; the value is accepted whatever it is.
	 */
	public IStatus validateProperty(String propertyName, Object propertyValue) {
		IStatus status = validatePropertyName(propertyName);
		if (!status.isOK()) return status;
		return Status.OK_STATUS;
	}

	@Override
	public IStatus validatePropertyName(String propertyName) {
		if (propertyName == null) {
			return new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", Messages.ChangePropertiesOperation_2); //$NON-NLS-1$
		} else if (propertyName.length() > MAX_CUSTOM_ATTRIBUTE_NAME_LENGTH) {
			return new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", //$NON-NLS-1$
					NLS.bind(Messages.ChangePropertiesOperation_7, propertyName, new Object[] { MAX_CUSTOM_ATTRIBUTE_NAME_LENGTH }));
		} else if (propertyName.length()==0) {
			return new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", //$NON-NLS-1$
					Messages.ChangePropertiesOperation_8);
		}

		return Status.OK_STATUS;
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// 100 ticks in all: 10 for building the scheduling rule and 90 for the locked run.
		final SubMonitor progress = SubMonitor.convert(monitor, 100);
		// With nothing queued, returns before any rule or lock is taken.
		if (changeProperties.isEmpty()) {
			return;
		}

		ISchedulingRule rule = makeSchedulingRule(progress.newChild(10));
		final List<IShareable> allShareables = getAffectedShareables();
		IRunnableWithProgress workspaceOp = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// One tick each for the refresh and the lock, plus 8 per request for the update;
				// three requests give 1 + 1 + 24 = 26 ticks.
				SubMonitor subMonitor = SubMonitor.convert(monitor, 1 /* Refresh CO_FOLDER */
					+ 1 /* Get copy file area locks */
					+ 8 * changeProperties.size()  /* Check Changes */);

				/*
				 * 1. Refresh and Rationalize shareables to refresh
				 */
				try {
					// The refresh covers only the list returned by rationalizeRefreshTree, with 2
					// ticks per affected shareable: one per refreshed subtree, the rest for
					// refreshChanges.
					if (getRefreshBeforeRun()) {
						int shareableSize = allShareables.size();
						SubMonitor subProgress = SubMonitor.convert(monitor, shareableSize * 2);
						monitor.setTaskName(Messages.ChangeHistoryChangeSetsOperation_REFRESHING_FILESYSTEM);
						List <IShareable> shareables = ChangeSetRefreshUtils.rationalizeRefreshTree(allShareables);
						for (IShareable shareable : shareables) {
							((Shareable)shareable).getFileStorage().refreshCachedSubTree(Integer.MAX_VALUE, subProgress.newChild(1));
						}
						LocalChangeManager.getInstance().refreshChanges(shareables, subProgress.newChild(shareableSize));
					}
				} catch (FileSystemException e) {
					// FileSystemException and TeamRepositoryException are wrapped in
					// InvocationTargetException because run may only throw that and
					// InterruptedException.
					throw new InvocationTargetException(e);
				}

				ICopyFileAreaManager.ICopyFileAreaLockRequestFactory factory = ICopyFileAreaManager.instance.lockRequestFactory();
				// A single lock request covers every affected shareable, so all copy file areas
				// are locked together.
				ICopyFileAreaLockRequest lockToObtain = factory.getLockRequest(allShareables);
				try {
					/*
					 * 2. Get Copy File Area Locks
					 */
					ICopyFileAreasLock copyFileAreaRule = ICopyFileAreaManager.instance.lock(Collections.singleton(lockToObtain), subMonitor.newChild(1));
					try {
						// The update runs while the lock is held, and the finally block releases
						// the lock even when updateProperties throws.
						updateProperties(subMonitor.newChild(8 * changeProperties.size()));
					} catch (TeamRepositoryException e) {
						throw new InvocationTargetException(e);
					} finally {
						copyFileAreaRule.release(subMonitor.newChild(1));
					}
				} catch (FileSystemException e) {
					throw new InvocationTargetException(e);
				}
			}
		};
		// The runnable executes inside the file system lock under the rule from
		// makeSchedulingRule, with the remaining 90 ticks.
		runWithinFileSystemLock(workspaceOp, "Change Properties", rule, progress.newChild(90)); //$NON-NLS-1$
	}

	/**
	 * Yields one shareable per queued request, in the map's iteration order.
	 */
	private List <IShareable> getAffectedShareables() {
		List <IShareable> shareables = new ArrayList<IShareable>();
		Iterator<ChangeExtendedPropertiesRequest> iter = changeProperties.values().iterator();
		while (iter.hasNext()) {
			ChangeExtendedPropertiesRequest request = iter.next();
			shareables.add(request.shareable);
		}
		return shareables;
	}

	/**
	 * Shares go into a set, so shareables in the same share add one entry; shareables with no
	 * share add nothing to the rule.
	 */
	private ISchedulingRule makeSchedulingRule(IProgressMonitor monitor) throws FileSystemException {
		List<IShareable> affected = getAffectedShareables();
		final SubMonitor progress = SubMonitor.convert(monitor, affected.size());

		Set<IShareable> shares = new HashSet<IShareable>();
		for (IShareable shareable : affected) {
			IShare share  = shareable.getShare(progress.newChild(1));
			if (share != null) {
				shares.add(share.getShareable());
			}
		}
		return SharingManager.getInstance().makeSchedulingRuleForIDE(shares);
	}


	private void updateProperties(IProgressMonitor monitor) throws TeamRepositoryException {
		// Two ticks per request plus 12; convert takes one per request and the dilemma handler and
		// retry use the rest.
		final SubMonitor progress = SubMonitor.convert(monitor, changeProperties.size() * 2 + 12);

		ArrayList<ChangeExtendedPropertiesRequest> invalidProperties = new ArrayList<ChangeExtendedPropertiesRequest>();
		for (ChangeExtendedPropertiesRequest request : changeProperties.values()) {
			// Cancellation is checked before each request, so a cancel stops the loop between
			// shareables.
			checkCancelled(progress);
			convert(request, invalidProperties, progress.newChild(1));
		}

		// The list is filled by changeUserProperties, reached through convert, when a request has
		// names that fail validation.
		if (!invalidProperties.isEmpty()) {
			int result = dilemmaHandler.invalidProperties(invalidProperties, progress.newChild(1));
			// 0 = drop the invalid properties and proceed, 1 = cancel, otherwise report the invalid properties as errors
			if (result == 0) {
				// The invalid names are dropped and the request is retried with no list and no
				// copy file area, so changeUserProperties looks the area up again and records any
				// remaining problem as an error status.
				for (ChangeExtendedPropertiesRequest request : invalidProperties) {
					Map<String, IStatus> invalid = request.getInvalidProperties();
					for (String propertyName : invalid.keySet()) {
						request.propertyUpdates.remove(propertyName);
					}
					changeUserProperties(request, null, null, progress.newChild(1));
				}
				// Returns without turning collected statuses into an exception here.
				return;
			} else if (result == 1)
				throw new OperationCanceledException();
			// For any other answer, one error per bad request is added, then all collected errors
			// go to reportErrorsAsException.
			collectStatus(createInvalidPropertiesErrorStatus(invalidProperties));
			reportErrorsAsException(getErrors());
		}
	}

	/**
	 * Builds one child status per request, naming its local path, not one per bad attribute name.
	 */
	private IStatus createInvalidPropertiesErrorStatus(ArrayList<ChangeExtendedPropertiesRequest> invalidProperties) {
		IStatus[] reportedBadProperties = new IStatus[invalidProperties.size()];
		int i = 0;
		for (ChangeExtendedPropertiesRequest request : invalidProperties) {
			reportedBadProperties[i] = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
					NLS.bind(Messages.ChangePropertiesOperation_0, request.getShareableToChange().getLocalPath()));
			i++;
		}

		return new MultiStatus("com.ibm.team.filesystem.client", 0, //$NON-NLS-1$
				reportedBadProperties, Messages.ChangePropertiesOperation_1, null);
	}

	private void convert(ChangeExtendedPropertiesRequest request, ArrayList<ChangeExtendedPropertiesRequest> invalidProperties, IProgressMonitor monitor) throws TeamRepositoryException {
		// Ticks are 2 + 10 + 10 = 22; type and share lookup take one each and changeUserProperties
		// takes ten.
		final SubMonitor progress = SubMonitor.convert(monitor, 2 + 10 + 10);
		try {
			ResourceType type = request.getShareableToChange().getResourceType(progress.newChild(1));
			// Each failed check records an error and returns, skipping this request while the loop
			// in updateProperties goes on to the others.
			if (type == null) {
				collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
						NLS.bind(Messages.ChangeFilePropertiesOperation_11, request.getShareableToChange().getFullPath().toString()), null));
				return;
			}

			IShare share = request.getShareableToChange().getShare(progress.newChild(1));
			if (share == null) {
				collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
						NLS.bind(Messages.ChangeFilePropertiesOperation_9, request.getShareableToChange().getFullPath().toString()), null));
				return;
			}

			// The copy file area is found from the sandbox root, and its item info for the local
			// path must exist before anything is changed.
			ICopyFileArea copyFileArea = ICopyFileAreaManager.instance.getExistingCopyFileArea(request.shareable.getSandbox().getRoot());
			FileItemInfo oldInfo = copyFileArea.getItemInfo(request.shareable.getLocalPath());

			if (oldInfo == null) {
				String msg = NLS.bind(Messages.ChangeFilePropertiesOperation_1, request.getShareableToChange().getLocalPath().toString());
				collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, msg, new FileSystemException(msg)));
				return;
			}

			progress.setTaskName(NLS.bind(Messages.ChangeFilePropertiesOperation_0, request.shareable.getLocalPath().toString()));
			// Only pending requests, whose updates are still non-null, are sent on to be changed.
			if (request.isChangePropertiesRequest()) {
				changeUserProperties(request, invalidProperties, copyFileArea, progress.newChild(10));
			}

		} catch (FileSystemException e) {
			// A FileSystemException becomes a collected error so other requests still run;
			// TeamRepositoryException is not caught and propagates.
			IStatus status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
					NLS.bind(Messages.ChangeFilePropertiesOperation_8, request.shareable.getLocalPath().toString()), e);
			collectStatus(status);
		}
	}

	/**
	 * Change User Properties of <code>request</code>
	 *
	 * @param request
	 * @param invalidProperties
	 * @param copyFileArea
	 * @param progress
	 * @throws TeamRepositoryException
	 */
	private void changeUserProperties(ChangeExtendedPropertiesRequest request,
			ArrayList<ChangeExtendedPropertiesRequest> invalidProperties, ICopyFileArea copyFileArea, IProgressMonitor progress) throws TeamRepositoryException {
		// 100 ticks, of which share lookup takes 1, versionable lookup 15, and the attribute read
		// and write 5 each.
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		IShare share = request.getShareableToChange().getShare(monitor.newChild(1));

		// A null copy file area means the call came from the retry path in updateProperties, so
		// the checks convert made are repeated here.
		if (copyFileArea == null) {
			copyFileArea = ICopyFileAreaManager.instance.getExistingCopyFileArea(request.shareable.getSandbox().getRoot());

			FileItemInfo oldInfo = copyFileArea.getItemInfo(request.shareable.getLocalPath());
			if (oldInfo == null) {
				String msg = NLS.bind(Messages.ChangeFilePropertiesOperation_1, request.getShareableToChange().getLocalPath().toString());
				collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, msg, new FileSystemException(msg)));
				return;
			}

			if (share == null) {
				collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
						NLS.bind(Messages.ChangeFilePropertiesOperation_9, request.getShareableToChange().getFullPath().toString()), null));
				return;
			}
		}

		// collect requests with invalid properties, otherwise update and save the properties
		Map<String, IStatus> invalid = request.getInvalidProperties();
		// With a list the request is collected for the dilemma handler; without one, from the
		// retry, it becomes an error status.
		if (!invalid.isEmpty()) {
			if (invalidProperties != null) {
				invalidProperties.add(request);
			} else {
				collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
						NLS.bind(Messages.ChangePropertiesOperation_0, request.getShareableToChange().getLocalPath())));
			}
		} else {
			// Share is non-null here: convert returns early on a null share, and the retry path
			// checks it above.
			assert(share != null);

			ISharingDescriptor descriptor = share.getSharingDescriptor();

			// With no versionable or no matching repository nothing is written, yet the request is
			// still marked done below.
			IVersionableHandle versionable = request.getShareableToChange().getVersionable(monitor.newChild(15));
			if (versionable != null) {
				ITeamRepository repo = RepositoryUtils.getTeamRepositoryById(descriptor.getRepositoryId());
				if (repo != null) {
					IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);

					// read
					IVersionableHandle[] state = new IVersionableHandle[1];
					state[0] = versionable;
					IItemCustomAttributes[] allAttrs = wm.getCustomAttributes(state, monitor.newChild(5));
					IItemCustomAttributes currentAttrs = allAttrs[0];

					// modify
					if (request.propertyUpdates.size() > 0) currentAttrs.setAttributes(request.propertyUpdates);
					if (request.removals.size() > 0) currentAttrs.removeAttributes(request.removals);

					// write
					currentAttrs.saveCustomAttributes(monitor.newChild(5));
				}
			}
			// Clearing the updates marks the request saved, so isChangePropertiesRequest and
			// getInvalidProperties treat it as done.
			request.propertyUpdates = null;
		}
	}

	@Override
	public void setRefreshBeforeRun(boolean newValue) {
		this.refreshBeforeRun = newValue;
	}

	@Override
	public boolean getRefreshBeforeRun() {
		return this.refreshBeforeRun;
	}
}
