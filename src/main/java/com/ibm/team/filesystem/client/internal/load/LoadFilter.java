package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.ILoadFilter;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.LocalFileBackup;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.core.SharingMetadataFactory;
import com.ibm.team.filesystem.common.internal.util.StringMatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Excludes items from a load by name: a name matching one of the exclude patterns (with * and ?
 * wildcards, case sensitive) is not loaded. A share loaded with a filter keeps the filter in the
 * client data of its sharing descriptor.
 */
public class LoadFilter implements ILoadFilter {

	/**
	 * Key of the filter in the client data of a sharing descriptor.
	 */
	public static final String CLIENT_DATA_KEY = "com.ibm.team.filesystem.client.LoadFilter"; //$NON-NLS-1$

	private final List<String> excludePatterns;
	private final List<StringMatcher> matchers = new ArrayList<StringMatcher>();

	public LoadFilter(String[] excludePatterns) {
		// Copied so later changes to the caller's array do not reach the filter; order and
		// duplicates are kept as given.
		this.excludePatterns = Arrays.asList(excludePatterns.clone());
		for (String pattern : excludePatterns)
			matchers.add(new StringMatcher(pattern, false, false));
	}

	@Override
	public boolean include(String name) {
		for (StringMatcher matcher : matchers) {
			if (matcher.match(name))
				return false;
		}
		return true;
	}

	@Override
	public boolean sameFilter(ILoadFilter filter) {
		// Order and duplicates do not count: patterns {a, b, a} make the same filter as {b, a}.
		return filter instanceof LoadFilter
				&& new HashSet<String>(excludePatterns).equals(new HashSet<String>(((LoadFilter) filter).excludePatterns));
	}

	public Collection<String> getExcludePatterns() {
		return excludePatterns;
	}

	/**
	 * Whether an item may be loaded at all under the given name below the given path: names the
	 * sandbox keeps for itself (its metadata and backup folders) cannot be loaded at its root.
	 */
	public static boolean include(IRelativeLocation path, String name) {
		// Only the top segment counts. For an empty path that is the name itself; below a
		// non-empty path the name is never checked.
		String top = path.segmentCount() > 0 ? path.segment(0) : name;
		if (LocalFileBackup.JAZZ_SHED.equals(top))
			return false;
		for (String metadataFolder : SharingMetadataFactory.SUPPORTED_METADATA_FOLDERS) {
			if (metadataFolder.equals(top))
				return false;
		}
		return true;
	}

	/**
	 * @return the filter the share was loaded with, or null if it was loaded without one
	 */
	public static LoadFilter getFilter(ISharingDescriptor descriptor) throws IOException {
		byte[] bytes = descriptor.getClientData(CLIENT_DATA_KEY);
		if (bytes == null)
			return null;
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
			// Stored form, as toBytes writes it: an int count, then that many strings in modified
			// UTF-8. A negative count fails before any array is made.
			int count = in.readInt();
			if (count < 0)
				throw new IOException(Messages.LoadFilter_0);
			String[] patterns = new String[count];
			for (int i = 0; i < count; i++)
				patterns[i] = in.readUTF();
			return new LoadFilter(patterns);
		}
	}

	/**
	 * Only a LoadFilter has a stored form.
	 */
	public static byte[] toBytes(ILoadFilter filter) throws IOException {
		if (!(filter instanceof LoadFilter))
			throw new IOException(Messages.LoadFilter_0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			Collection<String> patterns = ((LoadFilter) filter).excludePatterns;
			out.writeInt(patterns.size());
			for (String pattern : patterns)
				out.writeUTF(pattern);
		}
		return bytes.toByteArray();
	}
}
