package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileArea;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.LinkTypeClientUtils;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentHashAlgorithmException;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.Pair;
import com.ibm.team.scm.common.internal.gc.ExternalLink;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.gc.GCUriUtils;
import com.ibm.team.scm.common.internal.gc.LinkUtils;
import com.ibm.team.scm.common.internal.gc.OslcFileLink;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * A mutable holder for the data of a {@link FileItemInfo}. The data is collected here and
 * turned into a {@link FileItemInfo} by {@link #getFileItemInfo()}.
 */
public class FileItemInfoProxy
{
	// handle
	private IVersionableHandle handle;
	
	// directory path
	private IFolderHandle parent;
	/**
	 * Stays null when no name was given, because the two handle-based constructors turn a null or
	 * empty name into null. changeIdentity stores its argument as passed, so an empty string can
	 * still end up here.
	 */
	private String name;
	/**
	 * Whether the item sits on disk under a name other than its repository name. The
	 * two-argument-style constructor always sets this to false.
	 */
	private boolean loadedWithAnotherName = false;
	
	// last content change check stamp
	private long lastContentChangeCheckStamp = IFileStorage.NULL_STAMP;

	// content changed flag
	private boolean contentChanged = false;
		
	// stored content length
	private long contentLength = -1L;

	// content hash
	private ContentHash hash = null;
	
	// line delimiter
	private FileLineDelimiter lineDelimiter = null;
	
	// line delimiter from when the file item was loaded
	private FileLineDelimiter originalLineDelimiter = null;
	
	// content type
	private String contentType = null;
	/**
	 * Content type at load time. Comparing it with contentType shows a local content type change.
	 * setContentType and setProperties reset both to the same value.
	 */
	private String originalContentType = null;
	
	// predecessor hint hash
	ContentHash predecessorHintHash = null;
	
	// The following corresponds to fields in the content record
	long sizeInRepo = -1;
	/**
	 * These package-private fields mirror the content record in the repository. -1 and null mean
	 * that no record has been applied yet. setContentInfo fills all four together.
	 */
	String encoding = null;
	ContentHash hashInRepo = null;
	long numLineDelimiters = -1;

	// execution bit
	private boolean originalExecutable = false;
	/**
	 * Current executable bit. It differs from originalExecutable only after setExecutable or
	 * changeProperties records a local change.
	 */
	private boolean executable = false;
	
	// directory symbolic link flag
	private boolean originalDirectoryLink = false;
	/**
	 * Current directory-link flag for a symbolic link. setDirectoryLink changes only this one,
	 * which leaves the original as the baseline.
	 */
	private boolean directoryLink = false;
	
	/**
	 * A null value means there are no links. removeExternalLinks and setNewExternalLinks never
	 * leave an empty set here. setLinks, setProperties and addExternalLinks store whatever they
	 * are given.
	 */
	private ExternalLinks externalLinks;
	/**
	 * Links as they were when the item was loaded or added. Only setLinks and setProperties change
	 * this field, so later add or remove calls show up as differences from it.
	 */
	private ExternalLinks originalExternalLinks;
	
	/**
	 * Contruct a proxy object for converting a filesystem state load into the metadata form
	 * 
	 * @param handle the handle in the repository to which the item maps
	 * @param parentHandle the handle of the local directory containing this versionable 
	 * @param name the name of this versionable on disk
	 * @param loadedWithName whether the versionable is loaded with another name
	 */
	public FileItemInfoProxy(IVersionableHandle handle, IFolderHandle parentHandle, String name, boolean loadedWithName)
	{
		this.handle = handle;
		this.parent = parentHandle;
		// Normalises an empty name to null, so later code has to test only for null.
		this.name =  (name == null || name.isEmpty()) ? null : name;
		this.loadedWithAnotherName = loadedWithName;
	}
	
	
	/**
	 * Contruct a proxy object for converting a filesystem state load into the metadata form
	 * 
	 * @param handle the handle in the repository to which the item maps
	 * @param parentHandle the handle of the local directory containing this versionable 
	 * @param name the name of this versionable on disk
	 */
	public FileItemInfoProxy(IVersionableHandle handle, IFolderHandle parentHandle, String name)
	{
		this.handle = handle;
		this.parent = parentHandle;
		this.name = (name == null || name.length() == 0) ? null : name;
		this.loadedWithAnotherName = false;
	}

	
	/**
	 * Contruct a proxy object for converting a filesystem state load into the item info form
	 * 
	 * @param oldInfo the FileItemInfo that this one eventually is going to be written over
	 */
	public FileItemInfoProxy(FileItemInfo oldInfo)
	{
		// Copies every field one-to-one, including the stored repository values. A proxy built
		// this way turns back into an equivalent FileItemInfo until a setter changes something.
		// The name is copied as-is, without the empty-to-null rule.
		this.handle = oldInfo.getVersionableHandle();
		this.hashInRepo = oldInfo.getStoredHash();
		this.contentChanged = oldInfo.isContentChanged();
		this.contentLength = oldInfo.getContentLength();
		this.contentType = oldInfo.getContentType();
		this.predecessorHintHash = oldInfo.getStoredPredecessorHintHash();
		this.encoding = oldInfo.getStoredEncoding();
		this.executable = oldInfo.isExecutable();
		this.directoryLink = oldInfo.isDirectoryLink();
		this.hash = oldInfo.getHash();
		this.lastContentChangeCheckStamp = oldInfo.getLastContentChangeCheckStamp();
		this.lineDelimiter = oldInfo.getLineDelimiter();
		this.loadedWithAnotherName = oldInfo.isLoadedWithAnotherName();
		this.name = oldInfo.getName();
		this.numLineDelimiters = oldInfo.getStoredNumLineDelimiters();
		this.originalContentType = oldInfo.getOriginalContentType();
		this.originalExecutable = oldInfo.isOriginalExecutable();
		this.originalDirectoryLink = oldInfo.isOriginalDirectoryLink();
		this.originalLineDelimiter = oldInfo.getOriginalLineDelimiter();
		this.originalExternalLinks = oldInfo.getOriginalExternalLinks();
		this.externalLinks = oldInfo.getExternalLinks();
		this.parent = oldInfo.getParent();
		this.sizeInRepo = oldInfo.getStoredSize();
	}

	
	
	/**
	 * Construct a load object from a proxy object
	 * 
	 * @return A load object
	 */
	public FileItemInfo getFileItemInfo()
	{
		// The handle type decides which kind of info is built. A handle that is neither a folder
		// nor a symbolic link is treated as a file. setItemState can therefore change the kind
		// produced.
		if (handle instanceof IFolderHandle)
		{
			// A folder info keeps only its identity. Any content, stamp, type or link data held in
			// the proxy is dropped.
			return new FileItemInfo((IFolderHandle) handle, parent, name, loadedWithAnotherName);
		}
		if (handle instanceof ISymbolicLinkHandle) 
		{
			// A symbolic link info keeps its hashes and directory-link flags. Line delimiters,
			// content type, executable bits and external links are not passed on.
			return new FileItemInfo((ISymbolicLinkHandle) handle,
					                contentChanged,
							        parent,
							        name,
							        loadedWithAnotherName,
							        hash,
							        hashInRepo,
							        directoryLink,
							        originalDirectoryLink);
		}
		return new FileItemInfo(handle,
								contentChanged,
								lastContentChangeCheckStamp,
								parent,
								name,
								loadedWithAnotherName,
								hash,
								contentLength,
								originalLineDelimiter,
								lineDelimiter,
								originalContentType,
								contentType,
								predecessorHintHash,
								sizeInRepo,
								encoding,
								hashInRepo,
								numLineDelimiters,
								executable,
								originalExecutable,
								false,
								false, 
								externalLinks,
								originalExternalLinks);
	}

	
	
	/**
	 * Set the content info from during a filesystem load
	 * 
	 * @param modificationStamp the modification stamp of the disk file as totally present in this form
	 * @param hashCode the hash of the file as saved to disk
	 * @param contentSize the size of the file as saved to disk
	 * @param content The content as extracted from the load request
	 */
	public void
	setContentInfo(long modificationStamp, ContentHash hashCode, long contentSize, FileContent content)
	{
		// Fresh load state: the on-disk content matches what was just written. The check stamp is
		// the stamp of that written file.
		this.contentChanged = false;
		this.lastContentChangeCheckStamp = modificationStamp;
		this.hash = hashCode;
		this.contentLength = contentSize;
		// Original and current line delimiter get the same value, so right after a load there is
		// no pending delimiter change. The content argument must not be null.
		this.originalLineDelimiter = content.getLineDelimiter();
		this.lineDelimiter = content.getLineDelimiter();
		this.predecessorHintHash = content.getPredecessorHintHash();
		this.sizeInRepo = content.getSize();
		this.encoding = content.getCharacterEncoding();
		this.hashInRepo = content.getHash();
		this.numLineDelimiters =  content.getLineDelimiterCount();
	}
	
	/**
	 * Set the content changed flag and the stamp at which it was checked
	 * 
	 * @param contentChanged whether the content has changed
	 * @param modificationStamp the modification stamp of the file on disk after doing the operation
	 */
	public void
	setContentChanged(boolean contentChanged, long modificationStamp)
	{
		// The flag and the stamp are always written together, so the flag stays tied to the disk
		// stamp it was determined against.
		this.contentChanged = contentChanged;
		this.lastContentChangeCheckStamp = modificationStamp;
	}
	
	
	/**
	 * Set the baseline info during an add or a load
	 * 
	 * @param versionable The remote object loaded
	 * @param newExternalLinks The external links of the item
	 */
	public void
	setProperties(IVersionable versionable, ExternalLinks newExternalLinks)
	{
		// Only files carry an executable bit and a content type, and only symbolic links carry the
		// directory-link flag. Other versionables, such as folders, get only the links updated.
		if (versionable instanceof IFileItem)
		{
			IFileItem file = (IFileItem) versionable; 
			this.originalExecutable = file.isExecutable();
			this.executable = file.isExecutable();
			this.originalContentType = file.getContentType();
			this.contentType = file.getContentType();
		}
		else if (versionable instanceof ISymbolicLink)
		{
			ISymbolicLink link = (ISymbolicLink) versionable;
			this.originalDirectoryLink = link.isDirectoryLink();
			this.directoryLink = link.isDirectoryLink();
		}
		// Links are always replaced, even with null. Original and current then hold the same
		// reference, so there is no pending link change.
		this.originalExternalLinks = newExternalLinks;
		this.externalLinks = newExternalLinks;
	}
	
	
	/**
	 * Set both the original and the current content type
	 * 
	 * @param contentType The new content type
	 */
	public void
	setContentType(String contentType)
	{
		this.originalContentType = contentType;
		this.contentType = contentType;
	}
	
	
	/**
	 * Set both the original and the client copy of the executable bit
	 * 
	 * @param originalValue The original value of the execute bit
	 * @param clientValue The new value of the execute bit set by the client
	 */
	public void 
	setExecutable(boolean originalValue, boolean clientValue)
	{
		// Unlike setContentType, the original and current values come in separately, so a
		// client-side change can be recorded in the same call.
		this.originalExecutable = originalValue;
		this.executable = clientValue;
	}
	
	
	/**
	 * Set both the current and the original external links
	 */
	public void
	setLinks(ExternalLinks links)
	{
		// Both fields point to the same object, which marks the links as unchanged against the
		// baseline.
		this.externalLinks = links;
		this.originalExternalLinks = links;
	}
	
	
	/**
	 * Setup the versionable state of the file being described from a handle
	 * 
	 * @param itemState Handle to a file that has been accepted into the repository
	 */
	public void 
	setItemState(IVersionableHandle itemState)
	{
		// Only the handle changes. Its runtime type decides the branch getFileItemInfo takes.
		this.handle = itemState;
	}
	
	
	/**
	 * Move the file description from one place to another 
	 * 
	 * @param newParent The parent to which it will be moved
	 * @param newName The new name for the file at wherever it is moved to
	 */
	public void 
	changeIdentity(IFolderHandle newParent, String newName)
	{
		// No null or empty-name normalisation happens here, unlike in the constructors.
		this.parent = newParent;
		this.name = newName;
	}
	
	
	/**
	 * Change the properties such as content changed or current line delimiter without affecting the originals
	 */
	public void changeProperties(boolean contentChanged, 
			                     long lastContentChangeCheckStamp, 
			                     FileLineDelimiter currentLineDelimiter,
			                     String currentContentType,
			                     boolean currentExecutable)
	{
		// Original delimiter, content type and executable bit are left alone, so any difference
		// from them records a local change.
		this.contentChanged = contentChanged;
		this.lastContentChangeCheckStamp = lastContentChangeCheckStamp;
		this.lineDelimiter = currentLineDelimiter;
		this.contentType = currentContentType;
		this.executable = currentExecutable;
	}
	
	/**
	 * Adds given external links to the existing ones.
	 */
	public void 
	addExternalLinks(ExternalLinks links, ITeamRepository repository, IProgressMonitor monitor) throws TeamRepositoryException
	{
		// With no links yet, the given links are taken over without a duplicate check; a null
		// argument keeps the field null.
		if (externalLinks == null)
		{
			externalLinks = links;
		}
		else
		{
			// The duplicate check runs before the union. When it throws, externalLinks is left
			// unchanged.
			checkDuplicatedLinks(links, repository, monitor);
			externalLinks = LinkUtils.union(externalLinks, links);
		}
	}

	/**
	 * Throws on the first new link that matches an existing one, naming the existing link's
	 * relationship. Duplicates only among the new links themselves are not checked. The work is
	 * split two ways: one unit to convert the existing links and one to convert the new links.
	 */
	private void
	checkDuplicatedLinks(ExternalLinks newLinks, ITeamRepository repository, IProgressMonitor monitor) throws TeamRepositoryException
	{
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		Collection<Pair<ExternalLink,OslcFileLink>> existingOslcFileLinks = LinkTypeClientUtils.asOslcFileLinks(externalLinks, null, repository, progress.newChild(1));
		Collection<Pair<ExternalLink,OslcFileLink>> newOslcFileLinks = LinkTypeClientUtils.asOslcFileLinks(newLinks, null, repository, progress.newChild(1));
		Iterator<Pair<ExternalLink,OslcFileLink>> newIterator = newOslcFileLinks.iterator();
		while (newIterator.hasNext())
		{
			Pair<ExternalLink,OslcFileLink> newLink = newIterator.next();
			// Every new link is compared with every existing link, so the cost grows with the
			// product of the two counts.
			for (Pair<ExternalLink,OslcFileLink> existingLink : existingOslcFileLinks)
			{
				if (GCUriUtils.isSameLink(newLink.getSecond(), existingLink.getSecond()))
				{
					throw new TeamRepositoryException(NLS.bind(Messages.Duplicated_Links, existingLink.getSecond().getRelationshipDisplayName(), new Object[0]));		
				}
			}
		}
	}
	
	/**
	 * Removes given external links from the existing ones.
	 */
	public void 
	removeExternalLinks(ExternalLinks links)
	{
		// With no current links there is nothing to remove, and the call does nothing.
		if (externalLinks != null)
		{			
			externalLinks = LinkUtils.difference(externalLinks, links);
			// An empty result collapses to null, so "no links" has one form only.
			if (externalLinks.isEmpty())
			{
				externalLinks = null;
			}
		}
	}
	
	/**
	 * Replaces the current external links with a copy of the given ones.
	 */
	public void 
	setNewExternalLinks(ExternalLinks links) throws TeamRepositoryException
	{
		// Only the current links are replaced, and the originals stay as the baseline. A null or
		// empty argument clears the links to null.
		if (links != null && !links.isEmpty())
		{
			externalLinks = ExternalLinks.create(links);
		}
		else
		{
			externalLinks = null;
		}
	}
	
	/**
	 * Sets the state of a symbolic link after its target is written. The local hash comes from the
	 * target in local OS form, and the repository hash comes from the target as given. Both
	 * directory-link flags get the same value, so nothing is pending.
	 */
	public void
	setTarget(long modificationStamp, String target, String targetInLocalForm, boolean directoryLink)
        throws FileSystemException
	{
		this.contentChanged = false;
		this.lastContentChangeCheckStamp = modificationStamp;
		// If hashing fails here, the flag and stamp above are already updated, but the hashes and
		// directory-link flags keep their old values.
		this.hash = getLinkTargetHash(targetInLocalForm);
		this.hashInRepo = getLinkTargetHash(target);
		this.directoryLink = directoryLink;
		this.originalDirectoryLink = directoryLink;
	}
	
	
	/**
	 * Changes only the current flag, so a difference from originalDirectoryLink records a local
	 * change.
	 */
	public void
	setDirectoryLink(boolean directoryLink)
	{
		this.directoryLink = directoryLink;
	}
	

	/**
	 * Hashes a link target string through CopyFileArea. A hash algorithm failure is wrapped with a
	 * message naming the target, and an IOException is wrapped as it stands.
	 */
	public static ContentHash
	getLinkTargetHash(String linkTarget)
		throws FileSystemException
    {
        try
        {
            ContentHash hash = CopyFileArea.getLinkHash(linkTarget);
            return hash;
        }
        catch (ContentHashAlgorithmException e)
        {
            throw new FileSystemException(NLS.bind(Messages.FileItemInfoProxy_0, linkTarget, new Object[0]), e);
        }
        catch (IOException e)
        {
			throw new FileSystemException(e);
        }
    }
}
