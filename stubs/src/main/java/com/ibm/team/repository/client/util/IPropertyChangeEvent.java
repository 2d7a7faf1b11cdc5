// Stand-in for the repository client library: an event telling that a property of an object changed.
package com.ibm.team.repository.client.util;

public interface IPropertyChangeEvent extends IEvent {
	/** @return the object whose property changed */
	Object getObject();

	Object getProperty();

	Object getOldValue();

	Object getNewValue();
}
