/*
 * Contract for reading and writing string-keyed property maps for a path within a sandbox
 * location, with a prefix string reported separately.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Map;

public interface IFileStorageExtension {
    public String getPropertyPrefix();

    /**
     * Reads take file options and writes take a map of new values; both can fail with
     * TeamRepositoryException.
     */
    public Map<String, String> getProperties(ILocation sandbox, IRelativeLocation path, IFileOptions options) throws TeamRepositoryException;

    public void setProperties(ILocation sandbox, IRelativeLocation path, Map<String, String> newPropertyValues) throws TeamRepositoryException;
}
