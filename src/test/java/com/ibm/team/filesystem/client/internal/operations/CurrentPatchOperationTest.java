/*
 * Drives the current-patch operations the way the REST layer does, porting one change from the
 * test's workspace into a second workspace loaded in a sandbox of its own. `edit` checks in a new
 * a.txt in the source sandbox and hands back its change, and `applyAsPatch` applies that change's
 * before and after states to `target` as its current patch. Each test then checks the patch, the
 * target sandbox and the target's workspace content after the patch is completed, aborted,
 * resolved or undone. Both create and complete follow the same order: configure the operation,
 * then `run`.
 */
package com.ibm.team.filesystem.client.internal.operations;

import static com.ibm.team.filesystem.client.SandboxTestSupport.checkin;
import static com.ibm.team.filesystem.client.SandboxTestSupport.read;
import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.rest.util.PortsDTOUtil;
import com.ibm.team.filesystem.client.operations.AbortCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CompleteCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CreateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IAbortCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.ICompleteCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.ICreateCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.IUpdateCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.UpdateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspace;
import com.ibm.team.filesystem.common.internal.rest.client.patch.UpdateCurrentPatchResultDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * Porting a change into a workspace as a current patch, driven as the REST layer drives it: the
 * user applies a change set of another workspace, resolves what conflicts, then completes or aborts.
 */
