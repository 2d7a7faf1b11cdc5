package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.EclipseReadException;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.internal.IFileContentMerger;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Trace;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.operations.DilemmaHandler;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.osgi.util.NLS;

/**
 * Base for file system operations. run() wraps execute() with notification suppression,
 * elapsed-time tracing and error collection. Statuses collected during execute() are thrown as a
 * single exception afterwards.
 */
public abstract class FileSystemOperation implements IFileSystemOperation {

	/**
	 * Holds IStatus entries. It is cleared at the start of every run.
	 */
	private List errors = new ArrayList();
	private DilemmaHandler dilemmaHandler;
	private boolean verifyInSync;
	private long startTime = 0;
	private IFileContentMerger merger;
	private String filePatterns;
	private String policy;
	
	protected FileSystemOperation(DilemmaHandler dilemmaHandler) {
		this.dilemmaHandler = dilemmaHandler;
		this.verifyInSync = true;
	}
	
	@Override
	public final void run(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		// 99 ticks go to execute and 1 to ending the suppressed notifications.
		SubMonitor progress = SubMonitor.convert(monitor,100);
		startOperation();
		// Copy file area and local change notifications are held back while execute runs. The
		// token must be handed back to endAvoidNotify, and both are ended in finally.
		Object token = ICopyFileAreaManager.instance.beginAvoidNotify();
		LocalChangeManager lcm = LocalChangeManager.getInstance();
		lcm.beginAvoidNotify();
		try {
			execute(progress.newChild(99));
		} 
		finally {
			try {
				ICopyFileAreaManager.instance.endAvoidNotify(token, progress.newChild(1));
				lcm.endAvoidNotify();
				if (Trace.LOG_ELAPSED_TIME) {
					Trace.endTrace(startTime, getTraceMessage());
				}
			} finally {
				// Runs even if ending notifications or tracing throws.
				endOperation();	
			}
		}

		// Reached only when execute returns normally. If it throws, that exception propagates and
		// the collected statuses are not reported.
		reportErrorsAsException((IStatus[]) errors.toArray(new IStatus[errors.size()]));
	}
	
	protected String getTraceMessage() {
		return getClass().getName();
	}

	/**
	 * Hook called to start the operation. Subclasses overriding this method must call super
	 */
	protected void startOperation() {
		// startTime is only taken while elapsed-time tracing is on; otherwise it stays 0.
		startTime = Trace.LOG_ELAPSED_TIME ? Trace.startTrace() : 0; 
		resetErrors();
	}

    /**
     * Hook called at the end of the operation regardless of what happened during <code>execute</code>.
     * Subclasses overriding this method must call super.
     */
    protected void endOperation() {
    }
    
	protected abstract void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;

	/**
	 * Run a runnable within the FileSystem lock
	 * @param runnableWithProgress The runnable to run
	 * @param operationName  The name of the operation
	 * @param monitor The monitor to report progress to
	 * @throws TeamRepositoryException if there was a problem running the operation
	 * @throws FileSystemException if there was a problem running the operation
	 */
	final protected void runWithinFileSystemLock(IRunnableWithProgress runnableWithProgress, String operationName, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		runWithinFileSystemLock(runnableWithProgress, operationName, /* scheduling rule */ null, monitor);
	}
		
	/**
	 * Run a runnable within the FileSystem lock and using the given scheduling rule.
	 * 
	 * @param runnableWithProgress The runnable to run
	 * @param operationName The name of the operation
	 * @param IDErule The scheduling rule to use
	 * @param monitor The monitor to report progress to
	 * @throws TeamRepositoryException if there was a problem running the operation
	 * @throws FileSystemException if there was a problem running the operation
	 */
	final protected void runWithinFileSystemLock(IRunnableWithProgress runnableWithProgress, String operationName, ISchedulingRule IDErule, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		try {
			SharingManager.getInstance().runWithinFileSystemLock(runnableWithProgress, IDErule, monitor);
		} catch (InvocationTargetException e) {
			// A TeamRepositoryException cause is rethrown as it is. Any other cause is wrapped in
			// a TeamRepositoryException that names the operation.
			Throwable cause = e.getCause();
			if (cause instanceof TeamRepositoryException)
				throw (TeamRepositoryException)cause;
			throw new TeamRepositoryException(NLS.bind(Messages.FileSystemOperation_1, operationName), cause);
		} catch (InterruptedException e) {
			// Indicate to the class that the operation was cancelled via an exception.
			throw new OperationCanceledException();
		}
	}
	
	protected void collectStatus(IStatus status) {
		// OK statuses are never recorded.
		if (status.isOK())
			return;
		// This tests for an accidentially added duplicate message
		// so the same error is not added again when there are multiple failed calls
		if (isLastError(status)) {
			return;
		}
		errors.add(status);
	}

	protected void resetErrors() {
		errors.clear();
	}
	
	protected IStatus[] getErrors() {
		return (IStatus[])errors.toArray(new IStatus[errors.size()]);
	}
	
	protected IStatus getLastError() {
		// Precondition: at least one error has been collected.
		Assert.isTrue(errors.size() > 0);
		IStatus status = (IStatus)errors.get(errors.size() - 1);
		return status;
	}
	
	private boolean isLastError(IStatus status) {
		if (errors.size() > 0 && getLastError() == status) {
			return true;
		}
		return false;
	}

