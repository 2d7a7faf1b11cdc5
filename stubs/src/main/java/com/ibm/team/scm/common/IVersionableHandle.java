// Stand-in for the source-control common library: a reference to a file, folder or link, and to one of its states.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItemHandle;

public interface IVersionableHandle extends IItemHandle {
}
