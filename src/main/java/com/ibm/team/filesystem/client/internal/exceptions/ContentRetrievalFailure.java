/*
 * Signals that file content could not be retrieved, storing the affected path as extra data under
 * one private key so that every constructor records it the same way and getPath can read it back;
 * the constructors differ only in message, bundle, cause and whether the path is a relative
 * location or an IPath.
 */
package com.ibm.team.filesystem.client.internal.exceptions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;

import org.eclipse.core.runtime.IPath;

public class ContentRetrievalFailure extends FileSystemException {
    private static final String PATH_DATA = "filesystem.path"; //$NON-NLS-1$

    public ContentRetrievalFailure(String message, IRelativeLocation contentPath) {
        super(message);
        setExtraData(PATH_DATA, contentPath);
    }

    public ContentRetrievalFailure(String message, IRelativeLocation contentPath, Throwable cause) {
        super(message, cause);
        setExtraData(PATH_DATA, contentPath);
    }

    public ContentRetrievalFailure(Object bundle, String message, IPath contentPath) {
        super(bundle, message);
        setExtraData(PATH_DATA, contentPath);
    }

    public ContentRetrievalFailure(IPath contentPath, Throwable cause) {
        super(cause);
        setExtraData(PATH_DATA, contentPath);
    }

    public ContentRetrievalFailure(Object bundle, String message, IPath contentPath, Throwable cause) {
        super(bundle, message, cause);
        setExtraData(PATH_DATA, contentPath);
    }

    /**
     * Returns the stored path only when it is an IRelativeLocation; a path stored as an object of
     * another type, or a null path, yields null.
     */
    public IRelativeLocation getPath() {
        Object data = getExtraData(PATH_DATA);
        if (data instanceof IRelativeLocation) {
            return (IRelativeLocation) data;
        } else {
            return null;
        }
    }
}
