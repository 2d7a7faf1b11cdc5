/*
 * Builds a map of keyword expanders keyed by state id for files being loaded, updated or checked
 * in, then fetches their version identifiers in one batch and uses the map to decide whether a
 * file's content stream gets wrapped for keyword expansion. Each static factory first adds
 * expanders and then calls initializeVersionIdentifiers; that order matters because identifiers
 * are set only on expanders already in the map. Expanders built from a FileAreaUpdate add name and
 * date keywords on top of the version, item and state ids that the abstract base supplies. Static
 * helpers read a sharing descriptor's client data to tell whether a share was loaded with
 * expansion enabled.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.IKeywordExpansionContext;
import com.ibm.team.filesystem.client.internal.KeywordExpansionInputStream;
import com.ibm.team.filesystem.common.FileKeyword;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Implementation of {@link IKeywordExpansionContext}
 */
public class KeywordExpansionContext implements IKeywordExpansionContext {

	/**
	 * Client-data key under which a share's sharing descriptor stores the expansion flag as the
	 * bytes of a boolean string.
	 */
	public static final String CLIENT_DATA_KEY = "com.ibm.team.filesystem.client.KeywordExpansion";
	
	public static abstract class AbstractKeywordExpander implements KeywordExpansionInputStream.IKeywordExpander {
		/**
		 * Stays null until initializeVersionIdentifiers sets it, and stays null if the batch fetch
		 * returned null for this state; version keywords then expand to an empty string.
		 */
		private IVersionableIdentifier identifier;

		public IVersionableIdentifier getIdentifier() {
			return identifier;
		}

		public void setIdentifier(IVersionableIdentifier identifier) {
			this.identifier = identifier;
		}

		public abstract IVersionableHandle getStateHandle();
		
		public abstract FileLineDelimiter getLineDelimiter();
		
		/**
		 * Checks if the 'scm:keyword' property on the file is set to a value other than 'true'.
		 * @return true if keyword expansions are explicitly turned off for this file.
		 */
		public boolean isExpansionExplicitlyDisabled() {
			Map<String, String> properties = getFileProperties();
			// Boolean.valueOf is true only for "true" in any letter case, so a value such as
			// "false", "no" or "" counts as explicitly disabled, while a missing property does
			// not.
			String expansionFlag = properties.get("scm:keyword");
			if (expansionFlag != null)
				return !Boolean.valueOf(expansionFlag);
			return false;
		}
		
		/**
		 * @return the file's properties.
		 */
		protected abstract Map<String, String> getFileProperties();

		@Override
		public String getExpansionFor(FileKeyword keyword) {
			// When the identifier is unset, the version cases break out and yield "", as does any
			// keyword not listed here; item and state ids always come from the state handle.
			switch(keyword) {
			case VERSION_ID:
				if(getIdentifier() != null)
					return getIdentifier().getShortVersionId();
				break;
			case LONG_VERSION_ID:
				if(getIdentifier() != null)
					return getIdentifier().getLongVersionId();
				break;
			case ITEM_ID:
				return getStateHandle().getItemId().getUuidValue();
			case STATE_ID:
				return getStateHandle().getStateId().getUuidValue();
			default:
				break;
			}
			return "";
		}
	}

	private static class FileAreaUpdateKeywordExpander extends AbstractKeywordExpander {
		private final FileAreaUpdate update;

		public FileAreaUpdateKeywordExpander(FileAreaUpdate update) {
			super();
			this.update = update;
		}

		@Override
		public String getExpansionFor(FileKeyword keyword) {
			// NAME and DATE come from the update itself; every other keyword, and these two when
			// the update is null, falls through to the base class.
			switch (keyword) {
			case NAME:
				if (update != null) {
					return update.getName();
				}
				break;
			case DATE:
				if (update != null) {
					return update.getFileTimestamp().toString();
				}
				break;
			default:
				break;
			}
			return super.getExpansionFor(keyword);
		}

		@Override
		public IVersionableHandle getStateHandle() {
			return update.afterState();
		}

		@Override
		public FileLineDelimiter getLineDelimiter() {
			// With no optional content the delimiter is NONE, and isExpansionEnabledFor then
			// returns false, so such files are never expanded.
			return update.getOptionalContent() == null ? FileLineDelimiter.LINE_DELIMITER_NONE : update.getOptionalContent().getLineDelimiter();
		}

		@Override
		protected Map<String, String> getFileProperties() {
			return update.getProperties();
		}
	}
	
	/**
	 * @param manager
	 * @param updates
	 * @param monitor
	 * @return context initialized for performing keyword expansions for load
	 * @throws TeamRepositoryException
	 */
	public static IKeywordExpansionContext createForLoad(IWorkspaceManager manager, List<FileAreaUpdate> updates, SubMonitor monitor) throws TeamRepositoryException {
		KeywordExpansionContext context = new KeywordExpansionContext();
		// Expanders must be in the map before the identifier fetch, because only mapped expanders
		// receive identifiers.
		context.addUpdates(updates);
		context.initializeVersionIdentifiers(manager, monitor);
		return context;
	}
	
	/**
	 * @param workspaceManager
	 * @param updates
	 * @param monitor
	 * @return context initialized for performing keyword expansions when updating workspace
	 * @throws TeamRepositoryException
	 */
	public static IKeywordExpansionContext createForUpdate(IWorkspaceManager workspaceManager, FileAreaUpdateReport2 updates, IProgressMonitor monitor) throws TeamRepositoryException {
		KeywordExpansionContext context = new KeywordExpansionContext();
		// Adds, modifies and moves share one map keyed by the after state, so a later list's entry
		// replaces an earlier one for the same key.
		context.addUpdates(updates.getAdds());
		context.addUpdates(updates.getModifies());
		context.addUpdates(updates.getMoves());
		context.initializeVersionIdentifiers(workspaceManager, monitor);
		return context;
	}

