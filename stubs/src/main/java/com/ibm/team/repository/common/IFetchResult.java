// Stand-in for the repository common library: the outcome of a fetch that tells found from missing items.
package com.ibm.team.repository.common;

import java.util.List;

@SuppressWarnings("rawtypes")
public interface IFetchResult {
	/** @return the fetched items, in the order asked */
	List getRetrievedItems();

	/** @return the handles not fetched, whether not found or not readable */
	List getMissingItems();

	List<IItemHandle> getNotFoundItems();

	List<IItemHandle> getPermissionDeniedItems();

	boolean hasMissingItems();

	boolean hasPermissionDeniedItems();
}
