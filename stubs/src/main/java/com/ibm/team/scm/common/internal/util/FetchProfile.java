// Stand-in for the source-control common library: which properties of items to fetch.
package com.ibm.team.scm.common.internal.util;

public final class FetchProfile {
	private static final FetchProfile FULL = new FetchProfile();

	private FetchProfile() {
	}

	/** @return the profile fetching every property */
	public static FetchProfile createFullProfile() {
		return FULL;
	}
}
