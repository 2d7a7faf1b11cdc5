// Stand-in for the repository client library: the content manager's copying of streams.
package com.ibm.team.repository.client.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentManager {
	/** Copies the stream to the other until its end; closes neither. */
	public static void read(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}
}
