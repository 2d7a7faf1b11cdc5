// Stand-in for the source-control common library: a change set, as the repository keeps it.
package com.ibm.team.scm.common.internal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.Item;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponentHandle;

public class ChangeSet extends Item implements IChangeSet {
	private IComponentHandle component;
	private ArrayList<IChange> changes = new ArrayList<>();
	private boolean active;
	private Date lastChangeDate;
	private String comment;
	private IContributorHandle author;
	private HashMap<String, Object> customAttributes = new HashMap<>();

	public IComponentHandle getComponent() {
		return component;
	}

	public void setComponent(IComponentHandle component) {
		this.component = component;
	}

	public List<IChange> changes() {
		return changes;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Date getLastChangeDate() {
		return lastChangeDate;
	}

	public void setLastChangeDate(Date lastChangeDate) {
		this.lastChangeDate = lastChangeDate;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public IContributorHandle getAuthor() {
		return author;
	}

	public void setAuthor(IContributorHandle author) {
		this.author = author;
	}

	public Map<String, Object> getCustomAttributes() {
		return customAttributes;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ChangeSet copy() {
		ChangeSet copy = (ChangeSet) super.copy();
		copy.changes = new ArrayList<>(changes);
		copy.customAttributes = (HashMap<String, Object>) customAttributes.clone();
		return copy;
	}
}
