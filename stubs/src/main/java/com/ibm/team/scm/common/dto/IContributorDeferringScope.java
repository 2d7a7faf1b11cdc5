// Stand-in for the source-control common library: read access as set by a project area, for a contributor's workspace.
package com.ibm.team.scm.common.dto;

import com.ibm.team.process.common.IProjectAreaHandle;

public interface IContributorDeferringScope extends IReadScope {
	IProjectAreaHandle getScope();

	void setScope(IProjectAreaHandle scope);
}
