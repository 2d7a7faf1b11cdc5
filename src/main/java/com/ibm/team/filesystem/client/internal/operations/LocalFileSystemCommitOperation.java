package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileSystemStatus;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IShareableVisitor;
import com.ibm.team.filesystem.client.internal.LocalFileStorage;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.ShareableFile;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaStore;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.DilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.client.IContentManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.utils.ContentLineDelimiterError;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.utils.HashComputingInputStream;
import com.ibm.team.repository.common.utils.LineDelimiterVerifier;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.team.repository.common.utils.TemporaryOutputStream;
import com.ibm.team.repository.common.utils.VerifyConvertToCRInputStream;
import com.ibm.team.repository.common.utils.VerifyConvertToCRLFInputStream;
import com.ibm.team.repository.common.utils.VerifyConvertToLFInputStream;
import com.ibm.team.repository.common.utils.VerifyLineDelimiterInputStream;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceConnection.IConfigurationOp;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.zip.Checksum;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * The operation used to commit local changes for a set of
 * resources associated with a workspace.
 */
public class LocalFileSystemCommitOperation extends FileSystemOperation {

	protected static class ItemResourcePair {
		public IFileStorage resource;
		public IVersionable item;
		ItemResourcePair(IFileStorage resource, IVersionable item) {
			this.resource = resource;
			this.item = item;
		}
	}
	
	private final ITeamRepository repository;
	private final IWorkspaceConnection workspace;
	private final IPath root;
	private IComponentHandle component;
	private IChangeSetHandle changeSet;
	private final String encoding; // Encoding to use for all lines
	private final Collection toDelete; /* of Shareable */

	private Map<UUID, Long> uploadContentSize = new HashMap();
	private Map<UUID, Checksum> uploadHashCode = new HashMap();
	private Map<UUID, Boolean> uploadIsExecutable = new HashMap();
	private Map<UUID, Content> uploadContent = new HashMap();
	protected IShareable[] toCommit;
	private final CommitDilemmaHandler commitProblemHandler;

	/**
	 * Orders only by path segment count, so items at the same depth compare equal and keep their
	 * collection order. Sorting parents before children relies on a parent always having fewer
	 * segments than its child, e.g. a/b (2) sorts before a/b/c (3).
	 */
	private Comparator topologicalOrder = new Comparator() {
		public int compare(Object o1, Object o2) {
			final IPath path1;
			final IPath path2;
			if (o1 instanceof IFileStorage) {
				path1 = ((IFileStorage) o1).getFullPath();
				path2 = ((IFileStorage) o2).getFullPath();
			} else if (o1 instanceof Shareable) {
				path1 = ((Shareable) o1).getLocalFullPath();
				path2 = ((Shareable) o2).getLocalFullPath();
			} else {
				throw new IllegalArgumentException();
			}
			// Both objects must be the same kind. A mix of IFileStorage and Shareable makes the
			// second cast throw ClassCastException.
			return path1.segmentCount() - path2.segmentCount();
		}
	};

	/**
	 * Creates a commit operation to commit changes for all resources associated
	 * with the specified <code>workspace</code>.
	 *
	 * @param workspace
	 *            the workspace connection associated with the resources to
	 *            commit
	 * @param changeSet
	 *            the changeSet to be associated with the commit
	 * @param root
	 *            the local root path for the resources
	 * @param commitProblemHandler
	 *            a problem handler that will be used by the commit (if null, the
	 *            default one is used)
	 */
	public LocalFileSystemCommitOperation(IWorkspaceConnection workspace, IChangeSetHandle changeSet, IPath root,
			CommitDilemmaHandler commitProblemHandler) throws FileSystemClientException, TeamRepositoryException {
		this(workspace, changeSet, root, null, commitProblemHandler);
	}

