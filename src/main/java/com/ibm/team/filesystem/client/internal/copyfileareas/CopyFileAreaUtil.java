package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.InverseFileItemInfo;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.team.internal.core.TeamPlugin;

/**
 * Static helpers over a sandbox's copy file area. Each one that reads metadata first takes a
 * CFALockUtil lock on the sandbox root. It releases that lock through endBatching in a finally
 * block, so the lock is dropped on every exit, exceptions included.
 */
public class CopyFileAreaUtil {

    /**
     * Starts from the shareable's own local path.
     */
    public static Collection<IShare> getNestedShares(IShareable shareable) throws FileSystemException {
        return getNestedShares(shareable, shareable.getLocalPath());
    }
    
    /**
     * Returns the shares whose paths come from allSharePaths(relativeLocation). If no read lock
     * can be taken, the result is an empty list rather than an error, so callers cannot tell "no
     * lock" apart from "no shares".
     */
    public static Collection<IShare> getNestedShares(IShareable shareable, IRelativeLocation relativeLocation) throws FileSystemException {
        final AbstractLock lock = CFALockUtil.createAndLockForReading(shareable.getSandbox().getRoot(), true, new NullProgressMonitor());
        if (lock == null) {
            return Collections.emptyList();
        }
        try {
            final CopyFileArea cfa = (CopyFileArea)ICopyFileAreaManager.instance.getExistingCopyFileArea(shareable.getSandbox().getRoot());
            final Collection<IShare> result = new ArrayList<IShare>();
            // Paths with no share behind them are skipped, so the result never holds null.
            for (IRelativeLocation relative : cfa.allSharePaths(relativeLocation)) {
                final IShare share = cfa.getShare(relative);
                if (share != null) {
                    result.add(share);
                }
            }
            return result;
        } finally {
            CFALockUtil.endBatching(lock, new NullProgressMonitor());
        }
    }
    
    /**
     * True only when the shareable's path is itself a share path and an earlier share path in
     * sorted order is a prefix of it. A failed lock gives false, and so does a path that is not a
     * share path.
     */
    public static boolean isNestedShare(IShareable shareable) throws FileSystemException {
        final IRelativeLocation shareableLocation = shareable.getLocalPath();
        final AbstractLock lock = CFALockUtil.createAndLockForReading(shareable.getSandbox().getRoot(), true, new NullProgressMonitor());
        if (lock == null) {
            return false;
        }
        try {
            final CopyFileArea cfa = (CopyFileArea)ICopyFileAreaManager.instance.getExistingCopyFileArea(shareable.getSandbox().getRoot());
            final IRelativeLocation[] allSharePaths = cfa.allSharePaths();
            // Sorting by string puts a path after its prefix, so each root is seen before the
            // shares nested under it.
            Arrays.sort(allSharePaths, new Comparator<IRelativeLocation>() {
                public int compare(IRelativeLocation o1, IRelativeLocation o2) {
                    return o1.toString().replace('/', '\u0000').compareTo(o2.toString().replace('/', '\u0000'));
                }
            });
            // previous holds the outermost path of the current run and is replaced only when a
            // path falls outside it. Example: sorted "/a", "/a/b", "/a/b/c", "/d" give false,
            // true, true, false. Here "/a/b/c" is compared to "/a", not to "/a/b".
            IRelativeLocation previous = null;
            boolean isNested = false;
            for (IRelativeLocation location : allSharePaths) {
                if (previous == null) {
                    previous = location;
                } else if (previous.isPrefixOf(location)) {
                    isNested = true;
                } else {
                    previous = location;
                    isNested = false;
                }
                if (location.equals(shareableLocation)) {
                    return isNested;
                }
            }
            return false;
        } finally {
            CFALockUtil.endBatching(lock, new NullProgressMonitor());
        }
    }

    /**
     * A null log is allowed, and tracing is then skipped.
     */
    private static void traceIfEnabled(Log traceLog, String logMessage) {
	if(traceLog != null) {
	    if(traceLog.isTraceEnabled()) {
		traceLog.trace(logMessage);
	    }
	}
    }

