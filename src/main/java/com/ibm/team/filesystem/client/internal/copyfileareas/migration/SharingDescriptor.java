/*
 * Records how a local share maps to a repository: the repository URI and id, the workspace or
 * baseline it came from, the component and root folder, a sync-time configuration state, an
 * optional load root and optional per-namespace byte data. The constructors reduce the item
 * handles they are given to item id plus state id, and the private constructor ORs presence bits
 * into the flags. Java serialization is done by writeObject and readObject, which write a
 * version-5 record field by field and read back versions 3, 4 and 5. Equality and hashing use only
 * the repository id and the item ids of the root folder, component and connection.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import com.ibm.team.filesystem.client.internal.ItemHandleHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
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
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISyncTime;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.osgi.util.NLS;

/**
 * writeObject never calls defaultWriteObject, so every field, transient or not, reaches the stream
 * only through the explicit writes below.
 */
public class SharingDescriptor implements Serializable {
    /**
     * Stream format versions read by readObject. Version 3 stores the configuration state as a
     * UUID string. Version 4 stores a sync time string and flags instead. Version 5 adds the
     * optional load root and additional descriptor.
     */
    private static final int METADATA_VERSION3 = 3;

    private static final int METADATA_VERSION4 = 4;

    private static final int METADATA_VERSION5 = 5;

    /**
     * Marker UUIDs that getConfigState treats as an unknown configuration state when it reads
     * version-3 data.
     */
    private static final UUID UNKNOWN_CONFIGURATION_STATE_UUID = UUID.valueOf("_R9t0ULhfEduBzK-rvZth-A"); //$NON-NLS-1$

    private static final UUID NEW_CONFIGURATION_STATE_UUID = UUID.valueOf("_EHcPcCUoEdyQ476u2X18-Q"); //$NON-NLS-1$

    public static final long serialVersionUID = 7918534741066530000L;

    private String repositoryUri;

    private UUID repoId;

    private transient IContextHandle connectionHandle;

    private transient IComponentHandle component;

    private transient IFolderHandle rootFolder;

    private String connectionName;

    private String componentName;

    private ISyncTime configurationState;

    private IFolderHandle loadRoot;

    /**
     * Optional map from namespace to opaque bytes. Null means absent, and
     * HAS_ADDITIONAL_DESCRIPTOR then stays clear.
     */
    private Map<String, byte[]> additionalDescriptor;

    /**
     * Bit set built from UNKNOWN_CONFIG_STATE (0x1), HAS_LOAD_ROOT (0x8) and
     * HAS_ADDITIONAL_DESCRIPTOR (0x10). For example, an unknown state with a load root and no map
     * gives 0x9.
     */
    private int flags;

    // flag indicating load root is present
    private static final int HAS_LOAD_ROOT = 0x8;

    private static final int HAS_ADDITIONAL_DESCRIPTOR = 0x10; // flag indicating additional descriptor is present

    /*
     * This next section contains bit masks used for the flag field
     */
    private static final int UNKNOWN_CONFIG_STATE = 0x1; // flag indicating unknown config state
    

    /**
     * Builds a descriptor with no known configuration state: flags start at UNKNOWN_CONFIG_STATE
     * with TIME_NONE and no load root, so passing a non-null map ends with flags 0x11.
     */
    public SharingDescriptor(String repositoryUri, UUID repoId, IContextHandle connectionHandle, 
            String connectionName, IComponentHandle component, String componentName,
            IFolderHandle folderItem, Map<String, byte[]> additionalDescriptor) {
        this(repositoryUri, repoId, connectionHandle, connectionName, component, componentName, folderItem,
            UNKNOWN_CONFIG_STATE, ISyncTime.TIME_NONE, null, additionalDescriptor);
    }

