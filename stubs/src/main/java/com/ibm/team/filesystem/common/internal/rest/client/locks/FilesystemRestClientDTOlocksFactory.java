// Stand-in for the file system common library: factory of the REST data types of rest.client.locks, with their implementations.
package com.ibm.team.filesystem.common.internal.rest.client.locks;

import java.util.ArrayList;
import java.util.List;

public class FilesystemRestClientDTOlocksFactory {
	/**
	 * Here eINSTANCE is a plain object made once by this class, whereas in the library the factory
	 * is EMF-generated and its eINSTANCE comes from init(), which first looks up the factory
	 * registered for its package.
	 */
	public static final FilesystemRestClientDTOlocksFactory eINSTANCE = new FilesystemRestClientDTOlocksFactory();

	public ComponentLockReportDTO createComponentLockReportDTO() { return new ComponentLockReportDTOImpl(); }
	public ContributorNameDTO createContributorNameDTO() { return new ContributorNameDTOImpl(); }
	public StreamLockReportDTO createStreamLockReportDTO() { return new StreamLockReportDTOImpl(); }
	public VersionableLockDTO createVersionableLockDTO() { return new VersionableLockDTOImpl(); }

	static class ComponentLockReportDTOImpl implements ComponentLockReportDTO {
		/**
		 * This stub uses an ArrayList, which accepts nulls and duplicates; an EMF reference list
		 * in the library ignores a second add of the same object and rejects null.
		 */
		private final List<VersionableLockDTO> versionableLocks = new ArrayList<>();
		private String componentItemId;

		public List<VersionableLockDTO> getVersionableLocks() { return versionableLocks; }
		public String getComponentItemId() { return componentItemId; }
		public void setComponentItemId(String value) { componentItemId = value; }
	}

	static class ContributorNameDTOImpl implements ContributorNameDTO {
		private String contributorItemId;
		private boolean currentUser;
		private String name;
		private String userId;

		public String getContributorItemId() { return contributorItemId; }
		public void setContributorItemId(String value) { contributorItemId = value; }
		public boolean isCurrentUser() { return currentUser; }
		public void setCurrentUser(boolean value) { currentUser = value; }
		public String getName() { return name; }
		public void setName(String value) { name = value; }
		public String getUserId() { return userId; }
		public void setUserId(String value) { userId = value; }
	}

	static class StreamLockReportDTOImpl implements StreamLockReportDTO {
		private final List<ComponentLockReportDTO> componentLockReports = new ArrayList<>();
		private String streamItemId;
		private String streamName;

		public List<ComponentLockReportDTO> getComponentLockReports() { return componentLockReports; }
		public String getStreamItemId() { return streamItemId; }
		public void setStreamItemId(String value) { streamItemId = value; }
		public String getStreamName() { return streamName; }
		public void setStreamName(String value) { streamName = value; }
	}

	static class VersionableLockDTOImpl implements VersionableLockDTO {
		private String contributorItemId;
		private String versionableItemId;

		public String getContributorItemId() { return contributorItemId; }
		public void setContributorItemId(String value) { contributorItemId = value; }
		public String getVersionableItemId() { return versionableItemId; }
		public void setVersionableItemId(String value) { versionableItemId = value; }
	}
}
