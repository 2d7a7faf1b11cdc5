package com.ibm.team.filesystem.client.operations;

/**
 * Sets options on a checkin operation
 * 
 */
public interface ICheckinOptions {

    /**
     * When set. will grab the max content size of the server.
     * This value will cause the uploads to generate small patches for data
     * that will cause the client to automatically split the commit into
     * multiple revisions, but giving the ability to upload larger file content,
     * since the maxContentSize is on a per-revision basis.<p><p>
     * 
     * If this feature is enabled, should do so prior to doing a
     * prepareAll.  For example
     * <code>
     * <pre>
     * IPreCommitPrepareOperation operation = 
     *   client.getPrepareCommitOperation(new SubProgressMonitor(monitor, 1000));
     * operation.setIgnoreTooLargeFileContent();
     * or
     * operation.prepareAll()
     * </pre>
     * </code>
     * Note: If operation.doDeletedContent() is called to modify prepare
     * so that this value is ignored, then a subsequent prepareAll call
     * will automatically rest the state.
     * 
     * @param fileUpdateLimit 
     * 		the number of files to allow in a single commit. 
     * 		if -1 is passed, then the operation will fallback 
     * 		to the default value. If 0, then there is an unbounded
     * 		max number of files to allow.
     */
    public void enableNonAtomicCommit(int fileUpdateLimit);
    
    /**
     * Forces an commit to be done as an atomic commit, event if a server property
     * is set to allow for larger file uploads.
     */
    public void disableNonAtomicCommit();
    
    /**
     * Whether the non-atomic commit feature is enabled by default.
     */
    public boolean NON_ATOMIC_COMMIT_DEFAULT_ENABLEMENT = true;
    /**
     * The default value for the non-atomic commit file limit.
     */
    public int NON_ATOMIC_COMMIT_FILE_UPDATE_DEFAULT_LIMIT = 200;


}
