/*
 * Holds an immutable snapshot of one versionable item's local metadata: its handle, its parent
 * folder and name, whether its content changed, and current content properties alongside
 * "original" or stored ones taken from the repository side. The constructors enforce which
 * properties each kind of handle may carry: folders and handles without a state id carry no
 * content data, while a stateful file needs a current hash, a stored hash and a real length. Flags
 * that only apply to files or to symbolic links are forced to false for other kinds.
 * createInverseFileItemInfoForLocalItem builds an InverseFileItemInfo that keeps only the current
 * properties.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;

import java.util.Collections;

import org.eclipse.core.runtime.Assert;

public class FileItemInfo {

    /**
     * Marks "no content-change check recorded"; folders and items without a state id must use it.
     */
    public static final long NULL_STAMP           = -1;
    /**
     * Marks an unknown repository line delimiter count; it is required whenever hashInRepo is
     * null.
     */
    public static final long NULL_DELIMITER_COUNT = -1;

    private final IVersionableHandle      handle;
    private final long                    lastContentChangeCheckStamp;
    private final boolean                 contentChanged;
    private final IFolderHandle           parent;
    private final String                  name;
    private final boolean                 loadedWithAnotherName;
    /**
     * Marks an unknown length or repository size; a stateful file must have a real contentLength,
     * while symbolic links must keep this value.
     */
    public static final long	 NULL_SIZE = -1;
	
	private final long contentLength;
	private final ContentHash hash;
	private final FileLineDelimiter lineDelimiter;
	private final FileLineDelimiter originalLineDelimiter;
	private final String contentType;
	private final String originalContentType;
	private final ContentHash predecessorHintHash;
	private final long sizeInRepo;
	private final String encoding;
	/**
	 * Whether this is null decides, through the assertions in the full constructor, whether every
	 * other stored or original property may be set.
	 */
	private final ContentHash storedHash;
	private final long numLineDelimiters;
	private final boolean originalExecutable; // only set for file items
	private final boolean executable; // only set for file items
	private final boolean originalDirectoryLink; // only set for symbolic links
	private final boolean directoryLink; // only set for symbolic links
	private final ExternalLinks externalLinks;
	private final ExternalLinks originalExternalLinks;


    /**
     * Builds the entry for a folder: every content field is left at its null, false or sentinel
     * value, since folders carry no content.
     */
    public FileItemInfo(IFolderHandle handle, IFolderHandle parent, String name, boolean loadedWithAlternativeName) {
    	// With no parent the folder passes only if loadedWithAlternativeName is true, or if the
    	// handle has no state id and the flag is false.
    	validateFileItemInfo(handle, parent, name, loadedWithAlternativeName);

    	this.handle = handle;
	    this.parent = parent;
	    this.name = name;
	    this.loadedWithAnotherName  = loadedWithAlternativeName;
	
	    this.lastContentChangeCheckStamp = NULL_STAMP;
	    this.contentChanged = false;

	    this.contentLength = NULL_SIZE;
	    this.originalLineDelimiter = null;
	    this.lineDelimiter = null;
	    this.hash = null;
	    this.originalContentType = null;
	    this.contentType = null;
	    this.predecessorHintHash = null;
	    this.sizeInRepo = NULL_SIZE;
	    this.encoding = null;
	    this.storedHash = null;
	    this.numLineDelimiters = NULL_DELIMITER_COUNT;
	    this.originalExecutable = false;
	    this.executable = false;
	    this.originalDirectoryLink = false;
	    this.directoryLink = false;
		this.externalLinks = null;
		this.originalExternalLinks = null;
    }

	public FileItemInfo(IVersionableHandle handle, boolean contentChanged, long lastContentChangeCheckStamp, IFolderHandle parent, String name,
			boolean loadedWithAlternativeName, ContentHash hash, long contentLength,
			FileLineDelimiter originalLineDelimiter, FileLineDelimiter lineDelimiter, String originalContentType, String contentType,
			ContentHash contentPredecessorHintHash, long contentSizeInRepo, String originalEncoding,
			ContentHash hashInRepo, long lineDelimiterCountInRepo, boolean executable, boolean originalExecutable, boolean directoryLink,
			boolean originalDirectoryLink, ExternalLinks externalLinks, ExternalLinks originalExternalLinks) {

		validateFileItemInfo(handle, parent, name, loadedWithAlternativeName);
		
		// A file may have a current content type or delimiter without an original one, but not the
		// reverse; for example originalContentType "text" with a null contentType throws
		// IllegalArgumentException.
		if (handle instanceof IFileItemHandle) {
			if (contentType == null && originalContentType != null)
				throw new IllegalArgumentException();
			if (lineDelimiter == null && originalLineDelimiter != null)
				throw new IllegalArgumentException();
		} else {
			if (originalContentType != null || contentType != null)
				throw new IllegalArgumentException();
			if (originalLineDelimiter != null || lineDelimiter != null)
				throw new IllegalArgumentException();
			// Reassigning the parameters here means the stored executable flags are always false
			// for anything that is not a file, whatever the caller passed.
			executable = originalExecutable = false;
		}

		if (!(handle instanceof ISymbolicLinkHandle)) {
			// Likewise, the directory-link flags stay true only for symbolic links.
			directoryLink = originalDirectoryLink = false;		
		}

		// Folders and items with no state id describe no content, so every content field must be
		// at its null or sentinel value or IllegalArgumentException is thrown.
		if (!handle.hasStateId() || handle instanceof IFolderHandle) {
			if (hash != null)
				throw new IllegalArgumentException();

			if (lastContentChangeCheckStamp != NULL_STAMP)
				throw new IllegalArgumentException();
			if (contentChanged)
				throw new IllegalArgumentException();
			if (contentLength != NULL_SIZE)
				throw new IllegalArgumentException();
			if (originalLineDelimiter != null)
				throw new IllegalArgumentException();
			if (originalContentType != null)
				throw new IllegalArgumentException();
			if (contentPredecessorHintHash != null)
				throw new IllegalArgumentException();
			if (contentSizeInRepo != NULL_SIZE)
				throw new IllegalArgumentException();
			if (originalEncoding != null)
				throw new IllegalArgumentException();
			if (hashInRepo != null)
				throw new IllegalArgumentException();
			if (lineDelimiterCountInRepo != NULL_DELIMITER_COUNT)
				throw new IllegalArgumentException();
		} else {
			if (handle.hasStateId()) {
				// A stateful file or symbolic link needs both its current and its stored hash; a
				// file must also give a real length, and a symbolic link must leave it at
				// NULL_SIZE.
				if (hash == null)
					throw new IllegalArgumentException();
				if (hashInRepo == null)
					throw new IllegalArgumentException();
				if (handle instanceof IFileItemHandle) {
					if (contentLength == NULL_SIZE)
						throw new IllegalArgumentException();
				} else {
					if (contentLength != NULL_SIZE)
						throw new IllegalArgumentException();
				}
			}
		}
		
		
		// These checks use Assert, which throws an assertion failure rather than
		// IllegalArgumentException; they tie every repository-side field to hashInRepo, so with a
		// stored hash a file must have size, delimiter and content type, and a symbolic link must
		// have none of them.
		if (hashInRepo == null) {
			Assert.isTrue(originalLineDelimiter == null);
			Assert.isTrue(originalContentType == null);
			Assert.isTrue(contentPredecessorHintHash == null);
			Assert.isTrue(contentSizeInRepo == -1);
			Assert.isTrue(originalEncoding == null);
			Assert.isTrue(lineDelimiterCountInRepo == -1);
		} else {
			Assert.isTrue(handle.hasStateId());
			Assert.isTrue(!(handle instanceof IFolderHandle));
			if (handle instanceof IFileItemHandle) {
				Assert.isTrue(contentSizeInRepo != -1);
				Assert.isTrue(originalLineDelimiter != null);
				Assert.isTrue(originalContentType != null);
			} else {
				Assert.isTrue(contentSizeInRepo == -1);
				Assert.isTrue(originalLineDelimiter == null);
				Assert.isTrue(originalContentType == null);
			}
		}
		
		
		this.handle = handle;
		this.parent = parent;
		this.name = name;
		this.loadedWithAnotherName = loadedWithAlternativeName;
		this.lastContentChangeCheckStamp = lastContentChangeCheckStamp;
		this.contentChanged = contentChanged;
		this.hash = hash;
		this.contentLength = contentLength;
		this.lineDelimiter = lineDelimiter;
		this.originalLineDelimiter = originalLineDelimiter;
		this.originalContentType = originalContentType;
		this.contentType = contentType;
		this.predecessorHintHash = contentPredecessorHintHash;
		this.sizeInRepo = contentSizeInRepo;
		this.encoding = originalEncoding;
		this.storedHash = hashInRepo;
		this.numLineDelimiters = lineDelimiterCountInRepo;
		this.executable = executable;
		this.originalExecutable = originalExecutable;
		this.directoryLink = directoryLink;
		this.originalDirectoryLink = originalDirectoryLink;
		this.externalLinks = externalLinks;
		this.originalExternalLinks = originalExternalLinks;
	}


    public FileItemInfo(ISymbolicLinkHandle handle, boolean contentChanged, IFolderHandle parent, String name,
    		boolean loadedWithAlternativeName, ContentHash hash, ContentHash hashInRepo,
    		boolean directoryLink, boolean originalDirectoryLink) {
        // Fills every file-only field with null or -1, which equal NULL_STAMP, NULL_SIZE and
        // NULL_DELIMITER_COUNT, so the full constructor's checks for non-file handles pass;
        // executable flags and external links are left false and null.
        this(handle, contentChanged, -1, parent, name, loadedWithAlternativeName, hash,
        		-1, null, null, null, null, null, -1, null, hashInRepo, NULL_DELIMITER_COUNT, false, false,
        		directoryLink, originalDirectoryLink, null, null);				
	}

    /**
     * Checks rules common to every constructor: the handle is present and neither handle nor
     * parent carries full state, parent and name are both set or both absent, and only a stateful
     * item may have a name.
     */
    private void validateFileItemInfo(IVersionableHandle handle, IFolderHandle parent, String name, boolean loadedWithAlternativeName) {
        Assert.isNotNull(handle);
        Assert.isTrue(!handle.hasFullState());
        Assert.isTrue(parent == null || !parent.hasFullState());
        if (name != null && name.length() == 0) {
        	// Only the local copy is cleared, so parent null with name "" passes the pairing check
        	// below, yet the caller's "" is what gets stored.
        	name = null;
       }
        Assert.isTrue((parent == null) == (name == null));
        Assert.isTrue(parent == null || handle.hasStateId()); // Can't give a name to an item not in the workspace
        if (handle.hasStateId() && parent == null) {
        	// A stateful item without a parent has no valid name, so it must be marked as loaded
        	// under another name.
        	Assert.isTrue(loadedWithAlternativeName); // Always must be true; there is no valid name other than the empty string
        } else if (!handle.hasStateId()) {
        	Assert.isTrue(!loadedWithAlternativeName); // Always must be false; it does not make sense at all
        }
        // Combined with the checks above, a stateful item with no parent can only be a folder,
        // such as a root.
        Assert.isTrue(parent != null || !handle.hasStateId() || handle instanceof IFolderHandle); // Without a parent, an item that has a stateId must be a folder
 	}

	public IVersionableHandle getVersionableHandle() {
		return handle;
	}

	public boolean isFolder() {
		return handle instanceof IFolderHandle;
	}
	
	public boolean isFile() {
		return handle instanceof IFileItemHandle;
	}
	
	public boolean isSymbolicLink() {
		return handle instanceof ISymbolicLinkHandle;
	}

	public long getLastContentChangeCheckStamp() {
		return lastContentChangeCheckStamp;
	}
	public boolean isContentChanged() {
		return contentChanged;
	}
	public IFolderHandle getParent() {
		return parent;
	}
	public String getName() {
		return name;
	}
	public boolean isLoadedWithAnotherName() {
		return loadedWithAnotherName;
	}
	public ContentHash getHash() {
		return hash;
	}
	public long getContentLength() {
		return contentLength;
	}
	public FileLineDelimiter getOriginalLineDelimiter() {
		return originalLineDelimiter;
	}
	public FileLineDelimiter getLineDelimiter() {
		return lineDelimiter;
	}
	public String getOriginalContentType() {
		return originalContentType;
	}
	public String getContentType() {
		return contentType;
	}
	public ContentHash getStoredPredecessorHintHash() {
		return predecessorHintHash;
	}
	/**
	 * Returns NULL_SIZE whenever there is no stored hash, and also for symbolic links.
	 */
	public long getStoredSize() {
		return sizeInRepo;
	}
	public String getStoredEncoding() {
		return encoding;
	}
	public ContentHash getStoredHash() {
		return storedHash;
	}
	/**
	 * Returns NULL_DELIMITER_COUNT whenever there is no stored hash.
	 */
	public long getStoredNumLineDelimiters() {
		return numLineDelimiters;
	}
	public boolean isExecutable() {
		return executable;
	}
	public boolean isOriginalExecutable() {
		return originalExecutable;
	}
	public boolean isDirectoryLink() {
		return directoryLink;
	}
	public boolean isOriginalDirectoryLink() {
		return originalDirectoryLink;		
	}
	public InverseFileItemInfo createInverseFileItemInfoForLocalItem(IFolderHandle localParent, String localName) {
		
		// Carries over only the current line delimiter, content type, executable and
		// directory-link flags plus both external-link values, placed under the given local parent
		// and name; hashes, stamps and original values are reset to null, -1, false or empty
		// collections.
		return new InverseFileItemInfo(getVersionableHandle(), false, -1, // last content change stamp
				null, null, false,
				Collections.EMPTY_MAP,
				localParent, localName, null, -1, null,
				getLineDelimiter(), null,
				getContentType(), null, -1, null, null, -1,
				isExecutable(), false,
				isDirectoryLink(), false,
				Collections.EMPTY_MAP, Collections.EMPTY_SET,
				Collections.EMPTY_MAP,
				getExternalLinks(), getOriginalExternalLinks()
			);
	}

	public ExternalLinks getExternalLinks() {
		return externalLinks;
	}

	public ExternalLinks getOriginalExternalLinks() {
		return originalExternalLinks;
	}
}
