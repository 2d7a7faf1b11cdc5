/*
 * Runs one end-to-end flow through the REST helpers. A folder is shared into a new workspace from
 * support.newFlowingWorkspace, an edit is checked in, and the result is delivered to the support
 * workspace, using ShareUtil, CommitUtil and DeliverUtil in turn. Each parameter object is
 * validated first, as the REST services do, before its helper runs. The share and check-in must
 * each commit one change set, because the deliver needs both in the source workspace. The sync
 * view passed to deliver is a proxy. At the end the local file, the target's remote content and an
 * empty outgoing compare show that the delivery landed.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import static com.ibm.team.filesystem.client.SandboxTestSupport.read;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInShareablesRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeliver;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeliverWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPreOperationRefresh;
import com.ibm.team.filesystem.client.rest.parameters.ParmsShare;
import com.ibm.team.filesystem.client.rest.parameters.ParmsShareRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspace;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.CheckInResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.DeliverResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.share.ShareResultDTO;
import com.ibm.team.scm.client.IWorkspaceConnection;

/** Share, check in and deliver through the REST helpers, as the REST services call them after validate. */
public class RestUtilFlowTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/** The sync view's compare of two workspaces, the only part of it that deliver uses. */
	private static final ISyncViewProxy SYNC_VIEW = (ISyncViewProxy) Proxy.newProxyInstance(ISyncViewProxy.class.getClassLoader(), new Class<?>[] { ISyncViewProxy.class }, (proxy, method, args) -> {
		// Any other method called on the proxy fails here, so an unexpected use of the sync view
		// shows up at once.
		assertEquals("getCompareReport", method.getName());
		// Compares the first connection argument to the second, with the same further arguments
		// the final assertion uses.
		return ((IWorkspaceConnection) args[0]).compareTo((IWorkspaceConnection) args[1], 0, List.of(), null);
	});

	@Test
	public void shareCheckInAndDeliverThroughTheRestHelpers() throws Exception {
		// The source of the deliver; support.workspace is its target.
		IWorkspaceConnection mine = support.newFlowingWorkspace();
		File root = support.newFolder();
		write(new File(root, "proj/a.txt"), "one\n");

		ParmsShareRequest request = new ParmsShareRequest();
		request.workspace = new ParmsWorkspace(mine);
		// Shares into the existing component by item id rather than by name.
		request.componentItemId = support.component.getItemId().getUuidValue();
		// The parent folder is the component's root in this workspace's configuration, so proj
		// lands at the top of the component.
		request.parentFolderItemId = mine.configuration(support.component).rootFolderHandle(null).getItemId().getUuidValue();
		request.sandboxPath = root.getAbsolutePath();
		request.itemsToShare = new String[] { "proj" };
		ParmsShare share = new ParmsShare();
		share.shareRequests = new ParmsShareRequest[] { request };
		// Validate runs before the share, as the REST service would call it.
		share.validate("share");
		ShareResultDTO shared = ShareUtil.share(share, new NullProgressMonitor());
		assertEquals(1, shared.getChangeSetsCommitted().size());

		// Changed after the share, so the check-in has an edit to commit.
		write(new File(root, "proj/a.txt"), "two\n");
		ParmsCheckInShareablesRequest paths = new ParmsCheckInShareablesRequest();
		paths.sandboxPath = root.getAbsolutePath();
		paths.resourcesToCheckIn = new String[] { "proj/a.txt" };
		paths.newChangeSetComment = "edit";
		ParmsCheckInChanges checkin = new ParmsCheckInChanges();
		checkin.paths = new ParmsCheckInShareablesRequest[] { paths };
		checkin.preoperationRefresh = new ParmsPreOperationRefresh();
		// A complete refresh before the check-in picks up the new content of a.txt.
		checkin.preoperationRefresh.refreshMode = "complete";
		checkin.validate("checkin");
		CheckInResultDTO checkedIn = CommitUtil.checkInChanges(checkin, new NullProgressMonitor());
		assertEquals(1, checkedIn.getChangeSetsCommitted().size());

		ParmsDeliverWorkspace workspaces = new ParmsDeliverWorkspace();
		workspaces.sourceWorkspace = new ParmsWorkspace(mine);
		workspaces.targetWorkspace = new ParmsWorkspace(support.workspace);
		ParmsDeliver deliver = new ParmsDeliver();
		deliver.deliverWorkspaces = new ParmsDeliverWorkspace[] { workspaces };
		deliver.validate("deliver");
		DeliverResultDTO delivered = DeliverUtil.deliver(deliver, SYNC_VIEW, new NullProgressMonitor());

		assertFalse(delivered.isCancelled());
		// The deliver leaves the local file as it was edited.
		assertEquals("two\n", read(new File(root, "proj/a.txt")));
		assertEquals("two\n", support.content(support.remote("proj/a.txt")));
		// Nothing outgoing remains from mine to the target, so every change set went across.
		assertTrue(mine.compareTo(support.workspace, 0, List.of(), null).outgoingChangeSets().isEmpty());
	}
}
