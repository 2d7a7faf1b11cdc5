// Stand-in for the source-control common library: the read permissions of some versionables.
package com.ibm.team.scm.common.dto;

import java.util.Collection;

import com.ibm.team.repository.common.UUID;

public interface IVersionablePermissionsReport {
	Collection<UUID> getItemsIds();

	/** @return the context the versionables are read in, or null when they use the component's */
	IPermissionContextProvider getContext();

	/** @return true when the versionables can't be read */
	boolean isReportOfInaccessible();
}
