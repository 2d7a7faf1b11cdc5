/*
 * Reads and writes a version-0 ignore file in properties format, listing local and recursive
 * ignore patterns. load measures the file, reads its key/value pairs through PropertiesLoader,
 * then turns the values of core.ignore, core.ignore.recursive and, for a file at a two-segment
 * path, core.global.ignore into rules ordered by IgnoreRuleComparator. store and asBytes work the
 * other way: a preamble and a comment come first, then each rule's pattern is wrapped in braces
 * with escapes and written under core.ignore.recursive or core.ignore. tokenizeProperties reads
 * that brace syntax and also plain whitespace-separated patterns.
 */
package com.ibm.team.filesystem.client.internal.ignore.loaders;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.ignore.DefaultIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreFileLoader;
import com.ibm.team.filesystem.client.internal.ignore.IgnorePattern;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreRule;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreRuleComparator;
import com.ibm.team.filesystem.client.internal.ignore.JazzIgnoreFile;
import com.ibm.team.filesystem.client.internal.ignore.LocalIgnoreRule;
import com.ibm.team.filesystem.client.internal.ignore.RecursiveIgnoreRule;
import com.ibm.team.filesystem.client.internal.utils.PropertiesLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class JazzIgnoreFileLoader_0 implements IgnoreFileLoader.IIgnoreFileLoader {

	public static final String ENCODING = "UTF-8"; //$NON-NLS-1$

	/**
	 * Built once per class load: global defaults report isGlobal true and local defaults false,
	 * and the collection is then made unmodifiable so callers of getDefaultIgnorePatterns share it
	 * but cannot change it.
	 */
	private static Collection<IgnorePattern> rootIgnorePatterns = new ArrayList<IgnorePattern>(JazzIgnoreFile.DEFAULT_PROP_IGNORE_GLOBAL.length + JazzIgnoreFile.DEFAULT_PROP_IGNORE_LOCAL.length);
	static {
		for(final String pattern : JazzIgnoreFile.DEFAULT_PROP_IGNORE_GLOBAL) {
			rootIgnorePatterns.add(new IgnorePattern() {
				@Override
				public String getPattern() {
					return pattern;
				}
				
				@Override
				public boolean isGlobal() {
					return true;
				}
			});
		}
		for(final String pattern : JazzIgnoreFile.DEFAULT_PROP_IGNORE_LOCAL) {
			rootIgnorePatterns.add(new IgnorePattern() {
				@Override
				public String getPattern() {
					return pattern;
				}
				
				@Override
				public boolean isGlobal() {
					return false;
				}
			});
		}
		rootIgnorePatterns = Collections.unmodifiableCollection(rootIgnorePatterns);
	}
	
	/**
	 * An instance field rather than a constant; getVersion and the preamble written by asBytes
	 * both read it.
	 */
	int VERSION = 0;
	
	public static final char DELIM_START = '{';
	
	public static final char DELIM_END = '}';
	
	public static final char ESCAPE = '\\';
	
	/**
	 * encodePattern writes these escaped forms, and the tokenizer's ESCAPED state drops the
	 * backslash again.
	 */
	public static final String ESCAPED_DELIM_END = "\\" + DELIM_END; //$NON-NLS-1$
	
	public static final String ESCAPED_ESCAPE = "\\\\"; //$NON-NLS-1$
	
	@Override
	public JazzIgnoreFile load(int version, String encoding, DefaultIgnoreProvider.IFilesystemAbstraction filesystem, InputStream inputStream, IIgnoreProvider ignoreProvider, IShareable ignoreFile, IProgressMonitor progress) throws FileSystemException {
        // The provider must be a DefaultIgnoreProvider, or this cast throws ClassCastException.
        final DefaultIgnoreProvider provider = (DefaultIgnoreProvider) ignoreProvider;
		// Five work units: one for reading the size and four for loading the properties.
		final SubMonitor monitor= SubMonitor.convert(progress, 5);
		// The same size goes to the loader and into the returned JazzIgnoreFile.
		long fileSize = filesystem.size(ignoreFile, monitor.newChild(1));
		Map<String, String> props = loadProperties(ignoreFile, encoding, inputStream, fileSize, monitor.newChild(4));
		SortedSet<IgnoreRule> rules = parseProperties(ignoreFile, provider, props);
		return new JazzIgnoreFile(provider, ignoreFile, rules, filesystem.lastModified(ignoreFile), fileSize);
	}

	/**
	 * On an IOException the error is logged and an empty map is returned, so a file at a
	 * two-segment path still gets the default patterns and any other file gets no rules. The
	 * stream is closed in every case, and a failure to close is ignored.
	 */
	private Map<String, String> loadProperties(IShareable ignoreFile, String encoding, InputStream inputStream, long fileSize, IProgressMonitor progress) {
        Map<String, String> props= new HashMap<String, String>();
        try {
			PropertiesLoader.load(props, inputStream, encoding, fileSize, progress);
		} catch (IOException e) {
			LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Unable to load properties file " + ignoreFile.getLocalPath(), e)); //$NON-NLS-1$
			return new HashMap<String, String>();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				// ignore
			}
		}
		return props;
	}
	
	private SortedSet<IgnoreRule> parseProperties(IShareable ignoreFile, DefaultIgnoreProvider provider, Map<String, String> properties) {
        // Every rule built here matches case-sensitively.
        final boolean ignoreCase= false;
        // Rules the comparator ranks as equal are kept only once.
        final SortedSet<IgnoreRule> contents= new TreeSet<IgnoreRule>(IgnoreRuleComparator.INSTANCE);
        final boolean isGlobal= isGlobal(ignoreFile.getLocalPath());
		String[] localProps = tokenizeProperties("core.ignore", properties); //$NON-NLS-1$
		// null means the key is absent; a key that is present but empty yields an empty array,
		// which for a global file turns the local defaults off instead of applying them.
		if(localProps == null) {
			if(isGlobal) {
				localProps = JazzIgnoreFile.DEFAULT_PROP_IGNORE_LOCAL;				
			} else {
				localProps = new String[0];
			}
		}
		for (String prop : localProps) {
			contents.add(new LocalIgnoreRule(ignoreFile, provider, prop, ignoreCase, false));
		}
		String[] recursiveProps = tokenizeProperties("core.ignore.recursive", properties); //$NON-NLS-1$
		// A non-global file with no recursive key gets no recursive rules.
		if (recursiveProps == null && isGlobal) {
			recursiveProps = JazzIgnoreFile.DEFAULT_PROP_IGNORE_GLOBAL;
		}
		if (recursiveProps != null) {
			for (String prop : recursiveProps) {
				contents.add(new RecursiveIgnoreRule(ignoreFile, provider, prop, ignoreCase, false));
			}
		}
		if (isGlobal) {
			// Read only for global files, and its patterns become recursive rules alongside those
			// from core.ignore.recursive.
			String[] globalProps = tokenizeProperties("core.global.ignore", properties); //$NON-NLS-1$
			if (globalProps != null) {
				for (String prop : globalProps) {
					contents.add(new RecursiveIgnoreRule(ignoreFile, provider, prop, ignoreCase, false));
				}
			}
		}
		return contents;
	}

	enum ParseState {
		IN_SEP, IN_DELIM_PATTERN, ESCAPED, IN_NON_DELIM_PATTERN
	};
	
	/**
	 * Example: the value "{a b} c {x\}y}" gives "a b", "c" and "x}y"; braces keep spaces inside a
	 * pattern, a backslash inside braces takes the next character literally, and a brace inside an
	 * unbraced pattern is an ordinary character. Returns null only when the key is absent.
	 */
	public static String[] tokenizeProperties(String name, Map<String, String> properties) {
		String prop = properties.get(name);
		if(prop == null) {
			return null;
		}
		prop = prop.trim();
		ParseState state = ParseState.IN_SEP;
		List<String> patterns = new LinkedList<String>();
		StringBuffer accumulator = new StringBuffer();
		for (int i = 0; i < prop.length(); i++) {
			char c = prop.charAt(i);
			switch (state) {
			case IN_SEP:
				if (!Character.isWhitespace(c)) {
					if (c == DELIM_START) {
						state = ParseState.IN_DELIM_PATTERN;
					} else {
						state = ParseState.IN_NON_DELIM_PATTERN;
						accumulator.append(c);
					}
				}
				break;
			case IN_DELIM_PATTERN:
				if(c == ESCAPE) {
					state = ParseState.ESCAPED;
				} else if(c == DELIM_END) {
					state = ParseState.IN_SEP;
					patterns.add(accumulator.toString());
					accumulator = new StringBuffer();
				} else {
					accumulator.append(c);
				}
				break;
			case ESCAPED:
				accumulator.append(c);
				state = ParseState.IN_DELIM_PATTERN;
				break;
			case IN_NON_DELIM_PATTERN:
				if(Character.isWhitespace(c)) {
					state = ParseState.IN_SEP;
					patterns.add(accumulator.toString());
					accumulator = new StringBuffer();
				} else {
					accumulator.append(c);
				}
				break;
			}
		}
		// Flushes a last unbraced pattern that has no trailing whitespace, and also the non-empty
		// contents of a brace pattern left unclosed.
		if(accumulator.length() > 0) {
			patterns.add(accumulator.toString());
		}
		if(prop.length() == 0) {
			return new String[0];
		} else {
			return patterns.toArray(new String[patterns.size()]);
		}
	}
	
	/**
	 * True only when the path has exactly two segments.
	 */
	private boolean isGlobal(IRelativeLocation path) {
	    if (path.segmentCount() == 2) {
	        return true;
	    }
	    return false;
	}
	
	@Override
	public JazzIgnoreFile store(DefaultIgnoreProvider.IFilesystemAbstraction filesystem, DefaultIgnoreProvider provider, IShareable ignoreFile, SortedSet<IgnoreRule> rules, IProgressMonitor progress) throws FileSystemException {
		// The bytes are built before anything is written, so an encoding failure leaves the file
		// untouched.
		byte[] bytes = asBytes(ignoreFile.getLocalPath(), rules);
		InputStream in = new ByteArrayInputStream(bytes);
		final SubMonitor monitor= SubMonitor.convert(progress, NLS.bind(Messages.JazzIgnoreFileLoader_0_SAVING_IGNORE_FILE, ignoreFile.getLocalPath().toString()), 2);
		try {
			filesystem.write(ignoreFile, in, monitor.newChild(1));
			// Timestamp and size are read after the write, so the returned JazzIgnoreFile reflects
			// the new contents.
			return new JazzIgnoreFile(provider, ignoreFile, rules, filesystem.lastModified(ignoreFile), filesystem.size(ignoreFile, monitor.newChild(1)));
		} finally {
			monitor.done();
		}
	}
	
	/**
	 * Rules are split by isRecursive and kept in the iteration order of toWrite. A recursive rule
	 * for bin is written as "core.ignore.recursive= " followed by a backslash, a newline, a tab
	 * and "{bin} ", so each pattern sits on its own continued line, then a blank line separates
	 * the two keys.
	 */
	private void writeRules(IRelativeLocation path, Collection<IgnoreRule> toWrite, OutputStreamWriter writer) throws IOException {
	    LinkedList<CharSequence> local= new LinkedList<CharSequence>();
	    LinkedList<CharSequence> recursive= new LinkedList<CharSequence>();
	    for (IgnoreRule rule : toWrite) {
	        StringBuffer pattern = encodePattern(rule.getMatcher().getPattern());
	        
	        /*
             * We're only going to write local and recursive.
             */
            LinkedList<CharSequence> dest = local;
	        if (rule.isRecursive()) {
	            dest = recursive;
	        }
            dest.add(pattern);
	        
	    }
	    
        writer.write("core.ignore.recursive= "); //$NON-NLS-1$
		for (CharSequence pattern : recursive) {
			writer.write("\\\n\t" + pattern + " "); //$NON-NLS-1$ //$NON-NLS-2$
		}
		writer.write("\n\n"); //$NON-NLS-1$

		writer.write("core.ignore= "); //$NON-NLS-1$
		for (CharSequence pattern : local) {
			writer.write("\\\n\t" + pattern + " "); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	private StringBuffer encodePattern(String pattern) {
		// Two extra characters leave room for the enclosing braces; for example a}b\c becomes
		// {a\}b\\c}.
		StringBuffer buf = new StringBuffer(pattern.length() + 2);
		buf.append(DELIM_START);
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == DELIM_END) {
				buf.append(ESCAPED_DELIM_END);
			} else if (c == ESCAPE) {
				buf.append(ESCAPED_ESCAPE);
			} else {
				buf.append(c);
			}
		}
		buf.append(DELIM_END);
		return buf;
	}
	
	/**
	 * Every path gets the same comment text.
	 */
	private String getComment(IRelativeLocation path) {
		return Messages.JazzIgnoreFileLoader_0_11;
	}

	@Override
	public int getVersion() {
		return VERSION;
	}

	@Override
	public byte[] asBytes(IRelativeLocation path, SortedSet<IgnoreRule> rules) throws FileSystemException{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			// The preamble bytes go straight to the stream before the writer wraps it, and the
			// writer encodes the rest as UTF-8.
			stream.write(IgnoreFileLoader.getInstance().getIgnorePreamble(VERSION));
			OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8"); //$NON-NLS-1$
			writer.write(getComment(path));
			writeRules(path, rules, writer);
			// Flushing before close makes sure buffered characters reach the stream before
			// toByteArray reads it.
			writer.flush();
			writer.close();
		} catch(IOException e) {
			throw new FileSystemException(e);
		}
		return stream.toByteArray();
	}

	@Override
	public Collection<IgnorePattern> getDefaultIgnorePatterns(IRelativeLocation path) {
		// Only a global path gets default patterns; any other path gets an empty list.
		if (isGlobal(path)) {
			return rootIgnorePatterns;
		}
		return Collections.emptyList();
	}
}
