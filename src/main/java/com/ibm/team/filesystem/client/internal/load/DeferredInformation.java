/*
 * Holds the state of one postponed file download: the FileAreaUpdate that describes the remote
 * file, the outcome of the content transfer (hash and size, or a failure), and optional encoding
 * and line delimiter overrides chosen by a caller. Subclasses supply the local shareable through
 * getShareable. Once content has landed, convert may rewrite the local file with its line
 * delimiters converted for the encoding stored for that file, and then records a new hash and
 * size. processModificationStamp may afterwards copy the remote timestamp onto the local file. The
 * encoding and delimiter getters fall back to the update's content whenever no override is set.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IContentProperties;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.LocalFileStorage;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.util.LineDelimiterVerifier;
import com.ibm.team.filesystem.common.util.VerifyConvertToCRInputStream;
import com.ibm.team.filesystem.common.util.VerifyConvertToCRLFInputStream;
import com.ibm.team.filesystem.common.util.VerifyConvertToLFInputStream;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.team.repository.common.utils.TemporaryOutputStream;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentHashAlgorithmException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Deferred download information.
 *
 */
public abstract class DeferredInformation {

    /**
     * Set true by setContentUpdated and set false by setFailure and reset; convert does nothing
     * while it is false.
     */
    private boolean contentTransferred;
    /**
     * Hash and size of the content as it now stands locally; a successful convert replaces both
     * with values computed over the rewritten bytes.
     */
    private ContentHash hash;
    private long contentSize;
    /**
     * Last failure passed to setFailure; only reset clears it.
     */
    private Exception failure;
    private final FileAreaUpdate fileAreaUpdate;
    /**
     * Encoding override, set through EncodingDownloadFailure; null means the encoding of the
     * update's content applies.
     */
    private String alternateEncoding;
    /**
     * Delimiter override; null means the content's own delimiter applies. LINE_DELIMITER_NONE
     * marks delimiters as ignored, and a successful convert sets this back to null.
     */
    private FileLineDelimiter alternateDelimiter;
    /**
     * Null when there is no earlier timestamp to compare with; processModificationStamp then
     * compares only against the current time.
     */
    private final Date existingShareableTimestamp;
    private boolean contentDeleted;
    /**
     * When false, processModificationStamp never changes the file's last modified time.
     */
    private final boolean preserverFileTimestamp;

    public DeferredInformation(FileAreaUpdate update, Date existingShareableTimestamp, boolean preserveFileTimestamp){
        fileAreaUpdate = update;
        preserverFileTimestamp = preserveFileTimestamp;
        contentTransferred = false;
        alternateEncoding = null;
        this.existingShareableTimestamp = existingShareableTimestamp;
    }

    public boolean contentUpdated(){
        return contentTransferred;
    }

    public boolean isExecutable(){
        return fileAreaUpdate.isExecutable();
    }

    /**
     * Does not clear a failure recorded earlier; only reset does that.
     */
    public void setContentUpdated(ContentHash hash, long size){
        this.contentTransferred = true;
        this.hash = hash;
        this.contentSize = size;
    }

    public IFileContent getContent(){
        return fileAreaUpdate.getOptionalContent();
    }

    public String getContentType(){
        return fileAreaUpdate.getContentType();
    }

    /**
     * Wraps the update's metadata properties, passing an empty map and an empty set as the other
     * two constructor arguments.
     */
    public MetadataProperties getMetadataProperties(){
        return new MetadataProperties(fileAreaUpdate.getMetadataProperties(), Collections.<String,String>emptyMap(), Collections.<String>emptySet());
    }

    public String getRemoteName(){
        return fileAreaUpdate.getName();
    }

    public IFolderHandle getRemoteParent(){
        return fileAreaUpdate.getDestinationParent();
    }

    public IVersionableHandle getFileItemState(){
        return fileAreaUpdate.afterState();
    }

    public IComponentHandle getComponent(){
        return fileAreaUpdate.getComponent();
    }

