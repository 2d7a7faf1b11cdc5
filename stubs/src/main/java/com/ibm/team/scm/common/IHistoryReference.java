// Stand-in for the source-control common library: a point in history: a workspace as it is, a snapshot, or a workspace component state.
package com.ibm.team.scm.common;

public interface IHistoryReference {
}