	/**
	 * Creates a commit operation to commit changes for the specified
	 * <code>resources</code> that are related to the specified
	 * <code>workspace</code>.
	 *
	 * @param workspace
	 *            the workspace connection associated with the resources to
	 *            commit
	 * @param changeSet
	 *            the changeSet to be associated with the commit
	 * @param root
	 *            the local root path for the resources; must not be null
	 * @param shareables
	 *            shareables to be committed from this workspace. All shareables
	 *            must be under <code>root</code>. Setting shareables to null
	 *            means that all shares of this workspace, located under
	 *            the specified <code>root</code>, are going to be committed
	 * @param commitProblemHandler
	 *            a problem handler that will be used by the commit (if null, the
	 *            default one is used)
	 */
	public LocalFileSystemCommitOperation(IWorkspaceConnection workspace, IChangeSetHandle changeSet, IPath root,
			IShareable[] shareables, CommitDilemmaHandler commitProblemHandler) throws FileSystemClientException,
			TeamRepositoryException {
		// A null handler is replaced by the default in both the superclass and this field, so
		// commitProblemHandler is never null.
		super(commitProblemHandler == null ? CommitDilemmaHandler.getDefault_3() : commitProblemHandler);
		this.commitProblemHandler = commitProblemHandler == null ? CommitDilemmaHandler.getDefault_3()
				: commitProblemHandler;
		if (workspace == null) {
			throw new IllegalArgumentException();
		}
		this.workspace = workspace;
		this.changeSet = changeSet;
		this.repository = workspace.teamRepository();
		this.toCommit = shareables;
		if (root == null) {
			throw new IllegalArgumentException();
		}
		// The root must already be shared with this workspace's resolved workspace, or
		// construction fails before any work is done.
		if (!SharingManager.getInstance().isConnectionShared(root, workspace.getResolvedWorkspace())) {
			throw new IllegalStateException();
		}

		this.root = root;
		this.toDelete = new ArrayList();
		// Every upload and line-delimiter conversion uses this single encoding, taken from the JVM
		// default or "us-ascii" when that property is absent.
		String defaultEncoding = System.getProperty("file.encoding"); //$NON-NLS-1$
		if (defaultEncoding == null) {
			this.encoding = "us-ascii"; //$NON-NLS-1$
		} else {
			this.encoding = defaultEncoding;
		}
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemClientException, TeamRepositoryException {
		// Eight units: collect, verify shares, fetch change set, deletions, new items, uploads,
		// commit and metadata, one unit each.
		SubMonitor progress = SubMonitor.convert(monitor, 8);
		List<Shareable> newShareables = new ArrayList();
		List modifiedResources = new ArrayList();
		List deletedResources = new ArrayList();
		List<IShare> shares = new ArrayList();
		Map versionablesToSave = new HashMap();

		// Collect the resources that have changed
		collectChangedResources(newShareables, modifiedResources, deletedResources, shares, progress.newChild(1));
		// check the shares involved in the commit
		if (shares.size() > 0) {
			final VerifySharesOperation verifyOp = new VerifySharesOperation(root, commitProblemHandler);
			verifyOp.addToVerify(workspace, shares);
			verifyOp.run(progress.newChild(1));
		}

		if (monitor.isCanceled())
			throw new OperationCanceledException();

		// Order them by path depth so that parents come before their children
		Collections.sort(newShareables, topologicalOrder);
		Collections.sort(modifiedResources, topologicalOrder);
		Collections.sort(deletedResources, topologicalOrder);

		// Fetch the change set to find the component the changes belong to
		final IChangeSet cs = (IChangeSet) repository.itemManager().fetchCompleteItem(changeSet,
				1, progress.newChild(1));
		this.component = cs.getComponent();

		ArrayList<IConfigurationOp> ops = new ArrayList<>();
		// Create ConfigurationOp's for the items that have been deleted (files and folders)
		applyDeletions(deletedResources, ops, progress.newChild(1));
		// Create versionables for the resources that don't exist in the configuration yet
		createNewVersionables(newShareables, versionablesToSave, progress.newChild(1));
		// Upload content of the modified files
		uploadContents(modifiedResources, versionablesToSave, progress.newChild(1));

		monitor.subTask(Messages.LocalFileSystemCommitOperation_1);

		if (monitor.isCanceled())
			throw new OperationCanceledException();

		// Commit the change set
		IUpdateReport updateReport = commit(ops, versionablesToSave, progress.newChild(1));
		monitor.subTask(Messages.LocalFileSystemCommitOperation_2);
		updateMetaData(versionablesToSave, this.toDelete, updateReport, progress.newChild(1));
	}

	private void applyDeletions(List deletedRoots, ArrayList<IConfigurationOp> ops, IProgressMonitor reporter)
			throws TeamRepositoryException, FileSystemClientException {
		if (reporter.isCanceled()) {
			throw new OperationCanceledException();
		}
		if (deletedRoots.isEmpty()) {
			return;
		}
		SubMonitor progress = SubMonitor.convert(reporter, deletedRoots.size());
		// The list is sorted shallow to deep, so walking it backwards emits child deletions before
		// their parent folders' deleteSubtree ops.
		ListIterator i = deletedRoots.listIterator(deletedRoots.size());
		// Walk the list in reverse so we process leaves first
		while (i.hasPrevious()) {
			IFileStorage storage = (IFileStorage) i.previous();
			IVersionableHandle item = storage.getRemote();
			if (item instanceof IFolderHandle) {
				ops.add(workspace.configurationOpFactory().deleteSubtree((IFolderHandle) storage.getRemote()));
			} else {
				ops.add(workspace.configurationOpFactory().delete(item));
			}
			progress.worked(1);
		}
	}

	private IUpdateReport commit(ArrayList<IConfigurationOp> ops, Map versionablesToSave, IProgressMonitor reporter)
			throws TeamRepositoryException {
		IWorkspaceConnection.IConfigurationOpFactory opFactory = workspace.configurationOpFactory();
		for (Iterator it = versionablesToSave.values().iterator(); it.hasNext();) {
			ItemResourcePair element = (ItemResourcePair) it.next();
			ops.add(opFactory.save(element.item));
		}
		// No server commit is made when nothing was deleted, created or modified.
		return !ops.isEmpty() ? workspace.commit(changeSet, ops, reporter) : null;
	}

	/**
	 * Use the repository to allocate new Versionable items for the resources
	 * that are new and record them to be saved.
	 * Traverse the path from parent to child and keep track of IFolderHandles
	 * so that we can compose new IVersionables pointing to the correct parents
	 */
	private void createNewVersionables(List<Shareable> newShareables, Map versionablesToSave, IProgressMonitor progress)
			throws TeamRepositoryException, FileSystemClientException {
		if (progress.isCanceled()) {
			throw new OperationCanceledException();
		}

		// Four units per shareable. A file takes two units for its upload, and a folder takes one
		// to resolve its path and one to create it.
		SubMonitor mkdirsProgress = SubMonitor.convert(progress, newShareables.size() * 4);

		// Keep track of all the IFolderHandles that we create so
		// that we can walk up the path and know what is the
		// parent in a path that doesn't currently exist
		Map pathMap = new HashMap();

		IConfiguration configuration = workspace.configuration(component);
		IFolderHandle configRootFolder = configuration.rootFolderHandle(null);

		// Parents come first in this list, so a new folder is in pathMap before any new child
		// looks up its parent.
		for (Shareable shareable: newShareables) {
			IFileStorage resource = shareable.getFileStorage();
			IVersionable versionable = null;
			if (!resource.isFolder()) {
				versionable = upload(repository.contentManager(), shareable, mkdirsProgress.newChild(2));
				mkdirs(versionablesToSave, versionable, resource, pathMap, configRootFolder);
			} else {
				IVersionableHandle resolvedPathHandle = null;
				resolvedPathHandle = configuration.resolvePath(configRootFolder, resource.getFullPath().segments(),
						mkdirsProgress.newChild(1));
				// An existing folder at this path is reused as the parent instead of being created
				// again. A file found at a folder path is an error.
				if (resolvedPathHandle != null) {
					// We found a matching item for this path...
					if (resolvedPathHandle instanceof IFolderHandle) {
						// if it happens to be an IFolderHandle, keep
						// it in the list.
						pathMap.put(resource.getFullPath(), resolvedPathHandle);
					} else {
						// but, if it is not, we have a problem
						throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR,
								466, NLS.bind(
										Messages.LocalFileSystemCommitOperation_3, resource.getFullPath()), null));
					}
				} else {
					versionable = (IFolder) IFolder.ITEM_TYPE.createItem();
					pathMap.put(resource.getFullPath(), versionable);
					mkdirs(versionablesToSave, versionable, resource, pathMap, configRootFolder);
					mkdirsProgress.worked(1);
				}
			}
		}
	}

	private void mkdirs(Map versionables, IVersionable versionable, IFileStorage resource, Map pathMap,
			IFolderHandle configRootFolder) throws TeamRepositoryException {
		// A null parent, only when the resource has no parent, falls back to the configuration
		// root. The assertion before it fails when assertions are enabled.
		IFolderHandle parentFolder = determineParentFolder(resource, versionable, pathMap);
		if (parentFolder == null) {
			// Fall back to the root folder of the configuration
			parentFolder = configRootFolder;
		}
		versionable.setName(resource.getName());
		versionable.setParent(parentFolder);
		// Keyed by item ID. A later entry for the same item replaces the earlier one, and
		// updateMetaData looks entries up by the same ID.
		versionables.put(versionable.getItemId(), new ItemResourcePair(resource, versionable));
	}

	private IFolderHandle determineParentFolder(IFileStorage resource, IVersionable versionable, Map pathMap)
			throws TeamRepositoryException {
		IFileStorage parent = resource.getParent();
		if (parent == null) {
			Assert.isTrue(false, Messages.LocalFileSystemCommitOperation_4);
			return null;
		}
		// A folder created in this commit takes priority over the parent's existing remote handle.
		IFolderHandle parentFolder = (IFolderHandle) pathMap.get(parent.getFullPath());
		if (parentFolder == null) {
			parentFolder = (IFolderHandle) parent.getRemote(); // mapped to a resolved folder in the config
		}
		return parentFolder;
	}

	private void uploadContents(List<Shareable> modifiedShareables, Map versionablesToSave, IProgressMonitor reporter)
			throws FileSystemClientException, TeamRepositoryException {
		if (reporter.isCanceled()) {
			throw new OperationCanceledException();
		}

		// Two units are reserved per file, but upload takes only one, so half the range goes
		// unreported.
		SubMonitor progress = SubMonitor.convert(reporter, modifiedShareables.size() * 2);
		IContentManager contentManager = repository.contentManager();
		for (Object element: modifiedShareables) {
			Shareable shareable = (Shareable) ((IFileStorage) element).getShareable();
			IFileItem fileVersionable = upload(contentManager, shareable, progress.newChild(1));
			versionablesToSave.put(fileVersionable.getItemId(),
					new ItemResourcePair(shareable.getFileStorage(), fileVersionable));
		}
	}

	private IFileItem upload(IContentManager contentManager, Shareable shareable, IProgressMonitor progress)
			throws FileSystemClientException, TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		IFileStorage file = shareable.getFileStorage();
		IFileItemHandle fileVersionableHandle = (IFileItemHandle) file.getRemote();
		IFileItem fileVersionable = null;
		if (fileVersionableHandle == null) {
			fileVersionable = (IFileItem) IFileItem.ITEM_TYPE.createItem();
		} else {
			fileVersionable = (IFileItem) workspace.configuration(component).fetchCompleteItem(fileVersionableHandle,
					null);
			fileVersionable = (IFileItem) fileVersionable.getWorkingCopy();
		}
		final UUID predecessor;
		// A new item has no content, so it is stored with no predecessor.
		if (fileVersionable.getContent() == null) {
			predecessor = null;
		} else {
			// We still submit the predecessor even if the
			// current content differs from the predecessor.
			predecessor = fileVersionable.getContent().getContentId();
		}

		LineDelimiter lineDelimiter = shareable.getLineDelimiter();
		String contentType = shareable.getContentType();
		if (contentType == null) {
			contentType = URLConnection.guessContentTypeFromName(shareable.getLocalFullPath().lastSegment());
			if (contentType == null) {
				contentType = "application/unknown"; //$NON-NLS-1$
			}
		}
		boolean inferredLineDelimiter = false;
		if (lineDelimiter == null) {
			inferredLineDelimiter = true;
			// With no delimiter set, only content types starting with "text" get the platform
			// delimiter. Everything else is stored as raw bytes.
			if (contentType.startsWith("text")) { //$NON-NLS-1$
				lineDelimiter = LineDelimiter.LINE_DELIMITER_PLATFORM;
			} else {
				lineDelimiter = LineDelimiter.LINE_DELIMITER_NONE;
			}
		}

		HashComputingInputStream contents = new HashComputingInputStream(new BufferedInputStream(file.getContents()));

		/*
		 * The content storage API requires an inputstream but for text content
		 * we need to determine the line delimiters used. In order to do this we
		 * simultaneously verify the line delimiters as the content is storing
		 * it. Since streams can only be used once, we have to place a wrapper
		 * around the underlying file content which verifies the line delimiters
		 * and then place another wrapper around that which converts the input
		 * stream into one which the content API can read from. If we do need
		 * to convert line delimiters then we open another stream to the
		 * underlying contents and do the conversion in-flight.
		 */
		InputStream contentsToStore = contents;
		LineDelimiterVerifier verifier = null;
		LineDelimiter expectedLineDelimiter = lineDelimiter;
		if (lineDelimiter != LineDelimiter.LINE_DELIMITER_NONE) {
			try {
				verifier = new VerifyLineDelimiterInputStream(contents, encoding);
			} catch (IOException e) {
				// Wrap the I/O failure for API clients.
				throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR,
						Messages.LocalFileSystemCommitOperation_6, e));
			}
			contentsToStore = new ReaderToInputStream(verifier);
			// LINE_DELIMITER_PLATFORM is resolved to a concrete delimiter so it can be compared
			// with the delimiter the verifier detected.
			if (lineDelimiter == LineDelimiter.LINE_DELIMITER_PLATFORM)
				expectedLineDelimiter = LineDelimiter.getPlatformDelimiter();
		}
		IContent content;
		try {
			content = contentManager.storeContent(contentType, encoding, lineDelimiter, contentsToStore, predecessor,
					monitor.newChild(99));
		} catch (TeamRepositoryException e) {
			Throwable cause = e.getCause();
			// Only a delimiter guessed from the content type may be retried as
			// LINE_DELIMITER_NONE. An explicit shareable setting that fails still propagates the
			// error.
			if (inferredLineDelimiter && cause instanceof ContentLineDelimiterError) {
				/*
				* If the line delimiter was inferred then it is ok to store the
				* content again without line delimiter handling, correcting the
				* error caused by the client-side deduction.
				*/
				verifier = null;
				expectedLineDelimiter = LineDelimiter.LINE_DELIMITER_NONE;
				// The first stream has been consumed, so the file is reopened. The size and
				// checksum recorded below come from this fresh stream.
				contents = new HashComputingInputStream(new BufferedInputStream(file.getContents()));
				monitor.setWorkRemaining(100);
				content = contentManager.storeContent(contentType, encoding, LineDelimiter.LINE_DELIMITER_NONE,
						contents, predecessor, monitor.newChild(99));
			} else {
				throw e;
			}
		}

		// Rewrites the local file only when the file had real delimiters and they differ from the
		// expected ones. A file with no delimiters, or one already matching, is left untouched.
		if (verifier != null && verifier.getLineDelimiter() != expectedLineDelimiter && verifier.getLineDelimiter() != LineDelimiter.LINE_DELIMITER_NONE) {
			/*
			 * If the line delimiter used in the file is not the expected one
			 * then we have just uploaded this file with normalized line
			 * delimiters, so the local file contents are normalized as well.
			 */
			InputStreamReader reader;
			try {
				if (expectedLineDelimiter == LineDelimiter.LINE_DELIMITER_LF) {
					reader = new VerifyConvertToLFInputStream(file.getContents(), encoding);
				} else if (expectedLineDelimiter == LineDelimiter.LINE_DELIMITER_CRLF) {
					reader = new VerifyConvertToCRLFInputStream(file.getContents(), encoding);
				} else if (expectedLineDelimiter == LineDelimiter.LINE_DELIMITER_CR) {
					reader = new VerifyConvertToCRInputStream(file.getContents(), encoding);
				} else {
					// Reaching here means the expected delimiter is not LF, CRLF or CR, which the
					// earlier checks should rule out.
					throw new IllegalStateException();
				}
			} catch (IOException e) {
				// Wrap the I/O failure for API clients.
				throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR, Messages.LocalFileSystemCommitOperation_7, e));
			}
	

			// The hashing stream is replaced by one over the converted text, so the size and
			// checksum recorded below describe the normalized local file, not the bytes uploaded
			// first.
			contents = new HashComputingInputStream(new ReaderToInputStream((InputStreamReader) reader));
			transferContents(file, contents, content.getEstimatedConvertedLength(), monitor.newChild(1));
		}

		fileVersionable.setContent(content);

		boolean isExecutable = file.isExecutable();

		// Always set executable, so that we record the executable state locally.
		fileVersionable.setExecutable(isExecutable);

		fileVersionable.setFileTimestamp(new Date(file.getLocalTimeStamp()));
		final UUID itemId = fileVersionable.getItemId();
		uploadIsExecutable.put(itemId, isExecutable);
		// These per-item maps are read back in updateMetaData by item ID. Every uploaded file must
		// have entries in all four maps, or the unboxing there fails.
		uploadContentSize.put(itemId, new Long(contents.getContentSize()));
		uploadHashCode.put(itemId, contents.getChecksum());
		uploadContent.put(itemId, (Content) content);
		return fileVersionable;
	}

	/*
	 * Writes the converted contents back to the local file, hashing them on the fly.
	 */
	private void transferContents(IFileStorage file, HashComputingInputStream contents, long convertedLength,
			IProgressMonitor monitor) throws FileSystemClientException {
		byte[] buffer = new byte[4096];
		InputStream inputStream = null;
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			// Converted bytes are buffered in full before setContents, so the local file is never
			// read and written at the same time.
			TemporaryOutputStream outputStream = TemporaryOutputStream.getTemporaryOutputStream(convertedLength);
			try {
				int numbytes = contents.read(buffer);
				while (numbytes != -1) {
					outputStream.write(buffer, 0, numbytes);
					numbytes = contents.read(buffer);
				}
				outputStream.close();
				inputStream = outputStream.getInputStream(progress.newChild(50));
				file.setContents(inputStream, progress.newChild(50));
			} finally {
				// Disposed even when the copy fails. The monitor is also marked done on every
				// path.
				outputStream.dispose();
				monitor.done();
			}
		} catch (IOException e) {
			throw new FileSystemClientException(FileSystemStatus.getStatusFor(IStatus.ERROR,
					Messages.LocalFileSystemCommitOperation_8, e));
		} finally {
			try {
				contents.close();
			} catch (IOException e) {
			}
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
			}
		}
	}

	protected IWorkspaceConnection getWorkspace() {
		return workspace;
	}

	protected void updateMetaData(Map versionables, Collection shareablesToForget, IUpdateReport updateReport,
			IProgressMonitor monitor) throws FileSystemClientException, TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		/*
		 * If the commit produced an update report, record the new item state,
		 * the content information (line delimiter, content type and content ID
		 * of what was actually stored) and the component sync times in the
		 * local meta data.
		 */
		if (updateReport != null) {
			SubMonitor subProgress = progress.newChild(75);
			subProgress.setWorkRemaining(10 + updateReport.updates().size());
			
			final CopyFileAreaStore cfa = CopyFileAreaStore.getCopyFileArea(root);
			// we populate reports with elements from updateReport.updates()
			final Map<UUID, IItemUpdateReport> reports = new HashMap(updateReport.updates().size()*4/3);
			for (IItemUpdateReport report : (Collection<IItemUpdateReport>) updateReport.updates()) {
				reports.put(report.item().getItemId(), report);
			}
			
			// We shall loop through the reports until they are all processed. An item is
			// only stored once the shareable of its parent has a resolved remote handle,
			// so a parent folder created in this commit is stored in one pass and its
			// children in a later pass.

			for(;;) {
				// All reports have been processed.
				if(reports.isEmpty()) {
					// Apply any incidental resolution updates
					if(!updateReport.incidentalResolutionUpdates().isEmpty()) {
						final CommitDilemmaHandler commitFilterProblemHandler;
						{
							final DilemmaHandler problemHandler = getDilemmaHandler();
							if(!(problemHandler instanceof CommitDilemmaHandler)) {
								commitFilterProblemHandler = CommitDilemmaHandler.getDefault_3();
							} else {
								commitFilterProblemHandler = (CommitDilemmaHandler) problemHandler;
							}
						}
	
						// Incidental updates are applied with sync problems always ignored, while
						// collisions still go to the caller's commit handler or the default one.
						CommitDilemmaHandler commitFilterIgnoreSyncHandler = new CommitDilemmaHandler(){
							@Override
							public boolean willIgnoreAllSharesOutOfSync() {
								return true;
							}
	
							@Override
							public int collision(Collection<ICollision> collisions,
									Collection<IRemovedShare> removedShares,
									Collection<IShareOutOfSync> sharesOutOfSync) {
								return commitFilterProblemHandler.collision(collisions, removedShares, sharesOutOfSync);
							}
	
							@Override
							public int outOfSync(
									Collection<IShareOutOfSync> sharesOutOfSync) {
								// always ignore sync problems
								return 0;
							}};
	
						LocalFileSystemUpdateOperation op = new LocalFileSystemUpdateOperation(workspace, Collections.singletonList(updateReport), root, 2, commitFilterIgnoreSyncHandler);
						op.run(subProgress.newChild(10));
					}
					
					// For each component, the sync time from before the commit is stored together
					// with the time after it.
					HashMap<UUID, ISyncTime> beforeStates = new HashMap<>();
					//For all components being commited, save the sync time as before commit state
					Iterator<IComponentStateSummary> i = updateReport.getComponentStatesBefore().iterator();
					while (i.hasNext()) {
						IComponentStateSummary summary = i.next();
						beforeStates.put(summary.getComponent().getItemId(), summary.getConfigurationTime());
					}
					i = updateReport.getComponentStatesAfter().iterator();
					while (i.hasNext()) {
						IComponentStateSummary summary = i.next();
						ISyncTime beforeState = beforeStates.get(summary.getComponent().getItemId());
						cfa.setConfigurationState(workspace.getResolvedWorkspace(), summary.getComponent(), beforeState, summary.getConfigurationTime(), null);
					}
					
					break;
				}
	
				int reportsSize = reports.size();
	
				for(Iterator it = reports.values().iterator(); it.hasNext(); ) {
					IItemUpdateReport change = (IItemUpdateReport) it.next();
	
					IVersionableHandle newState = change.getNewCurrentState();
					UUID itemId = newState.getItemId();
	
					// A new state that is neither a folder nor a file means a deletion, which
					// needs no item info.
					if(!(newState instanceof IFolderHandle) && !(newState instanceof IFileItemHandle)) {
						// means this item has been deleted
						// we have nothing to do.
						it.remove();
						continue;
					}
	
					// new state is either a folder or file
					
					ItemResourcePair pair = (ItemResourcePair) versionables.get(itemId);
					// Every saved or updated item is assumed to have an entry in versionables. A
					// report for an item not saved by this commit would make pair null here.
					IFileStorage fileStorage = pair.resource;
					IShareable shareable = fileStorage.getShareable();
					String name;
					IFolderHandle parent;
					// A share root keeps a null name and parent, and it never waits on a parent
					// resolving.
					if (newState instanceof IFolderHandle &&
					    fileStorage.getShareable().getShare().getSharingDescriptor().getRootFolder().sameItemId(newState)) {
						// This is a share root, so we avoid setting the parent and name
						parent = null;
						name = null;
					} else {
						// The parent and name are only stored once the parent's
						// shareable has a resolved remote handle.
						if (fileStorage.getParent().getShareable().getRemote() == null) {
							// Parent not resolved yet, retry in a later pass
							continue;
						}
						// Get name and parent
						name = pair.item.getName();
						parent = pair.item.getParent();
					}
	
					// The operation is now considered finished for this item.
					// Remove it from the reports pile.
					it.remove();
 
					long contentLength = -1;
					HashCode hash = null;
					LineDelimiter originalLineDelimiter = null;
					LineDelimiter lineDelimiter = null;
					String originalContentType = null;
					String contentType = null;
					UUID contentId = null;
					UUID deltaPredecessor = null;
					long storedSize = -1;
					String encoding = null;
					long storedChecksum = -1;
					long storedNumLineDelimiters = -1;
					boolean isExecutable = false;

					// Record the content information of files uploaded by this commit
					if(newState instanceof IFileItemHandle) {
						Long length = uploadContentSize.get(itemId);
						// Only files uploaded in this commit have content data. Other files are
						// recorded with -1 and null values.
						if(length != null) {
							contentLength = length.longValue();
							hash = new HashCode(uploadHashCode.get(itemId));
							Content contentUploaded = uploadContent.get(itemId);
							originalLineDelimiter = contentUploaded.getLineDelimiter();
							lineDelimiter = shareable.getLineDelimiter();
							if (lineDelimiter == null) {
								lineDelimiter = contentUploaded.getLineDelimiter();
							}
							originalContentType = contentUploaded.getContentType();
							contentType = shareable.getContentType();
							if (contentType == null) {
								contentType = contentUploaded.getContentType();
							}
							contentId = contentUploaded.getContentId();
							deltaPredecessor = contentUploaded.getDeltaPredecessor();
							storedSize = contentUploaded.getContentLength();
							encoding = contentUploaded.getCharacterEncoding();
							storedChecksum = contentUploaded.getChecksum();
							storedNumLineDelimiters = contentUploaded.getLineDelimiterCount();
							isExecutable = uploadIsExecutable.get(itemId).booleanValue();
						}
					}
	
					// Place the current file modification stamp and all the information
					// we have collected into the local info cache and state.
					FileItemInfo newInfo = new FileItemInfo(newState, fileStorage.getModificationStamp(),
							parent, name,
							hash, contentLength,
							originalLineDelimiter, lineDelimiter,
							originalContentType, contentType,
							contentId, deltaPredecessor,
							storedSize, encoding, storedChecksum, storedNumLineDelimiters,
							isExecutable, isExecutable
							);
					
					// Save the new info
					try {
						// A failure to store one item's info is logged, not thrown, so the
						// remaining items are still recorded.
						cfa.setItemInfo(shareable, newInfo, subProgress.newChild(1));
					} catch (FileSystemClientException e) {
						LoggingHelper.log(e);
					}
				}
				
				// If a whole pass removed nothing, no remaining item can ever resolve its parent.
				// Without this check the outer loop would spin forever.
				if(reports.size() == reportsSize) {
					// Problem!
					// We cannot make any more progress.
					throw new IllegalStateException(NLS.bind(Messages.LocalFileSystemCommitOperation_9,reports.values().toString()));
				}
			}
		}

		// If there were items to forget (for those items that were marked as deleted in the commit)
		// then forget them now.
		progress.setWorkRemaining(shareablesToForget.size());
		for (Iterator i = shareablesToForget.iterator(); i.hasNext();) {
			Shareable shareable = (Shareable) i.next();
			try {
				shareable.forget(progress.newChild(1));
			} catch (FileSystemClientException e) {
				LoggingHelper.log(e);
			}
		}
		progress.done();
	}

	protected void collectChangedResources(final List<Shareable> newShareables,
			final List<IFileStorage> modifiedResources, final List deletedResources, List<IShare> shares,
			IProgressMonitor reporter) throws TeamRepositoryException, FileSystemClientException {

		final HashMap<String, IShare> sharesAffected = new HashMap();
		IShareableVisitor visitor = new IShareableVisitor() {
			@Override
			public boolean visit(IShareable shareable, IProgressMonitor monitor) {
				// Non-file shareables are skipped together with their subtree.
				if (!(shareable instanceof ShareableFile)) {
					return false;
				}
				int state = shareable.getState();
				IFileStorage file = ((Shareable) shareable).getFileStorage();
				Assert.isTrue(file instanceof LocalFileStorage);
				// A file missing on disk counts as deleted, whatever its state bits say.
				if (!((LocalFileStorage) file).getFile().exists()) {
					deletedResources.add(file);
					toDelete.add(shareable);
					recordShareAffected(shareable);
					return true;
				} else if ((state & 2) == 0) {
					// not yet known to the repository
					if (shareable.shouldBeIgnored()) {
						return false;
					} else {
						newShareables.add((Shareable) shareable);
						recordShareAffected(shareable);
						return true;
					}
				} else if ((state & 4) != 0) {
					// locally modified
					modifiedResources.add(file);
					recordShareAffected(shareable);
					return true;
				}
				return true;
			}

			private void recordShareAffected(IShareable shareable) {
				IShare share = shareable.getShare();
				if (share != null) {
					// Shares are keyed by path string, so a share reached through several
					// shareables is verified only once.
					sharesAffected.put(share.getPath().toString(), share);
				}
			}
		};
		// Collect all the changes happening in this workspace and record each of the shares
		// that appears to be affected.
		final IShareable[] toVisit;
		// With no explicit shareables, every share under the root that belongs to this workspace
		// is visited from its share root.
		if (this.toCommit == null) {
			final IShare[] allShares = SharingManager.getInstance().allShares(this.root);
			List sameWorkspace = new ArrayList(allShares.length);
			for (int i = 0; i < allShares.length; i++) {
				if (allShares[i].getSharingDescriptor().isAssociatedWithConnection(getWorkspace())) {
					File rootFile = this.root.append(allShares[i].getPath()).toFile();
					sameWorkspace.add(new ShareableFile(this.root, rootFile));
				}
			}
			toVisit = (IShareable[]) sameWorkspace.toArray(new IShareable[sameWorkspace.size()]);
		} else {
			toVisit = this.toCommit;
		}
		final SubMonitor progress = SubMonitor.convert(reporter, toVisit.length);

		for (int i = 0; i < toVisit.length; i++) {
			toVisit[i].accept(visitor, Integer.MAX_VALUE, true, false, progress.newChild(1));
		}
		
		shares.addAll(sharesAffected.values());
	}

}
