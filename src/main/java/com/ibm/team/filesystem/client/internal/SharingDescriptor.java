package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISyncTime;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

/**
 * This class uniquely identifies a version of a resource in the repository and
 * the workspace connection that is being used to 'browse' that version.
 * 
 */
public class SharingDescriptor implements ISharingDescriptor, Serializable {
    /** Serial Version ID */
    private static final long serialVersionUID = 7918534741066530000L;

    /**
     * Marker value that version 3 records store as the configuration state when the state was
     * unknown at sharing time; reading it sets the unknown-state flag.
     */
    private static final UUID UNKNOWN_CONFIGURATION_STATE_UUID = UUID.valueOf("_R9t0ULhfEduBzK-rvZth-A"); //$NON-NLS-1$
    /**
     * Marker value that version 3 records store for a newly created configuration; it is read the
     * same way as the unknown marker.
     */
    private static final UUID NEW_CONFIGURATION_STATE_UUID = UUID.valueOf("_EHcPcCUoEdyQ476u2X18-Q"); //$NON-NLS-1$

    /** Older metadata version, still readable */
    private static final int METADATA_VERSION3 = 3;
    /** Older metadata version, still readable */
    private static final int METADATA_VERSION4 = 4;
    /** This is the current metadata version */
    private static final int METADATA_VERSION5 = 5;

    /**
     * Repository URI of the repository containing the items on disk.
     */
    private String repositoryUri;
    /** ID of the repository containing the items on disk */
    private UUID repoId;

    /** Handle to the connection to use to 'browse' the versionable */
    private transient IContextHandle connectionHandle;
    /** The component containing the versionable resource */
    private transient IComponentHandle component;
    /**
     * The versionable being shared to disk (root of the mapping to disk). This
     * is either an IFileItem, an ISymbolicLink, or IFolder.
     */
    private transient IVersionableHandle rootVersionable;

    /**
     * If not null, this is the handle of the root where reload is to occur. If
     * a folder has been moved from another location to the location where it
     * was originally loaded, when reloading, the new location information can
     * not be used since the load operation would attempt to move the item to
     * the new location again as the new location information does not reveal
     * where it originally was. Leaving the original location in this
     * descriptor, will allow the load operation to properly
     * 
     * load the folder. If null, then the reload root is the rootVersionable.
     */
    private transient IFolderHandle loadRoot;

    /**
     * Names are persisted as given and play no part in equals or hashCode, so renaming keeps the
     * descriptor equal to the original.
     */
    private String connectionName;
    private String componentName;
    private ISyncTime configurationState;

    /** Flags field, used to track booleans */
    private int flags;

    /** Map containing configuration specific persisted data, has no sharing implication */
    private Map<String, byte[]> clientData;

    /** Bit set if the configuration was unknow at sharing time */
    private static final int UNKNOWN_CONFIG_STATE = 0x01;
    /** Bit set if the rootVersionable is an IFileItem */
    private static final int FILE_ROOT = 0x02;
    /** Bit set if the rootVersionable is an ISymbolicLink */
    private static final int LINK_ROOT = 0x04;
    /** Bit set if optional loadRoot is persisted */
    private static final int HAS_LOAD_ROOT = 0x08;
    /** Bit set if client data is persisted */
    private static final int HAS_CLIENT_DATA = 0x10;

    /**
     * Create a sharing descriptor from the info object
     * 
     * @param connection
     *            the stream to browse to the resource
     * @param component
     *            the component that should contain the versionable, cannot be
     *            null
     * @param versionable
     *            the versionable that will be shared into a file system, cannot
     *            be null
     */
    public static SharingDescriptor create(IConnection connection, IComponent component, IVersionableHandle versionable) {
        // Passes TIME_NONE, so a descriptor built this way always reports isUnknownState().
        return create(connection, component, versionable, null, (Map<String, byte[]>) null, ISyncTime.TIME_NONE);
    }

