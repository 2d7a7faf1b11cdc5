// Stand-in for the repository client library: a property change of an object, with old and new value.
package com.ibm.team.repository.client.util;

public class PropertyChangeEvent extends Event implements IPropertyChangeEvent {
	private static final long serialVersionUID = 1L;

	private final transient Object object;
	private final transient Object property;
	private final transient Object oldValue;
	private final transient Object newValue;

	public PropertyChangeEvent(IEventSource eventSource, String eventType, Object object, Object property) {
		this(eventSource, eventType, object, property, null, null);
	}

	public PropertyChangeEvent(IEventSource eventSource, String eventType, Object object, Object property, Object oldValue, Object newValue) {
		super(eventSource, eventType);
		this.object = object;
		this.property = property;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Object getObject() {
		return object;
	}

	public Object getProperty() {
		return property;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
