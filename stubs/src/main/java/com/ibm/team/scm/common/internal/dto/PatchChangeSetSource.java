// Stand-in for the source-control common library: a patch waiting in a workspace's accept queue.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.IPatchChangeSetSource;

public record PatchChangeSetSource(int getSourceType, UUID getSourceId, ICurrentPatchInput getInput) implements IPatchChangeSetSource {
}
