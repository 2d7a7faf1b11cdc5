// Stand-in for the repository common library: a stream provider holding resources until it is disposed.
package com.ibm.team.repository.common.utils;

import java.io.IOException;

public interface DisposableInputStreamProvider extends IInputStreamProvider {
	/** Frees what holds the content; no stream can be opened afterwards. */
	void dispose() throws IOException;
}
