// Stand-in for the repository rich client library: chooses objects.
package com.ibm.team.repository.rcp.common.collection;

public interface IFilter {
	boolean select(Object object);
}
