package com.ibm.team.filesystem.client.internal.rest.util;

import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.eclipse.core.runtime.IStatus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInOptions;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInShareablesRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCommitDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsEncodingDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsEncodingErrorInstructions;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPreOperationRefresh;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.CheckInResultDTO;
import com.ibm.team.scm.client.SCMPlatform;

/** Checking in as the REST layer does, with instructions for content that is not in its encoding. */
public class CommitUtilTest {
	/** "café" in Latin-1: not valid UTF-8, the encoding a.txt was shared with */
	private static final byte[] LATIN_1 = { 'c', 'a', 'f', (byte) 0xe9, '\n' };

	/**
	 * JUnit makes a new instance of the class for each test, so every test gets its own
	 * SandboxTestSupport and its own folders.
	 */
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();
	private File root;

	/** Shares proj/a.txt and proj/b.txt, then writes Latin-1 into a.txt. */
	@Before
	public void shareAndSpoil() throws Exception {
		root = support.newFolder();
		write(new File(root, "proj/a.txt"), "one\n"); //$NON-NLS-1$
		write(new File(root, "proj/b.txt"), "one\n"); //$NON-NLS-1$
		support.share(sandbox(root), "proj"); //$NON-NLS-1$
		// Files.write puts the bytes on disk exactly as given, after the share, so a.txt becomes a
		// pending change while the repository still holds "one\n".
		Files.write(new File(root, "proj/a.txt").toPath(), LATIN_1); //$NON-NLS-1$
	}

	/** An atomic check-in asks the encoding handler, which stores a.txt as its bytes. */
	@Test
	public void ignoreEncoding() throws Exception {
		ParmsEncodingErrorInstructions ignore = instruction();
		// With ignoreEncoding the handler lets the check-in go ahead instead of failing on the
		// bytes that are not valid UTF-8.
		ignore.ignoreEncoding = true;
		// Only a.txt is listed, so exactly one change set is expected.
		CheckInResultDTO result = CommitUtil.checkInChanges(parms(ignore, null, "proj/a.txt"), null); //$NON-NLS-1$

		assertEquals(1, result.getChangeSetsCommitted().size());
		// The stored content must equal the Latin-1 bytes unchanged, with no conversion to the
		// shared encoding.
		assertArrayEquals(LATIN_1, bytes("proj/a.txt")); //$NON-NLS-1$
	}

	/** A non-atomic check-in leaves the skipped file out, checks in the rest and names only the skipped file. */
	@Test
	public void skipFileNonAtomic() throws Exception {
		// b.txt gets a valid edit so that the non-atomic check-in still has something to commit
		// once a.txt is skipped.
		write(new File(root, "proj/b.txt"), "two\n"); //$NON-NLS-1$
		ParmsEncodingErrorInstructions skip = instruction();
		skip.skipFile = true;
		ParmsCheckInOptions options = new ParmsCheckInOptions();
		options.allowNonAtomicCommit = true;
		// validate refuses a non-atomic commit unless numberOfUploads is at least 1 (see
		// RestParametersTest).
		options.numberOfUploads = 1;
		try {
			CommitUtil.checkInChanges(parms(skip, options, "proj/a.txt", "proj/b.txt"), null); //$NON-NLS-1$ //$NON-NLS-2$
			// The call must throw even though b.txt goes in, because the skipped file is reported
			// as not checked in.
			fail();
		} catch (FileSystemStatusException e) {
			IStatus[] notCheckedIn = e.getStatus().getChildren();
			assertEquals(1, notCheckedIn.length);
			assertTrue(notCheckedIn[0].getMessage().contains("proj/a.txt")); //$NON-NLS-1$
		}
		// The failure did not undo b.txt: its new content reached the repository.
		assertEquals("two\n", support.content(support.remote("proj/b.txt"))); //$NON-NLS-1$ //$NON-NLS-2$
		// a.txt keeps the content it was shared with.
		assertEquals("one\n", support.content(support.remote("proj/a.txt"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private ParmsEncodingErrorInstructions instruction() {
		ParmsEncodingErrorInstructions instruction = new ParmsEncodingErrorInstructions();
		instruction.sandboxPath = root.getAbsolutePath();
		// The instruction names a.txt only; b.txt needs none because its content is valid.
		instruction.filePath = "proj/a.txt"; //$NON-NLS-1$
		return instruction;
	}

	/** @return the parameters to check in the paths after a refresh, with the instruction for a.txt */
	private ParmsCheckInChanges parms(ParmsEncodingErrorInstructions instruction, ParmsCheckInOptions options, String... paths) {
		ParmsCheckInShareablesRequest request = new ParmsCheckInShareablesRequest();
		request.sandboxPath = root.getAbsolutePath();
		request.resourcesToCheckIn = paths;
		ParmsCheckInChanges parms = new ParmsCheckInChanges();
		parms.paths = new ParmsCheckInShareablesRequest[] { request };
		parms.commitDilemmaHandler = new ParmsCommitDilemmaHandler();
		parms.commitDilemmaHandler.encodingDilemmaHandler = new ParmsEncodingDilemmaHandler();
		parms.commitDilemmaHandler.encodingDilemmaHandler.encodingErrorInstructions = new ParmsEncodingErrorInstructions[] { instruction };
		// A null options object leaves the check-in atomic, as in ignoreEncoding.
		parms.checkInOptions = options;
		parms.preoperationRefresh = new ParmsPreOperationRefresh();
		// A complete refresh first picks up the files written on disk since the share.
		parms.preoperationRefresh.refreshMode = "complete"; //$NON-NLS-1$
		// Validated as the REST service does before running the job; a bad request throws
		// IllegalArgumentException here.
		parms.validate("checkInChanges"); //$NON-NLS-1$
		return parms;
	}

	/** @return the content of the file's state in the workspace, as stored */
	private byte[] bytes(String path) throws Exception {
		// The full state is fetched because the content handle is only on the complete item; the
		// cast holds because the path names a file.
		IFileItem item = (IFileItem) SCMPlatform.getWorkspaceManager(support.repo).versionableManager().fetchCompleteState(support.remote(path), null);
		try (InputStream in = FileSystemCore.getContentManager(support.repo).retrieveContentStream((IFileItemHandle) item, item.getContent(), null)) {
			return in.readAllBytes();
		}
	}
}
