/*
 * Specializes UploadHandler for check-in. It is built from a component check-in request and a
 * local change: the shareable and target come from the change, and the workspace and component
 * from the request. It supplies the extra file details by reading the copy file area's stored item
 * info for that versionable.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;

public class CheckinUploadHandler extends UploadHandler {

    private final ICopyFileArea cfa;

    public CheckinUploadHandler(ICopyFileArea cfa,  NewCheckInOperation.ComponentCheckInRequest req, ILocalChange localChange, boolean atomicCommitRequired, CheckinUploadData uploadData, CancellationMonitor cMon) throws FileSystemException {
        super(localChange.getShareable(), req.getWorkspace(), req.getComponent(), localChange.getTarget(), atomicCommitRequired, uploadData, cMon);
        this.cfa = cfa;
    }

    /**
     * Reads the item info while holding a read lock on the copy file area root. The finally block
     * ends batching so the lock is released even if getItemInfo throws. The line delimiter, stored
     * hash, stored encoding and current properties are then copied out of the info; the properties
     * come from combining the original, changed and removed properties.
     */
    @Override
    protected AdditionalFileInfo getAdditionalFileInfo(CancellationMonitor cMon) throws FileSystemException {
        AdditionalFileInfo additionalFileInfo = new AdditionalFileInfo();
        AbstractLock lock = CFALockUtil.lockExistingForRead(cfa.getRoot(), cMon);
        InverseFileItemInfo info;
        try {
            info = cfa.getItemInfo(getVersionable(), getComponent(), getWorkspace().getResolvedWorkspace(), true);
        } finally {
            CFALockUtil.endBatching(lock, getCancellationMonitor());
        }
        additionalFileInfo.specifiedLineDelimiter = info.getLineDelimiter();
        additionalFileInfo.predecessorHintHash = info.getStoredHash();
        additionalFileInfo.predecessorEncoding = info.getStoredEncoding();
        additionalFileInfo.properties = new MetadataProperties(info.getOriginalProperties(), info.getChangedProperties(), info.getRemovedProperties()).getCurrentProperties();
        return additionalFileInfo;
    }

}
