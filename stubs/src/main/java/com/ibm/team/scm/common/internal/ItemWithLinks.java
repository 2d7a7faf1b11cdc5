// Stand-in for the source-control common library: an item state with the external links it has.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;

public final class ItemWithLinks<T extends IItem> {
	private final T item;
	private ExternalLinks links;

	/** Makes one with no links. */
	public ItemWithLinks(T item) {
		this(item, ExternalLinks.create());
	}

	public ItemWithLinks(T item, ExternalLinks links) {
		this.item = item;
		this.links = links;
	}

	public T getItem() {
		return item;
	}

	public ExternalLinks getLinks() {
		return links;
	}

	public void setLinks(ExternalLinks links) {
		this.links = links;
	}
}
