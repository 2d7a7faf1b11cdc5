/*
 * ConnectionFacade describes an SCM connection by repository id, repository URI and context
 * handle, and keeps the live IConnection once it is found. The repository is always reached
 * through an IRepositoryResolver. getConnection resolves the repository, requires it to be logged
 * in, and opens a workspace or baseline connection. getCachedConnection only searches the
 * connections the workspace manager already knows. Both store what they find in theConnection,
 * which later calls reuse. getName and sameRepository go through the cached path, so they never
 * open a new connection.
 */
package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.ConnectionDescriptor;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Used to describe a connection. Can be used to cache the actual IConnection or
 * be resolved later in order to get the connection. It is important to note
 * that getConnection() may return null even if getContextHandle() returns a
 * non-null result.
 */
public class ConnectionFacade extends ConnectionDescriptor {
    /**
     * Live connection: null until the first constructor, getConnection or getCachedConnection sets
     * it, and never cleared afterwards.
     */
    private IConnection theConnection;

    /**
     * Maps the stored uri and id to a repository; every constructor sets it, and getTeamRepository
     * depends on it.
     */
    private IRepositoryResolver resolver;

    public ConnectionFacade(IConnection connection) {
        // The descriptor fields come from the connection's own repository, so this instance starts
        // fully resolved.
        super(connection.teamRepository().getId(), connection.teamRepository().getRepositoryURI(), connection.getContextHandle());

        // Only workspace and baseline connections are accepted, matching the two handle kinds that
        // getConnection can reopen.
        if (!(connection instanceof IWorkspaceConnection) && !(connection instanceof IBaselineConnection))
            throw new IllegalArgumentException();

        theConnection = connection;
        // This resolver ignores uri and id and always answers with the wrapped connection's
        // repository.
        resolver = new IRepositoryResolver() {
            @Override
            public ITeamRepository getRepoFor(String uri, UUID id) {
                return theConnection.teamRepository();
            }
        };
    }

    /**
     * theConnection stays null here, so the first getConnection or getCachedConnection call has to
     * resolve it.
     */
    public ConnectionFacade(UUID repositoryId, String repositoryUri, IRepositoryResolver resolver, IContextHandle connectionHandle) {
        super(repositoryId, repositoryUri, connectionHandle);
        this.resolver = resolver;
    }

    /**
     * Copies only the id, uri and handle of the given descriptor; any connection it holds is not
     * carried over.
     */
    public ConnectionFacade(ConnectionDescriptor descriptor, IRepositoryResolver resolver) {
        super(descriptor.id, descriptor.uri, descriptor.connectionHandle);
        this.resolver = resolver;
    }

    /**
     * The resolver returns the given repository whatever uri and id it is asked about.
     */
    public ConnectionFacade(final ITeamRepository repository, IContextHandle connectionHandle) {
        this(repository.getId(), repository.getRepositoryURI(), new IRepositoryResolver() {
            @Override
            public ITeamRepository getRepoFor(String uri, UUID id) {
                return repository;
            }
        }, connectionHandle);
    }
    /**
     * Resolves the team repository for this ConnectionDescriptor.
     * 
     * @return TeamRepository
     * @throws TeamRepositoryException
     */
    public ITeamRepository getTeamRepository() throws TeamRepositoryException {
        //Calling teamRepository to verify that the repository is logged in. Allow the Exception to percolate up.
        if(theConnection != null)
            theConnection.teamRepository();
        
        return resolver.getRepoFor(uri, id);
    }

