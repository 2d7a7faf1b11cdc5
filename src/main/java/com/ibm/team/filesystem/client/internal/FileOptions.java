/*
 * Holds the options used when reading or writing a file's contents: a force flag, a character
 * encoding, a line delimiter and a map of user properties. Each constructor fills these from a
 * different source: a file item, explicit values, a FileItemInfo, or a shareable queried under a
 * progress monitor. The getters just return the stored fields, which never change after
 * construction. In the first three constructors a null encoding becomes "" and a null delimiter
 * becomes LINE_DELIMITER_NONE.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class FileOptions implements IFileOptions {

	private final boolean force;
	private final String encoding;
	private final FileLineDelimiter lineDelimiter;
	private final Map<String,String> properties;

	public FileOptions(boolean force, IFileItem item) {
		this.force = force;
		this.encoding = nonNullEncoding(item.getContent().getCharacterEncoding());
		this.lineDelimiter = nonNullDelimiter(item.getContent().getLineDelimiter());
		// The item's user properties are copied into a new HashMap, so later changes to the item's
		// map do not show up here.
		this.properties = new HashMap<String, String>(item.getUserProperties());
	}
	
	public FileOptions(boolean force, FileLineDelimiter lineDelimiter, String characterEncoding, Map<String,String> properties) {
		this.force = force;
		this.encoding = nonNullEncoding(characterEncoding);
		this.lineDelimiter = nonNullDelimiter(lineDelimiter);
		// A null map becomes the shared empty map; otherwise a copy is wrapped unmodifiable so
		// neither the caller nor users of getProperties can change it.
		if (properties == null) {
			this.properties = Collections.emptyMap();
		} else {
			this.properties = Collections.unmodifiableMap(new HashMap<String, String>(properties));
		}
	}
	
	public FileOptions(boolean force, FileItemInfo info, Map<String, String> properties) {
		this.force = force;
		if (info != null) {
			this.lineDelimiter = nonNullDelimiter(info.getLineDelimiter());
			this.encoding = nonNullEncoding(info.getStoredEncoding());
		} else {
			this.encoding = "";
			this.lineDelimiter = FileLineDelimiter.LINE_DELIMITER_NONE;
		}
		
		if (properties == null) {
			this.properties = Collections.emptyMap();
		} else {
			this.properties = Collections.unmodifiableMap(new HashMap<String, String>(properties));
		}
	}
	
	private FileLineDelimiter nonNullDelimiter(FileLineDelimiter lineDelimiter) {
		return lineDelimiter == null ? FileLineDelimiter.LINE_DELIMITER_NONE : lineDelimiter;
	}

	private String nonNullEncoding(String characterEncoding) {
		return characterEncoding == null ? "" : characterEncoding;
	}

	public FileOptions(boolean force, IShareableInternal shareable, IProgressMonitor progress) throws FileSystemException {
		this.force = force;
		// The monitor gets two units: one for fetching the file item info, one for fetching the
		// metadata properties.
		final SubMonitor mon = SubMonitor.convert(progress, 2);
		final FileItemInfo info = shareable != null ? shareable.getFileItemInfo(mon.newChild(1)) : null;
		if (info != null) {
			this.encoding = info.getStoredEncoding();
			this.lineDelimiter = info.getLineDelimiter();
		} else {
			this.encoding = "";
			this.lineDelimiter = FileLineDelimiter.LINE_DELIMITER_NONE;
		}
		if (shareable != null) {
			// The current properties map is kept as returned by the shareable, without a copy.
			this.properties = shareable.getMetadataProperties(mon.newChild(1)).getCurrentProperties();
		} else {
			this.properties = Collections.emptyMap();
		}
	}

	public boolean force() {
		return this.force;
	}

	public String getCharacterEncoding() {
		return this.encoding;
	}

	public FileLineDelimiter getLineDelimiter() {
		return this.lineDelimiter;
	}

	public Map<String, String> getProperties() {
		return this.properties;
	}
}
