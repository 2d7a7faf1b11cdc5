/*
 * Resolves the project area of a workspace or baseline set for client code by delegating to the
 * shared common utilities, passing in a fetcher that loads items through the given repository's
 * item manager. Each public overload builds a fresh fetcher over its repository, so no state is
 * kept between calls.
 */
package com.ibm.team.filesystem.client.internal.gc;

import com.ibm.team.filesystem.common.internal.gc.CommonContextUtilities;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public final class ContextUtilities {
    /**
     * Adapts a team repository to the fetcher interface the common utilities need, so the same
     * lookup logic can run against the client item manager.
     */
    private static final class ItemFetcher implements CommonContextUtilities.IItemFetcher {
        private final ITeamRepository repo;

        public ItemFetcher(ITeamRepository repo) {
            this.repo = repo;
        }

        public <T extends IItem> Map<UUID, T> fetchCompleteItems(Collection<? extends IItemHandle> itemHandles, Class<T> type, IProgressMonitor monitor) throws TeamRepositoryException {
            // Copies the handles into a list so the request and the later pairing walk them in the
            // same order.
            List<IItemHandle> handleList = NewCollection.arrayList(itemHandles);
            List<IItem> items = repo.itemManager().fetchCompleteItems(handleList, 0, monitor);
            Map<UUID, T> result = NewCollection.hashMap();
            Iterator<IItemHandle> handleIter = handleList.iterator();
            Iterator<IItem> itemIter = items.iterator();
            // Pairs handles and items by position, relying on the fetched list following the
            // handle order; the loop is bounded by the item list, and a fetched item not of the
            // requested type makes type.cast throw ClassCastException.
            while(itemIter.hasNext()) {
                result.put(handleIter.next().getItemId(), type.cast(itemIter.next()));
            }
            return result;
        }

        public <T extends IItem> T fetchCompleteItem(IItemHandle itemHandle, Class<T> type, IProgressMonitor monitor) throws TeamRepositoryException, ItemNotFoundException {
            return type.cast(repo.itemManager().fetchCompleteItem(itemHandle, 0, monitor));
        }
    }

    /**
     * Throws so the class cannot be instantiated, even reflectively; it only offers static
     * methods.
     */
    private ContextUtilities() {
        throw new RuntimeException("Do not create instances of " + getClass().getName()); //$NON-NLS-1$
    }

    /**
     * Each overload follows the same pattern: wrap the repository in a new fetcher and let the
     * common code perform the lookup.
     */
    public static IProjectAreaHandle getProjectArea(IWorkspaceHandle handle, ITeamRepository repo, IProgressMonitor monitor) throws TeamRepositoryException {
        return CommonContextUtilities.getProjectArea(handle, new ItemFetcher(repo), monitor);
    }

    public static IProjectAreaHandle getProjectArea(IWorkspace workspace, ITeamRepository repo, IProgressMonitor monitor) throws TeamRepositoryException {
        return CommonContextUtilities.getProjectArea(workspace, new ItemFetcher(repo), monitor);
    }

    public static IProjectAreaHandle getProjectArea(IBaselineSetHandle handle, ITeamRepository repo, IProgressMonitor monitor) throws TeamRepositoryException {
        return CommonContextUtilities.getProjectArea(handle, new ItemFetcher(repo), monitor);
    }

    public static IProjectAreaHandle getProjectArea(IBaselineSet snapshot, ITeamRepository repo, IProgressMonitor monitor) throws TeamRepositoryException {
        return CommonContextUtilities.getProjectArea(snapshot, new ItemFetcher(repo), monitor);
    }
}