    public Date getFileTimestamp(){
        return fileAreaUpdate.getFileTimestamp();
    }
    /**
     * The timestamp, if any, of the existing file prior to the load operation that deferred this operation.
     */
    public Date getExistingShareableTimestamp() {
        return existingShareableTimestamp;
    }

    public ContentHash getHash(){
        return hash;
    }

    public long getContentSize(){
        return contentSize;
    }

    public ExternalLinks getLinkInfo() {
        return fileAreaUpdate.getLinkInfo();
    }

    /**
     * Recording a failure also clears the transferred flag, so convert skips this file; a hash and
     * size from an earlier success stay in place.
     */
    public void setFailure(Exception failureCause){
        this.failure = failureCause;
        contentTransferred = false;
    }

    public Exception getFailure(){
        return failure;
    }

    /**
     * An override takes precedence: with no override, a content encoded as UTF-8 yields UTF-8,
     * while after setAlternateEncoding with ISO-8859-1 that value is returned instead.
     */
    public String getEncoding(){
        if (alternateEncoding == null)
            return fileAreaUpdate.getOptionalContent().getCharacterEncoding();
        else
            return alternateEncoding;
    }

    public FileLineDelimiter getLineDelimiter(){
        if (alternateDelimiter == null)
            return fileAreaUpdate.getOptionalContent().getLineDelimiter();
        else
            return alternateDelimiter;
    }

    public FileAreaUpdate getFileAreaUpdate(){
        return fileAreaUpdate;
    }

    public void setAlternateEncoding(String encoding){
        this.alternateEncoding = encoding;
    }

    public void setAlternativeLineDelimiter(FileLineDelimiter delimiter){
        alternateDelimiter = delimiter;
    }

    /**
     * True only when an override is set and differs from the content's own value, so an override
     * equal to the content's delimiter or encoding counts as no change. Delimiters are compared by
     * reference and encodings with equals.
     */
    public boolean hasAlternateDownloadDirection(){
        if ((alternateDelimiter != null) && (fileAreaUpdate.getOptionalContent().getLineDelimiter() != alternateDelimiter))
            return true;
        if ((alternateEncoding != null) && (!alternateEncoding.equals(fileAreaUpdate.getOptionalContent().getCharacterEncoding())))
            return true;
        return false;
    }

    /**
     * True only when the delimiter override is LINE_DELIMITER_NONE and the content's own delimiter
     * is something else.
     */
    public boolean isLineDelimiterIgnored(){
        if ((alternateDelimiter != null) && (fileAreaUpdate.getOptionalContent().getLineDelimiter() != alternateDelimiter))
            if (alternateDelimiter == FileLineDelimiter.LINE_DELIMITER_NONE)
                return true;
        return false;
    }

    /**
     * Clears the transfer outcome and the failure but keeps the encoding and delimiter overrides
     * and the deleted flag, so a retry reuses the caller's choices.
     */
    public void reset(){
        failure = null;
        contentTransferred = false;
        hash = null;
        contentSize = 0L;
    }

