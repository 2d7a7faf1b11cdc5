// Stand-in for the links library: the defined instance of a link type.
package com.ibm.team.links.common;

public interface ILinkTypeHandle {
	/** @return the id of the instance, or null for a link type without instances */
	String getLinkTypeInstanceId();
}
