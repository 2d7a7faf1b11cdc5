// Stand-in for the source-control common library: the properties of versionables.
package com.ibm.team.scm.common;

public interface IScmProperties {
	/** The prefixes of property names kept for the system, not to be set by users. */
	String[] reservedNamespaces = { "com.ibm.team." }; //$NON-NLS-1$
}
