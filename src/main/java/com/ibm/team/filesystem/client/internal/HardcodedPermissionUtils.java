package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.internal.utils.IPermissionUtil;
import com.ibm.team.process.internal.common.NLS;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

/**
 * Changes file permissions on the filesystem by running the platform's
 * <code>mkfile</code> and <code>mkroot</code> scripts.
 * <p>
 * <code>mkfile(path)</code> - or <code>mkroot(path)</code>
 * <ol>
 * <li>Will execute <code>mkScript path</code> first.</li>
 * <li>If <code>mkScript</code> returns <code>1</code> : it will throw
 * {@link com.ibm.team.filesystem.client.internal.utils.IPermissionUtil.CannotModifyException}.
 * <li>If <code>mkScript</code> returns <code>2</code> : it will throw
 * {@link com.ibm.team.filesystem.client.internal.utils.IPermissionUtil.CannotCreateException}.
 * <li>If <code>mkScript</code> returned something else : it will throw
 * {@link com.ibm.team.filesystem.client.internal.HardcodedPermissionUtils.MisbehavingScriptException}.
 * <li>If <code>mkScript</code> can't be executed : it will throw
 * {@link com.ibm.team.filesystem.client.internal.HardcodedPermissionUtils.FailedToRunException}.
 * <li>Otherwise <code>mkScript</code> returned <code>0</code> : success !</li>
 * <li>If there is no script, try to natively create the file : {@link File#createNewFile()}</li>
 * <li>If <code>File</code> couldn't be created : it will throw
 * {@link com.ibm.team.filesystem.client.internal.utils.IPermissionUtil.CannotCreateException}.
 * <li>otherwise <code>File</code> was created successfully.</li>
 * </ol>
 * The return value is basically "did the script do all the work ?".
 * Otherwise it will return <code>false</code>. Exceptions are thrown in the
 * exception case only.
 */

public class HardcodedPermissionUtils implements IPermissionUtil {
    /**
     * Return codes 1 and 2 are the only nonzero values given a meaning; any other nonzero value
     * becomes MisbehavingScriptException.
     */
    public static final String SCRIPTS_DIR = "scripts"; //$NON-NLS-1$

    public static final int RETCODE_CANNOT_MODIFY = 1;

    public static final int RETCODE_CANNOT_CREATE = 2;

    public static final String MKFILE_CMD = "mkfile"; //$NON-NLS-1$

    public static final String MKROOT_CMD = "mkroot"; //$NON-NLS-1$

    public static class MisbehavingScriptException extends PermissionUtilsException {
        private final String script;
        private final int returnValue;
        public MisbehavingScriptException(IPermissionUtil util, String script, String target, int r) {
            super(util, target);
            this.script = script;
            this.returnValue = r;
        }

        public int getReturnValue() {
            return this.returnValue;
        }

        public String getScript() {
            return this.script;
        }

        @Override
        public String getMessage() {
            return NLS.bind("Could not change permissions. Running \"{0} {1}\" terminated with return code {2}", new Object[] { getScript(), getTarget(), Integer.toString(getReturnValue()) }); //$NON-NLS-1$
        }
    }

    public static class FailedToRunException extends PermissionUtilsException {
        private final String path;

        public FailedToRunException(IPermissionUtil util, String target, String script, IOException e) {
            super(util, target, e);
            this.path = script;
        }
        public String getPath() {
            return this.path;
        }
    }
    

    private String mkFile = null;

    private String mkRoot = null;
    

    private final PlatformDetector.Platform platform;
    
