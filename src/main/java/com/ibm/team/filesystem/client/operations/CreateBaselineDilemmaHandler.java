/*
 * Supplies a lazily created change-history handler for baseline creation. Each of its questions
 * answers 2 without reading its arguments: conflicted configurations, active change sets, and
 * inaccessible or missing subcomponents. getDefault returns the same instance typed as
 * UpdateDilemmaHandler.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.internal.operations.ChangeHistoryChangeSetsDilemmaHandler;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class CreateBaselineDilemmaHandler extends ChangeHistoryChangeSetsDilemmaHandler {

    private static CreateBaselineDilemmaHandler instance;

    /**
     * This class declares no constructor, unlike its siblings, so the implicit public one lets
     * callers create instances besides the shared one.
     */
    public static CreateBaselineDilemmaHandler getTypedDefault() {
        if (instance == null) {
            instance = new CreateBaselineDilemmaHandler();
        }
        return instance;
    }

    /**
     * There are two overloads, one taking a List and one a Set plus a monitor. Overriding one
     * leaves the other still answering 2.
     */
    public int conflictedConfigurations(List<ConfigurationFacade> conflictedConfigurations) {
        return 2;
    }

    public int conflictedConfigurations(Set<ConfigurationFacade> conflictedConfigurations, IProgressMonitor monitor) {
        return 2;
    }

    /**
     * @param streams
     * @param monitor
     * @return
     */
    public int conflictedConfigurationsInSubcomponents(Set<ConfigurationFacade> streams, IProgressMonitor monitor) {
        return 2;
    }

    /**
     * @param configurationsToChangeSets
     * @param monitor
     * @return
     */
    public int activeChangeSetsInSubcomponents(Map<ConfigurationFacade,Collection<IChangeSetHandle>> configurationsToChangeSets,
            IProgressMonitor monitor) {
        // The map pairs each configuration with change set handles. The default ignores it, so an
        // empty or null map gives the same result.
        return 2;
    }

    /**
     * @param streams
     *            the inaccessible streams
     * @param monitor
     * @return
     */
    public int inaccessibleSubcomponents(Set<ConfigurationFacade> streams, IProgressMonitor monitor) {
        return 2;
    }

    /**
     * @param streams
     *            the not-in-workspace streams
     * @param monitor
     * @return
     */
    public int subcomponentsNotInWorkspace(Set<ConfigurationFacade> streams, IProgressMonitor monitor) {
        return 2;
    }

    public static UpdateDilemmaHandler getDefault() {
        return getTypedDefault();
    }
}
