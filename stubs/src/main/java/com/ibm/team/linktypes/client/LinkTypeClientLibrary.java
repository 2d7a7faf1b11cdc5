// Stand-in for the link types client library: link type instances kept per in-memory repository.
package com.ibm.team.linktypes.client;

import com.ibm.team.links.common.ILinkTypeHandle;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.repository.client.internal.TeamRepository;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LinkTypeClientLibrary implements ILinkTypeClientLibrary {
	static {
		TeamRepository.register(ILinkTypeClientLibrary.class, LinkTypeClientLibrary::new);
	}

	private final TeamRepository repository;

	LinkTypeClientLibrary(TeamRepository repository) {
		this.repository = repository;
	}

	/** The server side: the link type instances of a repository, oldest first. */
	private static final class Store {
		final List<LinkType> types = new ArrayList<>();
	}

	private List<LinkType> types() {
		return repository.getServerData(Store.class, Store::new).types;
	}

	/** Defines a new instance of the link type in the repository, which becomes its latest. */
	public ILinkType defineLinkType(String linkTypeId) {
		LinkType type = new LinkType(linkTypeId, UUID.generate().getUuidValue());
		List<LinkType> types = types();
		synchronized (types) {
			types.add(type);
		}
		return type;
	}

	/** @return the latest instance of each link type the repository defines */
	public List<ILinkType> getLinkTypes() {
		Map<String, ILinkType> latest = new LinkedHashMap<>();
		List<LinkType> types = types();
		synchronized (types) {
			for (LinkType type : types) {
				latest.put(type.linkTypeId, type);
			}
		}
		return new ArrayList<>(latest.values());
	}

	public ILinkType getLatestLinkTypeForLinkTypeId(String linkTypeId) {
		List<LinkType> types = types();
		synchronized (types) {
			for (int i = types.size() - 1; i >= 0; i--) {
				if (types.get(i).linkTypeId.equals(linkTypeId)) {
					return types.get(i);
				}
			}
		}
		return null;
	}

	private static final class LinkType implements ILinkType, ILinkTypeHandle {
		final String linkTypeId;
		final String instanceId;

		LinkType(String linkTypeId, String instanceId) {
			this.linkTypeId = linkTypeId;
			this.instanceId = instanceId;
		}

		public String getLinkTypeId() {
			return linkTypeId;
		}

		public String getLinkTypeInstanceId() {
			return instanceId;
		}
	}
}
