// Stand-in for the links library: one end of a link.
package com.ibm.team.links.common;

public interface IReference {
	/** @return what the reference points to: an item handle, a URI, or what a resolver found there */
	Object resolve();

	String getComment();

	/** @return the link this reference is an end of, or null */
	ILinkHandle getLink();
}
