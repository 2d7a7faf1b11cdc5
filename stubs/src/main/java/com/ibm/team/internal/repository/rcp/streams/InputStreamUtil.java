// Stand-in for the repository client library: helpers for streams of content.
package com.ibm.team.internal.repository.rcp.streams;

import com.ibm.team.repository.common.utils.IInputStreamProvider;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public class InputStreamUtil {
	/** @return true if the provider's content has no bytes */
	public static boolean isEmpty(IInputStreamProvider provider, IProgressMonitor monitor) throws IOException {
		try (InputStream in = provider.getInputStream(monitor)) {
			return in.read() == -1;
		}
	}
}