    /**
     * Every argument except loadRoot and additionalDescriptor must be non-null, and the context
     * must be a workspace or baseline handle; otherwise Assert fails before any field is set.
     */
    private SharingDescriptor(String repositoryUri, UUID repoId, IContextHandle connectionHandle, 
                String connectionName, IComponentHandle component, String componentName,
                IFolderHandle folderItem, int flags,
                ISyncTime configurationState, IFolderHandle loadRoot, Map<String, byte[]> additionalDescriptor) {
        Assert.isNotNull(repositoryUri);
        Assert.isNotNull(repoId);
        Assert.isNotNull(component);
        Assert.isNotNull(componentName);
        Assert.isNotNull(folderItem);
        Assert.isNotNull(connectionName);
        Assert.isNotNull(connectionHandle);
        Assert.isNotNull(configurationState);
        Assert.isLegal(connectionHandle instanceof IWorkspaceHandle ||
                connectionHandle instanceof IBaselineHandle);
        this.repositoryUri = repositoryUri;
        this.repoId = repoId;
        if (connectionHandle.hasFullState()) {
            // use a handle without the full state
            this.connectionHandle = (IContextHandle)connectionHandle.getItemType().createItemHandle(connectionHandle.getItemId(), connectionHandle.getStateId());
        } else {
            this.connectionHandle = connectionHandle;
        }
        this.connectionName = connectionName;
        //Use a handle without the full state if the full state is there
        if(component.hasFullState()) {
            this.component = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(
                    component.getItemId(), component.getStateId());
        } else {
            this.component = component;
        }
        this.componentName =componentName;
        //Use a handle without the full state if the full state is there
        if(folderItem.hasFullState()) {
            this.rootFolder = (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(
                    folderItem.getItemId(), folderItem.getStateId());
        } else {
            this.rootFolder = folderItem;
        }
    
        this.configurationState = configurationState;
        this.flags = flags;
        this.additionalDescriptor = additionalDescriptor;
        this.flags = flags;
        this.configurationState = configurationState;
    
        // A load root with the same item id as the root folder is dropped, so loadRoot stays null
        // and HAS_LOAD_ROOT is not set.
        if (loadRoot != null && !loadRoot.sameItemId(folderItem)) {
            // keep only the item id of the load root
            if (loadRoot.hasFullState()) {
                this.loadRoot = (IFolderHandle)loadRoot.getItemType().createItemHandle(loadRoot.getItemId(), null);
            } else {
                this.loadRoot = loadRoot;
            }
        }
    
        // The presence bits are added to the flag bits passed by the caller.
        if (this.additionalDescriptor != null)
            this.flags |= HAS_ADDITIONAL_DESCRIPTOR;
        if (this.loadRoot != null)
            this.flags |= HAS_LOAD_ROOT;
    }

    /**
     * Works like the handle-based constructor but takes the context handle and the name from the
     * connection.
     */
    public SharingDescriptor(String repositoryUri, UUID repoId, IConnection connection, IComponentHandle component, String componentName,
            IFolderHandle folderItem, Map<String, byte[]> additionalDescriptor) throws TeamRepositoryException {
        this(repositoryUri, repoId, connection.getContextHandle(), connection.getName(), component, componentName, folderItem,
                UNKNOWN_CONFIG_STATE, ISyncTime.TIME_NONE, null, additionalDescriptor);
    }

    /**
     * Builds a descriptor with a given configuration state. The context handle is the baseline for
     * a baseline connection and the resolved workspace otherwise, and loadRoot and
     * additionalDescriptor are not assigned here.
     */
    public SharingDescriptor(String repositoryUri, UUID repoId, IConnection connection, IComponentHandle component, String componentName,
            IFolderHandle folderItem, ISyncTime configurationState) throws TeamRepositoryException {
        Assert.isNotNull(repositoryUri);
        Assert.isNotNull(repoId);
        Assert.isNotNull(component);
        Assert.isNotNull(componentName);
        Assert.isNotNull(folderItem);
        Assert.isNotNull(connection);
        Assert.isNotNull(configurationState);
        Assert.isLegal(connection instanceof IWorkspaceConnection || connection instanceof IBaselineConnection);
        this.repositoryUri = repositoryUri;
        this.repoId = repoId;
        //Use a handle without the full state if the full state is there
        if (component.hasFullState()) {
            this.component = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(component.getItemId(),
                    component.getStateId());
        } else {
            this.component = component;
        }
        this.componentName = componentName;
        this.connectionName = connection.getName();
    
        this.connectionHandle = connection instanceof IBaselineConnection
            ? ((IBaselineConnection)connection).getBaseline()
            : ((IWorkspaceConnection)connection).getResolvedWorkspace();
    
        //Use a handle without the full state if the full state is there
        if (folderItem.hasFullState()) {
            this.rootFolder = (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(folderItem.getItemId(),
                    folderItem.getStateId());
        } else {
            this.rootFolder = folderItem;
        }
    
        // Resets flags, then marks the state unknown if it equals TIME_NONE.
        setConfigurationState(configurationState);
        if (additionalDescriptor != null)
            flags |= HAS_ADDITIONAL_DESCRIPTOR;
        if (loadRoot != null)
            flags |= HAS_LOAD_ROOT;
    }

    /**
     * Overwrites flags instead of OR-ing into them, so any bits set before the call are cleared
     * and presence bits must be added afterwards.
     */
    private void setConfigurationState(ISyncTime newConfigurationState) {
        flags = 0;
        if (newConfigurationState.equals(ISyncTime.TIME_NONE)) {
            flags |= UNKNOWN_CONFIG_STATE;
        }
        this.configurationState = newConfigurationState;
    }

    /**
     * Reads the fields in the same order writeObject writes them. An unsupported version raises
     * ClassNotFoundException with a message built from the version found and version 4.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        if (version != METADATA_VERSION5 && version != METADATA_VERSION4 && version != METADATA_VERSION3)
            throw new ClassNotFoundException(NLS.bind(
                    Messages.SharingDescriptor_0, new Object[] { Integer.valueOf(version), Integer.valueOf(METADATA_VERSION4) }));

        repositoryUri = in.readUTF();
        repoId = UUID.valueOf(in.readUTF());

        this.component = (IComponentHandle) ItemHandleHelper.fromString(IComponent.ITEM_TYPE, in.readUTF());
        componentName = in.readUTF();

        // The boolean that writeObject stores tells whether the context is a baseline; false means
        // a workspace.
        IItemType connectionType = in.readBoolean() ? IBaseline.ITEM_TYPE : IWorkspace.ITEM_TYPE;
        connectionHandle = (IContextHandle) ItemHandleHelper.fromString(connectionType, in.readUTF());
        connectionName = in.readUTF();

        this.rootFolder = (IFolderHandle) ItemHandleHelper.fromString(IFolder.ITEM_TYPE, in.readUTF());

        // Version 3 has no flags field. getConfigState sets flags for the two marker UUIDs; for
        // any other UUID, flags keeps its default of 0.
        if (version == METADATA_VERSION3)
            configurationState = getConfigState(in.readUTF());
        else if (version == METADATA_VERSION4) {
            configurationState = ISyncTime.FACTORY.createFrom(in.readUTF());
            flags = in.readInt();
        }

        if (version == METADATA_VERSION5) {
            configurationState = ISyncTime.FACTORY.createFrom(in.readUTF());
            flags = in.readInt();
            // The load root string is present only when its bit is set; otherwise loadRoot stays
            // null.
            if ((flags & HAS_LOAD_ROOT) == HAS_LOAD_ROOT) {
                loadRoot = (IFolderHandle) ItemHandleHelper.fromString(IFolder.ITEM_TYPE, in.readUTF());
            }
            if ((flags & HAS_ADDITIONAL_DESCRIPTOR) == HAS_ADDITIONAL_DESCRIPTOR) {

                // The layout is an entry count, then for each entry a namespace string, a short
                // length and that many bytes.
                int count = in.readShort();
                additionalDescriptor = new HashMap<String, byte[]>(count);

                for (int i = 0; i < count; i++) {
                    String namespace = in.readUTF();

                    int size = in.readShort();

                    byte[] info = new byte[size];
                    // readFully fills the whole array, or throws EOFException if the stream ends
                    // first.
                    in.readFully(info);

                    additionalDescriptor.put(namespace, info);
                }
            }
        }
    }

    /**
     * Returns the stored map itself, or null when none was given.
     */
    public Map<String, byte[]> getClientData() {
        return additionalDescriptor;
    }

    /**
     * Used only for version-3 data. For either marker UUID it sets flags to UNKNOWN_CONFIG_STATE.
     * Every input, marker or not, is then converted from its UUID, and readObject stores that
     * returned value as the configuration state.
     */
    private ISyncTime getConfigState(String uuidStr) {
        // Deal with unknown_state and new_config_state as special cases
        if (uuidStr.equals(NEW_CONFIGURATION_STATE_UUID.getUuidValue())) {
            flags = UNKNOWN_CONFIG_STATE;
            configurationState = ISyncTime.TIME_NONE;
        } else if (uuidStr.equals(UNKNOWN_CONFIGURATION_STATE_UUID.getUuidValue())) {
            flags = UNKNOWN_CONFIG_STATE;
            configurationState = ISyncTime.TIME_NONE;
        }
        return ISyncTime.FACTORY.convertFromUUID(UUID.valueOf(uuidStr));
    }

    /**
     * Always writes version 5: the header fields, then the configuration state as its string form
     * and the flags, then the optional parts whose presence the flags record.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(METADATA_VERSION5);
        out.writeUTF(repositoryUri);
        out.writeUTF(repoId.getUuidValue());

        out.writeUTF(ItemHandleHelper.toString(component));
        out.writeUTF(componentName);
        // Compares item types by identity; true tells readObject to rebuild a baseline handle.
        out.writeBoolean(connectionHandle.getItemType() == IBaseline.ITEM_TYPE);
        out.writeUTF(ItemHandleHelper.toString(connectionHandle));
        out.writeUTF(connectionName);

        out.writeUTF(ItemHandleHelper.toString(rootFolder));
        out.writeUTF(configurationState.toString());
        out.writeInt(flags);
        if (loadRoot != null)
            out.writeObject(ItemHandleHelper.toString(loadRoot));
        if (additionalDescriptor != null) {

            // The entry count and each value length are written as shorts.
            out.writeShort(additionalDescriptor.size());

            for (Map.Entry<String, byte[]> entry : additionalDescriptor.entrySet()) {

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

    public IFolderHandle getRootFolder() {
        return rootFolder;
    }

    public IFolderHandle getLoadRoot() {
        return loadRoot;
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

    /**
     * True for a workspace handle. Every construction and read path sets either a workspace or a
     * baseline handle, so false means baseline.
     */
    public boolean associatedWithWorkspace() {
        return connectionHandle instanceof IWorkspaceHandle;
    }

    /**
     * Compares item ids only, so a different state of the same workspace or baseline still
     * matches. Any connection that is not a workspace connection is cast to a baseline connection.
     */
    public boolean isAssociatedWithConnection(IConnection connection) {
        if (connection instanceof IWorkspaceConnection) {
            return ((IWorkspaceConnection)connection).getResolvedWorkspace().sameItemId(getConnectionHandle());
        }
    
        return ((IBaselineConnection)connection).getBaseline().sameItemId(getConnectionHandle());
    }

    @Override
    public boolean equals(Object obj) {
        // Names, URI, configuration state, flags, load root and client data play no part in
        // equality.
        if (obj == this)
            return true;
        if (!(obj instanceof SharingDescriptor))
            return false;
        SharingDescriptor another = (SharingDescriptor) obj;
        if (!this.repoId.equals(another.repoId))
            return false;
        if (!this.rootFolder.sameItemId(another.rootFolder))
            return false;
        if (!this.component.sameItemId(another.component))
            return false;
        if (!this.connectionHandle.sameItemId(another.connectionHandle))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // XORs the hashes of the same four ids that equals compares, so equal descriptors always
        // hash alike.
        return this.rootFolder.getItemId().hashCode() ^ this.connectionHandle.getItemId().hashCode()
                ^ this.component.getItemId().hashCode() ^ this.repoId.hashCode();
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getComponentName() {
        return componentName;
    }

    public ISyncTime getConfigurationState() {
        return configurationState;
    }
    
	/**
	 * Tests only the UNKNOWN_CONFIG_STATE bit; the presence bits do not affect the result.
	 */
	public boolean isUnknownState() {
		if ((flags & UNKNOWN_CONFIG_STATE) == UNKNOWN_CONFIG_STATE) {
			return true;
		}
		return false;
	}


}
