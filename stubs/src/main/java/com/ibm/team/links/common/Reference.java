// Stand-in for the links library: the ends of links, to items or to URIs.
package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItemHandle;

import java.net.URI;

public class Reference implements IReference {
	private final Object target;
	private final String comment;
	private final ILinkHandle link;

	Reference(Object target, String comment, ILinkHandle link) {
		this.target = target;
		this.comment = comment;
		this.link = link;
	}

	public static IReference toItem(IItemHandle item, String comment) {
		return new Reference(item, comment, null);
	}

	public static IURIReference toURI(URI uri, String comment, String extraInfo) {
		return new URIReference(uri, comment, extraInfo, null);
	}

	/** @return a reference with the comment and link of this one, pointing to what this one was resolved to */
	public IReference resolvedTo(Object resolved) {
		return new Reference(resolved, comment, link);
	}

	Reference withLink(ILinkHandle owner) {
		return new Reference(target, comment, owner);
	}

	public Object resolve() {
		return target;
	}

	public String getComment() {
		return comment;
	}

	public ILinkHandle getLink() {
		return link;
	}

	private static final class URIReference extends Reference implements IURIReference {
		private final String extraInfo;

		URIReference(URI uri, String comment, String extraInfo, ILinkHandle link) {
			super(uri, comment, link);
			this.extraInfo = extraInfo;
		}

		@Override
		Reference withLink(ILinkHandle owner) {
			return new URIReference(getURI(), getComment(), extraInfo, owner);
		}

		public URI getURI() {
			return (URI) resolve();
		}

		public String getExtraInfo() {
			return extraInfo;
		}
	}
}
