/*
 * Queues property changes for shareables and applies them to the local copy file area and to files
 * on disk. The setters merge every change for one local path into a single
 * ChangePropertiesRequest, keyed by that path in a shared map. execute takes a scheduling rule
 * built from the shares' root shareables and runs inside the file system lock. Inside it, an
 * optional refresh runs, then the copy file areas are locked and updateProperties runs.
 * updateProperties first passes each request through convert, which sorts failures into four
 * lists. It then asks the dilemma handler what to do with each list, and either retries with the
 * offending parts adjusted, cancels, or reports the errors.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.LinkInfo;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.utils.ChangeSetRefreshUtils;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.operations.ChangePropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IChangePropertiesOperation;
import com.ibm.team.filesystem.client.operations.IChangePropertiesRequest;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.internal.IFileItemProperties;
import com.ibm.team.filesystem.common.util.LineDelimiterUtil;
import com.ibm.team.filesystem.common.util.VerifyConvertToCRInputStream;
import com.ibm.team.filesystem.common.util.VerifyConvertToCRLFInputStream;
import com.ibm.team.filesystem.common.util.VerifyConvertToLFInputStream;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.ContentLineDelimiterError;
import com.ibm.team.repository.common.utils.DisposableInputStreamProvider;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.team.repository.common.utils.TemporaryOutputStream;
import com.ibm.team.scm.client.LinkTypeClientUtils;
import com.ibm.team.scm.common.IScmProperties;
import com.ibm.team.scm.common.Pair;
import com.ibm.team.scm.common.internal.gc.ExternalLink;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.gc.GCUriUtils;
import com.ibm.team.scm.common.internal.gc.LinkUtils;
import com.ibm.team.scm.common.internal.gc.OslcFileLink;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.links.LinkTypeIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnmappableCharacterException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * This operation can change the line delimiter, content type, user properties, external links,
 * link type and executable flag of shareables.
 * Content type and line delimiter changes are only allowed on files.
 */
@SuppressWarnings("restriction")
public class ChangePropertiesOperation extends FileSystemOperation implements IChangePropertiesOperation {

    /**
     * Never null, because the constructor falls back to the default handler. updateProperties
     * hands it each list of failed requests. A result of 0 retries those requests, 1 cancels the
     * operation, and any other value reports the errors.
     */
    private final ChangePropertiesDilemmaHandler dilemmaHandler;
    /**
     * Holds one pending request per local path. Repeated setter calls for the same path update
     * that one request, so a delimiter, a content type, links and flags for one file are applied
     * together.
     */
    private final Map<IRelativeLocation, ChangePropertiesRequest> changeProperties;
    /**
     * Passed to setContents when a line delimiter conversion rewrites a file's contents.
     */
    private final Shed shed;

    /** true once the available charsets have been reported **/
    private boolean reportedSupportedCharSets;
    
    /**
     * Read inside the workspace runnable, so it only has an effect if it is set before execute
     * runs.
     */
    private boolean refreshBeforeRun = false;

    /**
     * A null handler is replaced by the default one, both for the superclass and for the field
     * used later.
     */
    public ChangePropertiesOperation(ChangePropertiesDilemmaHandler dilemmaHandler) {
        super(dilemmaHandler == null ? ChangePropertiesDilemmaHandler.getDefault() : dilemmaHandler);
        this.dilemmaHandler = (dilemmaHandler == null ? ChangePropertiesDilemmaHandler.getDefault() : dilemmaHandler);
        // Depends on the field assigned just above, because the shed is built from that handler's
        // backup dilemma handler.
        shed = new Shed(this.dilemmaHandler.getBackupDilemmaHandler());
        changeProperties = NewCollection.hashMap();
        reportedSupportedCharSets = false;
    }

    /**
     * Rejects null arguments. It either starts a new request for the path or overwrites the
     * delimiter on the existing request, keeping any other pending changes. The cast means an
     * IShareable that is not a Shareable fails with a ClassCastException.
     */
    public void setLineDelimiter(IShareable shareableFile, FileLineDelimiter lineDelimiter) {
        if (shareableFile == null) {
            throw new IllegalArgumentException();
        }
        if (lineDelimiter == null) {
            throw new IllegalArgumentException();
        }
        IRelativeLocation path = shareableFile.getLocalPath();
        // Looked up by local path, so a second call for the same file replaces the earlier
        // delimiter rather than adding another request.
        ChangePropertiesRequest existingRequest = changeProperties.get(path);
        if (existingRequest == null) {
            changeProperties.put(path, new ChangePropertiesRequest((Shareable)shareableFile, lineDelimiter));
        } else {
            existingRequest.lineDelimiter = lineDelimiter;
        }
    }
    
    /**
     * Returns the existing request for the path, or registers an empty one. The link methods use
     * it because links are merged inside the request, not set as a single field.
     */
    private ChangePropertiesRequest getChangePropertiesRequest(IShareable shareableFile) {
        if (shareableFile == null) {
            throw new IllegalArgumentException();
        }
        
        IRelativeLocation path = shareableFile.getLocalPath();
        ChangePropertiesRequest existingRequest = changeProperties.get(path);
        if (existingRequest == null) {
            existingRequest = new ChangePropertiesRequest((Shareable)shareableFile);
            changeProperties.put(path, existingRequest);
        }
        return existingRequest;
    }
    
    /**
     * The request decides whether the link joins a complete replacement set, cancels a pending
     * removal, or is queued as an addition.
     */
    public void addExternalLink(IShareable shareableFile, LinkTypeIdentifier linkType, URI destURI) {
        if (shareableFile == null || linkType == null || destURI == null) {
            throw new IllegalArgumentException();
        }
        
        ChangePropertiesRequest changeRequest = getChangePropertiesRequest(shareableFile);
        changeRequest.addExternalLink(linkType, destURI);
    }

    /**
     * The request may cancel a matching pending addition instead of queueing a removal.
     */
    public void removeExternalLink(IShareable shareableFile, LinkTypeIdentifier linkTypeId, URI destURI) {
        if (shareableFile == null || linkTypeId == null || destURI == null) {
            throw new IllegalArgumentException();
        }
        
        ChangePropertiesRequest changeRequest = getChangePropertiesRequest(shareableFile);
        changeRequest.removeExternalLink(linkTypeId, destURI);
    }

    /**
     * Replaces all of the shareable's links with the given set and drops any pending additions and
     * removals for it.
     */
    public void setExternalLink(IShareable shareableFile, ExternalLinks links) {
        if (shareableFile == null || links == null) {
            throw new IllegalArgumentException();
        }
        ChangePropertiesRequest changeRequest = getChangePropertiesRequest(shareableFile);
        changeRequest.setExternalLink(links);
    }

    /**
     * Strips the GC context from the OSLC link's related artifact URL. It then queues a removal of
     * that URI under every link type whose existing link on the shareable matches. If nothing
     * matches, no request is created or changed.
     */
    public void removeExternalLink(IShareable shareableFile, OslcFileLink oslcFileLink, IProgressMonitor monitor)
            throws TeamRepositoryException {
        if (shareableFile == null || oslcFileLink == null) {
            throw new IllegalArgumentException();
        }
        // The removal is queued with this stripped URI, not the URL stored in the OSLC link.
        URI relatedArtifactURI = GCUriUtils.removeGCContextFromUri(oslcFileLink.getRelatedArtifactUrl());
        Collection<LinkTypeIdentifier> linkTypeIds = getMatchingTypesFromShareable(shareableFile, oslcFileLink, monitor);
        for (LinkTypeIdentifier linkTypeId : linkTypeIds) {
            removeExternalLink(shareableFile, linkTypeId, relatedArtifactURI);
        }
    }

