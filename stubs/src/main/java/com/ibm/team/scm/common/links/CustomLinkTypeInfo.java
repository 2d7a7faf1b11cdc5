// Stand-in for the source-control common library: how a link type defined in a project is shown.
package com.ibm.team.scm.common.links;

import java.net.URI;

import com.ibm.team.links.common.registry.ILinkType;

public final class CustomLinkTypeInfo implements ILinkTypeInfo {
	private final String label;

	private CustomLinkTypeInfo(String label) {
		this.label = label;
	}

	/** @return the info of the type, labelled by its id: such types carry no label or icon of their own */
	public static ILinkTypeInfo create(ILinkType type) {
		return new CustomLinkTypeInfo(type.getLinkTypeId());
	}

	public String getLabel() {
		return label;
	}

	public URI getIconUri() {
		return null;
	}
}
