// Stand-in for the file system common library: REST data type ResourcePropertyChangeResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

import com.ibm.team.filesystem.common.internal.rest.client.changeset.BackupInShedDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;
import java.util.List;

public interface ResourcePropertyChangeResultDTO {
	List<PropertyFailureDTO> getPropertyFailures();
	List<BackupInShedDTO> getBackedUpToShed();
	boolean isCancelled();
	void setCancelled(boolean value);
	List<LineDelimiterErrorDTO> getLineDelimiterFailures();
	List<MimeTypeErrorDTO> getMimeTypeFailures();
	List<ShareableDTO> getExecutableFailures();
}
