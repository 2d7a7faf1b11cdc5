/*
 * Upload handler for the check-in operation that gets a file's stored line delimiter, predecessor
 * hash, encoding and current properties from the copy file area's item info. That item info is
 * read while a read lock on the area root is held, and the lock is released in a finally block.
 * The scm:keyword property and the share's load settings decide whether keyword contraction is
 * requested.
 */
package com.ibm.team.filesystem.client.internal.checkin;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.load.KeywordExpansionContext;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;

import java.util.Map;

/**
 * An upload handler to be used by the check-in operation.
 * Based on {@link UploadHandler}.
 */
public class CheckinUploadHandler extends UploadHandler {

	private final ICopyFileArea cfa;
	
	/**
	 * The shareable and target come from the local change and the workspace and component from the
	 * request; the copy file area is kept for reading item info later.
	 */
	public CheckinUploadHandler(ICopyFileArea cfa,NewCheckInOperation.ComponentCheckInRequest req, ILocalChange localChange, boolean atomicCommitRequired,
			CheckinUploadData uploadData, CancellationMonitor cMon) throws FileSystemException {
		super(localChange.getShareable(), req.getWorkspace(), req.getComponent(),
				localChange.getTarget(), atomicCommitRequired, uploadData, cMon);
		this.cfa=cfa;
	}

	@Override
	protected UploadHandler.AdditionalFileInfo getAdditionalFileInfo(CancellationMonitor cMon) throws FileSystemException {
		UploadHandler.AdditionalFileInfo additionalFileInfo = new UploadHandler.AdditionalFileInfo();
		InverseFileItemInfo info;
		// The lock is taken with the passed monitor but released with the handler's own
		// cancellation monitor, even when getItemInfo throws.
		final AbstractLock lock = CFALockUtil.lockExistingForRead(cfa.getRoot(), cMon);
		try {
			info=cfa.getItemInfo(getVersionable(), getComponent(), getWorkspace().getResolvedWorkspace(), true);
		} finally {
			CFALockUtil.endBatching(lock, getCancellationMonitor());
		}
		additionalFileInfo.specifiedLineDelimiter=info.getLineDelimiter();
		additionalFileInfo.predecessorHintHash=info.getStoredHash();
		additionalFileInfo.predecessorEncoding=info.getStoredEncoding();
		additionalFileInfo.properties=new MetadataProperties(info.getOriginalProperties(),info.getChangedProperties(),info.getRemovedProperties()).getCurrentProperties();
		// requiresKeywordContraction is only set when the file does not turn keyword expansion
		// off.
		if (!isKeywordExpansionDisabled(additionalFileInfo.properties)) {
			additionalFileInfo.requiresKeywordContraction=KeywordExpansionContext.isShareLoadedWithKeywordExpansionEnabled(getShareable(), cMon);
		}				
		return additionalFileInfo;
	}

	private boolean isKeywordExpansionDisabled(Map<String, String> properties) {
		// Boolean.valueOf yields true only for "true" in any case, so a present value such as
		// "false" or "no" disables expansion, while a missing property leaves it enabled.
		String fileKeywordDirective=properties.get("scm:keyword");
		if (fileKeywordDirective!=null) {
			if (!Boolean.valueOf(fileKeywordDirective)) {
				return true;
			}
		}
		return false;
	}

}
