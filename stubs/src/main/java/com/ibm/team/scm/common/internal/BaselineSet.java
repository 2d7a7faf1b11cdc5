// Stand-in for the source-control common library: a snapshot, as the repository keeps it.
package com.ibm.team.scm.common.internal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Item;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IWorkspaceHandle;

public class BaselineSet extends Item implements IBaselineSet {
	private ArrayList<IBaselineHandle> baselines = new ArrayList<>();
	private String name;
	private String comment;
	private IWorkspaceHandle owner;
	private Date creationDate;
	private IContributorHandle creator;
	private HashMap<String, Object> customAttributes = new HashMap<>();
	private ArrayList<IItemHandle> associations = new ArrayList<>();

	public List<IBaselineHandle> getBaselines() {
		return baselines;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public IWorkspaceHandle getOwner() {
		return owner;
	}

	public void setOwner(IWorkspaceHandle owner) {
		this.owner = owner;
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

	public Map<String, Object> getCustomAttributes() {
		return customAttributes;
	}

	/** @return the associated items, to add to or remove from */
	public List<IItemHandle> getAssociations() {
		return associations;
	}

	public List<IItemHandle> getAssociatedItems(IItemType type) {
		List<IItemHandle> result = new ArrayList<>();
		for (IItemHandle item : associations) {
			if (type.equals(item.getItemType())) {
				result.add(item);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public BaselineSet copy() {
		BaselineSet copy = (BaselineSet) super.copy();
		copy.baselines = new ArrayList<>(baselines);
		copy.customAttributes = (HashMap<String, Object>) customAttributes.clone();
		copy.associations = new ArrayList<>(associations);
		return copy;
	}
}
