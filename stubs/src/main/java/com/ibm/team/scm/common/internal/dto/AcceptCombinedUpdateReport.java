// Stand-in for the source-control common library: what an accept changed, as one report.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

public record AcceptCombinedUpdateReport(IUpdateReport getUpdateReport) implements IAcceptCombinedUpdateReport {
}
