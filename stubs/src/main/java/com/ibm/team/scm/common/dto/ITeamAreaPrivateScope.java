// Stand-in for the source-control common library: read access for the members of a team area only.
package com.ibm.team.scm.common.dto;

public interface ITeamAreaPrivateScope extends IReadScope {
}
