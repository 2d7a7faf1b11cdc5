package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShareable;

import org.eclipse.core.runtime.IStatus;

/**
 * Provides details about an incoming file that
 * failed to encode during prepare or download.
 * This is most likely because the encoding did not
 * match what was indicated.
 * <p>
 * This should get removed if we can default the encoding somewhere if they
 * want us to.
 */
public interface IEncodingDownloadFailure {

    /** @return the item being downlaoded */
    public IShareable getShareable();
    
    /** @return the encoding that failed */
    public String getEncoding();

    /**
     * @return the status message associated with why this encoding failed.
     * It is possible that this failure might not have to do with an invalid encoding
     * but was the result of some other error such as character xyz can't be mapped,
     * but there may be something in the status that would indicate it is good information
     * and solutions to the dilemma.
     */
    public IStatus getStatus();

    /**
     * @param encoding the new encoding to use to try and load the file contents
     */
    public void setAlternativeEncoding(String encoding);
    
    /**
     * @param ignoreEncoding, the file contents will remain on disk as-is
     */
    public void setIgnoreEncoding(boolean ignoreEncoding);
   
    /**
     * 
     * @return true if the direction for how to deal with encoding failures has been set
     */
    public boolean hasDirection();
}
