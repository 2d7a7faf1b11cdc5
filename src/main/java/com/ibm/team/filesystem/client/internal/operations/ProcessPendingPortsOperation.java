/*
 * Processes the accept queue of each configuration that has a cached workspace connection. It then
 * applies the returned update report to local files through an UpdateOperation. When either of the
 * two lowest flag bits is set, it also auto-resolves pending port changes: content changes first,
 * then encoding and line-delimiter changes, but only if the content pass found changes.
 * processAcceptQueue just records the connection and component; doExecute does the work. The flags
 * given to setFlags go unchanged to the workspace call and also pick the resolve behavior.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.IProcessAcceptQueueOperation;
import com.ibm.team.filesystem.client.operations.ProcessAcceptQueueDilemmaHandler;
import com.ibm.team.filesystem.common.IContentChangeDetail;
import com.ibm.team.filesystem.common.IEncodingChangeDetail;
import com.ibm.team.filesystem.common.ILineDelimiterChangeDetail;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.Collections;
import java.util.HashSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ProcessPendingPortsOperation
        extends AbstractCurrentPortOperation
        implements IProcessAcceptQueueOperation
{
    private int flags;
    
    public ProcessPendingPortsOperation(ProcessAcceptQueueDilemmaHandler dilemmaHandler)
    {
        // A null handler is replaced by the default one, so the superclass always gets a handler.
        super(dilemmaHandler == null ? ProcessAcceptQueueDilemmaHandler.getDefault() : dilemmaHandler);
    }

    protected String getOperationLabel()
    {
        return Messages.ProcessPendingPortsOperation_0;
    }
    
    protected void doExecute(HashSet<ConfigurationFacade> configurationsToLock, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException
    {
        if (configurationsToLock.size() > 0)
        {
        	// Three progress units are reserved per configuration.
        	SubMonitor progress = SubMonitor.convert(monitor, configurationsToLock.size() * 3);
    		for (ConfigurationFacade configurationFacade : configurationsToLock)
            {
                IWorkspaceConnection wc = (IWorkspaceConnection)configurationFacade.getCachedConnection();
                // Configurations without a cached connection are skipped.
                if( wc != null )
                {
                    IComponentHandle componentHandle = configurationFacade.getComponentHandle();
                    IUpdateReport report = wc.processAcceptQueue(componentHandle, getFlags(), progress.newChild(1));
                    UpdateOperation updateOperation = new UpdateOperation(
                    		getConnection(), Collections.singletonList(report), 3, getUpdateDilemmaHandler(), null);
                    disableVerifyInSync(updateOperation);
                    updateOperation.run(progress.newChild(1));
                    
                    // Either of the two lowest flag bits asks for content changes to be resolved
                    boolean resolveContentChanges = ((getFlags() & 1) != 0);
                    resolveContentChanges |= ((getFlags() & 2) != 0);
                    if (resolveContentChanges) {
                    	// The nested operation takes its dilemma handler from this operation's
                    	// handler, as a sub-handler.
                    	UpdateCurrentPortOperation updateOp = (UpdateCurrentPortOperation)IOperationFactory.instance.getUpdateCurrentPortOperation(
                                getProcessPendingPortDilemmaHandler().getUpdateCurrentPatchDilemmaHander());
                    	updateOp.setFileContentMerger(getFileContentMerger());
                    	// Its context is this operation's own connection and component, set by
                    	// processAcceptQueue, not the configuration of the loop.
                    	updateOp.setContext(getConnection(), getComponent());
                    	// autoResolveChanges reports whether anything was found; the operation
                    	// runs only in that case.
                    	boolean hasChanges = updateOp.autoResolveChanges(IContentChangeDetail.class, true);    
		                if( hasChanges ) {
		                	updateOp.run(progress.newChild(1));
		                	// A fresh operation handles the encoding and line-delimiter pass, and
		                	// it is reached only after the content pass ran. Either kind of change
		                	// found here makes it run.
		                	updateOp = (UpdateCurrentPortOperation)IOperationFactory.instance.getUpdateCurrentPortOperation(
	                                getProcessPendingPortDilemmaHandler().getUpdateCurrentPatchDilemmaHander());
		                	updateOp.setContext(getConnection(), getComponent());
		                	hasChanges = updateOp.autoResolveChanges(IEncodingChangeDetail.class, true);
		                	hasChanges |= updateOp.autoResolveChanges(ILineDelimiterChangeDetail.class, true);
		                	if( hasChanges ) {
		                		updateOp.run(progress.newChild(1));
		                	}
		                }                    	
                    }
                }
            }
        }
    }

    /**
     * Stores the context only; nothing is processed until the operation executes.
     */
    public void processAcceptQueue(IWorkspaceConnection connection, IComponentHandle componentHandle)
    {
        setContext(connection, componentHandle);
    }  
    
    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }
    
    /**
     * The cast holds because the constructor always passes a ProcessAcceptQueueDilemmaHandler to
     * the superclass.
     */
    protected ProcessAcceptQueueDilemmaHandler getProcessPendingPortDilemmaHandler()
    {
        return (ProcessAcceptQueueDilemmaHandler)getDilemmaHandler();
    }

}
