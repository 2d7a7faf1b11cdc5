// Stand-in for the source-control common library: read access of an archived workspace.
package com.ibm.team.scm.common.dto;

public interface IArchivedScope extends IReadScope {
}
