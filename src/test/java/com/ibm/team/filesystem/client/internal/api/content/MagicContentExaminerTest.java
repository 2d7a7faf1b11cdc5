/*
 * Checks how content types and line delimiters are chosen for files. One test shares three files
 * through the rule's sandbox and reads back each file's repository state through the workspace
 * manager. The other saves a user pattern with one examiner and reads it with a second examiner on
 * the same home folder.
 */
package com.ibm.team.filesystem.client.internal.api.content;

import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.magic.MagicPattern;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.scm.client.SCMPlatform;

public class MagicContentExaminerTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/**
	 * Resolves the path in the test's workspace through the rule, then fetches the item's complete
	 * state, whose content type and content are what the assertions compare.
	 */
	private IFileItem state(String path) throws Exception {
		return (IFileItem) SCMPlatform.getWorkspaceManager(support.repo).versionableManager().fetchCompleteState(support.remote(path), null);
	}

	/** The built-in patterns make source files text with the platform's delimiter, images binary, and leave other names unknown. */
	@Test
	public void sharedFilesGetTheBuiltInContentTypeAndDelimiter() throws Exception {
		File root = support.newFolder();
		write(new File(root, "proj/A.java"), "class A {}\n");
		write(new File(root, "proj/logo.PNG"), "\u0089PNG");
		write(new File(root, "proj/Makefile"), "all:\n");
		support.share(sandbox(root), "proj");
		assertEquals("text/x-java", state("proj/A.java").getContentType());
		assertEquals(FileLineDelimiter.LINE_DELIMITER_PLATFORM, state("proj/A.java").getContent().getLineDelimiter());
		assertEquals("image/png", state("proj/logo.PNG").getContentType());
		assertEquals(FileLineDelimiter.LINE_DELIMITER_NONE, state("proj/logo.PNG").getContent().getLineDelimiter());
		// Makefile has no extension, so none of the built-in patterns this test relies on names
		// it, and its type stays unknown.
		assertEquals("application/unknown", state("proj/Makefile").getContentType());
	}

	/** A saved user pattern with a space in it is read back whole, with its properties. */
	@Test
	public void userPatternWithASpaceIsReadBackWhole() throws Exception {
		String home = support.newFolder().getPath();
		// Two separate examiners on the same home folder are used, so the second can only get the
		// pattern from what the first saved there, not from memory.
		new MagicContentExaminer(home).setMatchers(List.of(new MagicPattern("my notes*.txt", true, "text/x-notes", FileLineDelimiter.LINE_DELIMITER_LF, null)), null);
		MagicPattern read = new MagicContentExaminer(home).getMatchers(null).get(0);
		assertEquals("my notes*.txt", read.getPattern());
		assertEquals("text/x-notes", read.getMimeType());
	}
}
