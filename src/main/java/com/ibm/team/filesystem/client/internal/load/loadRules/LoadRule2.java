package com.ibm.team.filesystem.client.internal.load.loadRules;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILoadFilter;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.load.LoadFilter;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.ILoadRule2;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.client.operations.LoadRuleSerializationDilemmaHandler;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.internal.util.XMLUtil;

import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of {@link ILoadRule2}
 */
public class LoadRule2 implements ILoadRule2 {

    /**
     * Dots rather than colons separate the time fields.
     */
    private static final String FORMAT = "yyyy-MM-dd HH.mm.ss"; //$NON-NLS-1$

    private final IConnection connection;

    private final ILoadFilter loadFilter;

    private final int eclipseLoadOptions;

    /**
     * Requests are kept in the order they were added, which is also the order they are serialized
     * and configured.
     */
    private Collection<LoadRequest> loadRequests;

    /**
     * True unless the four-argument constructor says otherwise; passed to each request's
     * configureLoad.
     */
    private boolean allowsNestedShares = true;

    /**
     * Make a {@link ILoadRule2} to represent the settings in the given parameters. After constructing a load rule use
     * {@link #serializeToXML(Writer, List, LoadRuleSerializationDilemmaHandler, IProgressMonitor)} to write it out to XML format, use
     * {@link #addLoadRequest(LoadRequest)} to add specific interest in a component based on the path, repository path or versionable global Id or use
     * {@link #getLoadOp(ISandbox, String, LoadDilemmaHandler, IProgressMonitor)} to get back a load operation that will satisfy the load rule.
     * 
     * @param connection generic connection representing the workspace that the sandbox should be connected to
     * @param loadFilter ILoadFilter associated with the load rule, or null if not filter is desired
     * @param eclipseLoadOptions eclipse load rule options associated with the load rule or 0 if all default
     * @param allowsNestedShares whether nested shares are allowed when the load requests are configured
     */
    public LoadRule2(IConnection connection, ILoadFilter loadFilter, int eclipseLoadOptions, boolean allowsNestedShares) {
        this(connection, loadFilter, eclipseLoadOptions);
        this.allowsNestedShares = allowsNestedShares;
    }

    /**
     * Make a {@link ILoadRule2} to represent the settings in the given parameters. After constructing a load rule use
     * {@link #serializeToXML(Writer, List, LoadRuleSerializationDilemmaHandler, IProgressMonitor)} to write it out to XML format, use
     * {@link #addLoadRequest(LoadRequest)} to add specific interest in a component based on the path, repository path or versionable global Id or use
     * {@link #getLoadOp(ISandbox, String, LoadDilemmaHandler, IProgressMonitor)} to get back a load operation that will satisfy the load rule.
     * 
     * @param connection generic connection representing the workspace that the sandbox should be connected to
     * @param loadFilter ILoadFilter associated with the load rule, or null if not filter is desired
     * @param eclipseLoadOptions eclipse load rule options associated with the load rule or 0 if all default
     */
    public LoadRule2(IConnection connection, ILoadFilter loadFilter, int eclipseLoadOptions) {
        this.connection = connection;
        this.loadFilter = loadFilter;
        this.eclipseLoadOptions = eclipseLoadOptions;
        this.loadRequests = new ArrayList<LoadRequest>();
    }

    /**
     * @return associated workspace handle
     */
    @Override
    public IConnection getConnection() {
        return connection;
    }

    /**
     * @return associated load filter or null if there is none
     */
    public ILoadFilter getLoadFilter() {
        return this.loadFilter;
    }

