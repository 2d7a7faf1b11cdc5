// Stand-in for the process library: the model package of process items, naming their namespace.
package com.ibm.team.process.internal.common;

public final class ProcessPackage {
	public static final String NS_URI = "com.ibm.team.process"; //$NON-NLS-1$

	public static final ProcessPackage eINSTANCE = new ProcessPackage();

	private ProcessPackage() {
	}

	public String getNsURI() {
		return NS_URI;
	}
}
