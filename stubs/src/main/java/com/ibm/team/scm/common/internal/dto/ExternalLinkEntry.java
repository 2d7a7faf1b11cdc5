// Stand-in for the source-control common library: an external link as sent to and from the repository.
package com.ibm.team.scm.common.internal.dto;

public class ExternalLinkEntry {
	private final String linkTypeId;
	private final String linkTypeInstanceId;
	private final String uri;

	/** @param linkTypeInstanceId the instance of the link type, or null */
	public ExternalLinkEntry(String linkTypeId, String linkTypeInstanceId, String uri) {
		this.linkTypeId = linkTypeId;
		this.linkTypeInstanceId = linkTypeInstanceId;
		this.uri = uri;
	}

	public String getLinkTypeId() {
		return linkTypeId;
	}

	public String getLinkTypeInstanceId() {
		return linkTypeInstanceId;
	}

	public String getUri() {
		return uri;
	}
}
