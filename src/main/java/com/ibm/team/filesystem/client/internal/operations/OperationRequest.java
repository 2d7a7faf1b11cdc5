/*
 * Holds what an operation targets in a workspace: change sets, baselines and components, plus an
 * optional sync report, a source workspace, an optional source repository and a replace flag. Add
 * methods append items whose item id is not already present, and getters hand out read-only views.
 * clearChanges and getAffectedConfigurations both fetch items from the source repository, which is
 * optionalSource when set and otherwise the workspace's own repository. clearChanges drops the
 * entries of one component, and getAffectedConfigurations maps every entry to a configuration of
 * the target workspace, which getAffectedComponents reduces to component handles.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class OperationRequest {
	
	private final IWorkspaceConnection workspace;
	/**
	 * Stays null when built with the first constructor until setReport is called.
	 */
	private IChangeHistorySyncReport syncReport;
	/**
	 * Not final because clearChanges swaps in a filtered list.
	 */
	private List<IBaselineHandle> baselines;
    private List<IChangeSetHandle> changeSets;
    private final List<IComponentHandle> components;
    private final IWorkspaceConnection source;
    /**
     * May be null, in which case getSourceRepository falls back to the workspace's repository.
     */
    private ITeamRepository optionalSource;
    /**
     * Defaults to false; this class only stores it for callers.
     */
    private boolean replace;

    /**
     * Only workspace and changeSets are checked, so source and the repository may be null here.
     * The given changeSets list is stored as is, so addChangeSet writes into the caller's list.
     */
    public OperationRequest(IWorkspaceConnection workspace, ITeamRepository optionalSourceRepository, List<IChangeSetHandle> changeSets, IWorkspaceConnection source) {
    	if (workspace == null) throw new IllegalArgumentException();
    	if (changeSets == null) throw new IllegalArgumentException();
    	
    	this.workspace = workspace;
    	this.optionalSource = optionalSourceRepository;
    	this.changeSets = changeSets;
    	// These empty lists are mutable, so addComponent and addBaseline work on a request built
    	// this way.
    	this.components = new ArrayList<IComponentHandle>();
    	this.baselines = new ArrayList<IBaselineHandle>();
    	this.syncReport = null;
    	this.source = source;
    }

	/**
	 * Only workspace, syncReport, baselines, changeSets and source are checked.
	 */
	public OperationRequest(IWorkspaceConnection workspace, IChangeHistorySyncReport syncReport, 
    		List<IBaselineHandle> baselines, List<IChangeSetHandle> changeSets, IWorkspaceConnection source) {
    	// The components list starts as a new mutable empty list, so addComponent works.
    	this(workspace, syncReport, baselines, changeSets, new ArrayList<IComponentHandle>(), source);
    }
	
    /**
     * All six arguments must be non-null. The lists are stored as given, so the add methods change
     * the caller's lists and need them to be mutable.
     */
    public OperationRequest(IWorkspaceConnection workspace, IChangeHistorySyncReport syncReport, 
    		List<IBaselineHandle> baselines, List<IChangeSetHandle> changeSets, List<IComponentHandle> components, IWorkspaceConnection source) {
    	if (workspace == null) throw new IllegalArgumentException();
    	if (syncReport == null) throw new IllegalArgumentException();
    	if (baselines == null) throw new IllegalArgumentException();
    	if (changeSets == null) throw new IllegalArgumentException();
    	if (components == null) throw new IllegalArgumentException();
    	if (source == null) throw new IllegalArgumentException();

    	this.syncReport = syncReport;
    	this.baselines = baselines;
    	this.workspace = workspace;
    	this.changeSets = changeSets;
    	this.components = components;
    	this.source = source;
    }

    /**
     * Removes every change set and baseline that belongs to the given component. Components are
     * left alone. The ten progress units are split five and five between the two fetches. For
     * example, change sets A in component X and B in component Y, cleared for X, leave just [B].
     */
    public void clearChanges(IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException {
    	SubMonitor progress = SubMonitor.convert(monitor, 10);
    	
    	// An empty list skips the fetch, and so the call to the repository.
    	if (changeSets.size() > 0) {
    		// Only the component property is fetched, since it is all the filter reads.
    		List<IChangeSet> fullChangeSets = getSourceRepository().itemManager().fetchPartialItems(changeSets, 0, Collections.singletonList(IChangeSet.COMPONENT_PROPERTY), progress.newChild(5));
    		List<IChangeSetHandle> newChangeSets = new ArrayList();
    		for (IChangeSet changeSet : fullChangeSets) {
    			if (!changeSet.getComponent().sameItemId(component)) {
    				newChangeSets.add(changeSet);
    			}
    		}
    		// The field now points at a fresh list, so read-only views taken earlier from
    		// getChangeSets still show the old entries.
    		changeSets = newChangeSets;
    	}
    	
    	if (baselines.size() > 0) {
    		List<IBaseline> fullBaselines = getSourceRepository().itemManager().fetchPartialItems(baselines, 0, Collections.singletonList(IBaseline.COMPONENT_PROPERTY), progress.newChild(5));
    		List<IBaselineHandle> newBaselines = new ArrayList();
    		for (IBaseline baseline : fullBaselines) {
    			if (!baseline.getComponent().sameItemId(component)) {
    				newBaselines.add(baseline);
    			}
    		}
    		baselines = newBaselines;
    	}
    }

	private ITeamRepository getSourceRepository() {
		if (optionalSource != null) return optionalSource;
		return workspace.teamRepository();
	}
	
	/**
	 * Appends every fetched change set, baseline and component to the caller's determinants list.
	 * It returns one configuration per owning component, and the HashSet keeps facades that are
	 * equal only once.
	 */
	public Collection<ConfigurationFacade> getAffectedConfigurations(List<IAuditable> determinants, IProgressMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		
		HashSet<ConfigurationFacade> configurations = new HashSet<ConfigurationFacade>();
		if (!changeSets.isEmpty()) {
			List<IChangeSet> fullChangeSets = getSourceRepository().itemManager().fetchCompleteItems(changeSets, 0, monitor.newChild(50));
			determinants.addAll(fullChangeSets);
			for (IChangeSet changeSet : fullChangeSets) {
				// Each facade pairs the target workspace, not the source, with the item's
				// component.
				configurations.add(new ConfigurationFacade(workspace, changeSet.getComponent()));
			}
		}
		if (!baselines.isEmpty()) {
			List<IBaseline> fullBaselines = getSourceRepository().itemManager().fetchCompleteItems(baselines, 0, monitor.newChild(50));
			determinants.addAll(fullBaselines);
			for (IBaseline baseline : fullBaselines) {
				configurations.add(new ConfigurationFacade(workspace, baseline.getComponent()));
			}
		}
		if (!components.isEmpty()) {
			List<IComponent> fullComponents = getSourceRepository().itemManager().fetchCompleteItems(components, 0, monitor.newChild(50));
			// Fetched components only feed determinants; the facades below are built from the
			// stored handles.
			determinants.addAll(fullComponents);
			for (IComponentHandle componentHandle : components) {
				configurations.add(new ConfigurationFacade(workspace, componentHandle));
			}
		}
		
		return configurations;
    }
    
    public List<IComponentHandle> getAffectedComponents(IProgressMonitor monitor) throws TeamRepositoryException {
        // A throwaway list is passed because the determinants are not needed here.
        Collection<ConfigurationFacade> affected = getAffectedConfigurations(new ArrayList<IAuditable>(), monitor);
        List<IComponentHandle> affectedComponents = new ArrayList<IComponentHandle>(affected.size());
        for (ConfigurationFacade configurationDescriptor : affected) {
            affectedComponents.add(configurationDescriptor.getComponentHandle());
        }
        
        return affectedComponents;
    }

	public IWorkspaceConnection getWorkspace() {
		return workspace;
	}
	
	public IWorkspaceConnection getSourceWorkspace() {
		return source;
	}

	public IChangeHistorySyncReport getSyncReport() {
		return syncReport;
	}
	
	public void addBaseline(IBaselineHandle baseline) {
		for (IBaselineHandle b : baselines) {
			// The loop returns on the first match by item id, so an item already held is not added
			// twice.
			if (b.sameItemId(baseline) || baseline == null) return; 
		}
		this.baselines.add(baseline);
	}
	
	public void addBaseline(List<IBaselineHandle> baselines) {
		for (IBaselineHandle baseline : baselines) {
			// Each element goes through the single-item method, so duplicates inside the given
			// list are skipped as well.
			addBaseline(baseline);
		}
	}

	public void addChangeSet(IChangeSetHandle changeSet) {
		for (IChangeSetHandle cs : changeSets) {
			if (cs.sameItemId(changeSet) || changeSet == null) return;
		}
		this.changeSets.add(changeSet);
	}

	public void addChangeSet(List<? extends IChangeSetHandle> changeSets) {
		for (IChangeSetHandle changeSet : changeSets) {
			addChangeSet(changeSet);
		}
	}
	
	public void addComponent(IComponentHandle component) {
		for (IComponentHandle c : components) {
			if (c.sameItemId(component) || component == null) return;
		}
		this.components.add(component);
	}   
	
	public void addComponent(List<IComponentHandle> components) {
		for (IComponentHandle component : components) {
			addComponent(component);
		}
	}

	/**
	 * This is a view over the current list, so it shows later adds but not the list that
	 * clearChanges swaps in.
	 */
	public List<IBaselineHandle> getBaselines() {
		return Collections.unmodifiableList(baselines);
	}

	public List<IChangeSetHandle> getChangeSets() {
		return Collections.unmodifiableList(changeSets);	
	}

	public List<IComponentHandle> getComponents() {
		return Collections.unmodifiableList(components);	
	}

	public void setReport(IChangeHistorySyncReport report) {		
		this.syncReport = report;
	}

	public ITeamRepository getOptionalSourceRepository() {
		return optionalSource;
	}

	public boolean isReplace() {
		return replace;
	}

	public void setReplace(boolean replace) {
		this.replace = replace;
	}
}
