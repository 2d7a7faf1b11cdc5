package com.ibm.team.filesystem.client.operations;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableLock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Describes one lock: stream-level when component and versionable are both null, component-level
 * when only the versionable is null, otherwise on one versionable.
 */
public class LockEntry {

	private ITeamRepository repo;
	private IWorkspaceHandle workspaceHandle;
	private IWorkspaceConnection workspaceConnection;
	private IComponentHandle componentHandle;
	private IVersionableHandle versionableHandle;
	private IContributorHandle contributorHandle;
	/**
	 * Set only by the two-connection constructor; stays null otherwise.
	 */
	private IWorkspaceConnection sourceWorkspaceConnection;

	public LockEntry(ITeamRepository repo, IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, IVersionableHandle versionableHandle, IContributorHandle contributorHandle) {
		this.repo = repo;
		this.workspaceHandle = workspaceHandle;
		this.componentHandle = componentHandle;
		this.versionableHandle = versionableHandle;
		this.contributorHandle = contributorHandle;
	}

	/**
	 * This constructor is a convenience helper:   If you have an IWorkspaceConnection at the time you construct
	 * a LockEntry, it may be used instead of looking up the connection later via getWorkspaceConnection().
	 * @param workspaceConnection
	 * @param componentHandle
	 * @param versionableHandle
	 * @param contributorHandle
	 */
	public LockEntry(IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle, IVersionableHandle versionableHandle,
			IContributorHandle contributorHandle) {
		// The connection must be non-null, since its repository and resolved workspace are read
		// before the cached fields are set.
		this(workspaceConnection.teamRepository(), workspaceConnection.getResolvedWorkspace(), componentHandle, versionableHandle, contributorHandle);
		this.workspaceConnection = workspaceConnection;
	}

	/**
	 * This constructor should be used if you already have the
	 * connection at the time you construct the LockEntry.
	 * @param sourceWorkspaceConnection when a lock is inherited (flowed in to the workspace) from another workspace 
	 * pass the non-null source workspace here
	 * @param workspaceConnection
	 * @param componentHandle
	 * @param versionableHandle
	 * @param contributorHandle
	 */
	public LockEntry(IWorkspaceConnection sourceWorkspaceConnection, IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle, IVersionableHandle versionableHandle,
			IContributorHandle contributorHandle) {
		// Stores the source connection as given, so a null source behaves as an unknown source.
		this(workspaceConnection.teamRepository(), workspaceConnection.getResolvedWorkspace(), componentHandle, versionableHandle, contributorHandle);
		this.workspaceConnection = workspaceConnection;
		this.sourceWorkspaceConnection = sourceWorkspaceConnection;
	}

	public ITeamRepository getRepository() {
		return repo;
	}

	/**
	 * Holds the workspace handle; the name follows the stream lock report this entry may come
	 * from.
	 */
	public IWorkspaceHandle getStream() {
		return workspaceHandle;
	}

	public IComponentHandle getComponent() {
		return componentHandle;
	}

	public IVersionableHandle getVersionable() {
		return versionableHandle;
	}

	public IContributorHandle getContributor() {
		return contributorHandle;
	}

	/**
	 * <b>NOTE:</b> For cheaper lock entries pass the IWorkspaceConnection
	 * to {@link LockEntry#LockEntry(IWorkspaceConnection, IComponentHandle, IVersionableHandle, IContributorHandle)}
	 * at construction time.  The {@link LockEntry} caches the passed in connection 
	 * and it will be returned here without looking it up. 
	 * @param monitor
	 * @throws TeamRepositoryException 
	 */
	public IWorkspaceConnection getWorkspaceConnection(IProgressMonitor monitor) throws TeamRepositoryException {
		// Looks the connection up once and caches it, so later calls skip the lookup; the lookup
		// may throw and leaves the field null.
		if (workspaceConnection == null) {
			this.workspaceConnection = SCMPlatform.getWorkspaceManager(repo).getWorkspaceConnection(workspaceHandle, monitor);
		}
		return workspaceConnection;
	}

	/**
	 * If a lock was flowed from another workspace, the source workspace connection is returned.
	 * This is only set when LockEntry#LockEntry(IWorkspaceConnection, IWorkspaceConnection, IComponentHandle, IVersionableHandle, IContributorHandle)
	 * is called, which constructor must only be called when a source workspace is known.
	 * @param monitor
	 * @return null if the source is not known, else the source workspace connection of the lock
	 * @throws TeamRepositoryException 
	 */
	public IWorkspaceConnection getSourceWorkspaceConnection(IProgressMonitor monitor) throws TeamRepositoryException {
		// The monitor is not used and nothing is looked up; this only returns what the constructor
		// stored.
		return sourceWorkspaceConnection;
	}

	/**
	 * Flattens the report into one entry per versionable lock, all sharing the report's stream.
	 * For example, 2 components with 3 and 1 locks give 4 entries.
	 */
	public static List<LockEntry> createEntries(ITeamRepository repo, IStreamLockReport streamLockReport) {
		List<LockEntry> list = new ArrayList<LockEntry>();
		IWorkspaceHandle stream = streamLockReport.getStream();
		Iterator<? extends IComponentLockReport> componentReports = streamLockReport.getComponentLocks().iterator();
		while (componentReports.hasNext()) {
			IComponentLockReport componentLockReport = componentReports.next();
			IComponentHandle componentHandle = componentLockReport.getComponent();
			Iterator<? extends IVersionableLock> iterator = componentLockReport.getLocks().iterator();
			while (iterator.hasNext()) {
				IVersionableLock versionableLock = iterator.next();
				// Entries made here never carry a connection, so getWorkspaceConnection will look
				// it up later.
				list.add(new LockEntry(repo, stream, componentHandle, versionableLock.getVersionable(), versionableLock.getContributor()));
			}
		}
		return list;
	}

	/**
	 * Stream lock entries carry no details of components or artifacts.<br>
	 * Typically you would use {@link LockEntry#isComponentLockEntry()} to determine which type locks your are dealing with.
	 * @return true if this lock contains no component or artifact information.
	 */
	public boolean isStreamLockEntry() {
		return componentHandle == null && versionableHandle == null;
	}

	/**
	 * Component lock entries have a component but no artifact.<br>
	 * Typically you would use {@link LockEntry#isStreamLockEntry()} to determine which type locks your are dealing with.
	 * @return true if this lock has detail about the component and is not artifact specific.
	 * @see LockEntry#isStreamLockEntry()
	 */
	public boolean isComponentLockEntry() {
		return componentHandle != null && versionableHandle == null;
	}

}
