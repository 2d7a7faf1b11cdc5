/*
 * Holds refresh and non-atomic commit settings and applies each of them only when the operation
 * implements the matching interface.
 */
package com.ibm.team.filesystem.client.operations;

public class OperationOptions {

	private final boolean refresh;
	private final boolean nonAtomicCommitIsAnOption;
	private final int nonAtomicCommitFileUploadLimit;
	
	/**
	 * Defaults: no refresh before run, and non-atomic commit allowed with a file upload limit of
	 * 200.
	 */
	public OperationOptions() {
		refresh = false;
		nonAtomicCommitIsAnOption = true;
		nonAtomicCommitFileUploadLimit = 200;
	}
	
	public OperationOptions(boolean refresh, boolean nonAtomicCommitIsAnOption, int nonAtomicCommitFileUploadLimit) {
		this.refresh = refresh;
		this.nonAtomicCommitIsAnOption = nonAtomicCommitIsAnOption;
		this.nonAtomicCommitFileUploadLimit = nonAtomicCommitFileUploadLimit;
	}
	
	public void configureOperation(IFileSystemOperation operation) {
		if (operation instanceof IRefreshingOperation) {
			((IRefreshingOperation) operation).setRefreshBeforeRun(refresh);
		}
		// An operation with checkin options either gets the limit through enableNonAtomicCommit or
		// has non-atomic commit disabled, in which case the limit goes unused.
		if (operation instanceof ICheckinOptions) {
			if (nonAtomicCommitIsAnOption) {
				((ICheckinOptions) operation).enableNonAtomicCommit(nonAtomicCommitFileUploadLimit);
			} else {
				((ICheckinOptions) operation).disableNonAtomicCommit();
			}
		}
	}
}
