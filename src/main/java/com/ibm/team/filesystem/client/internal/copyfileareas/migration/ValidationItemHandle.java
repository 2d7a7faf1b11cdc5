package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import java.io.Serializable;

/**
 * Class used to identify a component version item from its itemId and folder flag.
 */

public class ValidationItemHandle implements Serializable{
    

	/**
	 * Fixed so instances written to disk by serialization can still be read back.
	 */
	private static final long serialVersionUID = 1305664801432973995L;
	
    protected boolean isFolder;
    protected String itemId;
    
    public ValidationItemHandle(boolean isFolder, String itemId){
    	this.isFolder = isFolder;
    	this.itemId = itemId;
    }

	public String getItemId() {
		return itemId;
	}

	public boolean isFolder() {
		return isFolder;
	}

}
