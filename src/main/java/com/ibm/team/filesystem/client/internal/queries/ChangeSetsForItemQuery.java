/*
 * Finds every change set that touches one item in a repository and returns them as full change-set
 * items rather than handles. compute sends the search through the workspace manager and then
 * fetches the items, while equals and hashCode make two queries for the same repository object,
 * item and search flag one key in QueryCache, so the fetch runs once per key.
 */
package com.ibm.team.filesystem.client.internal.queries;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ChangeSetsForItemQuery extends AbstractQuery {

	private ITeamRepository repo;
	private ItemId item;
	private boolean searchIntermediates;

	public ChangeSetsForItemQuery(ITeamRepository repo, ItemId item, boolean searchIntermediates) {
		this.repo = repo;
		this.item = item;
		this.searchIntermediates = searchIntermediates;
	}

	public ChangeSetsForItemQuery(ITeamRepository repo, ItemId item) {
		this(repo, item, false);
	}

	public List compute(IProgressMonitor mon) throws TeamRepositoryException {
		IChangeSetSearchCriteria criteria = IChangeSetSearchCriteria.FACTORY.newInstance();
		criteria.setItem((IVersionableHandle) item.toHandle());
		criteria.setSearchIntermediatesForItem(searchIntermediates);
		IWorkspaceManager manager = SCMPlatform.getWorkspaceManager(repo);
		// Integer.MAX_VALUE is passed as the result limit so the search returns all matches; the
		// handles are then fetched in one call so filters can read each change set's changes.
		List<IChangeSetHandle> query = manager.findChangeSets(criteria, Integer.MAX_VALUE, mon);
		return repo.itemManager().fetchCompleteItems(query, 0, mon);
	}

	public boolean equals(Object obj) {
		if (obj instanceof ChangeSetsForItemQuery) {
			ChangeSetsForItemQuery other = (ChangeSetsForItemQuery) obj;
			// The repository is compared by identity, not by equals.
			if (other.repo == this.repo) {
				if (other.item.equals(this.item) && other.searchIntermediates == this.searchIntermediates) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		return super.equals(obj);
	}

	/**
	 * searchIntermediates is left out of the hash, so queries that differ only in it share a hash
	 * yet still compare unequal.
	 */
	public int hashCode() {
		return repo.hashCode() + item.hashCode();
	}

}
