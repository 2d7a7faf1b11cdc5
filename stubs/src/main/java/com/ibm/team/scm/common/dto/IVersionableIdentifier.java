// Stand-in for the source-control common library: the version ids shown for a versionable state.
package com.ibm.team.scm.common.dto;

public interface IVersionableIdentifier {
	String getShortVersionId();

	String getLongVersionId();
}
