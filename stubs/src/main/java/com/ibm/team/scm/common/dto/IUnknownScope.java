// Stand-in for the source-control common library: a read access this client does not know.
package com.ibm.team.scm.common.dto;

public interface IUnknownScope extends IReadScope {
}
