// Stand-in for the file system common library: what the server did to resolve conflicts.
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

public class ConflictResolutionReport {
	private final List<Resolution> resolutions = new ArrayList<>();

	public List<Resolution> getResolutions() {
		return resolutions;
	}
}