	protected void reportErrorsAsException(IStatus[] failures) throws FileSystemException{
		// No failures means no exception. One failure becomes a specific exception, and several
		// become a MultiStatus.
		if (failures.length == 0)
			return;
		if (failures.length == 1) {
			if(failures[0].getException() instanceof EclipseReadException) {
				throw new EclipseReadException (failures[0]);
			}
			// The FileSystemException is rethrown directly only when the status adds no message of
			// its own. Otherwise it is wrapped so that the status message is kept.
			if (failures[0].getException() instanceof FileSystemException && failures[0].getMessage().equals(failures[0].getException().getMessage())) {
				throw (FileSystemException)failures[0].getException();
			}
			if (failures[0].getException() instanceof OperationCanceledException) {
				throw (OperationCanceledException)failures[0].getException();
			}
			throw new FileSystemStatusException(failures[0]);
		}
		// For example, three failures give one MultiStatus with three children, and the count 3 is
		// bound into its message.
		final MultiStatus status = new MultiStatus("com.ibm.team.filesystem.client", 0, failures, NLS.bind(Messages.FileSystemOperation_0, Integer.valueOf(failures.length)), null); //$NON-NLS-1$
		throw new FileSystemStatusException(status);
	}

	protected DilemmaHandler getDilemmaHandler() {
		return dilemmaHandler;
	}
	
	protected String getErrorMessage(IStatus[] failures) {
		return NLS.bind(Messages.FileSystemOperation_0, Integer.valueOf(failures.length));
	}
	
	protected void checkCancelled(IProgressMonitor progress) {
		if (progress.isCanceled()) {
			// Indicate to the class that the operation was cancelled via an exception.
			throw new OperationCanceledException();
		}
	}
	
	/**
	 * Set the flag that controls whether an operation should validate the view currently matches the target workspace. 
	 * Operations should implement this.
	 * @param verifyInSync <code>true</code> if validation is required and <code>false</code> otherwise.
	 */
	protected final void setVerifyInSync(final boolean verifyInSync) {
		this.verifyInSync = verifyInSync;
	}

	/**
	 * Access the flag that controls whether an operation should validate the view currently matches the target workspace. 
	 * Operations should implement this.
	 * @return <code>true</code> if validation is required and <code>false</code> otherwise. 
	 */
	protected final boolean verifyInSyncEnabled() {
		return verifyInSync;
	}
	
	/**
	 * Disable the verify in-sync step from an external operation.
	 * Does nothing if the operation contains an unknown type.
	 * @param op operation to disable in-sync shares for.
	 */
	protected final void disableVerifyInSync(IFileSystemOperation op) {
		// Operations of any other type are left unchanged.
		if (op instanceof FileSystemOperation) {
			FileSystemOperation fsOp = (FileSystemOperation) op;
			fsOp.setVerifyInSync(false);
		}
	}

	/**
	 * Allow an interested party to know what resources where loaded or updated.
	 * @param visitor
	 */
	public void setLoadedFileVisitor(LoadedFileVisitor visitor) {
		// Does nothing
	}
	
	/**
	 * Provide indication as to wheter or not time-stamps of files should be saved.
	 * @param value
	 */
	public void setPreserveFileTimestamps(boolean value) {
		// Does nothing
	}
	
	/**
	 * Decide if after load or update local changes should be refreshed.  
	 * This is done by some operations implicitly and may not be needed.
	 * @param value
	 */
	public void setSkipLocalRefresh(boolean value) {
		// Does nothing
	}
	
	/**
	 * Set a content merger to be used to reslove synchronization
	 * conflicts. The content merger implements an operation that 
	 * merges three file versions: the result file produced by the
	 * merge operation, the local file being merged and the file
	 * in the repository.
	 * 
     * If no content merger is set, the default content merger 
     * will be used.
     * 
	 * @param merger the content merger to be used or 
	 * <code>null</code> to select the default content merger.
	 */
	@Override
	public void setFileContentMerger(IFileContentMerger merger) {
		this.merger = merger;
	}
	
	/**
	 * Set a content merger which will be only used to resolve merge
	 * conflicts for files whose paths match any of the specified file
	 * patterns.  The content merger implements an operation that 
	 * merges three file versions: the result file produced by the
	 * merge operation, the local file being merged and the file
	 * in the repository.
	 * 
     * If no content merger is set, the default content merger 
     * will be used.
     * 
	 * @param commandLine the command line to use while merging files. 
	 * @param filePatterns the file patterns for files to which the
	 * 			conflict resolution will be applied.
	 * @param policy the policy that will be used when invoking the
	 * 			specified command line for those files that match the
	 * 			file pattern.  Only policy values from file content merger 
	 * 			are supported.
	 */
	@Override
	public void setFileContentMerger(String commandLine, String filePatterns, String policy) {
		
		// null or empty commandLine means use regular content merger
		if (commandLine == null || commandLine.isEmpty()) {
			// Clears only the merger. Previously set file patterns and policy are kept.
			merger = null;
		} else {
			// create a content merger
			merger = SharingManager.getInstance().getFileContentMerger(commandLine);
			
			this.policy = policy;
			this.filePatterns = filePatterns;
		}
	}
	
	@Override
	public IFileContentMerger getFileContentMerger() {
		if (merger == null) {
			// With no merger set, the shared default is returned unwrapped.
			return SharingManager.getInstance().getFileContentMerger();
		}
		
		if (merger instanceof DelegatingFileContentMerger) {
			return merger;
		}
		
		// Wrapping happens once. The wrapper replaces merger, so later calls return the same
		// instance with the patterns fixed at this point, until setFileContentMerger is called
		// again.
		DelegatingFileContentMerger result = new DelegatingFileContentMerger(merger);
		result.setFilePatterns(filePatterns, policy);
		merger = result;
		return merger;
	}
}
