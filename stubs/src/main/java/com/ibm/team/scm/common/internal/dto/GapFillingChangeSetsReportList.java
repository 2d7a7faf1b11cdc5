// Stand-in for the source-control common library: the gap filling change sets, component by component.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReport;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReportList;

public record GapFillingChangeSetsReportList(List<IGapFillingChangeSetsReport> getReports) implements IGapFillingChangeSetsReportList {
}
