package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * Where the root of a load goes: below a path of the sandbox, under the given name. Without a name
 * the path is the root's own location. Locations are equal when they load the same root of the
 * same component over the same connection to the same place.
 */
public class LoadLocation implements ILoadLocation {

	private final ISandbox sandbox;
	private final IRelativeLocation loadPath;
	private final IConnection connection;
	private final IComponent component;
	private final IVersionableHandle rootToLoad;
	private final boolean nested;
	private final boolean loadWithAnotherName;

	public LoadLocation(ISandbox sandbox, IRelativeLocation relativeLoadPath, String loadName, IConnection connection, IComponent component,
			IVersionableHandle rootToLoad, boolean isLoadWithAnotherName) {
		this.sandbox = sandbox;
		// Example: path a/b with name c loads to a/b/c; with no name, it loads to a/b.
		this.loadPath = loadName == null ? relativeLoadPath : relativeLoadPath.append(loadName);
		// Nested means the root's parent folder is not the sandbox root. With a name, any
		// non-empty path is nested; without one, only paths of more than one segment are, so a/b
		// is nested and a is not.
		this.nested = loadName == null ? relativeLoadPath.segmentCount() > 1 : !relativeLoadPath.isEmpty();
		this.connection = connection;
		this.component = component;
		this.rootToLoad = rootToLoad;
		this.loadWithAnotherName = isLoadWithAnotherName;
	}

	@Override
	public IConnection getConnection() {
		return connection;
	}

	@Override
	public IComponent getComponent() {
		return component;
	}

	@Override
	public IVersionableHandle getRootToLoad() {
		return rootToLoad;
	}

	@Override
	public IRelativeLocation getLoadPath() {
		return loadPath;
	}

	@Override
	public ISandbox getSandbox() {
		return sandbox;
	}

	/**
	 * True when the root goes below a folder of the sandbox rather than directly under its root.
	 */
	@Override
	public boolean isNested() {
		return nested;
	}

	public boolean isLoadWithAnotherName() {
		return loadWithAnotherName;
	}

	public ILocation getFullPath() {
		return sandbox.getRoot().append(loadPath);
	}

	@Override
	public int hashCode() {
		// Sandbox, connection and component are left out of the hash. Equal locations still hash
		// alike, since they share the path and the root item id.
		return loadPath.hashCode() ^ (rootToLoad == null ? 0 : rootToLoad.getItemId().hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof LoadLocation))
			return false;
		LoadLocation other = (LoadLocation) obj;
		// The load-with-another-name flag plays no part.
		return sandbox.equals(other.sandbox) && loadPath.equals(other.loadPath) && connection.equals(other.connection)
				&& sameItem(component, other.component) && sameItem(rootToLoad, other.rootToLoad);
	}

	private static boolean sameItem(IItemHandle a, IItemHandle b) {
		// Two nulls match; a null and a handle do not.
		return a == null ? b == null : b != null && a.sameItemId(b);
	}

	@Override
	public String toString() {
		return getFullPath().toString();
	}
}
