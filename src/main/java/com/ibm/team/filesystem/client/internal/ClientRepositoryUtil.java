/*
 * Static helpers for finding team repositories: choosing a default repository from the platform's
 * repository service, getting the repository an item handle came from, checking a progress monitor
 * for cancellation, and testing whether an item is known to a repository's item manager.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public class ClientRepositoryUtil {

	public static ITeamRepository getDefaultRepository() {
		ITeamRepository[] repositories = TeamPlatform.getTeamRepositoryService().getTeamRepositories();
		// A sole repository is returned even when it is not logged in.
		if (repositories.length == 1) {
			return repositories[0];
		}
		// Otherwise a result exists only when exactly one repository is logged in; a second
		// logged-in one resets it to null and found keeps it null, so zero or several logged-in
		// repositories give null.
		boolean found = false;
		ITeamRepository targetRepository = null;
		for (int i = 0; i < repositories.length; i++) {
			ITeamRepository teamRepository = repositories[i];
			if (teamRepository.loggedIn()) {
				if (found) {
					targetRepository = null;
				} else {
					targetRepository = teamRepository;
					found = true;
				}
			}
		}
		return targetRepository;
	}

	public static ITeamRepository getRepository(IItemHandle sharedItem) throws IllegalArgumentException {
		// Only an origin that is an ITeamRepository counts as shared; any other origin, including
		// null, is rejected.
		Object origin = sharedItem.getOrigin();
		if (origin instanceof ITeamRepository) {
			return (ITeamRepository)origin;
		}
		throw new IllegalArgumentException("Argument was not a shared item");
	}

	public static void checkCanceled(IProgressMonitor monitor) throws OperationCanceledException{
		// A null monitor can never cancel.
		if (monitor != null && monitor.isCanceled()){
			throw new OperationCanceledException(Messages.ClientRepositoryUtil_0);
		}
	}

	public static boolean isSharedItem(ITeamRepository repo, IItem toTest) {
		try {
			// An item counts as shared when the item manager holds an immutable state for it.
			if (repo.itemManager().getImmutableState(toTest) != null) {
				return true;
			}
		} catch (IllegalArgumentException e) {
			// an item the item manager does not know is not shared
		}
		return false;
	}
}
