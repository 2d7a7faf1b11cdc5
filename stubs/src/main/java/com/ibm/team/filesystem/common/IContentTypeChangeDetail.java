// Stand-in for the file system common library: a content type change in a patch.
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IChangeDetail;

public interface IContentTypeChangeDetail extends IChangeDetail {
	String getBeforeType();

	String getAfterType();
}
