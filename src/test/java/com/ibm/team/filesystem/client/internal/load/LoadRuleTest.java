package com.ibm.team.filesystem.client.internal.load;

import static com.ibm.team.filesystem.client.SandboxTestSupport.read;
import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.ILoadRuleFactory;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.operations.ILoadRule2;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;

/** Load rules read from text that starts with a byte order mark, as editors often write it. */
public class LoadRuleTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/**
	 * Shares proj/a.txt before each test, so every rule has one known file to load.
	 */
	@Before
	public void shareProject() throws Exception {
		File shared = support.newFolder();
		write(new File(shared, "proj/a.txt"), "one\n");
		support.share(sandbox(shared), "proj");
	}

	/**
	 * Loads into a new empty folder; the content check shows the rule reached proj itself.
	 */
	private void assertLoads(ILoadRule2 rule) throws Exception {
		File into = support.newFolder();
		rule.getLoadOp(sandbox(into), LoadDilemmaHandler.getDefault(), new NullProgressMonitor()).run(new NullProgressMonitor());
		assertEquals("one\n", read(new File(into, "proj/a.txt")));
	}

	/** The mark is not part of the first path of a plain rule. */
	@Test
	public void plainRuleWithByteOrderMarkLoads() throws Exception {
		// The plain form names only paths, so the component is passed as an argument.
		assertLoads(ILoadRuleFactory.loadRuleFactory.getLoadRule(support.workspace, support.component,
				new StringReader("\uFEFF/proj\n"), new NullProgressMonitor())); //$NON-NLS-1$
	}

	/** The mark does not stop an XML rule from parsing. */
	@Test
	public void xmlRuleWithByteOrderMarkLoads() throws Exception {
		// The XML form names its component by item id inside the text, so no component argument is
		// passed.
		String xml = "\uFEFF<scm:sourceControlLoadRule version=\"1\" xmlns:scm=\"http://com.ibm.team.scm\">" //$NON-NLS-1$
				+ "<itemLoadRule><component itemId=\"" + support.component.getItemId().getUuidValue() + "\"/>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<item repositoryPath=\"/proj\"/></itemLoadRule></scm:sourceControlLoadRule>"; //$NON-NLS-1$
		assertLoads(ILoadRuleFactory.loadRuleFactory.getLoadRule(support.workspace, new StringReader(xml), new NullProgressMonitor()));
	}
}
