package com.ibm.team.filesystem.client.internal.operations;

import static com.ibm.team.filesystem.client.SandboxTestSupport.checkin;
import static com.ibm.team.filesystem.client.SandboxTestSupport.read;
import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IApplyAcceptedOperation;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IMarkAsMergedOperation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IResolveLocalConflictsAsMergedOperation;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.LocalConflictDescriptor;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictTracker;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.ApplyAcceptedDilemmaHandler;
import com.ibm.team.filesystem.client.operations.DeliverDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IDeliverOperation;
import com.ibm.team.filesystem.client.operations.IDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateOperation;
import com.ibm.team.filesystem.client.operations.MarkAsMergedDilemmaHandler;
import com.ibm.team.filesystem.client.operations.WorkspaceUpdateDilemmaHandler;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.ActiveChangeSetsException;
import com.ibm.team.scm.common.IComponentHandle;

/** Accept into a workspace loaded in a sandbox of its own, from the test's workspace as its flow target, and the conflicts it brings. */
public class WorkspaceUpdateOperationTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/** The flow target's sandbox, and the accepting workspace's */
	private File theirs, mine;
	/**
	 * The accepting workspace. Its flow target is the test's workspace.
	 */
	private IWorkspaceConnection workspace;

	@Before
	public void loadAFlowingWorkspace() throws Exception {
		theirs = support.newFolder();
		write(new File(theirs, "proj/a.txt"), "one\n");
		// The share's change set is closed so that it can flow. A change set still open cannot be
		// accepted.
		support.workspace.closeChangeSets(new ArrayList<>(support.share(sandbox(theirs), "proj").getCommittedChangeSets()), null);
		// Made after the share, the accepting workspace starts with "one".
		workspace = support.newFlowingWorkspace();
		mine = support.newFolder();
		support.load(workspace, mine);
		write(new File(theirs, "proj/a.txt"), "theirs\n");
		// The incoming change, closed so that it can be accepted.
		support.workspace.closeChangeSets(new ArrayList<>(checkin(theirs, "proj/a.txt")), null);
	}

	/** Accepts all that comes in from the flow target, as WorkspaceUpdateUtil does after a complete refresh. */
	private void accept() throws Exception {
		accept(WorkspaceUpdateDilemmaHandler.getDefault_2());
	}

	private void accept(WorkspaceUpdateDilemmaHandler handler) throws Exception {
		IWorkspaceUpdateOperation op = IOperationFactory.instance.getWorkspaceUpdateOperation(handler);
		// Refreshing first lets the run see edits written to mine just before the accept.
		op.setRefreshBeforeRun(true);
		op.accept(workspace, support.workspace, workspace.compareTo(support.workspace, 0, List.of(), null));
		op.run(new NullProgressMonitor());
	}

	@Test
	public void acceptPutsTheIncomingChangeOnDisk() throws Exception {
		accept();
		assertEquals("theirs\n", read(new File(mine, "proj/a.txt")));
		// After the accept, nothing is left to come in.
		assertTrue(workspace.compareTo(support.workspace, 0, List.of(), null).incomingChangeSets().isEmpty());
	}

	/** By default an accept does not check in pending changes for the user: it stops before taking anything. */
	@Test
	public void acceptOverAnUncheckedInChangeFailsAndKeepsIt() throws Exception {
		File file = write(new File(mine, "proj/a.txt"), "mine\n");
		try {
			accept();
			fail();
		} catch (FileSystemException e) {
			assertEquals("mine\n", read(file));
			// Nothing was taken: the incoming change set is still waiting.
			assertFalse(workspace.compareTo(support.workspace, 0, List.of(), null).incomingChangeSets().isEmpty());
		}
	}

	/** By default an accept takes no component the flow target added: it stops before taking anything. */
	@Test
	public void acceptOfANewComponentFails() throws Exception {
		IComponentHandle added = SCMPlatform.getWorkspaceManager(support.repo).createComponent("added", support.repo.loggedInContributor(), null);
		// The component is added to the flow target only, so the accept would bring a new
		// component.
		support.workspace.applyComponentOperations(List.of(support.workspace.componentOpFactory().addComponent(added, false)), null);
		try {
			accept();
			fail();
		} catch (FileSystemException e) {
			assertEquals("one\n", read(new File(mine, "proj/a.txt")));
			// The accepting workspace still has just its one component.
			assertEquals(1, workspace.getComponents().size());
		}
	}

	/** A change set still open in the source workspace can't come in: by default the accept stops and takes nothing. */
	@Test
	public void acceptOfAChangeSetStillActiveInTheSourceFails() throws Exception {
		write(new File(theirs, "proj/a.txt"), "open\n");
		// Checked in but not closed, this change set stays active in the test's workspace.
		checkin(theirs, "proj/a.txt");
		try {
			accept();
			fail();
		} catch (FileSystemException e) {
			assertTrue(e.getCause() instanceof ActiveChangeSetsException);
			assertEquals("one\n", read(new File(mine, "proj/a.txt")));
			// Two change sets are incoming, the closed one from setup and this open one, and
			// neither was taken.
			assertEquals(2, workspace.compareTo(support.workspace, 0, List.of(), null).incomingChangeSets().size());
		}
	}

	/** Checks in and completes my change, and accepts theirs: @return the conflict report of my workspace, with one conflict */
	private ILogicalConflictReport conflict() throws Exception {
		write(new File(mine, "proj/a.txt"), "mine\n");
		// Both sides are closed, so the accept brings a conflict rather than failing on an active
		// change set.
		workspace.closeChangeSets(new ArrayList<>(checkin(mine, "proj/a.txt")), null);
		accept(WorkspaceUpdateDilemmaHandler.getDefault_2());
		ILogicalConflictReport report = FileSystemCore.getFileSystemManager(support.repo).getFileSystemView(workspace).conflictReport(null);
		// There is one conflict, on proj/a.txt.
		assertEquals(1, report.conflicts().size());
		return report;
	}

	private String remote(String path) throws Exception {
		// Reads from the accepting workspace, whereas support.remote reads from the test's
		// workspace.
		return support.content(workspace.configuration(support.component).resolvePath(workspace.configuration(support.component).rootFolderHandle(null), path.split("/"), null));
	}

	private int conflictsLeft() throws Exception {
		return FileSystemCore.getFileSystemManager(support.repo).getFileSystemView(workspace).conflictReport(null).conflicts().size();
	}

	/**
	 * The user merges the content on disk and checks it in, then marks the conflict merged: the
	 * merge takes in their change, so the workspace delivers on top of it.
	 */
	@Test
	public void markAsMergedTakesTheMergedContent() throws Exception {
		ILogicalConflictReport report = conflict();
		// The conflicted accept leaves my content on disk.
		assertEquals("mine\n", read(new File(mine, "proj/a.txt")));
		write(new File(mine, "proj/a.txt"), "merged\n");
		// Mark-as-merged takes the workspace's current state, so the merged text is checked in
		// before marking.
		checkin(mine, "proj/a.txt");
		IMarkAsMergedOperation op = IOperationFactory.instance.getMarkAsMergedOperation(MarkAsMergedDilemmaHandler.getDefault());
		op.setContext(workspace, report);
		op.addChangesToResolve(report.conflicts());
		op.run(new NullProgressMonitor());
		assertEquals(0, conflictsLeft());
		assertEquals("merged\n", read(new File(mine, "proj/a.txt")));
		assertEquals("merged\n", remote("proj/a.txt"));
		// Marking as merged takes in their change set, so nothing is left incoming.
		assertTrue(workspace.compareTo(support.workspace, 0, List.of(), null).incomingChangeSets().isEmpty());
		IDeliverOperation deliver = IOperationFactory.instance.getDeliverOperation(DeliverDilemmaHandler.getDefault_2());
		deliver.deliver(workspace, support.workspace, workspace.compareTo(support.workspace, 0, List.of(), null));
		deliver.run(new NullProgressMonitor());
		// With nothing incoming, the deliver goes through, and the flow target gets the merged
		// text.
		assertEquals("merged\n", support.content(support.remote("proj/a.txt")));
	}

	@Test
	public void applyAcceptedTakesTheirContent() throws Exception {
		ILogicalConflictReport report = conflict();
		IApplyAcceptedOperation op = IOperationFactory.instance.getApplyAcceptedOperation(ApplyAcceptedDilemmaHandler.getTypedDefault());
		op.setContext(workspace, report);
		op.addChangesToResolve(report.conflicts());
		op.run(new NullProgressMonitor());
		assertEquals(0, conflictsLeft());
		// Their content wins both on disk and in the workspace.
		assertEquals("theirs\n", read(new File(mine, "proj/a.txt")));
		assertEquals("theirs\n", remote("proj/a.txt"));
	}

	/**
	 * An accept that leaves an unchecked-in edit on disk, told to go on without checking it in,
	 * records a local conflict with the incoming change; resolved as merged, the conflict goes and
	 * my content stays, to be checked in over theirs.
	 */
	@Test
	public void resolveLocalConflictsAsMergedDropsTheConflict() throws Exception {
		File a = write(new File(mine, "proj/a.txt"), "mine\n");
		// Answering NO to the unchecked-in changes lets the accept go on and leaves my edit on
		// disk without checking it in.
		accept(new WorkspaceUpdateDilemmaHandler(true) {
			@Override
			public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> changes) {
				return IDilemmaHandler.NO;
			}
		});
		assertEquals("mine\n", read(a));
		// The workspace took theirs while the disk keeps mine. That difference is the local
		// conflict.
		assertEquals("theirs\n", remote("proj/a.txt"));
		LocalConflictManager conflicts = FileSystemCore.getSharingManager().getLocalConflictManager();
		// Local conflicts are recorded by background jobs. Without this wait, the tracker may not
		// hold the conflict yet.
		conflicts.waitForLocalConflictJobs(null);
		LocalConflictTracker tracker = conflicts.findTracker(workspace.getContextHandle(), support.component, sandbox(mine).getRoot(), null);
		assertEquals(1, tracker.getConflicts().size());

		IResolveLocalConflictsAsMergedOperation op = IOperationFactory.instance.getResolveLocalConflictsAsMergedOperation();
		// The conflict is named by the item id of the conflicted file in my sandbox.
		op.addConflictToResolve(new LocalConflictDescriptor(workspace.getContextHandle(), support.component, sandbox(mine), tracker.getConflicts().iterator().next().getVersionableHandle().getItemId()));
		op.run(new NullProgressMonitor());
		// The same tracker now holds no conflicts.
		assertTrue(tracker.getConflicts().isEmpty());
		assertEquals("mine\n", read(a));
		checkin(mine, "proj/a.txt");
		// After the resolve, the check-in puts my content over theirs.
		assertEquals("mine\n", remote("proj/a.txt"));
	}
}
