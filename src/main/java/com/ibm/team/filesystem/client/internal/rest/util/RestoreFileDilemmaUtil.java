package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLocalChangeDilemmaHandler;

import java.util.Collection;
import java.util.List;

/**
 * Utility class to deal with the restore file dilemma
 */
public class RestoreFileDilemmaUtil {

	/** The localChangeDilemmaHandler container */
	private ParmsLocalChangeDilemmaHandler localChangeDilemmaHandler;
	/**
	 * Receives the OS paths of local changes the restore would replace; null means no paths are
	 * collected.
	 */
	private List<String> localChangeLocations;
		
	/**
	 * Create a new dilemma for handling the restore file dilemma
	 * @param localChangeDilemmaHandler - A container with instruction for how to handle local change conflicts
	 * @param localChangeLocationsIn - A list of strings. If the collection is not null the restored file locations should be added to the list
	 */
	public RestoreFileDilemmaUtil(ParmsLocalChangeDilemmaHandler localChangeDilemmaHandler, List localChangeLocationsIn) {
		this.localChangeDilemmaHandler = localChangeDilemmaHandler;
		this.localChangeLocations = localChangeLocationsIn;
	}
	
	/**
	 * Report the local files that would be replaced by the restore operation
	 * @param localChanges - the changes that would be replaced 
	 * @return the users instruction for handling the local changes; 2 when no dilemma handler was provided
	 */
	public int localChangesFoundLocation(Collection<ILocation> localChanges) {
		// Locations are recorded before the instruction is worked out, so the list is filled even
		// when no handler exists.
		if (localChangeLocations != null) {
			for (ILocation localChange : localChanges) {
				localChangeLocations.add(localChange.toOSString());
			}
		}
		
		if (localChangeDilemmaHandler == null) {
			// Without a handler the default instruction 2 is returned; the same default is passed
			// on when the handler gives no direction.
			return 2;
		}
		
		return CoreUtil.getDilemmaInstruction(localChangeDilemmaHandler.localChangeDirection, 2);
	}
	
}
