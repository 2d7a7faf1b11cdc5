package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.Resolution;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base for conflict-resolution operations. setContext must be called before the context is used;
 * isContextSet reports whether it has been.
 */
public abstract class ResolveConflictsOperation extends FileSystemOperation {
    protected IWorkspaceConnection connection;
    protected ILogicalConflictReport conflictReport;
    private Log log;

    public ResolveConflictsOperation(UpdateDilemmaHandler dilemmaHandler) {
        super(dilemmaHandler == null ? UpdateDilemmaHandler.getDefault() : dilemmaHandler);
        initializeLogging();
    }

    /**
     * Both arguments are required, and null is rejected with IllegalArgumentException.
     */
    public void setContext(IWorkspaceConnection connection, ILogicalConflictReport conflictReport) {
        if (connection == null) {
            throw new IllegalArgumentException();
        }
        if (conflictReport == null) {
            throw new IllegalArgumentException();
        }
        this.connection = connection;
        this.conflictReport = conflictReport;
    }

    protected final boolean isContextSet() {
        return connection != null;
    }

    protected final IWorkspaceConnection getConnection() {
        return connection;
    }

    protected abstract Collection<ILogicalChange> getChanges();

    /**
     * Returns the transitive closure of changes required by getChanges(). The result keeps only
     * kinds 1 and 2, excludes the requested changes themselves, and also excludes anything that
     * the subclass filter drops.
     */
    public Collection<ILogicalChange> getRequiredChanges() {
    	// This guy lists the changes that are required in order to do the changes
    	// that the client has requested

    	HashSet<ILogicalChange> changesSeen = new HashSet<ILogicalChange>(); // increases processing time but this way we don't loop forever
        HashSet<ILogicalChange> requiredChanges = new HashSet<ILogicalChange>();
        accumulateRequiredChanges(getChanges(), changesSeen, requiredChanges);
        return requiredChanges;
    }

    /**
     * A change is marked as seen before recursing, so a change that requires itself, directly or
     * indirectly, is visited only once. Recursion depth grows with the length of the dependency
     * chain.
     */
    private void accumulateRequiredChanges(Collection<ILogicalChange> changesToExamine, HashSet<ILogicalChange> changesSeen, HashSet<ILogicalChange> requiredChanges) {
    	// Iterate through the set of changes to examine
    	for (ILogicalChange change: changesToExamine) {
    		// Have we seen this change before? If so...don't bother checking it again
    		if (!changesSeen.contains(change)) {
    			changesSeen.add(change);
    			// if it's an addition or a deletion, remember it unless it was in the original list or we decided to exclude it
    			if ((change.kind() == 1 || change.kind() == 2) && !getChanges().contains(change) && !shouldExcludeRequiredChange(change,requiredChanges)) {
    				requiredChanges.add(change);
    			}
    			// Recurse on the set of "required changes" for this change.
    			List<ILogicalChange> moreChangesToExamine = getRequiredChanges(change); // get the required changes for this...
    			accumulateRequiredChanges(moreChangesToExamine, changesSeen, requiredChanges);
    		}
    	}
    }

    private List<ILogicalChange> getRequiredChanges(ILogicalChange change) {
    	List<ILogicalChange> requiredChanges = conflictReport.getRequiredChanges(change);
    	if (isTracingEnabled() && !requiredChanges.isEmpty()) {
			for (ILogicalChange requiredChange : requiredChanges) {
				trace("Change: " + change.toString() + " requires: " + requiredChange.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return requiredChanges;
    }

	/**
	 * Subclasses can override this method in order to exclude certain required changes
	 */
    protected boolean shouldExcludeRequiredChange(ILogicalChange change, HashSet<ILogicalChange> requiredChanges) {
		return false;
	}

	protected void updateCopyFileArea(ConflictResolutionReport conflictResolutionReport, UpdateDilemmaHandler problemHandler, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        ArrayList<IUpdateReport> updateReports = new ArrayList<IUpdateReport>(conflictResolutionReport.getResolutions().size());
        for (Resolution resolution : conflictResolutionReport.getResolutions()) {
            updateReports.add(resolution.getUpdateReport());
        }
        updateCopyFileArea(updateReports, problemHandler, monitor);
    }

    protected void updateCopyFileArea(List<IUpdateReport> updateReports, UpdateDilemmaHandler problemHandler, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        // Verify-in-sync is turned off for this update.
        UpdateOperation op = new UpdateOperation(connection, updateReports, 3, problemHandler, null);
        disableVerifyInSync(op);
        op.run(monitor);
    }

    protected boolean isTracingEnabled() {
		if (log != null && log.isTraceEnabled()) {
			return true;
		}
		return false;
	}

	protected void trace(String message) {
		if (log != null) {
			log.trace(message);
		}
	}

	/**
	 * The logger is kept only if trace was enabled at construction time, so enabling trace later
	 * has no effect on this instance.
	 */
	private void initializeLogging() {
		Log log = LoggingHelper.getLog(ResolveConflictsOperation.class);
		if (log != null && log.isTraceEnabled()) {
			this.log = log;
		} else {
			this.log = null;
		}
	}

}
