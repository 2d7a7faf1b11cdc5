package com.ibm.team.filesystem.client;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

import com.ibm.team.filesystem.client.internal.Messages;

public class StartTest {

	/** Start.run throws when the activator did not run or FileSystemCore did not shut down. */
	@Test
	public void theBundleStartsUnderItsHostWithItsRegistrationsAndStops() throws Exception {
		// Needs a built target/classes; Start.run throws before these asserts if the bundle
		// misbehaves.
		List<String> out = Start.run(new File("target/classes"));
		assertTrue(out.toString(), out.contains("  extension to com.ibm.team.filesystem.client.sharingMetadataManager"));
		assertTrue(out.toString(), out.contains("framework stopped"));
	}

	/** NLS fills a field that has no text in messages.properties with a "missing message" text. */
	@Test
	public void everyMessageHasItsText() throws Exception {
		// Public fields only, each read as a static field.
		for (Field field : Messages.class.getFields()) {
			String text = (String) field.get(null);
			assertTrue(field.getName() + ": " + text, !text.startsWith("NLS missing message")); //$NON-NLS-1$
		}
	}
}
