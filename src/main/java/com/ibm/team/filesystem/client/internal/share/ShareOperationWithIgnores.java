/*
 * A share operation that also exposes the ignore provider IgnoreManager registers under "default".
 */
package com.ibm.team.filesystem.client.internal.share;

import com.ibm.team.filesystem.client.internal.ignore.DefaultIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreManager;
import com.ibm.team.filesystem.client.operations.ShareDilemmaHandler;

import org.eclipse.core.runtime.IProgressMonitor;

public class ShareOperationWithIgnores extends ShareOperation {

    public ShareOperationWithIgnores(ShareDilemmaHandler problemHandler) {
        super(problemHandler);
    }
    
    public DefaultIgnoreProvider getIgnoreProvider(IProgressMonitor monitor) {
        // The cast throws ClassCastException if that provider is not a DefaultIgnoreProvider.
        return (DefaultIgnoreProvider)IgnoreManager.getInstance().getIgnoreProvider("default", monitor);
    }

}
