/*
 * Tests undoing pending local changes. Each case shares proj, changes files on disk, reads the
 * pending changes through the pending helper (a refresh, then the list), and passes them to
 * undoChanges with the EXISTING_SHARED resolver. Afterwards the case checks the disk, the pending
 * list and the repository. The second case first combines a rename into a move and undoes that
 * single change.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import static com.ibm.team.filesystem.client.SandboxTestSupport.read;
import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocalChangeManager.RefreshType;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;

/** Undo of pending local changes, as UndoChangesUtil runs it. */
public class UndoChangesTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/** Refreshes the sandbox as the program does and @return its pending changes */
	private ILocalChange[] pending(ISandbox sandbox) throws Exception {
		// The refresh runs before listing so that the changes made on disk just before are seen.
		ILocalChangeManager lcm = FileSystemCore.getSharingManager().getLocalChangeManager();
		lcm.refreshChanges(new ISandbox[] { sandbox }, RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, new NullProgressMonitor());
		return lcm.getPendingChanges(support.workspace.getContextHandle(), support.component, sandbox);
	}

	/**
	 * get() throws when no change has the path, which fails the case at this point.
	 */
	private static ILocalChange change(ILocalChange[] changes, String path) {
		return Arrays.stream(changes).filter(c -> c.getPath().toString().equals(path)).findFirst().get();
	}

	@Test
	public void undoPutsBackEditedAndDeletedFilesAndDropsAddedOnes() throws Exception {
		File root = support.newFolder();
		File a = write(new File(root, "proj/a.txt"), "one\n");
		File b = write(new File(root, "proj/b.txt"), "two\n");
		ISandbox sandbox = sandbox(root);
		support.share(sandbox, "proj");
		write(a, "changed\n");
		assertTrue(b.delete());
		File c = write(new File(root, "proj/c.txt"), "three\n");
		ILocalChange[] changes = pending(sandbox);
		// Three changes: a.txt edited, b.txt deleted and c.txt added.
		assertEquals(3, changes.length);

		// All three changes go to undoChanges in one call.
		FileSystemCore.getSharingManager().getLocalChangeManager().undoChanges(changes, IRepositoryResolver.EXISTING_SHARED, false, null, new NullProgressMonitor());
		assertEquals("one\n", read(a));
		assertEquals("two\n", read(b));
		// The edited and deleted files get back their shared content, and the added file is
		// removed from disk.
		assertFalse(c.exists());
		assertEquals(0, pending(sandbox).length);
		// The repository is untouched: a.txt keeps its shared content and c.txt never reached it.
		assertEquals("one\n", support.content(support.remote("proj/a.txt")));
		assertNull(support.remote("proj/c.txt"));
	}

	/** A rename on disk combined into a move is undone as one: the file goes back under its old name. */
	@Test
	public void undoOfAMoveRenamesTheFileBack() throws Exception {
		File root = support.newFolder();
		File a = write(new File(root, "proj/a.txt"), "one\n");
		ISandbox sandbox = sandbox(root);
		support.share(sandbox, "proj");
		File b = new File(root, "proj/b.txt");
		assertTrue(a.renameTo(b));
		ILocalChange[] changes = pending(sandbox);
		ILocalChangeManager lcm = FileSystemCore.getSharingManager().getLocalChangeManager();
		// The deletion and addition are joined into one move. The list is then read again and must
		// hold just that one change.
		lcm.combineDeleteAdd(IRepositoryResolver.EXISTING_SHARED, change(changes, "proj/a.txt"), change(changes, "proj/b.txt"), new NullProgressMonitor());
		changes = pending(sandbox);
		assertEquals(1, changes.length);
		assertTrue(changes[0].isType(ILocalChange.MOVE_TO));

		// Undoing the single move renames b.txt back to a.txt instead of restoring one file and
		// deleting the other.
		lcm.undoChanges(changes, IRepositoryResolver.EXISTING_SHARED, false, null, new NullProgressMonitor());
		assertEquals("one\n", read(a));
		assertFalse(b.exists());
		assertEquals(0, pending(sandbox).length);
	}
}
