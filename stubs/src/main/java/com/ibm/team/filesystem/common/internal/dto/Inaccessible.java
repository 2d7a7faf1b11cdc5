// Stand-in for the file system common library: the versionables of a request that the user may not read.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.List;

public class Inaccessible {
	private final List<IVersionableHandle> requests = new ArrayList<>();

	public List<IVersionableHandle> getRequests() {
		return requests;
	}
}
