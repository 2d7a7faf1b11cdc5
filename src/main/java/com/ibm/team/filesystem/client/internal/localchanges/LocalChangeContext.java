/*
 * Identifies a set of local changes by component, repository connection and the root of the copy
 * file area that holds them, and can report whether that area currently has this configuration
 * loaded. The constructor normalizes the given location to the enclosing copy file area's root, so
 * contexts built from different paths inside one area are equal and hash alike, and the class can
 * serve as a map key. isLoaded takes a read lock on the area, checks the shared configuration
 * under it, and releases the lock in a finally block.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

public class LocalChangeContext {
    private IComponentHandle component;
    private IContextHandle connection;
    private ILocation cfaRoot;

    public LocalChangeContext(IComponentHandle component, IContextHandle connection, ILocation cfaRoot) {
        this.component = component;
        this.connection = connection;

        /*
         * Use the root of the copy file area, which may be an ancestor of the given cfaRoot.
         */
        ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
        // When the location lies inside a known copy file area, that area's root is kept, so a
        // path two folders below the root resolves to the root itself.
        if (cfa != null) {
            this.cfaRoot = cfa.getRoot();
        } else {
            // With no existing area, the canonical form of the given location is kept as is,
            // without walking up to any ancestor.
            this.cfaRoot = cfaRoot.getCanonicalForm();
        }
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public IContextHandle getConnection() {
        return connection;
    }

    public ILocation getRoot() {
        return cfaRoot;
    }

    /**
     * Component and connection are matched by item id only, not by state, and the root is the
     * normalized one. hashCode must stay built from the same three parts.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LocalChangeContext)) {
            return false;
        }
        LocalChangeContext another = (LocalChangeContext)obj;
        if (another.component.sameItemId(component) && another.connection.sameItemId(connection) && another.cfaRoot.equals(cfaRoot)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same item ids and root that equals compares, so equal contexts always produce
        // the same hash.
        return component.getItemId().hashCode() ^ connection.getItemId().hashCode() ^ cfaRoot.hashCode();
    }

    @Override
    public String toString() {
        return new StringBuilder("LocalChangeContext(").append(cfaRoot.toOSString()).append(", ").append(connection.getItemId().getUuidValue()).append(", ")
            .append(component.getItemId().getUuidValue()).append(')').toString();
    }

    /**
     * Progress is split 40 for the lock, 50 for the configuration check and 10 for the release.
     * The result is false when no lock is returned, when no area is found, when the configuration
     * is not shared, or when a FileSystemException is logged.
     */
    public boolean isLoaded(IProgressMonitor monitor) {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        AbstractLock lock = null;
        try {

            lock = CFALockUtil.lockExistingForRead(this.cfaRoot, progress.newChild(40)); //we hold this for read while checking. this is released at the end of the method
            // A null lock is taken to mean there is nothing to check, so the result is false.
            if (lock == null) {
                return false;
            }

            CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(this.cfaRoot);
            if (cfa == null || !cfa.isConfigurationShared(connection, component, progress.newChild(50))) {
                return false;
            }
        } catch (FileSystemException e) {
            LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "com.ibm.team.filesystem.client", "Error aquiring read lock for cfa" + cfaRoot.getName(), e)); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        } finally {
            try {
                if (lock != null) {
                    // Releases the read lock taken above. A failure here is only logged, so it
                    // never replaces the value already chosen by the try block.
                    CFALockUtil.endBatching(lock, progress.newChild(10)); //we hold for read until out of the method
                }
            } catch (FileSystemException e) {
                LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "com.ibm.team.filesystem.client", "Error releasing read lock for cfa" + cfaRoot.getName(), e)); //$NON-NLS-1$ //$NON-NLS-2$
            }
            progress.done();
        }
        return true;
    }
}
