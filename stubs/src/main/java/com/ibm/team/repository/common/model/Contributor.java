// Stand-in for the repository common library: the item implementation of contributors.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.Item;

public class Contributor extends Item implements IContributor {
	private String name;
	private String userId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
