package com.ibm.team.filesystem.client;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * This interface represents a change to a shareable which has not yet been
 * committed. Any given path or shareable can have more than one change.
 * <p>
 * It is possible to get a change object corresponding to a given shareable
 * using {@link ILocalChangeManager#getPendingChange(IShareable, IProgressMonitor)}
 * (which will return <code>null</code> if there are no pending changes).
 * </p>
 * <p>
 * To get a list of changes for a given sandbox or component, use
 * {@link ILocalChangeManager#getPendingChanges(IContextHandle, IComponentHandle, ISandbox)}.
 * <code>null</code> can be used as the sandbox parameter to get all changes for
 * the specified component which are anywhere in a sandbox for the given context
 * (workspace or changeset). For example, to get all changes,
 * 
 * <pre>
 * getPendingChanges(context, component, null);
 * </pre>
 * 
 * To get one shareable's pending change:
 * 
 * <pre>
 * ILocalChange change = getPendingChange(shareable, progress);
 * if (change == null) ... // no pending changes
 * </pre>
 */
public interface ILocalChange {
    /**
     * The change has no actual change in content, properties or location.
     */
    int NO_CHANGE = 0;

    /**
     * The content of the change has been altered.
     * <p>
     * For files, if the content of the file file differs from the base content
     * recorded in the metadata but is the same as either of its local relatives
     * (because the change has been moved), this flag will be set. It will also
     * be set if the file is read-write when the general preference is that
     * files are read-only (but any such file with local-only changes will not
     * be able to be committed to the repository). Another case where this flag
     * may be set is where a load rule has changed and although the sandbox has
     * not been modified, the contents of files in the repository has changed so
     * the current files are actually no longer the same version. Also note that
     * a modification of a file may trigger a modification of one of its parent
     * folders.
     * </p>
     * <p>
     * For folders, this flag is set if an immediate child is added, moved or
     * deleted.
     * </p>
     */
    int CONTENT = 1;

    /**
     * The shareable is new, which implies that it will be uploaded as an
     * addition in the next commit.
     */
    int ADDITION = 2;

    /**
     * The shareable is no longer in its original location in the sandbox.
     * 
     * If a folder is deleted, changes will only be reported for the deleted
     * folder unless it is a move in which case there will be changes for all
     * its relations in their new locations.
     */
    int DELETION = 4;

    /**
     * The shareable has been moved to a new path.
     */
    int MOVE_TO = 8;

    /**
     * A new shareable has replaced a shareable which was there before.
     */
    int MOVE_FROM = 16;

    /**
     * The attribute(s) of the shareable have changed, such as permissions.
     */
    int ATTRIBUTES = 32;

    /**
     * Gets the type(s) of change as a bit mask of the flags defined in this
     * interface.
     * 
     * @return the type(s) of change affecting the shareable
     */
    int getType();

    /**
     * The root of the sandbox that this change applies to.
     * 
     * @return the sandbox root (not <code>null</code>)
     */
    public ILocation getSandboxRoot();
    
    /**
     * Gets the path of this shareable relative to the sandbox. If the shareable has not moved
     * this will be the same as the original path.
     * 
     * @return the path, in whatever format the sandbox uses locally to reference this shareable
     */
    IRelativeLocation getPath();

    /**
     * Gets the path of this shareable relative to the sandbox after changes
     * have been committed to the repository. If the shareable is being deleted
     * this returns <code>null</code>.
     * 
     * @return the path, in whatever format the sandbox uses locally to
     *         reference this shareable
     */
    IRelativeLocation getResultingPath();

    /**
     * Gets the path of this shareable relative to the sandbox. If the shareable
     * has moved this will be the path it started at. This should be
     * <code>null</code> for additions.
     * 
     * @return the original path, in whatever format the sandbox uses locally to
     *         reference this shareable
     */
    IRelativeLocation getOriginalPath();

    /**
     * @return The workspace or changeset this change applies to.
     */
    IContextHandle getConnection();

    /**
     * @return The component this change applies to.
     */
    IComponentHandle getComponent();

    /**
     * @return The {@link IShareable} this change applies to. The shareable
     *         represents the shareable before the change was applied, so it has
     *         the sharing context in which this change should be applied. This
     *         getter is only valid for changes that do not represent the
     *         creation of new versionables.
     */
    IShareable getShareable();
    
    
    /**
     * Get the handle of the shared item in the repository.
     * 
     * @return the handle of the targeted item or <code>null</code>.
     */
    IVersionableHandle getTarget();

    /**
     * @param type {@link #CONTENT}, {@link #ADDITION} or {@link #DELETION}
     * @return true if this change is of the specified type
     */
    boolean isType(int type);

    /**
     * If the shareable associated with this change was both moved and deleted,
     * or added as a replacement, this returns the other part of the change AS
     * OF THE LAST SYNC. Therefore this may not reflect later moves and
     * additions. Queued counterparts are an example of when
     * this may not be true.
     * 
     * @return the delete or add counterpart of this change or
     *         <code>null</code> if there is none
     */
    ILocalChange getCounterpart();

    /**
     * @return true if the this change has been canceled and, if this is a move
     *         or add, all the places that it has been moved/added to are also
     *         canceled
     */
    boolean isCanceled();
    
    /**
     * Get the folder into which this shareable is moved (to be)
     * 
     * @return a folder, or <code>null</code> if the shareable is not to be/already is moved
     */
    IFolderHandle getTargetParent();
}
