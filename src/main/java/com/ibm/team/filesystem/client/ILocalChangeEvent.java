package com.ibm.team.filesystem.client;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

/**
 * This interface represents a notification of change(s) to the sandbox. It is
 * only ever passed to a {@link ILocalChangeListener} and the information will
 * not be available after the return of {@link ILocalChangeListener#changeOccurred(ILocalChangeEvent)}.
 */
public interface ILocalChangeEvent {

	/**
	 * A change has occurred. Notification of this type will be sent before
	 * the file systems have been modified.
	 */
	public static final int OCCURRED = 1;
	
	
	/**
	 * A change which was previously announces as OCCURRED has now been canceled. 
	 */
	public static final int CANCELED  = 2;

	/**
	 * A change which was previously announced as OCCURRED has now been confirmed, i.e.
	 * the file system have been persisted.
	 */
	public static final int CONFIRMED  = 3;

	/**
	 * Get the changes of type <code>changeSet</code> which apply to a given path.If 
	 * the given path is a directory, the result will include changes to all files managed
	 * under that directory.  
	 * <p>If no changes are known to the system for the path,  the returned array
	 * should have the length zero.</p>
	 * @param context - the context within which the change applies 
	 * @param component - the component within which the change applies
	 * @param path - the path of interest
	 * @param changeSet - a bitmask combining the various types of changes
	 * @return an array of {@link ILocalChange} for the given path.
	 */
	public ILocalChange[] getChanges(IContextHandle context, IComponentHandle component, ILocation path, int changeSet);
	
	/**
	 * Check if there are local changes to a given component in a given context
	 * @param context - the context within which this applies 
	 * @param component - the component within which this applies
	 * @param change - a bit mask indicating which change types needs to be present
	 * @return <code>true</code> it there are changes to a given component in a given context
	 */
	public boolean hasChanges(IContextHandle context, IComponentHandle component, int change);

    /**
     * Check if there are local changes to the given component in a given
     * context, relative to the given sandbox root. If there are changes
     * relative to locations that are shared elsewhere, that is included in the
     * return value.
     * 
     * @param context - the context within which this applies
     * @param component - the component within which this applies
     * @param sandboxRoot
     * @param change - a bit mask indicating which change types needs to be
     *            present
     * @return <code>true</code> it there are changes to a given component in a
     *         given context relative to the given sandbox root
     */
	public boolean hasChanges(IContextHandle context, IComponentHandle component, ILocation sandboxRoot, int change);

	
	/**
	 * Get the change batches of change type <code>changeSet</code>
	 * @param changeSet - a bitmask combining the various types of changes
	 * @return An array of batches (might be empty, but never <code>null</code>) for the given type of changes 
	 */
	public ILocalChangeBatch[] getBatches(int changeSet);
}
