/*
 * Derives MIME type, line delimiter and encoding for a file name by matching it against an ordered
 * pattern list: first the user's magic.properties, then the bundled default resource. getMatchers
 * loads and caches that list once, and setMatchers replaces it and rewrites the user file. Each
 * entry maps a name pattern to a semicolon-separated property string, which convertToPropsFile and
 * parseTemplate turn into a MagicPattern. A lookup collects every matching pattern in list order
 * and takes each property from the first match that sets it, so user patterns take precedence over
 * built-in ones.
 */
package com.ibm.team.filesystem.client.internal.api.content;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IContentProperties;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.magic.ContentProperties;
import com.ibm.team.filesystem.client.internal.magic.MagicPattern;
import com.ibm.team.filesystem.client.internal.rest.util.CoreUtil;
import com.ibm.team.filesystem.client.internal.utils.PropertiesLoader;
import com.ibm.team.filesystem.common.FileLineDelimiter;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Determines {@link ContentProperties} of files from name patterns in the
 * built-in and user magic files.
 * 
 */
public class MagicContentExaminer {

	/**
	 * Property keys used both when writing the user file and when parsing entry values.
	 */
	private static final String PROP_MIME = "mime";
	private static final String PROP_DELIM = "delim";
	private static final String PROP_ENCODING = "encoding";
	private static final String PROP_CASE = "respectcase";

	private static final String MAGIC_SOURCE_DEFAULT = "/resources/magic.default.properties";
	public static final String MAGIC_SOURCE_USER_FILENAME = "magic.properties";

	/**
	 * Fallback used when no pattern matches. It is built-in and ignores case, and its null
	 * encoding makes lookups report no encoding.
	 */
	private static final MagicPattern UNKNOWN = new MagicPattern("",
			true,
			ContentProperties.UNKNOWN.getMimeType(),
			ContentProperties.UNKNOWN.getLineDelimiter(),
			null,
			true);

	/**
	 * When null, the user directory is the configuration directory from FileSystemCore.
	 */
	private final String pathToUserHome;
	private File userDir;

	/**
	 * Null until first loaded; both reads and replacements happen inside synchronized methods.
	 */
	private List<MagicPattern> matchers = null;

	public MagicContentExaminer(String pathToUserHome) {
		this.pathToUserHome = pathToUserHome;
	}

	public MagicContentExaminer() {
		this(null);
	}

	/**
	 * Resolves the directory once and caches it. An explicit home path must exist or an
	 * IOException is thrown, but the default configuration directory is not checked here.
	 */
	private File getUserDir() throws IOException {
		if (userDir != null) {
			return userDir;
		}

		if (pathToUserHome == null) {
			userDir = new File(FileSystemCore.getUserConfigDir().getConfigDir());
		} else {
			userDir = new File(pathToUserHome);
			if (!userDir.exists()) {
				throw new IOException(NLS.bind(Messages.MagicContentExaminer_1, pathToUserHome));
			}
		}
		return userDir;
	}

	/**
	 * Later calls return the same cached list object without touching the files again. User
	 * patterns are added before built-in ones so that first-match lookups prefer them.
	 */
	public final synchronized List<MagicPattern> getMatchers(IProgressMonitor progress) {
		SubMonitor mon = SubMonitor.convert(progress, 1);

		if (matchers != null) {
			return matchers;
		}

		mon.beginTask(Messages.LocalContentExaminer_LOAD_PROGRESS_MESSAGE, 4);

		matchers = new ArrayList<MagicPattern>();
		InputStream in = getUserPatternStream(mon.newChild(1));
		if (in != null) {
			mon.setTaskName(Messages.LocalContentExaminer_LOAD_SUBTASK_USER);
			matchers.addAll(parseStream(in, false, mon.newChild(1)));
		}

		// Resets the remaining work to two units, so the built-in load gets the same share whether
		// or not a user file was read.
		mon.setWorkRemaining(2);

		in = getBasePatternStream(mon.newChild(1));
		if (in != null) {
			mon.setTaskName(Messages.LocalContentExaminer_LOAD_SUBTASK_DEFAULTS);
			matchers.addAll(parseStream(in, true, mon.newChild(1)));
		}
		return matchers;
	}

