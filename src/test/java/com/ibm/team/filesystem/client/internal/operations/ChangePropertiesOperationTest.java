/*
 * Tests changing file properties and extended properties of a shared file. Before each case,
 * shareAFile shares a.sh with LF endings and b.txt with mixed endings, and keeps a Shareable for
 * a.sh in a field. File properties are set on a change-properties operation and run; they take
 * effect on disk and are checked in afterwards. Extended properties go through their own operation
 * and are read back as custom attributes. Each case builds a new operation from IOperationFactory
 * with a default dilemma handler.
 */
package com.ibm.team.filesystem.client.internal.operations;

import static com.ibm.team.filesystem.client.SandboxTestSupport.checkin;
import static com.ibm.team.filesystem.client.SandboxTestSupport.read;
import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.operations.ChangeExtendedPropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ChangePropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IChangeExtendedPropertiesOperation;
import com.ibm.team.filesystem.client.operations.IChangePropertiesOperation;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.scm.client.IItemCustomAttributes;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IVersionableHandle;

/** File properties and extended properties of a shared file, changed as a user would and read back from the repository. */
public class ChangePropertiesOperationTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	private File root;
	/**
	 * The Shareable for proj/a.sh, used by the first and last cases.
	 */
	private IShareable file;

	@Before
	public void shareAFile() throws Exception {
		root = support.newFolder();
		write(new File(root, "proj/a.sh"), "one\ntwo\n");
		// The first line ends in CRLF and the second in LF, so the file has no single delimiter.
		// The refusal case uses this file.
		write(new File(root, "proj/b.txt"), "one\r\ntwo\n");
		support.share(sandbox(root), "proj");
		file = new Shareable(sandbox(root), new RelativeLocation("proj/a.sh"), ResourceType.FILE);
	}

	@Test
	public void changedFilePropertiesAreOnDiskAndCheckedIn() throws Exception {
		IChangePropertiesOperation op = IOperationFactory.instance.getChangePropertiesOperation(ChangePropertiesDilemmaHandler.getDefault());
		// Three properties are set on one operation and applied by a single run.
		op.setLineDelimiter(file, FileLineDelimiter.LINE_DELIMITER_CRLF);
		op.setExecutable(file, true);
		op.setContentType(file, "text/x-shellscript");
		op.run(new NullProgressMonitor());
		File onDisk = new File(root, "proj/a.sh");
		// Converting to CRLF rewrote the file on disk: "one\ntwo\n" became "one\r\ntwo\r\n".
		assertEquals("one\r\ntwo\r\n", read(onDisk));
		assertTrue(onDisk.canExecute());

		// Only after the check-in does the repository state hold the new properties, which the
		// fetched complete state then shows.
		checkin(root, "proj/a.sh");
		IVersionableHandle remote = support.remote("proj/a.sh");
		IFileItem item = (IFileItem) SCMPlatform.getWorkspaceManager(support.repo).versionableManager().fetchCompleteState(remote, null);
		assertEquals(FileLineDelimiter.LINE_DELIMITER_CRLF, item.getContent().getLineDelimiter());
		assertTrue(item.isExecutable());
		assertEquals("text/x-shellscript", item.getContentType());
		assertEquals("one\r\ntwo\r\n", support.content(remote));
	}

	/** By default a change that can't be made fails and leaves the file as it was: nothing to check in. */
	@Test
	public void refusedChangesLeaveTheFileAsItWas() throws Exception {
		IShareable mixed = new Shareable(sandbox(root), new RelativeLocation("proj/b.txt"), ResourceType.FILE);
		// Each consumer sets one change: LF delimiters, the content type "text", and a contentType
		// entry set through setProperties.
		List<Consumer<IChangePropertiesOperation>> changes = List.of(
				op -> op.setLineDelimiter(mixed, FileLineDelimiter.LINE_DELIMITER_LF),
				op -> op.setContentType(mixed, "text"),
				op -> op.setProperties(mixed, Map.of("contentType", "text/plain")));
		for (Consumer<IChangePropertiesOperation> change : changes) {
			// A new operation for each change, so that each refusal is tested on its own.
			IChangePropertiesOperation op = IOperationFactory.instance.getChangePropertiesOperation(ChangePropertiesDilemmaHandler.getDefault());
			change.accept(op);
			try {
				op.run(new NullProgressMonitor());
				fail();
			} catch (FileSystemException e) {
				// After each failure the file still holds its mixed delimiters byte for byte.
				assertEquals("one\r\ntwo\n", read(new File(root, "proj/b.txt")));
			}
		}
		// The empty result means nothing was left to check in since the share.
		assertTrue(checkin(root, "proj/b.txt").isEmpty());
	}

	/** Extended properties go straight to the repository: a set replaces, a removal drops. */
	@Test
	public void extendedPropertiesAreSetAndRemovedInTheRepository() throws Exception {
		IChangeExtendedPropertiesOperation op = IOperationFactory.instance.getChangeExtendedPropertiesOperation(ChangeExtendedPropertiesDilemmaHandler.getDefault());
		// The first run sets owner and state and removes nothing.
		op.setProperties(file, Map.of("owner", "ann", "state", "draft"), Set.of());
		op.run(new NullProgressMonitor());
		op = IOperationFactory.instance.getChangeExtendedPropertiesOperation(ChangeExtendedPropertiesDilemmaHandler.getDefault());
		// The second run replaces state and removes owner, with no check-in between.
		op.setProperties(file, Map.of("state", "final"), Set.of("owner"));
		op.run(new NullProgressMonitor());

		IWorkspaceManager manager = SCMPlatform.getWorkspaceManager(support.repo);
		IItemCustomAttributes attributes = manager.getCustomAttributes(new IVersionableHandle[] { support.remote("proj/a.sh") }, null)[0];
		// Only state is left, with the value from the second run.
		assertEquals(Set.of("state"), attributes.getAttributeNames());
		assertEquals("final", attributes.getAttributeValue("state"));
	}
}
