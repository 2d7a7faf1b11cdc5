/*
 * Copies sandbox items into a timestamped backup directory under the sandbox's shed folder before
 * they change, and prunes old backup directories. The first backupInShed call on an instance runs
 * cleanup on the shed, then creates one directory named from the construction-time timestamp, and
 * later calls reuse it. makeBackupCopy rebuilds the item's relative path there, recreating
 * symlinks, recursing into directories and copying regular files up to the handler's size limit.
 * Copy failures are only logged as warnings, but failing to create a directory throws. Static
 * helpers count and list shed entries without needing an instance.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.api.storage.IBackupHandler;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedBufferedInputStream;
import com.ibm.team.repository.common.util.NLS;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Local file backups will be of this structure:
 * <pre>
 * &lt;sandboxRoot>/.jazzShed
 *      |
 *      |--- b&lt;timestamp>/
 *             |--- path/to/item
 * 
 * </pre>
 */
public class LocalFileBackup implements IBackupHandler {

    public static final String JAZZ_SHED = ".jazzShed";
	private static final String PREFIX = "b";
	/**
	 * Names new entries in the constructor and parses entry names in cleanup, so changing it makes
	 * existing entries fail to parse and get deleted at the next cleanup.
	 */
	private static final String FORMAT = "yy-MM-dd_HH.mm.ss.SSS";
	private BackupDilemmaHandler problemHandler;
	private long maxFileSize;
	private boolean shedEntryCreated;
	private String preferredName;
	private IPath sandboxPath;
	private IPath shedEntry;
	private SimpleDateFormat formatter;

	public LocalFileBackup(ISandbox sandbox, BackupDilemmaHandler backupDilemmaHandler) {
		problemHandler = backupDilemmaHandler == null ? BackupDilemmaHandler.getDefault() : backupDilemmaHandler;
		// getMaxFileSize is scaled as megabytes: 5 becomes 5 * 1048576 = 5,242,880 bytes, and the
		// long literal makes the multiplication happen in long.
		maxFileSize = problemHandler.getMaxFileSize() * 1048576L;
		this.shedEntryCreated = false;
		formatter = new SimpleDateFormat(FORMAT);
		// Fixed at construction, so every item backed up through one instance lands in the same
		// b<timestamp> directory, and two instances built in the same millisecond share it.
		preferredName = PREFIX + formatter.format(new Date(System.currentTimeMillis()));
		// Can be null when the root has no path form, in which case backupInShed does nothing.
		sandboxPath = sandbox.getRoot().getAdapter(IPath.class);
	}

	public void backupInShed(IShareable itemToBackup, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		if (sandboxPath != null) {

			// if we haven't yet created our backup directory under .jazzShed then do so now
			if (!shedEntryCreated) {
				// Pruning runs before this instance's entry is created and takes 9 of the 100
				// progress units.
				cleanup(sandboxPath.append(JAZZ_SHED), progress.newChild(9));
				shedEntry = sandboxPath.append(JAZZ_SHED).append(preferredName);
				File shedEntryFile = shedEntry.toFile();
				if (!shedEntryFile.exists()) {
					if (!shedEntryFile.mkdirs())
						throw new FileSystemException(NLS.bind(Messages.Shed_0, shedEntry.toString()));
				}
				this.shedEntryCreated = true;
			}

			// When the type is null nothing is copied and the handler is not notified.
			ResourceType type = itemToBackup.getResourceType(progress.newChild(1));

			// One buffer is shared by the whole recursive copy of this item.
			byte[] buffer = new byte[32 * 1024];

			if (type != null) {
				// make directory hierarchy equal to relative path of item
				IPath shedLocation = shedEntry.append(itemToBackup.getLocalPath().removeLastSegments(1).toString());
				File shedLocationFile = shedLocation.toFile();
				if (!shedLocationFile.exists()) {
					if (!shedLocationFile.mkdirs())
						throw new FileSystemException(NLS.bind(Messages.Shed_1, shedLocation.toString(), itemToBackup.getLocalPath().toString()));
				}
				makeBackupCopy(sandboxPath, itemToBackup.getLocalPath(), shedLocationFile, buffer, progress.newChild(90));
				// The handler gets the copy's expected location even when makeBackupCopy skipped
				// the item or only logged a failure, since that method does not throw.
				problemHandler.backedUpInShed(itemToBackup, new PathLocation(shedLocation.append(itemToBackup.getLocalPath().getName())));
			}
		}
	}

