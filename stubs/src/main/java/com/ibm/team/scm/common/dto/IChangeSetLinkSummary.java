// Stand-in for the source-control common library: the links of a change set and a text summing them up.
package com.ibm.team.scm.common.dto;

import java.util.List;

import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.scm.common.IChangeSetHandle;

public interface IChangeSetLinkSummary {
	IChangeSetHandle getChangeSet();

	List<ILinkHandle> getLinks();

	String getSummary();
}
