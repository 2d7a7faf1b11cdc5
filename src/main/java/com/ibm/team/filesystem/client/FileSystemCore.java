package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.client.internal.ProxyAuthenticator;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.componenthierarchy.ComponentHierarchyManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.repository.client.ITeamRepository;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Entry point to the file system client-side SPI.
 */
public class FileSystemCore {
    
    /**
     * Holds the resolved config directory and whether it came from LOCALAPPDATA, which callers may
     * treat differently from an explicit or home-based directory.
     */
    public static final class UserConfigDir {
        private final boolean isUsingAppData;
        private final File configDirAsFile;
        
        public UserConfigDir(File canonicalConfigDir, boolean localAppDataSet) {
            this.configDirAsFile = canonicalConfigDir;
            this.isUsingAppData = localAppDataSet;
        }
        
        public String getConfigDir() {
            return configDirAsFile.getAbsolutePath();
        }
        
        public File getConfigDirAsFile() {
            return configDirAsFile;
        }
        
        public boolean isUsingLocalAppData() {
            return isUsingAppData;
        }
    }
    
    /** If defined, overrides the default per user non-repository workspace directory. */
    private static final String ENV_CONFIG_DIR = "SCM_CONFIG_DIRECTORY"; //$NON-NLS-1$

    /** Used as the base of the config directory unless ENV_CONFIG_DIR is set. */
    private static final String ENV_LOCALAPPDATA = "LOCALAPPDATA"; //$NON-NLS-1$

    /**
     * Retrieves a filesystem location for data storage.
     * Normally this is ${user.home}/.jazz-scm, but may be modified by setting
     * environment variable LOCALAPPDATA or SCM_CONFIG_DIRECTORY.  
     */
    public static UserConfigDir getUserConfigDir() throws IOException {
        return getUserConfigDir(System.getenv());
    }
    
    /** Resolves the config directory from the given environment. */
    public static UserConfigDir getUserConfigDir (Map<String,String> env) throws IOException {
        // Precedence is SCM_CONFIG_DIRECTORY, then LOCALAPPDATA, then user.home; later checks
        // overwrite earlier ones.
        String toReturn = null;
        boolean isUsingAppData = false;
        
        String localAppData = env.get(ENV_LOCALAPPDATA);
        if (localAppData != null) {
            // Blank or whitespace-only values are ignored, so they fall through to the next source
            // instead of producing an empty path.
            localAppData = localAppData.trim();
            if (localAppData.length() > 0) {
                // For example, LOCALAPPDATA of C:\Users\me\AppData\Local gives
                // C:\Users\me\AppData\Local\jazz-scm, without a leading dot.
                toReturn = localAppData + File.separator + SCM_DIRECTORY;
                isUsingAppData = true;
            }
        }
        
        String reqPath = env.get(ENV_CONFIG_DIR);
        if (reqPath != null) {
            reqPath = reqPath.trim();
            if (reqPath.length() > 0) {
                // An explicit directory is used as given, with no jazz-scm suffix, and it clears
                // the app-data flag.
                toReturn = reqPath;
                isUsingAppData = false;
            }
        }
        
        if (toReturn == null) {
            toReturn = (System.getProperty("user.home") + File.separator + HOME_CONFIG_DIRECTORY); //$NON-NLS-1$
            isUsingAppData = false;
        }                
        
        File file = new File(toReturn);
        // Canonicalizing resolves relative parts and links, and can throw IOException even if the
        // directory does not exist yet.
        return new UserConfigDir(file.getCanonicalFile(), isUsingAppData);
    }

    public static final String HOME_CONFIG_DIRECTORY = ".jazz-scm";

    public static final String SCM_DIRECTORY = "jazz-scm";
    
    /** The ID of the client plug-in. */
    public static final String ID = "com.ibm.team.filesystem.client"; //$NON-NLS-1$

    /** Extension point ID for work items links remover */
    public static final String WORK_ITEMS_LINKS_REMOVER = "workItemLinksRemover";

    /** Core data storage directory. */
    public static final String USER_DIR = System.getProperty("user.home") + File.separator + FileSystemCore.HOME_CONFIG_DIRECTORY; //$NON-NLS-1$
    
    public static final String DAEMON_BUILD_ID_PROPERTY = "scm.daemon.buildId";
    
    /**
     * @return An implementation of the client-side
     *         <code>ISharingManager</code> interface
     */
    public static ISharingManager getSharingManager() {
        return SharingManager.getInstance();
    }
    
    /**
     * @param repository - the ITeamRepository to get the IFileSystemManager for
     * @return An implementation of the client-side <code>IFileSystemManager</code> interface
     */
    public static IFileSystemManager getFileSystemManager(ITeamRepository repository) {
        // A null repository is rejected here rather than failing later inside getClientLibrary.
        if (repository == null)
            throw new IllegalArgumentException();
        return (IFileSystemManager)repository.getClientLibrary(IFileSystemManager.class);
    }
    
    /**
     * @param repository
     * @return An implementation of the client-side <code>IFileContentManager</code> interface
     */
    public static IFileContentManager getContentManager(ITeamRepository repository) {
        return getFileSystemManager(repository).getContentManager();
    }

    /**
     * @return An implementation of the client-side <code>IComponentHierarchyManager</code> interface
     */
    public static IComponentHierarchyManager getComponentHierarchyManager() {
        return ComponentHierarchyManager.getInstance();
    }
    
    private static boolean isShutDown = false;
    private static ProxyAuthenticator headlessAuthenticator = null;
    
    /**
     * Marks the FileSystem plug-in as started.
     */
    public static void startUp() {
        isShutDown = false;
    }
    
    /**
     * Shuts down the FileSystem plug-in, its sharing manager and the copy file area manager.
     * 
     * @throws FileSystemException 
     */
    public static void shutDown() throws FileSystemException {
        // The flag is set before the managers shut down, so code checking isShutDown during
        // shutdown already sees true.
        isShutDown  = true;
        SharingManager.conditionalShutDown();
        
        ICopyFileAreaManager.instance.shutdown(null);
    }
    
    /**
     * Returns whether the FileSystem plug-in has been shut down.
     */
    public static boolean isShutDown() {
        return isShutDown;
    }
    
    private FileSystemCore() {
        // does nothing
    }
    
    /**
     * For headless environment, has the FileSystemCore listen for all authentication requests.
     * When processing authentication requests in headless mode, we provide proxy data.
     */
    public static void enableHeadlessProxies() {
        // Each call replaces the authenticator, discarding proxy data added earlier.
        headlessAuthenticator = new ProxyAuthenticator();
    }
    
    /**
     * Adds proxy data to the internal proxy listener.
     * 
     * @param url                     The url which we are connecting to
     * @param proxyHost               The proxy host name. This can also be an ip address
     * @param proxyPort               The proxy port number
     * @param proxyUserName           The proxy user's name if the proxy requires a password
     * @param proxyPassword           The proxy password
     */
    public static void addProxyData(String url, String proxyHost, int proxyPort, String proxyUserName, String proxyPassword) {
        // Proxy data is silently dropped unless enableHeadlessProxies was called first.
        if (headlessAuthenticator != null)
            headlessAuthenticator.addProxyData(url, proxyHost, proxyPort, proxyUserName, proxyPassword);
    }
}
