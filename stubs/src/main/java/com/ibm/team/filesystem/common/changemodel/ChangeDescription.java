// Stand-in for the file system common library: what a patch says about the changes it carries.
package com.ibm.team.filesystem.common.changemodel;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Date;
import java.util.List;

public class ChangeDescription {
	private final String comment;
	private final ItemId<IComponent> component;
	private final List<ItemId<IChangeSet>> changeSets;
	private final Date date;
	private final List<ItemId<IAuditable>> workItems;

	/**
	 * @param component
	 *            the component of the changes, or the null component
	 */
	public ChangeDescription(String comment, ItemId<IComponent> component, List<ItemId<IChangeSet>> changeSets, Date date, List<ItemId<IAuditable>> workItems) {
		this.comment = comment;
		this.component = component;
		this.changeSets = changeSets;
		this.date = date;
		this.workItems = workItems;
	}

	public String getComment() {
		return comment;
	}

	public ItemId<IComponent> getComponent() {
		return component;
	}

	public List<ItemId<IChangeSet>> getChangeSets() {
		return changeSets;
	}

	public Date getDate() {
		return date;
	}

	public List<ItemId<IAuditable>> getWorkItems() {
		return workItems;
	}
}
