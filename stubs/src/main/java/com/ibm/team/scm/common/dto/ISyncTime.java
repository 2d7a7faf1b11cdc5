// Stand-in for the source-control common library: a time a workspace's component was in sync at.
package com.ibm.team.scm.common.dto;

import java.nio.ByteBuffer;
import java.util.Base64;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.dto.SyncTime;
import com.ibm.team.scm.common.internal.dto.SynchronizationTime;

public interface ISyncTime {
	/** No time: the state is unknown. */
	ISyncTime TIME_NONE = new SyncTime(-1);

	Factory FACTORY = new Factory();

	final class Factory {
		Factory() {
		}

		/** @param text a time as its toString() wrote it */
		public ISyncTime createFrom(String text) {
			return new SyncTime(Long.parseLong(text));
		}

		public ISyncTime createFrom(SynchronizationTime time) {
			return new SyncTime(time.getTime());
		}

		/** @return the time standing for a state id of the older metadata: its first 63 bits */
		public ISyncTime convertFromUUID(UUID state) {
			return new SyncTime(ByteBuffer.wrap(Base64.getUrlDecoder().decode(state.getUuidValue().substring(1))).getLong() & Long.MAX_VALUE);
		}

		/** @return the time of a baseline, which never changes */
		public ISyncTime getConfigTimeFor(IBaselineHandle baseline, IComponentHandle component) {
			return convertFromUUID(baseline.getItemId());
		}
	}
}
