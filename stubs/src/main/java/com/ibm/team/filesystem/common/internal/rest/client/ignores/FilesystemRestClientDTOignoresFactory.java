// Stand-in for the file system common library: factory of the REST data types of rest.client.ignores, with their implementations.
package com.ibm.team.filesystem.common.internal.rest.client.ignores;

import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import java.util.ArrayList;
import java.util.List;

/**
 * Setters here only store the value and send none of the change notifications that the library's
 * EMF-generated setters send.
 */
public class FilesystemRestClientDTOignoresFactory {
	public static final FilesystemRestClientDTOignoresFactory eINSTANCE = new FilesystemRestClientDTOignoresFactory();

	public IgnoredResourcesDTO createIgnoredResourcesDTO() { return new IgnoredResourcesDTOImpl(); }
	public JazzIgnoreRuleDTO createJazzIgnoreRuleDTO() { return new JazzIgnoreRuleDTOImpl(); }
	public UnknownIgnoreRuleDTO createUnknownIgnoreRuleDTO() { return new UnknownIgnoreRuleDTOImpl(); }

	abstract static class IgnoreRuleDTOImpl implements IgnoreRuleDTO {
		private String ruleType;

		public String getRuleType() { return ruleType; }
		public void setRuleType(String value) { ruleType = value; }
	}

	static class IgnoredResourcesDTOImpl implements IgnoredResourcesDTO {
		private final List<PathDTO> ignoredFiles = new ArrayList<>();
		private final List<PathDTO> ignoredFolders = new ArrayList<>();
		private final List<PathDTO> ignoredSymbolicLinks = new ArrayList<>();
		private final List<String> unknownPaths = new ArrayList<>();

		public List<PathDTO> getIgnoredFiles() { return ignoredFiles; }
		public List<PathDTO> getIgnoredFolders() { return ignoredFolders; }
		public List<PathDTO> getIgnoredSymbolicLinks() { return ignoredSymbolicLinks; }
		public List<String> getUnknownPaths() { return unknownPaths; }
	}

	static class JazzIgnoreRuleDTOImpl extends IgnoreRuleDTOImpl implements JazzIgnoreRuleDTO {
		private PathDTO path;
		private String scope;
		private String pattern;

		public PathDTO getPath() { return path; }
		public void setPath(PathDTO value) { path = value; }
		public String getScope() { return scope; }
		public void setScope(String value) { scope = value; }
		public String getPattern() { return pattern; }
		public void setPattern(String value) { pattern = value; }
	}

	static class UnknownIgnoreRuleDTOImpl extends IgnoreRuleDTOImpl implements UnknownIgnoreRuleDTO {
		private String providerType;
		private String description;

		public String getProviderType() { return providerType; }
		public void setProviderType(String value) { providerType = value; }
		public String getDescription() { return description; }
		public void setDescription(String value) { description = value; }
	}
}
