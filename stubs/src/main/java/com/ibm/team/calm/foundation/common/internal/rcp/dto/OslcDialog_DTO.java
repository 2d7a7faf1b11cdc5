// Stand-in for the lifecycle integration library: an OSLC selection dialog offered by a provider.
package com.ibm.team.calm.foundation.common.internal.rcp.dto;

public class OslcDialog_DTO {
}
