package com.ibm.team.filesystem.client.util;

import com.ibm.team.repository.common.UUID;

/**
 * Allows access to the information held about a known repository.
 */
public interface IRepositoryRecord {
    /**
     * The URL of the repository
     */
    public String getUrl();

    /**
     * The repository nickname, or null if none was set.
     */
    public String getNickname();

    /**
     * The username which exists on this repository
     */
    public String getUsername();

    /**
     * The password, or {@code null} for a non-password authentication mechanism.
     */
    public String getPassword();

    /**
     * The location of the password file
     */
    public String getPasswordFileLocation();
    
    /**
     * The location of the certificate file
     */
    public String getCertficiateLocation();
    
    /**
     * Returns true if this repository used smartcard authentication
     */
    public boolean isSmartCard();

    /**
     * Returns true if this repository used Kerberos authentication
     */
    public boolean isKerberos();

    /**
     * Returns true if this repository used NT authentication
     */
    public boolean isIntegratedWindows();
    
    /**
     * The ID of the repository.
     * 
     * @return UUID of the repository, or null if it had not been loaded.
     */
    public UUID getRepositoryId();

    /**
     * The ID of the user on the repository.
     * 
     * @return UUID of the user, or null if it had not been loaded.
     */
    public UUID getUserId();
}
