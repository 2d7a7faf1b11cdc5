package com.ibm.team.filesystem.client.internal.api.storage;

import com.ibm.team.filesystem.client.internal.IFileOptions;

import java.io.InputStream;

/**
 * Can be extended to provide specialized access to files on disk.
 * 
 * The provided functions may transform the stream of data before it is
 * written to or after it is read from the local disk.
 */
public class LocalFileAccessExtension {

    /**
     * Called when contents are to be written to the local disk from the
     * InputStream passed in.
     * 
     * @param fileInfo the {@link IFileOptions} associated with the file to set
     * @param in the data to set locally
     * @return the original or a transform of 'in'.
     */
    public InputStream prepareContentsToSet(IFileOptions fileInfo, InputStream in) {
        return in;
    }

    /**
     * Called when contents are to be read from the local disk through the
     * InputStream passed in.
     * 
     * @param fileInfo the {@link IFileOptions} associated with the file
     * @param rawIn the data directly from the local file system
     * @return return an in stream that has been transformed for the client or
     *         the original 'rawIn'.
     */
    public InputStream prepareContentsToReceive(IFileOptions fileInfo, InputStream rawIn) {
        return rawIn;
    }

    /**
     * Will the extension transform contents from the local file on disk
     * 
     * @return whether the extension will provide transformations for contents in
     *         and out of this extension
     */
    public boolean transformsContents() {
        return false;
    }
}
