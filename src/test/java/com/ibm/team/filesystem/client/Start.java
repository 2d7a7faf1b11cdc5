package com.ibm.team.filesystem.client;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The OSGi host's part and no more: starts Equinox, installs the served bundles found as jars on the
 * class path and the bundle (the jar named by the argument, else target/classes), starts them, shows
 * what the activator and the extension registry hold, then stops the bundle and the framework.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		// The default is the build's output folder.
		run(new File(args.length > 0 ? args[0] : "target/classes")).forEach(System.out::println);
	}

	/** Starts and stops the bundle at the given place under Equinox; returns the lines it reports. */
	public static List<String> run(File bundle) throws Exception {
		List<String> out = new ArrayList<>();
		// Takes the first FrameworkFactory on the class path; storage is cleaned on first init, so
		// bundles cached by an earlier run are dropped.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, new File("target/osgi").getAbsolutePath(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			List<Bundle> served = new ArrayList<>();
			for (URL url : Collections.list(Start.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
				String name;
				try (InputStream in = url.openStream()) {
					name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
				}
				String jar = url.toString();
				// Only jars count, so folders such as target/classes are skipped, and so are jars
				// with no symbolic name and the framework's own jar, which is already the system
				// bundle.
				if (jar.startsWith("jar:") && name != null && !name.split(";")[0].equals(framework.getSymbolicName()))
					served.add(context.installBundle("reference:" + jar.substring(4, jar.indexOf("!/"))));
			}
			for (Bundle b : served)
				b.start(Bundle.START_ACTIVATION_POLICY);
			Bundle fs = context.installBundle("reference:" + bundle.getAbsoluteFile().toURI());
			fs.start();
			String name = fs.getSymbolicName();
			// The class is loaded through the bundle, so this reads the activator's static state
			// there; the same context shows it ran in this bundle.
			if (fs.getState() != Bundle.ACTIVE || call(fs, "internal.FileSystemCoreActivator", "getBundleContext") != fs.getBundleContext())
				throw new IllegalStateException(name + ": the activator did not run");
			out.add(name + " started (activator ran, " + served.size() + " served bundles)");
			// Through reflection, because the bundle's registry types differ from the test class
			// path's copies and a cast would fail.
			Object registry = call(fs, "org.eclipse.core.runtime.RegistryFactory", "getRegistry");
			Class<?> type = fs.loadClass("org.eclipse.core.runtime.IExtensionRegistry");
			for (Object point : (Object[]) type.getMethod("getExtensionPoints", String.class).invoke(registry, name))
				out.add("  extension point " + call(fs, "org.eclipse.core.runtime.IExtensionPoint", "getUniqueIdentifier", point));
			for (Object extension : (Object[]) type.getMethod("getExtensions", String.class).invoke(registry, name))
				out.add("  extension to " + call(fs, "org.eclipse.core.runtime.IExtension", "getExtensionPointUniqueIdentifier", extension));
			fs.stop();
			if (!(Boolean) call(fs, "FileSystemCore", "isShutDown"))
				throw new IllegalStateException(name + ": FileSystemCore did not shut down");
			out.add(name + " stopped (FileSystemCore shut down)");
		} finally {
			framework.stop();
			// Waits at most 10 seconds; the result is not checked.
			framework.waitForStop(10000);
		}
		out.add("framework stopped");
		return out;
	}

	/** Calls a public no-argument method of a class as the bundle sees it (names in this package may be short). */
	private static Object call(Bundle bundle, String type, String method, Object... target) throws Exception {
		// "FileSystemCore" becomes "com.ibm.team.filesystem.client.FileSystemCore"; only methods
		// without parameters can be called.
		return bundle.loadClass(type.startsWith("org.") ? type : Start.class.getPackageName() + "." + type).getMethod(method)
				.invoke(target.length > 0 ? target[0] : null);
	}
}
