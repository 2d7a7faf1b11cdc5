package com.ibm.team.filesystem.client.internal.operations;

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
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.SandboxTestSupport;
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
		File shared = support.newFolder();
		write(new File(shared, "proj/a.txt"), "alpha\n");
		write(new File(shared, "proj/src/b.txt"), "beta\n");
		support.share(sandbox(shared), "proj");
	}

	/** Loads the component's root items into the folder. */
	private void load(File into, LoadDilemmaHandler handler) throws Exception {
		ILoadOperation op = IOperationFactory.instance.getLoadOperation(handler);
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
		File mine = write(new File(fresh, "proj/a.txt"), "mine\n");
		try {
			load(fresh, LoadDilemmaHandler.getDefault());
			fail();
		} catch (FileSystemException e) {
			assertEquals("mine\n", read(mine));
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
				return CONTINUE;
			}
		});
		assertEquals("alpha\n", read(mine));
		try (Stream<Path> shed = Files.walk(new File(fresh, ".jazzShed").toPath())) {
			assertTrue(shed.filter(p -> p.endsWith("proj/a.txt")).anyMatch(p -> "mine\n".equals(read(p.toFile()))));
		}
	}
}
