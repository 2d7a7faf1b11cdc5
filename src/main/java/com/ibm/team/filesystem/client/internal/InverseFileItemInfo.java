/*
 * Holds an item's repository-side placement, passed in as remoteParent and remoteName, together
 * with its local parent and name, its remote children by name, and its property edits, on top of
 * FileItemInfo. No method here modifies an existing instance's fields. Every with, add, remove,
 * as, for and update method builds a new instance through the main constructor, so each derived
 * copy is checked against the same assertions again. Property maps and the removed-property set
 * are copied on each construction, while the remote-children map is stored as passed.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

public class InverseFileItemInfo extends FileItemInfo {
	/**
	 * Local folder of the item: null, or a handle without full state, and it is null whenever the
	 * item is treated as locally deleted.
	 */
	private final IFolderHandle localParent;

	private final String localName;

	/**
	 * Remote children keyed by name; the constructor allows a non-empty map only when the item
	 * handle is a folder handle.
	 */
	private final Map<String, IVersionableHandle> remoteChildren;

	private final Map<String, String> originalProperties;

	private final Map<String, String> changedProperties;

	private final Set<String> removedProperties;
	
	public InverseFileItemInfo(IVersionableHandle handle, boolean contentChanged, long lastContentChangeCheckStamp, IFolderHandle remoteParent, String remoteName, boolean loadedWithAnotherName, Map<String, IVersionableHandle> remoteChildren, IFolderHandle localParent, String localName, ContentHash hash, long size, FileLineDelimiter originalLineDelimiter, FileLineDelimiter lineDelimiter, String originalContentType, String contentType, ContentHash contentPredecessorHintHash, long contentSizeInRepo, String originalEncoding, ContentHash hashInRepo, long lineDelimiterCountInRepo, boolean executable, boolean originalExecutable, boolean directoryLink, boolean originalDirectoryLink, Map<String, String> originalProperties, Set<String> removedProperties, Map<String, String> propertyChanges, ExternalLinks externalLinks, ExternalLinks originalLinks) {
		super(handle, contentChanged, lastContentChangeCheckStamp, remoteParent, remoteName,loadedWithAnotherName, hash, size, originalLineDelimiter, lineDelimiter, originalContentType, contentType, contentPredecessorHintHash, contentSizeInRepo, originalEncoding, hashInRepo, lineDelimiterCountInRepo, executable, originalExecutable, directoryLink, originalDirectoryLink, externalLinks, originalLinks);
		// These checks tie the fields together: a local parent needs a local name, and changed
		// content needs a local name, so any copy that clears the name must also clear these.
		Assert.isTrue(localParent == null || !localParent.hasFullState());
		Assert.isTrue(localName != null || localParent == null);
		Assert.isNotNull(remoteChildren);
		Assert.isTrue(remoteChildren.isEmpty() || handle instanceof IFolderHandle);
		Assert.isTrue(!contentChanged || localName != null);
		
		this.localParent = localParent;
		this.localName = localName;
		this.remoteChildren = remoteChildren;
		// The property collections are copied, so later changes to the caller's maps do not reach
		// this instance. The remote-children map is kept as the same reference.
		this.originalProperties = new HashMap<String, String>(originalProperties);
		this.changedProperties = new HashMap<String, String>(propertyChanges);
		this.removedProperties = new HashSet<String>(removedProperties);
		
		// The keys contentType and fileTimestamp are rejected in both property maps. Content type
		// is carried separately through the FileItemInfo arguments.
		Assert.isTrue(!originalProperties.containsKey("contentType"));
		Assert.isTrue(!originalProperties.containsKey("fileTimestamp"));
		Assert.isTrue(!changedProperties.containsKey("contentType"));
		Assert.isTrue(!changedProperties.containsKey("fileTimestamp"));
		
		// Every property key may have at most 128 characters and every value at most 250. For
		// example, a 251-character value fails the assertion.
		for (Map.Entry<String, String> entry : originalProperties.entrySet()) {
			Assert.isTrue(entry.getKey().length() <= 128);
			Assert.isTrue(entry.getValue().length() <= 250);
		}
		for (Map.Entry<String, String> entry : changedProperties.entrySet()) {
			Assert.isTrue(entry.getKey().length() <= 128);
			Assert.isTrue(entry.getValue().length() <= 250);
		}
	}

	/**
	 * Shortcut for folders. Content, delimiter, content-type, stored-repository and link values
	 * are passed as false, -1 or null, and contentChanged is false, so a null localName passes the
	 * checks.
	 */
	public InverseFileItemInfo(IFolderHandle handle, IFolderHandle remoteParent, String remoteName, boolean loadedWithAnotherName, Map remoteChildren, IFolderHandle localParent, String localName, Map<String, String> originalProperties, Set<String> removedProperties, Map<String, String> propertyChanges) {
		this(handle, false, -1, remoteParent, remoteName, loadedWithAnotherName, remoteChildren, localParent, localName, null, -1, null, null, null, null, null, -1, null, null, -1, false, false, false, false, originalProperties, removedProperties, propertyChanges, null, null);
	}

	public IFolderHandle getLocalParent() {
		return localParent;
	}

	public String getLocalName() {
		return localName;
	}

	public Map<String, IVersionableHandle> getRemoteChildren() {
		return remoteChildren;
	}
	
	public Map<String, String> getOriginalProperties() {
		return Collections.unmodifiableMap(originalProperties);
	}
	
	public Map<String, String> getChangedProperties() {
		return Collections.unmodifiableMap(changedProperties);
	}
	
	public Set<String> getRemovedProperties() {
		return Collections.unmodifiableSet(removedProperties);
	}

	/**
	 * Copies every value except the local name. Passing null fails the constructor checks when a
	 * local parent is set or the content is marked changed.
	 */
	public InverseFileItemInfo withLocalName(String localName) {
		return new InverseFileItemInfo(getVersionableHandle(), isContentChanged(), getLastContentChangeCheckStamp(),
				getParent(), getName(), isLoadedWithAnotherName(), getRemoteChildren(), getLocalParent(), localName,
				getHash(), getContentLength(), getOriginalLineDelimiter(), getLineDelimiter(),
				getOriginalContentType(), getContentType(), getStoredPredecessorHintHash(), getStoredSize(),
				getStoredEncoding(), getStoredHash(), getStoredNumLineDelimiters(), isExecutable(),
				isOriginalExecutable(), isDirectoryLink(), isOriginalDirectoryLink(), originalProperties,
				removedProperties, changedProperties, getExternalLinks(), getOriginalExternalLinks());
	}

	/**
	 * Copies every value except the local parent. Setting a non-null parent while the local name
	 * is null fails the constructor checks.
	 */
	public InverseFileItemInfo withLocalParent(IFolderHandle localParent) {
		return new InverseFileItemInfo(getVersionableHandle(), isContentChanged(), getLastContentChangeCheckStamp(),
				getParent(), getName(), isLoadedWithAnotherName(), getRemoteChildren(), localParent, getLocalName(),
				getHash(), getContentLength(), getOriginalLineDelimiter(), getLineDelimiter(),
				getOriginalContentType(), getContentType(), getStoredPredecessorHintHash(), getStoredSize(),
				getStoredEncoding(), getStoredHash(), getStoredNumLineDelimiters(), isExecutable(),
				isOriginalExecutable(), isDirectoryLink(), isOriginalDirectoryLink(), originalProperties,
				removedProperties, changedProperties, getExternalLinks(), getOriginalExternalLinks());
	}

	/**
	 * Stores an unmodifiable view of children: writes through getRemoteChildren then throw, but
	 * later changes to the passed map itself still show through the view.
	 */
	public InverseFileItemInfo withRemoteChildren(Map<String, IVersionableHandle> children) {
		return new InverseFileItemInfo(getVersionableHandle(), isContentChanged(), getLastContentChangeCheckStamp(),
				getParent(), getName(), isLoadedWithAnotherName(), Collections.unmodifiableMap(children),
				getLocalParent(), getLocalName(), getHash(), getContentLength(), getOriginalLineDelimiter(),
				getLineDelimiter(), getOriginalContentType(), getContentType(), getStoredPredecessorHintHash(),
				getStoredSize(), getStoredEncoding(), getStoredHash(), getStoredNumLineDelimiters(), isExecutable(),
				isOriginalExecutable(), isDirectoryLink(), isOriginalDirectoryLink(), originalProperties,
				removedProperties, changedProperties, getExternalLinks(), getOriginalExternalLinks());
	}

	/**
	 * Copies the current children before adding, so this instance is untouched, and an existing
	 * name is replaced. On a non-folder item the non-empty result fails the constructor checks.
	 */
	public InverseFileItemInfo addRemoteChild(String name, IVersionableHandle versionableHandle) {
		Map<String, IVersionableHandle> childMap = new HashMap<String, IVersionableHandle>(getRemoteChildren());
		childMap.put(name, versionableHandle);
		return withRemoteChildren(childMap);
	}

	/**
	 * Copies before removing. An unknown name yields a new instance with the same children.
	 */
	public InverseFileItemInfo removeRemoteChild(String childName) {
		Map<String, IVersionableHandle> children= new HashMap<String, IVersionableHandle>(getRemoteChildren());
		children.remove(childName);
		return withRemoteChildren(children);
	}

	public IVersionableHandle getRemoteChild(String name) {
		return getRemoteChildren().get(name);
	}

	/**
	 * Clears the local parent and name and also resets contentChanged to false with stamp -1.
	 * Without that reset, the constructor rejects changed content that has no local name. Remote
	 * placement, children and properties are kept.
	 */
	public InverseFileItemInfo asLocalDeletion() {
		return new InverseFileItemInfo(getVersionableHandle(), false, -1, getParent(), getName(), isLoadedWithAnotherName(), getRemoteChildren(), null, null, getHash(), getContentLength(), getOriginalLineDelimiter(), getLineDelimiter(), getOriginalContentType(), getContentType(), getStoredPredecessorHintHash(), getStoredSize(), getStoredEncoding(), getStoredHash(), getStoredNumLineDelimiters(), isExecutable(), isOriginalExecutable(), isDirectoryLink(), isOriginalDirectoryLink(), originalProperties, removedProperties, changedProperties, getExternalLinks(), getOriginalExternalLinks());
	}

	/**
	 * Builds a handle of the same item type with a freshly generated item ID and no state ID. It
	 * drops the remote parent, name and children, the repository-side content data and all
	 * property edits. It keeps the local placement, line delimiter, content type, executable and
	 * directory-link flags and external links, and sets the original flags to false.
	 */
	public InverseFileItemInfo withNewUUID() {
		return new InverseFileItemInfo((IVersionableHandle) getVersionableHandle().getItemType().createItemHandle(UUID.generate(), null), false, -1, null, null, false, Collections.EMPTY_MAP, getLocalParent(), getLocalName(), null, -1, null, getLineDelimiter(), null, getContentType(), null, -1, null, null, -1, isExecutable(), false, isDirectoryLink(), false, Collections.EMPTY_MAP, Collections.EMPTY_SET, Collections.EMPTY_MAP, getExternalLinks(), getOriginalExternalLinks());
	}
	
	/**
	 * Gives a new remote parent and name, empties the remote children and clears the local
	 * placement. contentChanged becomes false so the null local name is accepted. Content,
	 * properties and links are carried over.
	 */
	public InverseFileItemInfo forMoveToNewWC(IFolderHandle remoteParent, String name) {
		return new InverseFileItemInfo(getVersionableHandle(), false, -1, remoteParent, name, isLoadedWithAnotherName(), Collections.EMPTY_MAP, null, null, getHash(), getContentLength(), getOriginalLineDelimiter(), getLineDelimiter(), getOriginalContentType(), getContentType(), getStoredPredecessorHintHash(), getStoredSize(), getStoredEncoding(), getStoredHash(), getStoredNumLineDelimiters(), isExecutable(), isOriginalExecutable(), isDirectoryLink(), isOriginalDirectoryLink(), originalProperties, removedProperties, changedProperties, getExternalLinks(), getOriginalExternalLinks());
	}

	/**
	 * Takes the line delimiter and content type from entry, and the change flag, check stamp and
	 * local placement from the arguments. Everything else comes from this instance. If modified is
	 * true, localName must not be null.
	 */
	public InverseFileItemInfo updateLocalInfo(FileItemInfo entry, boolean modified, long timeStamp, IFolderHandle localParent, String localName) {
		return new InverseFileItemInfo(getVersionableHandle(), modified, timeStamp, getParent(), getName(), isLoadedWithAnotherName(), getRemoteChildren(), 
				localParent, localName, getHash(), getContentLength(), getOriginalLineDelimiter(), entry.getLineDelimiter(), getOriginalContentType(), entry.getContentType(), getStoredPredecessorHintHash(), getStoredSize(), getStoredEncoding(), getStoredHash(), getStoredNumLineDelimiters(), isExecutable(), isOriginalExecutable(), isDirectoryLink(), isOriginalDirectoryLink(), originalProperties, removedProperties, changedProperties, getExternalLinks(), getOriginalExternalLinks());
	}
}
