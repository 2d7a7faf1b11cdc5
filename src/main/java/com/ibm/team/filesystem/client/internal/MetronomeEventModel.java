package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.common.internal.rest.debug.core.DebugRestClientDTOFactory;
import com.ibm.team.filesystem.common.internal.rest.debug.core.MetronomeMethodDTO;
import com.ibm.team.filesystem.common.internal.rest.debug.core.MetronomeRepoDTO;
import com.ibm.team.filesystem.common.internal.rest.debug.core.MetronomeRootDTO;
import com.ibm.team.filesystem.common.internal.rest.debug.core.MetronomeServiceDTO;
import com.ibm.team.repository.client.IStatistics;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.client.util.IPropertyChangeEvent;
import com.ibm.team.repository.common.UUID;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Captures statistics from metronome events raised from the repository.
 * 
 * The enabled flag below is initialized from the presence of the environment
 * variable {@code SCM_METRONOME_EVENTS}. If you do not set that variable, the
 * events are not collected.
 */
public class MetronomeEventModel implements IListener {
	private static MetronomeEventModel instance;

	public static String ENV_VAR = "SCM_METRONOME_EVENTS"; 
	
	/**
	 * Read once when the class loads. Setting the variable later in the process does not turn
	 * collection on.
	 */
	private final static boolean enabled = System.getenv().containsKey(ENV_VAR);

	public static UUID UNKNOWN = UUID.valueOf("_0000000000000000000000"); //$NON-NLS-1$

	/**
	 * Get the singleton instance of this model, creating it if need be. Returns
	 * {@code null} if this feature is disabled.
	 * 
	 * @return Singleton instance
	 */
	public synchronized static MetronomeEventModel getInstance() {
		// Returns null when disabled, so callers must check for null, as addRepositoryToInstance
		// does.
		if (enabled && null == instance) {
			instance = new MetronomeEventModel();
		}
		return instance;
	}
	
	/**
	 * Simple data object for internal structures.
	 */
	private static class RepoNode {
		final String uri;
		final UUID uuid;
		final ConcurrentHashMap<String, ServiceNode> services = new ConcurrentHashMap<String, MetronomeEventModel.ServiceNode>();
		public RepoNode(String uri, UUID uuid) {
			this.uri = uri;
			this.uuid = uuid;
		}
		
		/**
		 * Services are grouped by the method's declaring class name.
		 */
		public ServiceNode findServiceNode(Method m) {
			Class<?> svc = m.getDeclaringClass();
			String svcName = svc.getName();
			return findServiceNode(svcName);
		}
		
		public ServiceNode findServiceNode(String svcName) {
			ServiceNode  sn = services.get(svcName);
			if (null == sn) {
				sn = new ServiceNode(svcName);
				// When two threads race to create a node, only the first put is kept and both use
				// that node. Each key then maps to exactly one node.
				ServiceNode old = services.putIfAbsent(svcName, sn);
				if (null != old) {
					sn = old;
				}
			}
			return sn;
		}
	}

	/**
	 * Simple data object for the internal services table
	 */
	private static class ServiceNode {
		final String name;
		public ServiceNode(String svcName) {
			this.name = svcName;
		}
	
		final ConcurrentHashMap<Method, MethodNode> methods = new ConcurrentHashMap<Method, MetronomeEventModel.MethodNode>();
	
		private MethodNode findMethod(Method m) {
			MethodNode mn = methods.get(m);
			if (null == mn) {
				// Nodes are keyed by Method but named by the plain method name. Overloads get
				// separate nodes that share a name.
				mn = new MethodNode(m.getName());
				MethodNode old = methods.putIfAbsent(m, mn);
				if (null != old) {
					mn = old;
				}
			}
			return mn;
		}
		
		public void setMethodElapsedTime(Method m, Long newValue) {
			MethodNode mNode = findMethod(m);
			// Stores the latest reported value rather than adding to it.
			mNode.time = newValue;
		}

		public void setMethodCallCount(Method m, Long newValue) {
			MethodNode mNode = findMethod(m);
			mNode.ct = newValue;
		}
		
		public long getCallCount() {
			// Summed at read time. Concurrent updates may land between methods, so the total need
			// not match any single moment.
			long r = 0;
			for (MethodNode mn : methods.values()) {
				r += mn.ct;
			}
			return r;
		}
		
		
		public long getElapsedTime() {
			long r = 0;
			for (MethodNode mn : methods.values()) {
				r += mn.time;
			}
			return r;		
		}
	}
	
	/**
	 * Simple data object for the internal methods table
	 */
	private static class MethodNode {
		final String name;
		/**
		 * Volatile so that values written by the event thread are seen by getStats on another
		 * thread.
		 */
		volatile long ct = 0;
		volatile long time = 0;
	
