// Stand-in for the file system common library: a change of one versionable in a conflict report; equal by id.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.util.List;

public class LogicalChange implements ILogicalChange {
	private UUID id;
	private int kind;
	private int changeType;
	private int modificationType;
	private IVersionableHandle item;
	private IComponentHandle component;
	private IFolderHandle parent;
	private IVersionableHandle beforeState;
	private IVersionableHandle afterState;
	private String[] pathHint;
	private String[] newPathHint;
	private List<INameItemPair> ancestorPathHint;
	private List<INameItemPair> newAncestorPathHint;

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public int kind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public int getChangeType() {
		return changeType;
	}

	public void setChangeType(int changeType) {
		this.changeType = changeType;
	}

	public int getModificationType() {
		return modificationType;
	}

	public void setModificationType(int modificationType) {
		this.modificationType = modificationType;
	}

	public IVersionableHandle item() {
		return item;
	}

	public void setItem(IVersionableHandle item) {
		this.item = item;
	}

	public IComponentHandle component() {
		return component;
	}

	public void setComponent(IComponentHandle component) {
		this.component = component;
	}

	public IFolderHandle parent() {
		return parent;
	}

	public void setParent(IFolderHandle parent) {
		this.parent = parent;
	}

	public IVersionableHandle beforeState() {
		return beforeState;
	}

	public void setBeforeState(IVersionableHandle beforeState) {
		this.beforeState = beforeState;
	}

	public IVersionableHandle afterState() {
		return afterState;
	}

	public void setAfterState(IVersionableHandle afterState) {
		this.afterState = afterState;
	}

	public String[] getPathHint() {
		return pathHint;
	}

	public void setPathHint(String[] pathHint) {
		this.pathHint = pathHint;
	}

	public String[] getNewPathHint() {
		return newPathHint;
	}

	public void setNewPathHint(String[] newPathHint) {
		this.newPathHint = newPathHint;
	}

	public List<INameItemPair> getAncestorPathHint() {
		return ancestorPathHint;
	}

	public void setAncestorPathHint(List<INameItemPair> ancestorPathHint) {
		this.ancestorPathHint = ancestorPathHint;
	}

	public List<INameItemPair> getNewAncestorPathHint() {
		return newAncestorPathHint;
	}

	public void setNewAncestorPathHint(List<INameItemPair> newAncestorPathHint) {
		this.newAncestorPathHint = newAncestorPathHint;
	}

	public boolean isChangeType(int changeType) {
		return (this.changeType & changeType) != 0;
	}

	public boolean isModificationChange(int modificationType) {
		return (this.modificationType & modificationType) != 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || id != null && obj instanceof LogicalChange && id.equals(((LogicalChange) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? super.hashCode() : id.hashCode();
	}
}
