/*
 * Describes one item requested for load that collides with shares or other items. The constructor
 * takes the item and its path from its ancestor report, and callers then add each overlapping
 * share and item as they find it. The getters return the live collections, so later additions show
 * through.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.operations.ILoadOverlap;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An item requested for load that overlaps items already loaded or requested. Items are described
 * by their ancestor reports: the last pair is the item, and the names below the component root
 * form its path.
 */
public class LoadOverlap implements ILoadOverlap {

	private final ISandbox sandbox;
	private final IConnection connection;
	private final IComponentHandle component;
	private final IVersionableHandle item;
	/**
	 * Names of the report's pairs after the first, which is the component root.
	 */
	private final String[] path;
	private final Collection<IShare> overlappingShares = new ArrayList<IShare>();
	/**
	 * Keyed by item handle, so adding an equal handle again replaces the stored path.
	 */
	private final Map<IVersionableHandle, String[]> overlappingItems = new HashMap<IVersionableHandle, String[]>();

	public LoadOverlap(ISandbox sandbox, IConnection connection, IComponentHandle component, IAncestorReport report) {
		this.sandbox = sandbox;
		this.connection = connection;
		this.component = component;
		this.item = itemOf(report);
		this.path = pathOf(report);
	}

	public void addOverlappingShare(IShare share) {
		// Duplicates are dropped, and the order of first addition is kept.
		if (!overlappingShares.contains(share))
			overlappingShares.add(share);
	}

	public void addOverlappingItem(IAncestorReport report) {
		overlappingItems.put(itemOf(report), pathOf(report));
	}

	private static IVersionableHandle itemOf(IAncestorReport report) {
		List<INameItemPair> pairs = report.getNameItemPairs();
		// The report must hold at least one pair; the last pair is the item itself.
		return pairs.get(pairs.size() - 1).getItem();
	}

	private static String[] pathOf(IAncestorReport report) {
		List<INameItemPair> pairs = report.getNameItemPairs();
		// Example: pairs for the root, "src" and "Foo.java" give the path ["src","Foo.java"]; a
		// report of the root alone gives an empty path.
		String[] result = new String[pairs.size() - 1];
		for (int i = 1; i < pairs.size(); i++)
			result[i - 1] = pairs.get(i).getName();
		return result;
	}

	@Override
	public ISandbox getSandbox() {
		return sandbox;
	}

	@Override
	public IConnection getConnection() {
		return connection;
	}

	@Override
	public IComponentHandle getComponent() {
		return component;
	}

	@Override
	public IVersionableHandle getItem() {
		return item;
	}

	@Override
	public String[] getPath() {
		return path;
	}

	@Override
	public Collection<IShare> getOverlappingShares() {
		return overlappingShares;
	}

	@Override
	public Map<IVersionableHandle, String[]> getOverlappingItems() {
		return overlappingItems;
	}
}
