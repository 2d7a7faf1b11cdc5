/*
 * Builds the display labels for contexts by binding names into localized message templates with
 * NLS.bind. The overloads lead into a few base formatters: workspace connections split on
 * isStream, sharing descriptors split on whether they belong to a workspace, and the generic
 * connection overload picks a path by the connection's type.
 */
package com.ibm.team.filesystem.client.internal.namespace.impl;

import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IComponent;

import org.eclipse.osgi.util.NLS;

/**
 * Utility class, all the context naming conventions are located here!
 * 
 */
public class ContextNameUtil {
	
    public static String getContextName(IBaselineConnection baseline) {
	    return getContextName(baseline.getResolvedBaseline());
    }

	/**
	 * A baseline with an empty name is labelled by its id alone, turned into a string; otherwise
	 * the id and the name are bound together into the baseline label format.
	 */
	public static String getContextName(IBaseline baseline) {
		String name = baseline.getName();
        String id = "" + baseline.getId(); //$NON-NLS-1$
		if (name.length() > 0) {
			return NLS.bind(Messages.BaselineWrapper_baselineLabelFormat, id, name);
		}
        return id;
	}

	public static String getContextName(ITeamRepository repository) {		
		return NLS.bind(Messages.ContextNameUtil_0, repository.getName());
	}

    public static String getContextName(IWorkspaceConnection workspace, IComponent component) {
	    // A null component is replaced by a fixed message text in place of a component name.
	    String componentName = (component == null) ? Messages.ContextNameUtil_4 : component.getName();
	    return getContextName(workspace, componentName);
    }

	public static String getContextName(IWorkspaceConnection workspace, String componentName) {
		if(workspace.isStream()) {
			return getStreamContextName(workspace.getName(), componentName);
		} else {
			return getWorkspaceContextName(workspace.getName(), componentName);
		}
    
	}

	public static String getContextName(ISharingDescriptor descr) {
		// A descriptor not tied to a workspace is labelled as a baseline from its connection name
		// only, so the component name is dropped.
		if(descr.associatedWithWorkspace()) {
			return getWorkspaceContextName(descr.getConnectionName(), descr.getComponentName());
		}
		return getBaselineContextName(descr.getConnectionName());
	}

    public static String getStreamContextName(String workspaceName, String componentName) {
		return NLS.bind(Messages.ContextNameUtil_1, workspaceName, componentName);
	}

    public static String getWorkspaceContextName(String workspaceName, String componentName) {
		return NLS.bind(Messages.ContextNameUtil_2, workspaceName, componentName);
	}

    public static String getBaselineContextName(String baselineName) {
		return NLS.bind(Messages.ContextNameUtil_3, baselineName);
	}

    public static String getContextName(IConnection connection, IComponent component) {
    	// Workspace connections are checked first; any type other than workspace or baseline
    	// connection throws IllegalArgumentException.
    	if(connection instanceof IWorkspaceConnection) {
    		IWorkspaceConnection wc = (IWorkspaceConnection) connection;
    		return getContextName(wc, component);
    	}
    	if(connection instanceof IBaselineConnection) {
    		IBaselineConnection bc = (IBaselineConnection) connection;
    		return getContextName(bc);
    	}
		throw new IllegalArgumentException("Unknown connection type"); //$NON-NLS-1$
    }
  
}
