// Stand-in for the links library: the handle implementation of links.
package com.ibm.team.links.common;

import com.ibm.team.repository.common.ItemHandle;

class LinkHandle extends ItemHandle implements ILinkHandle {
}
