/*
 * Reads a file's contents through its file storage and passes the resulting stream back in slot 0
 * of a caller-supplied array, because run returns nothing. The caller must supply an array with at
 * least one slot and closes the stream. The file must be a Shareable, since both steps cast to it.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;

import org.eclipse.core.runtime.SubMonitor;

/**
 * Reads the contents of a file into the first slot of the given stream array.
 */
class ReadContentsRunnable implements SharingManager.FileSystemRunnable {

    private final IShareable file;

    private final SubMonitor monitor;

    private final InputStream[] streams;

    ReadContentsRunnable(IShareable file, SubMonitor monitor, InputStream[] streams) {
        this.file= file;
        this.monitor = monitor;
        this.streams = streams;
    }

    public void run() throws TeamRepositoryException {
        // Uses one unit of the caller's monitor to build the file options.
        IFileOptions options= new FileOptions(true, (Shareable) file, monitor.newChild(1));
        streams[0]= ((Shareable)file).getFileStorage().getContents(options);
    }

}
