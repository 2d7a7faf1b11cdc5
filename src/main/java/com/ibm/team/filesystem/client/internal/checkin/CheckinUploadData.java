/*
 * Collects what a check-in's uploads learn about each file, keyed first by component item id and
 * then by versionable item id, so later steps can look up the local size, content hash, uploaded
 * content, content type, shareable and modification stamp of a file. Upload handlers report
 * through setUploadInfo, setConvertInfo and setModTime, and report problems through per-kind
 * failure collections that callers later drain with the clear methods or read as statuses. Files
 * that need conversion or contained keywords are tracked on the side: the conversion list is
 * drained in one batch, and the keyword map drives building a keyword expansion context once the
 * server reports new states. Writers lock on the collection they update, and retry requests queue
 * up until getAndResetRetryRequests takes them.
 */
package com.ibm.team.filesystem.client.internal.checkin;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IKeywordExpansionContext;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.api.storage.IRetryRequest;
import com.ibm.team.filesystem.client.internal.load.KeywordExpansionContext;
import com.ibm.team.filesystem.common.FileKeyword;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemUpdateReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class CheckinUploadData {
	
	/**
	 * Besides its own contents, this map's monitor guards the hash, content, content type,
	 * shareable, conversion and keyword collections whenever setUploadInfo or
	 * clearFilesNeedingConversion touches them.
	 */
	private Map<UUID, Map<UUID, Long>> localContentSize;
	private Map<UUID, Map<UUID, ContentHash>> localHashCode;
	private Map<UUID, Map<UUID, FileContent>> uploadContent;
	private Map<UUID, Map<UUID, String>> uploadContentType;
	private Map<UUID, Map<UUID, IShareable>> uploadShareables;
	/**
	 * A plain list, so a handler reported twice with needsConversion set appears twice in the
	 * drained result.
	 */
	private List<UploadHandler> filesNeedingConversion;
	/**
	 * Keyed by versionable item id only, without the component, so a later handler for the same
	 * item id replaces the earlier one.
	 */
	private Map<UUID, UploadHandler> filesWithKeywords;
	private Map<UUID, Map<UUID, Long>> modTimes;
	/**
	 * Failure lists keep every report per component, duplicates included, unlike uploadFailures,
	 * which keeps one failure per item.
	 */
	private Map<UUID, List<LineDelimiterUploadFailure>> lineDelimiterFailures;
	private Map<UUID, List<EncodingUploadFailure>> encodingFailures;
	private Map<UUID, List<DeletedPredecessorUploadFailure>> deletedPredecessorFailures;
	private Map<UUID, Map<UUID, UploadFailure>> uploadFailures;
	/**
	 * Kept apart from uploadFailures so that skipped files are not returned by
	 * getUploadFailureStatuses or isUploadFailed.
	 */
	private Map<UUID, Map<UUID, UploadFailure>> skippedUploads;
	
	/**
	 * Pairs a step to run before retrying with the upload handler to retry.
	 */
	public static class RetryRequest {
		private final IRetryRequest beforeRetry;
		private final UploadHandler upload;
		
		RetryRequest(IRetryRequest before, UploadHandler upload) {
			this.beforeRetry=before;
			this.upload=upload;
		}
		
		public IRetryRequest getBeforeRetry() {
			return beforeRetry;
		}
		
		public UploadHandler getUpload() {
			return upload;
		}
	}
	
	/**
	 * Requests are returned in the order they were added.
	 */
	private LinkedList<RetryRequest> uploadsRequiringRetry;
	
	public CheckinUploadData() {
		this.localContentSize = new HashMap<UUID, Map<UUID, Long>>();
		this.localHashCode = new HashMap<UUID, Map<UUID, ContentHash>>();
		this.uploadContent = new HashMap<UUID, Map<UUID, FileContent>>();
		this.uploadContentType = new HashMap<UUID, Map<UUID, String>>();
		this.uploadShareables = new HashMap<UUID, Map<UUID, IShareable>>();
		filesNeedingConversion = new ArrayList<UploadHandler>();
		filesWithKeywords = new HashMap<UUID, UploadHandler>();
		this.modTimes = new HashMap<UUID, Map<UUID, Long>>();
		this.lineDelimiterFailures = new HashMap<UUID, List<LineDelimiterUploadFailure>>();
		this.encodingFailures = new HashMap<UUID, List<EncodingUploadFailure>>();
		this.deletedPredecessorFailures = new HashMap<UUID, List<DeletedPredecessorUploadFailure>>();
		this.uploadFailures = new HashMap<UUID, Map<UUID, UploadFailure>>();
		this.skippedUploads = new HashMap<UUID, Map<UUID, UploadFailure>>();
		this.uploadsRequiringRetry = new LinkedList<CheckinUploadData.RetryRequest>();
	}
	
	/**
	 * Writes all five per-item values and both side collections inside one lock on
	 * localContentSize, so another writer holding that lock sees either none or all of one file's
	 * entries; a repeat call for the same component and item overwrites the previous values.
	 */
	public void setUploadInfo(UploadHandler uploadHandler, Long localSizeForChangeTracking, ContentHash localHashCodeForChangeTracking, FileContent uploadedContent, String uploadedContentType, IShareable shareable, boolean needsConversion, boolean keywordsWereEncountered) {
		UUID componentId = uploadHandler.getComponent().getItemId();
		UUID itemId = uploadHandler.getVersionable().getItemId();
		synchronized (localContentSize) {
			Map<UUID, Long> localContentSizeByComponent = localContentSize.get(componentId);
			if (localContentSizeByComponent == null) {
				localContentSizeByComponent = new HashMap<UUID, Long>();
				localContentSize.put(componentId, localContentSizeByComponent);
			}
			localContentSizeByComponent.put(itemId, localSizeForChangeTracking);
			
			Map<UUID, ContentHash> localHashCodeByComponent = localHashCode.get(componentId);
			if (localHashCodeByComponent == null) {
				localHashCodeByComponent = new HashMap<UUID, ContentHash>();
				localHashCode.put(componentId, localHashCodeByComponent);
			}
			localHashCodeByComponent.put(itemId, localHashCodeForChangeTracking);
			
			Map<UUID, FileContent> uploadContentByComponent = uploadContent.get(componentId);
			if (uploadContentByComponent == null) {
				uploadContentByComponent = new HashMap<UUID, FileContent>();
				uploadContent.put(componentId, uploadContentByComponent);
			}
			uploadContentByComponent.put(itemId, uploadedContent);
			
			Map<UUID, String> uploadDeterminedContentTypeByComponent = uploadContentType.get(componentId);
			if (uploadDeterminedContentTypeByComponent == null) {
				uploadDeterminedContentTypeByComponent = new HashMap<UUID, String>();
				uploadContentType.put(componentId, uploadDeterminedContentTypeByComponent);
			}
			uploadDeterminedContentTypeByComponent.put(itemId, uploadedContentType);
			
			Map<UUID, IShareable> uploadShareableByComponent = uploadShareables.get(componentId);
			if (uploadShareableByComponent == null) {
				uploadShareableByComponent = new HashMap<UUID, IShareable>();
				uploadShareables.put(componentId, uploadShareableByComponent);
			}
			uploadShareableByComponent.put(itemId, shareable);
			// Conversion and keyword tracking are only ever added to here, never removed for a
			// single file.
			if (needsConversion) {
				filesNeedingConversion.add(uploadHandler);
			}
			if (keywordsWereEncountered) {
				filesWithKeywords.put(uploadHandler.getVersionable().getItemId(), uploadHandler);
			}
		}
	}
	
	/**
	 * Same two-level layout as the other maps, created lazily for a component on its first entry.
	 */
	public void setModTime(IComponentHandle component, UUID itemId, Long modStamp) {
		synchronized (modTimes) {
			Map<UUID, Long> modTimesByComponent = modTimes.get(component.getItemId());
			if (modTimesByComponent == null) {
				modTimesByComponent = new HashMap<UUID, Long>();
				modTimes.put(component.getItemId(), modTimesByComponent);
			}
			modTimesByComponent.put(itemId, modStamp);
		}
	}

	/**
	 * Overwrites the size and hash recorded by setUploadInfo for the same item, so whichever call
	 * comes last wins. The localContentSize and modTimes locks are taken one after the other,
	 * never nested.
	 */
	public void setConvertInfo(IComponentHandle component, UUID itemId, long size, ContentHash hashcode, long modificationStamp) {
		UUID componentId = component.getItemId();
		synchronized (localContentSize) {
			Map<UUID, Long> uploadContentSizeByComponent = localContentSize.get(componentId);
			if (uploadContentSizeByComponent == null) {
				uploadContentSizeByComponent = new HashMap<UUID, Long>();
				localContentSize.put(componentId, uploadContentSizeByComponent);
			}
			uploadContentSizeByComponent.put(itemId, size);
			
			Map<UUID, ContentHash> uploadHashCodeByComponent = localHashCode.get(componentId);
			if (uploadHashCodeByComponent == null) {
				uploadHashCodeByComponent = new HashMap<UUID, ContentHash>();
				localHashCode.put(componentId, uploadHashCodeByComponent);
			}
			uploadHashCodeByComponent.put(itemId, hashcode);
		}
		
		synchronized (modTimes) {
			Map<UUID, Long> modTimesByComponent = modTimes.get(componentId);
			if (modTimesByComponent == null) {
				modTimesByComponent = new HashMap<UUID, Long>();
				modTimes.put(componentId, modTimesByComponent);
			}
			modTimesByComponent.put(itemId, modificationStamp);
		}
	}
	
	/**
	 * Appends to the component's list, creating it on first use.
	 */
	public void lineDelimiterFailure(LineDelimiterUploadFailure failedUpload) {
		UUID componentId = failedUpload.getUploadHandler().getComponent().getItemId();
		
		synchronized (lineDelimiterFailures) {
			List<LineDelimiterUploadFailure> lineDelimiterFailuresByComponent = lineDelimiterFailures.get(componentId);
			if (lineDelimiterFailuresByComponent == null) {
				lineDelimiterFailuresByComponent = new ArrayList<LineDelimiterUploadFailure>();
				lineDelimiterFailures.put(componentId, lineDelimiterFailuresByComponent);
			}
			lineDelimiterFailuresByComponent.add(failedUpload);
		}
	}
	
	public void encodingUploadFailure(EncodingUploadFailure failedUpload) {
		UUID componentId = failedUpload.getUploadHandler().getComponent().getItemId();
		
		synchronized (encodingFailures) {
			List<EncodingUploadFailure> encodingFailuresByComponent = encodingFailures.get(componentId);
			if (encodingFailuresByComponent == null) {
				encodingFailuresByComponent = new ArrayList<EncodingUploadFailure>();
				encodingFailures.put(componentId, encodingFailuresByComponent);
			}
			encodingFailuresByComponent.add(failedUpload);
		}
	}
	
	public void predecessorDeletedFailure(DeletedPredecessorUploadFailure failedUpload) {
		UUID componentId = failedUpload.getUploadHandler().getComponent().getItemId();

		synchronized (deletedPredecessorFailures) {
			List<DeletedPredecessorUploadFailure> deletedPredecessorByComponent = deletedPredecessorFailures.get(componentId);
			if (deletedPredecessorByComponent == null) {
				deletedPredecessorByComponent = new ArrayList<DeletedPredecessorUploadFailure>();
				deletedPredecessorFailures.put(componentId, deletedPredecessorByComponent);
			}
			deletedPredecessorByComponent.add(failedUpload);
		}
	}
	
	/**
	 * Stores one failure per item; a second failure for the same component and item replaces the
	 * first.
	 */
	public void uploadFailure(UploadFailure failedUpload) {
		UUID componentId = failedUpload.getUploadHandler().getComponent().getItemId();
		UUID itemId = failedUpload.getUploadHandler().getVersionable().getItemId();

		synchronized (uploadFailures) {
			Map<UUID, UploadFailure> failuresByComponent = uploadFailures.get(componentId);
			if (failuresByComponent == null) {
				failuresByComponent = new HashMap<UUID, UploadFailure>();
				uploadFailures.put(componentId, failuresByComponent);
			}
			failuresByComponent.put(itemId, failedUpload);
		}
	}
	
	/**
	 * Flattens all components' lists into one new list, in HashMap iteration order of components,
	 * then empties the map so each failure is returned once.
	 */
	public Collection<LineDelimiterUploadFailure> clearLineDelimiterFailures() {
		synchronized (lineDelimiterFailures) {
			ArrayList<LineDelimiterUploadFailure> allLineDelimiterFailures = new ArrayList<LineDelimiterUploadFailure>();
			for (List<LineDelimiterUploadFailure> failures : lineDelimiterFailures.values()) {
				allLineDelimiterFailures.addAll(failures);
			}
			lineDelimiterFailures.clear();
			
			return allLineDelimiterFailures;
		}
	}
	
	public Collection<EncodingUploadFailure> clearEncodingFailures() {
		synchronized (encodingFailures) {
			ArrayList<EncodingUploadFailure> allEncodingFailures = new ArrayList<EncodingUploadFailure>();
			for (List<EncodingUploadFailure> failures : encodingFailures.values()) {
				allEncodingFailures.addAll(failures);
			}
			encodingFailures.clear();
			
			return allEncodingFailures;
		}
	}
	
	/**
	 * Same drain pattern as clearLineDelimiterFailures, for deleted-predecessor failures.
	 */
	public Collection<DeletedPredecessorUploadFailure> clearDeletedPrecessorFailures() {
		synchronized (deletedPredecessorFailures) {
			ArrayList<DeletedPredecessorUploadFailure> allDeletedPredecessorFailures = new ArrayList<DeletedPredecessorUploadFailure>();
			for (List<DeletedPredecessorUploadFailure> failures : deletedPredecessorFailures.values()) {
				allDeletedPredecessorFailures.addAll(failures);
			}
			deletedPredecessorFailures.clear();
			
			return allDeletedPredecessorFailures;
		}
	}
	
	/**
	 * Reads without clearing, so repeated calls return the same statuses. Example: one failure in
	 * one component and two in another give an array of length 3.
	 */
	public IStatus[] getUploadFailureStatuses() {
		synchronized (uploadFailures) {
			ArrayList<IStatus> allFailureStatuses = new ArrayList<IStatus>();
			for (Map<UUID, UploadFailure> failedFileUploads : uploadFailures.values()) {
				for (UploadFailure failure : failedFileUploads.values()) {
					allFailureStatuses.add(failure.getStatus());
				}	
			}
			return allFailureStatuses.toArray(new IStatus[allFailureStatuses.size()]);
		}
	}

	/**
	 * The unchecked raw copy relies on every handler added with needsConversion being a
	 * CheckinUploadHandler. The lock is localContentSize because setUploadInfo appends to this
	 * list under that monitor.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Collection<CheckinUploadHandler> clearFilesNeedingConversion() {
		List<CheckinUploadHandler> result;
		synchronized (localContentSize) {
			// the list is filled with check-in handlers only
			result = new ArrayList(filesNeedingConversion);
			filesNeedingConversion.clear();
		}
		return result;
	}
	
	/**
	 * Returns false straight away when no failure has been recorded for any component.
	 */
	public boolean isUploadFailed(IComponentHandle component, IVersionableHandle target) {
		if (uploadFailures.isEmpty()) {
			return false;
		}
		Map<UUID, UploadFailure> uploadFailuresByComponent = uploadFailures.get(component.getItemId());
		if (uploadFailuresByComponent != null && uploadFailuresByComponent.containsKey(target.getItemId())) {
			return true;
		}
		return false;
	}
		
	/**
	 * Returns null both when nothing was recorded for the component or item and when null itself
	 * was recorded.
	 */
	public FileContent getContent(IComponentHandle component, IVersionableHandle versionable) {
		FileContent content = null;
		Map<UUID, FileContent> contentbyComponent = uploadContent.get(component.getItemId());
		if (contentbyComponent != null) {
			content = contentbyComponent.get(versionable.getItemId());
		}
		return content;
	}
	
	/*
	 * Returns the content type recorded during upload, or null if none was recorded.
	 */
	public String getContentType(IComponentHandle component, IVersionableHandle versionable) {
		String contentType = null;
		Map<UUID, String> contentTypeByComponent = uploadContentType.get(component.getItemId());
		if (contentTypeByComponent != null) {
			contentType = contentTypeByComponent.get(versionable.getItemId());
		}
		return contentType;
	}

	public IShareable getShareable(IComponentHandle component, IVersionableHandle versionable) {
		IShareable shareable = null;
		Map<UUID, IShareable> shareables = uploadShareables.get(component.getItemId());
		if (shareables != null) {
			shareable = shareables.get(versionable.getItemId());
		}
		return shareable;
	}
	
	/**
	 * May hold the value from setConvertInfo instead of the one from setUploadInfo, whichever was
	 * written last.
	 */
	public Long getLocalContentSize(IComponentHandle component, IVersionableHandle versionable) {
		Long contentSize = null;
		Map<UUID, Long> contentSizeByComponent = localContentSize.get(component.getItemId());
		if (contentSizeByComponent != null) {
			contentSize = contentSizeByComponent.get(versionable.getItemId());
		}
		return contentSize;
	}

	public ContentHash getLocalHashCode(IComponentHandle component, IVersionableHandle versionable) {
		ContentHash hash = null;
		Map<UUID, ContentHash> hashCodeByComponent = localHashCode.get(component.getItemId());
		if (hashCodeByComponent != null) {
			hash = hashCodeByComponent.get(versionable.getItemId());
		}
		return hash;
	}
	
	public Long getModTime(IComponentHandle component, IVersionableHandle versionable) {
		Long modTime = null;
		Map<UUID, Long> modTimeByComponent = modTimes.get(component.getItemId());
		if (modTimeByComponent != null) {
			modTime = modTimeByComponent.get(versionable.getItemId());
		}
		return modTime;
	}
	
	/**
	 * Clears only the per-item lookup maps; failures, skipped uploads, retry requests, the
	 * conversion list and keyword handlers are left as they are.
	 */
	public void clearUploadInfo() {
		localContentSize.clear();
		localHashCode.clear();
		uploadContent.clear();
		uploadContentType.clear();
		uploadShareables.clear();
		modTimes.clear();
	}
	
	public void addRetryRequest(IRetryRequest before, UploadHandler uh) {
		synchronized (uploadsRequiringRetry) {
			uploadsRequiringRetry.add(new RetryRequest(before,uh));
		}
	}
	
	/**
	 * Copies the list and clears it under the same lock, so the caller owns the returned list outright.
	 * Requests added after the swap are kept for the next call.
	 */
	public Collection<RetryRequest> getAndResetRetryRequests() {
		LinkedList<RetryRequest> toReturn;
		synchronized (uploadsRequiringRetry) {
			toReturn = new LinkedList<CheckinUploadData.RetryRequest>(uploadsRequiringRetry);
			uploadsRequiringRetry.clear();
		}
		return toReturn;
	}
	
	/**
	 * Records the skipped upload by component and item; a second skip for the same item replaces
	 * the first.
	 */
	public void skipped(UploadFailure uploadSkipped) {
		UUID componentId = uploadSkipped.getUploadHandler().getComponent().getItemId();
		UUID itemId = uploadSkipped.getUploadHandler().getVersionable().getItemId();
		synchronized (skippedUploads) {
			Map<UUID, UploadFailure> failuresByComponent = skippedUploads.get(componentId);
			if (failuresByComponent == null) {
				failuresByComponent = new HashMap<UUID, UploadFailure>();
				skippedUploads.put(componentId, failuresByComponent);
			}
			failuresByComponent.put(itemId, uploadSkipped);
		}
	}
	
	public boolean wasSkipped(IComponentHandle comp, IVersionableHandle item) {
		synchronized (skippedUploads) {
			Map<UUID, UploadFailure> map = skippedUploads.get(comp.getItemId());
			if (map == null) {
				return false;
			}
			return map.containsKey(item.getItemId());
		}
	}
	
	/**
	 * True once any upload reported keywords, and it stays true, since the keyword map is never
	 * cleared here.
	 */
	public boolean requiresKeywordReexpansion() {
		return !filesWithKeywords.isEmpty();
	}
	
	public boolean wasKeywordsEncountered(IVersionableHandle item) {
		return filesWithKeywords.containsKey(item.getItemId());
	}
	
	/**
	 * Looks up the handler by the reported item's id and does nothing for items that had no
	 * keywords.
	 */
	public void expandKeywords(IKeywordExpansionContext keywordExpansionContext, IItemUpdateReport report, IProgressMonitor monitor) throws FileSystemException {
		UploadHandler uploadHandler = filesWithKeywords.get(report.item().getItemId());
		if (uploadHandler == null) {
			return;
		}
		uploadHandler.expandKeywords(keywordExpansionContext, report, monitor);
	}

	/**
	 * Supplies keyword values for one checked-in file, taking name, date, line delimiter and
	 * properties from its upload handler and the new state from the server's update report.
	 */
	private static class CheckinKeywordExpander extends KeywordExpansionContext.AbstractKeywordExpander {
		private UploadHandler uploadHandler;
		private IItemUpdateReport itemUpdateReport;
		
		public CheckinKeywordExpander(UploadHandler uploadHandler, IItemUpdateReport itemUpdateReport) {
			this.uploadHandler = uploadHandler;
			this.itemUpdateReport = itemUpdateReport;
		}
		
		@Override
		public String getExpansionFor(FileKeyword keyword) {
			// NAME expands to the file name of the local path and DATE to Date.toString of the
			// file timestamp, both from the handler; any other keyword is left to the base
			// expander.
			switch (keyword) {
			case NAME:
				return uploadHandler.getShareable().getLocalPath().getName();
			case DATE:
				return new Date(uploadHandler.getFileTimestamp()).toString();
			default:
				return super.getExpansionFor(keyword);
			}
		}
		
		@Override
		public IVersionableHandle getStateHandle() {
			return itemUpdateReport.getNewCurrentState();
		}
		
		@Override
		public FileLineDelimiter getLineDelimiter() {
			// A failure to read the line delimiter is logged and treated as no line delimiter, so
			// expansion goes on instead of throwing.
			try {
				return uploadHandler.getLineDelimiter();
			} catch (TeamRepositoryException e) {
				LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
				return FileLineDelimiter.LINE_DELIMITER_NONE;
			}
		}
		
		@Override
		protected Map<String, String> getFileProperties() {
			return uploadHandler.getProperties();
		}
	}
	
	/**
	 * Builds one expander per update report whose item had keywords, matched by versionable item
	 * id. Returns null when no upload saw keywords or when none of the given updates matches one,
	 * so callers must handle a missing context.
	 */
	public IKeywordExpansionContext createKeywordExpansionContext(IWorkspaceManager workspaceManager, Collection<IItemUpdateReport> updates, IProgressMonitor monitor) throws TeamRepositoryException {
		if (!requiresKeywordReexpansion()) {
			return null;
		}
		List<KeywordExpansionContext.AbstractKeywordExpander> expanders = new ArrayList<KeywordExpansionContext.AbstractKeywordExpander>();
		for (IItemUpdateReport itemUpdateReport : updates) {
			UploadHandler uploadHandler = filesWithKeywords.get(itemUpdateReport.item().getItemId());
			if (uploadHandler != null) {
				CheckinKeywordExpander expander = new CheckinKeywordExpander(uploadHandler, itemUpdateReport);
				expanders.add(expander);
			}
		}
		if (expanders.isEmpty()) {
			return null;
		}
		return KeywordExpansionContext.createForCheckin(workspaceManager, expanders, monitor);
	}
	
}
