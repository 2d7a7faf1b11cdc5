// Stand-in for the source-control common library: a reference to a baseline.
package com.ibm.team.scm.common;

public interface IBaselineHandle extends IContextHandle {
}
