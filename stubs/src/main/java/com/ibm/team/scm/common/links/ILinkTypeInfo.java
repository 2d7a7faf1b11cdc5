// Stand-in for the source-control common library: how a link type is shown.
package com.ibm.team.scm.common.links;

import java.net.URI;

public interface ILinkTypeInfo {
	String getLabel();

	/** @return the icon, or null */
	URI getIconUri();
}
