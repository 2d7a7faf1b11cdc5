/*
 * Stores a map from connection-and-component keys to loaded configuration descriptors in a
 * persistent heap, writing each key or value as a sequence of UTF strings. writeObject and
 * readObject pick the key or the value layout from the low bit of the ser flag, and each reader
 * must consume fields in exactly the order its writer produced them. The custom metadata adds a
 * version int after the superclass metadata, and reading accepts version 0 or 1. The workspace
 * component state is an optional trailing string, written only when it is not -1; reading falls
 * back to -1 when that string cannot be read or parsed.
 */
package com.ibm.team.filesystem.client.internal.core;

import com.ibm.team.filesystem.client.internal.ISharingMetadata;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.PersistentHeapManager;
import com.ibm.team.filesystem.client.internal.Store;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;

/**
 * Store to access cached loaded components of a Connection.
 */
public class LoadedComponentsStore extends Store<ISharingMetadata.IConnectionComponent, LoadedConfigurationDescriptor> {

	/**
	 * Metadata format versions: writing always records version 1, while reading accepts either
	 * value.
	 */
	private static final int METADATA_VERSION_0= 0;
	private static final int METADATA_VERSION_1= 1;

	  
	/**
	 * Set to the class log only if trace was enabled when the store was constructed, otherwise
	 * null, so trace output stays off for this instance even if the level is raised later.
	 */
	private final Log traceLog;

	public LoadedComponentsStore(PersistentHeapManager mgr, File file) {
		super(file, mgr);
		
		

		Log log = LoggingHelper.getLog(LoadedComponentsStore.class);
		if(log != null && log.isTraceEnabled()){
			traceLog = log;
		} else {
			traceLog = null;
		}
	}
	
	private void traceIfEnabled(String message){
		// The second isTraceEnabled check also honours the level being lowered after construction.
		if(traceLog != null && traceLog.isTraceEnabled()){
			traceLog.trace(message);
		}
	}


	@Override
	protected void writeCustomMetadata(DataOutputStream out) throws IOException {
		// The superclass metadata goes first, so the version int follows it; readCustomMetadata
		// has to read in the same order.
		super.writeCustomMetadata(out);
		out.writeInt(METADATA_VERSION_1);
	}

	@Override
	protected void readCustomMetadata(DataInputStream in) throws IOException {
		super.readCustomMetadata(in);
		int version= in.readInt();
		
		// Any other stored version fails the read with IllegalArgumentException rather than
		// decoding an unknown layout.
		if (version != METADATA_VERSION_0 && version != METADATA_VERSION_1)
			throw new IllegalArgumentException(NLS.bind("Metadata version {0} doesn't match {1} or {2}", new Object[] {version, METADATA_VERSION_0, METADATA_VERSION_1}, new Object[0])); //$NON-NLS-1$
	}
	
	protected long persistStream(ByteArrayOutputStream out) throws IOException {
		// Allocates exactly the buffered byte count in the heap and copies the buffer there; the
		// returned offset identifies the record.
		long offset = heap.allocate(out.size());
		out.writeTo(heap.getOutputStream(offset));
		return offset;
	}

