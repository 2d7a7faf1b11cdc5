/*
 * Queues property changes for files, one request per local path, and applies them all in one run.
 * The setters only record or merge requests. execute optionally checks that the affected shares
 * are in sync, then takes a scheduling rule, the file system lock and a copy file area lock before
 * calling updateProperties. updateProperties checks each request and calls convert, which writes
 * the new metadata and, for a delimiter change, rewrites the file contents through a converter.
 * Files found to have inconsistent delimiters are collected and passed to the dilemma handler,
 * which decides whether to cancel, report them, or let forced requests be converted again.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ISharingManager.RuleKind;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatus;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.utils.ConnectionDescriptor;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.operations.ChangePropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IChangeFilePropertiesOperation;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.util.LineDelimiterUtil;
import com.ibm.team.filesystem.common.util.VerifyConvertToCRInputStream;
import com.ibm.team.filesystem.common.util.VerifyConvertToCRLFInputStream;
import com.ibm.team.filesystem.common.util.VerifyConvertToLFInputStream;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.ContentLineDelimiterError;
import com.ibm.team.repository.common.utils.DisposableInputStreamProvider;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.team.repository.common.utils.TemporaryOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnmappableCharacterException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class ChangeFilePropertiesOperation extends FileSystemOperation implements IChangeFilePropertiesOperation {


    /**
     * Never null after construction; it is also cast to OutOfSyncDilemmaHandler in verifyShares
     * and supplies the backup handler for the shed.
     */
    private ChangePropertiesDilemmaHandler dilemmaHandler;
    /**
     * Maps each file's local IPath to its ChangePropertiesRequest, so both setters called for one
     * file share a single request.
     */
    HashMap changeProperties;
    private Shed shed;
    /**
     * Keeps the list of available charsets from being reported more than once per operation,
     * however many files fail with an unsupported encoding.
     */
    private boolean reportedSupportedCharSets;
            

    /**
     * Create an instance of this operation
     * 
     * @param dilemmaHandler handler for dealing with dilemmas during the change; if null
     * the default handler is used
     */
    public ChangeFilePropertiesOperation(ChangePropertiesDilemmaHandler dilemmaHandler) {
        // A null handler is replaced by the default handler, both for the superclass and for the
        // field below.
        super(dilemmaHandler == null ? ChangePropertiesDilemmaHandler.getDefault_3() : dilemmaHandler);
        this.dilemmaHandler = dilemmaHandler == null ? ChangePropertiesDilemmaHandler.getDefault_3() : dilemmaHandler;
        // The shed is passed to every content write in convert, so overwritten files are handled
        // through the backup dilemma handler.
        this.shed = new Shed(this.dilemmaHandler.getBackupDilemmaHandler());
        this.changeProperties = new HashMap();
        this.reportedSupportedCharSets = false;
    }

    @Override
    public void setLineDelimiter(IShareable shareableFile, FileLineDelimiter lineDelimiter) {
        if (shareableFile == null)
            throw new IllegalArgumentException();
        if (lineDelimiter == null)
            throw new IllegalArgumentException();
        IPath localPath = shareableFile.getLocalPath();
        // An existing request for the same path is reused, so a later content type call adds to a
        // delimiter request rather than replacing it; a second delimiter call just overwrites the
        // first value.
        ChangePropertiesRequest request = (ChangePropertiesRequest) this.changeProperties.get(localPath);
        if (request == null) {
            // The request stores the internal Shareable type, so an IShareable of another class
            // fails here with ClassCastException.
            request = new ChangePropertiesRequest(this, (Shareable) shareableFile, lineDelimiter);
            this.changeProperties.put(localPath, request);
        } else {
            request.lineDelimiter = lineDelimiter;
        }
    }

    @Override
    public void setContentType(IShareable shareableFile, String contentType) {
        if (shareableFile == null)
            throw new IllegalArgumentException();
        if (contentType == null)
            throw new IllegalArgumentException();
        IPath localPath = shareableFile.getLocalPath();
        ChangePropertiesRequest request = (ChangePropertiesRequest) this.changeProperties.get(localPath);
        if (request == null) {
            request = new ChangePropertiesRequest(this, (Shareable) shareableFile, contentType);
            this.changeProperties.put(localPath, request);
        } else {
            request.contentType = contentType;
        }
    }

    @Override
    protected void execute(IProgressMonitor monitor) throws FileSystemClientException, TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // With nothing queued the operation returns before any verification or locking.
        if (this.changeProperties.isEmpty())
            return;

        // In-sync verification runs before any lock is taken and uses 10 of the 100 units.
        verifyShares(progress.newChild(10));

        // get locks
        List list = new ArrayList();
        // The same list of shareables built here is used below for the copy file area lock
        // request.
        ISchedulingRule rule = getAffectedElements(list);
        runWithinFileSystemLock(new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor mon) throws InvocationTargetException, InterruptedException {
                // One unit for the lock, 8 per request for the updates and one for the release;
                // with 3 requests that is 2 + 24 = 26 units.
                SubMonitor progress = SubMonitor.convert(mon, 2 + 8 * changeProperties.size());

                ICopyFileAreaLockRequest area = ICopyFileAreaManager.instance.lockRequestFactory().getLockRequest(list);
                try {
                    Collection areas = Collections.singleton(area);

                    ICopyFileAreasLock cfasLock = ICopyFileAreaManager.instance.lock(areas, progress.newChild(1));

                    try {
                        updateProperties(progress.newChild(8 * changeProperties.size()));
                    } finally {
                        cfasLock.release(progress.newChild(1));
                    }
                } catch (FileSystemClientException e) {
                    // run may only throw InvocationTargetException or InterruptedException, so the
                    // client exception is wrapped.
                    throw new InvocationTargetException(e);
                }
            }
        }, "Change Properties", rule, monitor); //$NON-NLS-1$
    }

    /**
     * Fills the caller's list with every request's shareable and returns a MODIFY scheduling rule
     * covering all of them.
     */
    private ISchedulingRule getAffectedElements(List list) {
        // Collect the files to change into the list
        for (Iterator iterator = this.changeProperties.values().iterator(); iterator.hasNext();) {
            ChangePropertiesRequest request = (ChangePropertiesRequest) iterator.next();
            list.add(request.shareableFile);
        }
        return SharingManager.getInstance().makeSchedulingRuleForIDE(list, RuleKind.MODIFY);
    }

    private void verifyShares(IProgressMonitor monitor) throws FileSystemClientException, TeamRepositoryException {
        // verify all shares for all repos are in sync, unless this check is disabled
        if (!verifyInSyncEnabled() || this.dilemmaHandler.willIgnoreAllSharesOutOfSync()) {
            monitor.done();
            return;
        }
        // Three units per request: one for getShare, one for the connection and the rest left for
        // the final run.
        SubMonitor progress = SubMonitor.convert(monitor, this.changeProperties.size() * 3);

        HashMap repositoriesSeen = new HashMap();
        // The dilemma handler must also be an OutOfSyncDilemmaHandler, or this cast throws
        // ClassCastException.
        IVerifyInSyncOperation verifyInSyncOp = IOperationFactory.instance.getVerifyInSyncOperation((OutOfSyncDilemmaHandler) this.dilemmaHandler);
        for (Iterator iterator = this.changeProperties.values().iterator(); iterator.hasNext();) {
            ChangePropertiesRequest request = (ChangePropertiesRequest) iterator.next();
            IShare share = request.shareableFile.getShare(progress.newChild(1));
            // Files without a share are not verified here; updateProperties reports them as errors
            // later.
            if (share != null) {
                // add to verifyInSyncOp
                ISharingDescriptor sDesc = share.getSharingDescriptor();
                ConnectionDescriptor newConnDesc = new ConnectionDescriptor(sDesc.getRepositoryId(), sDesc.getRepositoryUri(), sDesc.getConnectionHandle());
                if (repositoriesSeen.get(newConnDesc) == null) {
                    repositoriesSeen.put(newConnDesc, newConnDesc);
                }

                verifyInSyncOp.addToVerify(newConnDesc.getConnection(progress.newChild(1)), share);
            }
        }
        // Whatever work is left is reduced to a single unit for running the verification.
        progress.setWorkRemaining(1);
        verifyInSyncOp.run(progress.newChild(1));
    }

    final void updateProperties(IProgressMonitor monitor) throws FileSystemClientException {
        SubMonitor progress = SubMonitor.convert(monitor, this.changeProperties.size() * 2 + 11);
        // Receives each request whose delimiter check raised ContentLineDelimiterError in convert.
        ArrayList locationWithWarnings = new ArrayList();
        for (Iterator iterator = this.changeProperties.values().iterator(); iterator.hasNext();) {
            // check for cancel
            checkCancelled(progress);

            ChangePropertiesRequest request = (ChangePropertiesRequest) iterator.next();

            // verify that the file is under configuration management
            ResourceType type = request.getShareableToChange().getResourceType(progress.newChild(1));
            // A null resource type means the file is not under configuration management; the error
            // is recorded and the next file is processed.
            if (type == null) {
                collectStatus(FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ChangeFilePropertiesOperation_11, request.getShareableToChange().getFullPath().toString()), null));
                continue;
            }

            // Folders and other non-file resources get an error status and are skipped.
            if (type != ResourceType.FILE) {
                collectStatus(FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ChangeFilePropertiesOperation_12, request.getShareableToChange().getFullPath().toString(), new Object[] {
                    type.name() }), null));
                continue;
            }

            IShare share = request.getShareableToChange().getShare(progress.newChild(1));
            if (share == null) {
                collectStatus(FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ChangeFilePropertiesOperation_9, request.getShareableToChange().getFullPath().toString()), null));
                // A missing share ends the loop, so later requests are not converted, but warnings
                // already collected are still handled below.
                break;
            }
            
            convert(request, locationWithWarnings, progress.newChild(1));
        }
        if (!locationWithWarnings.isEmpty()) {

            // The handler's answer decides the outcome: 1 cancels the whole operation, any other
            // non-zero value reports the files as warnings, and 0 goes on to the forced conversion
            // pass.
            int warnings = this.dilemmaHandler.inconsistentLineDelimiters(Collections.unmodifiableList(locationWithWarnings), progress.newChild(1));
            if (warnings == 1)
                throw new OperationCanceledException();
            if (warnings != 0) {
                // create MultiStatus of IStatus
                IStatus[] multi_status = new IStatus[locationWithWarnings.size()];
                Iterator it = locationWithWarnings.iterator();
                for (int i = 0; it.hasNext(); i++) {
                    ChangePropertiesRequest request = (ChangePropertiesRequest) it.next();
                    multi_status[i] = new FileSystemStatus(IStatus.ERROR, NLS.bind(Messages.ChangeFilePropertiesOperation_2, request.getShareableToChange().getLocalPath()));
                }
                IStatus status = new MultiStatus("com.ibm.team.filesystem.client", IStatus.WARNING, multi_status, Messages.ChangeFilePropertiesOperation_3, null); //$NON-NLS-1$
                handleErrors(new IStatus[] { status });
            } else {
                progress.setWorkRemaining(locationWithWarnings.size());
                for (Iterator it = locationWithWarnings.iterator(); it.hasNext();) {
                    ChangePropertiesRequest request = (ChangePropertiesRequest) it.next();
                    // Only forced delimiter requests are converted again, and convert then uses
                    // the non-verifying converter; the rest are left unchanged.
                    if (request.isChangeLineDelimiterRequest() && request.isForceLineDelimiterChange()) {
                        convert(request, null, progress.newChild(1));
                    }
                }
            }
        }
    }

    /**
     * Works out the new delimiter and content type, using the file's current values for whatever
     * was not requested, saves the metadata, and for a delimiter change other than NONE rewrites
     * the contents. Failures become collected statuses rather than exceptions, except
     * ContentLineDelimiterError, which adds the request to the caller's list.
     */
    private void convert(ChangePropertiesRequest request, ArrayList locationWithWarnings, IProgressMonitor monitor) {
        SubMonitor progress = SubMonitor.convert(monitor, 10);
        try {
            // The copy file area is looked up from the sandbox root; a null item info means there
            // is no stored metadata for the file, which is reported as an error.
            ICopyFileArea area = ICopyFileAreaManager.instance.getExistingCopyFileArea(request.shareableFile.getSandbox().getRoot());
            FileItemInfo itemInfo = area.getItemInfo(request.shareableFile.getLocalPath());
            progress.setTaskName(NLS.bind(Messages.ChangeFilePropertiesOperation_0, request.shareableFile.getLocalPath().toPortableString()));
            if (itemInfo == null) {
                collectStatus(new FileSystemStatus(IStatus.ERROR, NLS.bind(Messages.ChangeFilePropertiesOperation_1, request.shareableFile.getLocalPath().toString())));
                return;
            }

            FileLineDelimiter newLineDelimiter;
            if (request.isChangeLineDelimiterRequest())
                newLineDelimiter = request.lineDelimiter;
            else
                newLineDelimiter = itemInfo.getLineDelimiter();

            String newContentType;
            if (request.isChangeContentTypeRequest())
                newContentType = request.contentType;
            else
                newContentType = itemInfo.getContentType();

            // The proxy copies the current info and changes only the delimiter and content type,
            // keeping the content-changed flag, check stamp and executable bit.
            FileItemInfoProxy newItemInfo = new FileItemInfoProxy(itemInfo);
            newItemInfo.changeProperties(itemInfo.isContentChanged(),
                    itemInfo.getLastContentChangeCheckStamp(), newLineDelimiter, newContentType,
                    itemInfo.isExecutable());
            
            // Save the new file meta data
            area.setItemMetaData(request.shareableFile.getLocalPath(), newItemInfo.getFileItemInfo(), progress.newChild(1));

            // Content-type-only requests and changes to NONE update metadata alone and leave the
            // file contents as they are.
            if (request.isChangeLineDelimiterRequest() && newLineDelimiter != FileLineDelimiter.LINE_DELIMITER_NONE) {
                boolean updated = false;
                ReaderToInputStream inputStream = null;
                InputStream reader = null;
                IFileStorage store = request.shareableFile.getFileStorage();
                try {

                    // The encoding is used both to decode the current contents and to encode the
                    // converted text.
                    String encoding = SharingManager.getInstance().getContentExaminer().getEncoding(request.shareableFile, progress.newChild(1));

                    // convert to delimiters and set file
                    if (request.isForceLineDelimiterChange()) {
                    	inputStream = new ReaderToInputStream((InputStreamReader) (LineDelimiterUtil.getNonVerifyingLineDelimiterConverter(store.getContents(), encoding, newLineDelimiter)));
                    } else {
	                    // NONE cannot reach this switch because of the guard above, so it and
	                    // unknown values throw IllegalStateException.
	                    switch (newLineDelimiter) {
	                        case LINE_DELIMITER_LF:
	                        	inputStream = new ReaderToInputStream((InputStreamReader) (new VerifyConvertToLFInputStream(store.getContents(), encoding)));
	                            break;
	                        case LINE_DELIMITER_CR:
	                        	inputStream = new ReaderToInputStream((InputStreamReader) (new VerifyConvertToCRInputStream(store.getContents(), encoding)));
	                            break;
	                        case LINE_DELIMITER_CRLF:
	                        	inputStream = new ReaderToInputStream((InputStreamReader) (new VerifyConvertToCRLFInputStream(store.getContents(), encoding)));
	                            break;
	                        case LINE_DELIMITER_PLATFORM:
	                            // PLATFORM is resolved to the running platform's delimiter, which
	                            // must be LF, CR or CRLF; anything else throws.
	                            switch (FileLineDelimiter.getPlatformDelimiter()) {
	                                case LINE_DELIMITER_LF:
	                                	inputStream = new ReaderToInputStream((InputStreamReader) (new VerifyConvertToLFInputStream(store.getContents(), encoding)));
	                                    break;
	                                case LINE_DELIMITER_CR:
	                                	inputStream = new ReaderToInputStream((InputStreamReader) (new VerifyConvertToCRInputStream(store.getContents(), encoding)));
	                                    break;
	                                case LINE_DELIMITER_CRLF:
	                                	inputStream = new ReaderToInputStream((InputStreamReader) (new VerifyConvertToCRLFInputStream(store.getContents(), encoding)));
	                                    break;
	                                case LINE_DELIMITER_PLATFORM:
	                                case LINE_DELIMITER_NONE:
	                                default:
	                                    throw new IllegalStateException();
	                            }
	                            break;
	                        case LINE_DELIMITER_NONE:
	                        default:
	                            throw new IllegalStateException();
	                    }
                    }

                    // The converted text is fully buffered locally before store.setContents writes
                    // over the same file it was read from.
                    DisposableInputStreamProvider provider = TemporaryOutputStream.createLocalBuffer(inputStream, progress.newChild(2));
                    try
                    {
                    	reader = provider.getInputStream(progress.newChild(1));
                    	try {
                    		store.setContents(reader, this.shed, progress.newChild(2));
                    		// Set only after setContents returns, so any failure before this point
                    		// makes the finally block restore the old metadata.
                    		updated = true;
                    	} finally {
                        	reader.close();
                    	}
                    }
                    finally
                    {
                    	provider.dispose();
                    }
                } finally {
                    
                    // Both streams are closed again on every path, including failures; IOException
                    // from closing is ignored so it cannot hide the original error.
                    if (inputStream != null)
                    {
                    	try {
                    		inputStream.close();
                    	} catch (IOException e)
                    	{
                    	}
                    }
                    if (reader != null)
                    {
                    	try {
                    		reader.close();
                    	} catch (IOException e)
                    	{
                    	}
                    }
                    // Puts back the original item info, so the recorded delimiter matches the
                    // unchanged file contents.
                    if (!updated) {
                        area.setItemMetaData(request.shareableFile.getLocalPath(), itemInfo, progress.newChild(1));
                    }
                }

            }
        } catch (ContentLineDelimiterError e) {
            // The file's delimiters are inconsistent; the request is queued for the dilemma
            // handler, and the old metadata has already been restored in finally.
            locationWithWarnings.add(request);
        } catch (FileSystemClientException e) {
            collectStatus(FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ChangeFilePropertiesOperation_8, request.shareableFile.getLocalPath().toString()), e));
        } catch (TeamRepositoryException e) {
            collectStatus(FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ChangeFilePropertiesOperation_8, request.shareableFile.getLocalPath().toString()), e));
        } catch (UnsupportedCharsetException e) {
            // UnsupportedCharsetException is unchecked and would otherwise escape; it gets its own
            // message.
            collectStatus(FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ChangeFilePropertiesOperation_4, request.shareableFile.getLocalPath().toString()), e));
        } catch (IOException e) {
            // Figure out a better error message based on the exception type
            IStatus status;
            if (e instanceof UnsupportedEncodingException) {
                // On the first unsupported encoding, all charset names known to the JVM are
                // reported once as a space-separated INFO status.
                if (!this.reportedSupportedCharSets) {
                    // Report by status
                    StringBuffer buffer = new StringBuffer();
                    for (Iterator it = Charset.availableCharsets().keySet().iterator(); it.hasNext();) {
                        buffer.append((String) it.next()).append(' ');
                    }
                    Status s = new Status(IStatus.INFO, "com.ibm.team.filesystem.client", NLS.bind(Messages.ChangeFilePropertiesOperation_10, buffer.toString())); //$NON-NLS-1$
                    collectStatus(s);
                    this.reportedSupportedCharSets = true;
                }
                status = FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ChangeFilePropertiesOperation_5, request.shareableFile.getLocalPath().toString()), e);
            } else if (e instanceof CharacterCodingException || e instanceof UnmappableCharacterException) {
                status = FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ChangeFilePropertiesOperation_6, request.shareableFile.getLocalPath().toString()), e);
            } else {
                status = FileSystemStatus.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ChangeFilePropertiesOperation_7, request.shareableFile.getLocalPath().toString()), e);
            }
            collectStatus(status);
        }

    }
}
