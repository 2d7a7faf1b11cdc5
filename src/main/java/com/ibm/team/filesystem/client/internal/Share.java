/*
 * Binds a sharing descriptor to a relative path inside a copy file area root, and gives access to
 * the sandbox, shareables, local change tracker and locks for that share. The tracker is requested
 * from the LocalChangeManager by the descriptor's connection and component together with the root;
 * the constructor, getTracker and syncChanges each ask again with those same arguments instead of
 * holding a tracker. Locks go through the copy file area registered for the root, and the
 * AbstractLock that lock returns is what unlock takes back.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeTracker;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An ISharingDescriptor bound to a ICopyFileArea.
 * 
 */
public class Share implements IShare
{
    /**
     * Required non-null at construction; getSharingDescriptor treats a null value as the share no
     * longer being shared.
     */
    private ISharingDescriptor descriptor;
    private final IRelativeLocation sharePath;
    private final ILocation cfaRoot;
    /**
     * Built lazily from the root on the first getSandbox call.
     */
    private ISandbox sandbox;
    /**
     * Decides whether root and path comparisons in equals respect letter case.
     */
    private boolean isCaseSensitive;
    
    public Share(ILocation cfaRoot, IRelativeLocation sharePath, boolean isCaseSensitive, ISharingDescriptor descriptor)
    {
        // Checked before anything else because getTracker, called below, reads the descriptor's
        // connection and component.
        Assert.isNotNull(descriptor, "Sharing Descriptor is null");
        this.descriptor = descriptor;
        this.sharePath = sharePath;
        this.cfaRoot = cfaRoot;
        this.isCaseSensitive = isCaseSensitive;
        // Called so the LocalChangeManager sets up the tracker for this share at construction; the
        // returned tracker is discarded.
        getTracker();
    }

    @Override
    public ISharingDescriptor getSharingDescriptor() {
        if (descriptor == null)
            throw new IllegalStateException("Not shared anymore");
        return descriptor;
    }

    @Override
    public ISandbox getSandbox() {
        // No synchronization: concurrent first calls may each build their own Sandbox, which is
        // harmless only because Sandbox equality goes by root.
        if (sandbox == null) sandbox = new Sandbox(cfaRoot);
        return sandbox;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Root and path are hashed in their case-folded canonical form, whatever this share's own
        // case rule: equals ignores case when either side is case insensitive, so shares equal
        // under that compare hash the same.
        result = prime * result + ((cfaRoot == null) ? 0 : cfaRoot.getCanonicalForm(false, true).hashCode());
        result = prime * result + ((descriptor == null) ? 0 : descriptor.hashCode());
        result = prime * result + ((sharePath == null) ? 0 : sharePath.getCanonicalForm(false, true).hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Share other = (Share) obj;
        // Each side's own case rule is handed to PathUtils, which decides how the two rules
        // combine.
        if (!PathUtils.samePath(cfaRoot, isCaseSensitive, other.cfaRoot, other.isCaseSensitive))
            return false;
        if (descriptor == null) {
            if (other.descriptor != null)
                return false;
        } else if (!descriptor.equals(other.descriptor))
            return false;
        // The share path is compared under the same pair of case rules as the root.
        if (!PathUtils.sameRelativePath(sharePath, isCaseSensitive, other.sharePath, other.isCaseSensitive))
            return false;
        return true;
    }
    
    public LocalChangeTracker getTracker() {
        // The tracking rule comes from the SharingManager for the same root; the last argument is
        // passed as null.
        return LocalChangeManager.getInstance().getTracker(descriptor.getConnectionHandle(), descriptor.getComponent(), cfaRoot,
                SharingManager.getInstance().getTrackingRule(cfaRoot), null);
    }

    public IRelativeLocation getPath() {
        return sharePath;
    }

    @Override
    public ILocation getSandboxRoot() {
        return cfaRoot;
    }

    public Shareable getShareable(IRelativeLocation relativePath, ResourceType typeHint) {
        // The relative path is taken against the sandbox root, as getShareable() does with the
        // share path, not against this share's own path.
        return new Shareable(cfaRoot, relativePath, typeHint);
    }

    public void refreshChanges(IShareable root, IProgressMonitor monitor) throws FileSystemException {
        // Goes straight to the manager with the given root shareable, so the refresh need not lie
        // inside this share.
        LocalChangeManager.getInstance().refreshChanges(root, monitor);
    }

    public void syncChanges(IProgressMonitor monitor) {
        // Syncs through a tracker freshly requested from the manager rather than one held by this
        // share.
        getTracker().syncChanges(monitor);
    }

    @Override
    public String toString() {
        return sharePath + " @ " + cfaRoot;
    }

    @Override
    public IShareable getShareable() {
        // The type of the share's own root shareable comes from the descriptor's root versionable.
        return new Shareable(cfaRoot, sharePath, ResourceType.getResourceType(descriptor.getRootVersionable()));
    }

    @Override
    public ILocation getFullPath() {
        // Joins root and share path into the absolute location of the share.
        return cfaRoot.append(sharePath);
    }
    
    public AbstractLock lock(IProgressMonitor monitor)
    {
        // Looks up the area registered for the root and casts it to CopyFileArea; the lock is
        // scoped to the descriptor's component and connection.
        ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
        return ((CopyFileArea)cfa).lock(descriptor.getComponent(), descriptor.getConnectionHandle(), monitor);
    }
    
    public void unlock(AbstractLock rule, IProgressMonitor monitor) throws FileSystemException
    {
        // Uses the same area lookup as lock; the rule passed in is the one lock returned.
        ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
        ((CopyFileArea)cfa).release(rule, monitor);
    }

    public boolean isCaseSensitive() {
        return isCaseSensitive;
    }
    
    @Override
    public boolean isLoadedWithAnotherName(IProgressMonitor monitor) throws FileSystemException {
        // Reads file item info for this share's root shareable; when there is none, the share is
        // reported as not loaded under another name.
        FileItemInfo info = ((Shareable)getShareable()).getFileItemInfo(monitor);
        if (info != null) {
            return info.isLoadedWithAnotherName();
        }
        return false;
    }
}
