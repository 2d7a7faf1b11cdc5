package com.ibm.team.filesystem.client.internal.api.storage;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Static factory only; each method builds a FileOptions from a different source.
 */
public class FileOptionsFactory {
    private FileOptionsFactory() {
        //no instantiation
    }
    
    /**
     * Returns a {@link IFileOptions} instance that is sensible for the given
     * {@link IShareableInternal}.
     * 
     * @param ignoreError
     * @param shareable
     * @param progress
     * @return the file options
     * @throws FileSystemException 
     */
    public static IFileOptions getFileOptions(boolean ignoreError, IShareableInternal shareable, IProgressMonitor progress) throws FileSystemException {
        return new FileOptions(ignoreError, shareable, progress);
    }
    
    /**
     * Returns a {@link IFileOptions} instance that will set the specified content options
     * @param ignoreError
     * @param lineDelimiter
     * @param characterEncoding
     * @param extendedProperties
     * @return the file options
     */
    public static IFileOptions getFileOptions(boolean ignoreError, FileLineDelimiter lineDelimiter, String characterEncoding, Map<String,String> extendedProperties) {
        return new FileOptions(ignoreError, lineDelimiter, characterEncoding, extendedProperties);
    }

    /**
     * Returns a {@link IFileOptions} instance that will set the specified content options
     * @param ignoreError
     * @param fileItem
     * @return the file options
     */
    public static IFileOptions getFileOptions(boolean ignoreError, IFileItem fileItem) {
        return new FileOptions(ignoreError, fileItem);
    }
}
