// Stand-in for the repository common library: the item implementation of repository roots.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.Item;

public class RepositoryRoot extends Item implements IRepositoryRoot {
}
