// Stand-in for the source-control common library: a versionable and its name in its parent.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.INameItemPair;

public record NameItemPair(String getName, IVersionableHandle getItem) implements INameItemPair {
}
