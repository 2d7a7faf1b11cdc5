// Stand-in for the links library: reading the instance a link type stands for.
package com.ibm.team.links.common;

import com.ibm.team.links.common.registry.ILinkType;

public final class LinkTypeExtendedPropertyUtil {
	private static final LinkTypeExtendedPropertyUtil INSTANCE = new LinkTypeExtendedPropertyUtil();

	private LinkTypeExtendedPropertyUtil() {
	}

	public static LinkTypeExtendedPropertyUtil getInstance() {
		return INSTANCE;
	}

	/** @param type a link type handed out by the link type client library, which carries its instance */
	public ILinkTypeHandle getLinkTypeHandle(ILinkType type) {
		return (ILinkTypeHandle) type;
	}
}