    /**
     * Create a sharing descriptor from the info object
     * 
     * @param connection
     *            the stream to browse to the resource
     * @param component
     *            the component that should contain the versionable, cannot be
     *            null
     * @param versionable
     *            the versionable that will be shared into a file system, cannot
     *            be null
     * @param componentSyncState
     *            the synchronized state of the components content
     */
    public static SharingDescriptor create(IConnection connection, IComponent component, IVersionableHandle versionable, ISyncTime componentSyncState) {
        return create(connection, component, versionable, null, (Map<String, byte[]>) null, componentSyncState);
    }

    /**
     * Create a sharing descriptor from the info object
     * 
     * @param connection
     *            the stream to browse to the resource
     * @param component
     *            the component that should contain the versionable, cannot be
     *            null
     * @param versionable
     *            the versionable that will be shared into a file system, cannot
     *            be null
     * @param clientData
     *            the client data to attach to the descriptor. Can be null.
     */
    public static SharingDescriptor create(IConnection connection, IComponent component, IVersionableHandle versionable, Map<String, byte[]> clientData) {
        return create(connection, component, versionable, null, clientData, ISyncTime.TIME_NONE);
    }

    /**
     * Create a sharing descriptor from the info object
     * 
     * @param connection
     *            the stream to browse to the resource
     * @param component
     *            the component that should contain the versionable, cannot be
     *            null
     * @param versionable
     *            the versionable that will be shared into a file system, cannot
     *            be null
     * @param loadRoot
     *            the reload root for the versionable (see loadRoot field) or
     *            null if the reload location is the versionable location.
     * @param clientData
     *            the client data state to attach to the descriptor. Can be
     *            null.
     */
    public static SharingDescriptor create(IConnection connection, IComponent component, IVersionableHandle versionable, IFolderHandle loadRoot,
            Map<String, byte[]> clientData) {
        return create(connection, component, versionable, loadRoot, clientData, ISyncTime.TIME_NONE);
    }

    /**
     * Create a sharing descriptor from the info object
     * 
     * @param connection
     *            the connection to browse to the resource. May be a workspace
     *            or baseline
     * @param component
     *            the component that should contain the versionable, cannot be
     *            null
     * @param versionable
     *            the versionable that will be shared into a file system, cannot
     *            be null
     * @param loadRoot
     *            the reload root for the versionable (see loadRoot field) or
     *            null if the reload location is the versionable location.
     * @param clientData
     *            the client data state to attach to the descriptor. Can be
     *            null.
     * @param componentTimestamp
     *            the synchronized state of the components content
     */
    public static SharingDescriptor create(IConnection connection, IComponent component, IVersionableHandle versionable, IFolderHandle loadRoot,
            Map<String, byte[]> clientData, ISyncTime componentTimestamp) {
        // Only workspace and baseline connections can be recorded, because writeObject stores the
        // connection kind as a single boolean and readObject rebuilds it as either a baseline or a
        // workspace.
        Assert.isLegal(connection instanceof IWorkspaceConnection || connection instanceof IBaselineConnection);

        // A workspace connection is stored by its resolved workspace, so
        // isAssociatedWithConnection must compare against getResolvedWorkspace() as well.
        IContextHandle connectionHandle = connection instanceof IBaselineConnection ? ((IBaselineConnection) connection).getBaseline()
                : ((IWorkspaceConnection) connection).getResolvedWorkspace();
        ITeamRepository repo = connection.teamRepository();
        return new SharingDescriptor(repo.getRepositoryURI(), repo.getId(), connectionHandle, connection.getName(),
                (IComponentHandle) component.getItemHandle(), component.getName(), versionable, loadRoot, clientData, componentTimestamp);
    }

    /**
     * Construct a new SharingDescriptor for the given versionable
     * 
     * @param repositoryUri
     *            the URI of the repository containing the resources
     * @param repoId
     *            the ID of the repository containing the resources
     * @param connection
     *            the handle to the connection to use to 'browse' the
     *            versionable, cannot be null
     * @param component
     *            the component that should contain the versionable, cannot be
     *            null
     * @param versionable
     *            the versionable that will be shared into a file system, cannot
     *            be null
     * @param loadRoot
     *            the reload root for the versionable (see loadRoot field) or
     *            null if the reload location is the versionable location.
     * @param additionalInfo
     *            the client data to attach to the descriptor, can be null
     */
    public SharingDescriptor(String repositoryUri, UUID repoId, IContextHandle connection, String connectionName, IComponentHandle component, String componentName,
            IVersionableHandle versionable, IFolderHandle loadRoot, Map<String, byte[]> additionalInfo) {
        this(repositoryUri, repoId, connection, connectionName, component, componentName, versionable, loadRoot, additionalInfo, ISyncTime.TIME_NONE);
    }

