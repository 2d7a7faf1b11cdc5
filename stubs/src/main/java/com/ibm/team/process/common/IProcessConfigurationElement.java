// Stand-in for the process library: an element of the process configuration given to an advisor.
package com.ibm.team.process.common;

public interface IProcessConfigurationElement {
	String getName();

	/** @return the value of the attribute, or null if the element has none */
	String getAttribute(String name);

	IProcessConfigurationElement[] getChildren();
}
