// Stand-in for the source-control common library: a versionable and its name in its parent.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IVersionableHandle;

public interface INameItemPair {
	String getName();

	IVersionableHandle getItem();
}
