/*
 * Function whose compute always returns the null folder ItemId. One shared instance is created the
 * first time getInstance is called, and the same instance is handed back on every later call.
 */
package com.ibm.team.filesystem.client.internal.era;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IRemoteFunction;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.internal.util.ItemId;

import org.eclipse.core.runtime.IProgressMonitor;

public class NullRootComputer implements IRemoteFunction<ItemId<IFolder>> {
    private static NullRootComputer instance;
    
    @Override
    public ItemId<IFolder> compute(IProgressMonitor monitor) throws TeamRepositoryException {
        // Returns the null ItemId for the folder item type rather than a null reference, so
        // callers can use the result without a null check.
        return ItemId.getNullItem(IFolder.ITEM_TYPE);
    }
    
    public static NullRootComputer getInstance() {
        // Creates the instance on first use and returns that same object from then on.
        if (instance == null) {
            instance = new NullRootComputer();
        }
        return instance;
    }

}
