/*
 * Tests that RefreshUtil.recomputeLocalChanges records local edits as pending changes for the
 * paths it is given. Each test makes a new folder, shares it through the SandboxTestSupport rule
 * and then edits files, so they differ from what was checked in. It then calls
 * recomputeLocalChanges with the sandbox root and paths relative to it. The result is read back
 * from the local change manager without a refresh, so only what the recompute recorded is counted.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRecomputeLocalChanges;

/** Recomputing the local changes of listed paths, as the REST service asks for it. */
public class RefreshUtilTest {
	/**
	 * The rule gives each test its repository, workspace, component and temporary folders; pending
	 * reads support.workspace and support.component from it.
	 */
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/** @return the paths of the pending changes the local change manager knows, without refreshing */
	private Set<String> pending(ISandbox sandbox) {
		Set<String> found = new TreeSet<>();
		// Pending changes are asked for the support workspace and component in this one sandbox
		// only, with no refresh of their own.
		for (ILocalChange change : FileSystemCore.getSharingManager().getLocalChangeManager().getPendingChanges(support.workspace.getContextHandle(), support.component, sandbox)) {
			found.add(change.getPath().toString());
		}
		return found;
	}

	@Test
	public void aPathThatIsNeitherLocalNorSharedDoesNotStopTheLaterPaths() throws Exception {
		File root = support.newFolder();
		File a = write(new File(root, "proj/a.txt"), "one\n");
		ISandbox sandbox = sandbox(root);
		support.share(sandbox, "proj");
		// Written after sharing, so a.txt no longer matches its checked-in content "one\n".
		write(a, "two\n");
		// "proj/gone.txt" is listed first and exists neither on disk nor in the component, so
		// a.txt is found only if the recompute goes on past it.
		RefreshUtil.recomputeLocalChanges(new ParmsRecomputeLocalChanges(root.getAbsolutePath(), "proj/gone.txt", "proj/a.txt"), new NullProgressMonitor());
		// Only a.txt is expected; the missing path adds no change.
		assertEquals(Set.of("proj/a.txt"), pending(sandbox));
	}

	@Test
	public void anUnsharedPathRecomputesEveryShareBelowIt() throws Exception {
		File root = support.newFolder();
		File a = write(new File(root, "p1/a.txt"), "one\n");
		File b = write(new File(root, "p2/b.txt"), "one\n");
		ISandbox sandbox = sandbox(root);
		// Two separate shares under one sandbox root.
		support.share(sandbox, "p1", "p2");
		write(a, "two\n");
		write(b, "two\n");
		// The empty path names the sandbox root, which is not itself shared; both shares below it
		// must be recomputed for both files to show up.
		RefreshUtil.recomputeLocalChanges(new ParmsRecomputeLocalChanges(root.getAbsolutePath(), ""), new NullProgressMonitor());
		assertEquals(Set.of("p1/a.txt", "p2/b.txt"), pending(sandbox));
	}
}
