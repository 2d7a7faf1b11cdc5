// Stand-in for the file system common library: one state of a file, folder or link, as the change model compares them.
package com.ibm.team.filesystem.common.changemodel;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.utils.IInputStreamProvider;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileState {
	/** The short and long version ids of a state. */
	public static class VersionIdType {
		private final String shortId;
		private final String longId;

		private VersionIdType(String shortId, String longId) {
			this.shortId = shortId;
			this.longId = longId;
		}
	}

	public static final VersionIdType VERSION_IDS_UNKNOWN = new VersionIdType(null, null);

	private static final IInputStreamProvider NO_CONTENT = monitor -> new ByteArrayInputStream(new byte[0]);

	private final VersionablePathSegment path;
	private final Date date;
	private final boolean deleted;
	private final Map<String, String> properties;
	private final StateId<IVersionable> stateId;
	private IInputStreamProvider contents = NO_CONTENT;
	private boolean executable;
	private String contentType;
	private FileLineDelimiter lineDelimiter = FileLineDelimiter.LINE_DELIMITER_NONE;
	private boolean text;
	private String encoding;
	private ExternalLinks links;
	private VersionIdType versionIds = VERSION_IDS_UNKNOWN;
	private String target;
	private boolean directoryLink;

	private FileState(VersionablePathSegment path, Date date, boolean deleted, Map<String, String> properties, StateId<IVersionable> stateId) {
		this.path = path;
		this.date = date;
		this.deleted = deleted;
		this.properties = properties == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(properties));
		this.stateId = stateId;
	}

	/** @return the state of a file */
	public static FileState create(VersionablePathSegment path, Date timestamp, IInputStreamProvider contents, boolean executable, String contentType, FileLineDelimiter lineDelimiter, boolean text,
			String encoding, boolean deleted, Map<String, String> properties, StateId<IVersionable> stateId, ExternalLinks links, VersionIdType versionIds) {
		FileState state = new FileState(path, timestamp, deleted, properties, stateId);
		state.contents = contents;
		state.executable = executable;
		state.contentType = contentType;
		state.lineDelimiter = lineDelimiter;
		state.text = text;
		state.encoding = encoding;
		state.links = links;
		state.versionIds = versionIds;
		return state;
	}

	/** @return the state of a folder */
	public static FileState create(VersionablePathSegment path, Date modified, boolean deleted, Map<String, String> properties, StateId<IVersionable> stateId) {
		return new FileState(path, modified, deleted, properties, stateId);
	}

	/** @return the state of a symbolic link */
	public static FileState create(VersionablePathSegment path, Date modified, boolean deleted, Map<String, String> properties, StateId<IVersionable> stateId, String target, boolean directoryLink) {
		FileState state = new FileState(path, modified, deleted, properties, stateId);
		state.target = target;
		state.directoryLink = directoryLink;
		return state;
	}

	/** @return the state of a versionable of that type that does not exist: before its addition or after its deletion */
	public static FileState getDeletedState(IItemType type, VersionablePathSegment path) {
		return new FileState(path, null, true, null, StateId.getDeletedState(ItemId.getNullItem(type)));
	}

	/** @return this deleted state, as the state of the given versionable */
	FileState deletedStateOf(StateId<IVersionable> deletedStateId) {
		return new FileState(path, date, true, properties, deletedStateId);
	}

	public static VersionIdType createVersionIds(String shortId, String longId) {
		return new VersionIdType(shortId, longId);
	}

	/** @return true for the text/... MIME types */
	public static boolean isTextType(String mimeType) {
		return mimeType != null && mimeType.trim().toLowerCase(Locale.ENGLISH).startsWith("text/"); //$NON-NLS-1$
	}

	/** @return the parent and name; a deleted state of unknown place lies {@link VersionablePathSegment#NOWHERE} */
	public VersionablePathSegment getPath() {
		return path != null ? path : VersionablePathSegment.NOWHERE;
	}

	/** @return the file timestamp or modification date, or null */
	public Date getDate() {
		return date;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public StateId<IVersionable> getStateId() {
		return stateId;
	}

	/** @return true if the state id names a state of a versionable that exists */
	public boolean isValidStateId() {
		return !deleted && stateId != null && !StateId.STATE_DELETED.equals(stateId.getStateUUID());
	}

	/** @return the content of a file; empty for other states */
	public IInputStreamProvider getContents() {
		return contents;
	}

	public boolean isExectuable() {
		return executable;
	}

	public String getContentType() {
		return contentType;
	}

	public FileLineDelimiter getLineDelimiter() {
		return lineDelimiter;
	}

	public String getCharacterEncoding() {
		return encoding;
	}

	public ExternalLinks getLinks() {
		return links;
	}

	public String getTarget() {
		return target;
	}

	public boolean isDirectoryLink() {
		return directoryLink;
	}
}
