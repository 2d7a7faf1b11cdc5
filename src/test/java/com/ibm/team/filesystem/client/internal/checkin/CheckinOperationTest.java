/*
 * Checks that checking in a local edit or deletion reaches the test workspace. Each test shares a
 * folder through the rule, changes the disk, then runs the checkin helper. The helper asserts
 * exactly one committed change set that is active in the workspace and fetches it. The change
 * helper then picks that set's change for one item, so the tests can compare before and after
 * states and repository content.
 */
package com.ibm.team.filesystem.client.internal.checkin;

import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICheckinOperation;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class CheckinOperationTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/**
	 * Checks in the path as the program does after a complete refresh.
	 *
	 * @return the one change set committed, active in the workspace
	 */
	private IChangeSet checkin(ISandbox sandbox, String path, ResourceType type) throws Exception {
		// Refreshing before the run lets the operation find the edits just written to disk, as the
		// program does, without a separate refresh call.
		ICheckinOperation op = IOperationFactory.instance.getCheckinOperation(CommitDilemmaHandler.getDefault_2(), IRepositoryResolver.EXISTING_SHARED);
		op.setRefreshBeforeRun(true);
		op.requestCheckin(new IShareable[] { new Shareable(sandbox, new RelativeLocation(path), type) }, null, "edit", new NullProgressMonitor());
		op.run(new NullProgressMonitor());
		// Exactly one change set is expected, since every test changes items of the single
		// component the rule created.
		assertEquals(1, op.getCommittedChangeSets().size());
		IChangeSetHandle handle = op.getCommittedChangeSets().iterator().next();
		assertTrue(support.workspace.activeChangeSets(support.component).contains(handle));
		// Fetches the full change set item so its comment and changes can be read.
		return (IChangeSet) support.repo.itemManager().fetchCompleteItem(handle, 0, null);
	}

	private static IChange change(IChangeSet changeSet, IVersionableHandle item) {
		// get() throws when the change set holds no change for the item, so a missing change fails
		// the test rather than yielding null.
		return changeSet.changes().stream().filter(c -> c.item().sameItemId(item)).findFirst().get();
	}

	/** The share's change set is still current, so the edit goes into it. */
	@Test
	public void checkinPutsTheLocalEditInAChangeSetOfTheWorkspace() throws Exception {
		File root = support.newFolder();
		File file = write(new File(root, "proj/a.txt"), "one\n");
		ISandbox sandbox = sandbox(root);
		support.share(sandbox, "proj");
		write(file, "two\n");
		IChangeSet changeSet = checkin(sandbox, "proj/a.txt", ResourceType.FILE);
		IVersionableHandle item = support.remote("proj/a.txt");
		// Both the change's after state and the item's current state in the workspace must hold
		// the new text.
		assertEquals("two\n", support.content(change(changeSet, item).afterState()));
		assertEquals("two\n", support.content(item));
	}

	@Test
	public void checkinWithNoActiveChangeSetMakesOneWithTheComment() throws Exception {
		File root = support.newFolder();
		File file = write(new File(root, "proj/a.txt"), "one\n");
		ISandbox sandbox = sandbox(root);
		// Closing the share's change sets leaves the component with no active change set, so the
		// checkin has to open a new one, which takes the comment "edit".
		support.workspace.closeChangeSets(new ArrayList<>(support.share(sandbox, "proj").getCommittedChangeSets()), null);
		// Taken before the edit, this handle's state is the one the new change must start from.
		IVersionableHandle before = support.remote("proj/a.txt");
		write(file, "two\n");
		IChangeSet changeSet = checkin(sandbox, "proj/a.txt", ResourceType.FILE);
		assertEquals("edit", changeSet.getComment());
		IChange change = change(changeSet, before);
		assertTrue(change.beforeState().sameStateId(before));
		assertEquals("two\n", support.content(change.afterState()));
	}

	@Test
	public void checkinOfADeletedFileDeletesItInTheWorkspace() throws Exception {
		File root = support.newFolder();
		File file = write(new File(root, "proj/a.txt"), "one\n");
		write(new File(root, "proj/b.txt"), "two\n");
		ISandbox sandbox = sandbox(root);
		support.share(sandbox, "proj");
		IVersionableHandle item = support.remote("proj/a.txt");
		file.delete();
		// The check-in names the folder proj, so the refresh inside it finds the deletion of
		// a.txt. A null after state marks the deletion, and the untouched b.txt keeps its content.
		assertNull(change(checkin(sandbox, "proj", ResourceType.FOLDER), item).afterState());
		assertNull(support.remote("proj/a.txt"));
		assertEquals("two\n", support.content(support.remote("proj/b.txt")));
	}
}
