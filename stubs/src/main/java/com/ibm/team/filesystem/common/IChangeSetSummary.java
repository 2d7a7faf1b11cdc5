// Stand-in for the file system common library: the changes of a change set, with their paths.
package com.ibm.team.filesystem.common;

import java.util.List;

public interface IChangeSetSummary {
	List<IChangeSummary> changes();
}
