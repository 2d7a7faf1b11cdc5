// Stand-in for the file system common library: REST data type CompatabilityDTO.
package com.ibm.team.filesystem.common.internal.rest.lifecycle.core;

public interface CompatabilityDTO {
}
