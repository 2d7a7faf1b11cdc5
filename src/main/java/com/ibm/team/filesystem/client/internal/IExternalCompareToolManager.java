package com.ibm.team.filesystem.client.internal;

/**
 * Placeholder variables for working with the external compare tool
 */
public interface IExternalCompareToolManager {

    /**
     * The path of the local file.
     */
    public static final String LOCAL_FILE_PATH = "${file1Path}";

    /**
     * The path of the remote file.
     */
    public static final String REMOTE_FILE_PATH = "${file2Path}";

    /**
     * The path of the ancestor file.
     */
    public static final String ANCESTOR_FILE_PATH = "${ancestorFilePath}";
    
    /**
     * The path of the merge file.
     */
    public static final String MERGE_FILE_PATH = "${mergeFilePath}";
    
    /**
     * The file title of the local file.
     */
    public static final String LOCAL_FILE_TITLE = "${file1Title}";
    
    /**
     * The file title of the remote file.
     */
    public static final String REMOTE_FILE_TITLE = "${file2Title}";
    
    /**
     * The file title of the ancestor file.
     */
    public static final String ANCESTOR_FILE_TITLE = "${ancestorFileTitle}";
    
    /**
     * The file title of the merge file.
     */
    public static final String MERGE_FILE_TITLE = "${mergeFileTitle}";
     
}
