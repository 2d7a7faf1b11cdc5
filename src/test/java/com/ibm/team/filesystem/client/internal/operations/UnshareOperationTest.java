/*
 * Shares two folders from one sandbox, unshares one of them through IUnshareOperation, and checks
 * that only the sandbox's own record of shares changes. The file stays on disk, and its repository
 * content is unchanged.
 */
package com.ibm.team.filesystem.client.internal.operations;

import static com.ibm.team.filesystem.client.SandboxTestSupport.read;
import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.operations.IUnshareOperation;
import com.ibm.team.filesystem.client.operations.UnshareDilemmaHandler;

public class UnshareOperationTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/** Of two shares, the one unshared leaves the sandbox's shares; its files stay on disk and in the repository. */
	@Test
	public void unshareDropsTheShareFromTheSandboxOnly() throws Exception {
		File root = support.newFolder();
		write(new File(root, "proj/a.txt"), "alpha\n");
		write(new File(root, "other/b.txt"), "beta\n");
		ISandbox sandbox = sandbox(root);
		support.share(sandbox, "proj", "other");
		// The share is reached through the folder's shareable; getShare on proj gives the share
		// that the unshare request needs.
		IShare proj = sandbox.findShareable(new RelativeLocation("proj"), ResourceType.FOLDER).getShare(null);

		IUnshareOperation op = IOperationFactory.instance.getUnshareOperation(UnshareDilemmaHandler.getDefault(), IRepositoryResolver.EXISTING_SHARED);
		// Only proj is requested; other is the control that must keep its share.
		op.requestUnshareShares(List.of(proj));
		op.run(new NullProgressMonitor());
		// The shares are mapped to path strings, so the assertion requires exactly one share left,
		// and it must be "other".
		assertEquals(List.of("other"), Arrays.stream(sandbox.allShares(null)).map(s -> s.getPath().toString()).collect(Collectors.toList()));
		// After the unshare, a file that was under proj belongs to no share, so getShare gives
		// null.
		assertNull(sandbox.findShareable(new RelativeLocation("proj/a.txt"), ResourceType.FILE).getShare(null));
		assertEquals("alpha\n", read(new File(root, "proj/a.txt")));
		// The repository still serves proj/a.txt: unsharing does not delete anything remotely.
		assertEquals("alpha\n", support.content(support.remote("proj/a.txt")));
	}
}
