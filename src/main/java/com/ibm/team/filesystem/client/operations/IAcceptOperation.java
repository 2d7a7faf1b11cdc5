package com.ibm.team.filesystem.client.operations;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import java.util.List;

/**
 * The AcceptOperation is used to move a collection of change sets from their source
 * workspace to another workspace, and optionally synchronize the workspace filesystem to the
 * accepted versions.
 * 
 * @see IOperationFactory
 */
public interface IAcceptOperation extends IFileSystemOperation {

    /**
     * Request a set of ChangeSets be accepted into the target workspace.
     * 
     *  @param targetConfiguration the workspace or stream that will receive the changes.
     *  @param sourceRepository the repository that contains the change sets and may be the
     *   repository that owns the targetConfiguration.
     *  @param changeSets a list of changes to accept.
     */
    public abstract void acceptChangeSets(IWorkspaceConnection targetConfiguration, ITeamRepository sourceRepository, List changeSets);

    /**
     * Request a set of IBaselines and/or IChangeSets be accepted into the target workspace.
     * 
     * <p>The syncReport used to compute the fetch request must not be null but be may be
     * an empty synchronization report if the intent is to pre-flight the fetch. Implicitly
     * may contain application level assumptions about the contents of the target configuration.
     * 
     *  @param targetConfiguration the workspace or stream that will receive the changes.
     *  @param sourceConfiguration the workspace or stream that has the desired changes
     *  @param syncReport the synchronization report between the two states, all delivery/accept
     *  must be from sourceConfiguration
     *  @param baselines a list of IBaseline snapshots to fetch
     *  @param changeSets a list of changes to accept, if don't need deltas then must be empty
     */
    public abstract void acceptCombined(IWorkspaceConnection targetConfiguration, IWorkspaceConnection sourceConfiguration, IChangeHistorySyncReport syncReport, List baselines, List changeSets);

    /**
     * If set then the listener will receive notification when remote resources are placed into the
     * filesystem. Progress on the accept operation will halt until this method returns.
     * 
     * @param listener
     */
	public void setDownloadListener(IDownloadListener listener);

}
