// Stand-in for the source-control common library: read access for the members of the owning process area.
package com.ibm.team.scm.common.dto;

public interface IProcessAreaScope extends IReadScope {
}
