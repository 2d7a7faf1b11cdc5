package com.ibm.team.filesystem.client;

/**
 * Thrown if a shareable already exists at a relative location in a copy file area.
 *
 */
public class DuplicateShareableException extends FileSystemException {
    /**
     * Fixed so serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = -714355232447796022L;

    public DuplicateShareableException(String message) {
        super(message);
    }
    
}
