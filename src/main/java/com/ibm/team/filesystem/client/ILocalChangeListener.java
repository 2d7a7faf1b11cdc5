package com.ibm.team.filesystem.client;

/**
 * A listener to changes done to the local sandbox
 */
public interface ILocalChangeListener {
	
	/**
	 * A change has occurred on the local sandbox. The change information is provides in the {@link ILocalChangeEvent}.
	 * However this event is only valid within the call to this listener. 
	 * @param event a {@link ILocalChangeEvent}. The event, however, is valid only in this call.
	 */
	void changeOccurred(ILocalChangeEvent event);

}
