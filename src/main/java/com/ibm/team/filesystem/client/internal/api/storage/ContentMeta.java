/*
 * Holds a content hash together with the content's length in bytes; both are fixed at
 * construction.
 */
package com.ibm.team.filesystem.client.internal.api.storage;

import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentHashAlgorithmException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ContentMeta {

    private final ContentHash hash;
    private final long length;

    /** The hash and length of the empty file. */
    public ContentMeta() throws ContentHashAlgorithmException, IOException {
        // The hash is computed over a zero-length stream, so this instance describes an empty
        // file; hashing failures surface as the declared exceptions.
        hash = ContentHash.valueOf(new ByteArrayInputStream(new byte[0]));
        length = 0L;
    }

    /**
     * Nothing checks that the length matches the hash; the caller must supply a consistent pair.
     */
    public ContentMeta(ContentHash contentHash, long length) {
        this.hash = contentHash;
        this.length = length;
    }

    /**
     * Gets the content hash.
     * 
     * @return The hash.
     */
    public ContentHash getHash() {
        return hash;
    }

    public long getLength() {
        return length;
    }

}
