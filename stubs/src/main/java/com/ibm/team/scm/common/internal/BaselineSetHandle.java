// Stand-in for the source-control common library: a reference to a baseline set.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.ItemHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;

public class BaselineSetHandle extends ItemHandle implements IBaselineSetHandle {
}