    /**
     * Reads the shareable's current external links, converts them to OSLC form against the share's
     * repository, and keeps the link type id of each one that isSameLink matches. The same URI
     * stored under several link types yields several ids. Progress has three equal steps: share,
     * links, conversion.
     */
    private Collection<LinkTypeIdentifier> getMatchingTypesFromShareable(IShareable shareableFile,
            OslcFileLink linkToFind, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 3);
        IShare share = shareableFile.getShare(progress.newChild(1));
        ITeamRepository repo = getRepo(share);
        ExternalLinks existingLinks = shareableFile.getExternalLinks(progress.newChild(1));
        Collection<Pair<ExternalLink, OslcFileLink>> oslcFileLinks = 
                LinkTypeClientUtils.asOslcFileLinks(existingLinks, null, repo, progress.newChild(1));
        Collection<LinkTypeIdentifier> result = NewCollection.arrayList();
        for (Pair<ExternalLink, OslcFileLink> oslcFileLink : oslcFileLinks) {
            if (GCUriUtils.isSameLink(linkToFind, oslcFileLink.getSecond())) {
                result.add(oslcFileLink.getFirst().getLinkTypeId());
            }
        }
        return result;
    }

    /**
     * Resolves the repository through the repository id in the share's sharing descriptor.
     */
    private ITeamRepository getRepo(IShare share) {
        ISharingDescriptor descriptor = share.getSharingDescriptor();
        return RepositoryUtils.getTeamRepositoryById(descriptor.getRepositoryId());
    }

    /**
     * Rejects a null shareable. It either creates a request or marks the existing one as an
     * executable change with the new value.
     */
    public void setExecutable(IShareable shareableFile, boolean executableValue) {
        if (shareableFile == null) {
            throw new IllegalArgumentException();
        }
        
        IRelativeLocation path = shareableFile.getLocalPath();
        ChangePropertiesRequest existingRequest = changeProperties.get(path);
        if (existingRequest == null) {
            // Boxing to Boolean selects the executable constructor. A primitive boolean would
            // select the directory link constructor instead.
            changeProperties.put(path, new ChangePropertiesRequest((Shareable)shareableFile, Boolean.valueOf(executableValue)));
        } else {
            existingRequest.executableType = true;
            existingRequest.executable = executableValue;
        }
    }

    /**
     * Only rejects null. Whether the value is a valid MIME type is checked later, in
     * changeContentProperties, during execution.
     */
    public void setContentType(IShareable shareableFile, String contentType) {
        if (shareableFile == null) {
            throw new IllegalArgumentException();
        }
        if (contentType == null) {
            throw new IllegalArgumentException();
        }
        IRelativeLocation path = shareableFile.getLocalPath();
        ChangePropertiesRequest existingRequest = changeProperties.get(path);
        if (existingRequest == null) {
            changeProperties.put(path, new ChangePropertiesRequest((Shareable)shareableFile, contentType));
        } else {
            existingRequest.contentType = contentType;
        }
    }

    /**
     * Stores a copy of the map. On an existing request the earlier pending property map is
     * replaced, not merged, so only the properties from the last call are written.
     */
    public void setProperties(IShareable shareable, Map<String, String> properties) {
        if (shareable == null) {
            throw new IllegalArgumentException();
        }
        if (properties == null) {
            throw new IllegalArgumentException();
        }
        IRelativeLocation path = shareable.getLocalPath();
        ChangePropertiesRequest existingRequest = changeProperties.get(path);
        if (existingRequest == null) {
            changeProperties.put(path, new ChangePropertiesRequest((Shareable)shareable, properties));
        } else {
            existingRequest.setPropertyUpdates(properties);
        }
        
    }

    /**
     * Returns only the failing entries, mapped from property name to the first error found. An
     * empty result means every entry passed.
     */
    public Map<String, IStatus> validateProperties(Map<String, String> updatedProperties) {
        Map<String, IStatus> invalidProperties = NewCollection.hashMap();
        for (Iterator<Map.Entry<String, String>> iterator = updatedProperties.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> entry = iterator.next();
            String propertyName = entry.getKey();
            String propertyValue = entry.getValue();
            IStatus status = validateProperty(propertyName, propertyValue);
            if (!status.isOK()) {
                invalidProperties.put(propertyName, status);
            }
        }
        return invalidProperties;
    }
    
    /**
     * Checks the name before the value and returns the first failure. For example, a null name
     * with a null value reports only the name error.
     */
    public IStatus validateProperty(String propertyName, String propertyValue) {
        
        IStatus status = validatePropertyName(propertyName);
        if (!status.isOK()) {
            return status;
        }
    
        status = validatePropertyValue(propertyName, propertyValue);
        if (!status.isOK()) {
            return status;
        }
        
        return Status.OK_STATUS;
    }
    
    /**
     * Wraps validMimeType in an error status that carries the rejected content type.
     */
    public IStatus validateContentType(String contentType) {
        
        if (!validMimeType(contentType)) {
            return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ChangePropertiesOperation_11,
                    new String[] { contentType }));
        }
        
        return Status.OK_STATUS;
    }

    /**
     * A null value fails. So does a value longer than 250 characters; exactly 250 is allowed.
     */
    private IStatus validatePropertyValue(String propertyName, String propertyValue) {
        if (propertyValue == null) {
            return new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", NLS.bind(Messages.ChangePropertiesOperation_5,
                    propertyName));
        } else if (propertyValue.length() > 250) {
            return new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", NLS.bind(Messages.ChangePropertiesOperation_9,
                    propertyName, Integer.valueOf(250)));
        }
        
        return Status.OK_STATUS;
    }

    /**
     * Checks run in a fixed order: null, leading or trailing whitespace, more than 128 characters,
     * empty, then reserved namespace prefixes. For example, " a" trims to length 1 against length
     * 2 and fails the whitespace check. Names listed in definedUserProperties skip the namespace
     * check, but they still reach the final check on the two system names.
     */
    public IStatus validatePropertyName(String propertyName) {
        if (propertyName == null) {
            return new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", Messages.ChangePropertiesOperation_2);
        } else if (propertyName.trim().length() != propertyName.length()) {
            return new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", NLS.bind(Messages.ChangePropertiesOperation_6,
                    propertyName));
        } else if (propertyName.length() > 128) {
            // An empty string passes the whitespace check because trimming it keeps length 0, so
            // it is caught by the next branch instead.
            return new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", NLS.bind(Messages.ChangePropertiesOperation_7,
                    propertyName, Integer.valueOf(128)));
        } else if (propertyName.length() == 0) {
            return new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", Messages.ChangePropertiesOperation_8);
        } else if (!isDefinedUserProperty(propertyName)) {
            // The first reserved namespace that the name starts with is reported in the error.
            for (String nameSpace : IScmProperties.reservedNamespaces) {
                if (propertyName.startsWith(nameSpace)) {
                    return new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", NLS.bind(Messages.ChangePropertiesOperation_3,
                            propertyName, nameSpace));
                }
            }
        }
        // These two names are rejected even when they appear in definedUserProperties.
        if (propertyName.equals("contentType") || propertyName.equals("fileTimestamp")) {
            return new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", NLS.bind(Messages.ChangePropertiesOperation_4,
                    propertyName));
        }
        return Status.OK_STATUS;
    }

    private boolean isDefinedUserProperty(String propertyName) {
        return IFileItemProperties.definedUserProperties.contains(propertyName);
    }

    /**
     * Returns without taking any rule or lock when nothing is queued. Progress is 10 ticks for
     * building the rule and 90 for the locked run.
     */
    @Override
    protected void execute(final IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        if (changeProperties.isEmpty()) {
            return;
        }
        
        ISchedulingRule rule = makeSchedulingRule(progress.newChild(10));
        // Computed once outside the runnable, so the refresh and the copy file area lock cover the
        // same shareables.
        final List<IShareable> allShareables = getAffectedShareables();
        IRunnableWithProgress workspaceOp = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                // One tick for taking the lock, 8 per request for the updates, and one for
                // releasing the lock. For three requests that is 2 + 24 = 26 ticks.
                SubMonitor subMonitor = SubMonitor.convert(monitor, 2 + (8 * changeProperties.size()));
                try {
                    if (getRefreshBeforeRun()) {
                        int shareableSize = allShareables.size();
                        // Refresh progress is one tick per refreshed tree, plus shareableSize
                        // ticks for the local change refresh.
                        SubMonitor subProgress = SubMonitor.convert(monitor, shareableSize * 2);
                        monitor.setTaskName(Messages.ChangeHistoryChangeSetsOperation_REFRESHING_FILESYSTEM);
                        List<IShareable> shareables = ChangeSetRefreshUtils.rationalizeRefreshTree(allShareables);
                        for (IShareable shareable : shareables) {
                            ((Shareable)shareable).getFileStorage().refreshCachedSubTree(Integer.MAX_VALUE, subProgress.newChild(1));
                        }
                        // Local changes are recomputed after the file storage caches are
                        // refreshed, so they see the current disk state.
                        LocalChangeManager.getInstance().refreshChanges(shareables, subProgress.newChild(shareableSize));
                    }
                } catch (FileSystemException e) {
                    // IRunnableWithProgress.run may only throw InvocationTargetException or
                    // InterruptedException, so checked file system errors are wrapped.
                    throw new InvocationTargetException(e);
                }
                ICopyFileAreaManager.ICopyFileAreaLockRequestFactory factory = ICopyFileAreaManager.instance.lockRequestFactory();
                // One lock request covers the copy file areas of all affected shareables.
                ICopyFileAreaLockRequest lockToObtain = factory.getLockRequest(allShareables);
                try {
                    ICopyFileAreasLock copyFileAreaRule = ICopyFileAreaManager.instance.lock(Collections.singleton(lockToObtain),subMonitor.newChild(1));
                    try {
                        // All property writes happen while the copy file area lock is held.
                        updateProperties(subMonitor.newChild(8 * changeProperties.size()));
                    }
                    finally {
                        // Released in finally, so a failure inside updateProperties does not leave
                        // the copy file areas locked.
                        copyFileAreaRule.release(subMonitor.newChild(1));
                    }
                } catch (TeamRepositoryException e) {
                    // Covers failures from the lock call, from updateProperties and from the
                    // release.
                    throw new InvocationTargetException(e);
                }
            }
        };
        // The runnable runs under the scheduling rule built from the shares' root shareables.
        runWithinFileSystemLock(workspaceOp, "Change Properties", rule, progress.newChild(90));
    }

    /**
     * Returns one shareable per request, in the map's iteration order. There are no duplicate
     * paths because the map is keyed by path.
     */
    private List<IShareable> getAffectedShareables() {
        List<IShareable> shareables = NewCollection.arrayList();
        for (ChangePropertiesRequest request : changeProperties.values()) {
            shareables.add(request.shareable);
        }
        return shareables;
    }

    /**
     * Collects the root shareable of each affected share. The set keeps only one entry when
     * several files share a root, and shareables without a share add nothing to the rule. Progress
     * is one tick per affected shareable.
     */
    private ISchedulingRule makeSchedulingRule(IProgressMonitor monitor) throws FileSystemException {
        List<IShareable> affected = getAffectedShareables();
        SubMonitor progress = SubMonitor.convert(monitor, affected.size());
        Set<IShareable> shares = NewCollection.hashSet();
        for (IShareable shareable : affected) {
            IShare share = shareable.getShare(progress.newChild(1));
            if (share != null) {
                shares.add(share.getShareable());
            }
        }
        return SharingManager.getInstance().makeSchedulingRuleForIDE(shares);
    }

    /**
     * Makes a first pass through convert, which writes what it can and sorts failures into lists
     * for content types, properties, delimiters and the executable flag. Each non-empty list then
     * goes to the dilemma handler in that order. Progress is one tick per request for the first
     * pass, plus room for the dilemma calls and the retries.
     */
    private void updateProperties(IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 2 * changeProperties.size() + 12);
        List<ChangePropertiesRequest> inconsistentDelimiters = NewCollection.arrayList();
        List<ChangePropertiesRequest> invalidProperties = NewCollection.arrayList();
        List<ChangePropertiesRequest> invalidContentTypes = NewCollection.arrayList();
        List<ChangePropertiesRequest> executableFailures = NewCollection.arrayList();
        
        for (ChangePropertiesRequest request : changeProperties.values()) {
            // Checked before each request, so a cancel stops between requests; requests already
            // converted stay written.
            checkCancelled(progress);
            convert(request, inconsistentDelimiters, invalidProperties, invalidContentTypes, executableFailures, progress.newChild(1));
        }

        if (!invalidContentTypes.isEmpty()) {
            // The first pass kept the old content type for these requests and did not write the
            // invalid one.
            int result = dilemmaHandler.invalidContentTypes(invalidContentTypes, progress.newChild(1));
            if (result == 0) {
                progress.setWorkRemaining(invalidContentTypes.size());
                for (ChangePropertiesRequest request : invalidContentTypes) {
                    if (request.isChangeContentTypeRequest()) {
                        // The retry passes null lists, which skips the MIME check, so the
                        // requested content type is written as it is. A pending line delimiter
                        // change on the same request is also run again. The handler can replace
                        // the type through setContentType before this point.
                        changeContentProperties(request, null, null, null, null, progress.newChild(1));
                    }
                }
            } else if (result == 1) {
                // Cancels the whole operation; changes already written during the first pass are
                // not undone here.
                throw new OperationCanceledException();
            } else {
                // Every category of failure found so far is collected, so one report lists them
                // all, not just the content types.
                collectStatus(createInvalidContentTypeErrorStatus(invalidContentTypes));
                if (!invalidProperties.isEmpty()) {
                    collectStatus(createInvalidPropertiesErrorStatus(invalidProperties));
                }
                if(!inconsistentDelimiters.isEmpty()){
                    collectStatus(createInconsistentErrorStatus(inconsistentDelimiters));
                }
                if (!executableFailures.isEmpty()) {
                    collectStatus(createExecutableFailureErrorStatus(executableFailures));
                }
                // Passes everything collected on this operation, including errors recorded inside
                // convert, to reportErrorsAsException.
                reportErrorsAsException(getErrors());
            }
        } 

        if (!invalidProperties.isEmpty()) {
            int result = dilemmaHandler.invalidProperties(invalidProperties, progress.newChild(1));
            if (result == 0) {
                for (ChangePropertiesRequest request : invalidProperties) {
                    // Revalidates the pending map and removes every failing name, keeping the
                    // valid updates. For example, {a=x, contentType=y} becomes {a=x} before the
                    // retry.
                    Map<String, IStatus> invalid = request.getInvalidProperties();
                    for (String propertyName : invalid.keySet()) {
                        request.propertyUpdates.remove(propertyName);
                    }
                    // With the invalid names gone and null lists passed, changeUserProperties
                    // finds nothing invalid and writes the remaining properties.
                    changeUserProperties(request, null, null, null, null, progress.newChild(1));
                }
            } else if (result == 1) {
                throw new OperationCanceledException();
            } else {
                collectStatus(createInvalidPropertiesErrorStatus(invalidProperties));
                if(!inconsistentDelimiters.isEmpty()){
                    collectStatus(createInconsistentErrorStatus(inconsistentDelimiters));
                }
                if (!executableFailures.isEmpty()) {
                    collectStatus(createExecutableFailureErrorStatus(executableFailures));
                }
                reportErrorsAsException(getErrors());
            }
        }
        
        if (!inconsistentDelimiters.isEmpty()) {
            // The list is passed read-only, but the handler can still call
            // setForceLineDelimiterConversion on the requests in it.
            int result = dilemmaHandler.inconsistentLineDelimiters(Collections.unmodifiableList(inconsistentDelimiters), progress
                    .newChild(1));
            if (result == 0) {
                progress.setWorkRemaining(inconsistentDelimiters.size());
                for (ChangePropertiesRequest request : inconsistentDelimiters) {
                    // Only requests the handler marked as forced are converted again, this time
                    // with the non-verifying converter. Requests that were not marked are left
                    // without a delimiter change.
                    if (request.isChangeLineDelimiterRequest() && request.isForceLineDelimiterChange()) {
                        changeContentProperties(request, null, null, null, null, progress.newChild(1));
                    }
                }
            } else if (result == 1) {
                throw new OperationCanceledException();
            } else {
                // Unlike the earlier branches, only the executable failures and the delimiter
                // problems are collected here.
                if (!executableFailures.isEmpty()) {
                    collectStatus(createExecutableFailureErrorStatus(executableFailures));
                }
                collectStatus(createInconsistentErrorStatus(inconsistentDelimiters));
                reportErrorsAsException(getErrors());
            }
        }
        if (!executableFailures.isEmpty()) {
            // The handler is only informed; its return value does not change what happens next.
            dilemmaHandler.executableFailures(Collections.unmodifiableList(executableFailures), progress.newChild(1));
        }
    }

    /**
     * Builds one error child per request, naming its local path, under a single MultiStatus with a
     * summary message.
     */
    private IStatus createInvalidContentTypeErrorStatus(List<ChangePropertiesRequest> invalidContentTypes) {
        IStatus[] reportedInvalidContentTypes = new IStatus[invalidContentTypes.size()];
        int i =0;
        for (IChangePropertiesRequest request : invalidContentTypes) {
            reportedInvalidContentTypes[i] = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ChangeFilePropertiesOperation_13, 
                    request.getShareableToChange().getLocalPath()));
            i++;
        }
                
        IStatus status = new MultiStatus("com.ibm.team.filesystem.client", 0, reportedInvalidContentTypes, Messages.ChangeFilePropertiesOperation_14, null);
        return status;
    }

    /**
     * Builds one child per request whose user properties failed validation; the child names the
     * path, not the individual properties.
     */
    private IStatus createInvalidPropertiesErrorStatus(List<ChangePropertiesRequest> invalidProperties) {
        IStatus[] reportedBadProperties = new IStatus[invalidProperties.size()];
        int i =0;
        for (IChangePropertiesRequest request : invalidProperties) {
            reportedBadProperties[i] = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ChangePropertiesOperation_0, 
                    request.getShareableToChange().getLocalPath()));
            i++;
        }
                
        return new MultiStatus("com.ibm.team.filesystem.client", 0, reportedBadProperties, Messages.ChangePropertiesOperation_1, null);
    }

    /**
     * Builds one child per file whose contents could not be converted to the requested delimiter
     * because of mixed delimiters.
     */
    private IStatus createInconsistentErrorStatus(List<ChangePropertiesRequest> inconsistentDelimiters) {
        IStatus[] reportedInconsistencies = new IStatus[inconsistentDelimiters.size()];
        int i =0;
        for (IChangePropertiesRequest request : inconsistentDelimiters) {
            reportedInconsistencies[i] = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ChangeFilePropertiesOperation_2, 
                    request.getShareableToChange().getLocalPath()));
            i++;
        }
        
        IStatus status = new MultiStatus("com.ibm.team.filesystem.client", 0, reportedInconsistencies, Messages.ChangeFilePropertiesOperation_3, null);
        return status;
    }

    /**
     * Builds one child per shareable whose file storage refused the executable change.
     */
    private IStatus createExecutableFailureErrorStatus(List<ChangePropertiesRequest> executableFailures) {
        IStatus[] reportedExecutableFailures = new IStatus[executableFailures.size()];
        int i =0;
        for (IChangePropertiesRequest request : executableFailures) {
            reportedExecutableFailures[i] = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ChangeFilePropertiesOperation_15, 
                    request.getShareableToChange().getLocalPath()));
            i++;
        }
        
        IStatus status = new MultiStatus("com.ibm.team.filesystem.client", 0, reportedExecutableFailures, Messages.ChangeFilePropertiesOperation_16, null);
        return status;
    }
    
    /**
     * Applies one request in the first pass. A missing resource type, share or copy file area item
     * info records an error and skips the request entirely. After that, user properties, external
     * links, content type and delimiter, link type and the executable flag are applied in that
     * order. Each step decides for itself whether the request asks for it.
     */
    private void convert(ChangePropertiesRequest request, List<ChangePropertiesRequest> inconsistentDelimiters,
            List<ChangePropertiesRequest> invalidProperties, List<ChangePropertiesRequest> invalidContentTypes, List<ChangePropertiesRequest> executableFailures,
            IProgressMonitor monitor) throws TeamRepositoryException {
        
        SubMonitor progress = SubMonitor.convert(monitor, 22);
        try {
            ResourceType type = request.getShareableToChange().getResourceType(progress.newChild(1));
            // A null resource type is reported with the full path, and nothing for this request is
            // attempted.
            if (type == null) {
                collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                        NLS.bind(Messages.ChangeFilePropertiesOperation_11, request.getShareableToChange().getFullPath().toString()),
                                null));
                return; 
            }
            
            IShare share = request.getShareableToChange().getShare(progress.newChild(1));

            if (share == null) {
                collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                        NLS.bind(Messages.ChangeFilePropertiesOperation_9, request.getShareableToChange().getFullPath().toString()),
                                null));
                return;
            }
            
            ICopyFileArea copyFileArea = ICopyFileAreaManager.instance.getExistingCopyFileArea(request.shareable.getSandbox().getRoot());
            // The item info read here is the starting point for every metadata change below. Each
            // change builds a new FileItemInfo from it rather than editing it.
            FileItemInfo oldInfo = copyFileArea.getItemInfo(request.shareable.getLocalPath());
            if (oldInfo == null) {
                String msg = NLS.bind(Messages.ChangeFilePropertiesOperation_1, request.getShareableToChange().getLocalPath().toString());
                collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, msg, new FileSystemException(msg)));
                return;
            }

            progress.setTaskName(NLS.bind(Messages.ChangeFilePropertiesOperation_0, request.shareable.getLocalPath().toString()));
            if (request.isChangePropertiesRequest()) {
                // Passing the invalidProperties list means an invalid map is queued for the
                // dilemma handler instead of being reported directly.
                changeUserProperties(request, invalidProperties, copyFileArea, share, oldInfo, progress.newChild(10));
            }
            
            if (request.isChangeExternalLinksRequest()) {
                changeExternalLinks(request, copyFileArea, oldInfo, progress.newChild(10));
            }
            
            if (request.isChangeContentTypeRequest() || request.isChangeLineDelimiterRequest()) {
                // Content type and delimiter changes are only allowed on files. Returning here
                // also skips the link type and executable changes for this request, although
                // properties and links were already written.
                if (type != ResourceType.FILE) {
                    collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                            NLS.bind(Messages.ChangeFilePropertiesOperation_12, request.getShareableToChange().getFullPath().toString(),
                                            type.name()), null));
                    return;
                }
                changeContentProperties(request, inconsistentDelimiters, invalidContentTypes, copyFileArea, oldInfo, progress.newChild(10));
            }
            
            if (request.isChangeLinkTypeRequest()) {
                changeLinkProperties(request, copyFileArea, oldInfo, share, progress.newChild(10));
            }

            // A false result from the file storage counts as a failure and is queued for the
            // dilemma handler. Exceptions go to the catch below instead.
            if (request.isExecutableRequest() && !changeExecutableProperty(request, progress.newChild(10)) && executableFailures != null) {
                executableFailures.add(request);
            }
        } catch (FileSystemException e) {
            IStatus status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                    NLS.bind(Messages.ChangeFilePropertiesOperation_8, request.shareable.getLocalPath().toString()), e);
            collectStatus(status);
        }
    }
    
    /**
     * Returns the result of the file storage's setExecutable, so the caller can tell a refused
     * change from an applied one.
     */
    private boolean changeExecutableProperty(ChangePropertiesRequest request, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 1);
        IFileStorage storage = request.shareable.getFileStorage();
        return storage.setExecutable(request.executable, progress.newChild(1));
    }

    /**
     * Rewrites the link on disk to its current target with the requested directory flag. It then
     * records the same flag in the copy file area metadata, preserving properties. When it is
     * called without a copy file area, it looks up the area, item info and share itself, and stops
     * with an error if one is missing.
     */
    private void changeLinkProperties(ChangePropertiesRequest request, ICopyFileArea copyFileArea, FileItemInfo oldInfo, IShare share, IProgressMonitor monitor)
            throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 53);
        IFileStorage storage = request.shareable.getFileStorage();
        LinkInfo targetInfo = storage.getLinkInfo(progress.newChild(1));
        // The target is read from the existing link, so only the directory flag changes.
        storage.setTarget(new Shed(null), targetInfo.getTarget(), request.isDirectoryLink, progress.newChild(1));

        if (copyFileArea == null) {
            copyFileArea = ICopyFileAreaManager.instance.getExistingCopyFileArea(request.shareable.getSandbox().getRoot());
            oldInfo = copyFileArea.getItemInfo(request.shareable.getLocalPath());
            if (oldInfo == null) {
                String msg = NLS.bind(Messages.ChangeFilePropertiesOperation_1, request.getShareableToChange().getLocalPath().toString());
                collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, msg, new FileSystemException(msg)));
                return;
            }

            share = request.getShareableToChange().getShare(progress.newChild(1));
            if (share == null) {
                collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                        NLS.bind(Messages.ChangeFilePropertiesOperation_9, request.getShareableToChange().getFullPath().toString()),
                                null));
                return;
            }
        }
        // The proxy starts from the current item info, so every other field carries over
        // unchanged.
        FileItemInfoProxy newInfo = new FileItemInfoProxy(oldInfo);
        newInfo.setDirectoryLink(request.isDirectoryLink);
        copyFileArea.setItemMetaData(request.shareable.getLocalPath(), newInfo.getFileItemInfo(), ICopyFileArea.PropertyUpdate.PRESERVE, null, progress.newChild(50));
    }

    /**
     * Writes new delimiter and content type metadata and, when a real delimiter is requested,
     * rewrites the file contents to match. With non-null lists it is the first pass: invalid types
     * and delimiter errors are queued. With null lists it is a retry: the type is not checked and
     * delimiter errors are recorded as status.
     */
    private void changeContentProperties(ChangePropertiesRequest request, List<ChangePropertiesRequest> inconsistentDelimiters,
            List<ChangePropertiesRequest> invalidContentTypes, ICopyFileArea copyFileArea, FileItemInfo oldInfo, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        if (copyFileArea == null) {
            copyFileArea = ICopyFileAreaManager.instance.getExistingCopyFileArea(request.shareable.getSandbox().getRoot());
            oldInfo = copyFileArea.getItemInfo(request.shareable.getLocalPath());
            if (oldInfo == null) {
                String msg = NLS.bind(Messages.ChangeFilePropertiesOperation_1, request.getShareableToChange().getLocalPath().toString());
                collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, msg, new FileSystemException(msg)));
                return;
            }
        }
        
        FileLineDelimiter lineDelimiter;
        // A field that is not being changed falls back to the value currently recorded, so
        // changing only the content type keeps the old delimiter.
        if (request.isChangeLineDelimiterRequest()) {
            lineDelimiter = request.lineDelimiter;
        } else {
            lineDelimiter = oldInfo.getLineDelimiter();
        }
    
        String contentType;
        if (request.isChangeContentTypeRequest()) {
            contentType = request.contentType;
            // On the first pass an invalid type is not written; the old one is kept and the
            // request is queued. A delimiter change in the same request still goes ahead.
            if (invalidContentTypes != null && !validMimeType(contentType)) {
                contentType = oldInfo.getContentType();
                invalidContentTypes.add(request);
            }
        } else {
            contentType = oldInfo.getContentType();
        }
                
        FileItemInfoProxy newInfo = new FileItemInfoProxy(oldInfo);
        // Only the delimiter and the content type differ from the old info. The content-changed
        // flag, check stamp and executable flag are copied over.
        newInfo.changeProperties(oldInfo.isContentChanged(), oldInfo.getLastContentChangeCheckStamp(), lineDelimiter, contentType, oldInfo.isExecutable());

        // Written before any conversion. If the conversion fails, the finally block below writes
        // the old info back.
        copyFileArea.setItemMetaData(request.shareable.getLocalPath(), newInfo.getFileItemInfo(), ICopyFileArea.PropertyUpdate.PRESERVE, null, progress
                .newChild(10));

        try {
            // A content type change alone, or a change to LINE_DELIMITER_NONE, updates only the
            // metadata and leaves the file contents untouched.
            if (request.isChangeLineDelimiterRequest() && lineDelimiter != FileLineDelimiter.LINE_DELIMITER_NONE) {
                InputStream convertingStream = null;
                InputStream inputStream = null;
                IFileStorage file = request.shareable.getFileStorage();
                boolean contentSet = false;
                try {
                    // The encoding is used both for reading the file through FileOptions and for
                    // the converting reader.
                    String encoding = SharingManager.getInstance().getContentExaminer(request.shareable).getEncoding(request.shareable,
                            progress.newChild(20));
                    IFileOptions options = new FileOptions(false, lineDelimiter, encoding, request.shareable.getMetadataProperties(
                            progress.newChild(1)).getCurrentProperties());
                    // A forced request uses the non-verifying converter, which is chosen for files
                    // the handler agreed to convert despite mixed delimiters. Otherwise a
                    // verifying stream for the target delimiter is used. A
                    // ContentLineDelimiterError raised during conversion is caught below.
                    if (request.isForceLineDelimiterChange()) {
                        convertingStream = new ReaderToInputStream(LineDelimiterUtil.getNonVerifyingLineDelimiterConverter(file
                                .getContents(options), encoding, lineDelimiter));
                    } else {
                        switch (lineDelimiter) {
                            case LINE_DELIMITER_LF:
                                convertingStream = new ReaderToInputStream(new VerifyConvertToLFInputStream(file.getContents(options),
                                        encoding));
                                break;
                            case LINE_DELIMITER_CR:
                                convertingStream = new ReaderToInputStream(new VerifyConvertToCRInputStream(file.getContents(options),
                                        encoding));
                                break;
                            case LINE_DELIMITER_CRLF:
                                convertingStream = new ReaderToInputStream(new VerifyConvertToCRLFInputStream(file.getContents(options),
                                        encoding));
                                break;
                            // The platform delimiter is resolved to a concrete LF, CR or CRLF
                            // stream. Any other value, here or in the outer switch, throws
                            // IllegalStateException.
                            case LINE_DELIMITER_PLATFORM:
                                switch (FileLineDelimiter.getPlatformDelimiter()) {
                                    case LINE_DELIMITER_LF:
                                        convertingStream = new ReaderToInputStream(new VerifyConvertToLFInputStream(file
                                                .getContents(options), encoding));
                                        break;
                                    case LINE_DELIMITER_CR:
                                        convertingStream = new ReaderToInputStream(new VerifyConvertToCRInputStream(file
                                                .getContents(options), encoding));
                                        break;
                                    case LINE_DELIMITER_CRLF:
                                        convertingStream = new ReaderToInputStream(new VerifyConvertToCRLFInputStream(file
                                                .getContents(options), encoding));
                                        break;
                                    default:
                                        throw new IllegalStateException();
                                }
                                break;
                            default:
                                throw new IllegalStateException();
                        }
                    }
                    // The converting stream is read into a temporary buffer first. setContents
                    // then reads from that buffer rather than from the file being rewritten.
                    DisposableInputStreamProvider provider = TemporaryOutputStream.createLocalBuffer(convertingStream, progress
                            .newChild(10));
                    try {
                        inputStream = provider.getInputStream(progress.newChild(10));
                        try {
                            file.setContents(options, inputStream, shed, progress.newChild(40));
                            // Only set after setContents returns normally, so any exception before
                            // this point leaves it false.
                            contentSet = true; // if we made it here then no exception was raised
                        } finally {
                            inputStream.close();
                        }
                    } finally {
                        // The buffer is disposed whether or not writing succeeded.
                        provider.dispose();
                    }
                } // end of inner try
                finally {
                    // Close failures are ignored so they cannot hide the original exception or
                    // block the metadata rollback below.
                    try {
                        if (convertingStream != null) {
                            convertingStream.close();
                        }
                    } catch (IOException e) {
                    } // ignore failures to close
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                    } // ignore failures to close
                    // If the contents were not written, the old item info is restored. This also
                    // undoes a content type change made in the same call, keeping the metadata
                    // consistent with the unchanged file.
                    if (!contentSet) {
                        copyFileArea.setItemMetaData(request.shareable.getLocalPath(), oldInfo, ICopyFileArea.PropertyUpdate.PRESERVE, null, progress
                                .newChild(10));
                    }
                }
            }
        } catch (ContentLineDelimiterError e) {
            if (inconsistentDelimiters != null) {
                inconsistentDelimiters.add(request);
            } else {
                IStatus status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                        NLS.bind(Messages.ChangeFilePropertiesOperation_7, request.shareable.getLocalPath().toString()), e);
                collectStatus(status);
            }
        } catch (TeamRepositoryException e) {
            IStatus status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                    NLS.bind(Messages.ChangeFilePropertiesOperation_8, request.shareable.getLocalPath().toString()), e);
            collectStatus(status);
        } catch (UnsupportedCharsetException e) {
            IStatus status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                    NLS.bind(Messages.ChangeFilePropertiesOperation_4, request.shareable.getLocalPath().toString()), e);
            collectStatus(status);
        } catch (IOException e) {
            IStatus status;
            // The first unsupported encoding in an operation also adds an INFO status listing
            // every charset this runtime offers, separated by spaces. The flag keeps later files
            // from repeating that list.
            if (e instanceof UnsupportedEncodingException) { // couldn't convert because of an unsupported encoding
                if (!reportedSupportedCharSets) {
                    StringBuffer charSetsAvailable = new StringBuffer();
                    for (String charsetName : Charset.availableCharsets().keySet()) {
                        charSetsAvailable.append(charsetName).append(' ');
                    }
                    IStatus infoStatus = FileSystemStatusUtil.getStatusFor(IStatus.INFO,
                            NLS.bind(Messages.ChangeFilePropertiesOperation_10, charSetsAvailable.toString()));
                    collectStatus(infoStatus);
                    reportedSupportedCharSets = true;
                }
                status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                        NLS.bind(Messages.ChangeFilePropertiesOperation_5, request.shareable.getLocalPath().toString()), e);
            } else if (e instanceof CharacterCodingException || e instanceof UnmappableCharacterException) {
                status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                        NLS.bind(Messages.ChangeFilePropertiesOperation_6, request.shareable.getLocalPath().toString()), e);
            } else {
                status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                        NLS.bind(Messages.ChangeFilePropertiesOperation_7, request.shareable.getLocalPath().toString()), e);
            }
            collectStatus(status);
        }
    }

    /**
     * Writes pending user properties unless any of them fail validation. With a non-null list the
     * whole request is queued and nothing is written; with a null list an error is recorded
     * instead. When no copy file area is passed, the area, item info and share are looked up here,
     * and a missing one records an error.
     */
    private void changeUserProperties(ChangePropertiesRequest request, List<ChangePropertiesRequest> invalidProperties,
            ICopyFileArea copyFileArea, IShare share, FileItemInfo oldInfo, IProgressMonitor progress) throws FileSystemException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        if (copyFileArea == null) {
            copyFileArea = ICopyFileAreaManager.instance.getExistingCopyFileArea(request.shareable.getSandbox().getRoot());
            oldInfo = copyFileArea.getItemInfo(request.shareable.getLocalPath());
            if (oldInfo == null) {
                String msg = NLS.bind(Messages.ChangeFilePropertiesOperation_1, request.getShareableToChange().getLocalPath().toString());
                collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, msg, new FileSystemException(msg)));
                return;
            }
            share = request.getShareableToChange().getShare(monitor.newChild(1));
            if (share == null) {
                collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                        NLS.bind(Messages.ChangeFilePropertiesOperation_9, request.getShareableToChange().getFullPath().toString()),
                                null));
                return;
            }
        }
            // Validation runs again here. On a retry the invalid names have already been removed,
            // so this check then passes.
            if (!request.getInvalidProperties().isEmpty()) {
                if (invalidProperties != null) {
                    invalidProperties.add(request);
                } else {
                    collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                            NLS.bind(Messages.ChangePropertiesOperation_0, request.getShareableToChange().getLocalPath())));
                }
            } else {
                // The original properties come from the inverse item info for the item's
                // versionable handle, in the share's component and connection.
                InverseFileItemInfo inverseInfo= copyFileArea.getItemInfo(oldInfo.getVersionableHandle(),
                        share.getSharingDescriptor().getComponent(), share.getSharingDescriptor().getConnectionHandle(), true);
                // The new property set is the original properties combined with the pending
                // updates, written for the item's versionable handle.
                copyFileArea.setProperties(share.getSharingDescriptor().getConnectionHandle(), share.getSharingDescriptor().getComponent(),
                        oldInfo.getVersionableHandle(), new MetadataProperties(inverseInfo.getOriginalProperties(),
                                request.propertyUpdates), monitor.newChild(99));
                // Clearing the map makes isChangePropertiesRequest false, so running the request
                // again does not write the same properties twice.
                request.propertyUpdates = null;
            }
    }
        
    /**
     * A complete link set replaces all existing links. Otherwise pending removals are applied
     * first and then pending additions, so a link that is both removed and added ends up present.
     * The result is written with properties preserved.
     */
    private void changeExternalLinks(ChangePropertiesRequest request, ICopyFileArea copyFileArea, FileItemInfo oldInfo, IProgressMonitor progress) throws TeamRepositoryException {
        
        SubMonitor monitor = SubMonitor.convert(progress, 3);
        if (copyFileArea == null) {
            copyFileArea = ICopyFileAreaManager.instance.getExistingCopyFileArea(request.shareable.getSandbox().getRoot());
            oldInfo = copyFileArea.getItemInfo(request.shareable.getLocalPath());
            if (oldInfo == null) {
                String msg = NLS.bind(Messages.ChangeFilePropertiesOperation_1, request.getShareableToChange().getLocalPath().toString());
                collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, msg, new FileSystemException(msg)));
                return;
            }
        }
        FileItemInfoProxy newInfo = new FileItemInfoProxy(oldInfo);
        if (request.completeLinks != null) {
            newInfo.setNewExternalLinks(request.completeLinks);
        } else {
            if (request.removedLinks != null) {
                newInfo.removeExternalLinks(request.removedLinks);
            }
            if (request.addedLinks != null) {
                // The share and repository are only looked up when there are additions, because
                // adding links needs the repository.
                IShare share = request.getShareableToChange().getShare(monitor.newChild(1));
                ITeamRepository repo = getRepo(share);
                newInfo.addExternalLinks(request.addedLinks, repo, monitor.newChild(1));
            }
        }
            copyFileArea.setItemMetaData(request.shareable.getLocalPath(), newInfo.getFileItemInfo(), ICopyFileArea.PropertyUpdate.PRESERVE, null, monitor.newChild(1));
        }

    /**
     * Rejects a null target. It either creates a link type request, with the primitive boolean
     * selecting that constructor, or marks the existing request as a link type change.
     */
    public void setIsDirectoryLink(IShareable target, boolean isDirectory) {
        if (target == null) {
            throw new IllegalArgumentException();
        }
        IRelativeLocation path = target.getLocalPath();
        ChangePropertiesRequest existingRequest = changeProperties.get(path);
        if (existingRequest == null) {
            changeProperties.put(path, new ChangePropertiesRequest((Shareable)target, isDirectory));
        } else {
            existingRequest.changeLinkType = true;
            existingRequest.isDirectoryLink = isDirectory;
        }
    }
    
    // provides a fairly quick check of a mime type's validity
    public static boolean validMimeType(String mime) {
        //   primarytype '/' subtype *(';' parameter)
        //   parameter = attribute '=' value
        //   attribute = token
        //   token = 1 or more of ( any CHAR except CTLs or separators )
        //   separators = "(" | ")" | "<" | ">" | "@"
        //                 | "," | ";" | ":" | "\\" | "\""
        //                 | "/" | "[" | "]" | "?" | "="
        //                 | "{" | "}" | SP | HT
        //   value = token or quoted-string
        //   quoted-string = '"' *qdtext '"'
        //   qdtext = any TEXT except '"' 
        int index;
        // The primary type and subtype must both be non-empty. For example, "/x", "text/" and
        // "text" fail at this check.
        int length = mime.length();
        int indexOfSlash = mime.indexOf('/');
        if (indexOfSlash == -1 || indexOfSlash == 0 || indexOfSlash == (length - 1)) {
            return false;
        }
        int semicolonIndex = mime.indexOf(';');
        int end = length;
        if (semicolonIndex != -1) {
            // A semicolon before the slash means the type has no subtype before its parameters, so
            // the value fails.
            if (semicolonIndex < indexOfSlash) {
                return false;
            }
            end = semicolonIndex;
        }
        // Scans the primary type and subtype up to the first semicolon, stopping early at
        // whitespace. The slash position is skipped, so a second slash, as in "a/b/c", fails the
        // token test.
        for (index = 0; index < end; ++index) {
            char c = mime.charAt(index);
            if (index != indexOfSlash) {
                if (Character.isWhitespace(c)) {
                    break;
                }
                if (!isMimeTypeTokenPart(c)) { // invalid subtype part
                    return false;
                }
            }
        }
        // For "text/plain; charset=UTF-8" the scan stops at index 10, which is the semicolon. The
        // attribute token runs from 12 to the '=' at 19, and the value token runs from 20 to the
        // end at 25, so the method returns true.
        if (semicolonIndex != -1) { // we have some parameters
            char currentChar;
            index = skipAllWhiteSpaceCharacters(mime, index);
            // Whitespace is allowed only between the subtype and the semicolon. For example,
            // "text/plain ;a=b" passes, but any other character there fails.
            if (index != semicolonIndex) {
                return false; // invalid primary or subtype type content
            }
            currentChar = mime.charAt(index); // first character is the semicolon
            while (currentChar == ';' && index < length) { // we have a parm
                index = skipAllWhiteSpaceCharacters(mime, ++index);
                if (index >= length) {
                    return false; // invalid last parameter
                }
                for (; index < length; ++index) { // process a token
                    currentChar = mime.charAt(index);
                    if (!isMimeTypeTokenPart(currentChar)) {
                        break;
                    }
                }
                index = skipAllWhiteSpaceCharacters(mime, index);
                if (index >= length) {
                    return false; // invalid last parameter
                }
                currentChar = mime.charAt(index);
                if (currentChar != '=') {
                    return false; // must have equal now
                }
                index = skipAllWhiteSpaceCharacters(mime, ++index);
                if (index >= length) {
                    return false; // invalid last parameter
                }
                currentChar = mime.charAt(index);
                // A quoted value accepts any character up to the next double quote, and has no
                // escapes. A value with no closing quote fails.
                if (currentChar == '"') {
                    ++index;
                    while (index < length) {
                        currentChar = mime.charAt(index);
                        if (currentChar == '"') {
                            break; // we have found the end
                        }
                        ++index;
                    }
                    if (index == length) { // hit end without finding an end to a quoted-string 
                        return false;
                    }
                    ++index;
                } else { // process a token 
                    for (; index < length; ++index) {
                        currentChar = mime.charAt(index);
                        if (!isMimeTypeTokenPart(currentChar)) {
                            break;
                        }
                    }
                }
                index = skipAllWhiteSpaceCharacters(mime, index);
                if (index >= length) {
                    return true; // success
                }
                currentChar = mime.charAt(index);
            }
        } else if (index != length) {
            return false; // invalid subtype content
        }
        return true;
    }

    /**
     * Accepts printable ASCII from '!' to '~' minus the excluded characters. In the low range,
     * parentheses, comma, double quote and slash are excluded. The characters ':' through '@' fail
     * because neither range covers them, and '[', ']' and backslash are excluded from the upper
     * range. Space, control characters and anything from 127 up also fail.
     */
    private static boolean isMimeTypeTokenPart(char c) {
        if (c > ' ' && c < ':') { // ':' is first character in range failure for later checks
            switch (c) {
                case '(':
                case ')':
                case ',':
                case '"':
                case '/':
                    return false; // failed mime type token test    
            }
        } else if (c > '@' && c < 127) { // 127 and above are not token characters
            switch (c) {
                case '[':
                case ']':
                case '\\':
                    return false; // failed mime type token test
            }
        } else {
            return false; // failed mime type token test
        }
        return true;
    }

    /**
     * Returns the first index at or after the start that is not whitespace, or the string length
     * if only whitespace remains.
     */
    private static int skipAllWhiteSpaceCharacters(String mime, int index) {
        for (; index < mime.length(); ++index) {
            if (!Character.isWhitespace(mime.charAt(index))) {
                break;
            }
        }
        return index;
    }

    /**
     * Must be called before execute; the value is read when the locked runnable starts.
     */
    public void setRefreshBeforeRun(boolean newValue) {
        this.refreshBeforeRun = newValue;
    }

    public boolean getRefreshBeforeRun() {
        return this.refreshBeforeRun;
    }
    
    /**
     * One shareable's pending changes. Each kind of change is marked by a non-null field or a
     * flag, so several kinds can be pending together and convert applies each one present. It is
     * an inner class so that getInvalidProperties can use the operation's validation.
     */
    private class ChangePropertiesRequest implements IChangePropertiesRequest {
        private final Shareable shareable;
        
        /** new line delimiter or null if not changing line delimiter */
        private FileLineDelimiter lineDelimiter;
        
        /** new content type or null if not changing content type */
        private String contentType;
        
        /** indicates that should set line delimiter/force line delimiter conversion despite detected inconsistency */
        private boolean forceLineDelimiterConversion;
        
        /** if true we are changing the directory link property */
        private boolean changeLinkType = false;
        /** if true we are changing the executable property */
        private boolean executableType = false;
        // changing content, changing content type, changing link type and changing executable can be combined
        
        /** non-null if changing user properties */
        private Map<String, String> propertyUpdates;

        /** if true then the shareable is a symbolic link targeting a directory, if false then a file */
        private boolean isDirectoryLink;

        /** if true then the shareable should be an executable file, if false it should not */
        private boolean executable;

        /** Complete replacement set of links, or null */
        private ExternalLinks completeLinks;
        
        /** Links to add, if set, then completeLinks is null */
        private ExternalLinks addedLinks;
        
        /** Links to remove, or null */
        private ExternalLinks removedLinks;
        
        /**
         * Each constructor records only its own kind of change, leaving the other fields null or
         * false.
         */
        public ChangePropertiesRequest(Shareable shareableFile, FileLineDelimiter lineDelimiter) {
            this.shareable= shareableFile;
            this.lineDelimiter = lineDelimiter;
            this.forceLineDelimiterConversion = false;
            this.propertyUpdates = null;
        }
        
        public ChangePropertiesRequest(Shareable shareableFile, String contentType) {
            this.shareable= shareableFile;
            this.contentType = contentType;
            this.forceLineDelimiterConversion = false;
            this.propertyUpdates = null;
        }
        
        /**
         * Takes a Boolean rather than a boolean so this constructor is not ambiguous with the
         * directory link one.
         */
        public ChangePropertiesRequest(Shareable shareableFile, Boolean executable) {
            this.shareable= shareableFile;
            this.contentType = null;
            this.forceLineDelimiterConversion = false;
            this.propertyUpdates = null;
            this.executable = executable.booleanValue();
            this.executableType = true;
        }
        
        /**
         * Used for directory link changes; the executable constructor takes a boxed Boolean.
         */
        public ChangePropertiesRequest(Shareable shareableLink, boolean isDirectory) {
            this.shareable = shareableLink;
            this.changeLinkType = true;
            this.isDirectoryLink = isDirectory;
        }
        
        public ChangePropertiesRequest(Shareable shareable, Map<String, String> properties) {
            this.shareable = shareable;
            // Copies the map, so later changes to the caller's map do not affect the request.
            this.propertyUpdates = NewCollection.hashMap(properties);
        }

        public ChangePropertiesRequest(Shareable shareable) {
            this.shareable = shareable;
        }

        public IShareable getShareableToChange() {
            return shareable;
        }
        
        /**
         * Returns the pending delimiter if there is one, otherwise the shareable's current
         * delimiter.
         */
        public FileLineDelimiter getLineDelimiter(IProgressMonitor progress) throws FileSystemException {
            if (isChangeLineDelimiterRequest()) {
                return lineDelimiter;
            }
            return shareable.getLineDelimiter(progress);
        }
        
        /**
         * Returns the pending content type if there is one, otherwise the shareable's current
         * content type.
         */
        public String getContentType(IProgressMonitor monitor) throws FileSystemException {
            if (isChangeContentTypeRequest()) {
                return contentType;
            }
            return shareable.getContentType(monitor);
        }

        public boolean isChangeLinkTypeRequest() {
            return changeLinkType;
        }
        
        public boolean isChangeLineDelimiterRequest() {
            if (lineDelimiter != null) {
                return true;
            }
            return false;
        }
        
        public boolean isChangeContentTypeRequest() {
            if (contentType != null) {
                return true;
            }
            return false;
        }
        
        public boolean isChangePropertiesRequest() {
            if (propertyUpdates != null) {
                return true;
            }
            return false;
        }
        
        /**
         * True while any of the three link fields is non-null, even if the set it holds has become
         * empty.
         */
        public boolean isChangeExternalLinksRequest() {
            if (addedLinks == null && removedLinks == null && completeLinks == null) {
                return false;
            }
            return true;
        }
        
        public boolean isExecutableRequest() {
            return executableType;
        }

        /**
         * Forcing only makes sense for a pending delimiter change, so it throws otherwise.
         * updateProperties checks this flag after the delimiter dilemma.
         */
        public void setForceLineDelimiterConversion(boolean forceConversion) {
            if (!isChangeLineDelimiterRequest()) {
                throw new IllegalStateException();
            }
            this.forceLineDelimiterConversion = forceConversion;
        }
        
        public boolean isForceLineDelimiterChange() {
            return forceLineDelimiterConversion;
        }

        /**
         * Validates the pending map each time it is called. A null or empty map yields an empty
         * result.
         */
        public Map<String, IStatus> getInvalidProperties() {
            if (this.propertyUpdates != null && !this.propertyUpdates.isEmpty()) {
                return validateProperties(this.propertyUpdates);
            }
            return Collections.<String, IStatus>emptyMap();
        }
        
        /**
         * Stores a copy and discards any earlier pending updates.
         */
        public void setPropertyUpdates(Map<String, String> properties) {
            this.propertyUpdates = NewCollection.hashMap(properties);
        }

        /**
         * With a complete set, the link is added to it. Otherwise a matching pending removal is
         * cancelled rather than recorded as an addition. For example, removing then adding the
         * same type and URI leaves neither pending. In any other case the link joins the
         * additions.
         */
        public void addExternalLink(LinkTypeIdentifier linkType, URI destObject) {
            if (completeLinks != null) {
                completeLinks = LinkUtils.addLink(completeLinks, linkType, destObject);
            } else if (LinkUtils.containsIdenticalLink(removedLinks, linkType, destObject)) {
                    removedLinks = LinkUtils.removeLink(removedLinks, linkType, destObject);
            } else {
                if (addedLinks == null) {
                    addedLinks = ExternalLinks.create();
                }
                addedLinks = LinkUtils.addLink(addedLinks, linkType, destObject);
            }
        }

        /**
         * With a complete set, the link is removed from it only if present. Otherwise a matching
         * pending addition is cancelled. Failing that, the link is queued for removal from the
         * links already stored on the item.
         */
        public void removeExternalLink(LinkTypeIdentifier linkType, URI destObject) {
            if (completeLinks != null) {
                if (LinkUtils.containsIdenticalLink(completeLinks, linkType, destObject)) {
                    completeLinks = LinkUtils.removeLink(completeLinks, linkType, destObject);
                }
            } else {
                if (LinkUtils.containsIdenticalLink(addedLinks, linkType, destObject)) {
                    addedLinks = LinkUtils.removeLink(addedLinks, linkType, destObject);
                } else {
                    if (removedLinks == null) {
                        removedLinks = ExternalLinks.create();
                    }
                    removedLinks = LinkUtils.addLink(removedLinks, linkType, destObject);
                }
            }
        }

        /**
         * Switching to a complete set clears the additions and removals, because the complete set
         * alone decides the result.
         */
        public void setExternalLink(ExternalLinks links) {
            if (links == null) {
                this.completeLinks = ExternalLinks.create();
            } else {
                this.completeLinks = ExternalLinks.create(links);
            }
            this.addedLinks = null;
            this.removedLinks= null;
        }
        
        /**
         * Lets a handler replace a pending content type, such as one found invalid, before the
         * retry writes it. Throws if no content type change is pending.
         */
        public void setContentType(String contentType) {
            if (!isChangeContentTypeRequest()) {
                throw new IllegalStateException();
            }
            this.contentType = contentType;
        }
    }
}
