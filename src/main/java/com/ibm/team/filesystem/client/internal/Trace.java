/*
 * Measures wall-clock time between startTrace and endTrace. Only when the filesystem.elapsed.times
 * system property is set, to any value, it logs the elapsed milliseconds at warn level with a
 * slowness marker.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.repository.common.LogFactory;

import org.apache.commons.logging.Log;

/**
 * Use this class to aid in performance measurements.
 */
public class Trace {
	public static boolean LOG_ELAPSED_TIME = System
			.getProperty("filesystem.elapsed.times") != null;

	private static Log log = LogFactory
			.getLog("com.ibm.team.filesystem.client");

	public static long startTrace() {
		return System.currentTimeMillis();
	}

	public static void endTrace(long startTrace, String message) {
		if (LOG_ELAPSED_TIME) {
			long elapsedms = System.currentTimeMillis() - startTrace;
			log.warn(new StringBuilder().append(message)
					.append(" took ").append(elapsedms).append(" (ms)")
					.append(marker(elapsedms)).toString());
		}
	}

	/**
	 * Marks slow operations by band: under 1 s gives nothing, under 10 s "$", under 1 min "$$",
	 * under 5 min "$$$", and "$$$$" otherwise. For example, 12000 ms gives "$$".
	 */
	private static String marker(long delay) {
		if (delay < 1000)
			return "";
		else if (delay < 10000)
			return "$";
		else if (delay < 60000)
			return "$$";
		else if (delay < 5 * 60000)
			return "$$$";
		else
			return "$$$$";
	}
}
