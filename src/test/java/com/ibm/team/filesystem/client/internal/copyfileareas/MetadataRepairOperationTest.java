/*
 * Checks repair, validation and synchronize of a sandbox's metadata folder against the test
 * workspace. Tests share proj and lib through the rule, then damage, rename or outdate the
 * metadata. Repair rebuilds the metadata from the workspace, validate stores its report text in a
 * field and returns the status, and changes refreshes the sandbox and maps each pending change's
 * path to its type. Each test ends by checking the metadata is valid and only the expected pending
 * changes remain.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import static com.ibm.team.filesystem.client.SandboxTestSupport.checkin;
import static com.ibm.team.filesystem.client.SandboxTestSupport.read;
import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocalChangeManager.RefreshType;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.operations.IMetadataSynchronizeOperation;
import com.ibm.team.filesystem.client.operations.IMetadataValidateOperation;
import com.ibm.team.filesystem.client.operations.MetadataRepairDilemmaHandler;

public class MetadataRepairOperationTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	private final NullProgressMonitor monitor = new NullProgressMonitor();
	/**
	 * Text written by the last validate call, used as the failure message in assertValid.
	 */
	private String report;

	/** @return the root of a sandbox with the folders proj and lib shared */
	private File share() throws Exception {
		File root = support.newFolder();
		write(new File(root, "proj/a.txt"), "alpha\n");
		write(new File(root, "lib/b.txt"), "beta\n");
		support.share(sandbox(root), "proj", "lib");
		return root;
	}

	private static PathLocation location(File root) {
		return new PathLocation(new Path(root.getAbsolutePath()));
	}

	private void repair(File root) throws Exception {
		// Repair works on the root location, not on a sandbox object, with the default dilemma
		// handler and the resolver for existing shares.
		IOperationFactory.instance.getMetadataRepairOperation(location(root), MetadataRepairDilemmaHandler.getDefault(), IRepositoryResolver.EXISTING_SHARED).run(monitor);
	}

	private IStatus validate(File root) throws Exception {
		IMetadataValidateOperation op = IOperationFactory.instance.getMetadataValidateOperation(location(root));
		StringWriter out = new StringWriter();
		op.setWriter(new PrintWriter(out));
		op.run(monitor);
		report = out.toString();
		return op.getStatus();
	}

	private void assertValid(File root) throws Exception {
		// Validation runs on its own line so report holds this run's text. Written inside
		// assertTrue, report would be read before validate ran and show the previous run's text.
		boolean valid = validate(root).isOK();
		assertTrue(report, valid);
	}

	private Set<String> shares(ISandbox sandbox) throws Exception {
		Set<String> names = new TreeSet<>();
		for (IShare share : sandbox.allShares(monitor)) {
			// Every share must belong to the test's component; a share under any other component
			// fails here.
			assertEquals(support.component, share.getSharingDescriptor().getComponent());
			names.add(share.getPath().toString());
		}
		return names;
	}

	/** Refreshes the sandbox and @return the type of each pending change by path */
	private Map<String, Integer> changes(ISandbox sandbox) throws Exception {
		ILocalChangeManager lcm = FileSystemCore.getSharingManager().getLocalChangeManager();
		// Refreshes first so the pending changes reflect the disk as it is now, not as of an
		// earlier refresh.
		lcm.refreshChanges(new ISandbox[] { sandbox }, RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, monitor);
		Map<String, Integer> found = new TreeMap<>();
		for (ILocalChange change : lcm.getPendingChanges(support.workspace.getContextHandle(), support.component, sandbox)) {
			found.put(change.getPath().toString(), change.getType());
		}
		return found;
	}

	/**
	 * Repair of a sandbox whose metadata folder is of an earlier format: the interim one keeps the
	 * current descriptor and component stores in .jazz4, the old one reads the same descriptor store
	 * from .jazz3.
	 */
	private void assertRepairMigrates(String folder) throws Exception {
		File root = share();
		ISandbox sandbox = sandbox(root);
		ISharingManager manager = FileSystemCore.getSharingManager();
		// the local conflict update the share started holds the metadata's lock: it ends before the folder is moved
		manager.getLocalConflictManager().waitForLocalConflictJobs(monitor);
		// The sandbox is deregistered before the rename and registered again after it, so it then
		// finds only the older folder and must report itself corrupted until repaired.
		manager.deregister(sandbox, monitor);
		assertTrue(new File(root, ".jazz5").renameTo(new File(root, folder)));
		manager.register(sandbox, false, monitor);
		assertTrue(sandbox.isCorrupted(monitor));
		repair(root);
		// Repair must migrate and remove the older folder, keep both shares, and leave one loaded
		// configuration, valid metadata and no pending change. Any pending change would mean the
		// migrated item infos disagree with the unchanged disk.
		assertFalse(new File(root, folder).exists());
		assertEquals(Set.of("lib", "proj"), shares(sandbox));
		assertEquals(1, sandbox.allLoadedConfigurations(monitor).size());
		assertFalse(sandbox.isCorrupted(monitor));
		assertValid(root);
		assertEquals(Map.of(), changes(sandbox));
	}

	@Test
	public void repairMigratesInterimMetadata() throws Exception {
		assertRepairMigrates(".jazz4");
	}

	@Test
	public void repairMigratesOldMetadata() throws Exception {
		assertRepairMigrates(".jazz3");
	}

	/**
	 * Repair rebuilds damaged item infos from the workspace and keeps a pending edit; synchronize
	 * brings a share's metadata to the state another sandbox checked in.
	 */
	@Test
	public void repairAndSynchronizeRebuildMetadataFromTheWorkspace() throws Exception {
		File root = share();
		ISandbox sandbox = sandbox(root);
		write(new File(root, "proj/a.txt"), "edited\n");
		assertValid(root); // and the metadata is closed
		// Overwrites proj's item info map with text that is not a map, so validation must now
		// fail.
		write(new File(root, ".jazz5/proj/.iteminfo.dat"), "damaged");
		assertFalse(validate(root).isOK());
		// Repair rebuilds the infos from the workspace but must leave the disk alone: the edit
		// stays and shows as proj's one content change.
		repair(root);
		assertValid(root);
		assertEquals("edited\n", read(new File(root, "proj/a.txt")));
		assertEquals(Map.of("proj/a.txt", ILocalChange.CONTENT), changes(sandbox));

		File other = support.newFolder();
		// A second sandbox loaded from the same workspace checks in new text for lib/b.txt, moving
		// the workspace ahead of the first sandbox's metadata for lib.
		support.load(support.workspace, other);
		write(new File(other, "lib/b.txt"), "gamma\n");
		checkin(other, "lib/b.txt");
		// Writing the same text in the first sandbox still shows as a content change, because its
		// metadata holds the older state; synchronize is what must clear it.
		write(new File(root, "lib/b.txt"), "gamma\n");
		assertEquals(Map.of("lib/b.txt", ILocalChange.CONTENT, "proj/a.txt", ILocalChange.CONTENT), changes(sandbox));
		IMetadataSynchronizeOperation op = IOperationFactory.instance.getMetadataSynchronizeOperation(IRepositoryResolver.EXISTING_SHARED);
		// Only lib's share is synchronized, so proj's pending edit must remain afterwards while
		// lib's change goes.
		op.synchronizeRequest(sandbox.findShareable(new RelativeLocation("lib"), ResourceType.FOLDER).getShare(monitor), null);
		op.run(monitor);
		assertEquals(Map.of("proj/a.txt", ILocalChange.CONTENT), changes(sandbox));
		// The workspace still holds the text checked in from the other sandbox; synchronize
		// updated only local metadata.
		assertEquals("gamma\n", support.content(support.remote("lib/b.txt")));
		assertValid(root);
	}
}
