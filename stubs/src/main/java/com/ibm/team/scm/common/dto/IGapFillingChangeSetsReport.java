// Stand-in for the source-control common library: the change sets that fill a gap in one component's history.
package com.ibm.team.scm.common.dto;

import java.util.List;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

public interface IGapFillingChangeSetsReport {
	IComponentHandle getComponent();

	List<IChangeSetHandle> getChangeSets();
}
