// Stand-in for the links library: link items, kept in the in-memory repository like the server keeps them.
package com.ibm.team.links.common;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.TeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Item;

import java.util.ArrayList;
import java.util.List;

public class Link extends Item implements ILink {
	private String linkTypeId;
	private Reference source;
	private Reference target;

	/**
	 * Saves a new link in the repository.
	 *
	 * @param source
	 *            and target: references made by {@link Reference}
	 * @return the saved link
	 */
	public static ILink create(ITeamRepository repository, String linkTypeId, IReference source, IReference target) {
		Link link = (Link) ITEM_TYPE.createItem();
		link.linkTypeId = linkTypeId;
		link.source = (Reference) source;
		link.target = (Reference) target;
		return ((TeamRepository) repository).saveItem(link);
	}

	/** @return the links of the repository whose source is the item */
	public static List<ILink> linksFrom(ITeamRepository repository, IItemHandle item) {
		List<ILink> result = new ArrayList<>();
		for (ILink link : ((TeamRepository) repository).<ILink> currentItems(ITEM_TYPE)) {
			Object end = link.getSourceRef().resolve();
			if (end instanceof IItemHandle && item.sameItemId((IItemHandle) end)) {
				result.add(link);
			}
		}
		return result;
	}

	public String getLinkTypeId() {
		return linkTypeId;
	}

	public IReference getSourceRef() {
		return source.withLink((ILinkHandle) getItemHandle());
	}

	public IReference getTargetRef() {
		return target.withLink((ILinkHandle) getItemHandle());
	}
}
