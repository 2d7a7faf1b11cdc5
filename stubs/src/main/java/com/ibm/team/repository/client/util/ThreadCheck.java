// Stand-in for the repository client library: guards against long operations on threads that must stay responsive.
package com.ibm.team.repository.client.util;

public class ThreadCheck {
	/**
	 * Long operations are refused on user interface threads. This runtime has no user interface,
	 * so every thread may run them.
	 */
	public static void checkLongOpsAllowed() {
	}
}
