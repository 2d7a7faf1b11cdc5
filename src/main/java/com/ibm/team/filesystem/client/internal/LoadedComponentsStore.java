/*
 * Stores two kinds of loaded-component records in the heap of a PersistentHeapManager, through the
 * writeObject and readObject hooks of Store. writeObject encodes each entry as a fixed sequence of
 * modified-UTF strings in an in-memory buffer, then copies the buffer into a heap block of exactly
 * that size and returns the block id. Flag bit 1 selects the layout: four strings for a connection
 * component, eight for a loaded configuration descriptor. readObject must receive the same flags
 * and read the fields in exactly the order they were written. The custom metadata adds a version
 * number after the superclass's metadata.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class LoadedComponentsStore extends Store  {

    /**
     * Version of the custom metadata written by this store.
     */
    private static final int METADATA_VERSION = 0;

    /**
     * @param manager the heap manager this store is attached to.
     */
    public LoadedComponentsStore(PersistentHeapManager manager, File file) {
        super(file, manager);
    }

    @Override
    protected void writeCustomMetadata(DataOutputStream dataOutputStream) throws IOException {
        // The superclass metadata is written first so that readCustomMetadata, which reads the
        // superclass part first, finds the version int right after it.
        super.writeCustomMetadata(dataOutputStream);
        dataOutputStream.writeInt(METADATA_VERSION);

    }

    @Override
    protected void readCustomMetadata(DataInputStream dataInputStream) throws IOException {
        super.readCustomMetadata(dataInputStream);
        int metadataVersion = dataInputStream.readInt();
        // Example: a store written with version 1 fails to load with "Metadata version mismatch 1
        // != 0", as an IllegalArgumentException rather than an IOException.
        if (metadataVersion != METADATA_VERSION) {
            throw new IllegalArgumentException("Metadata version mismatch " + metadataVersion
                    + " != " + METADATA_VERSION);
        }
    }

    protected long persistStream(ByteArrayOutputStream baos) throws IOException {
        // Example: a 120-byte buffer gets a 120-byte block, and all 120 bytes are then copied into
        // it. The returned id is what writeObject hands back to Store.
        long id = heap.allocate(baos.size());
        baos.writeTo(heap.getOutputStream(id));
        return id;
    }

    @Override
    protected long writeObject(Object entry, int flags) throws IOException {
        // Flag bit 1 marks a connection component entry, otherwise a loaded configuration.
        boolean connectionComponent = (flags & 1) != 0;
        // Encoding into memory first gives the exact byte count needed before the heap block can
        // be allocated.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(baos);
        if (connectionComponent) {
            SharingMetadata2.ConnectionComponent component = (SharingMetadata2.ConnectionComponent) entry;
            IContextHandle connection = component.getConnection();
            // Layout: component UUID, context item type name, its namespace URI, context UUID. The
            // type is stored by name and namespace so that readObject can find it again in the
            // item type registry.
            dataOutputStream.writeUTF(component.getComponent().getItemId().getUuidValue());
            dataOutputStream.writeUTF(connection.getItemType().getName());
            dataOutputStream.writeUTF(connection.getItemType().getNamespaceURI());
            dataOutputStream.writeUTF(connection.getItemId().getUuidValue());
        } else {
            LoadedConfigurationDescriptor configurationDescriptor = (LoadedConfigurationDescriptor) entry;
            IContextHandle contextHandle = configurationDescriptor.connectionHandle;
            String connectionName = configurationDescriptor.connectionName;
            String componentName = configurationDescriptor.componentName;
            IComponentHandle componentHandle = configurationDescriptor.componentHandle;
            String location = configurationDescriptor.uri;
            UUID id = configurationDescriptor.id;
            // The same four leading fields as the connection layout, followed by uri, id,
            // connectionName and componentName. writeUTF throws a NullPointerException for any
            // null field and a UTFDataFormatException for a string longer than 65535 encoded
            // bytes.
            dataOutputStream.writeUTF(componentHandle.getItemId().getUuidValue());
            dataOutputStream.writeUTF(contextHandle.getItemType().getName());
            dataOutputStream.writeUTF(contextHandle.getItemType().getNamespaceURI());
            dataOutputStream.writeUTF(contextHandle.getItemId().getUuidValue());
            dataOutputStream.writeUTF(location);
            dataOutputStream.writeUTF(id.getUuidValue());
            dataOutputStream.writeUTF(connectionName);
            dataOutputStream.writeUTF(componentName);
        }
        return persistStream(baos);
    }

    protected Object readObject(InputStream inputStream, int flags) throws IOException, ClassNotFoundException {
        boolean connectionComponent = (flags & 1) != 0;
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        if (connectionComponent) {
            // Only the UUIDs and the context's type are stored, so handles are rebuilt from those
            // alone, with null passed as the second argument of createItemHandle.
            UUID componentId = UUID.valueOf(dataInputStream.readUTF());
            IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE
                    .createItemHandle(componentId, null);
            String name = dataInputStream.readUTF();
            String namespaceURI = dataInputStream.readUTF();
            IContextHandle connection = (IContextHandle) IItemType.IRegistry.INSTANCE
                    .getItemType(name, namespaceURI).createItemHandle(
                            UUID.valueOf(dataInputStream.readUTF()), null);
            return new SharingMetadata2.ConnectionComponent(connection, componentHandle);
        }
        // The first four reads mirror the connection-component branch because both layouts share
        // the same leading fields.
        UUID componentId = UUID.valueOf(dataInputStream.readUTF());
        IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE
                .createItemHandle(componentId, null);
        String name = dataInputStream.readUTF();
        String namespaceURI = dataInputStream.readUTF();
        IContextHandle connection = (IContextHandle) IItemType.IRegistry.INSTANCE
                .getItemType(name, namespaceURI).createItemHandle(
                        UUID.valueOf(dataInputStream.readUTF()), null);
        String uri = dataInputStream.readUTF();
        UUID id = UUID.valueOf(dataInputStream.readUTF());
        String connectionName = dataInputStream.readUTF();
        String componentName = dataInputStream.readUTF();

        // The constructor's argument order differs from the stream order: the id and uri, which
        // were read fifth and sixth, come first here.
        return new LoadedConfigurationDescriptor(id, uri, connection, connectionName,
                componentHandle, componentName);
    }

}
