/*
 * Holds a batch of lookups, each naming a versionable item inside a component together with the
 * context it is found in, and checks every lookup before use. The outer validate requires the
 * entries array and calls each entry's own validate, adding "entries" and the entry's index to the
 * error path so a message points at the failing element. Each entry's validate first settles which
 * lookup context was chosen, then hands the workspace or baseline to its nested validator, and
 * last requires the three item fields.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.util.NLS;

public class ParmsFindShareablesList implements IValidatingParameterWrapper {
	
	/**
	 * One lookup: a context (workspace, baseline or repository URL) plus the component, item id
	 * and kind of the versionable sought.
	 */
	public static class ParmsFindShareable implements IParameterWrapper {
		/*
		 * Find shareables are normally scoped within a single workspace or baseline.
		 * Alternatively the caller may provide the repositoryURL instead.
		 */
		public ParmsWorkspace workspace;
		public ParmsBaseline  baseline;
		public String repositoryURL;
		public String componentItemId;
		public String versionableItemId;
		public String versionableItemType;
		
		public void validate(String opName, Object... path) {
			/*
			 * Validate that exactly one of workspace, baseline or repositoryUrl is supplied.
			 */
			if (workspace != null && baseline != null) {
				throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_9, "workspace", "baseline", opName)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if(workspace == null && baseline == null && repositoryURL == null) {
				throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_10, 
						new String[] { opName, "workspace", "baseline", "repositoryURL" }, new Object[] {} )); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Covers the case the first check leaves open, repositoryURL set together with
			// workspace or with baseline; with all three set the first check has already thrown.
			if((workspace != null || baseline != null) && repositoryURL != null) {
				throw new IllegalArgumentException(NLS.bind(Messages.ParmValidation_9, 
						"(workspace | baseline)", "repositoryURL", opName )); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// At most one of workspace and baseline is non-null here; when only repositoryURL was
			// given, neither nested validator runs.
			if (workspace != null) {
				workspace.validate(opName, path, "workspace"); //$NON-NLS-1$
			} else {
				if(baseline != null) {
					baseline.validate(opName, path, "baseline"); //$NON-NLS-1$
				}
			}
			ParmValidation.requiredValue(componentItemId, opName, path, "componentItemId"); //$NON-NLS-1$
			ParmValidation.requiredValue(versionableItemId, opName, path, "versionableItemId"); //$NON-NLS-1$
			ParmValidation.requiredValue(versionableItemType, opName, path, "versionableItemType"); //$NON-NLS-1$
			// The kind must be one of file, folder or symbolic_link; a null kind is already caught
			// by the requiredValue call just above.
			ParmValidation.inEnum(versionableItemType, opName, new String[] {"file", "folder", "symbolic_link"}, path, "versionableItemType"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}
	
	public ParmsFindShareable[] entries;

	@Override
	public void validate(String opName, Object... path) {
		ParmValidation.requiredValue(entries, opName, path, "entries"); //$NON-NLS-1$
		// Post-incremented, so the first entry is reported with path ..., "entries", 0 and the
		// next with 1.
		int index = 0;
		for(ParmsFindShareable entry:entries) {
			entry.validate(opName, path, "entries", index++); //$NON-NLS-1$
		}
	}

}
