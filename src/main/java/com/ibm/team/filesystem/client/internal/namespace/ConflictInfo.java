/*
 * Wraps an item conflict report and tests whether a versionable state is one of its ancestor,
 * proposed or selected states. equals and hashCode delegate to the report, so the constructor's
 * argument must be non-null for them to work.
 */
package com.ibm.team.filesystem.client.internal.namespace;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;

public class ConflictInfo {
    private IItemConflictReport icr;
    
    public ConflictInfo(IItemConflictReport icr) {
        this.icr = icr;
    }
    
    public boolean isConflictPoint(IVersionableHandle afterState) {
        // A null state counts as a conflict point unless all three report states are present. If
        // any one is missing, the result is true.
        if (afterState == null) {
            if (icr.getCommonAncestorState() != null && icr.getProposedContributorState() != null && icr.getSelectedContributorState() != null)
                return false;
            return true;
        }
        // States are compared by state id in the order ancestor, proposed, selected, and the first
        // match returns true.
        if (icr.getCommonAncestorState() != null && icr.getCommonAncestorState().sameStateId(afterState))
            return true;
        if (icr.getProposedContributorState() != null && icr.getProposedContributorState().sameStateId(afterState))
            return true;
        if (icr.getSelectedContributorState() != null && icr.getSelectedContributorState().sameStateId(afterState))
            return true;
        return false;
    }

    
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object otherObject){
        if (this == otherObject) return true;
        if (otherObject instanceof ConflictInfo){
            ConflictInfo other = (ConflictInfo) otherObject;
            return other.icr.equals(icr);
        }
        return false;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode(){
        return icr.hashCode();
    }
}
