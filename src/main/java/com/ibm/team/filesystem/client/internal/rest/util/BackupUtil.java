/*
 * Builds a backup dilemma handler from optional request parameters and turns each backup into a
 * shed into a DTO. With no parameters the handler always enables backup and keeps the base class's
 * size and lifespan values. With parameters it takes the enabled flag from them, and the size and
 * lifespan fall back to the base values when left null. Both variants add a record to the caller's
 * list when that list is non-null.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBackupDilemmaHandler;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.BackupInShedDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.FilesystemRestClientDTOchangesetFactory;

import java.util.List;

public class BackupUtil {

	public static BackupDilemmaHandler getBackupDilemmaHandler(final ParmsBackupDilemmaHandler backupInstructions, final List<BackupInShedDTO> backedUpInShed) {
		BackupDilemmaHandler dilemmaHandler;
		// A null parameter object means backup is always on; getMaxFileSize and
		// getPreferredShedLifespan are not overridden here, so the base class decides them.
		if (backupInstructions == null) {
			dilemmaHandler = new BackupDilemmaHandler() {

				@Override
				public boolean backupEnabled() {
					return true;
				}

				@Override
				public void backedUpInShed(IShareable shareable, ILocation shedLocation) {
					// A null list means the caller wants no report, so backups still happen but
					// are not recorded.
					if (backedUpInShed != null)
						backedUpInShed.add(translateBackupInShed(shareable, shedLocation));

				}
			};
		} else {
			dilemmaHandler = new BackupDilemmaHandler() {

				@Override
				public boolean backupEnabled() {
					return backupInstructions.backupEnabled;
				}

				@Override
				public int getMaxFileSize() {
					// A null Integer means the value was not supplied, so the base class default
					// is used; a non-null value is unboxed and returned.
					if (backupInstructions.maxFileSize == null)
						return super.getMaxFileSize();
					return backupInstructions.maxFileSize;
				}

				@Override
				public int getPreferredShedLifespan() {
					if (backupInstructions.preferredShedLifespan == null)
						return super.getPreferredShedLifespan();
					return backupInstructions.preferredShedLifespan;
				}

				@Override
				public void backedUpInShed(IShareable shareable, ILocation shedLocation) {
					if (backedUpInShed != null)
						backedUpInShed.add(translateBackupInShed(shareable, shedLocation));

				}
			};
		}
		return dilemmaHandler;
	}

	private static BackupInShedDTO translateBackupInShed(IShareable shareable, ILocation shedLocation) {
		BackupInShedDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createBackupInShedDTO();
		result.setShareable(CoreUtil.translateShareable(shareable));
		// The shed location is stored as a platform-specific path string rather than an ILocation,
		// so it can travel in the DTO.
		result.setShedLocation(shedLocation.toOSString());
		return result;
	}
}
