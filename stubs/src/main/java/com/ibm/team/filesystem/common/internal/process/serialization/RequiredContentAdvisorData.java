// Stand-in for the file system common library: the files of a workspace's component that lack a required text.
package com.ibm.team.filesystem.common.internal.process.serialization;

import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;

import java.util.List;

public class RequiredContentAdvisorData {
	/** A file lacking the text. */
	public static class RequiredContentAdvisorDataFile {
		public final String name;
		public final IFileItemHandle file;

		public RequiredContentAdvisorDataFile(String name, IFileItemHandle file) {
			this.name = name;
			this.file = file;
		}
	}

	public IWorkspace ctx;
	public IComponentHandle comp;
	public String requiredText;
	public String insertText;
	/** The id of the repository. */
	public UUID repoRoot;
	public List<RequiredContentAdvisorDataFile> files;

	/** @return the data as an XML element, for the advisor's problem report */
	public String toAML() throws TeamRepositoryException {
		StringBuilder aml = new StringBuilder("<requiredContent"); //$NON-NLS-1$
		attribute(aml, "repository", repoRoot == null ? null : repoRoot.getUuidValue()); //$NON-NLS-1$
		attribute(aml, "workspace", ctx == null ? null : ctx.getItemId().getUuidValue()); //$NON-NLS-1$
		attribute(aml, "component", comp == null ? null : comp.getItemId().getUuidValue()); //$NON-NLS-1$
		attribute(aml, "requiredText", requiredText); //$NON-NLS-1$
		attribute(aml, "insertText", insertText); //$NON-NLS-1$
		aml.append('>');
		if (files != null) {
			for (RequiredContentAdvisorDataFile next : files) {
				aml.append("<file"); //$NON-NLS-1$
				attribute(aml, "name", next.name); //$NON-NLS-1$
				attribute(aml, "itemId", next.file.getItemId().getUuidValue()); //$NON-NLS-1$
				aml.append("/>"); //$NON-NLS-1$
			}
		}
		return aml.append("</requiredContent>").toString(); //$NON-NLS-1$
	}

	private static void attribute(StringBuilder aml, String name, String value) {
		if (value != null) {
			aml.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")).append('"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		}
	}
}
