package com.ibm.team.filesystem.client.internal;

/**
 * Kind of a symbolic link, FILE or DIRECTORY; NONE is for objects that are not links.
 */
public enum LinkType {
    FILE,
    DIRECTORY,
    /** The value to use when querying a non-symlink object's symlink type */
    NONE,
}
