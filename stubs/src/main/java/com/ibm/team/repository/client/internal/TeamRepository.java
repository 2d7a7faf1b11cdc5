// Stand-in for the repository client library: a repository connection holding the server's items and data in memory.
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.Item;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * The repository of one URI, got through
 * {@code TeamPlatform.getTeamRepositoryService().getTeamRepository(uri)}. It stands in for the
 * server too: it keeps the server's items and data in memory. Its store API, for the stand-ins
 * of other client libraries:
 * <ul>
 * <li>Items: {@link #saveItem(IItem)} saves an item as a new state (new state id, modified date,
 * modifiedBy = the logged-in contributor) and returns a copy of the saved state;
 * {@link #fetch(IItemHandle)} returns the state a handle names (the current one if it names none),
 * {@link #fetchState(UUID, UUID)}, {@link #fetchCurrent(UUID)}, {@link #fetchStates(UUID)} (all
 * states, oldest first), {@link #currentItems(IItemType)} and {@link #deleteItem(IItemHandle)}.
 * The store keeps its own copies; every item it returns is a new copy, not a working copy, with
 * this repository as origin. Saving or deleting updates the item manager's shared state and tells
 * its item change listeners. For items of unmanaged types (versionables) the "current" state is
 * simply the last one saved.</li>
 * <li>Server data of other client libraries: {@link #getServerData(Class, Supplier)} keeps one
 * object per key class and repository.</li>
 * <li>Services and client libraries: {@link #getServiceInterface(Class)} and
 * {@link #getClientLibrary(Class)} hand out one object per interface and repository, made by the
 * factory {@link #register(Class, Function) registered} for the interface. The stand-ins registering
 * themselves (in a static initializer) are listed in {@link #STAND_INS}, loaded on the first miss.
 * {@link #getClientLibrary(Class)} first reads the extension point
 * {@value #CLIENT_LIBRARIES_EXTENSION_POINT} of the Eclipse extension registry (absent outside
 * OSGi), whose elements read {@code <library interface="the.library.Interface"
 * factory="a.ClientLibraryFactory.Subclass"/>}: the factory makes the library with this repository
 * as its {@link IClientLibraryContext}. A plugin.xml marked {@code <?eclipse version="3.2"?>} or later
 * may declare the point by that full id: {@code <extension-point
 * id="com.ibm.team.repository.client.clientLibraries" name="Client Libraries"/>}.</li>
 * <li>Login: sign-in is not rebuilt; {@link #login(IProgressMonitor)} accepts. The logged-in
 * contributor is a contributor item in the store whose user id is the OS user's name, made on the
 * first login. Before the first login the repository has no id; the login gives it the id of its
 * root item unless {@link #setId(UUID)} gave it one.</li>
 * </ul>
 */
public class TeamRepository extends EventSource implements ITeamRepository, IClientLibraryContext {
	/** The extension point listing client libraries and their factories. */
	public static final String CLIENT_LIBRARIES_EXTENSION_POINT = "com.ibm.team.repository.client.clientLibraries"; //$NON-NLS-1$

	/** Classes of stand-ins that register services or client libraries when initialized. */
	private static final String[] STAND_INS = { "com.ibm.team.linktypes.client.LinkTypeClientLibrary", "com.ibm.team.scm.client.internal.FilesystemService" }; //$NON-NLS-1$ //$NON-NLS-2$

	private static final Map<Class<?>, Function<TeamRepository, ?>> FACTORIES = new ConcurrentHashMap<>();
	private static volatile boolean standInsLoaded;

	private final String repositoryURI;
	private volatile UUID id;
	private volatile boolean loggedIn;
	private volatile IContributor contributor;
	private final IRepositoryRoot root;

	/** Item id to its states by state id, oldest first; the last is the current state. */
	private final Map<UUID, LinkedHashMap<UUID, Item>> items = new HashMap<>();
	private final Map<Class<?>, Object> serverData = new ConcurrentHashMap<>();
	private final Map<Class<?>, Object> libraries = new ConcurrentHashMap<>();
	private final List<ILoginParticipant> loginParticipants = new CopyOnWriteArrayList<>();

	private final ItemManager itemManager = new ItemManager(this);
	private final Statistics statistics = new Statistics(this);
	private final RawRestServiceClient rawRestServiceClient = new RawRestServiceClient();

	public TeamRepository(String repositoryURI) {
		this.repositoryURI = repositoryURI;
		this.root = saveItem((IRepositoryRoot) IRepositoryRoot.ITEM_TYPE.createItem());
	}

	// ---- the store

	/**
	 * Saves the item as its new current state.
	 *
	 * @return a copy of the saved state
	 */
	@SuppressWarnings("unchecked")
	public <T extends IItem> T saveItem(T item) {
		Item stored = ((Item) item).copy();
		stored.init(item.getItemType(), null, item.getItemId(), UUID.generate());
		stored.setWorkingCopy(false);
		stored.setModified(new Date());
		IContributor user = contributor;
		stored.setModifiedBy(user == null ? null : (IContributorHandle) user.getItemHandle());
		Item before;
		synchronized (items) {
			LinkedHashMap<UUID, Item> states = items.computeIfAbsent(stored.getItemId(), i -> new LinkedHashMap<>());
			before = last(states);
			states.put(stored.getStateId(), stored);
		}
		T saved = (T) copyOut(stored);
		itemManager.itemChanged(copyOut(before), copyOut(stored), saved);
		return saved;
	}

	/** Removes the item and all its states. */
	public void deleteItem(IItemHandle item) {
		Item before;
		synchronized (items) {
			LinkedHashMap<UUID, Item> states = items.remove(item.getItemId());
			before = states == null ? null : last(states);
		}
		if (before != null) {
			itemManager.itemChanged(copyOut(before), null, item);
		}
	}

	/** @return the state the handle names, or the current state if it names none; null if unknown */
	public IItem fetch(IItemHandle handle) {
		return handle.hasStateId() ? fetchState(handle.getItemId(), handle.getStateId()) : fetchCurrent(handle.getItemId());
	}

	/** @return the current state of the item, or null if unknown */
	public IItem fetchCurrent(UUID itemId) {
		synchronized (items) {
			LinkedHashMap<UUID, Item> states = items.get(itemId);
			return states == null ? null : copyOut(last(states));
		}
	}

	/** @return the state of the item, or null if unknown */
	public IItem fetchState(UUID itemId, UUID stateId) {
		synchronized (items) {
			LinkedHashMap<UUID, Item> states = items.get(itemId);
			return states == null ? null : copyOut(states.get(stateId));
		}
	}

	/** @return all states of the item, oldest first; empty if unknown */
	public List<IItem> fetchStates(UUID itemId) {
		List<IItem> result = new ArrayList<>();
		synchronized (items) {
			for (Item state : items.getOrDefault(itemId, new LinkedHashMap<>()).values()) {
				result.add(copyOut(state));
			}
		}
		return result;
	}

	/** @return the current states of the items of the type */
	@SuppressWarnings("unchecked")
	public <T extends IItem> List<T> currentItems(IItemType itemType) {
		List<T> result = new ArrayList<>();
		synchronized (items) {
			for (LinkedHashMap<UUID, Item> states : items.values()) {
				Item current = last(states);
				if (current.getItemType() == itemType) {
					result.add((T) copyOut(current));
				}
			}
		}
		return result;
	}

	private static Item last(LinkedHashMap<UUID, Item> states) {
		Item last = null;
		for (Item state : states.values()) {
			last = state;
		}
		return last;
	}

	private Item copyOut(Item stored) {
		if (stored == null) {
			return null;
		}
		Item copy = stored.copy();
		copy.setOrigin(this);
		copy.setWorkingCopy(false);
		return copy;
	}

	/** @return the server data of the key in this repository, made by create on the first call */
	public <T> T getServerData(Class<T> key, Supplier<T> create) {
		return key.cast(getOrMake(serverData, key, create));
	}

	/** Unlike computeIfAbsent, lets the maker ask for other entries of the map. */
	private static Object getOrMake(Map<Class<?>, Object> map, Class<?> key, Supplier<?> make) {
		Object result = map.get(key);
		if (result == null) {
			result = make.get();
			Object earlier = map.putIfAbsent(key, result);
			result = earlier != null ? earlier : result;
		}
		return result;
	}

	// ---- services and client libraries

	/**
	 * Registers the factory making, once per repository, the implementation of a service or client
	 * library interface.
	 */
	public static <T> void register(Class<T> service, Function<TeamRepository, ? extends T> factory) {
		FACTORIES.put(service, factory);
	}

	private Object fromFactory(Class<?> service) {
		if (!FACTORIES.containsKey(service) && !standInsLoaded) {
			for (String className : STAND_INS) {
				try {
					Class.forName(className, true, TeamRepository.class.getClassLoader());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			standInsLoaded = true;
		}
		Function<TeamRepository, ?> factory = FACTORIES.get(service);
		return factory == null ? null : getOrMake(libraries, service, () -> factory.apply(this));
	}

	public Object getServiceInterface(@SuppressWarnings("rawtypes") Class service) {
		return fromFactory(service);
	}

	public synchronized Object getClientLibrary(@SuppressWarnings("rawtypes") Class library) {
		Object result = libraries.get(library);
		if (result != null) {
			return result;
		}
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry != null) {
			for (IConfigurationElement element : registry.getConfigurationElementsFor(CLIENT_LIBRARIES_EXTENSION_POINT)) {
				if (library.getName().equals(element.getAttribute("interface"))) { //$NON-NLS-1$
					try {
						result = ((ClientLibraryFactory) element.createExecutableExtension("factory")).createClientLibrary(this); //$NON-NLS-1$
					} catch (CoreException e) {
						throw new IllegalStateException(e);
					}
					libraries.put(library, result);
					return result;
				}
			}
		}
		return fromFactory(library);
	}

	public <T> T callCancelableService(IServiceRunnable<T> runnable, IProgressMonitor monitor) throws TeamRepositoryException {
		if (monitor != null && monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
		return runnable.run(monitor);
	}

	public ITeamRepository teamRepository() {
		return this;
	}

	// ---- the connection

	public String getRepositoryURI() {
		return repositoryURI;
	}

	public String getName() {
		return repositoryURI;
	}

	public String publicUriRoot() {
		return repositoryURI;
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public IRepositoryRoot root() {
		return loggedIn ? root : null;
	}

	public void login(IProgressMonitor monitor) throws TeamRepositoryException {
		synchronized (this) {
			if (loggedIn) {
				return;
			}
			if (contributor == null) {
				String userId = System.getProperty("user.name"); //$NON-NLS-1$
				for (IContributor known : this.<IContributor> currentItems(IContributor.ITEM_TYPE)) {
					if (userId.equals(known.getUserId())) {
						contributor = known;
					}
				}
				if (contributor == null) {
					IContributor user = (IContributor) IContributor.ITEM_TYPE.createItem();
					user.setUserId(userId);
					user.setName(userId);
					contributor = saveItem(user);
				}
			}
			if (id == null) {
				id = root.getItemId();
			}
			loggedIn = true;
		}
		for (ILoginParticipant participant : loginParticipants) {
			participant.handleLogin(this);
		}
	}

	public boolean loggedIn() {
		return loggedIn;
	}

	public IContributor loggedInContributor() {
		return loggedIn ? contributor : null;
	}

	/** Sign-in always succeeds here, so the connection is never in an error state. */
	public int getErrorState() {
		return 0;
	}

	public void addLoginParticipant(ILoginParticipant participant) {
		if (!loginParticipants.contains(participant)) {
			loginParticipants.add(participant);
		}
	}

	public void removeLoginParticipant(ILoginParticipant participant) {
		loginParticipants.remove(participant);
	}

	public ItemManager itemManager() {
		return itemManager;
	}

	public Statistics statistics() {
		return statistics;
	}

	public ITeamRawRestServiceClient getRawRestServiceClient() {
		return rawRestServiceClient;
	}

	@Override
	public String toString() {
		return repositoryURI;
	}
}
