/*
 * Tests that WorkspaceUtil.postWorkspace can create a workspace seeded from another. proj is
 * shared into the support workspace first, and a new workspace is then posted with that workspace
 * as its seed. The test checks the returned details, then reopens the new workspace by its item
 * id. It compares its components and resolves proj/a.txt in it.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspace;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceDetailsDTO;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IWorkspaceConnection;

/** Making workspaces as the REST layer does. */
public class WorkspaceUtilTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/** A workspace seeded from another has the seed's components, with their content. */
	@Test
	public void postSeededWorkspace() throws Exception {
		File root = support.newFolder();
		write(new File(root, "proj/a.txt"), "one\n"); //$NON-NLS-1$
		// Shared first, so the seed has a component with content to copy.
		support.share(sandbox(root), "proj"); //$NON-NLS-1$

		ParmsPostWorkspace parms = new ParmsPostWorkspace();
		parms.repositoryUrl = SandboxTestSupport.REPOSITORY_URI;
		parms.name = "seeded"; //$NON-NLS-1$
		// Asks for a workspace rather than a stream.
		parms.isStream = false;
		parms.seed = new ParmsWorkspace(support.workspace);
		parms.validate("postWorkspace"); //$NON-NLS-1$
		WorkspaceDetailsDTO created = WorkspaceUtil.postWorkspace(parms, null);

		assertEquals("seeded", created.getName()); //$NON-NLS-1$
		assertEquals(1, created.getComponents().size());
		// Reconnects through the repository URI and the item id that postWorkspace returned.
		IWorkspaceConnection connection = new ParmsWorkspace(SandboxTestSupport.REPOSITORY_URI, created.getItemId()).getWorkspaceConnection(null);
		assertEquals(support.workspace.getComponents(), connection.getComponents());
		IConfiguration configuration = connection.configuration(support.component);
		// Resolving proj/a.txt from the component root shows the content came with the component,
		// not only its name.
		assertNotNull(configuration.resolvePath(configuration.rootFolderHandle(null), new String[] { "proj", "a.txt" }, null)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