		public MethodNode(String name) {
			this.name = name;
		}
	}

	private final ConcurrentHashMap<UUID, RepoNode> repos = new ConcurrentHashMap<UUID, MetronomeEventModel.RepoNode>();

	/**
	 * Simple accessor to pass through to the singleton. Does nothing when this
	 * feature is disabled and the singleton is null.
	 * 
	 * @param repo
	 */
	public static void addRepositoryToInstance(ITeamRepository repo) {
		MetronomeEventModel inst = MetronomeEventModel.getInstance();
		if (inst == null) return;
		inst.addedRepository(repo);
	}

	public void addedRepository(ITeamRepository repo) {
		// handleEvents acts only on the property names "serviceMethodElapsedTime" and
		// "serviceMethodCallCount". Other properties arriving through these listeners are ignored.
		repo.statistics().addGenericListener("com.ibm.team.repository.statistics.serviceMethod", this); //$NON-NLS-1$
		repo.statistics().addGenericListener("serviceMethodCallCount", this); //$NON-NLS-1$
	}

	/**
	 * Does nothing, so data already collected for the repository stays in the model.
	 */
	public void removedRepository(ITeamRepository repo) {
	}

	@SuppressWarnings("unchecked")
	public void handleEvents(@SuppressWarnings("rawtypes") List events) {
		// Anything other than a PropertySet property change is skipped.
		for (IEvent event : (List<IEvent>) events) {
			if (!(event instanceof IPropertyChangeEvent)) {
				continue;
			}
			IPropertyChangeEvent pce = (IPropertyChangeEvent) event;
			if (!"com.ibm.team.repository.PropertySet".equals(pce.getEventType())) { //$NON-NLS-1$
				continue;
			}
			Object ctx = pce.getObject();
			String prop = (String) pce.getProperty();
			Object newValue = pce.getNewValue();
			// Assumes the event source is an IStatistics and the context object is a Method. A
			// null new value would fail when unboxed into the long fields.
			RepoNode rn = findRepo(((IStatistics) pce.getEventSource())
					.teamRepository());
			if ("serviceMethodElapsedTime".equals(prop)) { //$NON-NLS-1$
				Method m = (Method) ctx;
				ServiceNode svcNode = rn.findServiceNode(m);
				svcNode.setMethodElapsedTime(m, (Long) newValue);
			} else if ("serviceMethodCallCount".equals(prop)) { //$NON-NLS-1$
				Method m = (Method) ctx;
				ServiceNode svcNode = rn.findServiceNode(m);
				svcNode.setMethodCallCount(m, (Long) newValue);
			}
		}
	}

	private RepoNode findRepo(ITeamRepository teamRepository) {
		UUID id = teamRepository.getId();
		if (id == null) {
			// Repositories without an id share this single node. It keeps the URI of the first
			// such repository seen.
			id = UNKNOWN;
		}
		RepoNode rn = repos.get(id);
		if (rn == null) {
			rn = new RepoNode(teamRepository.getRepositoryURI(), id);
			RepoNode old = repos.putIfAbsent(id, rn);
			if (old != null) {
				rn = old;
			}
		}
		return rn;
	}

	/**
	 * Convert the captured data (if any) into the EMF DTO structure for return
	 * as a REST result.
	 * 
	 * @return root DTO holding the collected statistics
	 */
	public MetronomeRootDTO getStats() {
		MetronomeRootDTO result = DebugRestClientDTOFactory.eINSTANCE
				.createMetronomeRootDTO();
		for (RepoNode rn : repos.values()) {
			MetronomeRepoDTO repoDto = DebugRestClientDTOFactory.eINSTANCE
					.createMetronomeRepoDTO();
			result.getRepos().add(repoDto);
			repoDto.setUri(rn.uri);
			// uuid is never null here, because findRepo substitutes UNKNOWN.
			repoDto.setRepoId(rn.uuid.getUuidValue());
			for (ServiceNode svc : rn.services.values()) {
				MetronomeServiceDTO svcDto = DebugRestClientDTOFactory.eINSTANCE
						.createMetronomeServiceDTO();
				repoDto.getServices().add(svcDto);
				svcDto.setName(svc.name);
				svcDto.setCallCount(svc.getCallCount());
				svcDto.setElapsedTime(svc.getElapsedTime());
				for (MethodNode mn : svc.methods.values()) {
					MetronomeMethodDTO methodDto = DebugRestClientDTOFactory.eINSTANCE
							.createMetronomeMethodDTO();
					svcDto.getMethods().add(methodDto);
					methodDto.setName(mn.name);
					methodDto.setCallCount(mn.ct);
					methodDto.setElapsedTime(mn.time);
				}
			}
		}
		return result;
	}
}
