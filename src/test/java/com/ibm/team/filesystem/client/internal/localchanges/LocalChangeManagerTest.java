/*
 * Tests which pending local changes a sandbox reports. Each case shares proj from a fresh folder,
 * edits files on disk, then reads the changes through the changes helper, which refreshes and maps
 * each path to its change type. The checkin helper checks in a whole folder through the check-in
 * operation. After a check-in the cases expect an empty map. The cases cover edits, additions and
 * deletions, an edit reverted to the shared content, a rename combined into a move, and new files
 * a .jazzignore matches.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocalChangeManager.RefreshType;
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
import com.ibm.team.scm.common.IVersionableHandle;

public class LocalChangeManagerTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/** Refreshes the sandbox as the program does and @return the type of each pending change by path */
	private Map<String, Integer> changes(ISandbox sandbox) throws Exception {
		// The refresh runs before getPendingChanges so that the list reflects the writes the case
		// made just before. The test's workspace and component select which changes are listed.
		ILocalChangeManager lcm = FileSystemCore.getSharingManager().getLocalChangeManager();
		lcm.refreshChanges(new ISandbox[] { sandbox }, RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, new NullProgressMonitor());
		// Map equality compares entries only, so the TreeMap's path order does not matter to the
		// assertions. If a path had two changes, put would keep only the last type.
		Map<String, Integer> found = new TreeMap<>();
		for (ILocalChange change : lcm.getPendingChanges(support.workspace.getContextHandle(), support.component, sandbox)) {
			found.put(change.getPath().toString(), change.getType());
		}
		return found;
	}

	/**
	 * get() throws NoSuchElementException when no change has the path, so a missing change fails
	 * the case at this point.
	 */
	private static ILocalChange change(ILocalChange[] changes, String path) {
		return Arrays.stream(changes).filter(c -> c.getPath().toString().equals(path)).findFirst().get();
	}

	/**
	 * The path is wrapped as a FOLDER, and callers pass proj, so the pending changes beneath it
	 * are checked in together under the comment "edit".
	 */
	private void checkin(ISandbox sandbox, String path) throws Exception {
		ICheckinOperation op = IOperationFactory.instance.getCheckinOperation(CommitDilemmaHandler.getDefault_2(), IRepositoryResolver.EXISTING_SHARED);
		op.requestCheckin(new IShareable[] { new Shareable(sandbox, new RelativeLocation(path), ResourceType.FOLDER) }, null, "edit", new NullProgressMonitor());
		op.run(new NullProgressMonitor());
	}

	@Test
	public void editsAddsAndDeletesShowUntilCheckedIn() throws Exception {
		File root = support.newFolder();
		File a = write(new File(root, "proj/a.txt"), "one\n");
		File b = write(new File(root, "proj/b.txt"), "two\n");
		ISandbox sandbox = sandbox(root);
		support.share(sandbox, "proj");
		// Nothing is pending right after the share, so every entry seen later comes from the edits
		// below.
		assertEquals(Map.of(), changes(sandbox));
		write(a, "changed\n");
		b.delete();
		write(new File(root, "proj/c.txt"), "three\n");
		// One entry per path: a.txt was edited, b.txt deleted and c.txt created.
		assertEquals(Map.of("proj/a.txt", ILocalChange.CONTENT, "proj/b.txt", ILocalChange.DELETION, "proj/c.txt", ILocalChange.ADDITION), changes(sandbox));
		checkin(sandbox, "proj");
		assertEquals(Map.of(), changes(sandbox));
	}

	@Test
	public void anEditRevertedToTheOriginalContentIsNoChange() throws Exception {
		File root = support.newFolder();
		File a = write(new File(root, "proj/a.txt"), "one\n");
		ISandbox sandbox = sandbox(root);
		support.share(sandbox, "proj");
		write(a, "two\n");
		assertEquals(Map.of("proj/a.txt", ILocalChange.CONTENT), changes(sandbox));
		write(a, "one\n");
		// a later edit: a file's time can stay the same within a few milliseconds
		a.setLastModified(a.lastModified() + 1000);
		// The entry is gone because the content matches the shared state again, not because the
		// file was never touched.
		assertEquals(Map.of(), changes(sandbox));
	}

	/** A rename on disk shows as a deletion and an addition; combined, they are one move of the item, checked in as a rename. */
	@Test
	public void aRenamedFileCombinedIsAMoveOfTheSameItem() throws Exception {
		File root = support.newFolder();
		File a = write(new File(root, "proj/a.txt"), "one\n");
		ISandbox sandbox = sandbox(root);
		support.share(sandbox, "proj");
		// The handle is kept from before the rename so that the item checked in under b.txt can be
		// compared by item id.
		IVersionableHandle item = support.remote("proj/a.txt");
		assertTrue(a.renameTo(new File(root, "proj/b.txt")));
		assertEquals(Map.of("proj/a.txt", ILocalChange.DELETION, "proj/b.txt", ILocalChange.ADDITION), changes(sandbox));
		ILocalChangeManager lcm = FileSystemCore.getSharingManager().getLocalChangeManager();
		ILocalChange[] pending = lcm.getPendingChanges(support.workspace.getContextHandle(), support.component, sandbox);
		// The deletion of a.txt goes first and the addition of b.txt second, matching the pair the
		// rename produced.
		lcm.combineDeleteAdd(IRepositoryResolver.EXISTING_SHARED, change(pending, "proj/a.txt"), change(pending, "proj/b.txt"), new NullProgressMonitor());
		// After combining, a single entry remains under the new path, and its original path still
		// gives a.txt.
		assertEquals(Map.of("proj/b.txt", ILocalChange.MOVE_TO), changes(sandbox));
		ILocalChange move = lcm.getPendingChanges(support.workspace.getContextHandle(), support.component, sandbox)[0];
		assertEquals("proj/a.txt", move.getOriginalPath().toString());
		checkin(sandbox, "proj");
		assertNull(support.remote("proj/a.txt"));
		// a.txt is gone from the repository, and b.txt is the same item as before rather than a
		// new one.
		assertTrue(item.sameItemId(support.remote("proj/b.txt")));
		assertEquals(Map.of(), changes(sandbox));
	}

	/** New files that a .jazzignore matches are no additions, so check-in leaves them out. */
	@Test
	public void ignoredNewFilesAreNoChangesAndStayOutOfCheckin() throws Exception {
		File root = support.newFolder();
		write(new File(root, "proj/.jazzignore"), "core.ignore.recursive = *.log\n");
		ISandbox sandbox = sandbox(root);
		support.share(sandbox, "proj");
		write(new File(root, "proj/src/debug.log"), "log\n");
		write(new File(root, "proj/src/c.txt"), "three\n");
		// The new folder proj/src counts as an addition itself. debug.log is absent because the
		// recursive *.log rule matches it below proj.
		assertEquals(Map.of("proj/src", ILocalChange.ADDITION, "proj/src/c.txt", ILocalChange.ADDITION), changes(sandbox));
		checkin(sandbox, "proj");
		assertNotNull(support.remote("proj/src/c.txt"));
		assertNull(support.remote("proj/src/debug.log"));
	}
}
