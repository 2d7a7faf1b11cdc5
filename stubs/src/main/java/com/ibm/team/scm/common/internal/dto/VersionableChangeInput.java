// Stand-in for the source-control common library: a change of a versionable's state, to be made into a patch.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableChangeInput;
import com.ibm.team.scm.common.IVersionableHandle;

public record VersionableChangeInput(IVersionableHandle getVersionable, UUID getBeforeStateId, UUID getAfterStateId) implements IVersionableChangeInput {
}