    /**
     * Reads the item info for one versionable under a read lock on an existing copy file area. All
     * four handles are required, and a null one gives IllegalArgumentException. A failed lock
     * gives FileSystemException.
     */
    public static InverseFileItemInfo getItemInfo(ILocation cfaRoot, IVersionableHandle item, IComponentHandle component, IContextHandle connectionHandle, Log traceLog, IProgressMonitor monitor) throws FileSystemException {

	traceIfEnabled(traceLog, "CopyFileAreaUtil#getItemInfo: Start.");

	InverseFileItemInfo itemInfo = null;
	if(cfaRoot != null && item != null && component != null && connectionHandle != null) {

	    // Progress split is 50 units for taking the lock and 50 for releasing it.
	    SubMonitor mon = SubMonitor.convert(monitor, 100);

	    final AbstractLock lock = CFALockUtil.lockExistingForRead(cfaRoot, mon.newChild(50));
	    if (lock == null) {
		traceIfEnabled(traceLog, "CopyFileAreaUtil#getItemInfo: Not able to get a read lock on the sandbox, hence we throw an exception.");
		throw new FileSystemException("Errors occurred while fetching the versionable information from the metadata");
	    }

	    try {

		final ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);

		traceIfEnabled(traceLog, NLS.bind("CopyFileAreaUtil#getItemInfo: Fetching the InverseFileItemInfo for versionable with itemId: \"{0}\", in component with itemId: \"{1}\", in workspace context with itemId: \"{2}\", at sandbox location: \"{3}\".", new String[] {item.getItemId().getUuidValue(), component.getItemId().getUuidValue(), connectionHandle.getItemId().getUuidValue(), cfa.getRoot().toString()}));
		itemInfo = cfa.getItemInfo(item, component, connectionHandle, false);

            } finally {
                CFALockUtil.endBatching(lock, mon.newChild(50));
		// This sits in the finally block so the end trace appears even when the lookup throws.
		traceIfEnabled(traceLog, "CopyFileAreaUtil#getItemInfo: End.");
            }
	}
	else {
	    traceIfEnabled(traceLog, "CopyFileAreaUtil#getItemInfo: Some of the required arguments were null, hence we throw an exception.");
	    throw new IllegalArgumentException("Errors occurred while fetching the versionable information from the metadata");
	}

