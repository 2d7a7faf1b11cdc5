package com.ibm.team.filesystem.client.internal.copyfileareas;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Local information about config-specific state of an item. This information is tied to the sandboxed copy-file area
 * for a given configuration. For loaded items, the lport/rport information is contained in this ItemInfo.
 * 
 */
public class InverseInfo extends ForwardInfo {
	/**
	 * Fixed serial version so serialized instances stay readable while fields are unchanged.
	 */
	private static final long serialVersionUID = -5752576632805925506L;
	// This is the local version information.

	protected String localParentId;

	protected String localName;

	/**
	 * Unlike the property maps this starts as null, so callers must check for null before use.
	 */
	protected Map<String, ValidationItemHandle> remoteChildren;

	/**
	 * Property fields start out empty and are returned as live references that callers can change.
	 */
	protected Map<String, String> originalProperties = new HashMap<String, String>();

	protected Map<String, String> changeProperties = new HashMap<String, String>();

	protected Set<String> removedProperties = new HashSet<String>();

	public InverseInfo() {
		super();
	}

	public String getLocalParentId() {
		return localParentId;
	}

	public String getLocalName() {
		return localName;
	}

	public Map<String, ValidationItemHandle> getRemoteChildren() {
		return remoteChildren;
	}

	/**
	 * @param localParentId The localParentId to set.
	 */
	public void setLocalParentId(String localParentId) {
		this.localParentId = localParentId;
	}

	/**
	 * @param localName The localName to set.
	 */
	public void setLocalName(String localName) {
		this.localName = localName;
	}

	/**
	 * @param remoteChildren The remoteChildren to set.
	 */
	public void setRemoteChildren(Map<String, ValidationItemHandle> remoteChildren) {
		this.remoteChildren = remoteChildren;
	}

	/**
	 * @return Returns the originalProperties.
	 */
	public Map<String, String> getOriginalProperties() {
		return originalProperties;
	}

	/**
	 * @return Returns the changeProperties.
	 */
	public Map<String, String> getChangedProperties() {
		return changeProperties;
	}

	/**
	 * @return Returns the removedProperties.
	 */
	public Set<String> getRemovedProperties() {
		return removedProperties;
	}

	/**
	 * @return Returns true if ItemInfo's ep/lp differ, or localParent/localName != remoteParent/remoteName.
	 */
	public boolean isChanged() {

		// Compare content information
		if (getType() == 0) {
			// Type 0 is checked for line delimiter, content type and content changes; type 2 only
			// for content changes.
			if (getLocalLineDelimiter() != getRemoteLineDelimiter()) {
				return true;
			}

			// Two content types that are both null count as equal.
			if (getLocalContentType() == null && getRemoteContentType() != null || getLocalContentType() != null && !getLocalContentType().equals(getRemoteContentType())) {
				return true;
			}

			if (isContentChanged()) {
				return true;
			}
		} else if (getType() == 2) {
			if (isContentChanged()) {
				return true;
			}

		}

		// A changed local name is ignored when the item is loaded under another name.
		if (getLocalName() == null && getRemoteName() != null || getLocalName() != null && !getLocalName().equals(getRemoteName()) && !isLoadedWithAnotherName()) {
			// Rename it!
			return true;
		}

		if (getLocalParentId() == null && getRemoteParentId() != null || getLocalParentId() != null && !getLocalParentId().equals(getRemoteParentId())) {
			// Rename it!
			return true;
		}

		// Properties waiting to be added or removed count as a local change too.
		if (!getChangedProperties().isEmpty()) {
			return true;
		}

		if (!getRemovedProperties().isEmpty()) {
			return true;
		}

		return false;
	}
}
