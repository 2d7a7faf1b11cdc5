// Stand-in for the source-control common library: a link type id with the id of one instance of that type.
package com.ibm.team.scm.common.links;

import java.util.Objects;

import com.ibm.team.links.common.LinkTypeExtendedPropertyUtil;
import com.ibm.team.links.common.registry.ILinkType;

public final class LinkTypeIdentifier {
	private final String linkTypeId;
	private final String instanceId;

	private LinkTypeIdentifier(String linkTypeId, String instanceId) {
		this.linkTypeId = linkTypeId;
		this.instanceId = instanceId;
	}

	/** @param instanceId the instance, or null for the type itself */
	public static LinkTypeIdentifier createFromLinkTypeIdAndInstance(String linkTypeId, String instanceId) {
		return new LinkTypeIdentifier(linkTypeId, instanceId);
	}

	public static LinkTypeIdentifier create(ILinkType type) {
		return new LinkTypeIdentifier(type.getLinkTypeId(), LinkTypeExtendedPropertyUtil.getInstance().getLinkTypeHandle(type).getLinkTypeInstanceId());
	}

	/** @return the link type id the links service knows */
	public String toLinkServiceId() {
		return linkTypeId;
	}

	/** @return the instance id, or null */
	public String getInstanceId() {
		return instanceId;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LinkTypeIdentifier && ((LinkTypeIdentifier) obj).linkTypeId.equals(linkTypeId) && Objects.equals(((LinkTypeIdentifier) obj).instanceId, instanceId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(linkTypeId, instanceId);
	}

	@Override
	public String toString() {
		return instanceId == null ? linkTypeId : linkTypeId + '#' + instanceId;
	}
}
