package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.common.FileLineDelimiter;

import java.util.Map;

/**
 * File options passed to IFileStorage content reads and writes.
 */
public interface IFileOptions {

    /**
     * Whether to force an operation
     * @return forced
     */
    boolean force();

    /**
     * Specify a line delimiter
     * @return line delimiter
     */
    FileLineDelimiter getLineDelimiter();

    /**
     * The file character encoding or null for default behavior
     * @return charset
     */
    String getCharacterEncoding();

    /**
     * Store properties along with the content
     * @return properties
     */
    Map<String, String> getProperties();

}
