// Stand-in for the source-control common library: the path from a component's root down to a versionable.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;

public record AncestorReport(List<INameItemPair> getNameItemPairs) implements IAncestorReport {
}
