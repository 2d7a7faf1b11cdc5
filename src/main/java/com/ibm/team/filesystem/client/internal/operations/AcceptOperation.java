/*
 * Queues accept requests, then on execute write-locks every affected configuration and optionally
 * verifies they are in sync. It sends each non-empty request to its target workspace's accept call
 * and groups the returned update reports by workspace. Unless preflight is set, it then runs one
 * UpdateOperation per target workspace inside the file system lock, collecting failures as status
 * instead of throwing. A failed accept goes to the dilemma handler, whose answer decides whether
 * to continue, cancel, or stop and rethrow after the updates. The lock is released in a finally
 * block once acquired.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.FileSystemStatus;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.AcceptDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IAcceptOperation;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class AcceptOperation extends FileSystemOperation implements IAcceptOperation {

    /**
     * Never null: the constructor substitutes the shared default handler when none is given.
     */
    final AcceptDilemmaHandler problemHandler;
    IDownloadListener downloadListener;
    
    /**
     * Raw list of OperationRequest objects, processed by execute in the order they were added; it
     * is not cleared after a run.
     */
    ArrayList acceptRequests;
    /**
     * When true, accept is called with mode 1 instead of 0 and the local update phase is skipped.
     */
    private boolean preflight;

    /**
     * Construct an Accept Operation.
     * 
     * @param problemHandler
     */
    public AcceptOperation(AcceptDilemmaHandler problemHandler) {
        super(problemHandler == null ? AcceptDilemmaHandler.getDefault_2() : problemHandler);
        
        // Don't allow null problem handler.
        this.problemHandler = problemHandler == null ? AcceptDilemmaHandler.getDefault_2() : problemHandler;
        acceptRequests = new ArrayList();
        this.preflight = false;
    }

    /**
     * Set to perform the operation in preflight mode
     * @param preflight
     */
    public void setPreflight(boolean preflight) {
        this.preflight = preflight;
    }

    /**
     * True if only preflight will be performed
     * @return
     */
    public boolean isPreflightOnly() {
        return preflight;
    }
    
    public void acceptChangeSets(IWorkspaceConnection targetWorkspace, ITeamRepository changeSetRepository, List changeSets) {
        acceptRequests.add(new OperationRequest(targetWorkspace, changeSetRepository, changeSets, null));
    }

	public void acceptCombined(IWorkspaceConnection targetWorkspace, IWorkspaceConnection sourceWorkspace,
			IChangeHistorySyncReport syncReport, List baselines, List changeSets) {
		acceptRequests.add(new OperationRequest(targetWorkspace, syncReport, baselines, changeSets, sourceWorkspace));
	}

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.operations.FileSystemOperation#execute(org.eclipse.core.runtime.IProgressMonitor)
     */
    protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {

        // This can be a long-running operation. Ensure that we are not running on the UI thread.
        ThreadCheck.checkLongOpsAllowed();

        // 101 ticks in all: 10 to gather configurations, 1 for the lock, 10 for verify, 40 for the
        // accept calls and 40 for the updates.
        final SubMonitor subMon = SubMonitor.convert(monitor, Messages.AcceptOperation_0, 101);

        // Lock target workspaces and possible source streams/workspaces
        ArrayList affectedItems = new ArrayList();
        // Besides returning the configurations, this fills affectedItems, and both are passed to
        // the lock.
        Collection configurations = getAffectedConfigurations(acceptRequests, affectedItems, subMon.newChild(10));
        FlowNodeLock lock = WorkspaceLockUtil.acquireWrite(configurations, affectedItems, subMon.newChild(1));
        try {

            // Verification happens here once for all configurations, which is why each later
            // UpdateOperation has it disabled.
            if(verifyInSyncEnabled() && ! problemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
                // VerifyInSync if enabled
                IVerifyInSyncOperation vios = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());
                for(Iterator it = configurations.iterator(); it.hasNext();) {
                    ConfigurationDescriptor cd = (ConfigurationDescriptor)it.next();
                    vios.addToVerify(cd.getConnection(null), cd.componentHandle);
                }
                vios.run(subMon.newChild(10));
            }
        
	        // Keyed by target workspace connection, so requests on the same connection share one
	        // report list and one UpdateOperation.
	        final HashMap workspaceUpdateReportMapping = new HashMap();
            // Send the changesets to workspaces
	        TeamRepositoryException firstException = null;
            SubMonitor acceptMon = subMon.newChild(40);
            // One tick per request; skipped requests use no tick, and done() closes the remainder.
            acceptMon.setWorkRemaining(acceptRequests.size());
	        for (Iterator i = acceptRequests.iterator(); i.hasNext();) {
	            OperationRequest orq = (OperationRequest)i.next();
	            // Don't perform the accept request if there aren't any changes to receive
	            if(orq.getChangeSets().isEmpty() && orq.getBaselines().isEmpty()) {
	                checkCancelled(subMon);
	            	continue;
	            }
	            // A null sync report marks a request made by acceptChangeSets; requests from
	            // acceptCombined take the other branch.
	            if(orq.getSyncReport() == null)	{
		            try {
		                holdUpdateReport(orq, orq.getWorkspace().accept(preflight ? 1 : 0, orq.getChangeSets(), orq.getOptionalSourceRepository(), acceptMon.newChild(1)), workspaceUpdateReportMapping);
		            } catch(TeamRepositoryException xe) {
		                // Response 0 moves on to the next request, 1 cancels (the finally still
		                // releases the lock), and any other value stops the loop and keeps the
		                // error; the default handler returns 2.
		                int response = problemHandler.acceptChangeSetsProblem(orq.getWorkspace(), orq.getChangeSets(), xe);
		                if(response == 1) {
		                    throw new OperationCanceledException();
		                }
		                if(response != 0) {
		                    firstException = xe;
		                    break;
		                }
	                }	
	            } else {
	            	try {
	            		holdUpdateReport(
	            				orq, 
	            				orq.getWorkspace().accept(preflight ? 1 : 0, orq.getSourceWorkspace(), orq.getSyncReport(), orq.getBaselines(), orq.getChangeSets(), acceptMon.newChild(1)),
	            				workspaceUpdateReportMapping);
                    } catch(TeamRepositoryException xe) {
				        int response = problemHandler.acceptCombinedProblem(orq.getWorkspace(), orq.getSyncReport(), orq.getBaselines(), orq.getChangeSets(), xe);
				        if(response == 1) {
				            throw new OperationCanceledException();
				        }
				        if(response != 0) {
				            firstException = xe;
				            break;
				        }
	                }	
	            }
                // Cancellation is checked after each request so a long queue can be stopped
                // between accepts.
                checkCancelled(subMon);
	        }
	        acceptMon.done();
	
            // Update the workspaces
	        if(!preflight) {
	            // Reports from requests accepted before a failure are still applied locally here.
	            runWithinFileSystemLock(new IRunnableWithProgress() {
				
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					SubMonitor subMon = SubMonitor.convert(monitor, 100);
	                for (Iterator i = workspaceUpdateReportMapping.entrySet().iterator(); i.hasNext();) {
	                    Map.Entry e = (Map.Entry)i.next();
	                    
	                    // The cast holds because AcceptDilemmaHandler extends
	                    // UpdateDilemmaHandler.
	                    UpdateOperation uos = new UpdateOperation(
	                            (IWorkspaceConnection)e.getKey(),
	                            (List)e.getValue(),
	                            3,
	                            (UpdateDilemmaHandler)problemHandler,
	                            downloadListener);
	                    
                        // we just verified above
	                    disableVerifyInSync(uos);
                        try {
						    // Each workspace update gets 4 ticks per queued request out of 100;
						    // with 3 requests that is 12 ticks per workspace.
						    uos.run(subMon.newChild(4 * acceptRequests.size()));
                        } catch(FileSystemException xe) {
                            // A failing workspace update is recorded as status and the loop goes
                            // on with the remaining workspaces.
                            collectStatus(FileSystemStatus.getStatusFor(xe));
                        } catch(TeamRepositoryException xe) {
                            collectStatus(FileSystemStatus.getStatusFor(xe));
                        }
	                }			
					
				}
			}, Messages.AcceptOperation_2, subMon.newChild(40));
		}
	    
        // The kept failure is rethrown only after the local updates for earlier successful accepts
        // have run.
        if(firstException != null) {
	        throw firstException;
	    }

        } finally {
            WorkspaceLockUtil.release(lock);
        }
    }
         
    /**
     * Appends the report to the workspace's list, creating and storing the list on first use.
     */
    private void holdUpdateReport(OperationRequest orq, IUpdateReport thisReport, HashMap workspaceUpdateReportMapping) {
        
        List reports = (List)workspaceUpdateReportMapping.get(orq.getWorkspace());
        if(reports == null) {
            reports = new ArrayList();
            workspaceUpdateReportMapping.put(orq.getWorkspace(), reports);
        }
        reports.add(thisReport);
        
    }
    
    /**
     * Unions each request's configurations into a set so a configuration shared by several
     * requests is locked once; items is filled as a side effect.
     */
    protected Set getAffectedConfigurations(Collection acceptRequests, List items, IProgressMonitor monitor) throws TeamRepositoryException {
        
        SubMonitor subMon = SubMonitor.convert(monitor, acceptRequests.size());
        Set configs = new HashSet();
        for(Iterator i = acceptRequests.iterator(); i.hasNext();) {
            OperationRequest or = (OperationRequest)i.next();
            configs.addAll(or.getAffectedConfigurations(items, subMon.newChild(1)));
        }
        return configs;
    }

	/**
	 * Takes effect only if set before execute, since it is handed to each UpdateOperation created
	 * there.
	 */
	public void setDownloadListener(IDownloadListener listener) {
		downloadListener = listener;
	}
}
