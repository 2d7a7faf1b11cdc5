// Stand-in for the repository common library: the handle implementation of contributors.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemHandle;

public class ContributorHandle extends ItemHandle implements IContributorHandle {
}
