package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A long-running that delivers (or deletes) change sets from a source workspace into a target workspace.
 * 
 * 
 */
public interface IDeliverOperation extends IFileSystemOperation, IRefreshingOperation, ICheckinOptions {

    /**
     * Sets what to deliver or acceptWork.
     * If setting deltas, should use the
     * targetedChanges list instead of changeSets.
     * <p>
     * If the list of changeSets is empty, then all of the changes from the sourceWorkspace
     * will be queried.
     * @param baselines list of baselines to deliver
     * @param changeSets list of changeSets to deliver
     * @param targetedChangeSetsOnly list of changeSets from the sourceWorkspace that are participating in
     * this delivery, which are most likely to come from a syncReport.
     */
    public void deliver(IWorkspaceConnection sourceWorkspace, IWorkspaceConnection targetWorkspace, IChangeHistorySyncReport syncReport,
	    List<IBaselineHandle> baselines, List<IChangeSetHandle> changeSets, List<IComponentHandle> targetedChangeSetsOnly) throws TeamRepositoryException;
    
    /**
     * Deliver the changes from a source workspace in order.
     */
    public void deliver(IWorkspaceConnection sourceWorkspace, IWorkspaceConnection targetWorkspace,
	    IChangeHistorySyncReport syncReport);

    /**
     * Deliver the changes from a source workspace in the given component.
     */
    public void deliver(IWorkspaceConnection sourceWorkspace, IWorkspaceConnection targetWorkspace,
	    IChangeHistorySyncReport syncReport, IComponentHandle compRepresentation);
    
    /**
     * Deliver the changes from a source workspace in the given component.
     */
    public void deliver(IWorkspaceConnection sourceWorkspace, IWorkspaceConnection targetWorkspace,
    		IChangeHistorySyncReport syncReport, IComponentHandle compRepresentation,
    		boolean automaticallyRetryDeliver);
    
    /**
     * Deliver a series of changesets.
     */
    public void deliver(IWorkspaceConnection sourceWorkspace, IWorkspaceConnection targetWorkspace,
	    IChangeHistorySyncReport syncReport, List<? extends IChangeSetHandle> changes);

    /**
     * Setting this will cause the operation to fail before any locks are obtained.
     * This will add in any lock dilemmas and prompt accordingly.
     * This should only be called after the deliver call is done.
     * @param monitor
     * @throws TeamRepositoryException
     * @throws FileSystemException
     */
    public void runPreConditionsOnly(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException;
    
    /**
     * Get the armed accept work operation which tracks the in-memory
     * configurations that was persisted during the original sync report
     * then transformed with an updated sync report. This operation,
     * once run, will contain the state of the load rules with which
     * the Rational Rich Client is aware. For that reason, this is the
     * only way to have the real state of the outgoing changes after
     * having delivered so it is important to call this on the returned
     * IWorkspaceUpdateReport.
     * <p>
     * The update report is cached when running DeliverOperation.run
     */
    public IWorkspaceUpdateReport getUpdateReport();
    
    /**
     * Set this before running the deliver to trigger automatically populating
     * the update report during sync report calculation which will allow for
     * early failure. This is making the assumption that no outgoing configuration
     * changes will occur outside of this as prepareAcceptWork will be called
     * and the sync data will be used for all configurations, not just the
     * root configuration. By default this is false, however, for now unless
     * we need it for another reason we will not turn this on.
     * @param value
     */
    public void setPopulateUpdateReport(boolean value);

    /**
     * Set to true to have the delivery successfully release a lock.
     * Defaults to false.
     * @param value
     */
    public void setAutoReleaseLocks(boolean value);
}
