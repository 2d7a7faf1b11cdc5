// Stand-in for the source-control common library: the time a configuration was in, as a server reports it.
package com.ibm.team.scm.common.internal.dto;

public class SynchronizationTime {
	private long time;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