	/**
	 * 
	 * Saves the given patterns to the user content examination patterns file,
	 * completely replacing its contents, and reloads the built-in patterns
	 * after them.
	 * 
	 * @param patterns
	 * @param progress
	 * 
	 * @throws IllegalArgumentException
	 *             if one of the patterns is built-in
	 * @throws IOException
	 *             On io failure
	 */
	public final synchronized void setMatchers(List<MagicPattern> patterns,
			IProgressMonitor progress) throws IOException {
		SubMonitor mon = SubMonitor.convert(progress, 2);

		// The user directory is resolved before the cache is replaced, so a missing explicit home
		// fails with IOException and leaves the old list in place.
		File userDir = getUserDir();

		matchers = new ArrayList<MagicPattern>();

		for (MagicPattern pat : patterns) {
			// built-in patterns can't be stored in the user file.
			if (pat.isBuiltIn())
				throw new IllegalArgumentException();
		}

		// The new user patterns go first, followed by a fresh parse of the built-in resource,
		// giving the same order getMatchers builds.
		matchers.addAll(patterns);

		mon.setWorkRemaining(2);
		InputStream in = getBasePatternStream(mon.newChild(1));
		if (in != null) {
			mon.setTaskName(Messages.LocalContentExaminer_LOAD_SUBTASK_DEFAULTS);
			matchers.addAll(parseStream(in, true, mon.newChild(1)));
		}

		// The file is opened without append, so the previous user patterns are fully overwritten.
		File patternFile = new File(userDir, MAGIC_SOURCE_USER_FILENAME);
		patternFile.getParentFile().mkdirs();
		BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(
						new FileOutputStream(
								patternFile, false), "UTF-8"));

