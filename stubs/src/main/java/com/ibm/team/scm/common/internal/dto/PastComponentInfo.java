// Stand-in for the source-control common library: a component a workspace once had.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IPastComponentInfo;

public record PastComponentInfo(IComponentHandle component, long numBasisInHistory) implements IPastComponentInfo {
}
