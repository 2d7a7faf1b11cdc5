// Stand-in for the source-control common library: read access for the members of an access group.
package com.ibm.team.scm.common.dto;

public interface IAccessGroupScope extends IReadScope {
}