	return itemInfo;
    }

    /**
     * Marks the workspace component state of every given loaded configuration as unknown. An empty
     * collection still takes and releases the lock but changes nothing. A null root or collection
     * gives IllegalArgumentException before any locking.
     */
    public static void updateWorkspaceComponentStateToUnknown(ILocation cfaRoot, Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations, Log traceLog, IProgressMonitor monitor) throws FileSystemException {

	traceIfEnabled(traceLog, "CopyFileAreaUtil#updateWorkspaceComponentStateToUnknown: Start.");

	if(cfaRoot != null && loadedComponentConfigurations != null) {

	    // Progress split is 10 for locking, 80 for the updates and 10 for releasing.
	    SubMonitor mon = SubMonitor.convert(monitor, 100);

	    final AbstractLock lock = CFALockUtil.createAndLockForReading(cfaRoot, true, mon.newChild(10));
	    if (lock == null) {
		traceIfEnabled(traceLog, "CopyFileAreaUtil#updateWorkspaceComponentStateToUnknown: Not able to get a read lock on the sandbox, hence we throw an exception.");
		throw new FileSystemException(Messages.CopyFileAreaUtil_ErrorUpdatingWorkspaceComponentStateInMetadata);
	    }

	    try {

		SubMonitor mon2 = mon.newChild(80);
		// Each configuration gets an equal share of the 80 units, so with 4 configurations each
		// update advances the bar by 20.
		mon2.setWorkRemaining(loadedComponentConfigurations.size());

		final ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);

		for (LoadedConfigurationDescriptor configDescriptor : loadedComponentConfigurations) {

		    traceIfEnabled(traceLog, NLS.bind("CopyFileAreaUtil#updateWorkspaceComponentStateToUnknown: Updating the workspace component state for component: \"{0}\", with workspace context: \"{1}\", at sandbox location: \"{2}\", to UNKNOWN.", new String[] {configDescriptor.componentName, configDescriptor.connectionName, cfa.getRoot().toString()}));
		    // -1 marks the workspace component state as unknown
		    cfa.updateWorkspaceComponentState(-1L, false, configDescriptor, mon2.newChild(1));
		}

            } finally {
                CFALockUtil.endBatching(lock, mon.newChild(10));
            }
	}
	else {
	    traceIfEnabled(traceLog, "CopyFileAreaUtil#updateWorkspaceComponentStateToUnknown: Some of the required arguments were null, hence we throw an exception.");
	    throw new IllegalArgumentException(Messages.CopyFileAreaUtil_ErrorUpdatingWorkspaceComponentStateInMetadata);
	}

	traceIfEnabled(traceLog, "CopyFileAreaUtil#updateWorkspaceComponentStateToUnknown: End.");
    }

    /**
     * Sets the stored workspace component state for one loaded configuration. The state and the
     * flag are passed through unchanged to the copy file area. A null root or descriptor gives
     * IllegalArgumentException.
     */
    public static void updateWorkspaceComponentState(ILocation cfaRoot, long workspaceComponentState, boolean overwriteWithAfterStateIfBeforeStateIsUnknown, LoadedConfigurationDescriptor loadedComponentConfiguration, Log traceLog, IProgressMonitor monitor) throws FileSystemException {

	traceIfEnabled(traceLog, "CopyFileAreaUtil#updateWorkspaceComponentState: Start.");

	if(cfaRoot != null && loadedComponentConfiguration != null) {

	    // Same 10/80/10 split as the method above, with the 80 going to the single update.
	    SubMonitor mon = SubMonitor.convert(monitor, 100);

	    final AbstractLock lock = CFALockUtil.createAndLockForReading(cfaRoot, true, mon.newChild(10));
	    if (lock == null) {
		traceIfEnabled(traceLog, "CopyFileAreaUtil#updateWorkspaceComponentState: Not able to get a read lock on the sandbox, hence we throw an exception.");
		throw new FileSystemException(Messages.CopyFileAreaUtil_ErrorUpdatingWorkspaceComponentStateInMetadata);
	    }

	    try {

		final ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
		traceIfEnabled(traceLog, NLS.bind("CopyFileAreaUtil#updateWorkspaceComponentState: Updating the workspace component state for component: \"{0}\", with workspace context: \"{1}\", at sandbox location: \"{2}\", to: \"{3}\".", new String[] {loadedComponentConfiguration.componentName, loadedComponentConfiguration.connectionName, cfaRoot.toString(), String.valueOf(workspaceComponentState)}));

		cfa.updateWorkspaceComponentState(workspaceComponentState, overwriteWithAfterStateIfBeforeStateIsUnknown, loadedComponentConfiguration, mon.newChild(80));

            } finally {
                CFALockUtil.endBatching(lock, mon.newChild(10));
            }
	}
	else {

	    traceIfEnabled(traceLog, "CopyFileAreaUtil#updateWorkspaceComponentState: Some of the required arguments were null, hence we throw an exception.");
	    throw new IllegalArgumentException(Messages.CopyFileAreaUtil_ErrorUpdatingWorkspaceComponentStateInMetadata);
	}

	traceIfEnabled(traceLog, "CopyFileAreaUtil#updateWorkspaceComponentState: End.");
    }

    /**
     * Returns one descriptor per component id that has a match in the given workspace, in the
     * order of componentItemIds. Ids without a match are dropped, and a repeated id yields the
     * same descriptor twice. Any null argument gives IllegalArgumentException.
     */
    public static Collection<LoadedConfigurationDescriptor> getFilteredLoadedConfigurationForComponents(UUID workspaceItemId, Collection<UUID> componentItemIds, Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations) {

	if(workspaceItemId != null && componentItemIds != null && loadedComponentConfigurations != null) {

	    Collection<LoadedConfigurationDescriptor> filteredComponentConfigurations = new ArrayList<LoadedConfigurationDescriptor>();

	    for (UUID componentItemId : componentItemIds) {

		LoadedConfigurationDescriptor configDescriptor = getFilteredLoadedConfigurationForComponent(workspaceItemId, componentItemId, loadedComponentConfigurations);

		if(configDescriptor != null) {
		    filteredComponentConfigurations.add(configDescriptor);
		}
	    }

	    return filteredComponentConfigurations;
	}
	else {
	    throw new IllegalArgumentException(Messages.SharingManager_ErrorFetchingConfiguration);
	}
    }

    /**
     * Returns the first descriptor whose connection item id equals workspaceItemId and whose
     * component item id equals componentItemId, or null if none matches. Any null argument gives
     * IllegalArgumentException.
     */
    public static LoadedConfigurationDescriptor getFilteredLoadedConfigurationForComponent(UUID workspaceItemId, UUID componentItemId, Collection<LoadedConfigurationDescriptor> loadedComponentConfigurations) {

	if(workspaceItemId != null && componentItemId != null && loadedComponentConfigurations != null) {

	    LoadedConfigurationDescriptor loadedComponentConfiguration = null;

	    for (LoadedConfigurationDescriptor configDescriptor : loadedComponentConfigurations) {

		if(workspaceItemId.equals(configDescriptor.connectionHandle.getItemId()) && configDescriptor.getComponentHandle().getItemId().equals(componentItemId)) {
		    loadedComponentConfiguration = configDescriptor;
		    break;
		}
	    }

	    return loadedComponentConfiguration;
	}
	else {
	    throw new IllegalArgumentException(Messages.SharingManager_ErrorFetchingConfiguration);
	}
    }

    /**
     * Same nesting walk as isNestedShare(IShareable), for a sandbox root and relative path given
     * directly.
     */
    public static boolean isNestedShare(ILocation root, IRelativeLocation shareableLocation) throws FileSystemException {
        final AbstractLock lock = CFALockUtil.createAndLockForReading(root, true, new NullProgressMonitor());
        if (lock == null) {
            return false;
        }
        try {
            final CopyFileArea cfa = (CopyFileArea)ICopyFileAreaManager.instance.getExistingCopyFileArea(root);
            final IRelativeLocation[] allSharePaths = cfa.allSharePaths();
            Arrays.sort(allSharePaths, new Comparator<IRelativeLocation>() {
                public int compare(IRelativeLocation o1, IRelativeLocation o2) {
                    return o1.toString().replace('/', '\u0000').compareTo(o2.toString().replace('/', '\u0000'));
                }
            });
            IRelativeLocation previous = null;
            boolean isNested = false;
            for (IRelativeLocation location : allSharePaths) {
                if (previous == null) {
                    previous = location;
                } else if (previous.isPrefixOf(location)) {
                    isNested = true;
                } else {
                    previous = location;
                    isNested = false;
                }
                if (location.equals(shareableLocation)) {
                    return isNested;
                }
            }
            return false;
        } finally {
            CFALockUtil.endBatching(lock, new NullProgressMonitor());
        }
	}

    /**
     * More than one share from getNestedShares counts as nested. A single share does not.
     */
    public static boolean hasNestedShareRoots(IShareable shareable) throws FileSystemException {
        if (getNestedShares(shareable).size() > 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns true as soon as one shareable has nested roots. An empty array gives false.
     */
    public static boolean hasNestedShareRoots(IShareable[] shareables) throws FileSystemException {
        for (IShareable shareable : shareables) {
            if (hasNestedShareRoots(shareable)) {
                return true;
            }
        }
        return false;
    }
        
	/**
	 * True only when the location is exactly the share's path. A location inside a share, or with
	 * no share at all, gives false.
	 */
	public static boolean isShareRoot(IRelativeLocation location, ILocation cfaRoot, IProgressMonitor monitor) throws FileSystemException {
		IShare share = SharingManager.getInstance().getShare(cfaRoot, location, monitor);
		if (share != null) {
			if (location.equals(share.getPath())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isShareRoot(IResource resource, IProgressMonitor monitor)
			throws FileSystemException {
		SubMonitor mon = SubMonitor.convert(monitor);
		try {
			// A project mapped to any team provider counts as a root without the sandbox being
			// consulted. The open check comes first because persistent properties cannot be read
			// on a closed project.
			if(resource.getProject() != null && resource.getProject().isOpen() && resource.getPersistentProperty(TeamPlugin.PROVIDER_PROP_KEY) != null) {
				return true; // project is mapped to a team provider
			}
		} catch (CoreException e) {
		    throw new FileSystemException(e);
		}
		// Resources that do not adapt to IShareable are never share roots.
		IShareable shareable = resource.getAdapter(IShareable.class);
		if(shareable == null) {
			return false;
		}
		return isShareRoot(shareable.getLocalPath(), shareable.getSandbox().getRoot(), mon);
	}
}