    /**
     * Allows one to take an existing SharingDescriptor and just change its
     * names. Used in rare cases where duplicate identifier have been resolved
     * and the names are changing but it's desirable to keep all the other state
     * of the original sharing descriptor.
     * 
     * @param descriptor
     *            the sharing descriptor to use as a base for this new sharing
     *            descriptor
     * @param connectionName
     *            the new name for the connection
     * @param componentName
     *            the new name for the component
     */
    public SharingDescriptor(ISharingDescriptor descriptor, String connectionName, String componentName) {
        // A reload root that matches the root versionable is passed as null, so HAS_LOAD_ROOT
        // stays clear and the redundant handle is not serialized. The casts require the given
        // descriptor to be a SharingDescriptor.
        this(((SharingDescriptor) descriptor).getRepositoryUri(), descriptor.getRepositoryId(), descriptor.getConnectionHandle(), connectionName,
                descriptor.getComponent(), componentName, descriptor.getRootVersionable(), (descriptor.getReloadRoot().sameItemId(descriptor.getRootVersionable())) ? null
                        : (IFolderHandle) descriptor.getReloadRoot(), ((SharingDescriptor) descriptor).getClientData(), ((SharingDescriptor) descriptor).configurationState);
    }

    /**
     * Construct a new SharingDescriptor for the given versionable
     * 
     * @param repositoryUri
     *            the URI of the repository containing the resources
     * @param repoId
     *            the ID of the repository containing the resources
     * @param connectionHandle
     *            the handle to the connection to use to 'browse' the
     *            versionable, cannot be null.
     * @param component
     *            the component that should contain the versionable, cannot be
     *            null
     * @param rootItem
     *            the versionable that will be shared into a file system, cannot
     *            be null
     * @param loadRoot
     *            the reload root for the versionable (see loadRoot field) or
     *            null if the reload location is the versionable location.
     * @param additionalInfo
     *            the client data to attach to the descriptor, can be null
     * @param componentTimestamp
     *            the synchronized state of the components content
     */
    private SharingDescriptor(String repositoryUri, UUID repoId, IContextHandle connectionHandle, String connectionName, IComponentHandle component, String componentName,
            IVersionableHandle rootItem, IFolderHandle loadRoot, Map<String, byte[]> additionalInfo, ISyncTime componentTimestamp) {
        Assert.isNotNull(repositoryUri);
        Assert.isNotNull(repoId);
        Assert.isNotNull(component);
        Assert.isNotNull(componentName);
        Assert.isNotNull(rootItem);
        Assert.isNotNull(connectionName);
        Assert.isNotNull(connectionHandle);
        Assert.isNotNull(componentTimestamp);
        Assert.isLegal(connectionHandle instanceof IWorkspaceHandle || connectionHandle instanceof IBaselineHandle);
        this.repositoryUri = repositoryUri;
        this.repoId = repoId;
        // Handles carrying full item state are reduced to bare item and state IDs, so the
        // descriptor does not hold the fetched item. Only the IDs survive serialization anyway.
        if (connectionHandle.hasFullState()) {
            this.connectionHandle = (IContextHandle) connectionHandle.getItemType().createItemHandle(connectionHandle.getItemId(), connectionHandle.getStateId());
        } else {
            this.connectionHandle = connectionHandle;
        }
        this.connectionName = connectionName;
        if (component.hasFullState()) {
            this.component = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(component.getItemId(), component.getStateId());
        } else {
            this.component = component;
        }
        this.componentName = componentName;
        if (rootItem.hasFullState()) {
            rootVersionable = (IVersionableHandle) rootItem.getItemType().createItemHandle(rootItem.getItemId(), rootItem.getStateId());
        } else {
            rootVersionable = rootItem;
        }
        // A load root that matches the root item is dropped, because getReloadRoot() already falls
        // back to rootVersionable.
        if (loadRoot != null && !loadRoot.sameItemId(rootItem)) {
            if (loadRoot.hasFullState()) {
                // The load root keeps no state ID, only the item ID, unlike the other handles.
                this.loadRoot = (IFolderHandle) loadRoot.getItemType().createItemHandle(loadRoot.getItemId(), null);
            } else {
                this.loadRoot = loadRoot;
            }
        }
        flags = 0;
        this.configurationState = componentTimestamp;
        // The unknown-state flag must match configurationState. readObject trusts the persisted
        // flags and does not recompute them.
        if (componentTimestamp.equals(ISyncTime.TIME_NONE)) {
            flags |= UNKNOWN_CONFIG_STATE;
        }
        // These type bits are the only way readObject can tell which item type to rebuild the root
        // handle as. Without either bit, the root is read back as a folder.
        if (rootItem instanceof IFileItemHandle) {
            flags |= FILE_ROOT;
        } else if (rootItem instanceof ISymbolicLinkHandle) {
            flags |= LINK_ROOT;
        }
        this.clientData = additionalInfo;
        if (clientData != null)
            flags |= HAS_CLIENT_DATA;
        // Tested on this.loadRoot, the filtered value, rather than the parameter. This keeps the
        // flag consistent with what writeObject actually emits.
        if (this.loadRoot != null)
            flags |= HAS_LOAD_ROOT;

    }

