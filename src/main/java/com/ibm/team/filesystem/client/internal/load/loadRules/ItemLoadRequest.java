/*
 * Describes the load of one versionable item from a component, known by a repository path, by an
 * item handle, or by both. Whichever of the two is missing is resolved on first use and cached in
 * the fields, so later calls reuse it. configureLoad first checks that the component is reachable
 * through the workspace or baseline connection. It then resolves the item and its load location,
 * and queues a load or load-as request on the ILoadOperation. toRule writes the same item as an
 * itemLoadRule XML element, resolving the path and handle first.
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
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.util.Collections;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ItemLoadRequest extends LoadRequest {

    /**
     * Folder names below the component root. An empty array stands for the root itself (printed as
     * "/"), and null means the path is not known yet and must be rebuilt from ancestor data.
     */
    private String[] repositoryPath;
    /**
     * When non-null, the item is loaded under this name through requestLoadAs and is written as
     * the alternateName attribute.
     */
    private String alternateName;
    /**
     * Null until getVersionableToLoad resolves it from repositoryPath against the component root
     * folder.
     */
    private IVersionableHandle versionableToLoad;

    /**
     * Constructor
     *
     * @param connection
     * @param component
     * @param relativeLoadLocation
     * @param repositoryPath
     * @param alternateName
     */
    public ItemLoadRequest(IConnection connection, IComponent component, RelativeLoadLocation relativeLoadLocation, String[] repositoryPath,
        String alternateName)
    {
        super(connection, component, relativeLoadLocation);
        this.repositoryPath = repositoryPath;
        // A null handle makes getVersionableToLoad look the item up by path on first use.
        this.versionableToLoad = null;
        this.alternateName = alternateName;
    }

    public ItemLoadRequest(IConnection connection, IComponent component, RelativeLoadLocation relativeLoadLocation,
                            IVersionableHandle versionableToLoad, String[] repositoryPath,
                            String alternateName)
    {
        super(connection, component, relativeLoadLocation);
        this.repositoryPath = repositoryPath;
        // With both path and handle given, neither toRule nor configureLoad needs a repository
        // lookup to fill them.
        this.versionableToLoad = versionableToLoad;
        this.alternateName = alternateName;
    }

    /**
     * This constructor is used when the repository path is not known up front. It support lazy resolving of repo path.
     *
     * @param connection
     * @param component
     * @param relativeLoadLocation
     * @param versionableToLoad
     * @param alternateName
     */
    public ItemLoadRequest(IConnection connection, IComponent component, RelativeLoadLocation relativeLoadLocation, IVersionableHandle versionableToLoad,
        String alternateName)
    {
        super(connection, component, relativeLoadLocation);
        // A null path is filled later, either by getRepositoryPath or by a caller passing ancestor
        // data to setRepoPath.
        this.repositoryPath = null;
        this.versionableToLoad = versionableToLoad;
        this.alternateName = alternateName;
    }

    /**
     * Gives the sandbox-relative folder to load into. With no load location, the item goes into
     * subFolder, or into the sandbox root when subFolder is null.
     */
    private IRelativeLocation getResolvedRelativeLoadLocation(String subFolder, IProgressMonitor progress)
        throws TeamRepositoryException
    {
        RelativeLoadLocation relativeLoadLocation = getRelativeLoadLocation();
        if (relativeLoadLocation != null) {
            String[] folderRepositoryPath = null;
            if (relativeLoadLocation.includeRepositoryPath()) {
                // The parent folder path is fetched only when the location embeds the repository
                // path, because it may cost an ancestor lookup. For example, the path
                // ["a","b","c.txt"] yields ["a","b"].
                folderRepositoryPath = getFolderRepositoryPath(progress);
            }
            return relativeLoadLocation.getResolvedRelativeLoadLocation(subFolder, getComponent(), folderRepositoryPath);
        } else {
            if (subFolder != null) {
                return new RelativeLocation(subFolder);
            }
            return RelativeLocation.EMPTY_LOCATION;
        }
    }

    @Override
    public void toRule(Document document, Element parent, LoadRuleSerializationDilemmaHandler preferences, IProgressMonitor progress)
        throws TeamRepositoryException
    {
        // Progress is split 10/10/10/70 across the component, the path, the handle and the load
        // location.
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        Element element = document.createElement("itemLoadRule"); //$NON-NLS-1$
        parent.appendChild(element);
        addComponentToRule(document, element, preferences, monitor.newChild(10));
        // Arguments are evaluated left to right, so the path is resolved from the handle before
        // the handle is resolved from the path. Each lazy constructor leaves only one of the two
        // null, so each lookup has the input it needs.
        addVersionableToRule(getRepositoryPath(monitor.newChild(10)), getVersionableToLoad(monitor.newChild(10)), document, element, "item", preferences, progress); //$NON-NLS-1$
        // This stores the component name in the field, so a later configureLoad on the same
        // request also takes the load-as branch.
        if (alternateName == null && isComponentRoot()) {
            alternateName = getComponentName();
        }
        if (alternateName != null) {
            element.setAttribute("alternateName", alternateName); //$NON-NLS-1$
        }
        RelativeLoadLocation relativeLoadLocation = getRelativeLoadLocation();
        if (relativeLoadLocation != null) {
            relativeLoadLocation.toRule(document, element, preferences, monitor.newChild(70));
        }
    }

    /**
     * Only an empty path counts as the root; a non-empty path returns false. With no path, the
     * handle's item id is compared with the component's root folder, which assumes the handle is
     * set.
     */
    private boolean isComponentRoot() {
        if (repositoryPath != null) {
            if (repositoryPath.length == 0) {
                return true;
            }
        } else {
            return getComponent().getRootFolder().sameItemId(versionableToLoad);
        }
        return false;
    }

    @Override
    public IStatus configureLoad(ILoadOperation loadOp, ISandbox sandbox, boolean allowsNestedShares, String subfolder, IProgressMonitor monitor) {
        // Resolving the item gets 90 of 100 progress units, and the load location gets the
        // remaining 10.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IConnection connection = getConnection();
        IVersionableHandle versionable = null;
        try {
            // Run before any resolution, so a component missing from the workspace or baseline
            // fails first.
            decideConnection(connection);
            versionable = getVersionableToLoad(progress.newChild(90));
            IRelativeLocation relativeLoadPath = getResolvedRelativeLoadLocation(subfolder, progress.newChild(10));

            pushLoadOperation(loadOp, sandbox, allowsNestedShares, connection, versionable, relativeLoadPath);

        } catch (ItemNotFoundException e) {
            // A missing item is reported with INFO severity and no exception attached, unlike
            // other repository failures, which become ERROR.
            return FileSystemStatusUtil.getStatusFor(
                IStatus.INFO,
                NLS.bind(Messages.ItemLoadRequest_4,
                            getRepoPathForErrorMsg(),
                            new Object[]{getComponentName(), sandbox.getRoot().toOSString()}));
        } catch (TeamRepositoryException e) {
            // This reads the field directly, so a path never resolved prints the generic message
            // for a null path.
            String niceRepositoryPath = getNiceRepoPath(repositoryPath);
            return FileSystemStatusUtil.getStatusFor(
                IStatus.ERROR,
                NLS.bind(Messages.ItemLoadRequest_1,
                            niceRepositoryPath,
                            new Object[]{getComponentName(), sandbox.getRoot().toOSString()}),
                e);
        }
        return Status.OK_STATUS;
    }

    @Override
    public IStatus configureLoad(ILoadOperation loadOp, ISandbox sandbox, boolean allowsNestedShares, IProgressMonitor monitor) {
        // Defaults to no subfolder.
        return configureLoad(loadOp, sandbox, allowsNestedShares, null, monitor);
    }

    @Override
    public IStatus configureLoad(ILoadOperation loadOp, ISandbox sandbox, IProgressMonitor monitor) {
        // Defaults to disallowing nested shares.
        return configureLoad(loadOp, sandbox, false, monitor);
    }

    /**
     * Picks one of four requests by alternate name and connection type. The baseline variants take
     * no component, since decideConnection has already checked that the baseline's configuration
     * holds it.
     */
    private void pushLoadOperation(ILoadOperation loadOp, ISandbox sandbox, boolean allowsNestedShares, IConnection connection,
        IVersionableHandle versionable, IRelativeLocation relativeLoadPath)
    {
        if (alternateName != null) {
            if (connection instanceof IWorkspaceConnection) {
                loadOp.requestLoadAs(sandbox, relativeLoadPath, alternateName, (IWorkspaceConnection)connection, getComponent(), versionable,
                    allowsNestedShares);
            } else {
                loadOp.requestLoadAs(sandbox, relativeLoadPath, alternateName, (IBaselineConnection)connection, versionable, allowsNestedShares);
            }
        } else if (connection instanceof IWorkspaceConnection) {
            loadOp.requestLoad(sandbox, relativeLoadPath, (IWorkspaceConnection)connection, getComponent(), Collections
                .singletonList(versionable), allowsNestedShares);
        } else {
            loadOp.requestLoad(sandbox, relativeLoadPath, (IBaselineConnection)connection, Collections.singletonList(versionable), allowsNestedShares);
        }
    }

    /**
     * For a workspace, the configuration call serves only to throw if the component is absent. For
     * a baseline, the single configured component is compared by item id.
     */
    private void decideConnection(IConnection connection) throws ItemNotFoundException, ComponentNotInWorkspaceException {
        if (connection instanceof IWorkspaceConnection) {
            ((IWorkspaceConnection)connection).configuration(getComponent()); // check that the component is actually in the workspace
        } else {
            IConfiguration config = ((IBaselineConnection)connection).configuration();
            if (!config.component().sameItemId(getComponent())) {

                String NLS_componentNotFoundInBaselineMsg = NLS.bind(Messages.ItemLoadRequest_0, getComponentName(),
                    new Object[]{
                                    ((IBaselineConnection)connection).getId(), ((IBaselineConnection)connection).getName()
                    });

                throw new ComponentNotInWorkspaceException(NLS_componentNotFoundInBaselineMsg);
            }
        }
    }

    /**
     * Prefers the readable path, then a message built from the item id, and finally the generic
     * null-path text.
     */
    private String getRepoPathForErrorMsg() {
        if (repositoryPath != null)
            return getNiceRepoPath(repositoryPath);
        else if (versionableToLoad != null) {
            return NLS.bind(Messages.ParentLoadRequest_5, versionableToLoad.getItemId(), new Object[]{});
        } else
            return getNiceRepoPath(repositoryPath);
    }

    /**
     * Resolves repositoryPath relative to the component's root folder and caches the result, so
     * only the first call touches the repository.
     */
    private IVersionableHandle getVersionableToLoad(IProgressMonitor progress) throws TeamRepositoryException, ItemNotFoundException, FileSystemException {
        if (versionableToLoad == null) {
            IConfiguration config = getConfiguration();
            versionableToLoad = config.resolvePath(getComponent().getRootFolder(), repositoryPath, progress);
            // A null result means no item exists at that path. The ItemNotFoundException lets
            // configureLoad report it as INFO.
            if (versionableToLoad == null) {
                throw new ItemNotFoundException(NLS.bind(Messages.ItemLoadRequest_2,
                    getNiceRepoPath(repositoryPath),
                    new Object[]{getComponentName()}));
            }
        }
        return versionableToLoad;
    }

    /**
     * Asks for the ancestors of the single handle and uses the one report returned. setRepoPath
     * then turns that report into path segments and stores them in the field.
     */
    private String[] getRepositoryPath(IProgressMonitor progress) throws TeamRepositoryException {
        if (repositoryPath == null) {
            IAncestorReport ancestors = (IAncestorReport)getConfiguration().locateAncestors(Collections.singletonList(versionableToLoad), progress).get(0);
            setRepoPath(ancestors);
        }
        return repositoryPath;
    }

    /**
     * Returns the handle only when the path is still unknown and the load location needs it, so a
     * caller can fetch ancestor data and pass it to setRepoPath. Otherwise it returns null.
     */
    @Override
    public IVersionableHandle requireRepoPath() {
        if (repositoryPath == null && getRelativeLoadLocation() != null && getRelativeLoadLocation().includeRepositoryPath())
            return versionableToLoad;
        else
            return null;
    }

    @Override
    public void setRepoPath(IAncestorReport ancestors) throws FileSystemException {
        // An empty pair list leaves nothing to build a path from, so it fails with the component,
        // connection and item id in the message.
        if (ancestors.getNameItemPairs().isEmpty()) {
            throw new FileSystemException(NLS.bind(Messages.ItemLoadRequest_3,
                getComponentName(),
                new Object[]{getConnection().getName(), versionableToLoad.getItemId().getUuidValue()}));
        }

        // the first pair is skipped; the path is built from the remaining names
        repositoryPath = new String[ancestors.getNameItemPairs().size() - 1];
        // The array is one shorter than the pair list. Pairs named [x, "src", "Main.java"] give
        // ["src","Main.java"], and a single pair gives an empty array, which isComponentRoot
        // treats as the root.
        Iterator<INameItemPair> i = ancestors.getNameItemPairs().iterator();
        i.next();
        int j = 0;
        while (i.hasNext()) {
            INameItemPair pair = i.next();
            repositoryPath[j] = pair.getName();
            j++;
        }
    }

    /**
     * Drops the last segment to get the containing folder's path; an empty root path is returned
     * unchanged. The local variable hides the field but holds the same resolved array.
     */
    private String[] getFolderRepositoryPath(IProgressMonitor progress) throws TeamRepositoryException {

        String[] repositoryPath = getRepositoryPath(progress);
        if (repositoryPath.length > 0) {
            String[] parentPath = new String[repositoryPath.length - 1];
            for (int i = 0; i < repositoryPath.length - 1; i++) {
                parentPath[i] = repositoryPath[i];
            }
            return parentPath;
        }

        return repositoryPath;
    }
}
