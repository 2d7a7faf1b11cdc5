/*
 * Drives three file-system operations from IOperationFactory against one sandbox that shares proj
 * and dest: a folder move with a rename, a move of a file into another component, and a delete.
 * Each operation is set up by queuing requests and is then run once. Results are checked twice: in
 * the repository through the rule's remote and content lookups, and on disk through read. The
 * @Before method writes the same three files for every test, so each test starts from the same
 * shared state.
 */
package com.ibm.team.filesystem.client.internal.operations;

import static com.ibm.team.filesystem.client.SandboxTestSupport.read;
import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IDeleteFoldersOperation;
import com.ibm.team.filesystem.client.operations.IMoveFoldersOperation;
import com.ibm.team.filesystem.client.operations.IMoveVersionablesOperation;
import com.ibm.team.filesystem.client.operations.IShareOperation;
import com.ibm.team.filesystem.client.operations.MoveFoldersDilemmaHandler;
import com.ibm.team.filesystem.client.operations.MoveVersionablesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ShareDilemmaHandler;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class MoveDeleteOperationsTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/**
	 * Sandbox folder on disk; the relative paths used on disk here are the same paths passed to
	 * support.remote for the repository side.
	 */
	private File root;
	private ISandbox sandbox;

	/** Shares proj/a.txt ("alpha"), proj/src/b.txt ("beta") and dest/c.txt ("gamma") from one sandbox. */
	@Before
	public void shareProjects() throws Exception {
		// The files are written before the sandbox is opened and shared, so sharing brings them
		// into the repository; the tests later read "alpha\n" and "beta\n" back remotely without
		// any check-in.
		root = support.newFolder();
		write(new File(root, "proj/a.txt"), "alpha\n");
		write(new File(root, "proj/src/b.txt"), "beta\n");
		write(new File(root, "dest/c.txt"), "gamma\n");
		sandbox = sandbox(root);
		support.share(sandbox, "proj", "dest");
	}

	/** One operation moves proj/src into dest, then renames it lib; the sandbox follows. */
	@Test
	public void moveFoldersReparentsAndRenames() throws Exception {
		// The handle is taken before the move so that, afterwards, it can be compared by item id
		// with dest/lib, which shows the folder itself moved rather than a copy.
		IVersionableHandle src = support.remote("proj/src");
		// An anonymous subclass with an empty body keeps every answer of the handler at its
		// default.
		IMoveFoldersOperation op = IOperationFactory.instance.getMoveFoldersOperation(new MoveFoldersDilemmaHandler() { /* the default */ });
		// Both requests are queued on one operation before it runs, and the rename names the same
		// src handle, so the folder ends up as dest/lib rather than proj/lib.
		op.addMoveWithinComponentRequest(support.workspace, support.component, new IVersionableHandle[] { src }, new IFolderHandle[] { (IFolderHandle) support.remote("dest") }, "move");
		op.addRenameRequest(support.workspace, support.component, new IVersionableHandle[] { src }, new String[] { "lib" }, "rename");
		op.run(new NullProgressMonitor());
		// The repository is checked first: the old path is gone and the file under the folder
		// moved with it. The disk is checked after.
		assertNull(support.remote("proj/src"));
		assertTrue(src.sameItemId(support.remote("dest/lib")));
		assertEquals("beta\n", support.content(support.remote("dest/lib/b.txt")));
		assertFalse(new File(root, "proj/src").exists());
		assertEquals("beta\n", read(new File(root, "dest/lib/b.txt")));
	}

	/** proj/a.txt moves, same item, into a folder of a second component loaded in the same sandbox. */
	@Test
	public void moveVersionablesIntoAnotherComponent() throws Exception {
		// A second component is created and added to the workspace, so the move has a target
		// outside support.component.
		IComponentHandle other = SCMPlatform.getWorkspaceManager(support.repo).createComponent("other", support.repo.loggedInContributor(), null);
		support.workspace.applyComponentOperations(List.of(support.workspace.componentOpFactory().addComponent(other, false)), null);
		IConfiguration otherConfiguration = support.workspace.configuration(other);
		// The lib folder needs a file on disk before it can be shared as a folder of its own.
		write(new File(root, "lib/d.txt"), "delta\n");
		IShareOperation share = IOperationFactory.instance.getShareOperation(ShareDilemmaHandler.getDefault());
		// Puts the sandbox folder lib under the root folder of the other component, so both
		// components are loaded in the same sandbox root.
		share.share(support.workspace, null, other, otherConfiguration.rootFolderHandle(null), new String[0], sandbox, List.of(new RelativeLocation("lib")), false, null);
		share.run(new NullProgressMonitor());
		// The target folder is resolved by path segments from the other component's root, through
		// that component's configuration.
		IFolderHandle lib = (IFolderHandle) otherConfiguration.resolvePath(otherConfiguration.rootFolderHandle(null), new String[] { "lib" }, null);

		IVersionableHandle a = support.remote("proj/a.txt");
		IMoveVersionablesOperation op = IOperationFactory.instance.getMoveVersionablesOperation(MoveVersionablesDilemmaHandler.getDefault());
		// The request names the source component, the item, the target component and the target
		// folder, paired with the item by array position.
		op.addMoveVersionablesAcrossComponentRequest(support.workspace, support.component, new IVersionableHandle[] { a }, other, new IFolderHandle[] { lib }, "out", "in");
		op.run(new NullProgressMonitor());
		assertNull(support.remote("proj/a.txt"));
		IVersionableHandle moved = otherConfiguration.resolvePath(lib, new String[] { "a.txt" }, null);
		// sameItemId shows that the item keeps its identity across components.
		assertTrue(a.sameItemId(moved));
		assertEquals("alpha\n", support.content(moved));
		assertFalse(new File(root, "proj/a.txt").exists());
		// Because both shares live under root, the file moves on disk from proj to lib.
		assertEquals("alpha\n", read(new File(root, "lib/a.txt")));
	}

	/** A folder goes with its subtree, a file on its own; with content deletion both leave the disk too. */
	@Test
	public void deleteFoldersAndFilesDeletingContent() throws Exception {
		IDeleteFoldersOperation op = IOperationFactory.instance.getDeleteFoldersOperation(CommitDilemmaHandler.getDefault_2());
		// Shareables are looked up by path and by type; the folder request takes its whole
		// subtree, b.txt included, and the file request takes only c.txt.
		op.addDeleteRequest(new IShareable[] { sandbox.findShareable(new RelativeLocation("proj/src"), ResourceType.FOLDER),
				sandbox.findShareable(new RelativeLocation("dest/c.txt"), ResourceType.FILE) }, IRepositoryResolver.EXISTING_SHARED, null);
		// Set after the request is queued and before run; the disk checks at the end of the test
		// depend on it.
		op.setDeleteContent(true);
		op.run(new NullProgressMonitor());
		assertNull(support.remote("proj/src"));
		assertNull(support.remote("dest/c.txt"));
		// a.txt sits beside the deleted folder. It is checked both remotely and on disk to show
		// that the delete stayed within its two targets.
		assertEquals("alpha\n", support.content(support.remote("proj/a.txt")));
		assertFalse(new File(root, "proj/src").exists());
		assertFalse(new File(root, "dest/c.txt").exists());
		assertEquals("alpha\n", read(new File(root, "proj/a.txt")));
	}
}