    public IConnection getConnection(IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor mon = SubMonitor.convert(progress, 10);
        // Resolution happens only while nothing is cached. A resolver exception, a null repository
        // or a logged-out repository each make this return null instead of throwing.
        if (theConnection == null) {
            ITeamRepository repo;
            try {
                repo = getTeamRepository();
            } catch (TeamRepositoryException e) {
                repo = null;
            }

            if (repo == null || !repo.loggedIn())
                return null;

            IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(repo);

            // A handle of any other kind leaves theConnection null, and null is returned.
            if (connectionHandle instanceof IWorkspaceHandle) {
                theConnection = workspaceManager.getWorkspaceConnection((IWorkspaceHandle) connectionHandle, mon);
            } else if (connectionHandle instanceof IBaselineHandle) {
                theConnection = workspaceManager.getBaselineConnection((IBaselineHandle) connectionHandle, mon);
            }
        }
        mon.done();
        return theConnection;
    }
    
    
    /**
     * Returns the cached connection without reestablishing it. This is
     * useful for avoiding login dialogs.
     * 
     * @return the connection
     */
    public IConnection getCachedConnection() {
        // Matches known connections by the item id of the context handle. Workspace connections
        // are checked before baseline connections, and the first match is kept. If nothing
        // matches, theConnection stays null, so a later call searches again.
        if (theConnection == null) {
            try {
                List<IConnection> knownConnections = new ArrayList<IConnection>();
                ITeamRepository teamRepository = getTeamRepository();
                if (teamRepository == null)
                    return null;
                
                knownConnections.addAll(SCMPlatform.getWorkspaceManager(teamRepository).knownWorkspaceConnections());
                knownConnections.addAll(SCMPlatform.getWorkspaceManager(teamRepository).knownBaselineConnections());
                
                for (IConnection c : knownConnections) {
                    // Only item ids are compared here; the repository of the candidate connection
                    // is not checked.
                    if (c.getContextHandle().getItemId().equals(getContextHandle().getItemId())) {
                        // We've found the connection
                        theConnection = c;
                        break;
                    }
                }
            } catch (TeamRepositoryException e) {
                return null;
            }
        }
        return theConnection;
    }

    public String getRepositoryURI() {
        return uri;
    }

    public IWorkspaceConnection getWorkspaceConnection(IProgressMonitor progress) throws TeamRepositoryException {
        IConnection connection = getConnection(progress);
        if (connection instanceof IWorkspaceConnection) {
            return (IWorkspaceConnection) connection;
        }
        return null;
    }

    public boolean describesConnection(IConnection connection) {
        Assert.isNotNull(connection);
        // An identical cached instance matches at once, without touching the handle or the
        // repository.
        if (theConnection == connection) {
            return true;
        }
        // Otherwise both the item id and the repository id must agree; a matching item id in
        // another repository gives false.
        if (connection.getContextHandle().sameItemId(connectionHandle) && id.equals(connection.teamRepository().getId())) {
            return true;
        }
        return false;
    }

    public IContextHandle getContextHandle() {
        return connectionHandle;
    }
    
    public String getName(){
        IConnection cachedConnection = getCachedConnection();
        if(cachedConnection != null){
            return cachedConnection.getName();
        }
        // With nothing cached, a handle that is itself a full IWorkspace item supplies its name;
        // otherwise a generic label built from the repository URI is used.
        if(getContextHandle() instanceof IWorkspace) {
            return ((IWorkspace)getContextHandle()).getName();
        }
        return NLS.bind(Messages.ConnectionDescriptor_0, getRepositoryURI());
    }

    public boolean sameRepository(IWorkspaceConnection connection) {
        IConnection cachedConnection = getCachedConnection();
        // Prefers comparing live connections and falls back to comparing repository ids when
        // nothing is cached.
        if (cachedConnection != null) {
            return connection.sameRepository(cachedConnection);
        } else {
            return id.equals(connection.teamRepository().getId());
        }
    }

    /**
     * Opens a connection without caching it; returns null for handles that are neither workspace
     * nor baseline handles.
     */
    public static IConnection getConnection(ITeamRepository teamRepository, IContextHandle connectionHandle, IProgressMonitor mon) throws TeamRepositoryException {
        IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(teamRepository);
        
        if (connectionHandle instanceof IWorkspaceHandle)
            return workspaceManager.getWorkspaceConnection((IWorkspaceHandle)connectionHandle, mon);
        
        if (connectionHandle instanceof IBaselineHandle)
            return workspaceManager.getBaselineConnection((IBaselineHandle)connectionHandle, mon);

        return null;
    }

}
