// Stand-in for the process library: the handle implementation of project areas.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.ItemHandle;

final class ProjectAreaHandle extends ItemHandle implements IProjectAreaHandle {
}
