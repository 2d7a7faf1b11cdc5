package com.ibm.team.filesystem.client;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * Describes how a share is tied to a repository, a connection or workspace, a component and a root
 * versionable.
 */
public interface ISharingDescriptor {

    /**
     * return the configured component for this sharing descriptor
     * @return the associated component or null if there is none
     */
    IComponentHandle getComponent();

    /**
     * return the component's name
     * @return
     */
    String getComponentName();

    /**
     *
     * @return the root versionable handle for this sharing descriptor
     */
    IVersionableHandle getRootVersionable();

    /**
     *
     * @return the handle for the connection/workspace associated with this sharing descriptor
     */
    IContextHandle getConnectionHandle();

    /**
     *
     * @return the repository identifer for this sharing descriptor
     */
    UUID getRepositoryId();

    /**
     * @return the URI of the repository of this sharing descriptor
     */
    String getRepositoryUri();

    /**
     * Return true if this sharing descriptor was manufactured from a worskpace
     *
     * @return true if manufactured from a workspace
     */
    boolean associatedWithWorkspace();

    /**
     * See if given connection was the source of the this sharing descriptor.
     * @param connection the source of this sharing descriptor.
     * @return true if the source of this context, else false.
     */
    boolean isAssociatedWithConnection(IConnection connection);

    /**
     * Get the current connection's name
     * @return a human readable version of the connection
     */
    String getConnectionName();

    /**
     * Get the reload root
     * @return the reload root versionable
     */
    IVersionableHandle getReloadRoot();

    /**
     * Returns opaque client data stored under the given key.
     */
    byte[] getClientData(String key);
}
