/*
 * Builds the file system client library for a repository context by returning a new
 * FileSystemManager around that context.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.IClientLibraryContext;

public class FileSystemClientLibraryFactory extends ClientLibraryFactory {
	public Object createClientLibrary(IClientLibraryContext context) {
		return new FileSystemManager(context);
	}
}
