// Stand-in for the source-control common library: a reference to a component.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.ItemHandle;
import com.ibm.team.scm.common.IComponentHandle;

public class ComponentHandle extends ItemHandle implements IComponentHandle {
}
