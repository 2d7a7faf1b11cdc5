/*
 * Collects local conflicts and groups them by the item id of their context handle, then by the
 * item id of their component, so each resolution pass sees only conflicts that share both. Callers
 * add conflicts through the two public add methods. execute then flattens the nested map into one
 * bucket per context and component pair and hands each bucket to the subclass's doExecute. The
 * grouping lives in an outer-class field that the inner collection reads and writes, so conflicts
 * must be added before execute runs.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalConflict;
import com.ibm.team.filesystem.client.operations.DilemmaHandler;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public abstract class AbstractResolveLocalConflictsOperation extends FileSystemOperation
{
    /**
     * Outer key is the context item id and inner key is the component item id. Adding the same
     * conflict twice stores it twice, because each bucket is a list.
     */
    HashMap<UUID, HashMap<UUID, Collection<ILocalConflict>>> conflictByContext = new HashMap<UUID, HashMap<UUID, Collection<ILocalConflict>>>();
    
    private class LocalConflictDescriptorCollection
    {
        public void add( ILocalConflict conflict )
        {
            if ( conflict == null )
                throw new IllegalArgumentException(); 
                
            // A conflict whose context handle or component is null fails here with a
            // NullPointerException, before anything is stored.
            UUID contextId = conflict.getContextHandle().getItemId();
            HashMap<UUID, Collection<ILocalConflict>> conflictByComponent = conflictByContext.get( contextId );
            if ( conflictByComponent == null )
            {
                conflictByComponent = new HashMap<UUID, Collection<ILocalConflict>>();
                conflictByContext.put( contextId, conflictByComponent );
            }
        
            UUID componentID = conflict.getComponent().getItemId();
            Collection<ILocalConflict> conflicts = conflictByComponent.get( componentID );
            if ( conflicts == null )
            {
                conflicts = new ArrayList<ILocalConflict>();
                conflictByComponent.put( componentID, conflicts );
            }
            conflicts.add( conflict );
        }
        
        public void addAll( Collection<ILocalConflict> conflictDescriptors )
        {
            if ( conflictDescriptors == null )
                throw new IllegalArgumentException();
            
            for ( ILocalConflict conflict : conflictDescriptors )
                add( conflict );            
        }
        
        /**
         * Yields one collection per context and component pair; for example, two contexts holding
         * two components and one component give three buckets. The order follows HashMap
         * iteration, not insertion order.
         */
        public Collection<Collection<ILocalConflict>> getPartitionedConflicts()
        {
            Collection<Collection<ILocalConflict>> result = new ArrayList<Collection<ILocalConflict>>();
            Collection<HashMap<UUID, Collection<ILocalConflict>>> conflictByComponentsBuckets = conflictByContext.values();
            
            for ( HashMap<UUID, Collection<ILocalConflict>> conflictByComponentsBucket: conflictByComponentsBuckets  )
            {
                result.addAll( conflictByComponentsBucket.values() );
            }
            return result;
        }
    }
    
    private LocalConflictDescriptorCollection conflicts = new LocalConflictDescriptorCollection();

    protected AbstractResolveLocalConflictsOperation(DilemmaHandler dilemmaHandler)
    {
        super(dilemmaHandler);
    }
    
    @Override
    protected void execute(IProgressMonitor monitor) throws FileSystemException,
            TeamRepositoryException
    {
        Collection<Collection<ILocalConflict>> contextBuckets = conflicts.getPartitionedConflicts();
        // Each bucket gets one unit of progress; with no conflicts added, doExecute is never
        // called.
        SubMonitor progress = SubMonitor.convert(monitor, contextBuckets.size());
        
        for ( Collection<ILocalConflict> collection : contextBuckets )
        {
            doExecute(collection, progress.newChild(1) );
        }       
    }

    /**
     * Each call receives a non-empty list, since a bucket is only created when a conflict is put
     * into it.
     */
    protected abstract void doExecute( Collection<ILocalConflict> conflictsToResolve, IProgressMonitor monitor ) throws FileSystemException,TeamRepositoryException;
    
    /**
     * Adds conflicts to resolve to the operation
     */
    public void addConflictsToResolve( Collection<ILocalConflict> conflictDescriptors )
    {
        if ( conflictDescriptors == null )
            throw new IllegalArgumentException();
                
        // A null element inside the collection throws from add, and the elements before it stay
        // stored.
        conflicts.addAll( conflictDescriptors );
    }
    
    public void addConflictToResolve( ILocalConflict conflictDescriptor )
    {
        if ( conflictDescriptor == null )
            throw new IllegalArgumentException();
                
        conflicts.add( conflictDescriptor );
    }
}
