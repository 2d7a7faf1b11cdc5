// Stand-in for the file system common library: a line delimiter change in a patch.
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IChangeDetail;

public interface ILineDelimiterChangeDetail extends IChangeDetail {
	FileLineDelimiter getBeforeLineDelimiter();

	FileLineDelimiter getAfterLineDelimiter();
}
