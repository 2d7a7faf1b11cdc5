/*
 * Value record pairing a delivered change set with who delivered it and when, built from a change
 * history entry or from the three values directly. Its fields are set only in the constructors.
 * Equality and hashing use all three fields with null-safe comparisons, so records match by value
 * in lists and maps. The static helpers turn history entries into records and reduce records back
 * to change-set ids.
 */
package com.ibm.team.filesystem.client.internal.era;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.scm.common.IChangeHistoryEntry;
import com.ibm.team.scm.common.IChangeHistoryEntryChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Contains ItemId of a change set and its timestamp (that can be derived from a {@link IChangeHistoryEntry}).
 */
public final class DeliveryInfo {
    private ItemId<IChangeSet> changeSet;
    private ItemId<IContributor> deliveredBy;
    private Date timestamp;
    
    /**
     * A history entry without a creator gets the null contributor item instead of null, so
     * deliveredBy is non-null on this path.
     */
    public DeliveryInfo(IChangeHistoryEntryChange historyEntry) {
        this(new ItemId<IChangeSet>(historyEntry.changeSet()), 
                historyEntry.createdBy() != null
                        ? new ItemId<IContributor>(historyEntry.createdBy())
                        : ItemId.getNullItem(IContributor.ITEM_TYPE), 
                historyEntry.creationDate());
    }

    public DeliveryInfo(ItemId<IChangeSet> changeSet, ItemId<IContributor> deliveredBy, Date timestamp) {
        this.changeSet = changeSet;
        this.deliveredBy = deliveredBy;
        this.timestamp = timestamp;
    }

    public ItemId<IChangeSet> getChangeSet() {
        return changeSet;
    }

    public ItemId<IContributor> getDeliveredBy() {
        return deliveredBy;
    }

    public Date getDeliveryDate() {
        return timestamp;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null-safe combination of the three fields by multiplying by 31, matching the null
        // handling in equals.
        result = prime * result + ((changeSet == null) ? 0 : changeSet.hashCode());
        result = prime * result + ((deliveredBy == null) ? 0 : deliveredBy.hashCode());
        result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DeliveryInfo other = (DeliveryInfo) obj;
        if (changeSet == null) {
            if (other.changeSet != null)
                return false;
        } else if (!changeSet.equals(other.changeSet))
            return false;
        if (deliveredBy == null) {
            if (other.deliveredBy != null)
                return false;
        } else if (!deliveredBy.equals(other.deliveredBy))
            return false;
        if (timestamp == null) {
            if (other.timestamp != null)
                return false;
        } else if (!timestamp.equals(other.timestamp))
            return false;
        return true;
    }

    public static List<DeliveryInfo> createFromChangeHistory(List<? extends IChangeHistoryEntry> history) {
        List<DeliveryInfo> result = new ArrayList<DeliveryInfo>(history.size());
        for (IChangeHistoryEntry chg : history) {
            // Skips entries that are not IChangeHistoryEntryChange, so the result may be shorter
            // than the history. Input order is kept.
            if (chg instanceof IChangeHistoryEntryChange) {
                result.add(new DeliveryInfo((IChangeHistoryEntryChange) chg));
            }
        }
        return result;
    }

    /**
     * Keeps the input order and any duplicates.
     */
    public static List<ItemId<IChangeSet>> getChangeSetList(List<DeliveryInfo> info) {
        List<ItemId<IChangeSet>> changeSets = NewCollection.arrayList();
        for (Iterator<DeliveryInfo> iter = info.iterator(); iter.hasNext(); ) {
            DeliveryInfo next = iter.next();
            changeSets.add(next.getChangeSet());
        }
        return changeSets;
    }
    
    @Override
    public String toString() {
    	// Needs non-null changeSet and timestamp, unlike equals and hashCode. The date is
    	// formatted with the deprecated locale-dependent toLocaleString.
    	return new StringBuilder("DeliveryInfo(").append(changeSet.getItemUUID().getUuidValue()).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
    			.append(timestamp.toLocaleString()).append(")").toString(); //$NON-NLS-1$
    }

}
