package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILoadRule;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.load.loadRules.ItemLoadRequest;
import com.ibm.team.filesystem.client.internal.load.loadRules.LoadRule2;
import com.ibm.team.filesystem.client.operations.ILoadRule2;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * A load rule in the plain (not XML) format, for one component of a workspace. Each line that is
 * not empty and does not start with '#' is the repository path of an item of the component, with
 * '/' between the names; "/" alone is the component root. Each item is loaded at the sandbox root.
 */
public class LoadRule implements ILoadRule {

	private final IWorkspaceConnection workspace;
	private final IComponentHandle component;
	/**
	 * The segments of each path, in the order read; "/" is an empty array. Rules added by several
	 * calls accumulate here.
	 */
	private final List<String[]> paths = new ArrayList<String[]>();

	public LoadRule(IWorkspaceConnection workspace, IComponentHandle component) {
		this.workspace = workspace;
		this.component = component;
	}

	@Override
	public IComponentHandle getComponent() {
		return component;
	}

	@Override
	public IWorkspaceConnection getWorkspaceConnection() {
		return workspace;
	}

	@Override
	public void addLoadRules(IFileItemHandle loadRuleFile, IProgressMonitor monitor) throws TeamRepositoryException {
		paths.addAll(parse(LoadRuleFactory.readContent(workspace, workspace.configuration(component), loadRuleFile, monitor)));
	}

	@Override
	public void addLoadRules(InputStream contents, String name, IProgressMonitor monitor) throws TeamRepositoryException {
		try {
			// The stream is always read as UTF-8; a byte order mark is dropped by parse.
			paths.addAll(parse(LoadRuleFactory.readAll(new InputStreamReader(contents, StandardCharsets.UTF_8))));
		} catch (IOException e) {
			throw new FileSystemException(NLS.bind(Messages.LoadRule_0, name), e);
		}
	}

	/**
	 * Resolves the paths in the component; a path naming no item fails the whole rule.
	 */
	@Override
	public Collection<IVersionableHandle> getItemsToLoad(IProgressMonitor monitor) throws TeamRepositoryException {
		// One unit to fetch the component and one per path.
		SubMonitor progress = SubMonitor.convert(monitor, paths.size() + 1);
		IComponent fetched = LoadRuleFactory.fetchComponent(workspace, component, progress.newChild(1));
		IConfiguration configuration = workspace.configuration(component);
		List<IVersionableHandle> result = new ArrayList<IVersionableHandle>(paths.size());
		for (String[] path : paths) {
			// An empty path is the root folder and needs no lookup.
			IVersionableHandle item = path.length == 0 ? fetched.getRootFolder()
					: configuration.resolvePath(fetched.getRootFolder(), path, progress.newChild(1));
			// The first path that resolves to nothing fails the call, so no partial list is
			// returned.
			if (item == null)
				throw new FileSystemException(NLS.bind(Messages.LoadRule_1, String.join("/", path), fetched.getName())); //$NON-NLS-1$
			result.add(item);
		}
		return result;
	}

	/**
	 * Splits on CRLF, CR or LF and trims each line, so "  /a/b \r\n# note\n\n/" gives ["a","b"]
	 * and [] (the root). Comment lines and empty lines give nothing.
	 */
	static List<String[]> parse(String text) {
		List<String[]> result = new ArrayList<String[]>();
		// A leading byte order mark would otherwise become part of the first path.
		if (text.startsWith("\uFEFF")) //$NON-NLS-1$
			text = text.substring(1);
		for (String line : text.split("\r\n|\r|\n")) { //$NON-NLS-1$
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) //$NON-NLS-1$
				result.add(new Path(null, line).segments());
		}
		return result;
	}

	/**
	 * The rule as a load rule of the XML kind: one item request per path.
	 */
	static ILoadRule2 toLoadRule2(IConnection connection, IComponent component, List<String[]> paths) {
		LoadRule2 rule = new LoadRule2(connection, null, 0);
		for (String[] path : paths)
			rule.addLoadRequest(new ItemLoadRequest(connection, component, null, path, null));
		return rule;
	}
}
