/*
 * Records the shareables an update could not handle into an optional DTO, and answers how to
 * proceed from an optional handler's parameters. The handler and the DTO are each checked for null
 * on their own, so the DTO is filled even when no handler is given, and answers taken from the
 * handler fall back to 0 or null.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.IFileContentMerger;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;

import java.util.Collection;

public class UpdateDilemmaUtil {
	private ParmsUpdateDilemmaHandler updateDilemmaHandler;
	private UpdateDilemmaDTO updateDilemma;


	public UpdateDilemmaUtil(ParmsUpdateDilemmaHandler updateDilemmaHandler, UpdateDilemmaDTO updateDilemma) {
		this.updateDilemmaHandler = updateDilemmaHandler;
		this.updateDilemma = updateDilemma;
	}

	public int inaccessibleForUpdate(Collection<IShareable> shareables) {
		
		// With no DTO the shareables are not recorded, and then the collection is not iterated at
		// all.
		if(updateDilemma!=null) {
			for(IShareable shareable : shareables) {
				updateDilemma.getInaccessibleForUpdate().add(CoreUtil.translateShareable(shareable));
			}
		}
		
		// With no handler or no instruction set, 0 is returned; otherwise CoreUtil converts the
		// stored instruction.
		if(updateDilemmaHandler==null || updateDilemmaHandler.inaccessibleForUpdateInstruction==null) {
			return 0;
		}

		return CoreUtil.getDilemmaInstruction(updateDilemmaHandler.inaccessibleForUpdateInstruction, 0);
	}

	public int siblingSharesToAdd(Collection<IShareable> shareables) {
		
		if(updateDilemma!=null) {
			for(IShareable shareable : shareables) {
				updateDilemma.getSiblingSharesToAdd().add(CoreUtil.translateShareable(shareable));
			}
		}
		
		if(updateDilemmaHandler==null || updateDilemmaHandler.siblingSharesToAddInstruction==null) {
			return 0;
		}
		
		return CoreUtil.getDilemmaInstruction(updateDilemmaHandler.siblingSharesToAddInstruction, 0);
	}

	public Boolean getPreserveLocalChanges() {
			
		if(updateDilemmaHandler!=null) {
			return updateDilemmaHandler.preserveLocalChanges;
		}
		
		return null;
	}
	
	public IFileContentMerger getFileContentMerger() {
			
		if(updateDilemmaHandler!=null) {
			String commandLine = updateDilemmaHandler.externalAutoResolveTool;
			// A null or empty command line returns null without asking SharingManager for a
			// merger.
			if(commandLine!=null && !commandLine.isEmpty()) {
				IFileContentMerger contentMerger = SharingManager.getInstance().getFileContentMerger(commandLine);
				return contentMerger;
			}
		}
		
		return null;
	}		
}
