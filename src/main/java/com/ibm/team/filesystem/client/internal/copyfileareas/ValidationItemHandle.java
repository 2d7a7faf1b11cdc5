/*
 * Serializable value pairing an item id with an integer type code, where codes 0, 1 and 2 read as
 * file, folder and link.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import java.io.Serializable;

public class ValidationItemHandle implements Serializable {

    private static final long serialVersionUID = 1305664801432973995L;
    protected String itemId;
    private final int type;

    public ValidationItemHandle(int type, String itemId) {
        this.type = type;
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
    
    public int getType() {
        return type;
    }
    
    /**
     * Any code outside 0 to 2, such as -1 or 3, yields "unknown" rather than an error.
     */
    public String getTypeString(){
        if (type == 0) {
            return "file"; //$NON-NLS-1$
        } else if (type == 1) {
            return "folder"; //$NON-NLS-1$
        } else if (type == 2) {
            return "link"; //$NON-NLS-1$
        }
        return "unknown";
    }
}
