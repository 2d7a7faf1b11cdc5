// Stand-in for the file system common library: factory of the REST data types of rest.debug.core, with their implementations.
package com.ibm.team.filesystem.common.internal.rest.debug.core;

import java.util.ArrayList;
import java.util.List;

public class DebugRestClientDTOFactory {
	public static final DebugRestClientDTOFactory eINSTANCE = new DebugRestClientDTOFactory();

	public MetronomeMethodDTO createMetronomeMethodDTO() { return new MetronomeMethodDTOImpl(); }
	public MetronomeRepoDTO createMetronomeRepoDTO() { return new MetronomeRepoDTOImpl(); }
	public MetronomeRootDTO createMetronomeRootDTO() { return new MetronomeRootDTOImpl(); }
	public MetronomeServiceDTO createMetronomeServiceDTO() { return new MetronomeServiceDTOImpl(); }

	static class MetronomeMethodDTOImpl implements MetronomeMethodDTO {
		private String name;
		private long callCount;
		private long elapsedTime;

		public String getName() { return name; }
		public void setName(String value) { name = value; }
		public long getCallCount() { return callCount; }
		public void setCallCount(long value) { callCount = value; }
		public long getElapsedTime() { return elapsedTime; }
		public void setElapsedTime(long value) { elapsedTime = value; }
	}

	static class MetronomeRepoDTOImpl implements MetronomeRepoDTO {
		private String uri;
		private String repoId;
		private final List<MetronomeServiceDTO> services = new ArrayList<>();

		public String getUri() { return uri; }
		public void setUri(String value) { uri = value; }
		public String getRepoId() { return repoId; }
		public void setRepoId(String value) { repoId = value; }
		public List<MetronomeServiceDTO> getServices() { return services; }
	}

	static class MetronomeRootDTOImpl implements MetronomeRootDTO {
		private final List<MetronomeRepoDTO> repos = new ArrayList<>();

		public List<MetronomeRepoDTO> getRepos() { return repos; }
	}

	static class MetronomeServiceDTOImpl implements MetronomeServiceDTO {
		private String name;
		private long callCount;
		private long elapsedTime;
		private final List<MetronomeMethodDTO> methods = new ArrayList<>();

		public String getName() { return name; }
		public void setName(String value) { name = value; }
		public long getCallCount() { return callCount; }
		public void setCallCount(long value) { callCount = value; }
		public long getElapsedTime() { return elapsedTime; }
		public void setElapsedTime(long value) { elapsedTime = value; }
		public List<MetronomeMethodDTO> getMethods() { return methods; }
	}
}