    @Override
    public void serializeToXML(Writer destination, List<String> comments, LoadRuleSerializationDilemmaHandler dilemmaHandler, IProgressMonitor monitor) throws TeamRepositoryException {
        dilemmaHandler = dilemmaHandler == null ? LoadRuleSerializationDilemmaHandler.getDefault() : dilemmaHandler;
        try {
            // create default document
            DocumentBuilderFactory secureDbFactory = XMLUtil.getSecureDocumentBuilderFactoryForDTD();
            DocumentBuilder docBuilder = secureDbFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();

            if (comments != null) {
                for (String comment : comments) {
                    Comment line = doc.createComment(comment);
                    doc.appendChild(line);
                }
            }
            // add comment regarding date and time
            SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT);
            Comment dateComment = doc.createComment(NLS.bind(Messages.LoadRule2_2, dateFormat.format(new Date(System.currentTimeMillis()))));
            doc.appendChild(dateComment);

            // Comments are appended to the document before the root element, so they appear ahead
            // of the rule in the output.
            toRule(doc, null, dilemmaHandler, monitor);
            // ensure the document is normalized
            doc.getDocumentElement().normalize();
            // use transformer to write the XML
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
            // Indent amount is an Xalan-specific output property; a transformer that does not
            // support it may reject it or leave it unused.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4"); //$NON-NLS-1$ //$NON-NLS-2$
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(destination);
            transformer.transform(source, result);
        } catch (ParserConfigurationException pce) {
            throw new FileSystemException(Messages.LoadRule2_0, pce);
        } catch (TransformerException tre) {
            throw new FileSystemException(Messages.LoadRule2_1, tre);
        }
    }

    /**
     * Writes the rule as a scm:sourceControlLoadRule element under parent, or as the document root
     * when parent is null. The caller must supply a non-null dilemmaHandler here, unlike
     * serializeToXML.
     */
    public void toRule(Document doc, Element parent, LoadRuleSerializationDilemmaHandler dilemmaHandler, IProgressMonitor monitor)
    throws TeamRepositoryException {
        Element loadRoot = doc.createElementNS("http://com.ibm.team.scm", "scm:sourceControlLoadRule"); //$NON-NLS-1$ //$NON-NLS-2$
        if (parent != null) {
            parent.appendChild(loadRoot);
        } else {
            doc.appendChild(loadRoot);
        }
        loadRoot.setAttribute("version", Integer.toString(1)); //$NON-NLS-1$

        // set eclipse specific options;
        int overrideEclipseLoadOptions = dilemmaHandler.overrideEclipseLoadOption(this.eclipseLoadOptions);
        // Bit 2 (import) takes precedence over bit 1 (create); when both are set only "import" is
        // written. Bit 8 adds useNameFromDotProjectFile only together with one of these, and with
        // neither set no project options are written.
        if ((overrideEclipseLoadOptions & 2) == 2) {
            loadRoot.setAttribute("eclipseProjectOptions", "import"); //$NON-NLS-1$ //$NON-NLS-2$
            if ((overrideEclipseLoadOptions & 8) == 8) {
                loadRoot.setAttribute("useNameFromDotProjectFile", Boolean.TRUE.toString()); //$NON-NLS-1$
            }
        } else if ((overrideEclipseLoadOptions & 1) == 1) {
            loadRoot.setAttribute("eclipseProjectOptions", "create"); //$NON-NLS-1$ //$NON-NLS-2$
            if ((overrideEclipseLoadOptions & 8) == 8) {
                loadRoot.setAttribute("useNameFromDotProjectFile", Boolean.TRUE.toString()); //$NON-NLS-1$
            }
        }

        // Only a LoadFilter exposes exclude patterns to write; any other ILoadFilter
        // implementation is left out of the serialized rule, though getLoadOp still applies it.
        if (this.loadFilter instanceof LoadFilter) {
            Collection<String> names = ((LoadFilter) loadFilter).getExcludePatterns();
            ChildLoadFilter excludeFilter = new ChildLoadFilter("excludeFilter", false); //$NON-NLS-1$
            excludeFilter.addNames(names);
            excludeFilter.toRule(doc, loadRoot, dilemmaHandler, monitor);
        }

        for (LoadRequest request : this.loadRequests) {
            request.toRule(doc, loadRoot, dilemmaHandler, monitor);
        }
    }

    @Override
    public ILoadOperation getLoadOp(ISandbox sandboxHandle, String loadedContextId, LoadDilemmaHandler dilemmaHandler, IProgressMonitor monitor) throws TeamRepositoryException {
        return getLoadOp(sandboxHandle, loadedContextId, getComponentHandles(), dilemmaHandler, monitor);
    }

    @Override
    public ILoadOperation getLoadOp(ISandbox sandboxHandle, LoadDilemmaHandler dilemmaHandler, IProgressMonitor monitor) throws TeamRepositoryException {
        return getLoadOp(sandboxHandle, null, getComponentHandles(), dilemmaHandler, monitor);
    }

    @Override
    public ILoadOperation getLoadOp(ISandbox sandboxHandle, String loadedContextId, Collection<IComponentHandle> components, LoadDilemmaHandler dilemmaHandler, IProgressMonitor monitor) throws TeamRepositoryException {
        // A null handler falls back to the default one, as serializeToXML does with its own
        // handler.
        dilemmaHandler = dilemmaHandler == null ? LoadDilemmaHandler.getDefault() : dilemmaHandler;
        
        //Map the relevant components by their item id
        final Map<UUID, IComponentHandle> componentIds = fillComponentIdsMap(components);
        // One unit for resolving repository paths and one per load request for configuring the
        // load; configLoad converts the same monitor again to split its share across the requests.
        final SubMonitor progress = SubMonitor.convert(monitor, loadRequests.size() + 1);

        ILoadOperation op = decideLoadOperation(dilemmaHandler);
        //Fill in the repoPath if necessary (Versionable Id, RepoPath, or folder Id)
        prepareLoadRequests(componentIds, progress.newChild(1));
        //Actually add to the operation and call configure Load.
        ArrayList<IStatus> problems = configLoad(sandboxHandle, loadedContextId, componentIds, op, progress);
        
        handleProblems(dilemmaHandler, problems);
        return op;
    }

    @Override
    public ILoadOperation getLoadOp(ISandbox sandboxHandle, Collection<IComponentHandle> components, LoadDilemmaHandler dilemmaHandler, IProgressMonitor monitor) throws TeamRepositoryException {
        return getLoadOp(sandboxHandle, null, components, dilemmaHandler, monitor);
    }

    /**
     * Does nothing when no request reported a problem, so the dilemma handler is only consulted
     * when there is something to decide.
     */
    protected void handleProblems(LoadDilemmaHandler dilemmaHandler, ArrayList<IStatus> problems) throws FileSystemException {
        if (problems.isEmpty()) {
            return;
        }
        // 1 cancels, 0 continues, anything else throws
        int direction = dilemmaHandler.loadRuleProblems(problems);
        if (direction == 1) {
            throw new OperationCanceledException();
        }
        if (direction == 0) {
            return;
        }
        if (problems.size() == 1) {
            // A single status that only wraps a FileSystemException with the same message is
            // rethrown as that exception, so callers see the original type instead of a status
            // wrapper.
            if (problems.get(0).getException() instanceof FileSystemException && problems.get(0).getMessage().equals(problems.get(0).getException().getMessage())) {
                //If it is an exception anyway just throw the original exception it had as the cause.
                throw (FileSystemException) problems.get(0).getException();
            } else {
                throw new FileSystemStatusException(problems.get(0));
            }
        } else {
            // With several problems, all are reported together in one MultiStatus whose message
            // carries the count.
            throw new FileSystemStatusException(new MultiStatus("com.ibm.team.filesystem.client", 0, problems.toArray(new IStatus[problems.size()]), NLS.bind(Messages.FileSystemOperation_0, //$NON-NLS-1$
                    problems.size()), null));
        }
    }

    /**
     * Collects, per component, the versionables whose repository path still has to be found,
     * resolves them with one locateAncestors call per component, and stores each report on every
     * request that asked for it. Requests whose requireRepoPath returns null need no resolution.
     */
    private void prepareLoadRequests(Map<UUID, IComponentHandle> componentIds, IProgressMonitor progress) throws TeamRepositoryException {
        Map<UUID, Map<UUID, List<LoadRequest>>> requireResolution = new HashMap<UUID, Map<UUID, List<LoadRequest>>>();
        Map<UUID, Map<UUID, IVersionableHandle>> toResolve = new HashMap<UUID, Map<UUID, IVersionableHandle>>();

        for (LoadRequest loadRequest : this.loadRequests) {
            // Requests for components that are not in componentIds are left unresolved here and
            // are skipped again in configLoad, so a request outside the chosen components never
            // causes a server call.
            if (componentIds.containsKey(loadRequest.getComponent().getItemId())) {
                //If the component handle is not in the list, skip over this LoadRequest
                IVersionableHandle versionableRequiringRepoPathResolution = loadRequest.requireRepoPath();
                if (versionableRequiringRepoPathResolution != null) {
                    Map<UUID, IVersionableHandle> toResolveByComponent = toResolve.get(loadRequest.getComponent().getItemId());
                    if (toResolveByComponent == null) {
                        toResolveByComponent = new HashMap<UUID, IVersionableHandle>();
                        toResolve.put(loadRequest.getComponent().getItemId(), toResolveByComponent);
                    }
                    // Keyed by versionable item id, so two requests that need the same versionable
                    // resolved ask the server only once; all such requests are kept in the list
                    // below and each receives the same ancestor report.
                    toResolveByComponent.put(versionableRequiringRepoPathResolution.getItemId(), versionableRequiringRepoPathResolution);
                    Map<UUID, List<LoadRequest>> requireResolutionByComponent = requireResolution.get(loadRequest.getComponent().getItemId());
                    if (requireResolutionByComponent == null) {
                        requireResolutionByComponent = new HashMap<UUID, List<LoadRequest>>();
                        requireResolution.put(loadRequest.getComponent().getItemId(), requireResolutionByComponent);
                    }
                    List<LoadRequest> requests = requireResolutionByComponent.get(versionableRequiringRepoPathResolution.getItemId());
                    if (requests == null) {
                        requests = new ArrayList<LoadRequest>(2);
                        requireResolutionByComponent.put(versionableRequiringRepoPathResolution.getItemId(), requests);
                    }
                    requests.add(loadRequest);
                }
            }
        }
        SubMonitor monitor = SubMonitor.convert(progress, toResolve.size());
        for (Map.Entry<UUID, Map<UUID, IVersionableHandle>> entry : toResolve.entrySet()) {
            IComponentHandle component = componentIds.get(entry.getKey());
            IConfiguration config = getConfiguration(component);
            List<IVersionableHandle> versionableHandles = new ArrayList<IVersionableHandle>(entry.getValue().values());
            List<IAncestorReport> ancestors = config.locateAncestors(versionableHandles, monitor.newChild(1));
            Iterator<IAncestorReport> ancestorIterator = ancestors.iterator();
            // Each component key of toResolve has a matching entry in requireResolution, since
            // both maps are filled together for the same request; removing it while reading means
            // each component's requests are consumed exactly once.
            final Map<UUID, List<LoadRequest>> requireResolutionByComponent = requireResolution.remove(component.getItemId());
            for (IVersionableHandle versionableHandle : versionableHandles) {
                // locateAncestors is taken to return one report per handle in the same order as
                // versionableHandles, so the iterator is advanced in step with that list; a
                // shorter result would make next() throw NoSuchElementException.
                IAncestorReport report = ancestorIterator.next();

                List<LoadRequest> requests = requireResolutionByComponent.get(versionableHandle.getItemId());
                for (LoadRequest request : requests) {
                    request.setRepoPath(report);
                }
            }
        }
    }

    private IConfiguration getConfiguration(IComponentHandle component) throws TeamRepositoryException {
        IConfiguration config;
        // Any connection that is not a workspace connection is cast to IBaselineConnection, so
        // other IConnection types fail here with ClassCastException. A baseline gives one
        // configuration for its single component, and the argument is ignored.
        if (connection instanceof IWorkspaceConnection) {
            config = ((IWorkspaceConnection) connection).configuration(component);
        } else {
            config = ((IBaselineConnection) connection).configuration();
        }
        return config;
    }

    private Collection<IComponentHandle> getComponentHandles() throws TeamRepositoryException {
        Collection<IComponentHandle> components;
        if (connection instanceof IWorkspaceConnection) {
            components = ((IWorkspaceConnection) connection).getComponents();
        } else {
            // A baseline connection covers one component, so by default only that component is
            // loaded.
            components = Collections.singleton(((IBaselineConnection) connection).getComponent());
        }
        return components;
    }

    private Map<UUID, IComponentHandle> fillComponentIdsMap(Collection<IComponentHandle> components) {
        Map<UUID, IComponentHandle> componentIds = new HashMap<UUID, IComponentHandle>();
        // Duplicate handles for the same item id collapse to one entry; the last one wins.
        for (IComponentHandle componentHandle : components) {
            componentIds.put(componentHandle.getItemId(), componentHandle);
        }
        return componentIds;
    }

    private ILoadOperation decideLoadOperation(LoadDilemmaHandler dilemmaHandler) {
        ILoadOperation op = IOperationFactory.instance.getLoadOperation(dilemmaHandler);

        // 0 means all defaults, so in that case the operation keeps its own settings.
        if (eclipseLoadOptions != 0) {
            op.setEclipseSpecificLoadOptions(this.eclipseLoadOptions);
        }
        if (loadFilter != null) {
            op.setLoadFilter(this.loadFilter);
        }

        return op;
    }

    /**
     * Every request in a selected component is configured even after an earlier one fails;
     * failures are collected as non-OK statuses rather than stopping the loop, so all problems can
     * be reported at once.
     */
    private ArrayList<IStatus> configLoad(ISandbox sandboxHandle, String loadedContextId, Map<UUID, IComponentHandle> componentIds, ILoadOperation op, SubMonitor progress) {
        ArrayList<IStatus> problems = new ArrayList<IStatus>();
        SubMonitor loopProgress = SubMonitor.convert(progress, loadRequests.size());
        for (LoadRequest loadRequest : this.loadRequests) {
            if (componentIds.containsKey(loadRequest.getComponent().getItemId())) {
                IStatus status = loadRequest.configureLoad(op, sandboxHandle, allowsNestedShares, loadedContextId, loopProgress.newChild(1));
                if (!status.isOK()) {
                    problems.add(status);
                }
            }
        }
        return problems;
    }

    /**
     * @param loadRequest - Add a load request to the rule. When getLoadOp is called the request will be assessed to make sure it can be satisfied by the
     *            load rule.
     */
    public void addLoadRequest(LoadRequest loadRequest) {
        // Duplicates are not checked; a request added twice is serialized and configured twice.
        this.loadRequests.add(loadRequest);
    }
}
