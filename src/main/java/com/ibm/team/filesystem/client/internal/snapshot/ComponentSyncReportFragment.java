/*
 * Holds one component's part of a synchronization report: the baselines involved, their common
 * ancestor, an era report fragment of extra change sets, and the full list of change set ids.
 * Reports built from an era fragment alone carry no baselines and the null baseline id as
 * ancestor, and computeNetChange then hands back that fragment unchanged. Once baselines are
 * present it instead wraps the full change set list in a new fragment. Lists are stored as given,
 * not copied.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.filesystem.client.internal.era.EraSyncReportFragment;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ComponentSyncReportFragment {

    private List<ItemId<IBaseline>> baselines;
    private EraSyncReportFragment changeSets;
    private ItemId<IBaseline> commonAncestor;
    private List<ItemId<IChangeSet>> allChangeSets;
    
    /**
     * One shared instance backs every emptyReport call, built from immutable empty lists, the null
     * baseline id and an empty era fragment.
     */
    private static ComponentSyncReportFragment emptyReport = new ComponentSyncReportFragment(Collections.<ItemId<IBaseline>>emptyList(), 
                                                                                             ItemId.getNullItem(IBaseline.ITEM_TYPE), 
                                                                                             EraSyncReportFragment.emptyReport(), 
                                                                                             Collections.<ItemId<IChangeSet>>emptyList());
    
    public ComponentSyncReportFragment(List<ItemId<IBaseline>> baselines, 
                               ItemId<IBaseline> ancestor,
                               EraSyncReportFragment additionalChangeSets, 
                               List<ItemId<IChangeSet>> allChangeSets) {
        this.baselines = baselines;
        this.changeSets = additionalChangeSets;
        this.commonAncestor = ancestor;
        this.allChangeSets = allChangeSets;
    }
    
    public static ComponentSyncReportFragment emptyReport() {
        return emptyReport;
    }
    
    /**
     * The era fragment's own change set list doubles as the full list, so both views of the change
     * sets agree for reports without baselines.
     */
    public static ComponentSyncReportFragment createFrom(EraSyncReportFragment eraSyncReport) {
        return new ComponentSyncReportFragment(Collections.<ItemId<IBaseline>>emptyList(),
                                               ItemId.getNullItem(IBaseline.ITEM_TYPE),
                                               eraSyncReport,
                                               eraSyncReport.getChangeSets());
        
    }
    
    /**
     * With no baselines the stored fragment is the net change; otherwise, for example with two
     * baselines and three extra change sets, the result is a fresh fragment over allChangeSets
     * rather than the stored extra change sets.
     */
    public EraSyncReportFragment computeNetChange(ITeamRepository repo, IProgressMonitor monitor) throws TeamRepositoryException {
        if (baselines.isEmpty()) {
            return changeSets;
        }
        return new EraSyncReportFragment(allChangeSets);
    }
    
    public ItemId<IBaseline> commonAncestor() {
        return commonAncestor;
    }
    
    public List<ItemId<IBaseline>> getBaselines() {
        return baselines;
    }

    public EraSyncReportFragment getChangeSets() {
        return changeSets;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals and leaves allChangeSets out, so two reports that
        // differ only in that list are equal and hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((baselines == null) ? 0 : baselines.hashCode());
        result = prime * result + ((changeSets == null) ? 0 : changeSets.hashCode());
        result = prime * result + ((commonAncestor == null) ? 0 : commonAncestor.hashCode());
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
        ComponentSyncReportFragment other = (ComponentSyncReportFragment) obj;
        if (baselines == null) {
            if (other.baselines != null)
                return false;
        } else if (!baselines.equals(other.baselines))
            return false;
        if (changeSets == null) {
            if (other.changeSets != null)
                return false;
        } else if (!changeSets.equals(other.changeSets))
            return false;
        if (commonAncestor == null) {
            if (other.commonAncestor != null)
                return false;
        } else if (!commonAncestor.equals(other.commonAncestor))
            return false;
        return true;
    }

    public boolean isEmpty() {
        // commonAncestor and allChangeSets play no part here: a report with no baselines and an
        // empty era fragment counts as empty whatever its full change set list holds.
        if (baselines.isEmpty() && changeSets.isEmpty()) {
            return true;
        }
        return false;
    }
    
    
}
