/*
 * Loads the children of a single repository folder into a sandbox. The folder can be given by
 * handle, by repository path below the component root, or by both. Whichever is missing is
 * resolved on first use and cached in the fields: the path comes from an ancestor lookup through
 * setRepoPath, and the handle comes from resolvePath. configureLoad resolves the folder, lists its
 * child entries, and applies the include and then the exclude filter. It then hands the remaining
 * children to the load operation at a sandbox location built by RelativeLoadLocation. Repository
 * failures come back as INFO or ERROR statuses, not exceptions. toRule writes the same settings as
 * a parentLoadRule XML element.
 */
package com.ibm.team.filesystem.client.internal.load.loadRules;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.LoadRuleSerializationDilemmaHandler;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements load directive for loading the children of a parent folder.
 */
public class ParentLoadRequest extends LoadRequest {

    /**
     * Names of the folders from below the component root down to the parent folder; the root
     * itself is not included. It stays null until it is passed in or filled by setRepoPath.
     */
    private String[] parentRepoPath;
    /**
     * Null only after the path-only constructor, until getParentFolder resolves and caches it.
     */
    private IFolderHandle parentFolder;
    /**
     * Optional filters; null skips that filtering step both when loading and when serializing.
     */
    private ChildLoadFilter include;
    private ChildLoadFilter exclude;

    public ParentLoadRequest(IConnection connection, IComponent component, RelativeLoadLocation relativeLoadLocation, ChildLoadFilter include, ChildLoadFilter exclude,
            IFolderHandle parentFolder) {
        super(connection, component, relativeLoadLocation);
        this.include = include;
        this.exclude = exclude;
        // The path is optional in this constructor, so the handle is the only way to find the
        // folder and must be present.
        if (parentFolder == null) {
            throw new IllegalArgumentException("Parent folder should not be null");
        }
        this.parentFolder = parentFolder;
        this.parentRepoPath = null;
    }
    
    public ParentLoadRequest(IConnection connection, IComponent component, RelativeLoadLocation relativeLoadLocation, ChildLoadFilter include, ChildLoadFilter exclude,
            IFolderHandle parentFolder, String[] repositoryPath) {
        super(connection, component, relativeLoadLocation);
        this.include = include;
        this.exclude = exclude;
        if (parentFolder == null) {
            throw new IllegalArgumentException("Parent folder should not be null");
        }
        this.parentFolder = parentFolder;
        this.parentRepoPath = repositoryPath;
    }

    /**
     * Path-only form: the handle is looked up from this path against the component root on the
     * first configureLoad.
     */
    public ParentLoadRequest(IConnection connection, IComponent component, RelativeLoadLocation relativeLoadLocation, ChildLoadFilter include, ChildLoadFilter exclude,
            String[] repositoryPath) {
        super(connection, component, relativeLoadLocation);
        this.include = include;
        this.exclude = exclude;
        this.parentFolder = null;
        this.parentRepoPath = repositoryPath;
    }
    
    /**
     * With a RelativeLoadLocation, the delegate combines the subfolder, prefix, component name and
     * repository path. Note that the repository path is computed here, possibly with a server
     * call, before the delegate checks whether it needs it. Without one, only the subfolder is
     * used, or the empty location when there is no subfolder.
     */
    private IRelativeLocation getResolvedRelativeLoadLocation(String subFolder, IProgressMonitor progress) throws TeamRepositoryException {
        RelativeLoadLocation relativeLoadLocation = getRelativeLoadLocation();
        if (relativeLoadLocation != null) {
            return relativeLoadLocation.getResolvedRelativeLoadLocation(subFolder, getComponent(), getFolderRepositoryPath(progress));
        } else if (subFolder != null) {
            return new RelativeLocation(subFolder);
        }
        return RelativeLocation.EMPTY_LOCATION;
    }

    /**
     * Relies on parentFolder being set whenever the path is absent. The single ancestor report for
     * the one folder fills the field through setRepoPath, so later calls reuse the cached path.
     */
    private String[] getFolderRepositoryPath(IProgressMonitor progress) throws TeamRepositoryException {
        if (parentRepoPath == null) {
            IAncestorReport ancestors = (IAncestorReport) getConfiguration().locateAncestors(Collections.singletonList(parentFolder), progress).get(0);
            setRepoPath(ancestors);
        }
        return parentRepoPath;
    }

    @Override
	public void toRule(Document document, Element parent, LoadRuleSerializationDilemmaHandler preferences, IProgressMonitor progress) throws TeamRepositoryException {
        Element element = document.createElement("parentLoadRule");
        parent.appendChild(element);
        addComponentToRule(document, element, preferences, progress);
        addVersionableToRule(getFolderRepositoryPath(progress), parentFolder, document, element, "parentFolder", preferences, progress);
        if (include != null) {
            include.toRule(document, element, preferences, progress);
        }
        if (exclude != null) {
            exclude.toRule(document, element, preferences, progress);
        }
        RelativeLoadLocation relativeLoadLocation = getRelativeLoadLocation();
        if (relativeLoadLocation != null) {
            relativeLoadLocation.toRule(document, element, preferences, progress);
        }
    }
    
    @Override
    public IStatus configureLoad(ILoadOperation loadOp, ISandbox sandbox, IProgressMonitor monitor) {
        return configureLoad(loadOp, sandbox, false, monitor);
    }
    
    @Override
    public IStatus configureLoad(ILoadOperation loadOp, ISandbox sandbox, boolean allowsNestedShares, IProgressMonitor monitor) {
        return configureLoad(loadOp, sandbox, allowsNestedShares, (String)null, monitor);
    }
    
