package com.ibm.team.filesystem.client.internal.utils;

import java.io.IOException;

/**
 * Interface for utility that allows modification of the file system permissions
 * on particular OS platforms (where necessary/possible)
 */
public interface IPermissionUtil {
    /**
     * Create a file subscription (.metadata folder and prevent delete) such that
     * the workspace root directory and all contents are deleted.
     * <p>
     * The .metadata file/folder should be assigned to the account that should be
     * deleting the items inside of the metadata.<p>
     * <b>Note</b>: There are no provisions for synchronizing calls to mkRoot and 
     * mkFile on the same file. An implementation will have to take care of this as
     * needed.
     *
     * @param target	the target to mark as the root
     * @return whether the creation was successful, or normal if not applicable.
     * @throws PermissionUtilsException
     * @throws InterruptedException 
     */
    boolean mkRoot(String target) throws PermissionUtilsException, InterruptedException;

    /**
     * Creates a scm file subscription (by adding the target item to the .metadata)
     * such that the target file or folder and all contents are deleted. 
     * <p>
     * <b>Note</b>: There are no provisions for synchronizing calls to mkRoot and 
     * mkFile on the same file. An implementation will have to take care of this as
     * needed.
     * 
     * @param target the target to add into the .metadata (scm file subscription)
     * @return whether the creation was successful, or normal if not applicable.
     * @throws PermissionUtilsException
     * @throws InterruptedException 
     */
    boolean mkFile(String target) throws PermissionUtilsException, InterruptedException;

    /**
     * @return if this utility should run on the current platform
     */
    boolean shouldRunOnPlatform();

    /**
     * General checked exception thrown by {@link IPermissionUtil}
     */
    public static class PermissionUtilsException extends Exception {
        /**
         * The utility and target that failed, kept so callers can report which operation went
         * wrong.
         */
        private final IPermissionUtil util;
        private final String target;

        protected PermissionUtilsException(IPermissionUtil util, String target) {
            this.util = util;
            this.target = target;
        }

        protected PermissionUtilsException(IPermissionUtil util, String target, Throwable t) {
            super(t);
            this.util = util;
            this.target = target;
        }

        public IPermissionUtil getUtil() {
            return util;
        }

        public String getTarget() {
            return target;
        }
    }

    /**
     * Checked exception thrown when the target does not exist
     */
    public static class CannotModifyException extends PermissionUtilsException {
        public CannotModifyException(IPermissionUtil util, String target) {
            super(util, target);
        }
    }

    /**
     * Checked exception thrown when the target cannot be created
     */
    public static class CannotCreateException extends PermissionUtilsException {
        public CannotCreateException(IPermissionUtil util, String target) {
            super(util, target);
        }

        /**
         * This base constructor takes no cause, so the cause is attached afterwards with
         * initCause.
         */
        public CannotCreateException(IPermissionUtil util, String target, IOException cause) {
            super(util, target);
            this.initCause(cause);
        }
    }
}
