// Stand-in for the file system common library: the file properties of the reserved namespaces that users may set.
package com.ibm.team.filesystem.common.internal;

import java.util.Set;

public interface IFileItemProperties {
	/** "scm:keyword" set to false turns off keyword expansion in the file. */
	Set<String> definedUserProperties = Set.of("scm:keyword"); //$NON-NLS-1$
}