    /**
     * Script paths are resolved once here. A candidate that is missing, does not exist, or cannot
     * be canonicalized leaves the field null, so every later call uses the native fallback.
     */
    public HardcodedPermissionUtils(PlatformDetector.LauncherType context, Map<String, String> env) {

        this.platform = PlatformDetector.getPlatform();
        
        // init paths
        IPath mkFileCandidatePath = this.platform.getScript(context, env, MKFILE_CMD);
        IPath mkRootCandidatePath = this.platform.getScript(context, env, MKROOT_CMD);
        
        File mkFileCandidate = null;
        File mkRootCandidate = null;
        
        if (mkFileCandidatePath != null) {
            mkFileCandidate = mkFileCandidatePath.toFile();
        }
        
        if (mkRootCandidatePath != null) {
            mkRootCandidate = mkRootCandidatePath.toFile();
        }
        
        if (mkFileCandidate != null && mkFileCandidate.exists()) {
            try {
                mkFile = mkFileCandidate.getCanonicalPath();
            } catch (IOException e) {
                // no script then; mkFile stays null
            }
        }

        if (mkRootCandidate != null && mkRootCandidate.exists()) {
            try {
                mkRoot = mkRootCandidate.getCanonicalPath();
            } catch (IOException e) {
                // no script then; mkRoot stays null
            }
        }
        
        if (FileSystemCoreActivator.TRACE_PERMISSION_UTIL) {
            System.err.println("mkFile: " + this.mkFile); //$NON-NLS-1$
            System.err.println("mkRoot: " + this.mkRoot); //$NON-NLS-1$
        }
    }
    
    /**
     * Returns false only when there is no script; true only when the script exits with 0. Every
     * other outcome throws. The script path and the target are passed as separate arguments, so no
     * shell parses the target.
     */
    private boolean run(final String script, final String pathTo) throws InterruptedException, PermissionUtilsException {
        
        if (script == null) {
            if (FileSystemCoreActivator.TRACE_PERMISSION_UTIL) {
                System.err.println("No script: " + script); //$NON-NLS-1$
            }
            return false;
        }
        
        ProcessBuilder pb = new ProcessBuilder(script, pathTo);
        Process proc;
        try {
            proc = pb.start();
        }
        catch (IOException e) {
            if (FileSystemCoreActivator.TRACE_PERMISSION_UTIL) {
                System.err.println("IOException when starting " + script); //$NON-NLS-1$
            }
            throw new FailedToRunException(this, pathTo, script, e);
        }
        
        // Blocks until the script exits. An interrupt surfaces as InterruptedException to the
        // caller.
        int r = proc.waitFor();
        if (r == 0)
            return true;
        
        if (FileSystemCoreActivator.TRACE_PERMISSION_UTIL) {
            System.err.println("Nonzero return from " + script + ": " + r); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        /*
         * The scripts report failure through fixed return codes; any other
         * nonzero value is reported as a misbehaving script.
         */

        switch (r) {
        case RETCODE_CANNOT_MODIFY:
            throw new CannotModifyException(this, pathTo);
        case RETCODE_CANNOT_CREATE:
            throw new CannotCreateException(this, pathTo);
        default:
            throw new MisbehavingScriptException(this, script, pathTo, r);
        }
    }
    
    @Override
    public boolean mkFile(String pathToFile) throws PermissionUtilsException, InterruptedException {
        // True means the script did the work; every native path returns false, even when it
        // creates the file.
        if (run(mkFile, pathToFile)) return true;
        File f = new File(pathToFile);
        // An existing regular file counts as done; an existing directory at that path falls
        // through, and createNewFile then fails and throws.
        if (f.exists() && f.isFile()) {
            return false;
        }
        boolean success = false;
        
        try {
            success = f.createNewFile();
        }
        catch (IOException e) {
            // The IOException is logged before it is replaced by CannotCreateException, so its
            // cause is not lost.
            LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
            success = false;
        }
        if (!success) {
            throw new CannotCreateException(this, pathToFile);
        }
        return false;
    }

    @Override
    public boolean mkRoot(String pathToRoot) throws PermissionUtilsException, InterruptedException {
        if (run(mkRoot, pathToRoot)) return true;
        File f = new File(pathToRoot);
        if (f.exists() && f.isDirectory()) {
            return false;
        }
        // The mkdirs result is ignored, so a directory that could not be created is not reported
        // here.
        f.mkdirs();
        
        return false;
    }
    
    public String getMkRoot() {
        return this.mkRoot;
    }

    @Override
    public boolean shouldRunOnPlatform() {
        // Whether scripts are needed is decided by the platform alone, not by whether a script was
        // found.
        return this.platform.isScriptRequired();
    }
}
