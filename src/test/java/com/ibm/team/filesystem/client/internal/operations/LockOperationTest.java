/*
 * Tests taking, showing, transferring and releasing file locks on a stream, acting from workspaces
 * as the program does. The setup shares proj/a.txt and proj/b.txt and creates `stream` holding the
 * component as in the test's workspace; every lock and unlock here targets that stream. `lock` and
 * `unlock` queue requests and then `run` them. `lockedBySomeoneElse` locks files as the logged-in
 * user and transfers the locks to a newly saved contributor. `owners` reads back the stream's
 * locks from the server, so each test can check who holds what after a request is refused,
 * cancelled or forced.
 */
package com.ibm.team.filesystem.client.internal.operations;

import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static com.ibm.team.filesystem.client.internal.utils.ExclusiveFileLockPatternUtil.getLocksHeldByUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.operations.ILockOperation;
import com.ibm.team.filesystem.client.operations.ITransferLockOperation;
import com.ibm.team.filesystem.client.operations.IUnlockOperation;
import com.ibm.team.filesystem.client.operations.LockDilemmaHandler;
import com.ibm.team.filesystem.client.operations.LockEntry;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.TeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.LockOperationFailureException;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.ILockSearchCriteria;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableLock;

/** Locks as the program takes them: from a workspace, on files of the stream it works with. */
public class LockOperationTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();
	private IWorkspaceManager manager;
	private IWorkspaceConnection stream;
	/**
	 * Handles of the shared a.txt and b.txt, fetched from the remote workspace after the share.
	 */
	private IVersionableHandle a, b;

	/** Shares proj/a.txt and proj/b.txt and makes a stream holding the component as shared. */
	@Before
	public void shareIntoAStream() throws Exception {
		File root = support.newFolder();
		write(new File(root, "proj/a.txt"), "one\n");
		write(new File(root, "proj/b.txt"), "two\n");
		support.share(sandbox(root), "proj");
		a = support.remote("proj/a.txt");
		b = support.remote("proj/b.txt");
		manager = SCMPlatform.getWorkspaceManager(support.repo);
		stream = stream("stream");
	}

	private IWorkspaceConnection stream(String name) throws Exception {
		IWorkspaceConnection s = manager.createStream(null, name, "", null); //$NON-NLS-1$
		// The component is added in the state it has in the test's workspace, so the stream holds
		// the shared files.
		s.applyComponentOperations(List.of(s.componentOpFactory().addComponent(support.component, support.workspace, false)), null);
		return s;
	}

	/** @return a workspace seeded from the stream and flowing to the target */
	private IWorkspaceConnection workspaceFlowingTo(IWorkspaceConnection target) throws Exception {
		// The random name keeps several workspaces in one test from clashing; each is seeded from
		// `stream` but flows to `target`.
		return manager.createWorkspace(support.repo.loggedInContributor(), "w" + UUID.generate().getUuidValue(), "", stream, target, null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void lock(IWorkspaceConnection source, IVersionableHandle... files) throws Exception {
		ILockOperation op = IOperationFactory.instance.getLockOperation(new LockDilemmaHandler());
		for (IVersionableHandle file : files) {
			// All files are queued in one operation, each locked in `stream` from `source`.
			op.lock(source, stream, support.component, file);
		}
		op.run(null);
	}

	private void unlock(LockDilemmaHandler handler, IVersionableHandle file) throws Exception {
		IUnlockOperation op = IOperationFactory.instance.getUnlockOperation(handler);
		// Unlocks always go through the test's workspace.
		op.unlock(support.workspace, stream, support.component, file, null);
		op.run(null);
	}

	/** Locks the files and hands their locks to another user; @return that user */
	private IContributor lockedBySomeoneElse(IVersionableHandle... files) throws Exception {
		IContributor user = (IContributor) IContributor.ITEM_TYPE.createItem();
		user.setUserId("someone"); //$NON-NLS-1$
		// A new contributor is saved through the repository's internal class so there is a second
		// user to hold locks.
		IContributor someone = ((TeamRepository) support.repo).saveItem(user);
		lock(support.workspace, files);
		ITransferLockOperation op = IOperationFactory.instance.getTransferLockOperation(new LockDilemmaHandler());
		for (IVersionableHandle file : files) {
			// Each lock moves from the logged-in user to the new contributor in one operation.
			op.transfer(support.workspace, stream, support.component, file, support.repo.loggedInContributor(), someone);
		}
		op.run(null);
		return someone;
	}

	/** @return the owner of each versionable locked in the stream, by item id */
	private Map<UUID, UUID> owners() throws Exception {
		ILockSearchCriteria criteria = ILockSearchCriteria.FACTORY.newInstance();
		// The search is limited to `stream`, with up to 100 results.
		criteria.getStreams().add(stream.getResolvedWorkspace());
		Map<UUID, UUID> owners = new HashMap<>();
		for (IStreamLockReport report : manager.findLocks(criteria, 100, null).getReports()) {
			for (IComponentLockReport component : report.getComponentLocks()) {
				for (IVersionableLock lock : component.getLocks()) {
					// Keyed by versionable item id, so each file maps to its one owner.
					owners.put(lock.getVersionable().getItemId(), lock.getContributor().getItemId());
				}
			}
		}
		return owners;
	}

	@Test
	public void lockShowsInWorkspacesFlowingToItsStreamUntilUnlocked() throws Exception {
		IWorkspaceConnection other = workspaceFlowingTo(stream);
		// `elsewhere` flows to a different stream, so it must not see locks taken in `stream`.
		IWorkspaceConnection elsewhere = workspaceFlowingTo(stream("stream2")); //$NON-NLS-1$
		lock(support.workspace, a);
		// The locks are returned as component item id mapped to the set of locked versionable ids.
		assertEquals(Map.of(support.component.getItemId(), Set.of(a.getItemId())), getLocksHeldByUser(other, null));
		assertEquals(Map.of(), getLocksHeldByUser(elsewhere, null));
		unlock(new LockDilemmaHandler(), a);
		assertEquals(Map.of(), getLocksHeldByUser(other, null));
	}

	@Test
	public void transferGivesTheLockToTheOtherUser() throws Exception {
		IContributor someone = lockedBySomeoneElse(a);
		assertEquals(Map.of(a.getItemId(), someone.getItemId()), owners());
	}

	/** One refused lock comes back as the server's failure; several as one status each. */
	@Test
	public void lockingFilesLockedBySomeoneElseIsRefused() throws Exception {
		IContributor someone = lockedBySomeoneElse(a, b);
		try {
			// A single refused file surfaces as the server's `LockOperationFailureException`
			// itself.
			lock(support.workspace, a);
			fail();
		} catch (LockOperationFailureException e) {
			// refused
		}
		try {
			lock(support.workspace, a, b);
			fail();
		} catch (FileSystemStatusException e) {
			// Two refused files give a status with one child each.
			assertEquals(2, e.getStatus().getChildren().length);
		}
		// The refused requests left both locks with the other user.
		assertEquals(Map.of(a.getItemId(), someone.getItemId(), b.getItemId(), someone.getItemId()), owners());
	}

	@Test
	public void unlockingALockOfSomeoneElseFailsByDefaultAndIsForcedWhenTheUserGoesOn() throws Exception {
		IContributor someone = lockedBySomeoneElse(a);
		try {
			unlock(new LockDilemmaHandler(), a);
			fail();
		} catch (FileSystemException e) {
			// The exact class is required, so a subclass such as `FileSystemStatusException` would
			// not pass.
			assertEquals(FileSystemException.class, e.getClass());
		}
		assertEquals(Map.of(a.getItemId(), someone.getItemId()), owners());
		unlock(new LockDilemmaHandler() {
			@Override
			public int currentUserDoesntOwnLock(Map<ITeamRepository, List<LockEntry>> locks) {
				// Returning 0 from this callback lets the unlock go ahead, and the next assert
				// shows the lock of the other user is gone.
				return 0;
			}
		}, a);
		assertEquals(Map.of(), owners());
	}

	/** A workspace that has not accepted the stream's newer a.txt would lock a file it does not have. */
	@Test
	public void lockingAFileTheStreamChangedSinceIsCancelledByDefault() throws Exception {
		// `behind` is seeded before the rename, so it still holds a.txt's old state.
		IWorkspaceConnection behind = workspaceFlowingTo(stream);
		IChangeSetHandle changeSet = stream.createChangeSet(support.component, "", false, null); //$NON-NLS-1$
		IFileItem renamed = (IFileItem) manager.versionableManager().fetchCompleteState(a, null).getWorkingCopy();
		renamed.setName("c.txt"); //$NON-NLS-1$
		stream.commit(changeSet, List.of(stream.configurationOpFactory().save(renamed)), null);
		// The rename to c.txt is committed and closed in the stream, making the stream's a.txt
		// newer than what `behind` has.
		stream.closeChangeSets(List.of(changeSet), null);
		try {
			lock(behind, a);
			fail();
		} catch (OperationCanceledException e) {
			// The cancelled request left no lock behind.
			assertEquals(Map.of(), owners());
		}
		lock(behind, b);
		// b.txt is unchanged in the stream, so the same workspace can lock it, and it is the only
		// lock.
		assertEquals(Set.of(b.getItemId()), owners().keySet());
	}
}
