package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.common.FileLineDelimiter;

/** Describes the correct encoding and line delimiter for content files. 
 *
 */
public interface IContentProperties {

    /**
     * Constant to identify unknown character encoding on files which appear to
     * be text files. This value may be returned from the method
     * {@link #getEncoding}.
     */
    public final static String CHARACTER_ENCODING_UNKNOWN = new String("");

    /**
     * Part of the properties returned by IContentExaminer for a file.
     */
    String getMimeType();

    String getEncoding();

    FileLineDelimiter getLineDelimiter();

    /** Returns the content type to use when merging. */
    String getContentTypeForMerge();

    /** @return true if the content is a text file.
     */
    boolean isText();
}