    @Override
    public IStatus configureLoad(ILoadOperation loadOp, ISandbox sandbox, boolean allowsNestedShares, String subFolder, IProgressMonitor monitor) {
        // Work is split as 10 units to resolve the folder, 70 to list its children and 20 to
        // request the load.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IConnection connection = getConnection();
        try {
            IConfiguration config = getConfiguration();

            Map<String, IVersionableHandle> allChildren;
            IFolderHandle parent = getParentFolder(progress.newChild(10));
            try {
                allChildren = config.childEntries(parent, progress.newChild(70));
            }
            catch (ItemNotFoundException e) {
                return FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.ParentLoadRequest_6, getRepoPathForErrorMsg(), getComponentName(), sandbox.getRoot()
                        .toOSString()));
            }
            catch (VersionablePermissionDeniedException e) {
                return FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.ParentLoadRequest_7, getRepoPathForErrorMsg(), getComponentName(), sandbox.getRoot()
                        .toOSString()));
            }

            allChildren = excludeIncludeChildren(allChildren);
            loadChildren(loadOp, sandbox, allowsNestedShares, subFolder, connection, allChildren, progress.newChild(20));
        }
        catch (ItemNotFoundException e) {
            return FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.ParentLoadRequest_8, getRepoPathForErrorMsg(), getComponentName(), sandbox.getRoot()
                    .toOSString()));
        } catch (TeamRepositoryException e) {
            String niceRepositoryPath = getRepoPathForErrorMsg();
            return FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                    NLS.bind(Messages.ParentLoadRequest_3, niceRepositoryPath, getComponentName(), sandbox.getRoot().toOSString()), e);
        }

        return Status.OK_STATUS;
    }

    private void loadChildren(ILoadOperation loadOp, ISandbox sandbox, boolean allowsNestedShares, String subFolder, IConnection connection, Map<String, IVersionableHandle> allChildren,
            SubMonitor progress) throws TeamRepositoryException {
        // When filtering leaves nothing, no load is requested and the sandbox location is never
        // resolved, so no path lookup is made.
        if (!allChildren.isEmpty()) {
            IRelativeLocation relativeLoadPath = getResolvedRelativeLoadLocation(subFolder, progress.newChild(1));
            // Workspace connections also need the component; any other connection is cast to a
            // baseline connection.
            if (connection instanceof IWorkspaceConnection) {
                loadOp.requestLoad(sandbox, relativeLoadPath, (IWorkspaceConnection) connection, getComponent(), allChildren.values(), allowsNestedShares);
            } else {
                loadOp.requestLoad(sandbox, relativeLoadPath, (IBaselineConnection) connection, allChildren.values(), allowsNestedShares);
            }
        }
    }

    /**
     * The exclude filter only sees the entries the include filter kept, so the result is whatever
     * survives both in that order.
     */
    private Map<String, IVersionableHandle> excludeIncludeChildren(Map<String, IVersionableHandle> allChildren) {
        if (include != null) {
            allChildren = include.applyFilter(allChildren);
        }
        if (exclude != null) {
            allChildren = exclude.applyFilter(allChildren);
        }
        return allChildren;
    }

    /**
     * Prefers the readable path. When only the handle is known, the message shows the item id,
     * which avoids a server call just to build an error message.
     */
    private String getRepoPathForErrorMsg()
    {
    	if (parentRepoPath != null)
    	{
    		return getNiceRepoPath(parentRepoPath);
    	}
    	else if (parentFolder != null)
    	{
    		return NLS.bind(Messages.ParentLoadRequest_5,
					parentFolder.getItemId(), new Object[0]);
    	}
    	
    	return getNiceRepoPath(parentRepoPath);
    }

    /**
     * Resolves the path from the component root folder and caches the handle. A null result throws
     * ItemNotFoundException, and a non-folder result throws FileSystemException.
     */
    private IFolderHandle getParentFolder(IProgressMonitor progress) throws TeamRepositoryException, ItemNotFoundException, FileSystemException {
        if (parentFolder == null) {
            IConfiguration config = getConfiguration();
            IVersionableHandle versionable = config.resolvePath(getComponent().getRootFolder(), parentRepoPath, progress);
            if (versionable == null)
                throw new ItemNotFoundException(NLS.bind(Messages.ParentLoadRequest_0, getNiceRepoPath(parentRepoPath), getComponentName()));
            if (!(versionable instanceof IFolderHandle)) {
                throw new FileSystemException(NLS.bind(Messages.ParentLoadRequest_1, getNiceRepoPath(parentRepoPath), getComponentName()));
            }
            parentFolder = (IFolderHandle) versionable;
        }
        return parentFolder;
    }

    /**
     * Returns the handle only when the path is still unknown and the sandbox location will append
     * it. That tells the caller to supply an ancestor report through setRepoPath; otherwise it
     * returns null.
     */
    @Override
    public IVersionableHandle requireRepoPath() {
        if( parentRepoPath == null && getRelativeLoadLocation() != null && getRelativeLoadLocation().includeRepositoryPath()) {
            return parentFolder;
        }
        return null;
    }

	@Override
	public void setRepoPath(IAncestorReport ancestors) throws FileSystemException {
        if( ancestors.getNameItemPairs().isEmpty() ) {
            throw new FileSystemException(NLS.bind(Messages.ParentLoadRequest_4, getComponentName(), getConnection().getName(), parentFolder.getItemId().getUuidValue()));
        }
      	parentRepoPath = new String[ancestors.getNameItemPairs().size() - 1];
        Iterator<INameItemPair> i = ancestors.getNameItemPairs().iterator();
        i.next(); // Skip our component root...
        int j = 0;
        while(i.hasNext()) {
            INameItemPair pair = i.next();
            parentRepoPath[j] = pair.getName();
            j++;
        }
	}
}
