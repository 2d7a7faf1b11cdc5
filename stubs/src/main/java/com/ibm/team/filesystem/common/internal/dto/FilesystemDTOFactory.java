// Stand-in for the file system common library: makes the data objects the client sends or fills itself.
package com.ibm.team.filesystem.common.internal.dto;

public class FilesystemDTOFactory {
	public static final FilesystemDTOFactory eINSTANCE = new FilesystemDTOFactory();

	public ConflictResolution createConflictResolution() {
		return new ConflictResolution();
	}

	public ConflictResolution2 createConflictResolution2() {
		return new ConflictResolution2();
	}

	public Inaccessible createInaccessible() {
		return new Inaccessible();
	}

	public LogicalConflictReport createLogicalConflictReport() {
		return new LogicalConflictReport();
	}

	public OverlapRequest createOverlapRequest() {
		return new OverlapRequest();
	}
}
