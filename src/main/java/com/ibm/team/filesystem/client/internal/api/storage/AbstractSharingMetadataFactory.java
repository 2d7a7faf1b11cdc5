/*
 * Base factory for sharing metadata whose validate operation must come from a subclass; the
 * inherited version throws IllegalStateException for any location.
 */
package com.ibm.team.filesystem.client.internal.api.storage;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.internal.copyfileareas.ISharingMetadataFactory;
import com.ibm.team.filesystem.client.operations.IMetadataValidateOperation;

public abstract class AbstractSharingMetadataFactory implements
        ISharingMetadataFactory {

    @Override
    public IMetadataValidateOperation getMetadataValidateOperation(ILocation location) {
        throw new IllegalStateException("This method needs to be implemented by subclasss"); //$NON-NLS-1$
    }

}
