// Stand-in for the file system common library: an executable bit change in a patch, with the bit after it.
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IChangeDetail;

public interface IExecutableBitChangeDetail extends IChangeDetail {
	boolean isExecutable();
}
