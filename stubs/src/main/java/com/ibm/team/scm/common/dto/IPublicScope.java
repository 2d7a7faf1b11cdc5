// Stand-in for the source-control common library: read access for everyone.
package com.ibm.team.scm.common.dto;

public interface IPublicScope extends IReadScope {
}