		try {
			writer.write("### Jazz Magic 0"); //$NON-NLS-1$
			writer.newLine();

			// Each pattern becomes one line listing only the properties it sets, for example
			// "*.txt: mime: text/plain; encoding: UTF-8; respectcase: true".
			for (MagicPattern pattern : patterns) {
				writer.append(escapePattern(pattern.getPattern()));
				writer.append(": "); //$NON-NLS-1$

				// Tracks whether a property was already written, so "; " goes between properties
				// but never before the first.
				boolean writeSep = false;

				if (pattern.getMimeType() != null) {
					writeSep(writer, writeSep);
					writer.append(PROP_MIME);
					writer.append(": "); //$NON-NLS-1$
					writer.append(escapeValue(pattern.getMimeType()));
					writeSep = true;
				}
				if (pattern.getEncoding() != null) {
					writeSep(writer, writeSep);
					writer.append(PROP_ENCODING);
					writer.append(": "); //$NON-NLS-1$
					writer.append(escapeValue(pattern.getEncoding()));
					writeSep = true;
				}
				// A NONE delimiter is not written, and an absent delim property reads back as
				// null.
				if (pattern.getDelim() != null
						&& pattern.getDelim() != FileLineDelimiter.LINE_DELIMITER_NONE) {
					writeSep(writer, writeSep);
					writer.append(PROP_DELIM);
					writer.append(": "); //$NON-NLS-1$
					// The delimiter is written in its string form, which parseTemplate turns back
					// into a FileLineDelimiter.
					writer.write(CoreUtil.getLineDelimiter(pattern.getDelim()));
					writeSep = true;
				}

				// Only case-sensitive patterns need the key, because an absent respectcase parses
				// back as ignore-case.
				if (!pattern.matcher.isIgnoreCase()) {
					writeSep(writer, writeSep);
					writer.append(PROP_CASE);
					writer.append(": true"); //$NON-NLS-1$
					writeSep = true;
				}

				writer.newLine();
			}
		} finally {
			writer.close();
		}
	}

	private void writeSep(BufferedWriter writer, boolean writeSep) throws IOException {
		if (writeSep) {
			writer.append("; "); //$NON-NLS-1$
		}
	}

	private static String escapePattern(String s) {
		return s;
	}

	/**
	 * Quotes values that contain a quote or semicolon so that convertToPropsFile keeps them as one
	 * literal value. Inner quotes get a backslash: a;b becomes "a;b", and say"x becomes "say\"x".
	 */
	private static String escapeValue(String s) {
		boolean quote = false;
		if (s.contains("\"")) { //$NON-NLS-1$
			s = s.replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$
			quote = true;
		}
		if (quote || s.contains(";")) { //$NON-NLS-1$
			return "\"" + s + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			return s;
		}
	}

	/**
	 * Returns null, without throwing, when the directory cannot be resolved or the directory or
	 * file is missing or cannot be opened. The caller closes the stream it gets.
	 */
	private InputStream getUserPatternStream(SubMonitor subMonitor) {
		File userDir = null;
		try {
			userDir = getUserDir();
		} catch (IOException e) {
			LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
		}

		if (userDir == null || !userDir.exists())
			return null;

		File patternFile = new File(userDir, MAGIC_SOURCE_USER_FILENAME);

		if (!patternFile.exists()) {
			return null;
		}

		try {
			return new FileInputStream(patternFile);
		} catch (FileNotFoundException e) {
			LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
					NLS.bind(Messages.LocalContentExaminer_COULD_NOT_OPEN_MAGIC_FILE,
							patternFile.getAbsolutePath()), e));
		}
		return null;
	}

	/**
	 * Loads the entries into a LinkedHashMap so file order, which decides precedence, is kept. The
	 * stream is closed in every case, and after an IOException whatever entries were loaded are
	 * still parsed. Entries whose template fails to parse are dropped.
	 */
	private List<MagicPattern> parseStream(InputStream in, boolean isBuiltIn, SubMonitor monitor) {
		monitor = SubMonitor.convert(monitor, 10);
		LinkedHashMap<String, String> patterns = new LinkedHashMap<String, String>();

		try {
			PropertiesLoader.load(patterns, in, "UTF-8", -1L, monitor.newChild(9)); //$NON-NLS-1$
		} catch (IOException e) {
			LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
					"Couldn't load base magic file", e)); //$NON-NLS-1$
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// eat it.
			}
		}
		// Nine of the ten units went to loading; the rest is now split one unit per entry.
		monitor.setWorkRemaining(patterns.size());

		List<MagicPattern> result = new ArrayList<MagicPattern>(patterns.size());
		for (Map.Entry<String, String> entry : patterns.entrySet()) {
			MagicPattern template = parseTemplate(entry.getKey(), entry.getValue(), isBuiltIn, monitor.newChild(1));
			if (template == null) {
				continue;
			}
			result.add(template);
		}
		return result;
	}

	private static final char ESCAPE = '\\';
	private static final char QUOTE = '"';
	private static final char SEMI = ';';

	/**
	 * BARE is outside quotes, QUOTED is inside them, and ESCAPED means the previous character was
	 * a backslash inside quotes.
	 */
	private enum State {
		BARE, QUOTED, ESCAPED
	};

	/**
	 * Rewrites a property value as properties-file text. A bare semicolon becomes a newline, quote
	 * marks are removed, and inside quotes a backslash makes the next character literal. For
	 * example, mime: text/plain; encoding: "a;b" becomes "mime: text/plain\n encoding: a;b",
	 * keeping the space after the semicolon. An unclosed quote runs to the end of the line.
	 */
	private StringBuffer convertToPropsFile(String line) {
		StringBuffer buf = new StringBuffer();

		State state = State.BARE;
		for (int i = 0; i < line.length(); i++) {
			final char c = line.charAt(i);

			switch (state) {
			case BARE:
				switch (c) {
				case QUOTE:
					state = State.QUOTED;
					break;
				case SEMI:
					buf.append("\n"); //$NON-NLS-1$
					break;
				default:
					buf.append(c);
					break;
				}
				break;
			case QUOTED:
				switch (c) {
				case QUOTE:
					state = State.BARE;
					break;
				case ESCAPE:
					state = State.ESCAPED;
					break;
				default:
					buf.append(c);
					break;
				}
				break;
			case ESCAPED:
				buf.append(c);
				state = State.QUOTED;
				break;
			}
		}
		return buf;
	}

	/**
	 * Returns null only when loading the converted text fails. Missing properties stay null, and
	 * an unrecognized delim is logged and treated as absent. The matcher ignores case unless
	 * respectcase trims and lowercases to "true"; for example "True " respects case but "yes" does
	 * not.
	 */
	private MagicPattern parseTemplate(String pattern, String template, boolean isBuiltIn, SubMonitor monitor) {
		String asPropFile = convertToPropsFile(template).toString();

		HashMap<String, String> props = new HashMap<String, String>();
		try {
			PropertiesLoader.load(props, new ByteArrayInputStream(asPropFile.getBytes("UTF-8")), "UTF-8", -1L, monitor); //$NON-NLS-1$
		} catch (IOException e) {
			LoggingHelper.log(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", NLS.bind(Messages.LocalContentExaminer_FAILED_TO_PARSE, pattern), e)); //$NON-NLS-1$
			// this should never happen.
			return null;
		}

		String mime = props.get(PROP_MIME);

		FileLineDelimiter delim;
		String delimStr = props.get(PROP_DELIM);
		if (delimStr == null) {
			delim = null;
		} else {
			try {
				delim = CoreUtil.getLineDelimiter(delimStr);
			} catch (IllegalArgumentException e) {
				LoggingHelper.log(
						FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
								NLS.bind(Messages.LocalContentExaminer_UNRECOGNIZED_VALUE,
										new String[] { PROP_DELIM, pattern, delimStr })));
				delim = null;
			}
		}
		String encoding = props.get(PROP_ENCODING);
		boolean respectCase = false;
		if (props.containsKey(PROP_CASE)) {
			// not strict here: anything but "true" means case is ignored.
			respectCase = props.get(PROP_CASE).trim().toLowerCase(Locale.ENGLISH).equals("true"); //$NON-NLS-1$
		}
		return new MagicPattern(pattern, !respectCase, mime, delim, encoding, isBuiltIn);
	}

	/**
	 * The leading slash makes the resource path absolute on the classpath. A missing resource is
	 * logged and reported as null.
	 */
	private InputStream getBasePatternStream(SubMonitor subMonitor) {
		InputStream stream = getClass().getResourceAsStream(MAGIC_SOURCE_DEFAULT);

		if (stream == null) {
			LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Could not open default magic file", null));
		}

		return stream;
	}

	/**
	 * Returns null when no matching pattern sets an encoding, which includes the UNKNOWN fallback.
	 */
	protected final String getMagicEncoding(String name, IProgressMonitor monitor) {
		List<MagicPattern> matched = getMagicMatchers(name, monitor);

		return getEncoding(matched);
	}

	/**
	 * Each property is resolved on its own, so the MIME type may come from one matching pattern
	 * and the encoding from another.
	 */
	protected final IContentProperties getMagicProperties(String name,
			IProgressMonitor monitor) {

		List<MagicPattern> matched = getMagicMatchers(name, monitor);

		String mimeType = getMimeType(matched);
		FileLineDelimiter lineDelimiter = getLineDelimiter(matched);
		String encoding = getEncoding(matched);

		return new ContentProperties(encoding, mimeType, lineDelimiter);
	}

	/**
	 * Gives 9 of 100 progress units to loading the list and then one unit per pattern tested.
	 */
	private List<MagicPattern> getMagicMatchers(String name,
			IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		// wait for magic data to load up.
		List<MagicPattern> matchers = getMatchers(progress.newChild(9));

		List<MagicPattern> matched = new ArrayList<MagicPattern>(1);

		progress.setWorkRemaining(matchers.size());

		for (MagicPattern defn : matchers) {
			if (defn.matcher.match(name)) {
				matched.add(defn);
			}
			progress.worked(1);
		}

		// Adding UNKNOWN keeps the result non-empty, so the getters below see its MIME type and
		// delimiter when nothing matched.
		if (matched.size() == 0) {
			matched.add(UNKNOWN);
		}

		return matched;
	}

	/**
	 * Uses the first matched pattern with a non-null delimiter, or NONE when none has one.
	 */
	private FileLineDelimiter getLineDelimiter(List<MagicPattern> matched) {
		FileLineDelimiter delim = FileLineDelimiter.LINE_DELIMITER_NONE;
		for (MagicPattern defn : matched) {
			if (defn.delim != null) {
				delim = defn.delim;
				break;
			}
		}

		return delim;
	}

	/**
	 * Uses the first matched pattern with a non-null MIME type, or "application/unknown" when none
	 * has one.
	 */
	private String getMimeType(List<MagicPattern> matched) {
		String mimeType = "application/unknown"; //$NON-NLS-1$
		for (MagicPattern defn : matched) {
			if (defn.mimeType != null) {
				mimeType = defn.mimeType;
				break;
			}
		}
		return mimeType;
	}

	private String getEncoding(List<MagicPattern> matched) {
		for (MagicPattern defn : matched) {
			if (defn.encoding != null) {
				return defn.encoding;
			}
		}
		return null;
	}

	/**
	 * Provides access to streams as needed, for matching libs that won't
	 * necessarily speak only in terms of streams.
	 * 
	 */
	public interface IStreamSource {
		/**
		 * One stream only, the caller is responsible for its closing.
		 * 
		 * @throws FileSystemException
		 *             if one occurs or the stream isn't available.
		 */
		public InputStream getStream() throws FileSystemException;
	}

}
