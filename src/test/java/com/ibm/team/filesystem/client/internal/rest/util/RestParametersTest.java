/*
 * Checks that validate on REST parameters both accepts and refuses requests. A good share request
 * has its item path rewritten in place, from "proj" to "/proj". Each bad request throws
 * IllegalArgumentException, and the message must start with an expected text. assertRefused calls
 * validate with the request name "req", which the expected messages quote back along with the path
 * of the bad field. share builds a valid ParmsShare, and each case spoils one field of it.
 * Symbolic links serve two cases: one leaves the sandbox and is refused, the other reaches the
 * sandbox from above and is accepted.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInOptions;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInShareablesRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsShare;
import com.ibm.team.filesystem.client.rest.parameters.ParmsShareRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspace;

/** The REST parameters refuse bad requests in validate, before any job runs, naming what is wrong. */
public class RestParametersTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/**
	 * Only the start of the message is matched; the actual message is the assertion text, so a
	 * mismatch shows what validate said.
	 */
	private static void assertRefused(String messageStart, IValidatingParameterWrapper parms) {
		try {
			parms.validate("req");
			// Reached only when validate accepted the request.
			fail("accepted");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(messageStart));
		}
	}

	/** @return a share of the items of the sandbox into a new component, valid as it stands */
	private ParmsShare share(File sandbox, String... items) {
		ParmsShareRequest request = new ParmsShareRequest();
		request.workspace = new ParmsWorkspace(support.workspace);
		// Only the component name is set, so setting componentItemId later makes the "Only one of"
		// case.
		request.componentName = "c";
		request.sandboxPath = sandbox.getAbsolutePath();
		request.itemsToShare = items;
		ParmsShare parms = new ParmsShare();
		parms.shareRequests = new ParmsShareRequest[] { request };
		return parms;
	}

	@Test
	public void validateRefusesBadRequests() throws Exception {
		File sandbox = support.newFolder();
		write(new File(sandbox, "proj/a.txt"), "a\n");
		ParmsShare good = share(sandbox, "proj");
		good.validate("req");
		// validate has rewritten the item path of the good request in place.
		assertEquals("/proj", good.shareRequests[0].itemsToShare[0]);

		ParmsShare empty = share(sandbox);
		// An empty array of requests counts as missing the parameter.
		empty.shareRequests = new ParmsShareRequest[0];
		assertRefused("The parameter shareRequests is required by req.", empty);

		ParmsShare both = share(sandbox, "proj");
		both.shareRequests[0].componentItemId = support.component.getItemId().getUuidValue();
		assertRefused("Only one of componentItemId and componentName", both);

		ParmsShare noWorkspaceId = share(sandbox, "proj");
		// An empty id counts as missing; the message names the full nested field, including the
		// index.
		noWorkspaceId.shareRequests[0].workspace.workspaceItemId = "";
		assertRefused("The parameter shareRequests[0].workspace.workspaceItemId is required by req.", noWorkspaceId);

		// a path through a link in the sandbox to a folder outside it
		File outside = support.newFolder();
		write(new File(outside, "b.txt"), "b\n");
		Files.createSymbolicLink(new File(sandbox, "out").toPath(), outside.toPath());
		// By name "out/b.txt" lies inside the sandbox, but through the link it resolves to b.txt
		// in the outside folder.
		assertRefused("The path \"out/b.txt\" relative to the sandbox ", share(sandbox, "out/b.txt"));

		ParmsCheckInShareablesRequest paths = new ParmsCheckInShareablesRequest();
		paths.sandboxPath = sandbox.getAbsolutePath();
		paths.resourcesToCheckIn = new String[] { "proj/a.txt" };
		ParmsCheckInChanges nonAtomic = new ParmsCheckInChanges();
		nonAtomic.paths = new ParmsCheckInShareablesRequest[] { paths };
		nonAtomic.checkInOptions = new ParmsCheckInOptions();
		nonAtomic.checkInOptions.allowNonAtomicCommit = true;
		// Non-atomic commit is asked for while numberOfUploads is left unset, which validate
		// refuses.
		assertRefused("The parameter checkInOptions.numberOfUploads of req must be at least 1", nonAtomic);
	}

	/** A sandbox reached through a linked folder higher up is a valid sandbox path. */
	@Test
	public void validateAcceptsASandboxUnderALinkedFolder() throws Exception {
		File folder = support.newFolder();
		new File(folder, "real/ws").mkdirs();
		// The sandbox path below goes through this link, so its written form and its real location
		// differ.
		Files.createSymbolicLink(new File(folder, "link").toPath(), new File(folder, "real").toPath());
		File sandbox = new File(folder, "link/ws/sandbox");
		write(new File(sandbox, "proj/a.txt"), "a\n");
		ParmsShare parms = share(sandbox, "proj");
		parms.validate("req");
		assertEquals("/proj", parms.shareRequests[0].itemsToShare[0]);
	}
}
