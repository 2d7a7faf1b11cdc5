/*
 * Function that fetches the history descriptor of a stored change history when compute runs. Its
 * toString gives a readable label naming the era's UUID, which helps in logs and progress text.
 */
package com.ibm.team.filesystem.client.internal.era;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IChangeHistoryDescriptor;

import org.eclipse.core.runtime.IProgressMonitor;

public class HistoryDescriptorFunction extends ChangeHistoryFunction<IChangeHistoryDescriptor> {

    public HistoryDescriptorFunction(IChangeHistory changeHistory) {
        super(changeHistory);
    }

    @Override
    public IChangeHistoryDescriptor compute(IProgressMonitor monitor) throws TeamRepositoryException {
        // Passes true and the monitor straight through to getHistoryDescriptor; the function
        // itself does no caching.
        return getChangeHistory().getHistoryDescriptor(true, monitor);
    }

    @Override
    public String toString() {
        // Builds a label of the form IChangeHistory(<era uuid>).getHistoryDescriptor() from the
        // era identifier's UUID.
        return new StringBuilder("IChangeHistory(").append(getChangeHistory().getEraIdentifier().getUuidValue()).append(").getHistoryDescriptor()").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
