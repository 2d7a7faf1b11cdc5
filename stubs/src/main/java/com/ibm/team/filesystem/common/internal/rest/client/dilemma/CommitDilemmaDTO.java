// Stand-in for the file system common library: REST data type CommitDilemmaDTO.
package com.ibm.team.filesystem.common.internal.rest.client.dilemma;

import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.EncodingErrorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.LineDelimiterErrorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.SymlinkWarningDTO;
import java.util.List;

public interface CommitDilemmaDTO {
	List<LineDelimiterErrorDTO> getLineDelimiterFailures();
	List<EncodingErrorDTO> getEncodingFailures();
	List<SymlinkWarningDTO> getBrokenLinks();
	List<SymlinkWarningDTO> getNonInteroperableLinks();
	List<ShareableDTO> getNonPatchShareables();
	List<ShareableDTO> getPredecessorDeletedShareables();
	List<ShareableDTO> getLocalConflictShareables();
}