    /**
     * Perform the conversion of the given file, if necessary,
     * so that it is in the format in which it was uploaded.
     *
     * @param progress  the progress monitor, can be null
     */
    public void convert(final IProgressMonitor progress){

        // Splits 100 work units: 10 for the refresh, 10 for the property lookup, 40 for copying
        // through the converter, 5 for reopening the temporary copy and 35 for writing back.
        SubMonitor monitor = SubMonitor.convert(progress, 100);

        // Nothing to convert until content has landed; the file is also left alone when the file
        // access extension transforms contents itself.
        if (!contentUpdated())
            return;
        if (LocalFileStorage.getFileAccessExtension().transformsContents())
            return;

        try{
            // Change monitoring is off while the file is rewritten. The outer finally turns it
            // back on for every path, including the early returns and exceptions.
            SharingManager.getInstance().disableChangeMonitoring();
            IShareable sa = getShareable();
            ((Shareable)sa).getFileStorage().refreshCachedSubTree(1, monitor.newChild(10)); // refresh the cached state of the underlying file

            // Get the stored content properties from the content examiner
            final IContentProperties sp = SharingManager.getInstance().getContentExaminer(sa).findStoredProperties(sa, monitor.newChild(10));

            // A platform delimiter is resolved to the running system's concrete delimiter, so the
            // branches below compare against LF, CRLF or CR.
            FileLineDelimiter lineDelimiter = fileAreaUpdate.getOptionalContent().getLineDelimiter();
            if (lineDelimiter.equals(FileLineDelimiter.LINE_DELIMITER_PLATFORM))
                lineDelimiter = FileLineDelimiter.getPlatformDelimiter();

            // Conversion runs only when the encoding stored for the local file differs from the
            // content's encoding; otherwise the file is left as it is.
            String osEncoding = sp.getEncoding();
            if (!osEncoding.equals(fileAreaUpdate.getOptionalContent().getCharacterEncoding())){
                IFileStorage fa = ((Shareable)sa).getFileStorage();
                TemporaryOutputStream tmpOut = null;

                IFileOptions fo;
                InputStream oin = null;
                InputStream tmpIn = null;

                try{
                    // Go and get the file data
                    fo = new FileOptions(false, fileAreaUpdate.getOptionalContent().getLineDelimiter(), fileAreaUpdate.getOptionalContent().getCharacterEncoding(), fileAreaUpdate.getMetadataProperties());
                    // Reads the current local bytes with options built from the update's
                    // delimiter, encoding and metadata.
                    oin = fa.getContents(fo);

                    // We have the data, is there a convert needed?
                    LineDelimiterVerifier conversionStream = null;

                    // Each converter decodes with the stored encoding and rewrites delimiters to
                    // the target. Any other delimiter returns with the file untouched, and the
                    // finally blocks still close oin and restore change monitoring.
                    if (lineDelimiter == FileLineDelimiter.LINE_DELIMITER_LF){
                        conversionStream = new VerifyConvertToLFInputStream(oin, sp.getEncoding());
                    } else if (lineDelimiter == FileLineDelimiter.LINE_DELIMITER_CRLF){
                        conversionStream = new VerifyConvertToCRLFInputStream(oin, sp.getEncoding());
                    } else if (lineDelimiter == FileLineDelimiter.LINE_DELIMITER_CR){
                        conversionStream = new VerifyConvertToCRInputStream(oin, sp.getEncoding());
                    } else
                        // Return because nothing to do
                        return;

                    // Turns the converted characters back into bytes for the temporary copy.
                    InputStream fin = new ReaderToInputStream(conversionStream);

                    // create the approximate percent complete for the progress monitor
                    SubMonitor myProgress = monitor.newChild(40);
                    // Progress is counted in thousandths of the estimated converted length, so
                    // partial reads still report work.
                    final int totalProgress = 1000;
                    int previousProgress = 0;

                    // The same estimate also sizes the temporary output stream created below.
                    long numBytesTotal = fileAreaUpdate.getOptionalContent().getEstimatedConvertedLength();
                    long numBytesSoFar = 0;
                    myProgress.setWorkRemaining(totalProgress);

                    // Convert
                    byte[] buffer = new byte[4096];

                    // Get the output file
                    tmpOut = TemporaryOutputStream.getTemporaryOutputStream(numBytesTotal);
                    int numbytes = fin.read(buffer);
                    while (numbytes != -1){
                        numBytesSoFar += numbytes;

                        // Each step reports only the difference from the units already reported,
                        // so the monitor never receives the running total twice.
                        int progressUnits = (int)((numBytesSoFar / (double)numBytesTotal) * totalProgress);
                        myProgress.worked(progressUnits - previousProgress);
                        previousProgress = progressUnits;

                        tmpOut.write(buffer, 0, numbytes);
                        numBytesSoFar += numbytes;

                        progressUnits = (int)((numBytesSoFar / (double)numBytesTotal) * totalProgress);
                        myProgress.worked(progressUnits - previousProgress);
                        previousProgress = progressUnits;

                        numbytes = fin.read(buffer);

                    }
                    myProgress.done();

                    // We're done
                    oin.close();
                    // Nulled after closing so the finally block does not close it a second time.
                    oin = null;
                    tmpOut.close();
                    // The finished temporary copy becomes the source for the final write.
                    tmpIn = tmpOut.getInputStream(monitor.newChild(5));

                    // Write out the content, calculate the hash code
                    DigestComputingInputStream inStream = ContentHash.getDigestComputingStream(tmpIn);
                    try{
                        fo = new FileOptions(true, fileAreaUpdate.getOptionalContent().getLineDelimiter(), fileAreaUpdate.getOptionalContent().getCharacterEncoding(), fileAreaUpdate.getMetadataProperties());
                        fa.setContents(fo, inStream, new Shed(null), monitor.newChild(35));
                        // Replaces the downloaded hash and size with the converted ones. The
                        // delimiter override is dropped because the conversion has now been
                        // applied.
                        setContentUpdated(ContentHash.valueOf(inStream.getFinalDigest()), inStream.getContentSize());
                        alternateDelimiter = null; // clear the alternate delimiter once the transform is done
                    } catch (TeamRepositoryException e) {
                        // The early return still runs the finally block, which closes tmpIn and
                        // closes and disposes tmpOut.
                        this.setFailure( e );
                        return;
                    }

                    // and we're done
                    tmpIn.close();
                    tmpIn = null;
                    tmpOut.dispose();
                    tmpOut = null;
                } catch (IOException e) {
                    // setFailure also clears the transferred flag, so callers that check
                    // contentUpdated see this file as not transferred.
                    this.setFailure( e );
                } catch (ContentHashAlgorithmException e) {
                    // nothing to do
                } finally{
                    // Best-effort cleanup: close errors are ignored so they cannot replace the
                    // outcome already recorded.
                    if (oin != null)
                        try {  oin.close(); } catch (IOException e) { }
                    if (tmpIn != null)
                        try {  tmpIn.close(); } catch (IOException e) { }
                    if (tmpOut != null)
                        try { tmpOut.close(); tmpOut.dispose(); } catch (IOException e) { }
                }
            }
        } catch (FileSystemException e){
            // nothing to do
        } finally{
            SharingManager.getInstance().enableChangeMonitoring();

        }
    }

