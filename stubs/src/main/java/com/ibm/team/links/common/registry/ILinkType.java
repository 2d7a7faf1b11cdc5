// Stand-in for the links library: a link type known to the link type registry.
package com.ibm.team.links.common.registry;

public interface ILinkType {
	String getLinkTypeId();
}
