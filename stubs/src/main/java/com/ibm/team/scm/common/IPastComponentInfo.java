// Stand-in for the source-control common library: a component a workspace once had.
package com.ibm.team.scm.common;

public interface IPastComponentInfo {
	IComponentHandle component();

	/** @return how many baselines the history held up to the basis */
	long numBasisInHistory();
}
