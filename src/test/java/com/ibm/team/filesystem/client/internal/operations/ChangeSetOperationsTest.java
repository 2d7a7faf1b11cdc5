/*
 * Checks that suspend, resume, close and discard each act on both change sets at once, watching
 * the sandbox on disk, the workspace's remote state and the pending-change list after every step.
 * The setup leaves `changeSets` holding a completed change set at index 0 and the only active one
 * at index 1. Each test prepares an operation from `IOperationFactory` with its target change sets
 * and only then calls `run`. `active` and `pending` read the repository item and the local change
 * manager so the asserts see the state as the program computes it.
 */
package com.ibm.team.filesystem.client.internal.operations;

import static com.ibm.team.filesystem.client.SandboxTestSupport.checkin;
import static com.ibm.team.filesystem.client.SandboxTestSupport.read;
import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocalChangeManager.RefreshType;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.operations.DiscardDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICloseChangeSetsOperation;
import com.ibm.team.filesystem.client.operations.IDiscardOperation;
import com.ibm.team.filesystem.client.operations.IResumeOperation;
import com.ibm.team.filesystem.client.operations.ISuspendOperation;
import com.ibm.team.filesystem.client.operations.ResumeDilemmaHandler;
import com.ibm.team.filesystem.client.operations.SuspendDilemmaHandler;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;

/**
 * Suspend, resume, close and discard of two change sets taken together: a completed one that edits
 * a shared file, and an active one that edits it again and adds another.
 */
public class ChangeSetOperationsTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/**
	 * `root` is the sandbox folder; `a` and `b` are the files under its proj folder.
	 */
	private File root, a, b;
	/** Oldest first */
	private List<IChangeSetHandle> changeSets;

	@Before
	public void checkInTwoChangeSets() throws Exception {
		root = support.newFolder();
		a = write(new File(root, "proj/a.txt"), "one\n");
		// Closing what the share committed leaves no change set active, so the edits below start
		// change sets of their own and "one" becomes the state both tests expect to go back to.
		support.workspace.closeChangeSets(new ArrayList<>(support.share(sandbox(root), "proj").getCommittedChangeSets()), null);
		write(a, "two\n");
		// Copied into a mutable list because the active change set is appended to it below.
		changeSets = new ArrayList<>(checkin(root, "proj/a.txt"));
		// Closing this change set makes index 0 completed, so the next checkin opens a new active
		// change set that becomes index 1.
		support.workspace.closeChangeSets(changeSets, null);
		write(a, "three\n");
		b = write(new File(root, "proj/b.txt"), "new\n");
		changeSets.addAll(checkin(root, "proj/a.txt"));
		// The returned list is not kept: the assert below shows this checkin joins the same active
		// change set as the second edit of a.txt.
		checkin(root, "proj/b.txt");
		// Guards the setup: exactly one active change set, and it is index 1.
		assertEquals(List.of(changeSets.get(1)), support.workspace.activeChangeSets(support.component));
	}

	private boolean active(IChangeSetHandle handle) throws Exception {
		// A handle carries no state, so the complete item is fetched to read its active flag.
		return ((IChangeSet) support.repo.itemManager().fetchCompleteItem(handle, 0, null)).isActive();
	}

	/** @return the changes pending in the sandbox after a refresh, as the program finds them */
	private ILocalChange[] pending() throws Exception {
		ILocalChangeManager lcm = FileSystemCore.getSharingManager().getLocalChangeManager();
		// Traversing the whole sandbox and recomputing known entries before the query makes the
		// count reflect the disk as the operation left it.
		lcm.refreshChanges(new ISandbox[] { sandbox(root) }, RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, new NullProgressMonitor());
		return lcm.getPendingChanges(support.workspace.getContextHandle(), support.component, sandbox(root));
	}

	@Test
	public void suspendTakesTheChangesOffDiskResumeBringsThemBackCloseCompletes() throws Exception {
		ISuspendOperation suspend = IOperationFactory.instance.getSuspendOperation(SuspendDilemmaHandler.getDefault_2());
		// `suspend` only records the request; nothing changes until `run`.
		suspend.suspend(support.workspace, changeSets);
		suspend.run(new NullProgressMonitor());
		// With both change sets suspended, a.txt falls back past both edits to "one" and the added
		// b.txt is removed.
		assertEquals("one\n", read(a));
		assertFalse(b.exists());
		assertEquals("one\n", support.content(support.remote("proj/a.txt")));
		assertNull(support.remote("proj/b.txt"));
		assertEquals(Set.copyOf(changeSets), Set.copyOf(support.workspace.suspendedChangeSets()));
		// The files the suspend rewrote or removed must not show up as local changes.
		assertEquals(0, pending().length);

		IResumeOperation resume = IOperationFactory.instance.getResumeOperation(ResumeDilemmaHandler.getDefault_2());
		// listed latest first: the order the change sets are given in is of no account
		resume.resume(support.workspace, List.of(changeSets.get(1), changeSets.get(0)));
		resume.run(new NullProgressMonitor());
		assertEquals("three\n", read(a));
		assertEquals("new\n", read(b));
		assertEquals("three\n", support.content(support.remote("proj/a.txt")));
		assertEquals("new\n", support.content(support.remote("proj/b.txt")));
		assertTrue(support.workspace.suspendedChangeSets().isEmpty());
		assertEquals(0, pending().length);

		// A null handler is passed here; the context must be set before `ensureClosed` names the
		// change sets.
		ICloseChangeSetsOperation close = IOperationFactory.instance.getCloseChangeSetsOperation(null);
		close.setContext(support.workspace);
		close.ensureClosed(changeSets);
		close.run(new NullProgressMonitor());
		// Only index 1 is checked, since index 0 was already closed during setup.
		assertFalse(active(changeSets.get(1)));
		assertTrue(support.workspace.activeChangeSets().isEmpty());
	}

	@Test
	public void discardTakesTheChangesOffDiskAndOutOfTheWorkspace() throws Exception {
		IDiscardOperation discard = IOperationFactory.instance.getDiscardOperation(DiscardDilemmaHandler.getDefault_2());
		discard.discard(support.workspace, changeSets);
		discard.run(new NullProgressMonitor());
		assertEquals("one\n", read(a));
		assertFalse(b.exists());
		assertEquals("one\n", support.content(support.remote("proj/a.txt")));
		assertNull(support.remote("proj/b.txt"));
		assertTrue(support.workspace.activeChangeSets().isEmpty());
		assertTrue(support.workspace.suspendedChangeSets().isEmpty());
		assertEquals(0, pending().length);
	}
}
