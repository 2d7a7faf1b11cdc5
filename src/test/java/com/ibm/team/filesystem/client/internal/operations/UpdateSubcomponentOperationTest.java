/*
 * Adds a subcomponent under the test's component through IUpdateSubcomponentOperation and then
 * removes it, reading the workspace's component hierarchy after each run. The helpers children and
 * isRoot fetch the hierarchy afresh on every call, so each call sees the latest state. The first
 * test waits for the hierarchy manager to report the repository as hierarchical before it does
 * anything else. The second test checks that an operation refuses to switch parents once a parent
 * is set.
 */
package com.ibm.team.filesystem.client.internal.operations;

import static com.ibm.team.filesystem.client.SandboxTestSupport.read;
import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.IComponentHierarchyManager;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;

/** A subcomponent added to and removed from the test's component, which is shared from a sandbox. */
public class UpdateSubcomponentOperationTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/** @return the subcomponents of the test's component in its workspace */
	private Collection<IComponentHandle> children() throws Exception {
		// getOrDefault turns a parent with no entry in the map into an empty list rather than
		// null, so children reads as empty after the removal. The map is keyed by item id.
		return support.workspace.getComponentHierarchy(null).getParentToChildrenMap().getOrDefault(support.component.getItemId(), List.of());
	}

	private boolean isRoot(IComponentHandle component) throws Exception {
		// Roots are compared by item id, because the handles come from separate fetches.
		return support.workspace.getComponentHierarchy(null).getRoots().stream().map(IComponentHierarchyNode::getComponentHandle).anyMatch(component::sameItemId);
	}

	/**
	 * Queues one addition or one removal for support.component and runs it. The assertion requires
	 * exactly one updated child, so the helper fails if the operation changed nothing or changed
	 * more than one.
	 */
	private void update(boolean add, IComponentHandle child) throws Exception {
		IUpdateSubcomponentOperation op = IOperationFactory.instance.getUpdateSubcomponentOperation(UpdateDilemmaHandler.getDefault());
		if (add) {
			op.addSubcomponents(support.workspace, support.component, List.of(child), null);
		} else {
			op.removeSubcomponents(support.workspace, support.component, List.of(child), null);
		}
		op.run(new NullProgressMonitor());
		assertEquals(1, op.getResult().getUpdatedChildren().size());
	}

	@Test
	public void subcomponentIsAddedAndRemoved() throws Exception {
		// the manager the activator starts learns on login that the repository has component hierarchies
		IComponentHierarchyManager manager = FileSystemCore.getComponentHierarchyManager();
		// Polls every 20 ms with a deadline of 10000 ms; the loop stops as soon as the manager
		// reports hierarchies enabled, and the assertion below fails the test if the deadline
		// passes first.
		for (long end = System.currentTimeMillis() + 10000; !manager.isHierarchicalComponentsEnabled(support.repo) && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		assertTrue(manager.isHierarchicalComponentsEnabled(support.repo));

		File root = support.newFolder();
		write(new File(root, "proj/a.txt"), "one\n");
		// Gives the parent component loaded content; the last assertion checks that this content
		// is untouched by the hierarchy changes.
		support.share(sandbox(root), "proj");
		IComponentHandle child = SCMPlatform.getWorkspaceManager(support.repo).createComponent("child", support.repo.loggedInContributor(), null);
		// The child must first be a component of the workspace in its own right before it can be
		// placed under a parent.
		support.workspace.applyComponentOperations(List.of(support.workspace.componentOpFactory().addComponent(child, false)), null);

		update(true, child);
		assertTrue(children().stream().anyMatch(child::sameItemId));
		// As a child, the component is no longer a root of the hierarchy; once removed, it is a
		// root again.
		assertFalse(isRoot(child));

		update(false, child);
		assertTrue(children().isEmpty());
		assertTrue(isRoot(child));
		assertEquals("one\n", read(new File(root, "proj/a.txt")));
	}

	/** Changes queued for one parent must not be moved to another parent by a later call. */
	@Test
	public void aLaterCallForAnotherParentIsRefused() throws Exception {
		IComponentHandle other = SCMPlatform.getWorkspaceManager(support.repo).createComponent("other", support.repo.loggedInContributor(), null);
		IComponentHandle child = SCMPlatform.getWorkspaceManager(support.repo).createComponent("child", support.repo.loggedInContributor(), null);
		// The first addSubcomponents call fixes support.component as this operation's parent.
		IUpdateSubcomponentOperation op = IOperationFactory.instance.getUpdateSubcomponentOperation(UpdateDilemmaHandler.getDefault());
		op.addSubcomponents(support.workspace, support.component, List.of(child), null);
		try {
			// The same operation now names other as the parent, which must throw
			// IllegalArgumentException; the operation is never run.
			op.addSubcomponents(support.workspace, other, List.of(child), null);
			fail();
		} catch (IllegalArgumentException e) {
			// refused
		}
	}
}
