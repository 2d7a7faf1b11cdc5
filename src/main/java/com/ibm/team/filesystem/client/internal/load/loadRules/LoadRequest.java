package com.ibm.team.filesystem.client.internal.load.loadRules;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.LoadRuleSerializationDilemmaHandler;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A LoadRequest describes the directive in a load rule.
 *
 */
public abstract class LoadRequest {

    /**
     * All three are fixed at construction, and subclasses reach them only through the getters.
     */
    private final IConnection connection;
    private final RelativeLoadLocation relativeLoadLocation;
    private final IComponent component;

    /**
     * Platform line separator.
     */
    protected static final String EOL = System.getProperty("line.separator"); //$NON-NLS-1$

    /**
     * @param relativeLoadLocation This may be null when a load rule does not have a load location.
     */
    public LoadRequest(IConnection connection, IComponent component, RelativeLoadLocation relativeLoadLocation) {
        this.connection = connection;
        this.relativeLoadLocation = relativeLoadLocation;
        this.component = component;
    }

    /**
     * @return the IComponent from {@link LoadRequest#getComponent()}
     */
    public IComponent getComponent() {
        return component;
    }
    /**
     * Reads the name from the component on every call, so the component must be non-null.
     */
    public String getComponentName() {
        return component.getName();
    }

    /**
     * @return the {@link LoadRequest#relativeLoadLocation} for this request. (Or
     *         null if one doesn't exist.)
     */
    public RelativeLoadLocation getRelativeLoadLocation() {
        return relativeLoadLocation;
    }

    /**
     * @return the IConnection from {@link LoadRequest#getConnection()}
     */
    final protected IConnection getConnection() {
        return connection;
    }

    /**
     * Looked up again on each call. A workspace connection yields the component's configuration
     * there. A baseline connection must be for this same component, or
     * ComponentNotInWorkspaceException is thrown. Any other kind of connection fails on the cast.
     */
    final protected IConfiguration getConfiguration() throws TeamRepositoryException {
        IConnection connection = getConnection();
        IConfiguration config;
        if (connection instanceof IWorkspaceConnection) {
            config = ((IWorkspaceConnection)connection).configuration(getComponent());
        } else {
            config = ((IBaselineConnection)connection).configuration();
            if (!config.component().sameItemId(getComponent())) {
                String NLS_componentNotFoundInBaselineMsg = NLS.bind(Messages.ItemLoadRequest_0, getComponentName(),
                    new Object[]{
                                    ((IBaselineConnection)connection).getId(), ((IBaselineConnection)connection).getName()
                    });

                throw new ComponentNotInWorkspaceException(NLS_componentNotFoundInBaselineMsg);
            }
        }
        return config;
    }

    /**
     * @param repositoryPath
     */
    final protected String getNiceRepoPath(String[] repositoryPath) {
        // A null path is unknown and gives a placeholder message. An empty array is the component
        // root, shown as "/".
        String repoPath = ""; //$NON-NLS-1$
        if (repositoryPath == null) {
            repoPath = Messages.LoadRequest_0;
        } else if (repositoryPath.length == 0) {
            // this is a the component root
            repoPath = "/"; //$NON-NLS-1$
        } else {
            repoPath = PathUtils.getString(repositoryPath);
        }
        return repoPath;
    }