    /**
     * Constructs a new SharingDescriptor using the contents of the parameter,
     * but with a new configuration state. The configuration state must not be
     * null.
     * 
     * @param descriptor
     *            the original descriptor
     * @param newConfigurationState
     *            the new configuration state
     */
    public SharingDescriptor(ISharingDescriptor descriptor, ISyncTime newConfigurationState) {
        // Copies handles as returned, without reducing full-state handles the way the main
        // constructor does. The casts require a SharingDescriptor.
        if (descriptor == null)
            throw new IllegalArgumentException();
        if (newConfigurationState == null)
            throw new IllegalArgumentException();
        this.component = descriptor.getComponent();
        this.componentName = descriptor.getComponentName();
        this.configurationState = newConfigurationState;
        this.connectionHandle = descriptor.getConnectionHandle();
        this.connectionName = descriptor.getConnectionName();
        this.repoId = descriptor.getRepositoryId();
        this.repositoryUri = ((SharingDescriptor) descriptor).getRepositoryUri();
        this.rootVersionable = descriptor.getRootVersionable();
        this.loadRoot = (descriptor.getReloadRoot().sameItemId(descriptor.getRootVersionable())) ? null : (IFolderHandle) descriptor.getReloadRoot();
        this.clientData = ((SharingDescriptor) descriptor).getClientData();
        if (rootVersionable instanceof IFileItemHandle) {
            // Plain assignment starts the flags over. For a folder root flags stays at its default
            // 0, and the unknown bit is set or cleared below.
            flags = FILE_ROOT;
        } else if (rootVersionable instanceof ISymbolicLinkHandle) {
            flags = LINK_ROOT;
        }
        if (clientData != null)
            flags |= HAS_CLIENT_DATA;
        if (this.loadRoot != null)
            flags |= HAS_LOAD_ROOT;
        // Must run after the flags are built, because it both sets and clears
        // UNKNOWN_CONFIG_STATE.
        setConfigurationState(newConfigurationState);
    }

