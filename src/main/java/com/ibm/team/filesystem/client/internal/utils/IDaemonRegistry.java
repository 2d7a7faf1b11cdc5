package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ISandbox;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds running daemons and stores which sandboxes each one serves.
 */
public interface IDaemonRegistry {
    public static class DaemonRegistryException extends FileSystemException {
        private static final long serialVersionUID = 977916952599298493L;

        public DaemonRegistryException(String message, Throwable cause) {
            super(message, cause);
        }

        public DaemonRegistryException(String message) {
            super(message);
        }
    }

    /**
     * A sandbox that a daemon reports as its own.
     */
    public interface IDaemonSandbox {
        /**
         * @return The sandbox's root folder.
         */
        public File getSandboxRoot();
    }

    /**
     * Describes a daemon that has been registered with the daemon registry.
     */
    public interface IRegistryEntry extends IDaemonLocation {
        /**
         * @return The daemon registry that registered this daemon.
         */
        public IDaemonRegistry getRegistry();

        /**
         * @return The description passed to the daemon registry when this daemon
         *         was registered, or <code>null</code> if this is unknown.
         */
        public String getDescription();

        /**
         * @return Optional additional properties passed to the daemon registry.
         */
        public Map<String, String> getProperties();
        
        /**
         * Query this daemon for a list of its sandboxes.
         */
        public IDaemonSandbox[] getRegisteredSandboxes();
    }

    /**
     * The timeout that will be used if waiting forever is not specified.
     * This is currently 5 seconds.
     */
    public final static long DEFAULT_DAEMON_WAIT = 5000;

    /**
     * Wait up to the default timeout for daemons to initialize themselves and
     * enumerate the daemons registered with this registry.  If there are daemons
     * that do not finish initialization (or at least get started) within the
     * default timeout time after this method is called, they may not be listed
     * even though they are actually alive.
     * 
     * @param monitor
     * @return A list of daemons registered with this registry.
     */
    public Collection<IRegistryEntry> listDaemons(IProgressMonitor monitor);

    /**
     * Wait up to the specified timeout for daemons to initialize themselves and
     * enumerate the daemons registered with this registry.  If there are daemons
     * that do not finish initialization (or at least get started) within the
     * timeout time after this method is called, they may not be listed even
     * though they are actually alive.
     * 
     * @param waitTime the number of milliseconds to wait for daemons to
     *                 initialize. If <code>0</code> is specified, this method
     *                 will wait indefinitely for all daemons to initialize;
     *                 if <code>-1</code> is specified, the default will be used.
     * @param monitor
     * @return A list of daemons registered with this registry.
     */
    public Collection<IRegistryEntry> listDaemons(long waitTime, IProgressMonitor monitor);

    /**
     * @param pathInWorkspace the path in workspace or physical path of the resource to check against.  If <code>null</code> or empty, 
     *                 this will check for the workspace root.
     * @param monitor
     * @return A list of daemons that own a sandbox located
     *         at the specified path (or <code>null</code> if a sandbox owner
     *         cannot be found).
     * @throws FileSystemException 
     */
    public List<IRegistryEntry> findSandboxOwner(File pathInWorkspace, IProgressMonitor monitor) throws FileSystemException;

    /**
     * Update the sandboxes provided by the specified daemon. If the list of 
     * sandboxes is empty or null, any persistence of registration for a 
     * particular daemon will be removed.
     * 
     * @param daemon
     * @param sandboxes - a list of sandboxes to add, or null to remove all
     * @param monitor
     */
    public void writeSandboxes(IFSDaemon daemon, Collection<ISandbox> sandboxes, IProgressMonitor monitor)
    throws DaemonRegistryException;
}
