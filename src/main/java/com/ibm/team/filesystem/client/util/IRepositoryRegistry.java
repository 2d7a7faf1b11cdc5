package com.ibm.team.filesystem.client.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.repository.common.UUID;

/**
 * The repository registry is the way to find the information about the recognized
 * repositories.
 */
public interface IRepositoryRegistry extends Iterable<IRepositoryRecord> {
    /**
     * Returns the record for the given URL, or null if none is found.
     */
    public IRepositoryRecord getRecordByURL(String url);

    /**
     * Returns the record for the given nickname, or null if none is found.
     */
    public IRepositoryRecord getRecordByNickname(String nickname);
    
    /**
     * Returns the record for the given repository id, or null if none is found.
     */
    public IRepositoryRecord getRecordByRepositoryId(UUID repoId);

    /**
     * Returns a record found using a Nickname, Repository ID (string format) or URL
     */
    public IRepositoryRecord getRecord(String repositoryKey);

    /**
     * Creates a repository record for the given URL, nickname, username and password. Returns the
     * repository record created.
     */
    public IRepositoryRecord addRecord(String url, String defaultLabel, String userId, String password) throws FileSystemException;

    /**
     * Creates a repository record with a password file location, certificate location and
     * smartcard setting.
     */
    public IRepositoryRecord addRecord(String url, String defaultLabel, String userId, String password,
            String passwordFileLocation, String certificateLocation, boolean smartCard) throws FileSystemException;

    /**
     * Creates a repository record as above, also setting the repository id.
     * 
     * @param repositoryId
     *            the repository id for this repository, or null if not known at the time this
     *            record is being created.
     */
    public IRepositoryRecord addRecord(String url, String defaultLabel, String userId, String password,
            String passwordFileLocation, String certificateLocation, boolean smartCard, UUID repositoryId) throws FileSystemException;

    /**
     * Creates a repository record as above, also setting the Kerberos and integrated Windows
     * authentication flags.
     * 
     * @param repositoryId
     *            the repository id for this repository, or null if not known at the time this
     *            record is being created.
     */
    public IRepositoryRecord addRecord(String url, String defaultLabel, String userId, String password,
            String passwordFileLocation, String certificateLocation, boolean smartCard, boolean kerberos, boolean integratedWindows, UUID repositoryId)
            throws FileSystemException;

    /**
     * Adds the given repository record.
     */
    public IRepositoryRecord addRecord(IRepositoryRecord repositoryRecord) throws FileSystemException;

    /**
     * Removes the given repository record.
     */
    public void removeRecord(IRepositoryRecord repositoryRecord) throws FileSystemException;

    /**
     * Set if we allow for a migration of a repository ID from null to something else.
     * 
     * @param allow
     *            true if we allow migration of repository IDs to occur.
     */
    public void setAllowMigrationForRepositoryId(boolean allow);
}