    private void setConfigurationState(ISyncTime newConfigurationState) {
        if (newConfigurationState.equals(ISyncTime.TIME_NONE)) {
            flags |= UNKNOWN_CONFIG_STATE;
        } else {
            flags &= ~UNKNOWN_CONFIG_STATE;
        }
        this.configurationState = newConfigurationState;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        // Versions 3, 4 and 5 are accepted. Version 3 has no flags field, and 4 and 5 are read
        // identically here.
        if (version != METADATA_VERSION5 && version != METADATA_VERSION4 && version != METADATA_VERSION3) {
            throw new ClassNotFoundException(NLS.bind(Messages.SharingDescriptor_0, new Object[] { version,METADATA_VERSION4}) );
        }
        this.repositoryUri = in.readUTF();
        this.repoId = UUID.valueOf(in.readUTF());
        component = (IComponentHandle) ItemHandleHelper.fromString(IComponent.ITEM_TYPE, in.readUTF());
        componentName = in.readUTF();
        // Mirrors writeObject: true means the connection was a baseline, otherwise a workspace.
        IItemType connectionType = in.readBoolean() ? IBaseline.ITEM_TYPE : IWorkspace.ITEM_TYPE;
        connectionHandle = (IContextHandle) ItemHandleHelper.fromString(connectionType, in.readUTF());
        connectionName = in.readUTF();
        String rootItemId = null;
        // The root ID is read before the flags, because its item type is only known once the flags
        // are read.
        rootItemId = in.readUTF();
        if (version == METADATA_VERSION3) {
            // In version 3 records, flags stay 0 unless the state is one of the two marker values.
            // A version 3 root is therefore always read as a folder, with no load root and no
            // client data.
            configurationState = getConfigState(in.readUTF());
        } else {
            // For versions 4 and 5, flags come straight from the stream and decide whether a load
            // root and client data follow.
            configurationState = ISyncTime.FACTORY.createFrom(in.readUTF());
            flags = in.readInt();
        }
        
        if ((flags & FILE_ROOT) == FILE_ROOT) {
            rootVersionable = (IFileItemHandle) ItemHandleHelper.fromString(IFileItem.ITEM_TYPE, rootItemId);
        } else if ((flags & LINK_ROOT) == LINK_ROOT) {
            rootVersionable = (ISymbolicLinkHandle) ItemHandleHelper.fromString(ISymbolicLink.ITEM_TYPE, rootItemId);
        } else {
            rootVersionable = (IFolderHandle) ItemHandleHelper.fromString(IFolder.ITEM_TYPE, rootItemId);
        }
        if ((flags & HAS_LOAD_ROOT) == HAS_LOAD_ROOT) {
            loadRoot = (IFolderHandle) ItemHandleHelper.fromString(IFolder.ITEM_TYPE, in.readUTF());
        }
        if ((flags & HAS_CLIENT_DATA) == HAS_CLIENT_DATA) {
            // The count and sizes were written as shorts and are read back signed. A value above
            // Short.MAX_VALUE would come back negative and fail the array allocation.
            int count = in.readShort();
            this.clientData = new HashMap<String, byte[]>(count);
            for (int i = 0; i < count; i++) {
                String namespace = in.readUTF();
                int size = in.readShort();
                byte[] info = new byte[size];
                in.readFully(info);
                clientData.put(namespace, info);
            }
        }
    }

