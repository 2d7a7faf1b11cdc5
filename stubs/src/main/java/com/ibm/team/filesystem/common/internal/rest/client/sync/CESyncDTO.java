// Stand-in for the file system common library: REST data type CESyncDTO.
package com.ibm.team.filesystem.common.internal.rest.client.sync;

public interface CESyncDTO {
}
