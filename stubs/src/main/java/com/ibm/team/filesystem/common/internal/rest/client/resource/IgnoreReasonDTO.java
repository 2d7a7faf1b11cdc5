// Stand-in for the file system common library: REST data type IgnoreReasonDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import com.ibm.team.filesystem.common.internal.rest.client.ignores.IgnoreRuleDTO;
import java.util.List;

public interface IgnoreReasonDTO {
	PathDTO getInheritsFrom();
	void setInheritsFrom(PathDTO value);
	List<IgnoreRuleDTO> getRules();
}
