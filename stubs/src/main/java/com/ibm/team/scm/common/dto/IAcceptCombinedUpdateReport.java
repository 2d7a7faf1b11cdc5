// Stand-in for the source-control common library: what an accept changed, as one report.
package com.ibm.team.scm.common.dto;

public interface IAcceptCombinedUpdateReport {
	IUpdateReport getUpdateReport();
}
