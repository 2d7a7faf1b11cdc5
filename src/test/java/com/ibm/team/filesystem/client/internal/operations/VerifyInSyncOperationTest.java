/*
 * Checks, through IVerifyInSyncOperation, a sandbox against its workspace after another sandbox of
 * the same workspace has checked in. It also reuses the load rules that ISandboxExaminerOperation
 * finds in a sandbox to load a copy. The @Before method shares proj from theirs and loads the
 * workspace into mine, so both start with "one\n". The tests then change or examine one sandbox
 * and read files from disk.
 */
package com.ibm.team.filesystem.client.internal.operations;

import static com.ibm.team.filesystem.client.SandboxTestSupport.checkin;
import static com.ibm.team.filesystem.client.SandboxTestSupport.read;
import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Collection;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.load.loadRules.SandboxExaminerDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.ILoadRule2;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.ISandboxExaminerOperation;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;

/** Two sandboxes of the test's workspace, one shared and one loaded. */
public class VerifyInSyncOperationTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/**
	 * theirs is the sandbox that shares and checks in; mine is loaded from the workspace and is
	 * the sandbox that gets verified.
	 */
	private File theirs, mine;

	@Before
	public void loadTwoSandboxes() throws Exception {
		theirs = support.newFolder();
		write(new File(theirs, "proj/a.txt"), "one\n");
		support.share(sandbox(theirs), "proj");
		mine = support.newFolder();
		// The load runs after the share, so the workspace already holds proj/a.txt to bring into
		// mine.
		support.load(support.workspace, mine);
	}

	/**
	 * Verifies only support.component in the test's workspace; the handler decides what happens
	 * when a share is out of sync.
	 */
	private void verify(OutOfSyncDilemmaHandler handler) throws Exception {
		IVerifyInSyncOperation op = IOperationFactory.instance.getVerifyInSyncOperation(handler);
		op.addToVerify(support.workspace, support.component);
		op.run(new NullProgressMonitor());
	}

	/**
	 * A check-in from one sandbox leaves the other out of sync: by default that is reported and
	 * the sandbox left as it is; told to load (as VerifyOutOfSyncUtil's handler does), it catches up.
	 */
	@Test
	public void outOfSyncSandboxIsReportedOrReloaded() throws Exception {
		write(new File(theirs, "proj/a.txt"), "two\n");
		// The check-in moves the workspace past mine, whose copy still reads "one\n".
		checkin(theirs, "proj/a.txt");
		try {
			// With the default handler, run throws FileSystemException; the catch then confirms
			// that mine was left unchanged.
			verify(OutOfSyncDilemmaHandler.getDefault());
			fail();
		} catch (FileSystemException e) {
			assertEquals("one\n", read(new File(mine, "proj/a.txt")));
		}
		verify(new OutOfSyncDilemmaHandler() {
			@Override
			public int outOfSync(Collection<IShareOutOfSync> sharesOutOfSync) {
				// Exactly one share is out of sync: proj as loaded in mine.
				assertEquals(1, sharesOutOfSync.size());
				// Answering LOAD makes the operation reload mine, and collision answers CONTINUE
				// so that the reload goes on.
				return LOAD;
			}

			@Override
			public int collision(Collection<ICollision> collisions, Collection<IRemovedShare> removedShares, Collection<IShareOutOfSync> sharesOutOfSync) {
				return CONTINUE;
			}
		});
		assertEquals("two\n", read(new File(mine, "proj/a.txt")));
		// After the reload, the default handler no longer throws, which shows mine is back in
		// sync.
		verify(OutOfSyncDilemmaHandler.getDefault());
	}

	/** The load rules the examiner finds in a sandbox load the same files into another. */
	@Test
	public void examinedLoadRulesLoadTheSandboxAgain() throws Exception {
		ISandboxExaminerOperation op = IOperationFactory.instance.getSandboxExaminerOperation(SandboxExaminerDilemmaHandler.getDefault());
		// inspect comes before run; the examiner reads the load rules out of mine, the sandbox
		// loaded by @Before.
		op.inspect(sandbox(mine), IRepositoryResolver.EXISTING_SHARED, new NullProgressMonitor());
		op.run(new NullProgressMonitor());
		Collection<ILoadRule2> rules = op.getLoadRules().get(sandbox(mine));
		// One rule, matching the one load done in @Before.
		assertEquals(1, rules.size());

		File copy = support.newFolder();
		// The rule builds a load operation for a new, empty sandbox; running it must reproduce
		// proj/a.txt there.
		rules.iterator().next().getLoadOp(sandbox(copy), LoadDilemmaHandler.getDefault(), new NullProgressMonitor()).run(new NullProgressMonitor());
		assertEquals("one\n", read(new File(copy, "proj/a.txt")));
	}
}
