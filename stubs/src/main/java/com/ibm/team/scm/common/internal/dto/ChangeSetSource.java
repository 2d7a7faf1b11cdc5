// Stand-in for the source-control common library: a change set waiting in a workspace's accept queue.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetSource;

public record ChangeSetSource(int getSourceType, UUID getSourceId) implements IChangeSetSource {
}
