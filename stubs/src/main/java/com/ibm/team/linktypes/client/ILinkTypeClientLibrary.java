// Stand-in for the link types client library: the link types a repository defines.
package com.ibm.team.linktypes.client;

import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ILinkTypeClientLibrary {
	/** @return the instance of the link type defined last, or null if the repository defines none */
	ILinkType getLatestLinkTypeForLinkTypeId(String linkTypeId) throws TeamRepositoryException;
}
