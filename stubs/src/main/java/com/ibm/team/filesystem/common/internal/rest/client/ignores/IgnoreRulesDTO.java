// Stand-in for the file system common library: REST data type IgnoreRulesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.ignores;

public interface IgnoreRulesDTO {
}
