package com.ibm.team.filesystem.client.internal.copyfileareas;

import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ILocalChangeManager.RefreshType;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICheckinOperation;
import com.ibm.team.filesystem.client.operations.IMetadataValidateOperation;

public class ValidateMetadataOperationTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	private String report;

	/** @return the sandbox root, its folder proj/src shared with enough files for rehashed tables, linked cells and a B-tree of two levels */
	private File share() throws Exception {
		File root = support.newFolder();
		for (int i = 0; i < 30; i++) {
			write(new File(root, "proj/src/f" + i + ".txt"), "file " + i + "\n");
		}
		write(new File(root, "proj/a.txt"), "alpha\n");
		support.share(sandbox(root), "proj");
		return root;
	}

	private IStatus validate(File root) throws Exception {
		IMetadataValidateOperation op = IOperationFactory.instance.getMetadataValidateOperation(new PathLocation(new Path(root.getAbsolutePath())));
		StringWriter out = new StringWriter();
		op.setWriter(new PrintWriter(out));
		op.run(new NullProgressMonitor());
		report = out.toString();
		return op.getStatus();
	}

	/** With changes checked in, and changes refreshed but not checked in. */
	@Test
	public void sharedAndCheckedInSandboxMetadataIsValid() throws Exception {
		File root = share();
		write(new File(root, "proj/a.txt"), "beta\n");
		write(new File(root, "proj/b.txt"), "new\n");
		new File(root, "proj/src/f3.txt").delete();
		ISandbox sandbox = sandbox(root);
		ICheckinOperation op = IOperationFactory.instance.getCheckinOperation(CommitDilemmaHandler.getDefault_2(), IRepositoryResolver.EXISTING_SHARED);
		op.setRefreshBeforeRun(true);
		op.requestCheckin(new IShareable[] { new Shareable(sandbox, new RelativeLocation("proj"), ResourceType.FOLDER) }, null, "edit", new NullProgressMonitor());
		op.run(new NullProgressMonitor());
		write(new File(root, "proj/a.txt"), "gamma\n");
		write(new File(root, "proj/src/c.txt"), "pending\n");
		new File(root, "proj/src/f4.txt").delete();
		FileSystemCore.getSharingManager().getLocalChangeManager().refreshChanges(new ISandbox[] { sandbox }, RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, new NullProgressMonitor());
		IStatus status = validate(root);
		assertTrue(report, status.isOK());
	}

	/**
	 * Changes in turn each byte the validators read of the root node of the free-cell B-tree and of
	 * a used hash table cell and the linked cell it points to, in the item info map of proj/src.
	 */
	@Test
	public void aChangedByteOfANodeOrCellIsReportedAsCorrupt() throws Exception {
		File root = share();
		assertTrue(validate(root).isOK()); // and the metadata is closed
		try (RandomAccessFile map = new RandomAccessFile(new File(root, ".jazz5/proj/src/.iteminfo.dat"), "rw")) {
			// trailer: magic, B-tree data length, user data length; before it the B-tree data (key size, node size, root
			// node: int key count, m-1 keys of 16 bytes, m child offsets) and the map's data
			map.seek(map.length() - 8);
			int treeLength = map.readInt(), dataLength = map.readInt();
			map.seek(map.length() - 16 - dataLength - treeLength + 4);
			int nodeSize = map.readInt(), children = (nodeSize + 12) / 24 * 8;
			long node = map.readLong();
			map.readByte();
			long cell = map.readLong() - 30, linked;
			// a table cell: byte 0 if used, int hash, long key, long value, byte flags, long next linked cell or -1
			do {
				cell += 30;
				int used = read(map, cell);
				map.skipBytes(21);
				linked = used == 0 ? map.readLong() : -1;
			} while (linked == -1);
			map.seek(node);
			int keys = map.readInt();
			for (long[] range : new long[][] { { node, 4 + keys * 16 }, { node + nodeSize - children, children }, { cell, 30 }, { linked, 29 } }) {
				for (long at = range[0]; at < range[0] + range[1]; at++) {
					int was = read(map, at);
					map.seek(at);
					map.write(was ^ 1);
					assertFalse("byte " + at, validate(root).isOK());
					map.seek(at);
					map.write(was);
				}
			}
		}
	}

	/** A linked cell of the item info map of proj/src whose next pointer leads back to itself. */
	@Test(timeout = 20000)
	public void aCycleInALinkedChainIsReported() throws Exception {
		File root = share();
		assertTrue(validate(root).isOK()); // and the metadata is closed
		try (RandomAccessFile map = new RandomAccessFile(new File(root, ".jazz5/proj/src/.iteminfo.dat"), "rw")) {
			// the table pointer follows the B-tree data (key size, node size, root node) before the trailer
			map.seek(map.length() - 8);
			int treeLength = map.readInt(), dataLength = map.readInt();
			map.seek(map.length() - 16 - dataLength - treeLength + 16);
			map.readByte();
			long cell = map.readLong() - 30, linked;
			do {
				cell += 30;
				int used = read(map, cell);
				map.skipBytes(21);
				linked = used == 0 ? map.readLong() : -1;
			} while (linked == -1);
			map.seek(linked + 21);
			map.writeLong(linked);
		}
		assertFalse(validate(root).isOK());
		assertTrue(report, report.contains("was already visited"));
	}

	/** The stream header of the key of the first entry of the inverse sharing descriptors map is changed. */
	@Test
	public void anUnreadableInverseDescriptorKeyIsReportedAndLaterEntriesRead() throws Exception {
		assertLaterEntriesRead(".inversedescriptors.dat", 5, "There is no inverse sharing descriptor");
	}

	/** The stream header of the value of the first entry of the inverse sharing descriptors map is changed. */
	@Test
	public void anUnreadableInverseDescriptorValueIsReportedAndLaterEntriesRead() throws Exception {
		assertLaterEntriesRead(".inversedescriptors.dat", 13, "There is no inverse sharing descriptor");
	}

	/** The stream header of the key of the first entry of the sharing descriptors map is changed. */
	@Test
	public void anUnreadableDescriptorKeyIsReportedAndLaterEntriesRead() throws Exception {
		assertLaterEntriesRead(".descriptors.dat", 5, "unable to determine descriptor for path");
	}

	/**
	 * With proj and lib shared, changes the stream header of the key (at 5 in the table cell) or the
	 * value (at 13) of the first entry of the given sharing descriptors map: the entry is reported
	 * and the other one is still read, so only one share is reported missing from it.
	 */
	private void assertLaterEntriesRead(String mapName, int field, String missing) throws Exception {
		File root = support.newFolder();
		write(new File(root, "proj/a.txt"), "alpha\n");
		write(new File(root, "lib/b.txt"), "beta\n");
		support.share(sandbox(root), "proj", "lib");
		assertTrue(validate(root).isOK()); // and the metadata is closed
		try (RandomAccessFile map = new RandomAccessFile(new File(root, ".jazz5/" + mapName), "rw")) {
			map.seek(map.length() - 8);
			int treeLength = map.readInt(), dataLength = map.readInt();
			map.seek(map.length() - 16 - dataLength - treeLength + 16);
			map.readByte();
			long cell = map.readLong() - 30;
			do {
				cell += 30;
			} while (read(map, cell) != 0);
			map.seek(cell + field);
			long at = map.readLong();
			int was = read(map, at);
			map.seek(at);
			map.write(was ^ 1);
		}
		assertFalse(validate(root).isOK());
		assertEquals(report, 2, report.split(missing).length);
	}

	private static int read(RandomAccessFile map, long at) throws Exception {
		map.seek(at);
		return map.read();
	}
}
