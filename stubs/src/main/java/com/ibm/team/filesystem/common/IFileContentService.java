// Stand-in for the file system common library: the repository service that stores file content.
package com.ibm.team.filesystem.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IFileContentService {
	/** Stores the content sent with the call; the client reports its uploads under this method. */
	void storeContent() throws TeamRepositoryException;
}
