/*
 * Pairs a change set with its optional link summary and derives display text, a link-count
 * category and a completion flag from them. The description prefers the link summary text and
 * combines it with the comment flattened to one line when both are present; otherwise it falls
 * back to the plain comment or a full context label. A shared DELETED_DESCRIPTION instance stands
 * for a missing change set and overrides the methods that would dereference its null change set.
 */
package com.ibm.team.filesystem.client.internal.namespace.impl;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;

import org.eclipse.osgi.util.NLS;

public class DescriptionRecord {
	
	private IChangeSet changeSet;
	private IChangeSetLinkSummary linkSummary;
	
	public DescriptionRecord(IChangeSet changeSet, IChangeSetLinkSummary linkSummary) {
		super();
		this.changeSet = changeSet;
		this.linkSummary = linkSummary;
	}

	/**
	 * With no summary, the raw comment is returned even if it is empty. A non-empty summary with
	 * an empty comment returns the summary. When both are present they are bound together, with
	 * the comment trimmed and its line endings replaced by spaces. An empty summary always leads
	 * to the full context label.
	 */
	public String getDescription() {
		String comment = changeSet.getComment();
		if (linkSummary == null) {
			return comment;
		}

		String linkComment = linkSummary.getSummary();
		if (linkComment.length() > 0) {
			if (comment.length() == 0) {
				return linkComment;
			}

			return NLS.bind(Messages.EraCache_2, linkComment, ChangeSetLocationFactory.replaceLineEnding(comment.trim(), " ")); //$NON-NLS-1$
		}

		return ChangeSetLocationFactory.getFullContextLabel(changeSet);
	}

	public IChangeSet getChangeSet() {
		return changeSet;
	}

	public IChangeSetLinkSummary getChangeSetLinkSummary() {
		return linkSummary;
	}
	

	/**
	 * The values of these fields mean: 0 => Has no link summary or no links, 1 => Has
	 * exactly one link, 2 => Has multiple links.
	 */
	public static final int TYPE_CHANGE = 0;
	public static final int TYPE_DEFECT = 1;
	public static final int TYPE_DEFECTS = 2;
	
	
	/**
	 * For example, three links give TYPE_DEFECTS, and a summary with no links gives TYPE_CHANGE.
	 */
	public int getWorkItemType() {
		if (linkSummary == null) {
			return TYPE_CHANGE;
		}
		if (linkSummary.getLinks().isEmpty()) {
			return TYPE_CHANGE;
		}
		if (linkSummary.getLinks().size() == 1) {
			return TYPE_DEFECT;
		}
		return TYPE_DEFECTS;
	}
	
	
	/**
	 * A change set counts as complete once it is no longer active.
	 */
	public boolean isComplete() {
		return (!changeSet.isActive());
	}	
	
	public static final DescriptionRecord DELETED_DESCRIPTION = new DescriptionRecord(null, null) {
		public String getDescription() {
			return Messages.EraCache_0;
		}		
		
		public int getWorkItemType() {
			return TYPE_CHANGE;
		}		
		
		public boolean isComplete() {
			return true;
		}
	};		
}