    /**
     * Subclasses locate the local shareable for this update; convert relies on it and casts it to
     * Shareable.
     */
    public abstract IShareable getShareable();

    /**
     * Adjust the last modified time of localFile to this DeferredInformation's file timestamp, if any.<br>
     * The last modified date is <b>not</b> set if:<br>
     * <ul>
     * <li>The file timestamp is <code>-1</code>, or</li>
     * <li>The file timestamp is not in the past, or</li>
     * <li>The file timestamp is not after the existing shareable timestamp, if there is one, or</li>
     * <li>{@link #preserverFileTimestamp} is <code>false</code></li>
     * </ul>
     */
    void processModificationStamp(File localFile) {
        // With no local file there is nothing to stamp.
        if (localFile == null) {
            return;
        }
        if (preserverFileTimestamp) {
            final Date timestamp = getFileTimestamp();
            Date now = new Date();
            // Applies a timestamp only if it is set, in the past, and newer than any existing one.
            // For example, a remote time one hour ago over an existing file stamped two hours ago
            // is applied, but over a file stamped thirty minutes ago it is not, so a newer
            // existing stamp is never moved back.
            if (timestamp.getTime() != -1L && now.after(timestamp) && (getExistingShareableTimestamp() == null || timestamp.after(getExistingShareableTimestamp()))) {
                // It's fine to set the last modified time stamp of the file
                localFile.setLastModified(timestamp.getTime());
            }
        }
    }

    /**
     * One-way flag: nothing here clears it, and reset leaves it set.
     */
    public void setContentDeleted() {
        this.contentDeleted = true;
    }

    public boolean contentDeleted() {
        return contentDeleted;
    }

}
