/*
 * Accepts pairs of a local share and synchronization info through synchronizeRequest, alongside
 * the inherited run.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.scm.common.dto.ISynchronizationInfo;

public interface IMetadataSynchronizeOperation extends IFileSystemOperation {
	
	public void synchronizeRequest(IShare local, ISynchronizationInfo synchInfo);
}
