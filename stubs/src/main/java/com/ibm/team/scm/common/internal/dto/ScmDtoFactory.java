// Stand-in for the source-control common library: makes the reports the client builds itself.
package com.ibm.team.scm.common.internal.dto;

public class ScmDtoFactory {
	public static final ScmDtoFactory eINSTANCE = new ScmDtoFactory();

	public ComponentStateSummary createComponentStateSummary() {
		return new ComponentStateSummary();
	}

	public ItemUpdateReport createItemUpdateReport() {
		return new ItemUpdateReport();
	}

	public UpdateReport createUpdateReport() {
		return new UpdateReport();
	}
}
