// Stand-in for the repository common library: binds arguments into messages at their {0}-style places.
package com.ibm.team.repository.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NLS {
	/**
	 * Puts the arguments in place of {0}, {1}, ...; other text is kept as it is, and so is a place
	 * with no argument. The arguments are the binding, spread out if it is an array, followed by the
	 * bindings.
	 */
	public static String bind(String message, Object binding, Object... bindings) {
		List<Object> args = new ArrayList<>();
		if (binding instanceof Object[]) {
			args.addAll(Arrays.asList((Object[]) binding));
		} else {
			args.add(binding);
		}
		args.addAll(Arrays.asList(bindings));
		StringBuilder result = new StringBuilder(message.length() + 16 * args.size());
		int i = 0;
		while (i < message.length()) {
			char c = message.charAt(i);
			int close = c == '{' ? message.indexOf('}', i) : -1;
			if (close > i + 1 && message.substring(i + 1, close).chars().allMatch(Character::isDigit)) {
				int index = Integer.parseInt(message.substring(i + 1, close));
				if (index < args.size()) {
					result.append(args.get(index));
					i = close + 1;
					continue;
				}
			}
			result.append(c);
			i++;
		}
		return result.toString();
	}
}
