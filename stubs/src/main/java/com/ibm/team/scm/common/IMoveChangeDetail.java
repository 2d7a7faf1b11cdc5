// Stand-in for the source-control common library: a rename or move in a current patch.
package com.ibm.team.scm.common;

public interface IMoveChangeDetail extends IChangeDetail {
	/** @return the flags of the move */
	int getFlags();

	String getBeforeName();

	String getAfterName();

	IFolderHandle getBeforeParent();

	IFolderHandle getAfterParent();

	String[] getBeforeParentPathHint();

	String[] getAfterParentPathHint();
}
