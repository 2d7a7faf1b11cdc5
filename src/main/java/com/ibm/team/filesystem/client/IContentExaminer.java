package com.ibm.team.filesystem.client;

import org.eclipse.core.runtime.IProgressMonitor;

/** Examines content in local files to determine the correct line delimiter and encoding.
 *
 */
public interface IContentExaminer {
    /** Reads content from the file to determine its content properties.
     */
    IContentProperties examine(IShareable file, IProgressMonitor monitor) throws FileSystemException;
    /** Does not read the file, but returns the stored content properties.
     * @param monitor 
     * @throws FileSystemException 
     */
    IContentProperties findStoredProperties(IShareable file, IProgressMonitor monitor) throws FileSystemException;
    
    /**
     * Returns the character encoding for a text file
     * 
     * @param file - text file to examine
     * @param monitor - an IProgressMonitor
     * 
     * @return the character encoding for a text file
     * 
     * @throws FileSystemException - thrown if the character encoding can not be read
     */
    String getEncoding (IShareable file, IProgressMonitor monitor) throws FileSystemException;
}
