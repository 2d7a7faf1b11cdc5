package com.ibm.team.filesystem.client.internal.core;

import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.SandboxTestSupport;

public class SharingMetadata2Test {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/** A session that stopped while the inverse descriptors were being written leaves the area corrupt. */
	@Test
	public void busyInverseDescriptorsMarkTheAreaCorrupt() throws Exception {
		NullProgressMonitor monitor = new NullProgressMonitor();
		File root = support.newFolder();
		write(new File(root, "proj/a.txt"), "alpha\n");
		ISandbox sandbox = sandbox(root);
		support.share(sandbox, "proj");
		ISharingManager manager = FileSystemCore.getSharingManager();
		// the local conflict update the share started holds the metadata's lock: it ends before the sandbox goes
		manager.getLocalConflictManager().waitForLocalConflictJobs(monitor);
		// The sandbox is deregistered first so the flag is deleted while no session has it open;
		// registering again reads the metadata afresh.
		manager.deregister(sandbox, monitor);
		// Without this flag the inverse descriptors look half written; the assert also proves the
		// share created the flag.
		assertTrue(new File(root, ".jazz5/.flags/.inverseDescriptors.isComplete").delete());
		manager.register(sandbox, true, monitor);
		assertTrue(sandbox.isCorrupted(monitor));
	}
}
