/*
 * Represents a copy file area by its root location and case rule, and answers questions about it
 * by handing that root (or this sandbox) to the SharingManager singleton. Shares, shareable
 * lookups, loaded configurations and existence and corruption checks are all delegated that way,
 * so a Sandbox keeps no state beyond the two final fields set at construction. Two sandboxes are
 * equal when their roots name the same location, so one built from a copy file area and one built
 * from a bare location can stand for the same area.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class used to interact with a CFA.
 * 
 */
public class Sandbox implements ISandbox {
    
    /**
     * Root location that every delegated call is keyed on; fixed at construction.
     */
    private final ILocation copyFileAreaRoot;
    private final boolean isCaseSensitive;
    
    /**
     * Takes both the root and the case rule from the copy file area itself.
     */
    public Sandbox(ICopyFileArea copyFileArea)
    {
        this.copyFileAreaRoot = copyFileArea.getRoot();
        this.isCaseSensitive = copyFileArea.isCaseSensitive();
    }
    
    /**
     * Asks the location itself for the case rule, for callers that hold only a root path.
     */
    public Sandbox(ILocation copyFileLocation)
    {
        this.copyFileAreaRoot = copyFileLocation;
        this.isCaseSensitive = copyFileLocation.isCaseSensitive();
    }

    public IShare[] allShares(IProgressMonitor monitor) throws FileSystemException {
        return SharingManager.getInstance().allShares(copyFileAreaRoot, monitor);
    }

    public IShareable findShareable(IContextHandle connectionHandle, IComponentHandle componentHandle, IVersionableHandle rootVersionable, IProgressMonitor monitor)
            throws FileSystemException {
        return SharingManager.getInstance().findShareable(copyFileAreaRoot, connectionHandle, componentHandle, rootVersionable, monitor);
    }

    /**
     * Passes this sandbox rather than its root, so the manager resolves the relative path against
     * this sandbox.
     */
    public IShareable findShareable(IRelativeLocation relativePath, ResourceType typeHint) {
        return SharingManager.getInstance().findShareable(this, relativePath, typeHint);
    }

    public IShareable findShareableByPath(IPath filePath, ResourceType typeHint) {
        // The local path is relative to this sandbox's root, as for findShareable(IRelativeLocation, ResourceType).
        return SharingManager.getInstance().findShareable(this, new RelativeLocation(filePath.segments()), typeHint);
    }

    public List<IRelativeLocation> getPathRelativeToShares(IContextHandle connectionHandle, IComponentHandle componentHandle,
            List<List<INameItemPair>> ancestorsAsFolderComponents, IProgressMonitor monitor) throws FileSystemException {
        // Delegates with the root; each inner list of the argument is one ancestor chain given as
        // name/item pairs, and the manager returns the matching relative locations.
        return com.ibm.team.filesystem.client.internal.SharingManager.getInstance().getPathRelativeToShares(copyFileAreaRoot, connectionHandle,
                componentHandle, ancestorsAsFolderComponents, monitor);
    }

    public ILocation getRoot() {
        return copyFileAreaRoot;
    }

    @Override
    public int hashCode() 
    {
        // Hashes the canonical form of the root built with this sandbox's own case rule.
        return copyFileAreaRoot.getCanonicalForm(isCaseSensitive, true).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Sandbox other = (Sandbox) obj;
        // Case matters only when both sides are case sensitive (true & false is false), so a
        // case-sensitive root and a case-insensitive one differing only in letter case count as
        // equal.
        return copyFileAreaRoot.sameLocation(other.copyFileAreaRoot, isCaseSensitive & other.isCaseSensitive);
    }
    
    public boolean isCaseSensitive() 
    {
        return isCaseSensitive;
    }

    public boolean isExistingSandbox() {
        // Differs from isRegistered only in the flag given to the manager: false here, true there.
        return SharingManager.getInstance().isExistingCopyFileArea(copyFileAreaRoot, false);
    }

    public boolean isRegistered() {
        return SharingManager.getInstance().isExistingCopyFileArea(copyFileAreaRoot, true);
    }

    public boolean isCorrupted(IProgressMonitor monitor) throws FileSystemException {
        return SharingManager.getInstance().isCorruptedCopyFileArea(copyFileAreaRoot, monitor);
    }

    /**
     * Returns whatever collection the manager reports for this root.
     */
    public Collection<LoadedConfigurationDescriptor> allLoadedConfigurations(IProgressMonitor monitor) throws FileSystemException {
        return SharingManager.getInstance().allLoadedConfigurations(copyFileAreaRoot, monitor);
    }

	public String toString() {
		// Prints only the root location.
		return getRoot().toString();
	}
}