	/**
	 * @param workspaceManager
	 * @param expanders
	 * @param monitor
	 * @return context initialized for performing keyword expansions on checkin
	 * @throws TeamRepositoryException
	 */
	public static IKeywordExpansionContext createForCheckin(IWorkspaceManager workspaceManager, List<AbstractKeywordExpander> expanders, IProgressMonitor monitor) throws TeamRepositoryException {
		KeywordExpansionContext context = new KeywordExpansionContext();
		context.addExpanders(expanders);
		context.initializeVersionIdentifiers(workspaceManager, monitor);
		return context;
	}
	
	/**
	 * Checks if keyword expansion is enabled for particular workspace/stream/snapshot.
	 * @param share - service to access SharingDescriptor settings
	 * @return <code>true</code> if expansion is enabled for the given scope, <code>false</code> otherwise.
	 * @throws FileSystemException
	 */
	public static boolean isShareLoadedWithKeywordExpansionEnabled(IShare share) throws FileSystemException {
		if (share != null) {
			ISharingDescriptor sharingDescriptor = share.getSharingDescriptor();
			// A missing entry means expansion is off; otherwise the bytes are decoded with the
			// platform default charset and compared to "true".
			byte[] keywordExpansionFlag = sharingDescriptor.getClientData(CLIENT_DATA_KEY);
			if (keywordExpansionFlag != null)
				return Boolean.valueOf(new String(keywordExpansionFlag));
		}
		return false;
	}
	
	/**
	 * Checks if keyword expansion is enabled for particular workspace/stream/snapshot.
	 * @param shareable
	 * @return <code>true</code> if expansion is enabled for the given scope, <code>false</code> otherwise.
	 * @throws FileSystemException
	 */
	public static boolean isShareLoadedWithKeywordExpansionEnabled(IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
		// A shareable that has no share reports expansion as disabled.
		IShare share = shareable.getShare(monitor);
		if (share != null)
			return isShareLoadedWithKeywordExpansionEnabled(share);
		return false;
	}
	
	/**
	 * One expander per state id; adding another expander with the same key replaces the earlier
	 * one.
	 */
	private Map<UUID, AbstractKeywordExpander> expanders = new HashMap<UUID, AbstractKeywordExpander>();

	private KeywordExpansionContext() {
		super();
	}

	private void addExpanders(List<AbstractKeywordExpander> expanders) {
		for (AbstractKeywordExpander e : expanders) {
			this.expanders.put(e.getStateHandle().getStateId(), e);
		}
		
	}

	/**
	 * Takes a raw list and skips any element that is not a FileAreaUpdate.
	 */
	private void addUpdates(List adds) {
		for (Object object : adds) {
			if (object instanceof FileAreaUpdate) {
				FileAreaUpdate update = (FileAreaUpdate) object;
				addUpdate(update);
			}
		}
	}

	private void addUpdate(FileAreaUpdate fileAreaUpdate) {
		// Updates without an after state, or whose after state is not a file, get no expander, so
		// their content is never expanded.
		if (fileAreaUpdate.getAfter() != null && fileAreaUpdate.afterState() instanceof IFileItemHandle) {
			expanders.put(fileAreaUpdate.getAfter(), new FileAreaUpdateKeywordExpander(fileAreaUpdate));
		}
	}

	private void initializeVersionIdentifiers(IWorkspaceManager manager, IProgressMonitor monitor) throws TeamRepositoryException {
		// The handles are collected in map iteration order, so vids[i] belongs to toFetch.get(i);
		// the loop runs to vids.length.
		List<IVersionableHandle> toFetch = new ArrayList<IVersionableHandle>();
		for(AbstractKeywordExpander e : expanders.values()) {
			toFetch.add(e.getStateHandle());
		}
		IVersionableIdentifier[] vids = manager.getVersionableIdentifiers(toFetch.toArray(new IVersionableHandle[toFetch.size()]), monitor);
		for (int i = 0; i < vids.length; i++) {
			IVersionableHandle versionableHandle = toFetch.get(i);
			IVersionableIdentifier vid = vids[i];
			if (vid != null) {
				// The expander is found again by the fetched handle's state id and receives the
				// identifier only if that lookup succeeds.
				AbstractKeywordExpander expander = expanders.get(versionableHandle.getStateId());
				if (expander != null) {
					expander.setIdentifier(vid);
				}
			}
		}
	}

	
	@Override
	public boolean isExpansionEnabledFor(IFileItemHandle handle) {
		// Expansion is off in three cases: no expander for the handle's state, content with no
		// line delimiter, or a file property that explicitly disables it.
		AbstractKeywordExpander expander = getKeywordExpander(handle);
		if (expander == null)
			return false;
		if (expander.getLineDelimiter().equals(FileLineDelimiter.LINE_DELIMITER_NONE))
			return false;
		if (expander.isExpansionExplicitlyDisabled())
			return false;
			
		return true;
	}

	private AbstractKeywordExpander getKeywordExpander(IFileItemHandle handle) {
		// A handle with no state id can never match a map key, so it is treated as having no
		// expander.
		if (handle.getStateId() == null)
			return null;
		else
			return expanders.get(handle.getStateId());
	}

	
	@Override
	public InputStream wrapWithKeywordExpansionStream(IFileItemHandle handle, InputStream in) {
		// When expansion is off, the caller gets back the very same stream, unwrapped.
		if (!isExpansionEnabledFor(handle))
			return in;
		KeywordExpansionInputStream.IKeywordExpander expander = getKeywordExpander(handle);
		if (expander == null)
			return in;
		else
			return new KeywordExpansionInputStream(in, expander);
	}

	
	
}
