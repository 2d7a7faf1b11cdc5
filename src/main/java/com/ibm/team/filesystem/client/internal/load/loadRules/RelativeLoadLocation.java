/*
 * Describes where a load request lands inside the sandbox: an optional path prefix plus flags that
 * append the component name and the repository path. All three settings are final and fixed at
 * construction. getResolvedRelativeLoadLocation builds the location from them, and toRule writes
 * the same settings as a sandboxRelativePath XML element.
 */
package com.ibm.team.filesystem.client.internal.load.loadRules;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.operations.LoadRuleSerializationDilemmaHandler;
import com.ibm.team.scm.common.IComponent;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents the location within the sandbox where this load request should be loaded.
 */
public class RelativeLoadLocation {
    
    private final IRelativeLocation relativePath;
    private final boolean includeRepositoryPath;
    private final boolean includeComponentName;
    protected static final String EOL = System.getProperty("line.separator"); //$NON-NLS-1$

    public RelativeLoadLocation(IRelativeLocation relativePath, boolean includeComponentName, boolean includeRepositoryPath) {
        this.relativePath = relativePath;
        this.includeComponentName = includeComponentName;
        this.includeRepositoryPath = includeRepositoryPath;
    }
    
    public boolean includeRepositoryPath() {
    	return includeRepositoryPath;
    }

    /**
     * Computes the sandbox relative location from the relative location parameters
     * given to this load request. The component name and/or repository path are appended to the
     * relative path prefix, if required.
     */
    public IRelativeLocation getResolvedRelativeLoadLocation(IComponent component, String[] repoPath) {
        // Same as the three-argument form with no subfolder.
        return getResolvedRelativeLoadLocation(null, component, repoPath);
    }
    
    /**
     * Segments are joined in this order: subfolder, prefix, component name, repository path. For
     * example, subfolder "ws", prefix "p", component "C", path {"a", "b"} and both flags set give
     * ws/p/C/a/b.
     */
    public IRelativeLocation getResolvedRelativeLoadLocation(String subFolderName, IComponent component, String[] repoPath) {
        IRelativeLocation result = null;
        // An empty subfolder name is treated as absent.
        if (subFolderName != null && !subFolderName.isEmpty()) {
            result = new RelativeLocation(subFolderName);
        }
        if (relativePath != null) {
            if (result != null) {
                result = result.append(relativePath);
            } else {
                result = relativePath;
            }
        }
        // Falls back to the empty location so the appends below always have a base and the result
        // is never null.
        if (result == null) {
            result = RelativeLocation.EMPTY_LOCATION;
        }
        // Needs a non-null component whenever this flag is set.
        if (includeComponentName) {
            result = result.append(component.getName());
        }
        // A null or zero-length path adds nothing even when the flag is set.
        if (includeRepositoryPath() && repoPath != null && repoPath.length > 0) {
            result = result.append(new RelativeLocation(repoPath));
        }
        return result;
    }

    public void toRule(Document document, Element parent, LoadRuleSerializationDilemmaHandler preferences, IProgressMonitor progress) {
        // Only write something if we have to
        boolean hasPrefix = relativePath != null && !relativePath.isEmpty();
        if (hasPrefix || includeComponentName || includeRepositoryPath()) {
            Element element = document.createElement("sandboxRelativePath"); //$NON-NLS-1$
            parent.appendChild(element);
            if (hasPrefix) {
                element.setAttribute("pathPrefix", relativePath.toString()); //$NON-NLS-1$
            }
            // Flags are written only when true, so a missing attribute means false.
            if (includeComponentName) {
                element.setAttribute("includeComponentName", "true");
            }
            if (includeRepositoryPath()) {
                element.setAttribute("includeRepositoryPath", "true");
            }
        }
    }

}
