// Stand-in for the links library: a reference to a link item.
package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItemHandle;

public interface ILinkHandle extends IItemHandle {
}
