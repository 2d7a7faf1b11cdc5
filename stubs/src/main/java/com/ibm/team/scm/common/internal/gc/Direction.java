// Stand-in for the source-control common library: which way a link between artifacts points.
package com.ibm.team.scm.common.internal.gc;

public enum Direction {
	Outgoing, Incoming
}
