// Stand-in for the file system common library: REST data type ChangeLogEntryDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changelog;

public interface ChangeLogEntryDTO {
}
