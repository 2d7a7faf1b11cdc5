// Stand-in for the source-control common library: which repository something lives in.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.UUID;

public interface IRepositoryDescriptor {
	UUID getRepositoryId();
}
