/*
 * Covers loading a component into a sandbox and reloading one already loaded, above all what
 * happens when files already on disk are in the way. `shareProject` publishes a small tree from
 * one folder so that `load` can bring it into another. The tests check that the default
 * `LoadDilemmaHandler` stops a load over existing files and leaves them untouched. A handler that
 * goes on, or a reload with overwrite, replaces the files and keeps the replaced content under
 * .jazzShed in the sandbox.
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;

public class LoadOperationTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/** Shares proj/a.txt ("alpha") and proj/src/b.txt ("beta") from a sandbox of their own. */
	private void shareProject() throws Exception {
		// Sharing from a folder of its own leaves each test's load target empty.
		File shared = support.newFolder();
		write(new File(shared, "proj/a.txt"), "alpha\n");
		write(new File(shared, "proj/src/b.txt"), "beta\n");
		support.share(sandbox(shared), "proj");
	}

	/** Loads the component's root items into the folder. */
	private void load(File into, LoadDilemmaHandler handler) throws Exception {
		ILoadOperation op = IOperationFactory.instance.getLoadOperation(handler);
		// The empty relative location loads at the sandbox root, and the root's child entries are
		// the component's top folders, here proj.
		op.requestLoad(sandbox(into), RelativeLocation.EMPTY_LOCATION, support.workspace, support.component,
				support.workspace.configuration(support.component).childEntriesForRoot(null).values());
		op.run(new NullProgressMonitor());
	}

	@Test
	public void loadPutsTheComponentFilesOnDisk() throws Exception {
		shareProject();
		File fresh = support.newFolder();
		load(fresh, LoadDilemmaHandler.getDefault());
		assertEquals("alpha\n", read(new File(fresh, "proj/a.txt")));
		assertEquals("beta\n", read(new File(fresh, "proj/src/b.txt")));
	}

	@Test
	public void loadOverAnExistingFolderFailsAndLeavesItByDefault() throws Exception {
		shareProject();
		File fresh = support.newFolder();
		// A file already at proj/a.txt is what makes the load collide.
		File mine = write(new File(fresh, "proj/a.txt"), "mine\n");
		try {
			load(fresh, LoadDilemmaHandler.getDefault());
			fail();
		} catch (FileSystemException e) {
			assertEquals("mine\n", read(mine));
			// The failure comes before anything is written: not even the proj/src folder the load
			// would add exists.
			assertTrue(!new File(fresh, "proj/src").exists());
		}
	}

	/** When the user lets the load go on over the collision, the file it replaces is kept in the shed. */
	@Test
	public void loadOverAnExistingFileGoingOnKeepsItInTheShed() throws Exception {
		shareProject();
		File fresh = support.newFolder();
		File mine = write(new File(fresh, "proj/a.txt"), "mine\n");
		load(fresh, new LoadDilemmaHandler() {
			@Override
			public int collision(Collection<ICollision> collisions, Collection<IRemovedShare> removedShares, Collection<IShareOutOfSync> sharesOutOfSync) {
				// `CONTINUE` from the collision callback lets the load overwrite the existing
				// file.
				return CONTINUE;
			}
		});
		assertEquals("alpha\n", read(mine));
		// The walk is closed by try-with-resources; any file under the shed whose path ends in
		// proj/a.txt and holds the old text passes.
		try (Stream<Path> shed = Files.walk(new File(fresh, ".jazzShed").toPath())) {
			assertTrue(shed.filter(p -> p.endsWith("proj/a.txt")).anyMatch(p -> "mine\n".equals(read(p.toFile()))));
		}
	}

	/** Reloads all shares of the folder with the default handler. */
	private void reload(File sandbox, boolean overwrite) throws Exception {
		ILoadOperation op = IOperationFactory.instance.getLoadOperation(LoadDilemmaHandler.getDefault());
		// Every share in the sandbox is reloaded against its existing repository; `overwrite`
		// decides whether local edits are replaced.
		op.requestReLoad(List.of(sandbox(sandbox).allShares(new NullProgressMonitor())), IRepositoryResolver.EXISTING_SHARED, overwrite, new NullProgressMonitor());
		op.run(new NullProgressMonitor());
	}

	/** A reload over a local edit fails and leaves the disk without overwrite; with it, it loads the new version and keeps the edit in the shed. */
	@Test
	public void reloadOverALocalEditOverwritesItOnlyWhenAsked() throws Exception {
		File theirs = support.newFolder();
		write(new File(theirs, "proj/a.txt"), "alpha\n");
		write(new File(theirs, "proj/src/b.txt"), "beta\n");
		write(new File(theirs, "docs/readme.txt"), "read me\n");
		// Sharing docs as well gives a second root holding a file that the incoming change does
		// not touch.
		support.share(sandbox(theirs), "proj", "docs");
		File mine = support.newFolder();
		support.load(support.workspace, mine);
		write(new File(theirs, "proj/a.txt"), "theirs\n");
		// The workspace now has "theirs" for a.txt, which the `mine` sandbox has not loaded.
		checkin(theirs, "proj/a.txt");
		// This local edit is to readme.txt, not a.txt, yet without overwrite it still stops the
		// reload.
		File readme = write(new File(mine, "docs/readme.txt"), "mine\n");
		try {
			reload(mine, false);
			fail();
		} catch (FileSystemException e) {
			// Neither the incoming a.txt nor the edited readme changed.
			assertEquals("alpha\n", read(new File(mine, "proj/a.txt")));
			assertEquals("mine\n", read(readme));
		}
		reload(mine, true);
		assertEquals("theirs\n", read(new File(mine, "proj/a.txt")));
		// With overwrite, the edited file is replaced with its repository content "read me".
		assertEquals("read me\n", read(readme));
		try (Stream<Path> shed = Files.walk(new File(mine, ".jazzShed").toPath())) {
			assertTrue(shed.filter(p -> p.endsWith("docs/readme.txt")).anyMatch(p -> "mine\n".equals(read(p.toFile()))));
		}
	}
}
