// Stand-in for the file system common library: REST data type JazzIgnoreRuleDTO.
package com.ibm.team.filesystem.common.internal.rest.client.ignores;

import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;

public interface JazzIgnoreRuleDTO extends IgnoreRuleDTO {
	PathDTO getPath();
	void setPath(PathDTO value);
	String getScope();
	void setScope(String value);
	String getPattern();
	void setPattern(String value);
}
