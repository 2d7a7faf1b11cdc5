package com.ibm.team.filesystem.client;

/**
 * Indicates that the computed state of a sandbox is incorrect because the workspace or component
 * being traversed no longer exists.  Only thrown there is local contents in the filesystem so,
 * to avoid data loss, the caller should not continue processing.
 * 
 */
public class UnknownWorkspaceComponentStateException extends
		FileSystemException {

	/**
	 * Fixed so serialized instances stay readable across builds; change it only when the
	 * serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 8373818679794269643L;

	public UnknownWorkspaceComponentStateException(String message) {
		super(message);
	}
}
