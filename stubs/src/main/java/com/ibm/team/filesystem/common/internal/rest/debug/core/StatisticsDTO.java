// Stand-in for the file system common library: REST data type StatisticsDTO.
package com.ibm.team.filesystem.common.internal.rest.debug.core;

public interface StatisticsDTO {
}
