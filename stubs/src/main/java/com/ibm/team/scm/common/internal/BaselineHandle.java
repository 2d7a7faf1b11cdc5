// Stand-in for the source-control common library: a reference to a baseline.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.ItemHandle;
import com.ibm.team.scm.common.IBaselineHandle;

public class BaselineHandle extends ItemHandle implements IBaselineHandle {
}
