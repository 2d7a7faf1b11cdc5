// Stand-in for the source-control common library: the baseline hierarchy of a snapshot.
package com.ibm.team.scm.common;

import java.util.Collection;

public interface IBaselineSetHierarchyResult {
	Collection<IBaselineHierarchyNode> getRoots();
}
