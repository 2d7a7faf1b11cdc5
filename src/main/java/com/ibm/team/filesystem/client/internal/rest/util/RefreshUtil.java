/*
 * Recomputes local changes and conflicts in a sandbox, either for the whole sandbox or for a list
 * of sandbox-relative paths, and sets an operation's refresh-before-run flag from request
 * parameters. For a path list, each path becomes a shareable with a resolved resource type. Ignore
 * state is then flushed for these shareables, and they are split by whether they belong to a
 * share. Shared items get change and conflict refreshes. For unshared items, the shares nested
 * below them have their changes recomputed. All progress goes through one SubMonitor, whose
 * remaining work is reset once the path count is known.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictManager;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.operations.IRefreshingOperation;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPreOperationRefresh;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRecomputeLocalChanges;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class RefreshUtil {

	public static void recomputeLocalChanges(ParmsRecomputeLocalChanges parm, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 101);
	
		ISandbox sandbox = SharingManager.getInstance().getSandbox(new PathLocation(new Path(parm.sandboxPath)), true);
		// A path that does not resolve to a sandbox fails with a message naming that path.
		if (sandbox == null) {
			throw new TeamRepositoryException(NLS.bind(Messages.RefreshUtil_0, parm.sandboxPath));
		}
		
		// A null or empty path list means the whole sandbox: changes and then conflicts are
		// refreshed, and the per-path work is skipped.
		if (parm.paths == null || parm.paths.length == 0) {
			
			LocalChangeManager.getInstance().refreshChanges(new ISandbox[]{sandbox}, ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, progress.newChild(100));
			LocalConflictManager.getInstance().synchronizeConflicts(new ISandbox[]{sandbox}, ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, progress.newChild(100));
			return;
		}
		
		LocalChangeManager lcm = LocalChangeManager.getInstance();
		LocalConflictManager localConflictManager = LocalConflictManager.getInstance();
		
		// Each path gets 10 units, so 3 paths give 30 units for type lookups, share checks and
		// refreshes.
		progress.setWorkRemaining(10 * parm.paths.length);
		
		ArrayList<IShareable> shareables = new ArrayList<IShareable>(parm.paths.length);
		for (String relativePath : parm.paths) {
			// Splitting into segments makes the path relative to the sandbox root, which the next
			// line appends it to.
			IRelativeLocation relativeLocation = new RelativeLocation(new Path(relativePath).segments());
			ILocation path = sandbox.getRoot().append(relativeLocation);
			Shareable shareable;
			
			ResourceType rt = CommonUtil.getResourceType(path, progress.newChild(1));
			// With no local type, a provisional folder shareable is used only to read file item
			// info. If that info names a non-folder versionable, the shareable is rebuilt with
			// that type.
			if (rt == null) {
				shareable = new Shareable(sandbox, relativeLocation, ResourceType.FOLDER);
				FileItemInfo info = shareable.getFileItemInfo(progress.newChild(1));
				if (info == null) {
					// An item with neither a local type nor file item info is skipped, and the
					// later paths are still refreshed.
					continue;
				}
				if (ResourceType.getResourceType(info.getVersionableHandle()) != ResourceType.FOLDER) {
					shareable = new Shareable(sandbox, relativeLocation, ResourceType.getResourceType(info.getVersionableHandle()));
				}
			} else {
				shareable = new Shareable(sandbox, relativeLocation, rt);
			}
			shareables.add(shareable);
		}
		// Ignore state is flushed for every collected shareable before the share lookups and
		// refreshes below use it.
		SharingManager.getInstance().getIgnoreManager().flushInAbsenceOfEvents(shareables, progress.newChild(1));
		ArrayList<IShareable> unsharedItems = new ArrayList<IShareable>();
		ArrayList<IShareable> sharedItems = new ArrayList<IShareable>();
		for (IShareable shareable : shareables) {
			IShare share = shareable.getShare(progress.newChild(1));
			// A null share means the item lies outside every share, so it cannot be refreshed
			// directly.
			if (share == null) {
				unsharedItems.add(shareable);
			} else {
				sharedItems.add(shareable);
			}
		}
		lcm.refreshChanges(sharedItems, ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, progress.newChild(9));
		// Conflicts for the shared items are synchronized relative to the sandbox root.
		localConflictManager.synchronizeConflicts(sharedItems, sandbox.getRoot(), progress.newChild(1));
		if (!unsharedItems.isEmpty()) {
			HashSet<IShare> sharesToRecompute = new HashSet<IShare>();
			HashSet<IShareable> shareableRoots = new HashSet<IShareable>();
			IShare[] shares = sandbox.allShares(progress.newChild(10));
			for (IShareable shareable : unsharedItems) {
				for (IShare share : shares) {
					// The prefix test honours the sandbox's case sensitivity; for example, an
					// unshared path a covers a share at a/b. The sets drop a share found under
					// more than one unshared path.
					if (shareable.getLocalPath().isPrefixOf(share.getPath(), sandbox.isCaseSensitive())) {
						sharesToRecompute.add(share);
						shareableRoots.add(share.getShareable());
						// Every share in the sandbox's share list that lies under each
						// unshared path is taken.
					}
				}
			}
			if (!sharesToRecompute.isEmpty()) {
				SharingManager.getInstance().getIgnoreManager().flushInAbsenceOfEvents(shareableRoots, progress.newChild(1));
				IShare[] recompute = sharesToRecompute.toArray(new IShare[sharesToRecompute.size()]);
				lcm.refreshChanges(recompute, ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, progress.newChild(90));
			}
		}
	}

	public static void configureRefresh(ParmsPreOperationRefresh parms, IRefreshingOperation op) {
		if (op == null) {
			throw new IllegalArgumentException();
		}
		// Refresh before run is set only for non-null parms whose refreshMode is exactly complete;
		// null parms or any other mode set it false.
		op.setRefreshBeforeRun(parms != null && "complete".equals(parms.refreshMode));
	}

}
