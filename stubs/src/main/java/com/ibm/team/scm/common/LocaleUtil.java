// Stand-in for the source-control common library: folds file names as a case-insensitive file system compares them.
package com.ibm.team.scm.common;

import java.text.Normalizer;
import java.util.Locale;

public final class LocaleUtil {
	private LocaleUtil() {
	}

	/** @return the name in composed Unicode form and lower case, equal for names such a file system takes as one */
	public static String fileSystemNormalization(String name) {
		return Normalizer.normalize(name, Normalizer.Form.NFC).toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
	}
}
