// Stand-in for the file system common library: REST data type SyncStatusDTO.
package com.ibm.team.filesystem.common.internal.rest.client.sync;

public interface SyncStatusDTO {
}
