// Stand-in for the source-control client library: a connection to a baseline of a component.
package com.ibm.team.scm.client;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;

public interface IBaselineConnection extends IConnection {
	IBaselineHandle getBaseline();

	/** @return the baseline as last fetched */
	IBaseline getResolvedBaseline();

	IComponentHandle getComponent();

	/** @return the number of the baseline within its component */
	int getId();

	String getTags();

	Map<String, Object> getCustomAttributes();

	IConfiguration configuration();

	IChangeHistory changeHistory();

	/** @return the baseline with the baselines of its subcomponents below it */
	IBaselineHierarchyResult getBaselineHierarchy(IProgressMonitor monitor) throws TeamRepositoryException;

	ExternalLinkEntry[] getLinkInfo(IVersionableHandle versionable, IProgressMonitor monitor) throws TeamRepositoryException;

	void setName(String name, IProgressMonitor monitor) throws TeamRepositoryException;

	void setComment(String comment, IProgressMonitor monitor) throws TeamRepositoryException;

	void setTags(String tags, IProgressMonitor monitor) throws TeamRepositoryException;

	void setCustomAttributes(Map<String, Object> set, String[] unset, IProgressMonitor monitor) throws TeamRepositoryException;
}
