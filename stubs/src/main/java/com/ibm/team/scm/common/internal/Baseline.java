// Stand-in for the source-control common library: a baseline, as the repository keeps it.
package com.ibm.team.scm.common.internal;

import java.util.Date;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.Item;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IComponentHandle;

public class Baseline extends Item implements IBaseline {
	private IComponentHandle component;
	private String name;
	private int id;
	private String comment;
	private Date creationDate;
	private IContributorHandle creator;

	public IComponentHandle getComponent() {
		return component;
	}

	public void setComponent(IComponentHandle component) {
		this.component = component;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public IContributorHandle getCreator() {
		return creator;
	}

	public void setCreator(IContributorHandle creator) {
		this.creator = creator;
	}
}
