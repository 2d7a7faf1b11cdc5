// Stand-in for the file system common library: how to change one file, folder or link on disk, with what the disk needs of its new state.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.ItemUpdateReport;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FileAreaUpdate extends ItemUpdateReport {
	private int changeType;
	private String name;
	private String oldName;
	private IFolderHandle sourceParent;
	private IFolderHandle destinationParent;
	private IFileContent optionalContent;
	private String contentType;
	private boolean executable;
	private Date timestamp;
	private String linkTarget;
	private boolean directoryLink;
	private ExternalLinks linkInfo;
	private Map<String, String> properties = new HashMap<>();
	private Map<String, String> metadataProperties = new HashMap<>();

	public int getChangeType() {
		return changeType;
	}

	public void setChangeType(int changeType) {
		this.changeType = changeType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOldName() {
		return oldName;
	}

	public void setOldName(String oldName) {
		this.oldName = oldName;
	}

	public IFolderHandle getSourceParent() {
		return sourceParent;
	}

	public void setSourceParent(IFolderHandle sourceParent) {
		this.sourceParent = sourceParent;
	}

	public IFolderHandle getDestinationParent() {
		return destinationParent;
	}

	public void setDestinationParent(IFolderHandle destinationParent) {
		this.destinationParent = destinationParent;
	}

	public IFileContent getOptionalContent() {
		return optionalContent;
	}

	public void setOptionalContent(IFileContent optionalContent) {
		this.optionalContent = optionalContent;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public boolean isExecutable() {
		return executable;
	}

	public void setExecutable(boolean executable) {
		this.executable = executable;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getLinkTarget() {
		return linkTarget;
	}

	public void setLinkTarget(String linkTarget) {
		this.linkTarget = linkTarget;
	}

	public boolean isDirectoryLink() {
		return directoryLink;
	}

	public void setDirectoryLink(boolean directoryLink) {
		this.directoryLink = directoryLink;
	}

	public ExternalLinks getLinkInfo() {
		return linkInfo;
	}

	public void setLinkInfo(ExternalLinks linkInfo) {
		this.linkInfo = linkInfo;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public Map<String, String> getMetadataProperties() {
		return metadataProperties;
	}

	public void setMetadataProperties(Map<String, String> metadataProperties) {
		this.metadataProperties = metadataProperties;
	}

	/**
	 * @param changeType
	 *            bits: 1 addition, 2 deletion, 4 modification, 8 move, 16 change needing no
	 *            download, 32 change of an item the user cannot read
	 * @return true if the update has any of the bits
	 */
	public boolean isChangeType(int changeType) {
		return (this.changeType & changeType) != 0;
	}

	public IComponentHandle component() {
		return getComponent();
	}

	/** @return the folder the item is in after the update */
	public IFolderHandle parent() {
		return destinationParent;
	}

	public IVersionableHandle beforeState() {
		return getPreviousState();
	}

	public IVersionableHandle afterState() {
		return getNewCurrentState();
	}

	/** @return the id of the state after the update */
	public UUID getAfter() {
		return getNewCurrentStateId();
	}

	/** @return the file's timestamp after the update */
	public Date getFileTimestamp() {
		return timestamp;
	}
}
