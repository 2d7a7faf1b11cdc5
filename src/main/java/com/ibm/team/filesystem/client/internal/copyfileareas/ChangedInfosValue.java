/*
 * Serializable holder for a single int type code, fixed at construction and read back through
 * getType.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import java.io.Serializable;

public class ChangedInfosValue implements Serializable {

	private static final long serialVersionUID = -3932486717350706569L;
	private final int type;
	
	public ChangedInfosValue(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
}
