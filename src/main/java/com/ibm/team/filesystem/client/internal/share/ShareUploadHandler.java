/*
 * An upload handler for sharing whose line delimiter, content type and properties come from the
 * caller. The delimiter and properties go both to the superclass setters and into a single
 * AdditionalFileInfo. getAdditionalFileInfo returns that same object on every call, so a setter
 * called later also changes what earlier callers hold.
 */
package com.ibm.team.filesystem.client.internal.share;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.checkin.CheckinUploadData;
import com.ibm.team.filesystem.client.internal.checkin.UploadHandler;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Map;

public class ShareUploadHandler extends UploadHandler {

	/**
	 * Created empty for each handler; its fields stay unset until the setters fill them.
	 */
	private AdditionalFileInfo info = new AdditionalFileInfo();
	
	public ShareUploadHandler(IShareable shareable, IWorkspaceConnection sourceConnection, IComponentHandle componentHandle, IVersionableHandle parentFolder, boolean isFolderHint, CheckinUploadData uploadData, CancellationMonitor cancellationMonitor) throws FileSystemException {
		super(shareable, sourceConnection, componentHandle, parentFolder, isFolderHint, uploadData, cancellationMonitor);
	}

	@Override
	protected AdditionalFileInfo getAdditionalFileInfo(CancellationMonitor monitor) throws FileSystemException {
		// Ignores the monitor and does no lookup.
		return info;
	}
	
	public void setLineDelimiter(FileLineDelimiter lineDelimiter){
		setInitialLineDelimiter(lineDelimiter);
		info.specifiedLineDelimiter=lineDelimiter;
	}
	
	/**
	 * The content type goes only to the superclass and is not stored in the additional info.
	 */
	public void setContentType(String contenetType){
		setInitialContentType(contenetType);
	}
	
	public void setProperties(Map<String, String> properties){
		setInitialProperties(properties);
		info.properties=properties;
	}
}
