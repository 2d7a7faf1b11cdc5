/*
 * OSGi activator: start saves the bundle context in a static field for getBundleContext and starts
 * the component hierarchy manager; stop shuts down the file system core before stopping that
 * manager.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.internal.componenthierarchy.ComponentHierarchyManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class FileSystemCoreActivator implements BundleActivator {

	private static BundleContext bundlContext;
	
	/**
	 * Read once at class load; any value of the environment variable, even empty, turns it on.
	 */
	public static final boolean TRACE_PERMISSION_UTIL = System.getenv("trace_permission_utils") != null;

	public static BundleContext getBundleContext() {
		return FileSystemCoreActivator.bundlContext;
	}

	public void start(BundleContext context) throws Exception {
		bundlContext = context;
		
		ComponentHierarchyManager.start();
	}

	public void stop(BundleContext context) throws Exception {
		FileSystemCore.shutDown();
		ComponentHierarchyManager.stop();
	}	
	
}
