/*
 * Adds no behaviour of its own to UpdateMutator. Its one constructor passes the connection, the
 * loaded and remote component state summaries, the update report, the raw item updates, the copy
 * file areas, the dilemma handler and the download listener straight to the superclass, so every
 * update step runs as UpdateMutator defines it.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemUpdateReport;

import java.util.Collection;

public class LocalFileSystemUpdateMutator extends UpdateMutator {

    public LocalFileSystemUpdateMutator(IConnection repo, Collection<IComponentStateSummary> loadedConfigurations, Collection<IComponentStateSummary> remoteConfigurations, FileAreaUpdateReport2 updates, Collection<IItemUpdateReport> rawUpdates, Collection<ICopyFileArea> copyFileAreasToUpdate,
            UpdateDilemmaHandler problemHandler, IDownloadListener downloadMonitor) {
        super(repo, loadedConfigurations, remoteConfigurations, updates, rawUpdates, copyFileAreasToUpdate, problemHandler, downloadMonitor);
    }

}
