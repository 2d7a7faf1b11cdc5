// Stand-in for the file system common library: a symbolic link change in a patch: its targets and kinds before and after.
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IChangeDetail;

public interface ISymbolicLinkChangeDetail extends IChangeDetail {
	String getBeforeTarget();

	String getAfterTarget();

	boolean isBeforeDirectory();

	boolean isAfterDirectory();
}
