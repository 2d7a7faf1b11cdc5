package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingDescriptor;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaStore;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.repository.client.IContentManagerSession;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ISyncTime;

import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Loads a LoadTree into the local area under root. Subclasses supply root deletion, file and
 * folder creation and metadata updates; execute always runs beginning, doRun and ending in that
 * order.
 */
public abstract class LoadMutator extends FileSystemOperation {

	/**
	 * Create no new Shareable flag
	 */
	public final static int NONE = 0;
	
	/**
	 * Create a Shareable flag
	 */
	public final static int MAINTAIN_SHARE_INFO = 1;
		
	// Inputs to the operation
	protected final IPath root;

	private final int flags;
	
	private final IConnection connection;
	
	private final IContextHandle connectionHandle;
	
	// The content session for file transfers
	protected IContentManagerSession contentSession;
	
	// A list of the deferred share information for later sharing after the contents are updated 
	private ArrayList sharePaths;
	
	// The LoadTree that is being loaded
	private LoadTree loadTree;
	
	private ITeamRepository teamRepository;

	public LoadMutator(IConnection connection, LoadTree loadTree, IPath root, int flags, LoadDilemmaHandler dilemmaHandler) throws TeamRepositoryException {
		// A null dilemma handler falls back to the default handler.
		super(dilemmaHandler == null ? LoadDilemmaHandler.getDefault() : dilemmaHandler);
		this.teamRepository = connection.teamRepository();
		
		// Check arguments
		if (root == null || connection == null) throw new IllegalArgumentException();
		if (loadTree == null) throw new IllegalArgumentException();
		
		// The context handle comes from the resolved workspace or the baseline. Any other
		// connection type is rejected.
		if (connection instanceof IWorkspaceConnection) {
			connectionHandle = (IContextHandle) ((IWorkspaceConnection)connection).getResolvedWorkspace();
		} else if (connection instanceof IBaselineConnection) {
			connectionHandle = (IContextHandle) ((IBaselineConnection)connection).getBaseline();
		} else
			// If the connection passed is not an IBaselineConnection or IWorkspaceConnection throw an illegal argument.
			throw new IllegalArgumentException();
		
		// Initialize the fields
		this.root = root;
		this.flags = flags;
		this.loadTree = loadTree;
		this.connection = connection;
	}

	@Override
	final protected void execute(IProgressMonitor monitor) throws FileSystemClientException, TeamRepositoryException {
		ThreadCheck.checkLongOpsAllowed();
		// Progress is split 5/90/5 between beginning, doRun and ending.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		beginning(progress.newChild(5));
		doRun(progress.newChild(90));
		ending(progress.newChild(5));
		progress.done();
	}
	
