/*
 * Records the results of uploads during a check-in, keyed first by component item id and then by
 * versionable item id. Upload workers report size, content hash, content, content type, shareable,
 * modification time, failures and retry requests through the setter and failure methods. Each of
 * those methods takes the lock of the map it writes, so workers may call them at the same time.
 * The growing lists (line delimiter failures, encoding failures, files needing conversion and
 * retry requests) are drained by the clear and getAndReset methods, which copy and empty them
 * inside one locked block. The single-item getters look up the nested maps and return null when
 * nothing was recorded.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class CheckinUploadData {

    
    /**
     * Outcome of an IRetryRequest run, with only two choices: RETRY or SKIP.
     */
    public enum RetryDirection {
        RETRY,
        SKIP
    }
    
    /**
     * Step kept as beforeRetry in a RetryRequest. It runs with the dilemma handler and a progress
     * monitor and reports whether to retry or skip; failures surface as InvocationTargetException.
     */
    public static interface IRetryRequest {
        public RetryDirection run(CommitDilemmaHandler dilemmaHandler, IProgressMonitor monitor) throws InvocationTargetException;
    }
    
    /**
     * Pairs a before-retry step with the UploadHandler it belongs to. The constructor is
     * package-private, so only code in this package, such as addRetryRequest, builds instances.
     */
    public static class RetryRequest {
        private final IRetryRequest beforeRetry;
        private final UploadHandler upload;
        
        RetryRequest(IRetryRequest before, UploadHandler uh) {
            beforeRetry = before;
            upload = uh;
        }
        
        public IRetryRequest getBeforeRetry() {
            return beforeRetry;
        }
        
        public UploadHandler getUpload() {
            return upload;
        }
    }
    
    /**
     * These five maps hold one value per item inside a per-component inner map. setUploadInfo and
     * setConvertInfo write them while holding the uploadContentSize lock, which therefore guards
     * all five.
     */
    private Map<UUID, Map<UUID, Long>> uploadContentSize = new HashMap<UUID, Map<UUID, Long>>();
    private Map<UUID, Map<UUID, ContentHash>> uploadHashCode = new HashMap<UUID, Map<UUID, ContentHash>>();
    private Map<UUID, Map<UUID, FileContent>> uploadContent = new HashMap<UUID, Map<UUID, FileContent>>();
    private Map<UUID, Map<UUID, String>> uploadContentType = new HashMap<UUID, Map<UUID, String>>();
    private Map<UUID, Map<UUID, IShareable>> uploadShareables = new HashMap<UUID, Map<UUID, IShareable>>();
    /**
     * Handlers flagged with needsConversion in setUploadInfo. It is a list, so a handler reported
     * twice appears twice until clearFilesNeedingConversion drains it.
     */
    private List<UploadHandler> filesNeedingConversion = new ArrayList<UploadHandler>();
    private Map<UUID, Map<UUID, Long>> modTimes = new HashMap<UUID, Map<UUID, Long>>();
    /**
     * Line delimiter and encoding failures are kept as per-component lists, so every report is
     * kept, including repeats for the same item.
     */
    private Map<UUID, List<LineDelimiterUploadFailure>> lineDelimiterFailures = new HashMap<UUID, List<LineDelimiterUploadFailure>>();
    private Map<UUID, List<EncodingUploadFailure>> encodingFailures = new HashMap<UUID, List<EncodingUploadFailure>>();
    /**
     * Keyed by item inside each component, so a later failure for the same item replaces the
     * earlier one.
     */
    private Map<UUID, Map<UUID, UploadFailure>> uploadFailures = new HashMap<UUID, Map<UUID, UploadFailure>>();
    /**
     * Kept apart from uploadFailures, so isUploadFailed and getUploadFailureStatuses do not see
     * these entries.
     */
    private Map<UUID, Map<UUID, UploadFailure>> unreadableUploads = new HashMap<UUID, Map<UUID, UploadFailure>>();
    
    /**
     * Copied and cleared in getAndResetRetryRequests, so the list handed out is not changed by
     * later adds.
     */
    private LinkedList<RetryRequest> uploadsRequiringRetry = new LinkedList<RetryRequest>();
    
    /**
     * Stores one upload's results under the handler's component id and versionable id, replacing
     * any earlier values for that item. Null arguments are stored as given, so a getter returning
     * null can mean either no entry or a stored null. The filesNeedingConversion lock is taken
     * inside the uploadContentSize lock, so the lock order is uploadContentSize first.
     */
    public void setUploadInfo(UploadHandler uploadHandler, Long uploadedSize, ContentHash uploadedHashCode, FileContent uploadedContent, String uploadedContentType, IShareable shareable, boolean needsConversion) {
        UUID componentId = uploadHandler.getComponent().getItemId();
        UUID itemId = uploadHandler.getVersionable().getItemId();
        synchronized (uploadContentSize) {
            Map<UUID, Long> uploadContentSizeByComponent = uploadContentSize.get(componentId);
            if (uploadContentSizeByComponent == null) {
                uploadContentSizeByComponent = new HashMap<UUID, Long>();
                uploadContentSize.put(componentId, uploadContentSizeByComponent);
            }
            uploadContentSizeByComponent.put(itemId, uploadedSize);
            Map<UUID, ContentHash> uploadHashCodeByComponent = uploadHashCode.get(componentId);
            if (uploadHashCodeByComponent == null) {
                uploadHashCodeByComponent = new HashMap<UUID, ContentHash>();
                uploadHashCode.put(componentId, uploadHashCodeByComponent);
            }
            uploadHashCodeByComponent.put(itemId, uploadedHashCode);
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
            // With needsConversion true, the handler is queued for clearFilesNeedingConversion.
            // The other values are recorded either way.
            if (needsConversion) {
                synchronized (filesNeedingConversion) {
                    filesNeedingConversion.add(uploadHandler);
                }
            }
        }
    }
    
    /**
     * Overwrites any earlier stamp for the item. setConvertInfo writes the same map, so getModTime
     * returns whichever call came last.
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
     * Replaces only the size, hash and mod time of an item. Content, content type and shareable
     * recorded by setUploadInfo stay as they were.
     */
    public void setConvertInfo(IComponentHandle component, UUID itemId, long size, ContentHash hashcode, long modificationStamp) {
        UUID componentId = component.getItemId();
        synchronized (uploadContentSize) {
            Map<UUID, Long> uploadContentSizeByComponent = uploadContentSize.get(componentId);
            if (uploadContentSizeByComponent == null) {
                uploadContentSizeByComponent = new HashMap<UUID, Long>();
                uploadContentSize.put(componentId, uploadContentSizeByComponent);
            }
            uploadContentSizeByComponent.put(itemId, size);
            Map<UUID, ContentHash> uploadHashCodeByComponent = uploadHashCode.get(componentId);
            if (uploadHashCodeByComponent == null) {
                uploadHashCodeByComponent = new HashMap<UUID, ContentHash>();
                uploadHashCode.put(componentId, uploadHashCodeByComponent);
            }
            uploadHashCodeByComponent.put(itemId, hashcode);
        }
        // Taken only after the uploadContentSize lock is released, so this method never holds both
        // locks at once.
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
     * Appends to the component's list and creates the list on the first failure for that
     * component.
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
    
    /**
     * Same per-component append as lineDelimiterFailure, for encoding failures.
     */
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
    
    /**
     * A later failure for the same component and item replaces the earlier one. As a result
     * getUploadFailureStatuses returns at most one status per item.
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
     * Flattens every component's list into one new list and clears the map under the same lock.
     * Each failure is therefore returned once. The order across components follows HashMap
     * iteration, and the list is empty when nothing was recorded.
     */
    public Collection<LineDelimiterUploadFailure> clearLineDelimiterFailures() {
        synchronized (lineDelimiterFailures) {
            ArrayList<LineDelimiterUploadFailure> allLineDelimiterFailures = new ArrayList<LineDelimiterUploadFailure>();
            for (Iterator<List<LineDelimiterUploadFailure>> i = lineDelimiterFailures.values().iterator(); i.hasNext();) {
                List<LineDelimiterUploadFailure> failures= i.next();
                allLineDelimiterFailures.addAll(failures);
            }
            lineDelimiterFailures.clear();
            return allLineDelimiterFailures;
        }
    }
    
    public Collection<EncodingUploadFailure> clearEncodingFailures() {
        synchronized (encodingFailures) {
            ArrayList<EncodingUploadFailure> allEncodingFailures = new ArrayList<EncodingUploadFailure>();
            for (Iterator<List<EncodingUploadFailure>> i = encodingFailures.values().iterator(); i.hasNext();) {
                List<EncodingUploadFailure> failures= i.next();
                allEncodingFailures.addAll(failures);
            }
            encodingFailures.clear();
            return allEncodingFailures;
        }
    }
    
    /**
     * Reads the failures without removing them, so repeated calls return the same statuses. The
     * result is an empty array when no failure was recorded.
     */
    public IStatus[] getUploadFailureStatuses() {
        synchronized (uploadFailures) {
            ArrayList<IStatus> allFailureStatuses = new ArrayList<IStatus>();
            for (Iterator<Map<UUID, UploadFailure>> i = uploadFailures.values().iterator(); i.hasNext();) {
                Map<UUID, UploadFailure> failedFileUploads = i.next();
                for (Iterator<UploadFailure> j = failedFileUploads.values().iterator(); j.hasNext();) {
                    UploadFailure failure = j.next();
                    allFailureStatuses.add(failure.getStatus());
                }
            }
            return allFailureStatuses.toArray(new IStatus[allFailureStatuses.size()]);
        }
    }
    
    /**
     * Returns the queued handlers and empties the queue in one step.
     */
    public Collection<CheckinUploadHandler> clearFilesNeedingConversion() {
        List<CheckinUploadHandler> result;
        synchronized (filesNeedingConversion) {
            // The raw cast copies the UploadHandler list into a CheckinUploadHandler list without
            // checking the elements, so each queued handler is expected to be a
            // CheckinUploadHandler.
            result = new ArrayList<CheckinUploadHandler>((Collection) filesNeedingConversion);
            filesNeedingConversion.clear();
        }
        return result;
    }
    
    /*
     * Return true if the current upload on the target file represented
     * by the target component and target item has failed.
     */
    public boolean isUploadFailed(IComponentHandle component, IVersionableHandle target) {
        // Returns early when no failure has been recorded for any component.
        if (uploadFailures.isEmpty()) {
            return false;
        }
        Map<UUID, UploadFailure> uploadFailuresByComponent = uploadFailures.get(component.getItemId());
        // True only for this exact component and item pair. A failure recorded for the same item
        // id under another component does not count.
        if (uploadFailuresByComponent != null && uploadFailuresByComponent.containsKey(target.getItemId())) {
            return true;
        }
        return false;
    }
    
    /**
     * Two-level lookup: component map first, then item. It yields null if either level has no
     * entry or if null was stored. The other getters below follow the same pattern.
     */
    public FileContent getContent(IComponentHandle component, IVersionableHandle versionable) {
        FileContent content = null;
        Map<UUID, FileContent> contentbyComponent = uploadContent.get(component.getItemId());
        if (contentbyComponent != null) {
            content = contentbyComponent.get(versionable.getItemId());
        }
        return content;
    }
    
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
     * A boxed Long, so null can stand for no recorded size. Once present, this value was set by
     * setUploadInfo or setConvertInfo, whichever came last.
     */
    public Long getContentSize(IComponentHandle component, IVersionableHandle versionable) {
        Long contentSize = null;
        Map<UUID, Long> contentSizeByComponent = uploadContentSize.get(component.getItemId());
        if (contentSizeByComponent != null) {
            contentSize = contentSizeByComponent.get(versionable.getItemId());
        }
        return contentSize;
    }
    
    public ContentHash getHashCode(IComponentHandle component, IVersionableHandle versionable) {
        ContentHash hash = null;
        Map<UUID, ContentHash> hashCodeByComponent = uploadHashCode.get(component.getItemId());
        if (hashCodeByComponent != null) {
            hash = hashCodeByComponent.get(versionable.getItemId());
        }
        return hash;
    }
    
    /**
     * Holds the latest stamp from either setModTime or setConvertInfo.
     */
    public Long getModTime(IComponentHandle component, IVersionableHandle versionable) {
        Long modTime = null;
        Map<UUID, Long> modTimeByComponent = modTimes.get(component.getItemId());
        if (modTimeByComponent != null) {
            modTime = modTimeByComponent.get(versionable.getItemId());
        }
        return modTime;
    }
    
    /*
     * Get rid of all the information we would have stored about upload processing.
     */
    public void clearUploadInfo() {
        // Clears only the recorded upload values and mod times. Failure records, unreadable marks,
        // the conversion queue and retry requests are kept, so isUploadFailed and wasUnreadable
        // still answer after this call.
        uploadContentSize.clear();
        uploadHashCode.clear();
        uploadContent.clear();
        uploadContentType.clear();
        uploadShareables.clear();
        modTimes.clear();
    }

    /**
     * Requests are appended in call order, and getAndResetRetryRequests returns them in that same
     * order.
     */
    public void addRetryRequest(IRetryRequest before, UploadHandler uh) {
        synchronized (uploadsRequiringRetry) {
            uploadsRequiringRetry.add(new RetryRequest(before, uh));
        }
    }
    
    /**
     * Copies the current list and clears it under the same monitor. Each request is therefore
     * returned by exactly one call.
     */
    public Collection<RetryRequest> getAndResetRetryRequests() {
        LinkedList<RetryRequest> toReturn;
        synchronized (uploadsRequiringRetry) {
            toReturn = new LinkedList<RetryRequest>(uploadsRequiringRetry);
            uploadsRequiringRetry.clear();
        }
        return toReturn;
    }

    /**
     * A later mark for the same component and item replaces the earlier one.
     */
    public void unreadable(UploadFailure unreadable) {
        UUID componentId = unreadable.getUploadHandler().getComponent().getItemId();
        UUID itemId = unreadable.getUploadHandler().getVersionable().getItemId();
        synchronized (unreadableUploads) {
            Map<UUID, UploadFailure> failuresByComponent = unreadableUploads.get(componentId);
            if (failuresByComponent == null) {
                failuresByComponent = new HashMap<UUID, UploadFailure>();
                unreadableUploads.put(componentId, failuresByComponent);
            }
            failuresByComponent.put(itemId, unreadable);
        }
    }

    /**
     * False when the component has no unreadable entries. Otherwise the answer is whether this
     * item id was marked.
     */
    public boolean wasUnreadable(IComponentHandle comp, IVersionableHandle item) {
        synchronized (unreadableUploads) {
            Map<UUID, UploadFailure> map = unreadableUploads.get(comp.getItemId());
            if (map == null) {
                return false;
            }
            return map.containsKey(item.getItemId());
        }
    }
}
