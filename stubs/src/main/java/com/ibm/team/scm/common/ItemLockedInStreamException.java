// Stand-in for the source-control common library: thrown when versionables are locked in a stream by someone else.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.dto.IStreamLockReport;

public class ItemLockedInStreamException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	private final transient IStreamLockReport lockReport;

	public ItemLockedInStreamException(String message, IStreamLockReport lockReport) {
		super(message);
		this.lockReport = lockReport;
	}

	/** @return the locks in the way */
	public IStreamLockReport getLockReport() {
		return lockReport;
	}
}
