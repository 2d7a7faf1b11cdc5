// Stand-in for the links library: a link end given by a URI.
package com.ibm.team.links.common;

import java.net.URI;

public interface IURIReference extends IReference {
	URI getURI();

	/** @return extra data kept with the URI, or null */
	String getExtraInfo();
}
