// Stand-in for the file system common library: matches names against a pattern where * is any text and ? one character.
package com.ibm.team.filesystem.common.internal.util;

import java.util.regex.Pattern;

public class StringMatcher {
	private final String pattern;
	private final boolean ignoreCase;
	private final boolean ignoreWildCards;
	private final Pattern regex;

	/**
	 * @param ignoreWildCards
	 *            whether * and ? stand for themselves
	 */
	public StringMatcher(String pattern, boolean ignoreCase, boolean ignoreWildCards) {
		this.pattern = pattern;
		this.ignoreCase = ignoreCase;
		this.ignoreWildCards = ignoreWildCards;
		StringBuilder regex = new StringBuilder();
		int start = 0;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (!ignoreWildCards && (c == '*' || c == '?')) {
				regex.append(Pattern.quote(pattern.substring(start, i))).append(c == '*' ? ".*" : "."); //$NON-NLS-1$ //$NON-NLS-2$
				start = i + 1;
			}
		}
		regex.append(Pattern.quote(pattern.substring(start)));
		this.regex = Pattern.compile(regex.toString(), Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
	}

	/** @return true if the whole text matches the pattern */
	public boolean match(String text) {
		return regex.matcher(text).matches();
	}

	public String getPattern() {
		return pattern;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public boolean containsWildcards() {
		return !ignoreWildCards && (pattern.indexOf('*') >= 0 || pattern.indexOf('?') >= 0);
	}
}
