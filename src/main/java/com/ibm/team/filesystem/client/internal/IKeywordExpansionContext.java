package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.common.IFileItemHandle;

import java.io.InputStream;

/**
 * Supplies keyword expansion for file content, decided for each file item handle separately.
 */
public interface IKeywordExpansionContext {

	/**
	 * Wrap the given InputStream with a Stream that will perform keyword expansion.  
	 */
	InputStream wrapWithKeywordExpansionStream(IFileItemHandle handle, InputStream content);
	
	/**
	 * Return true if keyword expansion is enabled for the given handle.
	 */
	boolean isExpansionEnabledFor(IFileItemHandle handle);

}
