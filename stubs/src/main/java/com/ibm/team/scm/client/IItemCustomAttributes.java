// Stand-in for the source-control client library: the custom attributes of a versionable, changed and then saved.
package com.ibm.team.scm.client;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IItemCustomAttributes {
	Set<String> getAttributeNames();

	/** @return the value's text, or null */
	String getAttributeValue(String name);

	void setAttributes(Map<String, Object> attributes);

	void removeAttributes(Set<String> names);

	void saveCustomAttributes(IProgressMonitor monitor) throws TeamRepositoryException;
}
