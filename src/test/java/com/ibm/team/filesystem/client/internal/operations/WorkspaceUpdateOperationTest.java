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
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateOperation;
import com.ibm.team.filesystem.client.operations.WorkspaceUpdateDilemmaHandler;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.ActiveChangeSetsException;
import com.ibm.team.scm.common.IComponentHandle;

/** Accept into a workspace loaded in a sandbox of its own, from the test's workspace as its flow target. */
public class WorkspaceUpdateOperationTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/** The flow target's sandbox, and the accepting workspace's */
	private File theirs, mine;
	private IWorkspaceConnection workspace;

	@Before
	public void loadAFlowingWorkspace() throws Exception {
		theirs = support.newFolder();
		write(new File(theirs, "proj/a.txt"), "one\n");
		support.workspace.closeChangeSets(new ArrayList<>(support.share(sandbox(theirs), "proj").getCommittedChangeSets()), null);
		workspace = support.newFlowingWorkspace();
		mine = support.newFolder();
		support.load(workspace, mine);
		write(new File(theirs, "proj/a.txt"), "theirs\n");
		support.workspace.closeChangeSets(new ArrayList<>(checkin(theirs, "proj/a.txt")), null);
	}

	/** Accepts all that comes in from the flow target, as WorkspaceUpdateUtil does after a complete refresh. */
	private void accept() throws Exception {
		IWorkspaceUpdateOperation op = IOperationFactory.instance.getWorkspaceUpdateOperation(WorkspaceUpdateDilemmaHandler.getDefault_2());
		op.setRefreshBeforeRun(true);
		op.accept(workspace, support.workspace, workspace.compareTo(support.workspace, 0, List.of(), null));
		op.run(new NullProgressMonitor());
	}

	@Test
	public void acceptPutsTheIncomingChangeOnDisk() throws Exception {
		accept();
		assertEquals("theirs\n", read(new File(mine, "proj/a.txt")));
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
			assertFalse(workspace.compareTo(support.workspace, 0, List.of(), null).incomingChangeSets().isEmpty());
		}
	}

	/** By default an accept takes no component the flow target added: it stops before taking anything. */
	@Test
	public void acceptOfANewComponentFails() throws Exception {
		IComponentHandle added = SCMPlatform.getWorkspaceManager(support.repo).createComponent("added", support.repo.loggedInContributor(), null);
		support.workspace.applyComponentOperations(List.of(support.workspace.componentOpFactory().addComponent(added, false)), null);
		try {
			accept();
			fail();
		} catch (FileSystemException e) {
			assertEquals("one\n", read(new File(mine, "proj/a.txt")));
			assertEquals(1, workspace.getComponents().size());
		}
	}

	/** A change set still open in the source workspace can't come in: by default the accept stops and takes nothing. */
	@Test
	public void acceptOfAChangeSetStillActiveInTheSourceFails() throws Exception {
		write(new File(theirs, "proj/a.txt"), "open\n");
		checkin(theirs, "proj/a.txt");
		try {
			accept();
			fail();
		} catch (FileSystemException e) {
			assertTrue(e.getCause() instanceof ActiveChangeSetsException);
			assertEquals("one\n", read(new File(mine, "proj/a.txt")));
			assertEquals(2, workspace.compareTo(support.workspace, 0, List.of(), null).incomingChangeSets().size());
		}
	}
}