    private ISyncTime getConfigState(String uuidStr) {
        if (uuidStr.equals(SharingDescriptor.NEW_CONFIGURATION_STATE_UUID.getUuidValue())) {
            // For either marker, the unknown flag is set here. The returned value is still the
            // converted UUID, and it overwrites configurationState in readObject.
            flags = UNKNOWN_CONFIG_STATE;
            configurationState = ISyncTime.TIME_NONE;
        } else if (uuidStr.equals(SharingDescriptor.UNKNOWN_CONFIGURATION_STATE_UUID.getUuidValue())) {
            flags = UNKNOWN_CONFIG_STATE;
            configurationState = ISyncTime.TIME_NONE;
        }
        return ISyncTime.FACTORY.convertFromUUID(UUID.valueOf(uuidStr));
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Always writes the current version, so older records are upgraded on their next write.
        // The field order below must match readObject exactly.
        out.writeInt(METADATA_VERSION5);
        out.writeUTF(this.repositoryUri);
        out.writeUTF(this.repoId.getUuidValue());
        out.writeUTF(ItemHandleHelper.toString(component));
        out.writeUTF(componentName);
        out.writeBoolean(connectionHandle.getItemType() == IBaseline.ITEM_TYPE);
        out.writeUTF(ItemHandleHelper.toString(connectionHandle));
        out.writeUTF(connectionName);
        out.writeUTF(ItemHandleHelper.toString(rootVersionable));
        out.writeUTF(configurationState.toString());
        // Flags are written before the optional fields they guard, so the reader knows whether
        // loadRoot and client data follow.
        out.writeInt(flags);
        if (loadRoot != null) {
            out.writeUTF(ItemHandleHelper.toString(loadRoot));
        }
        if (clientData != null) {
            // Sizes are written with writeShort and keep only the low 16 bits. A map with more
            // than 32767 entries, or a value longer than 32767 bytes, will not read back
            // correctly.
            out.writeShort(clientData.size());
            for (Map.Entry<String, byte[]> entry : clientData.entrySet()) {
                out.writeUTF(entry.getKey());
                byte[] info = entry.getValue();
                out.writeShort(info.length);
                out.write(info);
            }
        }
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public IVersionableHandle getRootVersionable() {
        return this.rootVersionable;
    }

    public IContextHandle getConnectionHandle() {
        return connectionHandle;
    }

    public String getRepositoryUri() {
        return repositoryUri;
    }

    public UUID getRepositoryId() {
        return repoId;
    }

    public boolean associatedWithWorkspace() {
        return connectionHandle instanceof IWorkspaceHandle;
    }

    public boolean isAssociatedWithConnection(IConnection connection) {
        if (connection instanceof IWorkspaceConnection) {
            return ((IWorkspaceConnection) connection).getResolvedWorkspace().sameItemId(getConnectionHandle());
        }
        // Any connection that is not a workspace connection is assumed to be a baseline
        // connection; other kinds fail the cast.
        return ((IBaselineConnection) connection).getBaseline().sameItemId(getConnectionHandle());
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof SharingDescriptor))
            return false;
        SharingDescriptor another = (SharingDescriptor) obj;
        // Equality uses item IDs only, so state IDs, names and configuration state are ignored.
        // Two descriptors that differ only in sync time are equal.
        boolean same = repoId.equals(another.repoId) && rootVersionable.sameItemId(another.rootVersionable) && component.sameItemId(another.component)
                && connectionHandle.sameItemId(another.connectionHandle);
        if (!same)
            return false;
        // A null load root equals only another null load root.
        if (loadRoot == null && another.loadRoot != loadRoot)
            return false;
        if (loadRoot != null && !loadRoot.sameItemId(another.loadRoot))
            return false;
        Map<String, byte[]> extra1 = getClientData();
        Map<String, byte[]> extra2 = another.getClientData();
        if (extra1 == null && extra2 == null)
            return true;
        if (extra1 == null || extra2 == null)
            return false;
        if (extra1.size() != extra2.size())
            return false;
        // Client data values are compared by content with Arrays.equals. Since the sizes match,
        // checking only this map's keys is enough; a missing key gives null and fails the check.
        for (String namespace : extra1.keySet()) {
            byte[] v1 = extra1.get(namespace);
            byte[] v2 = extra2.get(namespace);
            if (!Arrays.equals(v1, v2))
                return false;
        }
        return true;
    }

    public int hashCode() {
        // Uses only the fields that equals always compares, so equal descriptors always hash the
        // same.
        return rootVersionable.getItemId().hashCode() ^ connectionHandle.getItemId().hashCode() ^ component.getItemId().hashCode() ^ repoId.hashCode();
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getComponentName() {
        return componentName;
    }

    /**
     * Returns the version of the component when the configuration was shared.
     * If TIME_NONE, then the time is unknown.
     * 
     * @see #isUnknownState()
     */
    public ISyncTime getConfigurationState() {
        return configurationState;
    }

    /**
     * Returns true if the configuration sync time state is unknown when looking
     * at the file system.
     * 
     * @return true if the configuration state is unknown
     */
    public boolean isUnknownState() {
        if ((flags & UNKNOWN_CONFIG_STATE) == UNKNOWN_CONFIG_STATE) {
            return true;
        }
        return false;
    }

    public Map<String, byte[]> getClientData() {
        return clientData;
    }

    public IVersionableHandle getReloadRoot() {
        // A null loadRoot means the reload happens at the root versionable itself.
        if (loadRoot == null)
            return rootVersionable;
        return loadRoot;
    }

    public byte[] getClientData(String namespace) {
        if (clientData != null) {
            return clientData.get(namespace);
        }
        return null;
    }

}
