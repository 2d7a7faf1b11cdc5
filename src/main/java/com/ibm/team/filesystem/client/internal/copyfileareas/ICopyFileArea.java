/*
 * Declares the contract for a sandbox's copy file area, the metadata store that links relative
 * local paths to shares and to versionable items keyed by workspace context and component.
 * Instances come from ICopyFileAreaManager.instance by sandbox root. The helpers in
 * CopyFileAreaUtil take a CFALockUtil lock on that root before calling in and release it through
 * endBatching in a finally block, so callers of these methods are expected to hold such a lock.
 * Lookups run both ways, from paths to shares or item info and from handles back to local or
 * remote paths. Mutators share, forget, move and rewrite item metadata and configuration state.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.IVisitor;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ISyncTime;

import java.util.Collection;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ICopyFileArea {

    public static final int NONE = 0;
    public static final int OVERWRITE = 1;
    public static final int UPDATE = 2;

	/**
	 * Sandbox properties have a limit on name length of 128 characters.
	 */
	public static final int MAX_PROPERTY_NAME_LENGTH = 128;

	/**
	 * Sandbox properties have a limit on value length of 250 characters.
	 */
	public static final int MAX_PROPERTY_VALUE_LENGTH = 250;

    /**
     * The sandbox root this area belongs to. CopyFileAreaUtil prints it in trace messages to say
     * which sandbox an operation touched.
     */
    ILocation getRoot();

    /**
     * May return null when no share sits at the path. CopyFileAreaUtil.getNestedShares skips such
     * paths, so its result never holds null.
     */
    IShare getShare(IRelativeLocation relativePath);

    IShare getShare(IContextHandle connection, IComponentHandle component, IVersionableHandle itemId, IProgressMonitor monitor) throws FileSystemException;

    /**
     * The no-argument form covers every share in the area. The overload below narrows the set to
     * one workspace context and component.
     */
    Collection<IShare> allShares() throws FileSystemException;

    Collection<IShare> allShares(IContextHandle connection, IComponentHandle component, IProgressMonitor monitor) throws FileSystemException;

    IRelativeLocation getLocalPathFor(IContextHandle connection, IComponentHandle component, IVersionableHandle itemId, IProgressMonitor monitor) throws FileSystemException;

    IRelativeLocation getRemotePathFor(IContextHandle connection, IComponentHandle component, IVersionableHandle itemId, IProgressMonitor monitor) throws FileSystemException;

    Collection<IRelativeLocation> getLocalPathsFor(IVersionableHandle versionable, IProgressMonitor monitor) throws FileSystemException;

    Collection<IRelativeLocation> getLocalPathsFor(IComponentHandle component, IVersionableHandle versionable, IProgressMonitor monitor) throws FileSystemException;

    /**
     * Picked by callers of share and setItemMetaData to say how the passed MetadataProperties
     * combine with what is stored.
     */
    enum PropertyUpdate { PRESERVE, CANCEL_CHANGES, REPLACE, REPLACE_ORIGINAL, REPLACE_DELTA }

    void syncMetaData() throws FileSystemException;

    /**
     * CopyFileAreaUtil.getItemInfo always passes false for build. It calls this only after a read
     * lock on the root succeeded, and throws FileSystemException when the lock fails.
     */
    InverseFileItemInfo getItemInfo(IVersionableHandle versionable, IComponentHandle component, IContextHandle connection, boolean build);

    /**
     * Keyed by a relative path, unlike the overload above, which is keyed by item, component and
     * context handles.
     */
    FileItemInfo getItemInfo(IRelativeLocation parent);

    FileItemInfo getDeletedItem(IFolderHandle parent, String itemName, IComponentHandle component, IContextHandle connection, IProgressMonitor monitor);

    boolean isConnectionShared(IContextHandle connection) throws FileSystemException;

    boolean isConfigurationShared(IContextHandle handle, IComponentHandle component, IProgressMonitor monitor) throws FileSystemException;

    /**
     * The visitor receives items starting at start. expandShares and infoFlags are passed by the
     * caller and not interpreted by the shown helpers.
     */
    void accept(IVisitor visitor, IRelativeLocation start, boolean expandShares, int infoFlags, IProgressMonitor monitor) throws FileSystemException;

    void share(IRelativeLocation location, ISharingDescriptor descriptor, FileItemInfo itemInfo, PropertyUpdate updateProperties, MetadataProperties itemProperties, int infoFlags, IProgressMonitor monitor) throws FileSystemException;

    boolean forget(IRelativeLocation location, IProgressMonitor monitor) throws FileSystemException;

    boolean forgetShares(IRelativeLocation location, IProgressMonitor monitor) throws FileSystemException;

    boolean forget(IContextHandle connection, IComponentHandle component, IVersionableHandle item, IProgressMonitor monitor) throws FileSystemException;

    void setItemMetaData(IRelativeLocation path, FileItemInfo itemInfo, PropertyUpdate updateProperties, MetadataProperties itemProperties, IProgressMonitor monitor) throws FileSystemException;

    void deleteTreeInfo(IVersionableHandle item, IComponentHandle component, IContextHandle connection, IProgressMonitor monitor) throws FileSystemException;

    void makePendingDeletion(IRelativeLocation path, IProgressMonitor monitor) throws FileSystemException;

    void setItemMetaData(IContextHandle connection, IComponentHandle component, FileItemInfo itemInfo, PropertyUpdate updateProperties, MetadataProperties itemProperties, IProgressMonitor monitor) throws FileSystemException;

    void moveInfo(IRelativeLocation src, IRelativeLocation dest, boolean fileSystemMoved, IProgressMonitor monitor) throws FileSystemException;

    void setConfigurationState(IContextHandle context, IComponentHandle component, IVersionableHandle item, ISyncTime syncTime, IProgressMonitor monitor) throws FileSystemException;

    /**
     * Takes a before and an after sync time, while the overload above takes a single sync time for
     * one item.
     */
    void setConfigurationState(IContextHandle context, IComponentHandle component, ISyncTime syncTimeBefore, ISyncTime syncTimeAfter, IProgressMonitor monitor) throws FileSystemException;

    void setUnknownConfigurationState(IContextHandle context, IComponentHandle component, IRelativeLocation path, IProgressMonitor monitor) throws FileSystemException;

    /**
     * CopyFileAreaUtil passes -1L to mark a configuration's state as unknown and otherwise
     * forwards the caller's value and flag unchanged. Both of its callers first take the lock
     * through createAndLockForReading and give this call 80 of 100 progress units. When it is
     * called once per configuration, those 80 units are divided equally among the configurations.
     */
    void updateWorkspaceComponentState(long workspaceComponentState, boolean overwriteWithAfterStateIfBeforeStateIsUnknown, LoadedConfigurationDescriptor loadedComponentConfiguration, IProgressMonitor monitor) throws FileSystemException;

    boolean isCaseSensitive();

    boolean isCorrupted();

    /**
     * Returns descriptors of the kind that CopyFileAreaUtil filters by workspace and component
     * item ids. Each descriptor carries a connection handle, a component handle and display names.
     */
    Collection<LoadedConfigurationDescriptor> allLoadedConfigurations(IProgressMonitor monitor) throws FileSystemException;

    MetadataProperties setProperties(IContextHandle context, IComponentHandle component, IVersionableHandle item, MetadataProperties properties, IProgressMonitor monitor) throws FileSystemException;

    Date getLastSandboxListenerEvent() throws FileSystemException;

    void markSandboxListenerEvent(Date date) throws FileSystemException;

    /**
     * Removes a component from the copy file area if it no longer has any shares.
     */
    void unloadComponentIfNoShares(IComponentHandle component, IContextHandle workspace, IProgressMonitor monitor);

}
