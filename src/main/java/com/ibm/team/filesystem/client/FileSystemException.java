package com.ibm.team.filesystem.client;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.HashMap;
import java.util.Map;

/**
 * Failure of a file system operation. Besides the message and cause it carries extra data by key,
 * which subclasses use to attach a status or the path that failed.
 */
public class FileSystemException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	/**
	 * Setting a key again replaces its value; a key never set reads back as null, the same as one
	 * set to null.
	 */
	private final Map<String, Object> extraData = new HashMap<String, Object>();

	public FileSystemException(String message) {
		super(message);
	}

	public FileSystemException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileSystemException(Throwable cause) {
		super(cause);
	}

	/**
	 * Same as the three-argument form with a null cause.
	 */
	public FileSystemException(Object origin, String message) {
		super(origin, message, null);
	}

	public FileSystemException(Object origin, String message, Throwable cause) {
		super(origin, message, cause);
	}

	public void setExtraData(String key, Object value) {
		extraData.put(key, value);
	}

	public Object getExtraData(String key) {
		return extraData.get(key);
	}
}
