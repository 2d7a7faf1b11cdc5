package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetronomeModel;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.util.RepositoryUtil;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Utility methods for interacting with repositories.
 */
public class RepositoryUtils {
	/**
	 * This class cannot be instantiated
	 */
	private RepositoryUtils() {
	}

	/**
	 * Get access to the team repository associated with the the sharing
	 * descriptor.
	 * 
	 * @param descriptor
	 *            the {@link ISharingDescriptor}.
	 * @return the {@link ITeamRepository}.
	 */
	public static ITeamRepository getTeamRepository(
			ISharingDescriptor descriptor) throws TeamRepositoryException {
		ITeamRepository repo = getTeamRepositoryById(descriptor.getRepositoryId());
		if(repo == null) {
			throw new TeamRepositoryException(NLS.bind(Messages.RepositoryUtils_2,descriptor.getConnectionName()));
		}
		return repo;
	}

	/**
	 * Get access to the team repository associated with the specified URL
	 * 
	 * @param repositoryURI
	 *            the repository URL
	 * @return the {@link ITeamRepository}.
	 */
	public static ITeamRepository getTeamRepository(String repositoryURI) {
		return getTeamRepository(repositoryURI, 0);
	}

	/**
	 * Get access to the team repository associated with the specified URL
	 * 
	 * @param repositoryURI
	 * @param flags
	 * @return
	 */
	public static ITeamRepository getTeamRepository(String repositoryURI, int flags) {
		return MetronomeModel.watch(TeamPlatform.getTeamRepositoryService()
				.getTeamRepository(repositoryURI, flags));
	}
	
	public static ITeamRepository getTeamRepository(String repositoryURI, UUID id) {
		return getTeamRepository(repositoryURI, 0, id);
	}

	public static ITeamRepository getTeamRepository(String repositoryURI, int flags,
			UUID id) {
		if(repositoryURI == null) {
			throw new IllegalArgumentException();
		}
		if(id == null) {
			throw new IllegalArgumentException();
		}
		
		//Unless flag bit 1 is set, reuse a known repository with this id
		if((flags & 1) != 1) {
			ITeamRepository[] repos = TeamPlatform.getTeamRepositoryService().getTeamRepositories();
			for(int i = 0; i < repos.length; i++) {
				if(id.equals(repos[i].getId())) {
					return repos[i];
				}
			}
		}
		
		ITeamRepository repo = TeamPlatform.getTeamRepositoryService()
				.getTeamRepository(repositoryURI, flags);
		
		//Give the repository the expected id if it has none yet
		if(repo != null && repo.getId() == null) {
			try {
				repo.setId(id);
			} catch(Exception e) {
				//Failing to set the id is tolerated
			}
		}
		return MetronomeModel.watch(repo);
	}
	
	/**
	 * Unlike the overload that takes the URI first, a null or empty URI is accepted when a known
	 * repository already matches the id. An exception is thrown instead of returning null.
	 */
	public static ITeamRepository getTeamRepository(UUID id, String repositoryURI,
			int flags) throws TeamRepositoryException {
		
		if(id == null) {
			throw new IllegalArgumentException();
		}
		
		if((flags & 1) != 1) {
			ITeamRepository[] repos = TeamPlatform.getTeamRepositoryService().getTeamRepositories();
			for(int i = 0; i < repos.length; i++) {
				if(id.equals(repos[i].getId())) {
					return repos[i];
				}
			}
		}
		
		if(repositoryURI == null || repositoryURI.length() == 0) {
			throw new TeamRepositoryException(Messages.RepositoryUtils_0);
		}
		
		ITeamRepository repo = TeamPlatform.getTeamRepositoryService()
				.getTeamRepository(repositoryURI, flags);
		
		if(repo == null) {
			throw new TeamRepositoryException(NLS.bind(Messages.RepositoryUtils_3, repositoryURI));
		}
		
		// A set id that does not match the expected one means the URI points at a different
		// repository.
		if(repo.getId() == null) {
			try {
				repo.setId(id);
			} catch(Exception e) {
				//Failing to set the id is tolerated
			}
		} else if(!id.equals(repo.getId())) {
			throw new TeamRepositoryException(NLS.bind(Messages.RepositoryUtils_1, repositoryURI));
		}
		
		return MetronomeModel.watch(repo);
	}
	
