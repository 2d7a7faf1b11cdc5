// Stand-in for the source-control common library: a reference to a change set.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.ItemHandle;
import com.ibm.team.scm.common.IChangeSetHandle;

public class ChangeSetHandle extends ItemHandle implements IChangeSetHandle {
}
