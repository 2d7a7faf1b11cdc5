/*
 * Exposes a failed upload's shareable and a settable flag for forcing consistent delimiters.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShareable;

public interface IFailedUpload {

    public abstract IShareable getShareable();

    public abstract boolean isForceConsistentDelimiters();

    public abstract void setForceConsistentDelimiters(boolean force);

}
