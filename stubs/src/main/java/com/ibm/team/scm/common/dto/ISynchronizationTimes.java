// Stand-in for the source-control common library: the sync times of one workspace's component.
package com.ibm.team.scm.common.dto;

public interface ISynchronizationTimes {
}
