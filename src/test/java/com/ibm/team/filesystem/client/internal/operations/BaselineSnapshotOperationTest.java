/*
 * Tests creating baselines and snapshots of the test workspace. Before each case, shareAFile
 * shares proj/a.txt holding "one" and closes the change sets the share committed. Each case then
 * makes a baseline through the baseline helper, or makes a snapshot. It checks in a later edit and
 * reads the file under the baseline's configuration, to show that the baseline keeps the earlier
 * state. The dilemma handler passed to the baseline decides whether a change not checked in is
 * checked in or refused.
 */
package com.ibm.team.filesystem.client.internal.operations;

import static com.ibm.team.filesystem.client.SandboxTestSupport.checkin;
import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.CreateBaselineDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CreateSnapshotDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICreateBaselineOperation;
import com.ibm.team.filesystem.client.operations.ICreateSnapshotOperation;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IVersionableHandle;

/** Baselines and snapshots of the test's workspace, with a file shared from a sandbox. */
public class BaselineSnapshotOperationTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	private File root;

	@Before
	public void shareAFile() throws Exception {
		root = support.newFolder();
		write(new File(root, "proj/a.txt"), "one\n");
		// The share's committed change sets are closed before any case runs.
		support.workspace.closeChangeSets(new ArrayList<>(support.share(sandbox(root), "proj").getCommittedChangeSets()), null);
	}

	/** @return the content of the file at the path in the configuration */
	private String content(IConfiguration configuration, String path) throws Exception {
		// The path is split into segments, so proj/a.txt becomes [proj, a.txt], and resolved from
		// the configuration's root folder. This works for the configuration of a baseline as well
		// as for the workspace.
		IVersionableHandle file = configuration.resolvePath(configuration.rootFolderHandle(null), path.split("/"), null);
		return support.content(file);
	}

	private ICreateBaselineOperation baseline(CreateBaselineDilemmaHandler handler) throws Exception {
		ICreateBaselineOperation op = IOperationFactory.instance.getCreateBaselineOperation(handler);
		// With the refresh set, an edit written just before the call is found as a pending change
		// and handed to the dilemma handler.
		op.setRefreshBeforeRun(true);
		op.createBaselineRequest(support.workspace, support.component, "b1", "first");
		op.run(new NullProgressMonitor());
		return op;
	}

	/** Asked, the user lets the baseline check in the pending change; the baseline keeps that state. */
	@Test
	public void baselineChecksInPendingChangesAndKeepsItsState() throws Exception {
		write(new File(root, "proj/a.txt"), "two\n");
		ICreateBaselineOperation op = baseline(new CreateBaselineDilemmaHandler() {
			@Override
			public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> changes) {
				// Answering 0 lets the operation check the pending change in first, which the case
				// confirms by finding "two" in the repository.
				return 0;
			}
		});
		// One baseline, since the workspace holds one component.
		assertEquals(1, op.getBaselinesCreated().size());
		IBaselineConnection baseline = op.getBaselinesCreated().iterator().next();
		assertEquals("b1", baseline.getResolvedBaseline().getName());
		assertEquals("two\n", support.content(support.remote("proj/a.txt")));

		// The check-in after the baseline moves the workspace on to "three", while the baseline's
		// configuration still gives "two".
		write(new File(root, "proj/a.txt"), "three\n");
		checkin(root, "proj/a.txt");
		assertEquals("two\n", content(baseline.configuration(), "proj/a.txt"));
	}

	/** By default a baseline is not made over a change not checked in. */
	@Test
	public void baselineOverAnUncheckedInChangeFails() throws Exception {
		write(new File(root, "proj/a.txt"), "two\n");
		try {
			// The default handler refuses, so fail() is reached only if no FileSystemException is
			// thrown.
			baseline(CreateBaselineDilemmaHandler.getTypedDefault());
			fail();
		} catch (FileSystemException e) {
			assertEquals(Messages.ChangeHistoryChangeSetsOperation_0, e.getMessage());
			// The refused baseline left the repository at the shared "one", with the edit still
			// not checked in.
			assertEquals("one\n", support.content(support.remote("proj/a.txt")));
		}
	}

	@Test
	public void snapshotHoldsABaselineOfEachComponent() throws Exception {
		ICreateSnapshotOperation op = IOperationFactory.instance.getCreateSnapshotOperation(CreateSnapshotDilemmaHandler.getDefault());
		// The snapshot covers the whole workspace, named s1 with an empty comment.
		op.createSnapshotRequest(support.workspace, null, 0, "s1", "");
		op.run(new NullProgressMonitor());
		// The operation gives a handle; the complete item is fetched to read the snapshot's name
		// and baselines.
		IBaselineSet snapshot = (IBaselineSet) support.repo.itemManager().fetchCompleteItem(op.getSnapshotCreated(), 0, null);
		assertEquals("s1", snapshot.getName());
		assertEquals(1, snapshot.getBaselines().size());
		IWorkspaceManager manager = SCMPlatform.getWorkspaceManager(support.repo);
		IBaselineConnection baseline = manager.getBaselineConnection(snapshot.getBaselines().get(0), null);
		assertTrue(baseline.getComponent().sameItemId(support.component));

		// The later check-in does not change the snapshot's baseline, which still gives the
		// content "one" from before.
		write(new File(root, "proj/a.txt"), "two\n");
		checkin(root, "proj/a.txt");
		assertEquals("one\n", content(baseline.configuration(), "proj/a.txt"));
	}
}
