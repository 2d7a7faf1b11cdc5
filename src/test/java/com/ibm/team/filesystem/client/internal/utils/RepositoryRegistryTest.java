/*
 * Checks that filling in repository ids in a saved registry keeps records that can't be resolved.
 * The file holds two records: "here" points at the test repository, and "other" points at another
 * host.
 */
package com.ibm.team.filesystem.client.internal.utils;

import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.SandboxTestSupport;

public class RepositoryRegistryTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/** When the known repositories get their ids filled in, a record whose id can't be found stays in the saved file. */
	@Test
	public void resolvingRepositoryIdsKeepsTheUnresolvedRecords() throws Exception {
		File file = write(new File(support.newFolder(), RepositoryRegistry.REPOSITORIES_FILE_v2),
				"### reporeg 0\nhttps://elsewhere:9443/ccm,other,,,false,,,,false,false,\n" + SandboxTestSupport.REPOSITORY_URI + ",here,,,false,,,,false,false,\n");
		RepositoryRegistry registry = new RepositoryRegistry(file);
		// Enables the id migration, so reading "here" fills in the test repository's id.
		registry.setAllowMigrationForRepositoryId(true);
		assertEquals(support.repo.getId(), registry.getRecordByNickname("here").getRepositoryId());
		// A new registry rereads the file, so this checks what was saved, not what is held in
		// memory.
		assertNotNull(new RepositoryRegistry(file).getRecordByNickname("other"));
	}
}
