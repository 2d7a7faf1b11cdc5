// Stand-in for the repository common library: something that can open a stream of its content, again and again.
package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IInputStreamProvider {
	/** @return a new stream of the content, which the caller closes */
	InputStream getInputStream(IProgressMonitor monitor) throws IOException;
}
