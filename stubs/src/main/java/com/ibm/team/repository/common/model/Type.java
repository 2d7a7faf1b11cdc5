// Stand-in for the repository common library: the model of a type of items, named within its namespace.
package com.ibm.team.repository.common.model;

public interface Type {
	String getName();

	String getNamespaceURI();
}