public class CurrentPatchOperationTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();
	/** The workspace (loaded in {@link #loaded}) the change is ported into. */
	private IWorkspaceConnection target;
	/**
	 * `root` is the sandbox of the source workspace; `loaded` is the sandbox of `target`.
	 */
	private File root, loaded;

	/** Shares proj/a.txt ("one") and loads it, from a second workspace, into a sandbox of its own. */
	@Before
	public void shareAndLoad() throws Exception {
		root = support.newFolder();
		write(new File(root, "proj/a.txt"), "one\n");
		// Closing the share's change sets fixes "one" as the committed state that `target` starts
		// from and that an abort returns to.
		support.workspace.closeChangeSets(new ArrayList<>(support.share(sandbox(root), "proj").getCommittedChangeSets()), null);
		target = support.newFlowingWorkspace();
		loaded = support.newFolder();
		support.load(target, loaded);
	}

	/** @return the change of the edit to the text, checked in from the shared sandbox */
	private IChange edit(String text) throws Exception {
		write(new File(root, "proj/a.txt"), text);
		checkin(root, "proj/a.txt");
		// The component's current change set is fetched complete; taking its first change relies
		// on the checkin having touched only a.txt.
		IChangeSet changeSet = (IChangeSet) support.repo.itemManager().fetchCompleteItem(support.workspace.getCurrentChangeSet(support.component), 0, null);
		return changeSet.changes().get(0);
	}

	/** Applies the change to the target workspace as its current patch; @return that patch */
	private ICurrentPatch applyAsPatch(IChange change) throws Exception {
		ICreateCurrentPatchOperation op = IOperationFactory.instance.getCreateCurrentPatchOperation(new CreateCurrentPatchDilemmaHandler());
		op.setContext(target, support.component);
		// Only this item's move from its before state to its after state is ported, not the whole
		// change set, so the patch carries one versionable change.
		op.applyStateChange(change.item(), change.beforeState().getStateId(), change.afterState().getStateId());
		op.run(null);
		// The patch is read back from the workspace, not taken from the operation.
		return target.getCurrentPatch(support.component);
	}

	private void complete(CompleteCurrentPatchDilemmaHandler handler) throws Exception {
		ICompleteCurrentPatchOperation op = IOperationFactory.instance.getCompleteCurrentPatchOperation(handler);
		op.completeCurrentPatch(target, support.component);
		op.run(null);
	}

	@Test
	public void changeAppliedAsPatchReachesTheSandboxAndCompletingEndsThePatch() throws Exception {
		ICurrentPatch patch = applyAsPatch(edit("two\n"));
		assertEquals("two\n", read(new File(loaded, "proj/a.txt")));
		// `target` has not changed a.txt, so its state matches the change's before state and the
		// change is resolved as applied.
		assertTrue(patch.getVersionableChanges().get(0).isResolved());
		complete(null);
		assertNull(target.getCurrentPatch(support.component));
		// Completing closes the patch's target change set, so it no longer counts as active.
		assertFalse(target.activeChangeSets(support.component).contains(patch.getTargetChangeSet()));
		// The workspace itself, not just the sandbox, now holds "two" for the patched file.
		assertEquals("two\n", support.content(target.configuration(support.component).fetchCompleteItem(patch.getVersionableChanges().get(0).getVersionable(), null)));
	}

	/** The target changed a.txt itself: the ported change does not start from its state. */
	@Test
	public void completingWithAConflictFailsUntilTheUserResolvesIt() throws Exception {
		File file = write(new File(loaded, "proj/a.txt"), "mine\n");
		// Checking in "mine" moves the target's a.txt off "one", so the ported change no longer
		// starts from the target's state.
		checkin(loaded, "proj/a.txt");
		IVersionableChange change = applyAsPatch(edit("two\n")).getVersionableChanges().get(0);
		assertFalse(change.isResolved());
		// An unresolved change is not written over the local file.
		assertEquals("mine\n", read(file));
		try {
			complete(null);
			fail();
		} catch (FileSystemException e) {
			// The refusal is identified by its message constant, so a different failure would not
			// pass.
			assertEquals(Messages.CompleteCurrentPortOperation_1, e.getMessage());
		}
		IUpdateCurrentPatchOperation op = IOperationFactory.instance.getUpdateCurrentPortOperation(UpdateCurrentPatchDilemmaHandler.getDefault_2());
		op.setContext(target, support.component);
		// Taking the proposed content resolves the change and writes "two" to the sandbox, after
		// which completion succeeds.
		op.resolveWithProposed(change.getVersionable(), Set.of(), false);
		op.run(null);
		assertEquals("two\n", read(file));
		complete(null);
		assertNull(target.getCurrentPatch(support.component));
	}

	@Test
	public void abortTakesThePatchedChangeOutOfTheWorkspaceAndTheSandbox() throws Exception {
		IVersionableHandle file = applyAsPatch(edit("two\n")).getVersionableChanges().get(0).getVersionable();
		IAbortCurrentPatchOperation op = IOperationFactory.instance.getAbortCurrentPatchOperation(AbortCurrentPatchDilemmaHandler.getTypedDefault());
		// Abort takes a list of components; only this one has a patch.
		op.abort(target, List.of(support.component));
		op.run(null);
		assertNull(target.getCurrentPatch(support.component));
		assertEquals("one\n", read(new File(loaded, "proj/a.txt")));
		// The abort restores both the sandbox file and the workspace's configuration to "one".
		assertEquals("one\n", support.content(target.configuration(support.component).fetchCompleteItem(file, null)));
	}

	/** The server would queue a second patch; the REST layer refuses it. */
	@Test
	public void creatingAPatchWhileOneIsCurrentIsRefused() throws Exception {
		applyAsPatch(edit("two\n"));
		ParmsCreateCurrentPatch parms = new ParmsCreateCurrentPatch();
		parms.workspace = new ParmsWorkspace(target);
		// The request names the workspace and the component by its UUID string, as a REST caller
		// supplies them.
		parms.componentItemId = support.component.getItemId().getUuidValue();
		try {
			// Called while the first patch is still current; the expected
			// `TeamRepositoryException` with `PortsDTOUtil_2` shows the REST layer refuses it.
			PortsDTOUtil.createCurrentPatch(parms, null, null);
			fail();
		} catch (TeamRepositoryException e) {
			assertEquals(Messages.PortsDTOUtil_2, e.getMessage());
		}
	}

	/** Undoing a change takes it out of the patch; the REST result still reports the patch. */
	@Test
	public void undoingAPatchedChangeThroughRestReportsThePatchWithoutIt() throws Exception {
		IVersionableChange change = applyAsPatch(edit("two\n")).getVersionableChanges().get(0);
		ParmsUpdateCurrentPatch parms = new ParmsUpdateCurrentPatch();
		parms.workspace = new ParmsWorkspace(target);
		parms.componentItemId = support.component.getItemId().getUuidValue();
		// Changes are named by the UUID strings of their versionable change ids.
		parms.changeIds = new String[] { change.getId().getUuidValue() };
		parms.action = "undo";
		UpdateCurrentPatchResultDTO result = PortsDTOUtil.updateCurrentPort(parms, null);
		assertTrue(target.getCurrentPatch(support.component).getVersionableChanges().isEmpty());
		// With its only change undone, the patch has nothing resolved to report, yet the result is
		// still returned.
		assertTrue(result.getResolvedVersionableIds().isEmpty());
		// Undoing also rewrites the sandbox file back to "one".
		assertEquals("one\n", read(new File(loaded, "proj/a.txt")));
	}
}
