// Stand-in for the source-control common library: the gap filling change sets, component by component.
package com.ibm.team.scm.common.dto;

import java.util.List;

public interface IGapFillingChangeSetsReportList {
	List<IGapFillingChangeSetsReport> getReports();
}
