// Stand-in for the source-control common library: a component as a point in history names it.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentReference;

public record ComponentReference(IComponentHandle getComponent) implements IComponentReference {
}
