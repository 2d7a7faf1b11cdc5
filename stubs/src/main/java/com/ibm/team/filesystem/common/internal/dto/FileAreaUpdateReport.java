// Stand-in for the file system common library: what to change on disk to bring loaded files up to date.
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

public class FileAreaUpdateReport {
	private final List<FileAreaUpdate> adds = new ArrayList<>();
	private final List<FileAreaUpdate> deletes = new ArrayList<>();
	private final List<FileAreaUpdate> moves = new ArrayList<>();
	private final List<FileAreaUpdate> modifies = new ArrayList<>();

	public List<FileAreaUpdate> getAdds() {
		return adds;
	}

	public List<FileAreaUpdate> getDeletes() {
		return deletes;
	}

	public List<FileAreaUpdate> getMoves() {
		return moves;
	}

	public List<FileAreaUpdate> getModifies() {
		return modifies;
	}
}
