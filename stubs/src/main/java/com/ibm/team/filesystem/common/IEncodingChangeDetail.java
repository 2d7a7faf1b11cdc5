// Stand-in for the file system common library: an encoding change in a patch.
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IChangeDetail;

public interface IEncodingChangeDetail extends IChangeDetail {
	String getBeforeCharacterEncoding();

	String getAfterCharacterEncoding();
}
