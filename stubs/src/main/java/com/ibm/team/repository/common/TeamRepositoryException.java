// Stand-in for the repository common library: the checked exception of repository operations, with its origin and data.
package com.ibm.team.repository.common;

public class TeamRepositoryException extends Exception {
	private static final long serialVersionUID = 1L;

	private Object origin;
	private Object data;

	public TeamRepositoryException() {
	}

	public TeamRepositoryException(String message) {
		super(message);
	}

	public TeamRepositoryException(Throwable cause) {
		super(cause);
	}

	public TeamRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	/** @param origin the repository the failure came from */
	public TeamRepositoryException(Object origin, String message) {
		this(origin, message, null);
	}

	/** @param origin the repository the failure came from */
	public TeamRepositoryException(Object origin, String message, Throwable cause) {
		super(message, cause);
		this.origin = origin;
	}

	public Object getOrigin() {
		return origin;
	}

	public void setOrigin(Object origin) {
		this.origin = origin;
	}

	/** @return what the failure is about, e.g. the handle of a missing item, or null */
	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
