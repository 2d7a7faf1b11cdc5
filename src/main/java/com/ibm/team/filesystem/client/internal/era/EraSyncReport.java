package com.ibm.team.filesystem.client.internal.era;

import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The EraSyncReport is a way to associate Era information with the ChangeSets returned from a Sync. It holds an incoming and an outgoing
 * {@link EraSyncReportFragment}, each consisting of the sync information itself as a List of ChangeSet ItemIds, the set of changesets
 * that were found to also be closed, and the active change set states.
 */
public class EraSyncReport {
    private EraSyncReportFragment incoming;
    private EraSyncReportFragment outgoing;
    
    public EraSyncReport() {
        this.incoming = EraSyncReportFragment.emptyReport();
        this.outgoing = EraSyncReportFragment.emptyReport();
    }

    public EraSyncReport(EraSyncReportFragment incoming, EraSyncReportFragment outgoing) {
        super();
        this.incoming = incoming;
        this.outgoing = outgoing;
    }
    
    public EraSyncReport(List<ItemId<IChangeSet>> incoming, List<ItemId<IChangeSet>> outgoing) {
        this(new EraSyncReportFragment(incoming), new EraSyncReportFragment(outgoing));
    }

    public EraSyncReport(List<ItemId<IChangeSet>> incoming, List<ItemId<IChangeSet>> outgoing, Set<ItemId<IChangeSet>> incomingCloses, Set<ItemId<IChangeSet>> outgoingCloses,
        Map<ItemId<IChangeSet>, StateId<IChangeSet>> incomingActiveChanges, Map<ItemId<IChangeSet>, StateId<IChangeSet>> outgoingActiveChanges) {

        this(new EraSyncReportFragment(incoming, incomingActiveChanges, incomingCloses), new EraSyncReportFragment(outgoing, outgoingActiveChanges, outgoingCloses));
    }


    
    public EraSyncReportFragment getIncoming() {
        return incoming;
    }

    public EraSyncReportFragment getOutgoing() {
        return outgoing;
    }

    public List<ItemId<IChangeSet>> getIncomingIds() {
        return incoming.getChangeSets();
    }
    
    public List<ItemId<IChangeSet>> getOutgoingIds() {
        return outgoing.getChangeSets();
    }

    /**
     * Merges another report into this one. The incoming and outgoing change sets of both reports are concatenated, and change sets
     * present on both sides are removed from each side. Closed change sets are merged and filtered the same way, and active change
     * states belonging to any closed change set are dropped, with the states of the other report taking precedence.
     * <p>
     * @param other The other report to fold into this one
     * @return A merged <code>EraSyncReport</code>
     */
    public EraSyncReport append(EraSyncReport other) {
        // filter across the two incoming and two outgoing

        List allIncoming = append(incoming.getChangeSets(), other.getIncomingIds());
        List allOutgoing = append(outgoing.getChangeSets(), other.getOutgoingIds());

        // Each side is filtered against the other's full list before either is reduced, so a
        // change set present on both sides drops out of both.
        List finalIncoming = filterDupes(allIncoming, allOutgoing);
        // Must use allIncoming, not finalIncoming, or the symmetric removal would be lost.
        List finalOutgoing = filterDupes(allOutgoing, allIncoming);

        Set<ItemId<IChangeSet>> allIncomingClosed = union(incoming.getCloses(), other.getIncoming().getCloses());
        Set<ItemId<IChangeSet>> allOutgoingClosed = union(outgoing.getCloses(), other.getOutgoing().getCloses());

        Set<ItemId<IChangeSet>> finalIncomingClosed = filter(allIncomingClosed, allOutgoingClosed);
        Set<ItemId<IChangeSet>> finalOutgoingClosed = filter(allOutgoingClosed, allIncomingClosed);
        
        // Closed sets are joined before filtering, so active states of any change set closed on
        // either side are dropped from both results.
        Set allClosed = union(allIncomingClosed,  allOutgoingClosed);
        
        Map<ItemId<IChangeSet>, StateId<IChangeSet>> allIncomingChanges =
            computeChanges(getIncoming().getActiveChangeStates(), other.getIncoming().getActiveChangeStates(), allClosed);
        Map<ItemId<IChangeSet>, StateId<IChangeSet>> allOutgoingChanges =
            computeChanges(getOutgoing().getActiveChangeStates(), other.getOutgoing().getActiveChangeStates(), allClosed);
        
        return new EraSyncReport(finalIncoming, finalOutgoing, finalIncomingClosed, finalOutgoingClosed, allIncomingChanges, allOutgoingChanges);
    }

