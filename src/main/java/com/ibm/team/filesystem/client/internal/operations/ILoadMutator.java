/*
 * Declares an operation that loads a root component's content into the given load locations, and
 * can also remove shares. Callers set it up through configureLoad and, if shares must go,
 * configureShareRemoval before running it as a file system operation. While it runs, content
 * obtained along the way can be passed through prepareContentsToSet for re-use.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILoadFilter;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

public interface ILoadMutator extends IFileSystemOperation {
    // configuration that must be done before running the operation
    void configureLoad(int options, IConnection connection, IComponent root, List<? extends ILoadLocation> loadLocations, LoadTree configToLoad,
            IDownloadListener downloadListener, ILoadFilter loadFilter);
    /**
     * Takes the shares to remove in the same form as one sandbox's entry in the map that
     * ILoadEvaluator.getSharesToBeRemoved returns.
     */
    void configureShareRemoval(Set<IRemovedShare> removedShares);
    // this is used for any suitable content obtained during the hierarchical update operation for re-use
    InputStream prepareContentsToSet(IFileOptions options, InputStream contents) throws FileSystemException;
}
