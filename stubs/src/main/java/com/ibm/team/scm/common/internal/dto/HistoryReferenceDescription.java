// Stand-in for the source-control common library: a point in history with its name, date and components.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

import com.ibm.team.scm.common.IComponentReference;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.dto.IHistoryReferenceDescription;

public record HistoryReferenceDescription(IHistoryReference getHistoryReference, String getName, long getDate, List<IComponentReference> getComponents) implements IHistoryReferenceDescription {
}
