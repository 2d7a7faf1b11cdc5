package com.ibm.team.filesystem.client;

import com.ibm.team.repository.client.ITeamRepository;

/**
 * Provides access to client component hierarchy functions.
 */
public interface IComponentHierarchyManager {
    
    /**
     * Determines if hierarchical components are enabled in the given repository.
     * @param repository the repository.
     * @return <code>true</code> if hierarchical components are enabled,
     *         <code>false</code> otherwise.
     */
    boolean isHierarchicalComponentsEnabled(ITeamRepository repository);
 }
