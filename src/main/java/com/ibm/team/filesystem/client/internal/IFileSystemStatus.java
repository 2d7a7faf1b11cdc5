package com.ibm.team.filesystem.client.internal;

import org.eclipse.core.runtime.IStatus;

/**
 * Status codes shared by file system client failures. Codes are offsets from METADATA_ERROR in
 * separate bands, for example 333 and 334 for sharing, 366 to 373 for resource operations, 466 for
 * name collisions, 566 to 569 for undo and 600 to 603 for change operations. Existing values must
 * not change or be reused, since callers compare codes.
 */
public interface IFileSystemStatus extends IStatus {
    /**
     * The default error code when none has been assigned
     */
    public static final int UNASSIGNED_ERROR = -1;

    /**
     * Client failure, metadata was not able to be created.
     */
    public static final int METADATA_ERROR = 200;

    /**
     * Client failure, but connection to server could not be established.
     */
    public static final int CONNECTION_ERROR = METADATA_ERROR + 1;

    /**
     * Client failure as unable to create component.
     */
    public static final int CREATE_COMPONENT_FAILURE = METADATA_ERROR + 2;

    /**
     * Failure to retrieve contents for file.
     */
    public static final int CONTENT_RETRIEVAL_FAILURE = METADATA_ERROR + 3;

    /**
     * Value is 204.
     */
    public static final int SCM_SHARE_COLLISION = METADATA_ERROR + 4;

    /**
     * Traversal of resources was not possible (FileSystem may not allow it, or user did not have
     * permissions to see resources)
     */
    public static final int TRAVERSAL_FAILURE = METADATA_ERROR + 5;

    /**
     * Failed to un-share resources
     */
    public static final int UNSHARE_FAILURE = METADATA_ERROR + 6;

    /**
     * Failed to access the file system
     */
    public static final int FILESYSTEM_ACCESS_ERROR = METADATA_ERROR + 7;

    /**
     * Copy area is out of sync with the underlying File System.
     */
    public static final int COPY_AREA_OUT_OF_SYNC = METADATA_ERROR + 8;

    /**
     * Failed to get file system locks.
     */
    public static final int COPY_AREA_LOCKED_BY_OTHER_PROCESS = METADATA_ERROR + 9;

    /**
     * The copy area is missing on disk.
     */
    public static final int COPY_AREA_MISSING = METADATA_ERROR + 10;

    /**
     * This resource already exists locally.
     */
    public static final int EXISTS_LOCAL = METADATA_ERROR + 133; // 333

    /**
     * This resource is already shared (could be local or remote).
     */
    public static final int SHARED_LOCAL = METADATA_ERROR + 134; // 334

    /**
     * This conflict would result from the file being shared locally with two names from the same
     * parent.
     */
    public static final int SHARED_LOCAL_COLLISION = METADATA_ERROR + 166; // 366

    /**
     * Failed to create a source file.
     */
    public static final int CREATE_FILE_FAILURE = METADATA_ERROR + 167; // 367

    /**
     * Failed to create a source folder.
     */
    public static final int CREATE_FOLDER_FAILURE = METADATA_ERROR + 168; // 368

    /**
     * Failed to modify a file - the file must have been edited while the operation was being
     * performed.
     */
    public static final int MODIFY_FILE_FAILURE = METADATA_ERROR + 169; // 369

    /**
     * Failed to delete resources
     */
    public static final int DELETE_FAILURE = METADATA_ERROR + 170; // 370

    /**
     * Failed to move resources
     */
    public static final int MOVE_FAILURE = METADATA_ERROR + 171; // 371

    /**
     * Failed to update or load resources
     */
    public static final int UPDATE_FAILURE = METADATA_ERROR + 172; // 372

    /**
     * Failed to update because the resources are out of sync
     */
    public static final int OUT_OF_SYNC = METADATA_ERROR + 173; // 373

    /**
     * The name of a resource is not unique.
     */
    public static final int VERSIONABLE_NAME_COLLISION = METADATA_ERROR + 266; // 466

    /**
     * The file system could not determine if one or more of the new files being added matched a
     * version format. This could happen if it discovered a file added was a folder.
     */
    public static final int UNDO_ADD_ORPHANS = METADATA_ERROR + 366; // 566

    /**
     * The file system could not determine if it was safe to delete one or more of the files being
     * deleted. This could happen if they did not match the expected versionable format - it could
     * not determine their mapping to physical history.
     */
    public static final int UNDO_DELETE_ORPHANS = METADATA_ERROR + 367; // 567

    /**
     * The repository contents have changed in a way which would cause a collision if you attempted
     * to commit the changes in the sandbox.
     */
    public static final int UNDO_COLLISION = METADATA_ERROR + 368; // 568

    /**
     * The repository metadata contents have changed since pending changes were made and this will
     * prevent the undo from returning all shared files to their original positions in the
     * hierarchy.
     */
    public static final int STALE_DATA = METADATA_ERROR + 369; // 569

    /**
     * IChangeComponentInput failed to provide the auto-check in dialog with required data to
     * populate.
     */
    public static final int CHANGE_AUTO_CHECK_IN_FAILURE = METADATA_ERROR + 400; // 600

    /**
     * One or more contexts could not be loaded
     */
    public static final int CHANGE_COMPONENT_CONTEXT_INITIALIZATION_FAILURE = METADATA_ERROR + 401; // 601

    /**
     * One or more contexts could not be refreshed
     */
    public static final int CHANGE_COMPONENT_CONTEXT_REFRESH_FAILURE = METADATA_ERROR + 402; // 602

    /**
     * Failed to perform change operation
     */
    public static final int CHANGE_FAILURE = METADATA_ERROR + 403; // 603

}
