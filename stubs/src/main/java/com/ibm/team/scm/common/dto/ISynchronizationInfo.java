// Stand-in for the source-control common library: the times a client last synchronized its components at.
package com.ibm.team.scm.common.dto;

public interface ISynchronizationInfo {
	ISynchronizationTimes[] getSyncTimes();
}
