/*
 * Exposes the recorded attributes of content deemed unmodified (name, executable flag, content
 * type, line delimiter) together with the sandbox, context, component and versionable it belongs
 * to.
 */
package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * A cached unmodified content (if the content is deemed unmodified).
 */
public interface IUnmodifiedInfo {
	String getName();

	boolean getExecutable();

	String getContentType();

	FileLineDelimiter getLineDelimiter();


	ISandbox getSandbox();

	IContextHandle getContext();

	IComponentHandle getComponent();

	IVersionableHandle getVersionable();
}