    /**
     * The preference picks which identifier becomes the attribute. The other is written as an XML
     * comment placed in the parent right after the element, so the rule shows both. Both branches
     * read the component's name and id.
     */
    protected void addComponentToRule(Document document, Element parent, LoadRuleSerializationDilemmaHandler preferences, IProgressMonitor progress) {
        Element element = document.createElement("component"); //$NON-NLS-1$
        parent.appendChild(element);

        if (preferences.useComponentName()) {
            element.setAttribute("name", component.getName()); //$NON-NLS-1$
            Comment comment = document
                .createComment(new StringBuilder(" <component itemId=\"").append(component.getItemId().getUuidValue()).append("\" /> ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    .toString());
            parent.appendChild(comment);
        } else {
            element.setAttribute("itemId", component.getItemId().getUuidValue()); //$NON-NLS-1$
            Comment comment = document.createComment(new StringBuilder(" <component name=\"").append(component.getName()).append("\" /> ").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            parent.appendChild(comment);
        }
    }

    /**
     * Same scheme for the item: either the repository path or the item type and id become
     * attributes, and the rest goes into a following comment. Both branches need a non-null handle
     * for its type and id. A null repoPath prints the placeholder text.
     */
    protected void addVersionableToRule(String[] repoPath, IVersionableHandle versionableHandle, Document document, Element parent, String elementType,
        LoadRuleSerializationDilemmaHandler preferences, IProgressMonitor progress)
    {
        Element element = document.createElement(elementType);
        parent.appendChild(element);

        if (preferences.useRepositoryPath()) {
            element.setAttribute("repositoryPath", getNiceRepoPath(repoPath)); //$NON-NLS-1$
            Comment comment = document.createComment(new StringBuilder(" <") //$NON-NLS-1$
                .append(elementType)
                .append(" ") //$NON-NLS-1$
                .append("itemType") //$NON-NLS-1$
                .append("=\"") //$NON-NLS-1$
                .append(getRuleItemType(versionableHandle))
                .append("\" ") //$NON-NLS-1$
                .append("itemId") //$NON-NLS-1$
                .append("=\"") //$NON-NLS-1$
                .append(versionableHandle.getItemId().getUuidValue())
                .append("\" /> ").toString()); //$NON-NLS-1$
            parent.appendChild(comment);
        } else {
            element.setAttribute("itemType", getRuleItemType(versionableHandle)); //$NON-NLS-1$
            element.setAttribute("itemId", versionableHandle.getItemId().getUuidValue()); //$NON-NLS-1$
            Comment comment = document.createComment(new StringBuilder(" <").append(elementType).append(" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append("repositoryPath") //$NON-NLS-1$
                .append("=\"") //$NON-NLS-1$
                .append(getNiceRepoPath(repoPath))
                .append("\" /> ").toString()); //$NON-NLS-1$
            parent.appendChild(comment);
        }
    }

    /**
     * Only folders, files and symbolic links can appear in a rule. Any other handle type throws
     * IllegalStateException, which aborts serialization.
     */
    private String getRuleItemType(IVersionableHandle versionableHandle) {
        if (versionableHandle instanceof IFolderHandle) {
            return "folder"; //$NON-NLS-1$
        }
        if (versionableHandle instanceof IFileItemHandle) {
            return "file"; //$NON-NLS-1$
        }
        if (versionableHandle instanceof ISymbolicLinkHandle) {
            return "link"; //$NON-NLS-1$
        }
        throw new IllegalStateException();
    }


    /**
     * @param document
     * @param loadRuleElement
     * @throws TeamRepositoryException
     */
    public abstract void toRule(Document document, Element loadRuleElement, LoadRuleSerializationDilemmaHandler preferences, IProgressMonitor monitor)
        throws TeamRepositoryException;

    /**
     * Configure the {@link ILoadOperation} instance to track this
     * {@link LoadRequest}.
     * <p>
     *
     * @param operation
     * @param sandbox
     * @param monitor
     * @return result of configuring the load
     */
    public abstract IStatus configureLoad(ILoadOperation operation, ISandbox sandbox, IProgressMonitor monitor);

    public abstract IStatus configureLoad(ILoadOperation operation, ISandbox sandbox, boolean allowsNestedShares, IProgressMonitor monitor);

    public abstract IStatus configureLoad(ILoadOperation operation, ISandbox sandbox, boolean allowsNestedShares, String subfolder, IProgressMonitor monitor);

    /**
     * When a load rule does not use repository path, a repository path will need to be resolved to be able to serialize the load rule. This method
     * returns the versionable that needs ancestor data in order to determine the repository path.
     *
     * @return an IVersionableHandle that requires ancestor traversal in order to determine the correct ancestor (i.e. repository) path to serialize the load rule. null if not applicable.
     */
    public abstract IVersionableHandle requireRepoPath();

    /**
     * This method is used to set the repository path on the load rule from the given ancestor data.
     *
     * @param ancestors
     * @throws FileSystemException
     */
    public abstract void setRepoPath(IAncestorReport ancestors) throws FileSystemException;


}
