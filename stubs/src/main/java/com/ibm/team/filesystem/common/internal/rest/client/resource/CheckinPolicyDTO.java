// Stand-in for the file system common library: REST data type CheckinPolicyDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

public interface CheckinPolicyDTO {
}
