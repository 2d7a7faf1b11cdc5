/*
 * Detects the operating system from the os.name property and builds the path of a per-platform
 * helper script. getPlatform caches its answer in a volatile static, so concurrent first calls at
 * most repeat the same detection. getScript takes its base directory from the RTC_SCRIPT_BASE
 * variable if set. Otherwise it uses the eclipse.launcher property trimmed by launcher type, or
 * failing that the PRGPATH variable, and appends "scripts" in those two cases. It then appends the
 * platform subdirectory and the script name with the platform suffix.
 */
package com.ibm.team.filesystem.client.internal;

import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public abstract class PlatformDetector {

	public enum LauncherType {
		CLI, ECLIPSE
	}

	public enum Platform {
		/**
		 * A null script path makes getScript return null for this platform.
		 */
		UNKNOWN(null, null, RequireScriptOnPlatform.SCRIPT_OPTIONAL),
		/**
		 * Only UNIX uses SCRIPT_MUST_RUN, so isScriptRequired is true only on UNIX.
		 */
		UNIX("unix/", "", RequireScriptOnPlatform.SCRIPT_MUST_RUN),
		WINDOWS("windows/", ".bat", RequireScriptOnPlatform.SCRIPT_OPTIONAL),
		Z("z/", "", RequireScriptOnPlatform.SCRIPT_OPTIONAL),
		I("i/", "", RequireScriptOnPlatform.SCRIPT_OPTIONAL);

		private final String scriptPath;
		private final String scriptSuffix;
		private final RequireScriptOnPlatform scriptMode;

		private Platform(String scriptPath, String scriptSuffix, RequireScriptOnPlatform scriptMode) {
			this.scriptPath= scriptPath;
			this.scriptSuffix= scriptSuffix;
			this.scriptMode= scriptMode;
		}

		public static final String PRGPATH = "PRGPATH"; //$NON-NLS-1$

		public static final String RTC_SCRIPT_BASE = "RTC_SCRIPT_BASE"; //$NON-NLS-1$

		public IPath getScript(LauncherType launcher, Map<String, String> env, String name) {
			if (scriptPath == null) {
				if (FileSystemCoreActivator.TRACE_PERMISSION_UTIL)
					System.err.println("Platform " + name() + " has no script path."); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}

			IPath basePath= null;
			String fromEnv= env != null ? env.get(RTC_SCRIPT_BASE) : null;
			// A blank value counts as unset; a set value is used as given, without "scripts"
			// appended.
			if (fromEnv != null && fromEnv.trim().length() > 0) {
				basePath= new Path(env.get(RTC_SCRIPT_BASE));
			} else {
				String execRoot= System.getProperty("eclipse.launcher"); //$NON-NLS-1$
				if (execRoot == null) {
					if (env != null) {
						String prgPath= env.get(PRGPATH);
						if (prgPath != null) {
							basePath= new Path(prgPath);
						} else {
							if (FileSystemCoreActivator.TRACE_PERMISSION_UTIL)
								System.err.println("No PRGPATH."); //$NON-NLS-1$
						}
					} else {
						if (FileSystemCoreActivator.TRACE_PERMISSION_UTIL)
							System.err.println("Missing environment. Can't use PRGPATH."); //$NON-NLS-1$
					}
				} else {
					// get launcher specific base path
					if (FileSystemCoreActivator.TRACE_PERMISSION_UTIL)
						System.err.println("Launcher: " + launcher); //$NON-NLS-1$
					// Example: CLI with launcher "/opt/x/scm" gives "/opt/x", then
					// "/opt/x/scripts/unix/name" on UNIX. ECLIPSE with "/a/b/c/d/eclipse" drops
					// three segments to "/a/b" and appends "scmtools/eclipse". A null launcher
					// throws NullPointerException at the switch.
					switch (launcher) {
					case CLI:
						basePath= new Path(execRoot).removeLastSegments(1);
						break;
					case ECLIPSE:
						basePath= new Path(execRoot).removeLastSegments(3).append("scmtools").append("eclipse"); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					default:
						throw new IllegalArgumentException("Unknown Context: " + launcher); //$NON-NLS-1$
					}
				}
				if (basePath != null) {
					basePath= basePath.append("scripts"); //$NON-NLS-1$
				}
			}

			if (FileSystemCoreActivator.TRACE_PERMISSION_UTIL) {
				System.err.println("basePath: " + basePath); //$NON-NLS-1$
			}
			// Null when neither variable nor launcher property gave a base directory.
			if (basePath == null)
				return null;

			// add platform
			basePath= basePath.append(scriptPath);

			// add script
			IPath path= basePath.append(name + scriptSuffix);

			if (FileSystemCoreActivator.TRACE_PERMISSION_UTIL) {
				System.err.println("full path: \"" + path + '"'); //$NON-NLS-1$
			}
			return path;
		}

		public boolean isScriptRequired() {
			if (scriptMode == RequireScriptOnPlatform.SCRIPT_MUST_RUN) {
				return true;
			}
			return false;
		}
	}

	enum RequireScriptOnPlatform {
		SCRIPT_MUST_RUN, SCRIPT_OPTIONAL
	}


	private static final String INTERNAL_OS_SUNOS= "SunOS"; //$NON-NLS-1$
	private static final String INTERNAL_OS_LINUX= "Linux"; //$NON-NLS-1$
	private static final String INTERNAL_OS_MACOSX= "Mac OS"; //$NON-NLS-1$
	private static final String INTERNAL_OS_AIX= "AIX"; //$NON-NLS-1$
	private static final String INTERNAL_OS_HPUX= "HP-UX"; //$NON-NLS-1$
	private static final String INTERNAL_OS_QNX= "QNX"; //$NON-NLS-1$
	private static final String INTERNAL_OS_OS400= "OS/400"; //$NON-NLS-1$
	private static final String INTERNAL_OS_OS390= "OS/390"; //$NON-NLS-1$
	private static final String INTERNAL_OS_ZOS= "z/OS"; //$NON-NLS-1$
	private static final String INTERNAL_OS_WIN32= "win32"; //$NON-NLS-1$

	/**
	 * Null until the first detection; every later call returns the cached value.
	 */
	private static volatile Platform platform= null;

	/**
	 * @return The platform we're currently running on
	 */
	public static Platform getPlatform() {
		if (platform != null)
			return platform;
		
		String osName= System.getProperty("os.name"); //$NON-NLS-1$
		// A missing os.name is cached as UNKNOWN, just like an unrecognized name.
		if (osName == null)
			return platform = Platform.UNKNOWN;

		// Matches the first three characters, "win", ignoring case, so "Windows 10" gives WINDOWS.
		if (osName.regionMatches(true, 0, INTERNAL_OS_WIN32, 0, 3))
			return (platform= Platform.WINDOWS);

		if (osName.equalsIgnoreCase(INTERNAL_OS_SUNOS))
			return (platform= Platform.UNIX);

		if (osName.equalsIgnoreCase(INTERNAL_OS_LINUX))
			return (platform= Platform.UNIX);

		if (osName.equalsIgnoreCase(INTERNAL_OS_QNX))
			return (platform= Platform.UNIX);

		if (osName.equalsIgnoreCase(INTERNAL_OS_AIX))
			return (platform= Platform.UNIX);

		if (osName.equalsIgnoreCase(INTERNAL_OS_HPUX))
			return (platform= Platform.UNIX);

		if (osName.equalsIgnoreCase(INTERNAL_OS_OS400))
			return (platform= Platform.I);

		if (osName.equalsIgnoreCase(INTERNAL_OS_OS390))
			return (platform= Platform.Z);

		if (osName.equalsIgnoreCase(INTERNAL_OS_ZOS) || osName.equalsIgnoreCase("zos")) //$NON-NLS-1$
			return (platform= Platform.Z);

		// A prefix test ignoring case, so "Mac OS X" maps to UNIX.
		if (osName.regionMatches(true, 0, INTERNAL_OS_MACOSX, 0, INTERNAL_OS_MACOSX.length()))
			return (platform= Platform.UNIX);

		return (platform= Platform.UNKNOWN);
	}
}
