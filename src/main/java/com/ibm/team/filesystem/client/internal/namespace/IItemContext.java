package com.ibm.team.filesystem.client.internal.namespace;

import com.ibm.team.filesystem.client.internal.era.DeliveryInfo;
import com.ibm.team.filesystem.client.internal.era.EraDescriptor;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.FetchedItems;
import com.ibm.team.scm.common.internal.util.FetchProfile;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A selected state of items (repository, workspace, baseline or era) used to fetch current states,
 * history and conflicts.
 */
public interface IItemContext {
    
    /**
     * New String objects make these keys distinct instances, so a listener can compare them by
     * identity without matching some other equal string.
     */
    Object PROP_STATE_ID = new String("PROP_STATE_ID");
    Object PROP_HISTORY = new String("PROP_HISTORY");
    
    IConnection getConnection();
    
    ItemId<IComponent> getComponent();
    
    ItemNamespace getNamespace();
    
    IConfigurationWrapper getVersionableTree();
    
    IContextHistory getHistory();
    
    /**
     * Get rich delivery information for the changes between a baseline and its
     * ancestor.
     * 
     * @param monitor
     * @return a rich era or empty era for the baseline
     * @throws TeamRepositoryException 
     */
    EraDescriptor getChangeSets(IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Find the change sets in this context that affect the given item.
     * 
     * @param itemId - The item
     * @param refresh
     * @param maxResults - maximum number of found change sets to return, if results = 0 then search until the end.
     * @param monitor
     * @return List of change sets in the order that they happened. e.g. most recent last
     * @throws TeamRepositoryException 
     */
    List<DeliveryInfo> findChangeSetsAffecting(ItemId<?> itemId, boolean refresh, int maxResults, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Fetch the current state of the items using the given profile.
     * 
     * @param items
     * @param profile
     * @param refresh whether to clear the request cache before starting
     * @param monitor
     * @return current states
     * @throws TeamRepositoryException 
     */
    <T extends IItem> Map<ItemId<T>, T> fetchCurrents(Collection<ItemId<T>> items, FetchProfile profile, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException;
   
    /**
     * Fetch the current state of the items, with their links, using the given profile.
     * 
     * @param items
     * @param profile
     * @param refresh whether to clear the request cache before starting
     * @param monitor
     * @return current states
     * @throws TeamRepositoryException 
     */
    <T extends IItem> FetchedItems<T> fetchCurrentsWithLinks(Collection<ItemId<T>> items, FetchProfile profile, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Add change listener that gets called when the history for this context changes.
     * 
     * @param listener
     */
    void addHistoryListener(IChangeListener listener);
    
    /**
     * Removes a listener that was added with addHistoryListener.
     */
    void removeHistoryListener(IChangeListener listener);
    
    /**
     * Refresh the context. Performs an incremental update of whatever data the context is using. Will 
     * fire an event when this has been updated.
     * 
     * @param monitor
     * @throws TeamRepositoryException 
     */
    void refresh(IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Get nice name.
     */
    String getName();
    
    /**
     * Is this context live? e.g. not showing a historical state.
     */
    boolean isLive();
    
    /**
     * Check a list of change sets against the history of this context.
     * 
     * @param changeSets
     * @param monitor
     * @throws TeamRepositoryException 
     */
    Collection<ItemId<IChangeSet>> changeSetsInHistory(Collection<ItemId<IChangeSet>> changeSets, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Get the states for the items currently in the context
     * 
     * @param variableItem
     * @param refresh
     * @param monitor
     * @throws TeamRepositoryException 
     */
    <T extends IItem> Map<ItemId<T>, StateId<T>> getStates(Collection<ItemId<T>> variableItem, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Maps each versionable to its path in this context. The map is keyed by id, so duplicate ids
     * in the input collapse to a single entry.
     */
    Map<ItemId<IVersionable>, VersionablePath> resolve(Collection<ItemId<IVersionable>> ids, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Get the repository for this context
     */
    ITeamRepository getRepository();

    /**
     * Get the conflict information for an item
     * @param item the item to get conflict information
     * @return The conflict
     * @throws TeamRepositoryException
     */
    ConflictInfo getConflictInfo(ItemId<?> item) throws TeamRepositoryException;
    
}
