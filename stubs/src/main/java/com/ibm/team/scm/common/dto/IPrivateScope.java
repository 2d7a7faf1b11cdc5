// Stand-in for the source-control common library: read access for the owner only.
package com.ibm.team.scm.common.dto;

public interface IPrivateScope extends IReadScope {
}
