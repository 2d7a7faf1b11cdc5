// Stand-in for the repository common library: binds arguments into messages at their {0}-style places.
package com.ibm.team.repository.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NLS {
	/**
	 * Binds as the platform's NLS does. The arguments are the binding, spread out if it is an array,
	 * followed by the bindings.
	 */
	public static String bind(String message, Object binding, Object... bindings) {
		List<Object> args = new ArrayList<>();
		if (binding instanceof Object[]) {
			args.addAll(Arrays.asList((Object[]) binding));
		} else {
			args.add(binding);
		}
		args.addAll(Arrays.asList(bindings));
		return org.eclipse.osgi.util.NLS.bind(message, args.toArray());
	}
}
