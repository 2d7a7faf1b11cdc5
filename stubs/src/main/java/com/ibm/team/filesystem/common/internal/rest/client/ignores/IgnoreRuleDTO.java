// Stand-in for the file system common library: REST data type IgnoreRuleDTO.
package com.ibm.team.filesystem.common.internal.rest.client.ignores;

public interface IgnoreRuleDTO {
	String getRuleType();
	void setRuleType(String value);
}
