// Stand-in for the repository rich client library: told that a property of something changed.
package com.ibm.team.repository.rcp.common;

public interface IChangeListener {
	/**
	 * @param source
	 *            what changed
	 * @param property
	 *            which of its properties changed
	 */
	void changed(Object source, Object property);
}
