package com.ibm.team.filesystem.client.internal.operations;

import static com.ibm.team.filesystem.client.SandboxTestSupport.checkin;
import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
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
import com.ibm.team.filesystem.client.operations.DeliverDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IDeliverOperation;
import com.ibm.team.scm.client.DeliveryRequiresHistoryReorderingException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponentHandle;

/** Deliver from a workspace loaded in a sandbox of its own to the test's workspace, its flow target. */
public class DeliverOperationTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/** The flow target's sandbox, and the delivering workspace's */
	private File theirs, mine;
	private IWorkspaceConnection workspace;

	@Before
	public void loadAFlowingWorkspace() throws Exception {
		theirs = support.newFolder();
		write(new File(theirs, "proj/a.txt"), "one\n");
		write(new File(theirs, "proj/b.txt"), "two\n");
		// The share's change sets are closed, so the delivering workspace's edit forms its own
		// outgoing change set.
		support.workspace.closeChangeSets(new ArrayList<>(support.share(sandbox(theirs), "proj").getCommittedChangeSets()), null);
		workspace = support.newFlowingWorkspace();
		mine = support.newFolder();
		support.load(workspace, mine);
		write(new File(mine, "proj/a.txt"), "mine\n");
		checkin(mine, "proj/a.txt");
	}

	/** Delivers the whole workspace to its flow target, as DeliverUtil does for a workspace deliver. */
	private void deliver() throws Exception {
		IDeliverOperation op = IOperationFactory.instance.getDeliverOperation(DeliverDilemmaHandler.getDefault_2());
		// The full comparison of the two workspaces is what gets delivered, so every outgoing
		// change set and component goes.
		op.deliver(workspace, support.workspace, workspace.compareTo(support.workspace, 0, List.of(), null));
		op.run(new NullProgressMonitor());
	}

	@Test
	public void deliverPutsTheOutgoingChangeSetsInTheTarget() throws Exception {
		deliver();
		assertEquals("mine\n", support.content(support.remote("proj/a.txt")));
		// Nothing is left outgoing once the deliver has gone through.
		assertTrue(workspace.compareTo(support.workspace, 0, List.of(), null).outgoingChangeSets().isEmpty());
	}

	/** Delivering the workspace takes along a component the target lacks. */
	@Test
	public void deliverAddsANewComponentToTheTarget() throws Exception {
		IComponentHandle added = SCMPlatform.getWorkspaceManager(support.repo).createComponent("added", support.repo.loggedInContributor(), null);
		// The component is added to the delivering workspace only, so the target lacks it until
		// the deliver.
		workspace.applyComponentOperations(List.of(workspace.componentOpFactory().addComponent(added, false)), null);
		deliver();
		assertTrue(support.workspace.getComponents().stream().anyMatch(added::sameItemId));
	}

	/**
	 * A baseline can't go to a target that has changes the source lacks, as its history would have
	 * to be reordered: by default the deliver fails and the target keeps its state.
	 */
	@Test
	public void deliverOfABaselineOverIncomingChangesFails() throws Exception {
		// This gives the target a change on b.txt that the delivering workspace lacks.
		write(new File(theirs, "proj/b.txt"), "theirs\n");
		checkin(theirs, "proj/b.txt");
		// The baseline is made in the source over history that omits the target's b.txt change.
		workspace.createBaseline(support.component, "b1", "", null);
		try {
			deliver();
			fail();
		} catch (FileSystemException e) {
			assertTrue(e.getCause() instanceof DeliveryRequiresHistoryReorderingException);
			// The target's a.txt is still "one": none of the source's change sets went in.
			assertEquals("one\n", support.content(support.remote("proj/a.txt")));
		}
	}
}
