// Stand-in for the file system common library: a symbolic link state.
package com.ibm.team.filesystem.common.internal;

import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.scm.common.internal.Versionable;

import java.util.Date;

/**
 * A link state whose copy gets its own timestamp Date.
 */
public class SymbolicLink extends Versionable implements ISymbolicLink {
	private String target;
	private boolean directoryLink;
	private Date linkTimestamp;

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public boolean isDirectoryLink() {
		return directoryLink;
	}

	public void setIsDirectoryLink(boolean directoryLink) {
		this.directoryLink = directoryLink;
	}

	public Date getLinkTimestamp() {
		return linkTimestamp;
	}

	public void setLinkTimestamp(Date linkTimestamp) {
		this.linkTimestamp = linkTimestamp;
	}

	@Override
	public SymbolicLink copy() {
		SymbolicLink copy = (SymbolicLink) super.copy();
		if (linkTimestamp != null) {
			copy.linkTimestamp = (Date) linkTimestamp.clone();
		}
		return copy;
	}
}
