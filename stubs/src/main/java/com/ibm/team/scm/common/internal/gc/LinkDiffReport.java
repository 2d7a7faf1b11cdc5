// Stand-in for the source-control common library: the links added and removed between two sets of links.
package com.ibm.team.scm.common.internal.gc;

public final class LinkDiffReport {
	private final ExternalLinks additions;
	private final ExternalLinks deletions;

	public LinkDiffReport(ExternalLinks additions, ExternalLinks deletions) {
		this.additions = additions;
		this.deletions = deletions;
	}

	public ExternalLinks getAdditions() {
		return additions;
	}

	public ExternalLinks getDeletions() {
		return deletions;
	}
}
