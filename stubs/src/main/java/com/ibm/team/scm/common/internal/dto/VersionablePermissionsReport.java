// Stand-in for the source-control common library: the read permissions of some versionables.
package com.ibm.team.scm.common.internal.dto;

import java.util.Collection;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;

public record VersionablePermissionsReport(Collection<UUID> getItemsIds, IPermissionContextProvider getContext, boolean isReportOfInaccessible) implements IVersionablePermissionsReport {
}
