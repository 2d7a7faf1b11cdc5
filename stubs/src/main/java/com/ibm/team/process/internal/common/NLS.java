// Stand-in for the process library: binding values into message placeholders.
package com.ibm.team.process.internal.common;

public final class NLS {
	private NLS() {
	}

	public static String bind(String message, Object[] bindings) {
		return org.eclipse.osgi.util.NLS.bind(message, bindings);
	}
}
