/*
 * Offers a lazily created porting handler for completing the current patch. It adds fixed answers
 * for unresolved and unchecked-in changes.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.scm.common.IVersionableChange;

import java.util.Collection;
import java.util.Map;

public class CompleteCurrentPatchDilemmaHandler extends AbstractPortingDilemmaHandler {
    private static CompleteCurrentPatchDilemmaHandler instance;

    public static CompleteCurrentPatchDilemmaHandler getTypedDefault() {
        if (instance == null) {
            instance = new CompleteCurrentPatchDilemmaHandler();
        }
        return instance;
    }

    protected CompleteCurrentPatchDilemmaHandler() {
        super();
    }

    public int unresolvedChanges(Collection<IVersionableChange> unresolvedChanges) {
        return 2;
    }

    /**
     * Final, so subclasses customise through evaluateUncheckedInChanges. A 0 from that hook
     * becomes 2 and other values pass through, so this method never returns 0.
     */
    @Override
    public final int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> changes) {
        int result = evaluateUncheckedInChanges(changes);
        // a result of 0 is turned into 2
        if (result == 0) {
            return 2;
        }
        return result;
    }

    /**
     * The default hook result is 2, which the wrapper returns unchanged.
     */
    protected int evaluateUncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> changes) {
        return 2;
    }

    public static UpdateDilemmaHandler getDefault() {
        return getTypedDefault();
    }
    
}
