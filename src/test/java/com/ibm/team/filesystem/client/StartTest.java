package com.ibm.team.filesystem.client;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class StartTest {

	/** Start.run throws when the activator did not run or FileSystemCore did not shut down. */
	@Test
	public void theBundleStartsUnderItsHostWithItsRegistrationsAndStops() throws Exception {
		List<String> out = Start.run(new File("target/classes"));
		assertTrue(out.toString(), out.contains("  extension to com.ibm.team.filesystem.client.sharingMetadataManager"));
		assertTrue(out.toString(), out.contains("framework stopped"));
	}
}