    /**
     * Filter the input list by eliminating from it any Object contained in the other collection, as well as repeated Objects
     * @param input The input list from which Objects are removed
     * @param toExclude  elements from this collection are removed from the input list, the two are not modified
     * @return The input list itself if either argument is empty, otherwise a new list with the excluded elements and duplicates removed
     */
    private static List filterDupes(List input, Collection toExclude) {
        // With nothing to exclude the input comes back as is, so duplicates inside it are kept in
        // that case only.
        if (toExclude.isEmpty() || input.isEmpty()) {
            return input;
        }
        List result = new ArrayList();
        // Seeded with the excluded items; each kept item is added too, so later repeats are
        // skipped. For [a, b, a] excluding [b] the result is [a].
        HashSet blocked = new HashSet(toExclude);
        blocked.addAll(toExclude);
        for (Iterator iter = input.iterator(); iter.hasNext();) {
            Object next = iter.next();
            if (blocked.contains(next)) {
                continue;
            }
            blocked.add(next);
            result.add(next);
        }
        return result;
    }

    /**
     * Returns one of the arguments itself when the other is empty, so the result may share storage
     * with an input.
     */
    private static List append(List input1, List input2) {
        if (input2.isEmpty()) {
            return input1;
        }
        if (input1.isEmpty()) {
            return input2;
        }
        ArrayList result = new ArrayList();
        result.addAll(input1);
        result.addAll(input2);
        return result;
    }

    /**
     * Returns the input set itself when nothing is excluded.
     */
    private Set filter(Set input, Set toExclude) {
        if (toExclude.isEmpty()) {
            return input;
        }
        HashSet result = new HashSet();
        for (Iterator iter = input.iterator(); iter.hasNext();) {
            Object next = iter.next();
            if (!toExclude.contains(next)) {
                result.add(next);
            }
        }
        return result;
    }

    /**
     * May return one of the argument sets unchanged rather than a copy.
     */
    private static <T> Set<T> union(Set<T> set1, Set<T> set2) {
        if (set1.isEmpty()) {
            return set2;
        }

        if (set2.isEmpty()) {
            return set1;
        }

        HashSet<T> result = NewCollection.hashSet();
        result.addAll(set1);
        result.addAll(set2);
        return result;
    }

    /**
     * Merge a LOWER PRIORITY map of change states with a higher priority map of change states and exclude from the result any active
     * changes whose change set is in the filter set.
     * @param firstInputSet The lowest priority states
     * @param overrideInputSet The states that override those of the first input
     * @param filterSet The set of ItemId of ChangeSets that need to be excluded from the result
     * @return A map of change set ItemIds to their selected states
     */
    private Map<ItemId<IChangeSet>, StateId<IChangeSet>> computeChanges(Map<ItemId<IChangeSet>, StateId<IChangeSet>> firstInputSet,
        Map<ItemId<IChangeSet>, StateId<IChangeSet>> overrideInputSet,
        Set<ItemId<IChangeSet>> filterSet) {
        // Returns the shared immutable empty map when both inputs are empty.
        if (firstInputSet.isEmpty() && overrideInputSet.isEmpty()) {
            return Collections.EMPTY_MAP;
        }
        HashMap<ItemId<IChangeSet>, StateId<IChangeSet>> stateSelections = NewCollection.hashMap();
        // Keys come from each state's own item id, not the map keys.
        for (StateId<IChangeSet> next : firstInputSet.values()) {
            ItemId<IChangeSet> itemId = next.getItemId();
            if (!filterSet.contains(itemId)) {
                stateSelections.put(itemId, next);
            }
        }
        for (StateId<IChangeSet> next : overrideInputSet.values()) {
            ItemId<IChangeSet> itemId = next.getItemId();
            if (!filterSet.contains(itemId)) {
                stateSelections.put(itemId, next);
            }
        }
        return stateSelections;
    }

}
