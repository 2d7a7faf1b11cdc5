// Stand-in for the source-control common library: the version ids shown for a versionable state.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IVersionableIdentifier;

public record VersionableIdentifier(String getShortVersionId, String getLongVersionId) implements IVersionableIdentifier {
}
