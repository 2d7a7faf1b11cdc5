/*
 * Static helpers for the REST layer. They look up a repository by URL and build typed item handles
 * from item id strings. They turn a status tree into readable error text, listing each distinct
 * stack trace once with the messages of the statuses that carry it. They also classify a local
 * path as file, folder or symbolic link. The helpers share no state apart from the line separator
 * read once from the system property.
 */
package com.ibm.team.filesystem.client.internal.rest;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SubMonitor;

public class CommonUtil {
	private static char[] LINE_SEPARATOR = System.getProperty("line.separator").toCharArray(); //$NON-NLS-1$

	/**
	 * Throws instead of returning null, so callers can use the result without checking it.
	 */
	public static ITeamRepository getTeamRepository(String repositoryUrl) throws TeamRepositoryException {
		ITeamRepository repo = RepositoryUtils.getTeamRepository(repositoryUrl, 4);
		if (repo == null) {
			throw new TeamRepositoryException(NLS.bind(Messages.CommonUtil_0, repositoryUrl, new Object[0]));
		}
		return repo;
	}

	/**
	 * Each create method parses the string with UUID.valueOf and builds a handle of the matching
	 * item type from the item id alone.
	 */
	public static IWorkspaceHandle createWorkspaceHandle(ITeamRepository repo, String itemId) {
		return (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemId), null);
	}

	public static IComponentHandle createComponentHandle(ITeamRepository repo, String itemId) {
		return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemId), null);
	}

	public static IContributorHandle createContributorHandle(ITeamRepository repo, String itemId) {
		return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemId), null);
	}

	public static IChangeSetHandle createChangeSetHandle(ITeamRepository repo, String itemId) {
		return (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemId), null);
	}

	public static IBaselineSetHandle createBaselineSetHandle(ITeamRepository repo, String itemId) {
		return (IBaselineSetHandle) IBaselineSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemId), null);
	}

	public static IFolderHandle createFolderHandle(ITeamRepository repo, String itemId) {
		return (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemId), null);
	}

	/**
	 * Returns an empty list when itemIds is null or the repository cannot be found. Otherwise
	 * there is one handle per id, in input order, including duplicates.
	 */
	public static List<? extends IItemHandle> createHandles(IItemType itemType, String repositoryUrl, String[] itemIds) {
		List<IItemHandle> handles = new ArrayList<>();
		if (itemIds != null) {
			try {
				ITeamRepository repo = getTeamRepository(repositoryUrl);
				for (String itemId : itemIds) {
					handles.add(itemType.createItemHandle(repo, UUID.valueOf(itemId), null));
				}
				return handles;
			} catch (TeamRepositoryException ex) {
				// unable to obtain the repository -- but return an empty list
			}

		}
		return handles;
	}

	/**
	 * Map key that groups exceptions by where they were thrown. It is built from the frames of the
	 * exception followed by those of its causes.
	 */
	private static class StackTrace {
		private StackTraceElement[] trace;

		private Throwable e;

		public StackTrace(Throwable e) {
			ArrayList<StackTraceElement> stackTrace = new ArrayList<>();
			Throwable cause = e;
			// At most 20 throwables are walked: the exception itself plus 19 causes. This bounds
			// the loop if a cause chain refers back to itself.
			for (int paranoia = 0; cause != null && paranoia < 20; paranoia++, cause = cause.getCause()) {
				for (StackTraceElement element : cause.getStackTrace()) {
					stackTrace.add(element);
				}
			}
			this.trace = stackTrace.toArray(new StackTraceElement[stackTrace.size()]);
			this.e = e;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Only the flattened frames take part in hashing and equality, so two distinct
			// exceptions thrown along the same path with different messages are equal keys.
			result = prime * result + Arrays.hashCode(trace);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			StackTrace other = (StackTrace) obj;
			if (!Arrays.equals(trace, other.trace))
				return false;
			return true;
		}

		/**
		 * For a grouped key this is the exception of the first status that was recorded, since
		 * later equal keys never replace it.
		 */
		public Throwable getException() {
			return e;
		}
	}

	private static void appendException(final StringBuffer errorMsg, Throwable e) {
		if (e != null) {
			// Adapter that sends printStackTrace output straight into the shared StringBuffer;
			// close and flush have nothing to do.
			Writer errorBuffer = new Writer() {
				@Override
				public void close() throws IOException {
				}

				@Override
				public void flush() throws IOException {
				}

				@Override
				public void write(char[] cbuf, int off, int len) throws IOException {
					errorMsg.append(cbuf, off, len);
				}
			};
			e.printStackTrace(new PrintWriter(errorBuffer));
			errorMsg.append(LINE_SEPARATOR);

		}
	}

	/**
	 * For each group, the text lists the messages of its statuses, then one stack trace, then a
	 * blank line. Statuses without an exception are left out, and the order of the groups follows
	 * HashMap iteration.
	 */
	public static String getStatusErrors(FileSystemStatusException e) {
		StringBuffer errorMsg = new StringBuffer();

		HashMap<StackTrace, List<IStatus>> exceptions = new HashMap<>();
		IStatus status = e.getStatus();
		if (status != null) {
			findStatuses(exceptions, status);
		}
		for (Map.Entry<StackTrace, List<IStatus>> entry : exceptions.entrySet()) {
			for (IStatus statusToReport : entry.getValue()) {
				errorMsg.append(statusToReport.getMessage()).append(LINE_SEPARATOR);
			}
			if (entry.getKey() != null) {
				appendException(errorMsg, entry.getKey().getException());
			}
			errorMsg.append(LINE_SEPARATOR);
		}
		return errorMsg.toString();
	}

	/**
	 * Depth-first walk. A status is recorded before its children, so within a group parents come
	 * before their descendants.
	 */
	private static void findStatuses(HashMap<StackTrace, List<IStatus>> exceptions, IStatus status) {
		if (status.getException() != null) {
			StackTrace stackTrace = new StackTrace(status.getException());
			List<IStatus> statusForException = exceptions.get(stackTrace);
			if (statusForException == null) {
				statusForException = new ArrayList<>();
				exceptions.put(stackTrace, statusForException);
			}
			statusForException.add(status);
		}
		if (status.isMultiStatus()) {
			for (IStatus childStatus : ((MultiStatus) status).getChildren()) {
				findStatuses(exceptions, childStatus);
			}
		}
	}

	public static ResourceType getResourceType(ILocation location, IProgressMonitor progress)
			throws FileSystemException {
		// Returns null when the location cannot be adapted to a file-system path.
		IPath path = location.getAdapter(IPath.class);
		if (path == null) {
			return null;
		}
		return getResourceType(path, progress);
	}

	public static ResourceType getResourceType(IPath path, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		IFileStore fileStorage = EFS.getLocalFileSystem().getStore(path);
		try {
			IFileInfo fileInfo = fileStorage.fetchInfo(EFS.NONE, monitor.newChild(100));
			// The symbolic link test comes first, so a link that points to a directory reports
			// SYMBOLIC_LINK and not FOLDER.
			if (fileInfo.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
				return ResourceType.SYMBOLIC_LINK;
			} else if (fileInfo.isDirectory()) {
				return ResourceType.FOLDER;
			} else if (!fileInfo.exists()) {
				return null;
			}
			return ResourceType.FILE;
		} catch (CoreException e) {
			throw new FileSystemException(NLS.bind(Messages.PathUtils_1, path.toString(), new Object[0]), e);
		}

	}

}
