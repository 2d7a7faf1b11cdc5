// Stand-in for the source-control common library: who may read a workspace or stream.
package com.ibm.team.scm.common.dto;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;

public interface IReadScope {
	Factory FACTORY = new Factory();

	final class Factory {
		Factory() {
		}

		public IContributorDeferringScope createContributorDeferringScope() {
			return new IContributorDeferringScope() {
				private IProjectAreaHandle scope;

				public IProjectAreaHandle getScope() {
					return scope;
				}

				public void setScope(IProjectAreaHandle scope) {
					this.scope = scope;
				}
			};
		}

		public IPrivateScope createPrivateScope() {
			return new IPrivateScope() {
			};
		}

		public IProcessAreaScope createProcessAreaScope() {
			return new IProcessAreaScope() {
			};
		}

		public IPublicScope createPublicScope() {
			return new IPublicScope() {
			};
		}

		public ITeamAreaPrivateScope createTeamAreaPrivateScope() {
			return new ITeamAreaPrivateScope() {
			};
		}

		public IAccessGroupScope createAccessGroupScope() {
			return new AccessGroupScope();
		}

		public IArchivedScope createArchivedScope() {
			return new IArchivedScope() {
			};
		}
	}
}
