/*
 * Tracks, per repository, whether the server has hierarchical components enabled. One shared
 * instance, created by start or lazily by getInstance, attaches a login participant to every known
 * repository and a service listener for repositories added later. Each login, or a repository
 * already logged in when it is registered, schedules a background system job that asks the server
 * configuration service and caches the answer. After caching, the job queues a property change
 * event carrying COMPONENT_HIERARCHY_ENABLEMENT so listeners can query again. stop detaches
 * everything and drops the instance, so a later getInstance builds a fresh one with an empty
 * cache.
 */
package com.ibm.team.filesystem.client.internal.componenthierarchy;

import com.ibm.team.filesystem.client.IComponentHierarchyManager;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepositoryService;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.PropertyChangeEvent;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.WorkspaceManager;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings({"nls", "restriction"})
public class ComponentHierarchyManager extends EventSource implements IComponentHierarchyManager {
    // Shared instance, read and written only inside the class-synchronized static methods, so
    // start, getInstance and stop cannot interleave.
    private static ComponentHierarchyManager INSTANCE;

    // Property name sent as the new value of the change event queued once a repository's
    // enablement has been fetched.
    public static final String COMPONENT_HIERARCHY_ENABLEMENT="component_hierarchy_enablement";

    public synchronized static void start () {
    	if (INSTANCE == null) {
    		INSTANCE = new ComponentHierarchyManager();
    		// Registration runs while the class lock is held, so another thread's getInstance
    		// waits until every current repository carries the login participant.
    		INSTANCE.addListeners();
    	}
    }
    
    public synchronized static ComponentHierarchyManager getInstance() {
    	if (INSTANCE == null) {
    		start();
    	}
    	return INSTANCE;
    }
    
    public synchronized static void stop() {
    	if (INSTANCE != null) {
    		INSTANCE.removeListeners();
    		INSTANCE = null;
    	}
    }

    // Cache of server answers; a repository with no entry counts as disabled. Entries are not
    // removed by removedRepository or removeListeners.
    private Map<ITeamRepository, Boolean> fHierarchicalComponentEnablement =
            new ConcurrentHashMap<ITeamRepository, Boolean>();
    // Repositories that carry fLoginParticipant, kept so removeListeners can detach it from each
    // one; guarded by synchronizing on the set itself, since a HashSet is not thread-safe.
    private Set<ITeamRepository> fAddedLoginParticipants = new HashSet<ITeamRepository>();

    private ITeamRepositoryService.IRepositoryServiceListener fRepoServiceListener = new ITeamRepositoryService.IRepositoryServiceListener() {

        public void addedRepository(ITeamRepository repo) {
            synchronized (fAddedLoginParticipants) {
                repo.addLoginParticipant(fLoginParticipant);
                fAddedLoginParticipants.add(repo);
                // A repository that is already logged in is checked at once instead of waiting for
                // its next login.
                if (repo.loggedIn()) {
                    checkHierarchicalComponentEnablement(repo);
                }
            }
        }

        public void removedRepository(ITeamRepository repo) {
            synchronized (fAddedLoginParticipants) {
                repo.removeLoginParticipant(fLoginParticipant);
                fAddedLoginParticipants.remove(repo);
            }
        }


    };

    private ITeamRepository.ILoginParticipant fLoginParticipant = new ITeamRepository.ILoginParticipant() {

        // Every login schedules a new server check, so the cached value is refreshed for each
        // session; logout leaves the cached value in place.
        public void handleLogin(ITeamRepository repo) {
            checkHierarchicalComponentEnablement(repo);
        }
        public void handleLogout(ITeamRepository repo) {
        }
    };

    private ComponentHierarchyManager() {
    }

    private void addListeners() {
        // Registered before the snapshot below is taken, so repositories added afterwards still
        // reach addedRepository.
        TeamPlatform.getTeamRepositoryService().addRepositoryServiceListener(fRepoServiceListener);
        ITeamRepository[] repos = TeamPlatform.getTeamRepositoryService().getTeamRepositories();
        synchronized (fAddedLoginParticipants) {
            for (ITeamRepository repo : repos) {
                repo.addLoginParticipant(fLoginParticipant);
                fAddedLoginParticipants.add(repo);
                if (repo.loggedIn()) {
                    checkHierarchicalComponentEnablement(repo);
                }
            }
        }
    }

    private void removeListeners() {
        TeamPlatform.getTeamRepositoryService().removeRepositoryServiceListener(fRepoServiceListener);
        synchronized (fAddedLoginParticipants) {
            // Removing through the iterator empties the set in place while the participant is
            // detached from each repository.
            for (Iterator<ITeamRepository> setIterator = fAddedLoginParticipants.iterator(); setIterator.hasNext();) {
                ITeamRepository repo = setIterator.next();
                repo.removeLoginParticipant(fLoginParticipant);
                setIterator.remove();
            }
        }
    }

    @Override
    public synchronized boolean isHierarchicalComponentsEnabled(ITeamRepository repo) {
        // A missing entry means no check job has stored an answer yet, for example before the
        // first login or after a failed check.
        boolean isEnabled = false; // disabled until the server has been asked
        Boolean isEnabledInRepo = fHierarchicalComponentEnablement.get(repo);
        if (isEnabledInRepo != null) {
            isEnabled = isEnabledInRepo.booleanValue();
        }
        return isEnabled;
    }

    // Called from the background check job; sharing the monitor with the getter means a reader
    // sees either the old value or the new one.
    public synchronized void setIsHierarchicalComponentsEnabled(ITeamRepository repo, boolean isEnabled) {
        fHierarchicalComponentEnablement.put(repo, isEnabled);
    }

    private void checkHierarchicalComponentEnablement(final ITeamRepository repo) {
        // Each call creates and schedules its own job; concurrent checks for the same repository
        // are not merged.
        Job j = new Job(NLS.bind(Messages.ComponentHierarchyManager_ComponentHierarchyEnablementJob, repo.getName())) {
            @SuppressWarnings("restriction")
            protected IStatus run(IProgressMonitor monitor) {
            	 try {
                     IRepositoryProgressMonitor repoMonitor = IRepositoryProgressMonitor.ITEM_FACTORY.createItem(monitor);
                     IScmService scmService = ((WorkspaceManager)SCMPlatform.getWorkspaceManager(repo)).getServerConfigurationService();
                     // Remote call whose progress is reported through repoMonitor, which wraps the
                     // job's monitor.
                     boolean isEnabled = scmService.isHierarchicalComponentsEnabled(repoMonitor);

                     // cache the result for the lifetime of this client session
                     setIsHierarchicalComponentsEnabled(repo, isEnabled);

                     // notify listeners that the enablement has been checked
                     queueEvent(new PropertyChangeEvent(ComponentHierarchyManager.this,
                                                        "com.ibm.team.repository.PropertySet",
                                                        repo, COMPONENT_HIERARCHY_ENABLEMENT));
                 } catch (Exception e) {
                     // On failure the error is logged and the cache entry keeps its previous
                     // value, so isHierarchicalComponentsEnabled goes on returning that value, or
                     // false.
                     LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
                 }
                return Status.OK_STATUS;
            }
        };
        // A system job is kept out of the user's progress views.
        j.setSystem(true);
        j.schedule();
    }
}
