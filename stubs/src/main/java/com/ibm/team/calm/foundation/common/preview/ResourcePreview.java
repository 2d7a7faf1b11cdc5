// Stand-in for the lifecycle integration library: the short preview of a linked resource, its title and icon.
package com.ibm.team.calm.foundation.common.preview;

import com.ibm.team.foundation.common.text.XMLString;

import java.net.URI;

public class ResourcePreview {
	private final XMLString title;
	private final URI iconURI;

	/** @param title and iconURI: either may be null */
	public ResourcePreview(XMLString title, URI iconURI) {
		this.title = title;
		this.iconURI = iconURI;
	}

	public XMLString getTitle() {
		return title;
	}

	public URI getIconURI() {
		return iconURI;
	}
}
