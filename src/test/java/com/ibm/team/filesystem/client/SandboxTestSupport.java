package com.ibm.team.filesystem.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.junit.rules.ExternalResource;

import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICheckinOperation;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.IShareOperation;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ShareDilemmaHandler;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * The bundle outside OSGi, for tests: the extension registry holds the bundle's plugin.xml, the
 * in-memory repository is logged in, and each test (use it as a {@code @Rule}) gets a new workspace
 * with one component and folders of its own under target/sandboxes.
 */
public class SandboxTestSupport extends ExternalResource {
	public static final String REPOSITORY_URI = "https://localhost:9443/ccm"; //$NON-NLS-1$
	private static final File SANDBOXES = new File("target/sandboxes").getAbsoluteFile(); //$NON-NLS-1$
	/**
	 * Shared by every instance and only changed through next(), so workspace, component and folder
	 * names stay distinct across all tests in the JVM.
	 */
	private static int count;

	public ITeamRepository repo;
	public IWorkspaceConnection workspace;
	public IComponentHandle component;

	/** As under OSGi, each bundle on the class path with a plugin.xml contributes it under its symbolic name. */
	static {
		// The same object is the registry's master and user token, and addContribution below must
		// pass it, or the registry refuses the contribution.
		Object key = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, key, key);
		try {
			// Every plugin.xml on the class path: the bundle's own and those in the jars of other
			// bundles.
			for (URL xml : Collections.list(SandboxTestSupport.class.getClassLoader().getResources("plugin.xml"))) { //$NON-NLS-1$
				String name = FileSystemCore.ID;
				// The manifest is looked up relative to the plugin.xml, so only one from the same
				// jar or folder counts.
				try (InputStream in = new URL(xml, "META-INF/MANIFEST.MF").openStream()) { //$NON-NLS-1$
					// The header may carry directives: "a.b; singleton:=true" gives "a.b".
					name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName").split(";")[0].trim(); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (IOException e) {
					// no manifest beside it: the bundle's own plugin.xml
				}
				try (InputStream in = xml.openStream()) {
					// Not persisted; the URL names the contribution, so two plugin.xml files never
					// share a name.
					registry.addContribution(in, new RegistryContributor(name, name, null, null), false, xml.toString(), null, key);
				}
			}
			// Set only after every contribution is in, so RegistryFactory.getRegistry() never sees
			// a partial registry; this runs once per class loader.
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
		} catch (Exception e) {
			// The class is then unusable, and later uses in the same JVM fail with
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	protected void before() throws Throwable {
		repo = TeamPlatform.getTeamRepositoryService().getTeamRepository(REPOSITORY_URI);
		repo.login(null);
		IWorkspaceManager manager = SCMPlatform.getWorkspaceManager(repo);
		// One number names both the workspace and its component.
		String name = "test" + next(); //$NON-NLS-1$
		// The cast picks the overload taking a workspace connection; null leaves the new workspace
		// with no flow target.
		workspace = manager.createWorkspace(repo.loggedInContributor(), name, "", (IWorkspaceConnection) null, null, null); //$NON-NLS-1$
		component = manager.createComponent(name, repo.loggedInContributor(), null);
		workspace.applyComponentOperations(List.of(workspace.componentOpFactory().addComponent(component, false)), null);
	}

	private static synchronized int next() {
		return ++count;
	}

	/** @return a new empty folder under target/sandboxes */
	public File newFolder() {
		// The counter keeps names apart within one millisecond; the time keeps them apart from
		// folders left by earlier runs.
		File folder = new File(SANDBOXES, System.currentTimeMillis() + "-" + next()); //$NON-NLS-1$
		folder.mkdirs();
		return folder;
	}

	/** @return the sandbox rooted at the folder */
	public static ISandbox sandbox(File root) {
		// Unlike true, false does not give null for a root that is not registered (see
		// SharingManagerTest).
		return SharingManager.getInstance().getSandbox(new PathLocation(new Path(root.getAbsolutePath())), false);
	}

	/** Writes the text (UTF-8) to the file, making its folders. */
	public static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		// Files.writeString writes UTF-8 and replaces any earlier content.
		Files.writeString(file.toPath(), text);
		return file;
	}

	public static String read(File file) {
		try {
			// Unchecked so it can be called inside assertions; bytes that are not UTF-8 also end
			// here.
			return Files.readString(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Shares the root folders of the sandbox into the component's root with the default handler; @return the run operation */
	public IShareOperation share(ISandbox sandbox, String... roots) throws Exception {
		IShareOperation op = IOperationFactory.instance.getShareOperation(ShareDilemmaHandler.getDefault());
		List<IRelativeLocation> locations = new ArrayList<>();
		for (String root : roots) {
			// "proj/src" becomes the segments ["proj", "src"], relative to the sandbox root.
			locations.add(new RelativeLocation(new Path(root).segments()));
		}
		IConfiguration configuration = workspace.configuration(component);
		op.share(workspace, null, component, configuration.rootFolderHandle(null), new String[0], sandbox, locations, false, new NullProgressMonitor());
		// The share above only sets up the request; run carries it out.
		op.run(new NullProgressMonitor());
		return op;
	}

	/** @return the item at the path from the component root in the workspace, or null */
	public IVersionableHandle remote(String path) throws TeamRepositoryException {
		IConfiguration configuration = workspace.configuration(component);
		return configuration.resolvePath(configuration.rootFolderHandle(null), new Path(path).segments(), null);
	}

	/** @return the content (UTF-8) of the file's state in the repository */
	public String content(IVersionableHandle file) throws TeamRepositoryException {
		IFileItem item = (IFileItem) SCMPlatform.getWorkspaceManager(repo).versionableManager().fetchCompleteState(file, null);
		InputStream in = FileSystemCore.getContentManager(repo).retrieveContentStream((IFileItemHandle) file, item.getContent(), null);
		// Closes the stream however the read ends.
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** @return a new workspace seeded from the test's workspace, which is its flow target */
	public IWorkspaceConnection newFlowingWorkspace() throws TeamRepositoryException {
		return SCMPlatform.getWorkspaceManager(repo).createWorkspace(repo.loggedInContributor(), "flow" + next(), "", workspace, null, null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Loads the component's root items of the workspace into the folder with the default handler. */
	public void load(IWorkspaceConnection from, File into) throws Exception {
		ILoadOperation op = IOperationFactory.instance.getLoadOperation(LoadDilemmaHandler.getDefault());
		// The root's children land directly in the folder: proj goes to into/proj.
		op.requestLoad(sandbox(into), RelativeLocation.EMPTY_LOCATION, from, component, from.configuration(component).childEntriesForRoot(null).values());
		op.run(new NullProgressMonitor());
	}

	/**
	 * Checks in the file at the path of the sandbox rooted at the folder, after a refresh, as the program does.
	 *
	 * @return the change sets committed
	 */
	public static Collection<IChangeSetHandle> checkin(File root, String path) throws Exception {
		ICheckinOperation op = IOperationFactory.instance.getCheckinOperation(CommitDilemmaHandler.getDefault_2(), IRepositoryResolver.EXISTING_SHARED);
		// Without a refresh, edits written since the last one would not be seen.
		op.setRefreshBeforeRun(true);
		op.requestCheckin(new IShareable[] { new Shareable(sandbox(root), new RelativeLocation(path), ResourceType.FILE) }, null, "edit", new NullProgressMonitor()); //$NON-NLS-1$
		op.run(new NullProgressMonitor());
		return op.getCommittedChangeSets();
	}
}
