/*
 * Answers each dilemma raised while creating a current patch by forwarding it to the handler
 * returned by getUpdateCurrentPortDilemmaHandler, so every result here is that handler's result.
 * Each of the six overrides asks for the handler anew on every call, so a subclass that overrides
 * that getter redirects all of them at once.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;

import java.util.Collection;
import java.util.Map;

/**
 * Delegates all dilemmas to the default update current patch dilemma handler.
 */
public class CreateCurrentPatchDilemmaHandler extends AbstractPortingDilemmaHandler {

	/**
	 * Single lookup point used by every override below; it returns whatever
	 * UpdateCurrentPatchDilemmaHandler.getDefault_2 supplies.
	 */
	public UpdateCurrentPatchDilemmaHandler getUpdateCurrentPortDilemmaHandler() {
		return UpdateCurrentPatchDilemmaHandler.getDefault_2();
	}
	
	@Override
	public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap) {
		return getUpdateCurrentPortDilemmaHandler().uncheckedInChanges(configurationToChangesMap);
	}

	@Override
	public CommitDilemmaHandler getCommitDilemmaHandler() {
		// The commit and backup sub-handlers are also taken from the update handler rather than
		// created here.
		return getUpdateCurrentPortDilemmaHandler().getCommitDilemmaHandler();
	}

	@Override
	public BackupDilemmaHandler getBackupDilemmaHandler() {
		return getUpdateCurrentPortDilemmaHandler().getBackupDilemmaHandler();
	}
	
	@Override
	public int deletedContent(Collection<IShareable> contentDeleted) {
		return getUpdateCurrentPortDilemmaHandler().deletedContent(contentDeleted);
	}
	
	@Override
	public int inaccessibleForUpdate(Collection<IShareable> shareables) {
		return getUpdateCurrentPortDilemmaHandler().inaccessibleForUpdate(shareables);
	}
	
	@Override
	public int siblingSharesToAdd(Collection<IShareable> shareables) {
		return getUpdateCurrentPortDilemmaHandler().siblingSharesToAdd(shareables);
	}
}
