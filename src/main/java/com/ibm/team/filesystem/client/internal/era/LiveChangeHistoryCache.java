/*
 * Gathers the recent deliveries of a namespace's component, together with its current and previous
 * change histories, and keeps the results in a static map keyed by namespace. For a workspace
 * connection, a cached entry is reused while the component's change history time still has the
 * same string form. When the time is stale, the descriptor is fetched again, and the result is
 * stored only if the time did not change during the fetch. Other connections get their data from
 * the namespace's era descriptor, and those results are never cached. Several failure cases
 * produce an empty result.
 */
package com.ibm.team.filesystem.client.internal.era;

import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.util.ConnectionUtil;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.collection.SoftValueMap;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IChangeHistoryDescriptor;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IChangeHistoryEntryChange;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentComponentInfo;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class LiveChangeHistoryCache {

    /**
     * Immutable result holder; syncTime is null for results built outside the workspace path, and
     * previous or current may also be null.
     */
    public static final class CachedChangeHistory {

        private ISyncTime syncTime;
        private List<DeliveryInfo> recent;
        private IChangeHistory previous;
        private IChangeHistory current;

        public CachedChangeHistory(ISyncTime syncTime, List<DeliveryInfo> recent, IChangeHistory previous, IChangeHistory current) {
            this.syncTime = syncTime;
            this.recent = recent;
            this.previous = previous;
            this.current = current;
        }

        public ISyncTime getSyncTime() {
            return syncTime;
        }

        public List<DeliveryInfo> getRecent() {
            return recent;
        }

        public IChangeHistory getPrevious() {
            return previous;
        }

        public IChangeHistory getCurrent() {
            return current;
        }
    }

    /**
     * Shared by all callers; every read and write is done while holding the map's own monitor.
     */
    private static SoftValueMap<WorkspaceNamespace, CachedChangeHistory> cache = new SoftValueMap<WorkspaceNamespace, CachedChangeHistory>();

    /**
     * Wraps each change history entry in a DeliveryInfo, keeping the original order.
     */
    private static List<DeliveryInfo> getDeliveries(List<IChangeHistoryEntryChange> recent) {
        ArrayList<DeliveryInfo> changeSets = NewCollection.arrayList();
        for (Iterator iter = recent.iterator(); iter.hasNext();) {
            IChangeHistoryEntryChange next = (IChangeHistoryEntryChange)iter.next();
            changeSets.add(new DeliveryInfo(next));
        }
        return changeSets;
    }

    /**
     * Return the recent deliveries into the current history, together with the current and previous change histories.
     * For workspace connections the result is cached per namespace and reused while the component's change history time is unchanged.
     */
    public static CachedChangeHistory fetchRecent(WorkspaceNamespace namespace, IProgressMonitor monitor) throws TeamRepositoryException {
        try {
            // Progress budget of 100: 50 for creating the context, and the rest for either the era
            // path (20+20+10) or the descriptor fetch loop.
            SubMonitor progress = SubMonitor.convert(monitor, 100);

            // Context creation can throw ItemNotFoundException, which the catch below turns into
            // an empty result.
            IItemContext context = namespace.createContext(progress.newChild(50));
            IConnection connection = context.getConnection();
            IWorkspaceConnection wc = null;
            // Only workspace connections expose component info and a change history time, which
            // are needed for caching; any other connection goes the era descriptor route.
            if (connection instanceof IWorkspaceConnection) {
                wc = (IWorkspaceConnection)connection;
            } else {
                // try to build an era descriptor
                EraDescriptor era = context.getChangeSets(progress.newChild(20));
                // When there is no previous era, the previous history stays null.
                EraDescriptor previous = era.getPreviousEra(progress.newChild(20));
                IChangeHistory current = era.getChangeHistory();
                IChangeHistory history = previous == null ? null : previous.getChangeHistory();
                // Built with a null sync time and not put in the cache, so this path runs in full
                // on every call.
                return new CachedChangeHistory(null, era.getDeliveries(progress.newChild(10)), history, current);
            }

            IComponentHandle componentHandle = (IComponentHandle)context.getComponent().toHandle();
            ICurrentComponentInfo componentInfo = wc.getComponentInfo(componentHandle);

            // A hit counts only if the component's current change history time matches the time
            // stored with the entry; on a mismatch control falls through and the data is fetched
            // again.
            synchronized (cache) {
                CachedChangeHistory cachedResult = cache.get(namespace);
                if (cachedResult != null) {
                    ISyncTime syncTime = componentInfo.changeHistoryTime();
                    if (compareSyncTimes(syncTime, cachedResult.getSyncTime())) {
                        return cachedResult;
                    }
                }
            }

            IChangeHistory changeHistory;
            IChangeHistory previous;
            List<IChangeHistoryEntryChange> changeSets;
            while (true) {
                // Resets the budget on each retry, so progress keeps moving no matter how many
                // passes the loop takes.
                progress.setWorkRemaining(100);
                // Read before the fetch so the time can be checked again after it; this detects
                // changes made while the descriptor was being fetched.
                ISyncTime syncTime = componentInfo.changeHistoryTime();
                if (!ConnectionUtil.hasComponent(wc, context.getComponent())) {
                    // A component that is no longer in the workspace gives an empty result, and
                    // the cache is not touched.
                    return new CachedChangeHistory(null, Collections.<DeliveryInfo>emptyList(), null, null);
                }
                changeHistory = wc.changeHistory(componentHandle);
                IChangeHistoryDescriptor descriptor = changeHistory.getHistoryDescriptor(true, progress.newChild(94));
                previous = descriptor.previousHistory();
                changeSets = descriptor.recent();
                ISyncTime syncTime3 = componentInfo.changeHistoryTime();
                // Stores and returns the result only when the time did not change during the
                // fetch; otherwise the loop tries again.
                if (compareSyncTimes(syncTime, syncTime3)) {
                    synchronized (cache) {
                        CachedChangeHistory result = new CachedChangeHistory(syncTime, getDeliveries(changeSets), previous, changeHistory);
                        cache.put(namespace, result);
                        return result;
                    }
                }
                // else loop
            }
        } catch (ItemNotFoundException e) {
            // A missing item, a component not in the workspace or an illegal argument each give an
            // empty result with a null sync time, and nothing is cached.
            return new CachedChangeHistory(null, Collections.<DeliveryInfo>emptyList(), null, null);
        } catch (ComponentNotInWorkspaceException e) {
            return new CachedChangeHistory(null, Collections.<DeliveryInfo>emptyList(), null, null);
        } catch (IllegalArgumentException e) {
            return new CachedChangeHistory(null, Collections.<DeliveryInfo>emptyList(), null, null);
        }
    }

    /*
     * Sync times are compared by their string form.
     */
    private static boolean compareSyncTimes(ISyncTime syncTime, ISyncTime syncTime2) {
        // Two times count as equal exactly when their string forms are identical.
        return syncTime.toString().equals(syncTime2.toString());
    }
}
