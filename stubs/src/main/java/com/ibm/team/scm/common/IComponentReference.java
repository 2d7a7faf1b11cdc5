// Stand-in for the source-control common library: a component as a point in history names it.
package com.ibm.team.scm.common;

public interface IComponentReference {
	IComponentHandle getComponent();
}
