/*
 * Checks whether sandbox paths are ignored by asking the sharing manager's ignore manager through
 * the ignored helper, which wraps each path in a new Shareable of the given type. Each case writes
 * files under a fresh folder from the test rule. The cases cover the rules in .jazzignore files,
 * the defaults of a top folder and the names a load filter excludes. The first case also checks,
 * through support.remote, which paths a share sent to the repository.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.load.LoadFilter;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;

public class IgnoreManagerTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/**
	 * The path is relative to the sandbox root, for example proj/src/out. The type decides whether
	 * the path is asked about as a file or as a folder, so each case passes the kind of resource
	 * its rule targets.
	 */
	private static boolean ignored(ISandbox sandbox, String path, ResourceType type) {
		return SharingManager.getInstance().getIgnoreManager().shouldBeIgnored(new Shareable(sandbox, new RelativeLocation(path), type), null);
	}

	@Test
	public void shareLeavesOutWhatTheJazzignoreMatches() throws Exception {
		File root = support.newFolder();
		// *.log is recursive, so it reaches proj/src/debug.log one folder below the rule file. out
		// is folder-only, so it matches the out folder directly in proj.
		write(new File(root, "proj/.jazzignore"), "### Jazz Ignore 0\ncore.ignore.recursive = *.log\ncore.ignore = out\n");
		write(new File(root, "proj/a.txt"), "alpha\n");
		write(new File(root, "proj/src/debug.log"), "log\n");
		write(new File(root, "proj/out/b.txt"), "beta\n");
		ISandbox sandbox = sandbox(root);
		support.share(sandbox, "proj");
		// The ignore checks come first, and then the repository side: the ignored out folder is
		// absent as a whole, while the .jazzignore itself is shared like any other file.
		assertTrue(ignored(sandbox, "proj/src/debug.log", ResourceType.FILE));
		assertTrue(ignored(sandbox, "proj/out/b.txt", ResourceType.FILE));
		assertFalse(ignored(sandbox, "proj/a.txt", ResourceType.FILE));
		assertNotNull(support.remote("proj/a.txt"));
		assertNotNull(support.remote("proj/.jazzignore"));
		assertNull(support.remote("proj/src/debug.log"));
		assertNull(support.remote("proj/out"));
	}

	/** core.ignore holds names of the file's own folder only, core.ignore.recursive names anywhere below it, never above. */
	@Test
	public void folderOnlyRulesStayInTheirFolderRecursiveOnesReachAllBelow() throws Exception {
		File root = support.newFolder();
		// The braces make "my notes.txt", space included, one name, so its first word alone
		// matches nothing, as the check on proj/src/my shows.
		write(new File(root, "proj/src/.jazzignore"), "core.ignore = out {my notes.txt}\ncore.ignore.recursive = gen\n");
		ISandbox sandbox = sandbox(root);
		assertTrue(ignored(sandbox, "proj/src/out", ResourceType.FOLDER));
		assertTrue(ignored(sandbox, "proj/src/my notes.txt", ResourceType.FILE));
		assertFalse(ignored(sandbox, "proj/src/my", ResourceType.FILE));
		// out, a folder-only name, misses proj/src/a/out one level down. The recursive gen reaches
		// proj/src/a/b/gen two levels down, but not proj/gen above the rule file.
		assertFalse(ignored(sandbox, "proj/src/a/out", ResourceType.FOLDER));
		assertTrue(ignored(sandbox, "proj/src/a/b/gen", ResourceType.FOLDER));
		assertFalse(ignored(sandbox, "proj/gen", ResourceType.FOLDER));
	}

	/** The top folder's missing file or missing key means the defaults (bin there, *.class anywhere); a key set empty means none. */
	@Test
	public void theTopFolderGetsDefaultRulesOnlyForKeysItLacks() throws Exception {
		// proj and other are top folders of the sandbox. proj has no .jazzignore, so both defaults
		// apply to it.
		File root = support.newFolder();
		ISandbox sandbox = sandbox(root);
		write(new File(root, "proj/a.txt"), "alpha\n");
		// The bin default holds only directly in the top folder: proj/bin matches, proj/src/bin
		// does not.
		assertTrue(ignored(sandbox, "proj/bin", ResourceType.FOLDER));
		assertFalse(ignored(sandbox, "proj/src/bin", ResourceType.FOLDER));
		assertTrue(ignored(sandbox, "proj/src/A.class", ResourceType.FILE));
		// This file sets the recursive key to empty, which drops *.class. It leaves core.ignore
		// out, so the bin default still holds for other.
		write(new File(root, "other/.jazzignore"), "core.ignore.recursive =\n");
		assertTrue(ignored(sandbox, "other/bin", ResourceType.FOLDER));
		assertFalse(ignored(sandbox, "other/src/A.class", ResourceType.FILE));
	}

	/** A share loaded with a load filter ignores the names the filter excludes at any depth, and nothing else: not the folders above them, not other sandboxes. */
	@Test
	public void aLoadFilterIgnoresTheNamesItExcludes() throws Exception {
		// The share from a separate folder puts proj into the repository, so the load below has
		// something to bring into the fresh folder.
		File shared = support.newFolder();
		write(new File(shared, "proj/a.txt"), "alpha\n");
		support.share(sandbox(shared), "proj");
		File fresh = support.newFolder();
		ISandbox sandbox = sandbox(fresh);
		ILoadOperation op = IOperationFactory.instance.getLoadOperation(LoadDilemmaHandler.getDefault());
		op.setLoadFilter(new LoadFilter(new String[] { "*.tmp" }));
		// Loads every root entry of the component's configuration at the top of the fresh sandbox,
		// with the *.tmp filter set on the operation.
		op.requestLoad(sandbox, RelativeLocation.EMPTY_LOCATION, support.workspace, support.component,
				support.workspace.configuration(support.component).childEntriesForRoot(null).values());
		op.run(new NullProgressMonitor());
		// y.tmp is written after the load, inside a folder the load never made, and it is still
		// ignored. The same pattern in the shared sandbox, which has no filter, is not.
		write(new File(fresh, "proj/x/y.tmp"), "tmp\n");
		assertTrue(ignored(sandbox, "proj/x/y.tmp", ResourceType.FILE));
		assertFalse(ignored(sandbox, "proj/a.txt", ResourceType.FILE));
		assertFalse(ignored(sandbox(shared), "proj/y.tmp", ResourceType.FILE));
	}
}
