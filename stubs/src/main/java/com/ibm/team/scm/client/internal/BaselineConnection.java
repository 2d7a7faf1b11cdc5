// Stand-in for the source-control client library: a connection to a baseline of the in-memory repository.
package com.ibm.team.scm.client.internal;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.internal.ScmServer.Config;
import com.ibm.team.scm.client.internal.ScmServer.Node;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;

/**
 * Answers from the held baseline and from the in-memory server: renaming and commenting save an
 * edited working copy and replace the held baseline, while tags and custom attributes are kept in
 * server maps keyed by the baseline's item id; no progress monitor is used.
 */
public class BaselineConnection extends Connection implements IBaselineConnection {
	private volatile IBaseline resolved;

	BaselineConnection(WorkspaceManager manager, IBaseline baseline) {
		super(manager);
		this.resolved = baseline;
	}

	Config config() throws TeamRepositoryException {
		synchronized (server) {
			return server.baseline(resolved.getItemId());
		}
	}

	@Override
	Collection<Config> configs() throws TeamRepositoryException {
		return List.of(config());
	}

	public IContextHandle getContextHandle() {
		return getBaseline();
	}

	public IBaselineHandle getBaseline() {
		return (IBaselineHandle) resolved.getItemHandle();
	}

	public IBaseline getResolvedBaseline() {
		return resolved;
	}

	public IComponentHandle getComponent() {
		return resolved.getComponent();
	}

	public String getName() {
		return resolved.getName();
	}

	public int getId() {
		return resolved.getId();
	}

	public String getTags() {
		synchronized (server) {
			return server.baselineTags.get(resolved.getItemId());
		}
	}

	public Map<String, Object> getCustomAttributes() {
		synchronized (server) {
			return new HashMap<>(server.baselineAttributes.getOrDefault(resolved.getItemId(), Map.of()));
		}
	}

	public IConfiguration configuration() {
		try {
			return new Configuration(this, config());
		} catch (TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	public IChangeHistory changeHistory() {
		return new ChangeHistory(this, resolved.getComponent().getItemId(), resolved.getItemId());
	}

	public IBaselineHierarchyResult getBaselineHierarchy(IProgressMonitor monitor) {
		synchronized (server) {
			return new Reports.BaselineHierarchy(server, resolved.getItemId());
		}
	}

	public ExternalLinkEntry[] getLinkInfo(IVersionableHandle versionable, IProgressMonitor monitor) throws TeamRepositoryException {
		Node node = config().items.get(versionable.getItemId());
		synchronized (server) {
			return node == null ? new ExternalLinkEntry[0] : server.links.getOrDefault(node.state().getStateId(), List.of()).toArray(new ExternalLinkEntry[0]);
		}
	}

	private void update(java.util.function.Consumer<Baseline> edit) throws TeamRepositoryException {
		synchronized (server) {
			Baseline wc = (Baseline) ((IBaseline) server.item(resolved)).getWorkingCopy();
			edit.accept(wc);
			resolved = server.repo.saveItem(wc);
		}
	}

	public void setName(String name, IProgressMonitor monitor) throws TeamRepositoryException {
		update(b -> b.setName(name));
	}

	public void setComment(String comment, IProgressMonitor monitor) throws TeamRepositoryException {
		update(b -> b.setComment(comment));
	}

	public void setTags(String tags, IProgressMonitor monitor) {
		synchronized (server) {
			server.baselineTags.put(resolved.getItemId(), tags);
		}
	}

	public void setCustomAttributes(Map<String, Object> set, String[] unset, IProgressMonitor monitor) {
		synchronized (server) {
			Map<String, Object> attributes = server.baselineAttributes.computeIfAbsent(resolved.getItemId(), k -> new HashMap<>());
			if (set != null) {
				attributes.putAll(set);
			}
			if (unset != null) {
				for (String key : unset) {
					attributes.remove(key);
				}
			}
		}
	}
}
