// Stand-in for the file system common library: a content change in a patch, with the content hashes before and after.
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IChangeDetail;

public interface IContentChangeDetail extends IChangeDetail {
	ContentHash getBeforeContentHash();

	ContentHash getAfterContentHash();
}
