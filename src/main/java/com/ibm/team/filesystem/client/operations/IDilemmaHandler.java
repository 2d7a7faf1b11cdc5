package com.ibm.team.filesystem.client.operations;

/**
 * Marker interface for classes which will be used to handle dilemmas that
 * arise during the course of an operation. For example,
 * {@link IAcceptWorkOperation} requires commits and discards which most likely
 * involve destructive actions on the disk. Those actions should be gated by the
 * user's approval.
 * <p>
 * A default implementation is provided which throws an exception when a dilemma
 * arises.
 * <p>
 * When registering a dilemma handler with
 * {@link IFileSystemClientService#setDilemmaHandler(Class, IDilemmaHandler)}
 * you will register an subclass of IDilemmaHandler. Implement the methods
 * relevant for your problem domain.
 * <p>
 * FileSystemClient will then handle invoking your callbacks at the right time
 * during execution.
 * 
 * @see IFileSystemClientService
 * 
 */
public interface IDilemmaHandler {
    /**
     * Dilemma callbacks return one of these codes. CONTINUE (0) lets the operation proceed, CANCEL
     * (1) stops it, and FAIL (2) ends it with an error. NO (3) declines only the specific request,
     * as the no-check-in deliver handler does for unchecked-in changes.
     */
    int CONTINUE = 0;
    int CANCEL = 1;
    int FAIL = 2;
    
    /** NO should always be used in lieu of suppressing the request. */
    int NO = 3;
}
