// Stand-in for the repository client library: the base of the factories that make a client library for a repository.
package com.ibm.team.repository.client.util;

/** Subclasses are made from the extension registry, so they need a public constructor without arguments. */
public abstract class ClientLibraryFactory {
	/** @return a new client library working with the repository of the context */
	public abstract Object createClientLibrary(IClientLibraryContext context);
}