	final protected void doRun(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemClientException {
		ThreadCheck.checkLongOpsAllowed();
		// Create a new load file content session 
		List fileAreaUpdates = loadTree.getFileAreaUpdates();
		// The session is sized to one transfer per update. Updates that transfer nothing (folder
		// creation and change type 16) decrement the count so the session can finish.
		this.contentSession =  teamRepository.contentManager().createSession(
		        NLS.bind(Messages.LoadMutator_0, connection.getName()), true, fileAreaUpdates.size(), monitor);
		CancellationMonitor cancellationMonitor = new CancellationMonitor(monitor);

		// The component is cached and fetched again only when the item id changes, so consecutive
		// updates of one component cost a single fetch.
		IComponent component = null;
		int index = 0;
	
		// Slots match positions in the update list. Slots stay null for updates that queue no
		// download, and the loops below skip them.
		DeferredDownloadInformation[] downloads = new DeferredDownloadInformation[fileAreaUpdates.size()];
		
		try
		{
			for (Iterator changes = fileAreaUpdates.iterator(); changes.hasNext();) {
				FileAreaUpdate change = (FileAreaUpdate)changes.next();
				
				// Get an IComponent and reuse it if it is already loaded
				if (!change.component().sameItemId(component)) {
					component = (IComponent)teamRepository.itemManager().fetchCompleteItem(change.component(), 0, null);
				}
				
				// Do the Create
				if (change.isChangeType(1)) {
					IFolderHandle parentFolder = change.getDestinationParent();
					if (change.getItem() instanceof IFolderHandle) {
						createFolder(component, parentFolder, change.getName(), (IFolderHandle)change.afterState(), cancellationMonitor);
						this.contentSession.decrementTransferCount(1);
					} else {
						// Queue them up to be downloaded
						downloads[index] = new DeferredDownloadInformation(change);
						createFile(component, downloads[index], (Date)change.getTimestamp(),cancellationMonitor);
					}
				}
	
				// These change types are not expected in a load
				if (change.isChangeType(8)){
					// Throwing here still runs the finally block, which joins the session and
					// updates metadata for downloads already queued.
					throw new IllegalStateException(Messages.LoadMutator_1);
				}				
				if (change.isChangeType(4)){
					throw new IllegalStateException(Messages.LoadMutator_2);
				}				
				if (change.isChangeType(2)){
					throw new IllegalStateException(Messages.LoadMutator_3);
				}
				
				// We don't need to download anything for this update type
				if (change.isChangeType(16)) {
					this.contentSession.decrementTransferCount(1);
				}
				
				// Increment the index
				index++;
			}
		}
		finally {
			// Wait for the downloads, then update the metadata of the downloaded files
			this.contentSession.join();
			// Metadata is written only after join, and only for downloads whose content was
			// actually updated.
			for (DeferredDownloadInformation download : downloads) {
				if (download != null && download.contentUpdated()) {
					updateMetaData(download, cancellationMonitor);
				}
			}
		}
		// Download failures are reported in preference to a cancellation.
		IStatus[] status = getDownloadFailures(downloads);
		if (status.length > 0) {
			RepositoryUtils.throwAppropriateException(Messages.LoadMutator_4, status);
		} else {
			if (this.contentSession.isCanceled()) {
				throw new OperationCanceledException();
			}
		}

	}
	
	/**
	 * Builds one ERROR status per failed download. The message depends on the innermost cause
	 * found.
	 */
	private IStatus[] getDownloadFailures(DeferredDownloadInformation[] downloads) {
		ArrayList status = new ArrayList();
		for (DeferredDownloadInformation download : downloads) {
			if (download != null && download.getFailure() != null) {
				Throwable eThrow = download.getFailure().getCause();
				int depth = 0;
				// Unwraps nested TeamRepositoryException causes for at most 50 levels. It stops at
				// a null cause or the first cause of another type.
				while (eThrow instanceof TeamRepositoryException) {
					// If we reach the target depth for recursively finding the exception stop
					if (depth == 50) break;
					Throwable eInner = ((TeamRepositoryException)eThrow).getCause();
					if (eInner == null) break;
					eThrow = eInner;
					depth++;
				}
				// If it is a UnsupportedEncoding- or UnsupportedCharsetException we will give a special error saying so
				if (eThrow instanceof UnsupportedEncodingException || eThrow instanceof UnsupportedCharsetException) {
					status.add(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", NLS.bind(Messages.LoadMutator_5, new Object[] {
						download.getShareable().getLocalFullPath(), download.getContent().getCharacterEncoding()}), download.getFailure()));
				} else if (eThrow instanceof CharacterCodingException) {
					status.add(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", NLS.bind(Messages.LoadMutator_8, new Object[] {
							download.getShareable().getLocalFullPath(), download.getContent().getCharacterEncoding()}), download.getFailure()));
				} else
					status.add(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", NLS.bind(Messages.LoadMutator_6, new Object[] {
						download.getShareable().getLocalFullPath()}), download.getFailure()));
			}
		}
		return (IStatus[])status.toArray(new IStatus[status.size()]);
	}

	protected abstract void updateMetaData(DeferredDownloadInformation download, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * The root area is cleared first. The share list is created here, so ending depends on
	 * beginning having run.
	 */
	protected void beginning(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemClientException  {
		deleteRootArea(monitor);
		this.sharePaths = new ArrayList();  // Reinitialize the list of paths to share after the items are downloaded
	}

	protected abstract void deleteRootArea(IProgressMonitor monitor) throws FileSystemClientException;

	@Override
	protected void checkCancelled(IProgressMonitor monitor) {
		if (monitor.isCanceled()) throw new OperationCanceledException();		
	}
	
	/**
	 * True when the MAINTAIN_SHARE_INFO bit is set, whatever the other bits are. For example,
	 * flags 3 gives true and flags 2 gives false.
	 */
	protected boolean isMaintainShareable() {
		if ((flags & MAINTAIN_SHARE_INFO) == MAINTAIN_SHARE_INFO)
			return true;;
		return false;
	}
	
	// Abstract method for new file and folder creation
	protected abstract void createNewFile(IComponent component, DeferredDownloadInformation download, Date timestamp, IProgressMonitor monitor) throws FileSystemClientException, TeamRepositoryException;
	protected abstract IFileStorage createNewFolder(IComponent component, IFolderHandle parentFolder, String name, IVersionableHandle folder, IProgressMonitor monitor) throws FileSystemClientException, TeamRepositoryException;

	protected final IConnection getConnection() {
		return connection;
	}

	protected final IContextHandle getConnectionHandle() {
		return connectionHandle;
	}

	protected final IPath getRoot() {
		return root;
	}

	/**
	 * Creates a new file
	 * @param component the IComponent owner
	 * @param download the DeferredDownloadInformation
	 * @param timestamp the date timestamp
	 * @param monitor the IProgressMonitor
	 * @throws FileSystemClientException
	 * @throws TeamRepositoryException
	 */
	public final void createFile(IComponent component, DeferredDownloadInformation download, Date timestamp, IProgressMonitor monitor) throws FileSystemClientException, TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		progress.setTaskName(NLS.bind(Messages.LoadMutator_7, download.getName()));
		// Only 75 of the 100 ticks are consumed here.
		createNewFile(component, download, timestamp, progress.newChild(75));
	}

	/**
	 * Creates a new folder and, when share information is maintained,
	 * records its sharing and item information.
	 * @param component
	 * @param parentFolder
	 * @param name
	 * @param folder
	 * @param monitor
	 * @throws FileSystemClientException
	 * @throws TeamRepositoryException
	 */
	public final void createFolder(IComponent component, IFolderHandle parentFolder, String name, IFolderHandle folder,
			IProgressMonitor monitor) throws FileSystemClientException, TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// Nothing is recorded when the subclass returns null or share information is not
		// maintained.
		IFileStorage res = createNewFolder(component, parentFolder, name, folder, progress.newChild(75));
		if (res != null && isMaintainShareable()) {
			// Nothing more to record for a folder without a parent
			if (parentFolder == null) {
				return;
			}
			// A single-segment path is a folder directly under the area root, and it becomes a
			// share root. Deeper folders get only item information with their parent and name.
			if (res.getFullPath().segmentCount() == 1) {
				// The first level get shared as specified
				IShareable shareable = res.getShareable();
				// Fetch the full component to get its name
				IComponent rootComponent = (IComponent) connection.teamRepository().itemManager().fetchCompleteItem(component, 0, progress.newChild(1));
				// The sharing descriptor records the repository URI and id, the connection, the
				// component and its name, and the root folder.
				SharingDescriptor sd = new SharingDescriptor(connection.teamRepository().getRepositoryURI(), connection.teamRepository().getId(), connection, component, rootComponent.getName(), folder);
				if (shareable.getShare() == null) {
					((Shareable)shareable).share(sd, true, progress.newChild(12));
				} else {
					// If it is already shared then we need to set the share in the Copy File Area
					CopyFileAreaStore.getCopyFileArea(this.root).setSharingInfo(shareable, sd, progress.newChild(12));
				}
				
				// Set the share item information
				DeferredShareInformation sharePath = new DeferredShareInformation(res.getFullPath(), connectionHandle, component, folder );
				// The share is deferred so its configuration state is set in ending, after the
				// contents are loaded.
				sharePaths.add(sharePath);

				// Create the item information
				FileItemInfo fileItemInfo = new FileItemInfo(folder, null, null);
				CopyFileAreaStore.getCopyFileArea(this.root).setItemInfo(res.getShareable(), fileItemInfo, progress.newChild(12));
			} else {
				FileItemInfo fileItemInfo = new FileItemInfo(folder, parentFolder, name);
				CopyFileAreaStore.getCopyFileArea(this.root).setItemInfo(res.getShareable(), fileItemInfo, progress.newChild(12));
			}
		}
		// Check a cancelation	
		checkCancelled(progress.newChild(0));
		progress.done();
	}
	
	protected void ending(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemClientException {
		// One tick per deferred share. The list stays empty unless share information is
		// maintained, because createFolder adds to it only in that case.
		SubMonitor progress = SubMonitor.convert(monitor, sharePaths.size());
		// Set the configuration state of each deferred share
		if (isMaintainShareable()) {
			for (Iterator shares = sharePaths.iterator(); shares.hasNext();) {
				DeferredShareInformation share = (DeferredShareInformation)shares.next();
				// Apply the configuration state to the sharable
				CopyFileAreaStore.getCopyFileArea(this.root).setConfigurationState(share.connectionHandle, share.component, share.shareRootItem, ISyncTime.FACTORY.createFrom(loadTree.getConfigurationState()), progress.newChild(1));
			}
		}
	}
	

}