	@Override
	protected long writeObject(Object obj, int ser) throws IOException {
		// The low bit of ser picks the layout, for example ser 3 gives a key and ser 2 gives a
		// value.
		boolean isKey = (ser & 1) != 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d =  new DataOutputStream(out);
		
		if(isKey){
			SharingMetadata2.ConnectionComponent cc = (SharingMetadata2.ConnectionComponent) obj;
			IContextHandle connection = cc.getConnection();
			IComponentHandle component = cc.getComponent();
			// The key layout is four strings: component id, connection item type name, type
			// namespace URI, and connection id.
			d.writeUTF(component.getItemId().getUuidValue());
			d.writeUTF(connection.getItemType().getName());
			d.writeUTF(connection.getItemType().getNamespaceURI());
			d.writeUTF(connection.getItemId().getUuidValue());
		} else {
			LoadedConfigurationDescriptor cd = (LoadedConfigurationDescriptor )obj;
									
				IContextHandle connection = cd.connectionHandle;
				String connectionName = cd.connectionName;
				String componentName = cd.componentName;
				IComponentHandle component = cd.componentHandle;
				UUID id = cd.id;
				
				// The value starts with the same four fields as the key, so readObject decodes
				// both prefixes the same way.
				d.writeUTF(component.getItemId().getUuidValue());
				d.writeUTF(connection.getItemType().getName());
				d.writeUTF(connection.getItemType().getNamespaceURI());
				d.writeUTF(connection.getItemId().getUuidValue());
				// The empty placeholder keeps later fields at their positions, and the reader
				// skips it.
				d.writeUTF(""); // unused field
				d.writeUTF(id.getUuidValue());		
				d.writeUTF(connectionName);			
				d.writeUTF(componentName);
				
				// -1 marks the state as unset and nothing is written, so the record ends after the
				// component name; a state of 42 is written as the string "42".
				if(cd.workspaceComponentState != -1L) {
					traceIfEnabled(NLS.bind("LoadedComponentsStore#writeObject: Writing the workspace component state for component: \"{0}\", with workspace context: \"{1}\", to: \"{2}\".", 
						new String[] {componentName, connectionName, String.valueOf(cd.workspaceComponentState)}, new Object[0]));
					String componentState = Long.toString(cd.workspaceComponentState);
					d.writeUTF(componentState);
				}else {
					traceIfEnabled(NLS.bind("LoadedComponentsStore#writeObject: Unsetting the workspace component state for component: \"{0}\", with workspace context: \"{1}\".",
							 componentName, new Object[] {connectionName}));
				}
		}
		return persistStream(out);
	}

	@Override
	protected Object readObject(InputStream in, int ser) throws IOException, ClassNotFoundException {
		boolean isKey = (ser & 1) != 0;

		DataInputStream d = new DataInputStream(in);
		if(isKey){
			// Key
			UUID id;
			String name;
			String uri;
			
			// component
			id = UUID.valueOf(d.readUTF());
			// The component handle is built from the stored item id alone.
			IComponentHandle component = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(id, null);
			
			// connection
			name = d.readUTF();
			uri = d.readUTF();
			// The connection type is looked up in the registry by name and namespace, so the
			// connection can be any registered context type.
			IItemType type = IItemType.IRegistry.INSTANCE.getItemType(name, uri);
			
			// connection id
			id = UUID.valueOf(d.readUTF());
			IContextHandle connection = (IContextHandle)type.createItemHandle(id, null);	
			
			return new SharingMetadata2.ConnectionComponent(connection, component);		
		} else {
			// Value
			UUID id;
			String name;
			String uri;
			
			// component
			id = UUID.valueOf(d.readUTF());
			IComponentHandle component = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(id, null);
			
			// connection
			name = d.readUTF();
			uri = d.readUTF();
			IItemType type = IItemType.IRegistry.INSTANCE.getItemType(name, uri);
			
			// connection id
			id = UUID.valueOf(d.readUTF());
			IContextHandle connection = (IContextHandle)type.createItemHandle(id, null);
			
			// unused field
			d.readUTF();
			
			// descriptor id
			id = UUID.valueOf(d.readUTF());
			
			// connection name
			String connectionName = d.readUTF();
			
			// component name
			String componentName = d.readUTF();

			// workspace component state, absent if unset
			long workspaceComponentState = -1L;
			// Records written with an unset state end after the component name, so this readUTF
			// fails and the swallowed exception leaves -1; a string that does not parse as a long
			// also leaves -1.
			try {
				String componentStateString = d.readUTF();
				if (componentStateString != null) {
					workspaceComponentState = Long.parseLong(componentStateString);
				}
			}catch(Exception e) {
			}
			
			traceIfEnabled(NLS.bind("LoadedComponentsStore#readObject: The value of workspace component state for component: \"{0}\", with workspace context: \"{1}\", post reading the metadata: \"{2}\".", 
					new String[] {componentName, connectionName, String.valueOf(workspaceComponentState)}, new Object[0]));
			
			LoadedConfigurationDescriptor cd = new LoadedConfigurationDescriptor(id, connection, connectionName, 
					component, componentName, workspaceComponentState);
			return cd;
		}
	}

}