	/**
	 * Builds the absolute source path by appending each segment to the sandbox root, then
	 * recreates the item in shedLocationFile under its last segment. Symlinks are tested before
	 * directories, so a link to a directory is recreated as a link and not traversed.
	 */
	private void makeBackupCopy(IPath sandboxPath, IRelativeLocation toBackupLocation, File shedLocationFile, byte[] buffer, IProgressMonitor progress) {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		IPath fullPath = sandboxPath;
		for (String part : toBackupLocation.segments()) {
			fullPath = fullPath.append(part);
		}
		IFileStore storage = EFS.getLocalFileSystem().getStore(fullPath);
		try {
			IFileInfo fileInfo = storage.fetchInfo(EFS.NONE, monitor.newChild(1));
			if (fileInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
				IPath shedPath = new Path(shedLocationFile.getAbsolutePath()).append(fullPath.lastSegment());
				IFileStore shedStorage = EFS.getLocalFileSystem().getStore(shedPath);
				// ManagedFileStore takes the sandbox root plus a relative location, so the shed
				// path is made relative: <root>/.jazzShed/b.../a/link becomes
				// .jazzShed/b.../a/link.
				IPath relativeShedPath = shedPath.removeFirstSegments(sandboxPath.segmentCount());
				ManagedFileStore managed = new ManagedFileStore(new PathLocation(sandboxPath),
						new RelativeLocation(relativeShedPath.segments()), shedStorage);
				String target = fileInfo.getStringAttribute(EFS.ATTRIBUTE_LINK_TARGET);
				LinkType targetType = managed.getTargetType(monitor.newChild(1));
				try {
					// A null link target is passed as an empty string, and the link is made a
					// directory link only when the target type is DIRECTORY.
					managed.symlink(target == null ? "" : target, targetType == LinkType.DIRECTORY, monitor.newChild(98));
				} catch (CoreException e) {
					// if a link already exists in the shed, delete it and create it again
					IFileInfo info = managed.fetchInfo(EFS.NONE, monitor.newChild(1));
					// Only an existing link is replaced; any other failure just logs a warning and
					// leaves the link unbacked.
					if (info.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
						managed.delete(EFS.NONE, monitor.newChild(1));
						managed.symlink(target == null ? "" : target, targetType == LinkType.DIRECTORY, monitor.newChild(98));
					} else {
						LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
								NLS.bind(Messages.Shed_2, toBackupLocation.toString())));
					}
				}
			} else if (fileInfo.isDirectory()) {
				File copy = new File(shedLocationFile, fullPath.lastSegment());
				// An existing directory is reused and filled in; only a failed mkdir skips the
				// children.
				if (!copy.exists() && !copy.mkdir()) {
					LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
							NLS.bind(Messages.Shed_2, toBackupLocation.toString())));
				} else {
                    // list returns null on an I/O error, in which case no children are copied.
                    String[] children = fullPath.toFile().list();
                    if (children != null) {
                        // Each child gets one progress unit.
                        monitor.setWorkRemaining(children.length);
                        for (String child : children) {
                            makeBackupCopy(sandboxPath, toBackupLocation.append(child), copy, buffer, monitor.newChild(1));
                        }
                    }
				}
			} else if (fileInfo.exists() && fileInfo.getLength() <= maxFileSize) {
				File copy = new File(shedLocationFile, fullPath.lastSegment());
				
				try {
					InputStream inputStream = new FileInputStream(fullPath.toFile());
					UnsynchronizedBufferedInputStream input = new UnsynchronizedBufferedInputStream(inputStream);
					try {
						// createNewFile returns false when a copy already exists, so an earlier
						// copy in this entry is kept, not overwritten.
						if (copy.createNewFile()) {
							FileOutputStream stream = new FileOutputStream(copy);
							try {
								int numbytes = input.read(buffer);
								while (numbytes != -1) {
									stream.write(buffer, 0, numbytes);
									numbytes = input.read(buffer);
								}
							} finally {
								// Closed in its own finally so the input stream is still closed by
								// the outer finally if writing fails.
								stream.close();
							}
						}
					} finally {
						input.close();
					}
				} catch (IOException e) {
					LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
							NLS.bind(Messages.Shed_2, toBackupLocation.toString()), e));
				}
			}
		} catch (CoreException e) {
			LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
					NLS.bind(Messages.Shed_2, toBackupLocation.toString()), e));
		}
	}

	/**
	 * Deletes a non-directory shed root outright; otherwise deletes each child whose name lacks
	 * the prefix, does not parse as a timestamp, or is older than the preferred lifespan. With a
	 * lifespan of 7 days, an entry stamped 8 days ago is deleted, and one stamped 6 days ago is
	 * kept.
	 */
	private void cleanup(IPath shedRoot, IProgressMonitor progress) {
		File shedRootFile = shedRoot.toFile();
		if (!shedRootFile.exists()) {
			return;
		}
		if (!shedRootFile.isDirectory()) {
			shedRootFile.delete();
			return;
		}
		Calendar calendar = new GregorianCalendar();
		// Negating the lifespan moves the cutoff that many days into the past from now.
		calendar.add(Calendar.DATE, -1 * problemHandler.getPreferredShedLifespan());
		Date age = calendar.getTime();

		for (File file : shedRootFile.listFiles()) {
			String child = file.getName();
			if (child.startsWith(PREFIX)) {
				String timeStampString = child.substring(PREFIX.length());
				try {
					Date date = formatter.parse(timeStampString);
					if (date.before(age)) {
						delete(file, progress);
					}
				} catch (ParseException e) {
					// directory entry didn't parse as our pattern, so remove it
					delete(file, progress);
				}
			} else {
				// directory entry name didn't start with our prefix, so remove it
				delete(file, progress);
			}
		}
	}

	/**
	 * Tries a plain delete first; only if that fails and the file still exists does it recurse
	 * into real directories, not links, so a link's target contents are never removed. Errors
	 * reading file info are ignored, and deletion of the file is simply skipped.
	 */
	private void delete(File file, IProgressMonitor monitor) {
		if (!file.delete() && file.exists()) {
			SubMonitor progress = SubMonitor.convert(monitor, 100);
			IFileStore fileStore = EFS.getLocalFileSystem().getStore(new Path(file.getAbsolutePath()));
			try {
				IFileInfo fileInfo = fileStore.fetchInfo(EFS.NONE, progress.newChild(1));
				if (!fileInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK) && fileInfo.isDirectory()) {
					File[] children = file.listFiles();
					// One unit per child plus one for the final delete of the directory itself.
					progress.setWorkRemaining(1 + children.length);
					for (File child : children) {
						delete(child, progress.newChild(1));
					}
				}
				file.delete();
            } catch (CoreException e) {
            	// ignore keep progress working
            }
			progress.done();
		}
	}

	/**
	 * Counts every name in the shed folder, including ones without the prefix, unlike
	 * getShedEntries, which filters.
	 */
	public static int getShedEntryCount(ILocation sandboxRoot) {
		IPath sandboxPath = sandboxRoot.getAdapter(IPath.class);
		if (sandboxPath != null) {
			File shedLocation = getShedLocation(sandboxPath);
			if (shedLocation.exists() && shedLocation.isDirectory()) {
				String[] children = shedLocation.list();
				return children == null ? 0 : children.length;
			}
		}
		return 0;
	}

	private static File getShedLocation(IPath sandboxRoot) {
		return sandboxRoot.append(JAZZ_SHED).toFile();
	}

	/**
	 * Returns only directories whose names start with the prefix, listed once at call time, so
	 * every iterator walks the same snapshot.
	 */
	public static Iterable<IPath> getShedEntries(IPath sandboxRoot) {
		File shedRoot = getShedLocation(sandboxRoot);
		// listFiles returns null when the shed is missing, in which case iterating the result
		// yields no entries.
		final File files[] = shedRoot.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (!pathname.isDirectory()) return false;
				return pathname.getName().startsWith(PREFIX);
			}
		});
		return new Iterable<IPath>() {
			public Iterator<IPath> iterator() {
				return new Iterator<IPath>() {

					int i = 0;
					
					public boolean hasNext() {
						if (files != null && i < files.length)
							return true;
						return false;
					}

					public IPath next() {
						return new Path(files[i++].getAbsolutePath());
					}

					public void remove() {
						throw new UnsupportedOperationException();
					}
					
				};
			}
		};
	}

	public boolean supportsShedBackup() {
		return true;
	}

}
