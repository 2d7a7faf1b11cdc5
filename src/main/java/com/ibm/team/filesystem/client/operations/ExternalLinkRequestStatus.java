package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.common.links.LinkTypeIdentifier;

import org.eclipse.core.runtime.IStatus;

/**
 * A class that holds a request status.
 */
public class ExternalLinkRequestStatus {

	/**
	 * The target link of the request.
	 */
	public final String targetLink;
	/**
	 * The link type of the request.
	 */
	public final LinkTypeIdentifier linkType;
	/**
	 * The status of the request.
	 */
	public final IStatus status;

	/**
	 * Creates a new instance with the provided link, link type and status.
	 * 
	 * @param link target link.
	 * @param linkType link type.
	 * @param status status.
	 */
	public ExternalLinkRequestStatus(String link, LinkTypeIdentifier linkType, IStatus status) {
		// The fields are final and set only here, so an instance never changes after construction.
		// No argument is checked for null.
		this.targetLink = link;
		this.linkType = linkType;
		this.status = status;
	}

}