	/**
	 * Returns null when nothing matches. repoId must not be null.
	 */
	public static ITeamRepository getTeamRepositoryById(UUID repoId) {
		ITeamRepository repositories[] = TeamPlatform.getTeamRepositoryService().getTeamRepositories();

		for (ITeamRepository repo : repositories) {
			// check if the id of a known repo matches, then fall back to its root item id
			if (repoId.equals(repo.getId())) {
				return repo;
			}
			
			IRepositoryRoot root = repo.root();
			if(root != null && root.getItemId().equals(repoId)) {
				return repo;
			}
		}
		return null;
	}
	
	public static boolean isRepositoryLoggedIn(ITeamRepository repo) {
		if (repo == null) {
			return false;
		}
		// A nonzero error state counts as not logged in even while the login session exists.
		if (repo.loggedIn() && repo.getErrorState() == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * compensate for MultiStatus failing to provide a correct mapping of a status
     * to the severity
     *
	 * @param msg
	 * @param statuses
	 * @throws FileSystemException 
	 */
	public static void throwAppropriateException(String msg, IStatus[] statuses) throws FileSystemException {
		MultiStatus multi =
			new MultiStatus("com.ibm.team.filesystem.client", IStatus.OK, statuses, msg, null);
		throwAppropriateException(msg, multi);
	}
	
	/**
	 * Like {@link #throwAppropriateException(String, IStatus[])}, writing each status that is not
	 * OK to the log first when a log is given.
	 */
	public static void throwAppropriateExceptionWithLog(String msg, IStatus[] statuses, Log log) throws FileSystemException {
		if (log != null) {
			for (IStatus status : statuses) {
				if (!status.isOK()) {
					log.error(status.getMessage(), status.getException());
				}
			}
		}
		throwAppropriateException(msg, statuses);
	}

	/**
	 * compensate for MultiStatus failing to provide a correct mapping of a status
     * to the severity
     *
	 * @param msg
	 * @param status
	 * @throws FileSystemException 
	 */
	public static void throwAppropriateException(String msg, IStatus status) throws FileSystemException {
		IStatus multi;
		// A non-multi status is wrapped so its severity can be tested with matches.
		if( status.isMultiStatus() ) {
			multi = status;
		} else {
			multi = new MultiStatus("com.ibm.team.filesystem.client", IStatus.OK, new IStatus[] { status }, msg, null);
		}
		
		if( multi.isOK() ) {
			return;
		} else if( multi.matches(IStatus.ERROR) ) {
			throw new FileSystemStatusException(multi);
		} else if( multi.matches(IStatus.CANCEL) ) {
			throw new OperationCanceledException();
		} else {
			throw new FileSystemStatusException(multi);
		}
	}

	public static IContributorHandle getLoggedInContributor(ITeamRepository repo) throws NotLoggedInException {
		IContributorHandle contributor = repo.loggedInContributor();
		if(contributor == null) {
			NotLoggedInException e = new NotLoggedInException(repo.getRepositoryURI());
			e.setOrigin(repo);
			throw e;
		}
		return contributor;
	}
	
	/**
	 * Returns null when neither the repository nor its URI yields an id. An id found from the URI
	 * is cached on the repository.
	 */
	public static UUID getRepositoryId(ITeamRepository repository) {
		UUID id = repository.getId();
		if(id == null) {
			id = RepositoryUtil.getRepositoryId(repository.getRepositoryURI());
			if(id != null) {
				repository.setId(id);
			}
		}
		
		return id;
	}
}
