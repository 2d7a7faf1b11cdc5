// Stand-in for the source-control common library: a file, folder or link state: name, parent and properties.
package com.ibm.team.scm.common;

import java.util.Date;
import java.util.Map;

import com.ibm.team.repository.common.IItem;

public interface IVersionable extends IItem, IVersionableHandle {
	String getName();

	void setName(String name);

	IFolderHandle getParent();

	void setParent(IFolderHandle parent);

	/** @return the properties, not to be changed */
	Map<String, String> getUserProperties();

	void setUserProperty(String key, String value);

	Date modified();
}
