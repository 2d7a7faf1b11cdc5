// Stand-in for the file system common library: REST data type UnknownIgnoreRuleDTO.
package com.ibm.team.filesystem.common.internal.rest.client.ignores;

public interface UnknownIgnoreRuleDTO extends IgnoreRuleDTO {
	String getProviderType();
	void setProviderType(String value);
	String getDescription();
	void setDescription(String value);
}
