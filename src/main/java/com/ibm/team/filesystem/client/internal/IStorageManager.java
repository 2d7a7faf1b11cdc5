/*
 * Factory contract for a storage back end. It creates locations from absolute paths and resolves
 * the file storage behind a wrapper for a resource type. It hands out load and update mutators, a
 * load evaluator, content examiners, backup handlers and a sandbox listener. It also reports
 * capability flags, selects shares to refresh and creates sandbox storage for a location.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IContentExaminer;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.api.storage.IBackupHandler;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.operations.ILoadEvaluator;
import com.ibm.team.filesystem.client.internal.operations.ILoadMutator;
import com.ibm.team.filesystem.client.internal.operations.IUpdateMutator;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemUpdateReport;

import java.util.Collection;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IStorageManager {

    ILocation createLocation(String absolutePath);
    
    /**
     * Resolve the file storage of the given wrapper for the given resource type
     * @param wrapper
     * @param resourceType
     */
    void resolveFileStorage(FileStorageWrapper wrapper, ResourceType resourceType);

    /**
     * Builds an update mutator from the connection, local and remote component states, the file
     * area update report, per-item update reports and copy file areas, with a dilemma handler and
     * a download listener; the final modifier on the handler has no effect on callers.
     */
    IUpdateMutator getUpdateMutator(IConnection connection, Collection<IComponentStateSummary> localStates, Collection<IComponentStateSummary> remoteStates, FileAreaUpdateReport2 updataData, Collection<IItemUpdateReport> updates, Collection<ICopyFileArea> copyFileAreas, final UpdateDilemmaHandler dilemmaHandler, IDownloadListener listener);

    ILoadEvaluator getLoadEvaluator();

    ILoadMutator getLoadMutator(ISandbox sandboxPath, LoadDilemmaHandler dilemmaHandler);
    
    boolean hasEFSSupport();
    
    boolean canCreateEclipseProjects();

    IContentExaminer getContentExaminer(IShareable shareable);

    IBackupHandler getBackupHandler(ISandbox sandbox, BackupDilemmaHandler handler);

    boolean transformsContentsSet();

    ISandboxListener getSandboxListener();

    /**
     * Takes a since date and candidate shares and returns an array of shares to refresh, reporting
     * progress on the monitor; it can fail with FileSystemException.
     */
    IShare[] findSharesToRefresh(Date since, IShare[] shares, IProgressMonitor monitor) throws FileSystemException;

    /**
     * Can fail with FileSystemException.
     */
    void createSandboxStorage(ILocation sandboxPath) throws FileSystemException;
    
}
