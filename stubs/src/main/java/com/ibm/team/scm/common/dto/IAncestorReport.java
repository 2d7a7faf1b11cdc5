// Stand-in for the source-control common library: the path from a component's root down to a versionable.
package com.ibm.team.scm.common.dto;

import java.util.List;

public interface IAncestorReport {
	/** @return the folders from the root down to the versionable itself, with their names */
	List<INameItemPair> getNameItemPairs();
}
