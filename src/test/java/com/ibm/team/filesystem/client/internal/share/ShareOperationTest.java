/*
 * Exercises share operations against the test repository. A first share commits its files with
 * their content. Sharing the same folder again commits nothing and keeps the same item. A file
 * can't be shared where the component holds a folder of that name. One share operation holding two
 * reshareAs requests restores both shares. support.share runs a share of the named roots and
 * returns the operation, so its committed change sets can be checked. support.remote gives the
 * remote item at a path.
 */
package com.ibm.team.filesystem.client.internal.share;

import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.operations.IShareOperation;
import com.ibm.team.filesystem.client.operations.IUnshareOperation;
import com.ibm.team.filesystem.client.operations.ShareDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UnshareDilemmaHandler;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class ShareOperationTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	@Test
	public void shareCommitsTheFolderFilesWithTheirContent() throws Exception {
		File root = support.newFolder();
		write(new File(root, "proj/a.txt"), "alpha\n");
		write(new File(root, "proj/src/b.txt"), "beta\n");
		IShareOperation op = support.share(sandbox(root), "proj");
		// At least one change set must have been committed for the first share of proj.
		assertFalse(op.getCommittedChangeSets().isEmpty());
		assertEquals("alpha\n", support.content(support.remote("proj/a.txt")));
		assertEquals("beta\n", support.content(support.remote("proj/src/b.txt")));
	}

	/** A root whose name the component already has is reshared onto that item, not shared anew. */
	@Test
	public void sharingASharedFolderAgainCommitsNothing() throws Exception {
		File root = support.newFolder();
		write(new File(root, "proj/a.txt"), "alpha\n");
		support.share(sandbox(root), "proj");
		// The handle is kept to check that the second share reuses this item.
		IVersionableHandle proj = support.remote("proj");
		// The second share of the same folder commits no change set.
		assertTrue(support.share(sandbox(root), "proj").getCommittedChangeSets().isEmpty());
		assertTrue(proj.sameItemId(support.remote("proj")));
	}

	@Test
	public void sharingAFileWhereTheComponentHasAFolderOfItsNameFails() throws Exception {
		File root = support.newFolder();
		write(new File(root, "proj/a.txt"), "alpha\n");
		support.share(sandbox(root), "proj");
		File other = support.newFolder();
		// A second sandbox where proj is a file, while the component already holds proj as a
		// folder.
		write(new File(other, "proj"), "a file\n");
		try {
			support.share(sandbox(other), "proj");
			fail();
		} catch (FileSystemException e) {
			// The failed share leaves the component's proj a folder.
			assertTrue(support.remote("proj") instanceof IFolderHandle);
		}
	}

	/** Every known reshare of one operation is done, not just the first. */
	@Test
	public void reshareAsResharesEveryRequestedRoot() throws Exception {
		File root = support.newFolder();
		write(new File(root, "a/x.txt"), "x\n");
		write(new File(root, "b/y.txt"), "y\n");
		ISandbox sandbox = sandbox(root);
		support.share(sandbox, "a", "b");
		// All shares of the sandbox are unshared first, so the reshares below start from none.
		IUnshareOperation unshare = IOperationFactory.instance.getUnshareOperation(UnshareDilemmaHandler.getDefault(), IRepositoryResolver.EXISTING_SHARED);
		unshare.requestUnshareShares(List.of(sandbox.allShares(null)));
		unshare.run(new NullProgressMonitor());
		IShareOperation op = IOperationFactory.instance.getShareOperation(ShareDilemmaHandler.getDefault());
		// Both reshares are queued on one operation before it runs once.
		op.reshareAs(support.workspace, support.component, null, support.remote("a"), sandbox, new RelativeLocation("a"), null);
		op.reshareAs(support.workspace, support.component, null, support.remote("b"), sandbox, new RelativeLocation("b"), null);
		op.run(new NullProgressMonitor());
		// Two shares show that the second request was done as well as the first.
		assertEquals(2, sandbox.allShares(null).length);
	}
}
