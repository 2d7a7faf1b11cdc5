// Stand-in for the file system common library: the components an advisor's configuration limits it to.
package com.ibm.team.filesystem.common.internal.process;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.scm.common.IComponent;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads the "component" children of the configuration; each names a component by its item id
 * ("uuid") or its "name".
 */
public class ComponentMatcher {
	private final Set<String> ids = new HashSet<>();
	private final Set<String> names = new HashSet<>();

	public ComponentMatcher(IProcessConfigurationElement configuration) {
		if (configuration == null) {
			return;
		}
		for (IProcessConfigurationElement child : configuration.getChildren()) {
			if ("component".equals(child.getName())) { //$NON-NLS-1$
				String id = child.getAttribute("uuid"); //$NON-NLS-1$
				String name = child.getAttribute("name"); //$NON-NLS-1$
				if (id != null) {
					ids.add(id);
				}
				if (name != null) {
					names.add(name);
				}
			}
		}
	}

	/** @return the number of components named; 0 means no limit */
	public int getSize() {
		return ids.size() + names.size();
	}

	public boolean matches(IComponent component) {
		return ids.contains(component.getItemId().getUuidValue()) || names.contains(component.getName());
	}
}
