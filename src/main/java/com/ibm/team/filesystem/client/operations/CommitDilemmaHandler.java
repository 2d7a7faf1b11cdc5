/*
 * Extends the update handler with commit questions. Most of them return 2 or do nothing, but
 * line-delimiter and encoding upload failures are handled actively. Each of those failure objects
 * is marked, and the method returns 0 when at least one was handled, else 2. Files bound for an
 * atomic commit are never skipped. getDefault and getDefault_2 both return the same lazily created
 * instance.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommitDilemmaHandler extends UpdateDilemmaHandler {

    private static CommitDilemmaHandler instance;

    /**
     * Use this constant to have the commit continue *with the failure*
     */
    public static final int           IGNORE = 100;

    public static CommitDilemmaHandler getTypedDefault() {
        if (instance == null) {
            instance = new CommitDilemmaHandler();
        }
        return instance;
    }

    protected CommitDilemmaHandler() {
        super();
    }

    public int localConflicts(List<IShareable> conflictedLocalChanges) {
        return 2;
    }

    public int nonPatchShareables(Collection<IShareable> nonPatchShareables) {
        return 2;
    }

    /**
     * Example: three failures with one non-atomic lead to one setSkipFailure(true) call and a
     * result of 0. If all are atomic, or the collection is empty, the result is 2.
     */
    public int lineDelimiterErrors(Collection<? extends ILineDelimiterUploadFailure> failedFiles, IProgressMonitor monitor) throws FileSystemException {
        // setSkipFailure for each file that is not uploaded to the atomic commit repository
        int failuresSkipped = 0;
        for (ILineDelimiterUploadFailure failure : failedFiles) {
            if (!failure.isAtomicCommit()) {
                failure.setSkipFailure(true);
                failuresSkipped++;
            }
        }

        if (failuresSkipped > 0) {
            return 0;
        }

        return 2;
    }

    /**
     * Tries fixes for each failure in order. It ignores the encoding when no original is known, or
     * switches to the original charset if that differs and the JVM supports it. Otherwise it skips
     * the failure when it is not atomic.
     */
    public int encodingErrors(Collection<? extends IEncodingUploadFailure> failedUploads, IProgressMonitor monitor) {
        // setSkipFailure for each file that is not uploaded to the atomic commit repository
        int failuresHandled = 0;
        for (IEncodingUploadFailure failure : failedUploads) {
            if (failure.isUnknownEncoding() || failure.isMalformedContent()) {
                // A failure with no original encoding is only marked to ignore its encoding and is
                // never also skipped, since the continue bypasses the skip check.
                if (failure.getOriginalEncoding() == null) {
                    failure.setIgnoreEncoding(true);
                    failuresHandled++;
                    continue;
                } else if (!failure.getEncoding().equals(failure.getOriginalEncoding()) && failure.getOriginalEncoding() != null) {
                    // try re-encoding the file in its original character set, if that one is supported
                    try {
                        // A malformed charset name makes Charset.isSupported throw
                        // IllegalCharsetNameException. That exception is caught, and the failure
                        // falls through to the non-atomic skip check.
                        if (Charset.isSupported(failure.getOriginalEncoding())) {
                            failure.setAlternativeEncoding(failure.getOriginalEncoding());
                            failuresHandled++;
                            continue;
                        }
                    } catch (IllegalCharsetNameException e) {}
                }
            }

            // Also reached by failures that are neither unknown-encoding nor malformed, and by
            // ones whose original charset equals the current one or is unsupported.
            if (!failure.isAtomicCommit()) {
                failure.setSkipFailure(true);
                failuresHandled++;
            }
        }

        // Example: a lone atomic failure whose original charset is unsupported returns 2, but any
        // single handled failure makes the result 0.
        if (failuresHandled != 0) {
            return 0;
        }

        return 2;
    }

    public int predecessorContentDeletedErrors(Collection<IShareable> failedUploads) {
        return 2;
    }

    public void refreshed(IShareable shareable, IProgressMonitor progress) {}

    public void unsupportedOutOfSync(IShareable shareable, IProgressMonitor prog) {}

    public void commitComplete() throws TeamRepositoryException {}

    public void linkWarnings(boolean anyBrokenLinks, boolean anyNonInteroperableLinks, IShareable[] shareables, String[] targets,
        Boolean[] directoryLinks, Boolean[] broken, Boolean[] nonInteroperable) {}

    public static UpdateDilemmaHandler getDefault() {
        return getTypedDefault();
    }

    public static CommitDilemmaHandler getDefault_2() {
        return getTypedDefault();
    }
}
