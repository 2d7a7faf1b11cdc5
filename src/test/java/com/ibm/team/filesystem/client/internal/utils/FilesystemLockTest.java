/*
 * Checks that three FilesystemLock instances on one lock file exclude each other, and that a
 * release by an instance whose acquire failed leaves the holder's lock in force.
 */
package com.ibm.team.filesystem.client.internal.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesystemLockTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Releasing a lock whose acquire failed leaves the holder's lock in place. */
	@Test
	public void releaseByAnInstanceThatFailedToAcquireKeepsTheHoldersLock() throws Exception {
		File file = new File(folder.getRoot(), ".jazzlock");
		FilesystemLock a = new FilesystemLock(file);
		FilesystemLock b = new FilesystemLock(file);
		FilesystemLock c = new FilesystemLock(file);
		assertTrue(a.acquire(null).isOK());
		assertFalse(b.acquire(null).isOK());
		b.release(null);
		// Failing here shows that b's release did not free the lock that a still holds.
		assertFalse(c.acquire(null).isOK());
		assertTrue(file.exists());
		a.release(null);
		// The lock becomes free only once its holder, a, releases it.
		assertTrue(c.acquire(null).isOK());
		c.release(null);
	}
}
