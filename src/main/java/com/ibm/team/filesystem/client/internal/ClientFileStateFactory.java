/*
 * Builds FileState values for versionable items fetched with their links, choosing the kind of
 * state from the item's runtime type. File items get content, line delimiter, text flag, encoding
 * and, on request, version ids. Folders and symbolic links get path, modification time and user
 * properties. A null input or any other item type becomes a deleted state. Version ids come from
 * one workspace-manager query per file, and a failed query falls back to unknown ids instead of
 * failing the state.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.common.changemodel.VersionablePathSegment;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.ItemWithLinks;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.util.StateId;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ClientFileStateFactory {

	/**
	 * Never asks for version ids, so no monitor is needed.
	 */
	public static FileState create(ITeamRepository repo, IItemType type, ItemWithLinks<? extends IVersionable> itemWithLinks) {
		return create(repo,type,itemWithLinks,false,null);
	}
	
	public static FileState create(ITeamRepository repo, IItemType type, ItemWithLinks<? extends IVersionable> itemWithLinks, boolean getVersionIds, IProgressMonitor monitor) {
		// A null input, for example a state absent from a batch fetch, becomes a deleted state of
		// the given type with no path.
		if (itemWithLinks == null) {
	        return create(type);
	    } else {
	        IVersionable item = itemWithLinks.getItem(); 
	        if (item instanceof IFileItem) {
	            IFileItem fileItem = (IFileItem)item;
	            return getFileState(repo, fileItem, itemWithLinks.getLinks(), getVersionIds, monitor);
	        } else if (item instanceof IFolder) {
	        	return FileState.create(VersionablePathSegment.pathFor(item), item.modified(), false, item.getUserProperties(), StateId.forItem(item));
	        } else if (item instanceof ISymbolicLink) {
	        	return getSymbolicLinkState(repo, (ISymbolicLink)item);
	        } else {
	        	// An item of any other type is treated as deleted but keeps its path.
	        	return FileState.getDeletedState(type, VersionablePathSegment.pathFor(item));
	        }
	    }
	}
	
    public static FileState create(IItemType type) {
        return FileState.getDeletedState(type, null);
    }

    /**
     * Creates a FileState for an IVersionable.  The method which takes
     * ItemWithLinks<? extends IVersionable> is preferred, since this one has no links to include.
     * @param repo
     * @param type
     * @param item
     */
    @Deprecated
    public static FileState create(ITeamRepository repo,IItemType type, IVersionable item) {
    	if (item == null) {
    		return create(type);
    	}
    	// Wraps the bare item with no external links and hands it to the main overload.
    	ItemWithLinks<IVersionable> withLinks = new ItemWithLinks<IVersionable>(item);
    	return create(repo, type, withLinks);
    }
    
    private static FileState getFileState(ITeamRepository repo, IFileItem item, ExternalLinks links, boolean getVersionIds, IProgressMonitor monitor) {
		IFileContent content = item.getContent();
		String mimeType = item.getContentType();
		FileLineDelimiter delimiter = content.getLineDelimiter();
		boolean isText = FileState.isTextType(mimeType);
		
		// Version ids stay unknown unless the caller asked for them, which avoids a repository
		// query per file.
		FileState.VersionIdType versionIds = FileState.VERSION_IDS_UNKNOWN;
		if(getVersionIds) {
			versionIds = getVersionIds(repo,item,monitor);
		}

		// The content reaches FileState as a provider built from the repository, item and content
		// descriptor, not as bytes read here.
		FileContentInputStreamProvider inputStreamProvider = new FileContentInputStreamProvider(repo, item, content);
		return FileState.create(VersionablePathSegment.pathFor(item), item.getFileTimestamp(),
				inputStreamProvider, item.isExecutable(), mimeType, delimiter, isText, content.getCharacterEncoding(),
				false, item.getUserProperties(), StateId.forItem(item),links,versionIds);
	}
	
	private static FileState.VersionIdType getVersionIds(ITeamRepository repository, IVersionableHandle versionableHandle, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor,100);
		IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repository);
		try {
			// The query takes an array, so a single handle is sent and the first identifier is
			// read back.
			IVersionableIdentifier identifier = wm.getVersionableIdentifiers(new IVersionableHandle[]{versionableHandle}, progress.newChild(100))[0];
			if(identifier==null) return FileState.VERSION_IDS_UNKNOWN;
			return FileState.createVersionIds(identifier.getShortVersionId(), identifier.getLongVersionId());
		} catch (TeamRepositoryException e) {
			return FileState.VERSION_IDS_UNKNOWN;
		}
	}

	private static FileState getSymbolicLinkState(ITeamRepository repo, ISymbolicLink item) {
		// A symbolic link's state records its target and whether it links to a directory, in place
		// of file content.
		String target = item.getTarget();
		boolean directoryLink = item.isDirectoryLink();
		return FileState.create(VersionablePathSegment.pathFor(item), item.modified(), false,
				item.getUserProperties(), StateId.forItem(item), target, directoryLink);
	}

}
