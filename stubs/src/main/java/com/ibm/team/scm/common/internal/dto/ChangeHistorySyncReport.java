// Stand-in for the source-control common library: how the histories of two workspaces differ; its lists and maps are filled in place.
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;

public class ChangeHistorySyncReport implements IChangeHistorySyncReport {
	private final List<IComponentHandle> localComponents = new ArrayList<>();
	private final List<IComponentHandle> remoteComponents = new ArrayList<>();
	private final Map<IComponentHandle, IBaselineHandle> localBases = new HashMap<>();
	private final Map<IComponentHandle, IBaselineHandle> remoteBases = new HashMap<>();
	private final Map<IComponentHandle, IBaselineHandle> commonBaselines = new HashMap<>();
	private final Map<IComponentHandle, List<IBaselineHandle>> incomingBaselines = new HashMap<>();
	private final Map<IComponentHandle, List<IBaselineHandle>> outgoingBaselines = new HashMap<>();
	private final Map<IComponentHandle, List<IChangeSetHandle>> incoming = new HashMap<>();
	private final Map<IComponentHandle, List<IChangeSetHandle>> incomingAfterBasis = new HashMap<>();
	private final Map<IComponentHandle, List<IChangeSetHandle>> outgoing = new HashMap<>();
	private final Map<IComponentHandle, List<IChangeSetHandle>> outgoingAfterBasis = new HashMap<>();
	private final List<IComponentHandle> incomingReplaced = new ArrayList<>();
	private final List<IComponentHandle> outgoingReplaced = new ArrayList<>();
	private int flags;
	private IRepositoryDescriptor remoteRepositoryInfo;

	private static <T> List<T> of(Map<IComponentHandle, List<T>> map, IComponentHandle component) {
		return map.computeIfAbsent(component, k -> new ArrayList<>());
	}

	private List<IChangeSetHandle> all(Map<IComponentHandle, List<IChangeSetHandle>> map) {
		List<IChangeSetHandle> result = new ArrayList<>();
		for (IComponentHandle next : localComponents) {
			result.addAll(map.getOrDefault(next, List.of()));
		}
		for (IComponentHandle next : remoteComponents) {
			if (!localComponents.contains(next)) {
				result.addAll(map.getOrDefault(next, List.of()));
			}
		}
		return result;
	}

	public List<IComponentHandle> localComponents() {
		return localComponents;
	}

	public List<IComponentHandle> remoteComponents() {
		return remoteComponents;
	}

	public Map<IComponentHandle, IBaselineHandle> localBases() {
		return localBases;
	}

	public Map<IComponentHandle, IBaselineHandle> remoteBases() {
		return remoteBases;
	}

	public IBaselineHandle commonBaseline(IComponentHandle component) {
		return commonBaselines.get(component);
	}

	public void setCommonBaseline(IComponentHandle component, IBaselineHandle baseline) {
		commonBaselines.put(component, baseline);
	}

	public List<IBaselineHandle> incomingBaselines(IComponentHandle component) {
		return of(incomingBaselines, component);
	}

	public List<IBaselineHandle> outgoingBaselines(IComponentHandle component) {
		return of(outgoingBaselines, component);
	}

	/** @return the incoming change sets of the local and remote components */
	public List<IChangeSetHandle> incomingChangeSets() {
		return all(incoming);
	}

	public List<IChangeSetHandle> incomingChangeSets(IComponentHandle component) {
		return of(incoming, component);
	}

	public List<IChangeSetHandle> incomingChangeSetsAfterBasis(IComponentHandle component) {
		return of(incomingAfterBasis, component);
	}

	/** @return the outgoing change sets of the local and remote components */
	public List<IChangeSetHandle> outgoingChangeSets() {
		return all(outgoing);
	}

	public List<IChangeSetHandle> outgoingChangeSets(IComponentHandle component) {
		return of(outgoing, component);
	}

	public List<IChangeSetHandle> outgoingChangeSetsAfterBasis(IComponentHandle component) {
		return of(outgoingAfterBasis, component);
	}

	public List<IComponentHandle> getIncomingReplacedComponents() {
		return incomingReplaced;
	}

	public List<IComponentHandle> getOutgoingReplacedComponents() {
		return outgoingReplaced;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public IRepositoryDescriptor getRemoteRepositoryInfo() {
		return remoteRepositoryInfo;
	}

	public void setRemoteRepositoryInfo(IRepositoryDescriptor remoteRepositoryInfo) {
		this.remoteRepositoryInfo = remoteRepositoryInfo;
	}
}
