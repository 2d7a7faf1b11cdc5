package com.ibm.team.filesystem.client.internal.content;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.VersionedContentDeleted;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Utility for dealing with deleted content, permanently gone.
 */
public class DeletedContent {

    private DeletedContent() {
    }

    /**
     * Return an InputStream for the deleted content place-holder for the
     * requested encoding type
     * 
     * @param encoding
     * @return a stream over the place-holder bytes
     */
    public static InputStream getDeletedContentInputStream(String encoding) {

        // Each call gets a new stream over a newly encoded byte array.
        InputStream in = new ByteArrayInputStream(getDeletedContentSubstitution(encoding));

        return in;

    }

    /**
     * Return true if the exception thrown when retrieving content is due to
     * permanently deleted content, else false
     * 
     * @param e
     * @return true if permanently gone, else false
     */
    public static boolean isRootCauseDeletedContent(Throwable e) {
        Throwable cause = e;
        // Caps the walk down the cause chain at 50 levels, so a cyclic chain cannot loop forever.
        // The walk stops at the first cause that is not a TeamRepositoryException, so a deleted
        // marker wrapped in another exception type is not found. A null argument returns false.
        final int digParanoiaCount = 50;
        int digNum = 0;
        while (cause instanceof TeamRepositoryException && digNum++ < digParanoiaCount) {
            if (cause instanceof VersionedContentDeleted) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Returns the byte sequence for permanently gone content
     * 
     * @param encoding
     * @return the place-holder bytes in the given encoding, or in the
     *         platform default encoding if it is missing or unsupported
     */
    public static byte[] getDeletedContentSubstitution(String encoding) {
        byte[] ret = null;
        // Null, empty or unsupported encodings fall back to the platform default charset, so the
        // place-holder bytes can differ between machines.
        if (encoding == null || encoding.equals("") || !Charset.isSupported(encoding)) {
            ret = Messages.PERMENTLY_DELETED_CONTENT.getBytes();
        } else {
            try {
                ret = Messages.PERMENTLY_DELETED_CONTENT.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                // technically we should not get here since the charset is
                // supported
                ret = Messages.PERMENTLY_DELETED_CONTENT.getBytes();
            }
        }
        return ret;
    }

}
