package com.ibm.team.filesystem.client.internal;

import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.SandboxTestSupport;

public class SharingManagerTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/**
	 * A sandbox registered is listed and keeps its metadata on disk; a file shared in it is found by its
	 * full path as the repository's item; deregistered it is neither listed nor found, but its metadata
	 * stays, so registering it again as existing brings the share back; erased, the metadata goes.
	 */
	@Test
	public void registerListFindAndDeregisterASandbox() throws Exception {
		ISharingManager manager = FileSystemCore.getSharingManager();
		File root = support.newFolder();
		ILocation location = new PathLocation(new Path(root.getAbsolutePath()));
		ILocation file = location.append("proj/a.txt"); //$NON-NLS-1$
		ISandbox sandbox = manager.getSandbox(location, false);

		// False: new metadata is made rather than existing metadata reused.
		manager.register(sandbox, false, null);
		assertTrue(new File(root, ".jazz5").isDirectory());
		assertTrue(manager.getRegisteredSandboxes().contains(sandbox));
		write(new File(root, "proj/a.txt"), "alpha\n");
		support.share(sandbox, "proj");
		IShareable found = manager.findShareable(file, ResourceType.FILE);
		assertEquals(sandbox, found.getSandbox());
		// The path is relative to the sandbox root, not absolute.
		assertEquals(found, sandbox.findShareableByPath(new Path("proj/a.txt"), ResourceType.FILE));
		// Compares item ids, not states.
		assertTrue(support.remote("proj/a.txt").sameItemId(found.getVersionable(null)));

		// the local conflict update the share started holds the metadata's lock: it ends before the sandbox goes
		manager.getLocalConflictManager().waitForLocalConflictJobs(null);
		manager.deregister(sandbox, null);
		assertFalse(manager.getRegisteredSandboxes().contains(sandbox));
		// True gives null for a root that is not registered.
		assertNull(manager.getSandbox(location, true));
		assertNull(manager.findShareable(file, ResourceType.FILE));
		// True reuses the metadata left on disk, so no new share is needed.
		manager.register(sandbox, true, null);
		assertTrue(support.remote("proj/a.txt").sameItemId(manager.findShareable(file, ResourceType.FILE).getVersionable(null)));

		manager.eraseSandboxMetadata(sandbox, null);
		assertFalse(manager.getRegisteredSandboxes().contains(sandbox));
		assertFalse(new File(root, ".jazz5").exists());
		// Erasing removes only the metadata folder; the user's files stay.
		assertEquals("alpha\n", SandboxTestSupport.read(new File(root, "proj/a.txt")));
	}
}
