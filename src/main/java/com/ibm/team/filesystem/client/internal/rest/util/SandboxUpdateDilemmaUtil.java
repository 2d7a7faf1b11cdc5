package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxUpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.BackupInShedDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;

import java.util.Collection;
import java.util.List;

/**
 * Utility class to deal with the sandbox update dilemma
 */
public class SandboxUpdateDilemmaUtil {

	/** The sandboxUpdateDilemmaHandler container */
	private ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
	/** DTO to fill in with the sandbox update dilemma */
	private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
	/** The current backupDilemmaHandler we should use */
	private BackupDilemmaHandler backupDilemmaHandler;
	/** Collection of the deleted locations to fill in */
	private List<String> deletedContentLocations;
	/** A list containing the backups found in the shed on the server */ 
	private List<BackupInShedDTO> backupInShed;
	
	/**
	 * Create a new dilemma for handling the sandbox update dilemma
	 * @param sandboxUpdateDilemmaHandler - A container with instruction for how to handle sandbox update conflicts
	 * @param sandboxUpdateDilemma - The SandboxUpdateDilemmaDTO to fill in with the sandbox update dilemma to report back to the RESTful client.
	 */
	public SandboxUpdateDilemmaUtil(ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler, SandboxUpdateDilemmaDTO sandboxUpdateDilemma) {
		// With this constructor deleted content goes into the DTO, and the backup handler is built
		// from the DTO's shed backups.
		this.sandboxUpdateDilemmaHandler = sandboxUpdateDilemmaHandler;
		this.sandboxUpdateDilemma = sandboxUpdateDilemma;
	}
	
	/**
	 * Create a new dilemma for handling the sandbox update dilemma
	 * @param sandboxUpdateDilemmaHandler - A container with instruction for how to handle sandbox update conflicts
	 * @param backupInShed - A list of backups found in the shed on the server
	 * @param deletedContentLocations - A list to fill in with the locations of deleted content, may be null
	 */
	public SandboxUpdateDilemmaUtil(ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler, List<BackupInShedDTO> backupInShed, List<String> deletedContentLocations) {
		// With this constructor no DTO is set, so deleted content is recorded as OS paths and the
		// backup handler uses the given shed list.
		this.sandboxUpdateDilemmaHandler = sandboxUpdateDilemmaHandler;
		this.backupInShed = backupInShed;
		this.deletedContentLocations = deletedContentLocations;
	}
	
	/**
	 * Get a backup dilemma handler suitable for the sandbox update operation part of update
	 * @return {@link BackupDilemmaHandler}, created on first use and cached afterwards
	 */
	public BackupDilemmaHandler getBackupDilemmaHandler() {
		// The handler is built once; later calls return the same instance even if the DTO or shed
		// list changes.
		if (backupDilemmaHandler == null) {
			// Which shed backups are used follows the constructor: the DTO's list when a DTO was
			// given, otherwise the list passed in.
			if (sandboxUpdateDilemma != null) {
				backupDilemmaHandler = BackupUtil.getBackupDilemmaHandler((sandboxUpdateDilemmaHandler == null ? null : sandboxUpdateDilemmaHandler.backupDilemmaHandler),
						(sandboxUpdateDilemma == null ? null : sandboxUpdateDilemma.getBackedUpToShed()));
			} else {
				backupDilemmaHandler = BackupUtil.getBackupDilemmaHandler((sandboxUpdateDilemmaHandler == null ? null : sandboxUpdateDilemmaHandler.backupDilemmaHandler), backupInShed);
			}
		}
		
		return backupDilemmaHandler;
	}
		
	/**
	 * Report that the operation is about the delete the contents passed in to it.
	 * @param contentDeleted - collection of the {@link IShareable} of the content that will be deleted
	 * @return the user instruction on how to handle the deleted content. 0 when no dilemma handler was passed in
	 */
	public int deletedContent(Collection<IShareable> contentDeleted) {
		// The DTO takes precedence; when one is present, the location list is not filled even if
		// it was set.
		if (sandboxUpdateDilemma != null) {
			for (IShareable shareable : contentDeleted) {
				sandboxUpdateDilemma.getDeletedContentShareables().add(CoreUtil.translateShareable(shareable));
			}
		} else if (deletedContentLocations != null){
			for (IShareable shareable : contentDeleted) {
				deletedContentLocations.add(shareable.getFullPath().toOSString());
			}
		}
		// Instruction 0 is the default both when no handler or sub-handler exists and as the
		// fallback passed to the lookup.
		if (sandboxUpdateDilemmaHandler == null || sandboxUpdateDilemmaHandler.deletedContentDilemmaHandler == null) {
			return 0;
		}
		
		return CoreUtil.getDilemmaInstruction(sandboxUpdateDilemmaHandler.deletedContentDilemmaHandler.deletedContentDirection, 0);
	}
	
	/**
	 * Report that the operation is about the delete the contents passed in to it.
	 * @param contentDeleted - collection of the {@link ILocation} of the content that will be deleted
	 * @return the user instruction on how to handle the deleted content. 0 when no dilemma handler was passed in
	 */
	public int deletedContentLocation(Collection<ILocation> contentDeleted) {
		// Unlike deletedContent, locations here are only added to the list and never to the DTO.
		if (deletedContentLocations != null){
			for (ILocation location : contentDeleted) {
				deletedContentLocations.add(location.toOSString());
			}
		}
		
		if (sandboxUpdateDilemmaHandler == null || sandboxUpdateDilemmaHandler.deletedContentDilemmaHandler == null) {
			return 0;
		}
		
		return CoreUtil.getDilemmaInstruction(sandboxUpdateDilemmaHandler.deletedContentDilemmaHandler.deletedContentDirection, 0);
	}
	
}
