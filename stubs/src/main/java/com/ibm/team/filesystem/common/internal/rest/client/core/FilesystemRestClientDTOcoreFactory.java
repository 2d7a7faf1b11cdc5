// Stand-in for the file system common library: factory of the REST data types of rest.client.core, with their implementations.
package com.ibm.team.filesystem.common.internal.rest.client.core;

import com.ibm.team.filesystem.common.internal.rest.client.locks.ContributorNameDTO;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the EMF-generated factory in the library, which is an interface whose eINSTANCE comes
 * from its generated implementation's init method, this stub is a plain class that builds
 * eINSTANCE with new. Its create methods return the plain field holders below, not EMF objects, so
 * setters just store the value and send no change notifications.
 */
public class FilesystemRestClientDTOcoreFactory {
	public static final FilesystemRestClientDTOcoreFactory eINSTANCE = new FilesystemRestClientDTOcoreFactory();

	public BaselineDTO createBaselineDTO() { return new BaselineDTOImpl(); }
	public BaselineHierarchyDTO createBaselineHierarchyDTO() { return new BaselineHierarchyDTOImpl(); }
	public BaselineSetDTO createBaselineSetDTO() { return new BaselineSetDTOImpl(); }
	public ChangeSetDTO createChangeSetDTO() { return new ChangeSetDTOImpl(); }
	public ComponentDTO createComponentDTO() { return new ComponentDTOImpl(); }
	public ComponentHierarchyDTO createComponentHierarchyDTO() { return new ComponentHierarchyDTOImpl(); }
	public ConfigurationDescriptor2DTO createConfigurationDescriptor2DTO() { return new ConfigurationDescriptor2DTOImpl(); }
	public ConfigurationDescriptorDTO createConfigurationDescriptorDTO() { return new ConfigurationDescriptorDTOImpl(); }
	public ConfigurationWithUncheckedInChanges2DTO createConfigurationWithUncheckedInChanges2DTO() { return new ConfigurationWithUncheckedInChanges2DTOImpl(); }
	public ConfigurationWithUncheckedInChangesDTO createConfigurationWithUncheckedInChangesDTO() { return new ConfigurationWithUncheckedInChangesDTOImpl(); }
	public ConnectionDescriptor2DTO createConnectionDescriptor2DTO() { return new ConnectionDescriptor2DTOImpl(); }
	public ConnectionDescriptorDTO createConnectionDescriptorDTO() { return new ConnectionDescriptorDTOImpl(); }
	public ExceptionDTO createExceptionDTO() { return new ExceptionDTOImpl(); }
	public PathDTO createPathDTO() { return new PathDTOImpl(); }
	public ReadScopeDTO createReadScopeDTO() { return new ReadScopeDTOImpl(); }
	public SandboxDTO createSandboxDTO() { return new SandboxDTOImpl(); }
	public ShareDTO createShareDTO() { return new ShareDTOImpl(); }
	public ShareableDTO createShareableDTO() { return new ShareableDTOImpl(); }
	public StackTraceElementDTO createStackTraceElementDTO() { return new StackTraceElementDTOImpl(); }
	public StatusDTO createStatusDTO() { return new StatusDTOImpl(); }
	public WorkspaceComponentDTO createWorkspaceComponentDTO() { return new WorkspaceComponentDTOImpl(); }
	public WorkspaceDTO createWorkspaceDTO() { return new WorkspaceDTOImpl(); }
	public WorkspaceDetailsDTO createWorkspaceDetailsDTO() { return new WorkspaceDetailsDTOImpl(); }
	public WorkspaceFlowEntryDTO createWorkspaceFlowEntryDTO() { return new WorkspaceFlowEntryDTOImpl(); }

	static class BaselineDTOImpl implements BaselineDTO {
		private String repositoryId;
		private BaselineHierarchyDTO hierarchy;
		private String comment;
		private String componentItemId;
		private String componentName;
		private long creationDate;
		private String creatorContributorItemId;
		private String creatorContributorName;
		private int id;
		private String itemId;
		private long modifiedDate;
		private String modifierContributorItemId;
		private String modifierContributorName;
		private String name;
		private String repositoryURL;
		private String tags;

		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
		public BaselineHierarchyDTO getHierarchy() { return hierarchy; }
		public void setHierarchy(BaselineHierarchyDTO value) { hierarchy = value; }
		public String getComment() { return comment; }
		public void setComment(String value) { comment = value; }
		public String getComponentItemId() { return componentItemId; }
		public void setComponentItemId(String value) { componentItemId = value; }
		public String getComponentName() { return componentName; }
		public void setComponentName(String value) { componentName = value; }
		public long getCreationDate() { return creationDate; }
		public void setCreationDate(long value) { creationDate = value; }
		public String getCreatorContributorItemId() { return creatorContributorItemId; }
		public void setCreatorContributorItemId(String value) { creatorContributorItemId = value; }
		public String getCreatorContributorName() { return creatorContributorName; }
		public void setCreatorContributorName(String value) { creatorContributorName = value; }
		public int getId() { return id; }
		public void setId(int value) { id = value; }
		public String getItemId() { return itemId; }
		public void setItemId(String value) { itemId = value; }
		public long getModifiedDate() { return modifiedDate; }
		public void setModifiedDate(long value) { modifiedDate = value; }
		public String getModifierContributorItemId() { return modifierContributorItemId; }
		public void setModifierContributorItemId(String value) { modifierContributorItemId = value; }
		public String getModifierContributorName() { return modifierContributorName; }
		public void setModifierContributorName(String value) { modifierContributorName = value; }
		public String getName() { return name; }
		public void setName(String value) { name = value; }
		public String getRepositoryURL() { return repositoryURL; }
		public void setRepositoryURL(String value) { repositoryURL = value; }
		public String getTags() { return tags; }
		public void setTags(String value) { tags = value; }
	}

	static class BaselineHierarchyDTOImpl implements BaselineHierarchyDTO {
		private boolean root;
		private String repositoryId;
		private boolean accessible;
		private String componentItemId;
		private final List<String> ancestorPath = new ArrayList<>();
		private final List<BaselineHierarchyDTO> subbaselines = new ArrayList<>();
		private boolean branchContainsCycles;
		private String comment;
		private String componentName;
		private long creationDate;
		private String creatorContributorItemId;
		private String creatorContributorName;
		private int id;
		private boolean inCycle;
		private String itemId;
		private long modifiedDate;
		private String modifierContributorItemId;
		private String modifierContributorName;
		private String name;
		private String repositoryURL;

		public boolean isRoot() { return root; }
		public void setRoot(boolean value) { root = value; }
		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
		public boolean isAccessible() { return accessible; }
		public void setAccessible(boolean value) { accessible = value; }
		public String getComponentItemId() { return componentItemId; }
		public void setComponentItemId(String value) { componentItemId = value; }
		public List<String> getAncestorPath() { return ancestorPath; }
		public List<BaselineHierarchyDTO> getSubbaselines() { return subbaselines; }
		public boolean isBranchContainsCycles() { return branchContainsCycles; }
		public void setBranchContainsCycles(boolean value) { branchContainsCycles = value; }
		public String getComment() { return comment; }
		public void setComment(String value) { comment = value; }
		public String getComponentName() { return componentName; }
		public void setComponentName(String value) { componentName = value; }
		public long getCreationDate() { return creationDate; }
		public void setCreationDate(long value) { creationDate = value; }
		public String getCreatorContributorItemId() { return creatorContributorItemId; }
		public void setCreatorContributorItemId(String value) { creatorContributorItemId = value; }
		public String getCreatorContributorName() { return creatorContributorName; }
		public void setCreatorContributorName(String value) { creatorContributorName = value; }
		public int getId() { return id; }
		public void setId(int value) { id = value; }
		public boolean isInCycle() { return inCycle; }
		public void setInCycle(boolean value) { inCycle = value; }
		public String getItemId() { return itemId; }
		public void setItemId(String value) { itemId = value; }
		public long getModifiedDate() { return modifiedDate; }
		public void setModifiedDate(long value) { modifiedDate = value; }
		public String getModifierContributorItemId() { return modifierContributorItemId; }
		public void setModifierContributorItemId(String value) { modifierContributorItemId = value; }
		public String getModifierContributorName() { return modifierContributorName; }
		public void setModifierContributorName(String value) { modifierContributorName = value; }
		public String getName() { return name; }
		public void setName(String value) { name = value; }
		public String getRepositoryURL() { return repositoryURL; }
		public void setRepositoryURL(String value) { repositoryURL = value; }
	}

	static class BaselineSetDTOImpl implements BaselineSetDTO {
		private String repositoryId;
		private final List<String> baselineItemIds = new ArrayList<>();
		private String comment;
		private long creationDate;
		private String creatorContributorItemId;
		private String itemId;
		private long modifiedDate;
		private String modifierContributorItemId;
		private String name;
		private String ownerWorkspaceItemId;
		private String repositoryURL;

		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
		public List<String> getBaselineItemIds() { return baselineItemIds; }
		public String getComment() { return comment; }
		public void setComment(String value) { comment = value; }
		public long getCreationDate() { return creationDate; }
		public void setCreationDate(long value) { creationDate = value; }
		public String getCreatorContributorItemId() { return creatorContributorItemId; }
		public void setCreatorContributorItemId(String value) { creatorContributorItemId = value; }
		public String getItemId() { return itemId; }
		public void setItemId(String value) { itemId = value; }
		public long getModifiedDate() { return modifiedDate; }
		public void setModifiedDate(long value) { modifiedDate = value; }
		public String getModifierContributorItemId() { return modifierContributorItemId; }
		public void setModifierContributorItemId(String value) { modifierContributorItemId = value; }
		public String getName() { return name; }
		public void setName(String value) { name = value; }
		public String getOwnerWorkspaceItemId() { return ownerWorkspaceItemId; }
		public void setOwnerWorkspaceItemId(String value) { ownerWorkspaceItemId = value; }
		public String getRepositoryURL() { return repositoryURL; }
		public void setRepositoryURL(String value) { repositoryURL = value; }
	}

	static class ChangeSetDTOImpl implements ChangeSetDTO {
		private String comment;
		private String itemId;
		private long lastChangeDate;

		public String getComment() { return comment; }
		public void setComment(String value) { comment = value; }
		public String getItemId() { return itemId; }
		public void setItemId(String value) { itemId = value; }
		public long getLastChangeDate() { return lastChangeDate; }
		public void setLastChangeDate(long value) { lastChangeDate = value; }
	}

	static class ComponentDTOImpl implements ComponentDTO {
		private String itemId;
		private String name;

		public String getItemId() { return itemId; }
		public void setItemId(String value) { itemId = value; }
		public String getName() { return name; }
		public void setName(String value) { name = value; }
	}

	static class ComponentHierarchyDTOImpl implements ComponentHierarchyDTO {
		private boolean root;
		private boolean inWorkspace;
		private boolean accessible;
		private String componentItemId;
		private final List<String> ancestorPath = new ArrayList<>();
		private final List<ComponentHierarchyDTO> subcomponents = new ArrayList<>();
		private boolean branchContainsCycles;
		private boolean inCycle;
		private String name;
		private String workspaceItemId;

		public boolean isRoot() { return root; }
		public void setRoot(boolean value) { root = value; }
		public boolean isInWorkspace() { return inWorkspace; }
		public void setInWorkspace(boolean value) { inWorkspace = value; }
		public boolean isAccessible() { return accessible; }
		public void setAccessible(boolean value) { accessible = value; }
		public String getComponentItemId() { return componentItemId; }
		public void setComponentItemId(String value) { componentItemId = value; }
		public List<String> getAncestorPath() { return ancestorPath; }
		public List<ComponentHierarchyDTO> getSubcomponents() { return subcomponents; }
		public boolean isBranchContainsCycles() { return branchContainsCycles; }
		public void setBranchContainsCycles(boolean value) { branchContainsCycles = value; }
		public boolean isInCycle() { return inCycle; }
		public void setInCycle(boolean value) { inCycle = value; }
		public String getName() { return name; }
		public void setName(String value) { name = value; }
		public String getWorkspaceItemId() { return workspaceItemId; }
		public void setWorkspaceItemId(String value) { workspaceItemId = value; }
	}

	static class ConfigurationDescriptor2DTOImpl implements ConfigurationDescriptor2DTO {
		private ConnectionDescriptor2DTO connection;
		private String componentItemId;

		public ConnectionDescriptor2DTO getConnection() { return connection; }
		public void setConnection(ConnectionDescriptor2DTO value) { connection = value; }
		public String getComponentItemId() { return componentItemId; }
		public void setComponentItemId(String value) { componentItemId = value; }
	}

	static class ConfigurationDescriptorDTOImpl implements ConfigurationDescriptorDTO {
		private ConnectionDescriptorDTO connection;
		private String componentItemId;

		public ConnectionDescriptorDTO getConnection() { return connection; }
		public void setConnection(ConnectionDescriptorDTO value) { connection = value; }
		public String getComponentItemId() { return componentItemId; }
		public void setComponentItemId(String value) { componentItemId = value; }
	}

	static class ConfigurationWithUncheckedInChanges2DTOImpl implements ConfigurationWithUncheckedInChanges2DTO {
		private ConfigurationDescriptor2DTO configuration;
		private int changeCount;

		public ConfigurationDescriptor2DTO getConfiguration() { return configuration; }
		public void setConfiguration(ConfigurationDescriptor2DTO value) { configuration = value; }
		public int getChangeCount() { return changeCount; }
		public void setChangeCount(int value) { changeCount = value; }
	}

	static class ConfigurationWithUncheckedInChangesDTOImpl implements ConfigurationWithUncheckedInChangesDTO {
		private ConfigurationDescriptorDTO configuration;
		private int changeCount;

		public ConfigurationDescriptorDTO getConfiguration() { return configuration; }
		public void setConfiguration(ConfigurationDescriptorDTO value) { configuration = value; }
		public int getChangeCount() { return changeCount; }
		public void setChangeCount(int value) { changeCount = value; }
	}

	static class ConnectionDescriptor2DTOImpl implements ConnectionDescriptor2DTO {
		private boolean isWorkspaceContext;
		private String contextItemId;
		private String repositoryId;

		public boolean isIsWorkspaceContext() { return isWorkspaceContext; }
		public void setIsWorkspaceContext(boolean value) { isWorkspaceContext = value; }
		public String getContextItemId() { return contextItemId; }
		public void setContextItemId(String value) { contextItemId = value; }
		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
	}

	static class ConnectionDescriptorDTOImpl implements ConnectionDescriptorDTO {
		private boolean isWorkspaceContext;
		private String repositoryId;
		private String repositoryURL;
		private String contextItemId;

		public boolean isIsWorkspaceContext() { return isWorkspaceContext; }
		public void setIsWorkspaceContext(boolean value) { isWorkspaceContext = value; }
		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
		public String getRepositoryURL() { return repositoryURL; }
		public void setRepositoryURL(String value) { repositoryURL = value; }
		public String getContextItemId() { return contextItemId; }
		public void setContextItemId(String value) { contextItemId = value; }
	}

	static class ExceptionDTOImpl implements ExceptionDTO {
		private String message;
		private final List<StackTraceElementDTO> stackTrace = new ArrayList<>();
		private ExceptionDTO cause;

		public String getMessage() { return message; }
		public void setMessage(String value) { message = value; }
		public List<StackTraceElementDTO> getStackTrace() { return stackTrace; }
		public ExceptionDTO getCause() { return cause; }
		public void setCause(ExceptionDTO value) { cause = value; }
	}

	static class PathDTOImpl implements PathDTO {
		private final List<String> segments = new ArrayList<>();

		public List<String> getSegments() { return segments; }
	}

	static class ReadScopeDTOImpl implements ReadScopeDTO {
		private String readScope;
		private IItemHandle defersTo;

		public String getReadScope() { return readScope; }
		public void setReadScope(String value) { readScope = value; }
		public IItemHandle getDefersTo() { return defersTo; }
		public void setDefersTo(IItemHandle value) { defersTo = value; }
	}

	static class SandboxDTOImpl implements SandboxDTO {
		private String sandboxPath;
		private boolean caseSensitive;
		private boolean corrupted;
		private boolean sandboxListening;
		private final List<ShareDTO> allShares = new ArrayList<>();

		public String getSandboxPath() { return sandboxPath; }
		public void setSandboxPath(String value) { sandboxPath = value; }
		public boolean isCaseSensitive() { return caseSensitive; }
		public void setCaseSensitive(boolean value) { caseSensitive = value; }
		public boolean isCorrupted() { return corrupted; }
		public void setCorrupted(boolean value) { corrupted = value; }
		public boolean isSandboxListening() { return sandboxListening; }
		public void setSandboxListening(boolean value) { sandboxListening = value; }
		public List<ShareDTO> getAllShares() { return allShares; }
	}

	static class ShareDTOImpl implements ShareDTO {
		private String componentName;
		private String rootVersionableItemType;
		private String sandboxPath;
		private PathDTO path;
		private boolean isWorkspaceContext;
		private String contextName;
		private String repositoryId;
		private boolean isLoadedWithAnotherName;
		private String componentItemId;
		private String contextItemId;
		private String rootVersionableItemId;

		public String getComponentName() { return componentName; }
		public void setComponentName(String value) { componentName = value; }
		public String getRootVersionableItemType() { return rootVersionableItemType; }
		public void setRootVersionableItemType(String value) { rootVersionableItemType = value; }
		public String getSandboxPath() { return sandboxPath; }
		public void setSandboxPath(String value) { sandboxPath = value; }
		public PathDTO getPath() { return path; }
		public void setPath(PathDTO value) { path = value; }
		public boolean isIsWorkspaceContext() { return isWorkspaceContext; }
		public void setIsWorkspaceContext(boolean value) { isWorkspaceContext = value; }
		public String getContextName() { return contextName; }
		public void setContextName(String value) { contextName = value; }
		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
		public boolean isIsLoadedWithAnotherName() { return isLoadedWithAnotherName; }
		public void setIsLoadedWithAnotherName(boolean value) { isLoadedWithAnotherName = value; }
		public String getComponentItemId() { return componentItemId; }
		public void setComponentItemId(String value) { componentItemId = value; }
		public String getContextItemId() { return contextItemId; }
		public void setContextItemId(String value) { contextItemId = value; }
		public String getRootVersionableItemId() { return rootVersionableItemId; }
		public void setRootVersionableItemId(String value) { rootVersionableItemId = value; }
	}

	static class ShareableDTOImpl implements ShareableDTO {
		private String sandboxPath;
		private PathDTO relativePath;

		public String getSandboxPath() { return sandboxPath; }
		public void setSandboxPath(String value) { sandboxPath = value; }
		public PathDTO getRelativePath() { return relativePath; }
		public void setRelativePath(PathDTO value) { relativePath = value; }
	}

	static class StackTraceElementDTOImpl implements StackTraceElementDTO {
		private String fileName;
		private int lineNumber;
		private String className;
		private String methodName;

		public String getFileName() { return fileName; }
		public void setFileName(String value) { fileName = value; }
		public int getLineNumber() { return lineNumber; }
		public void setLineNumber(int value) { lineNumber = value; }
		public String getClassName() { return className; }
		public void setClassName(String value) { className = value; }
		public String getMethodName() { return methodName; }
		public void setMethodName(String value) { methodName = value; }
	}

	static class StatusDTOImpl implements StatusDTO {
		private String pluginId;
		private int severity;
		private int code;
		private String message;
		private ExceptionDTO exception;
		private final List<StatusDTO> children = new ArrayList<>();

		public String getPluginId() { return pluginId; }
		public void setPluginId(String value) { pluginId = value; }
		public int getSeverity() { return severity; }
		public void setSeverity(int value) { severity = value; }
		public int getCode() { return code; }
		public void setCode(int value) { code = value; }
		public String getMessage() { return message; }
		public void setMessage(String value) { message = value; }
		public ExceptionDTO getException() { return exception; }
		public void setException(ExceptionDTO value) { exception = value; }
		public List<StatusDTO> getChildren() { return children; }
	}

	static class WorkspaceComponentDTOImpl implements WorkspaceComponentDTO {
		private String itemId;
		private final List<String> activeChangeSetIds = new ArrayList<>();
		private BaselineDTO baseline;
		private boolean atBaseline;
		private IAuditableHandle owner;
		private ReadScopeDTO readScope;
		private ContributorNameDTO lockedBy;
		private String currentChangeSetId;
		private String name;
		private String rootFolder;

		public String getItemId() { return itemId; }
		public void setItemId(String value) { itemId = value; }
		public List<String> getActiveChangeSetIds() { return activeChangeSetIds; }
		public BaselineDTO getBaseline() { return baseline; }
		public void setBaseline(BaselineDTO value) { baseline = value; }
		public boolean isAtBaseline() { return atBaseline; }
		public void setAtBaseline(boolean value) { atBaseline = value; }
		public IAuditableHandle getOwner() { return owner; }
		public void setOwner(IAuditableHandle value) { owner = value; }
		public ReadScopeDTO getReadScope() { return readScope; }
		public void setReadScope(ReadScopeDTO value) { readScope = value; }
		public ContributorNameDTO getLockedBy() { return lockedBy; }
		public void setLockedBy(ContributorNameDTO value) { lockedBy = value; }
		public String getCurrentChangeSetId() { return currentChangeSetId; }
		public void setCurrentChangeSetId(String value) { currentChangeSetId = value; }
		public String getName() { return name; }
		public void setName(String value) { name = value; }
		public String getRootFolder() { return rootFolder; }
		public void setRootFolder(String value) { rootFolder = value; }
	}

	static class WorkspaceDTOImpl implements WorkspaceDTO {
		private String itemId;
		private String name;
		private String repositoryId;
		private String repositoryURL;
		private boolean stream;

		public String getItemId() { return itemId; }
		public void setItemId(String value) { itemId = value; }
		public String getName() { return name; }
		public void setName(String value) { name = value; }
		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
		public String getRepositoryURL() { return repositoryURL; }
		public void setRepositoryURL(String value) { repositoryURL = value; }
		public boolean isStream() { return stream; }
		public void setStream(boolean value) { stream = value; }
	}

	static class WorkspaceDetailsDTOImpl implements WorkspaceDetailsDTO {
		private final List<WorkspaceComponentDTO> components = new ArrayList<>();
		private final List<ComponentHierarchyDTO> componentHierarchies = new ArrayList<>();
		private boolean useDefaultSandboxSubfolder;
		private final List<WorkspaceFlowEntryDTO> flowEntries = new ArrayList<>();
		private String repositoryId;
		private String exclusiveFileLockPatterns;
		private ContributorNameDTO lockedBy;
		private String description;
		private String itemId;
		private String name;
		private IAuditableHandle owner;
		private ReadScopeDTO readScope;
		private String repositoryURL;
		private String sandboxSubfolder;
		private boolean stream;

		public List<WorkspaceComponentDTO> getComponents() { return components; }
		public List<ComponentHierarchyDTO> getComponentHierarchies() { return componentHierarchies; }
		public boolean isUseDefaultSandboxSubfolder() { return useDefaultSandboxSubfolder; }
		public void setUseDefaultSandboxSubfolder(boolean value) { useDefaultSandboxSubfolder = value; }
		public List<WorkspaceFlowEntryDTO> getFlowEntries() { return flowEntries; }
		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
		public String getExclusiveFileLockPatterns() { return exclusiveFileLockPatterns; }
		public void setExclusiveFileLockPatterns(String value) { exclusiveFileLockPatterns = value; }
		public ContributorNameDTO getLockedBy() { return lockedBy; }
		public void setLockedBy(ContributorNameDTO value) { lockedBy = value; }
		public String getDescription() { return description; }
		public void setDescription(String value) { description = value; }
		public String getItemId() { return itemId; }
		public void setItemId(String value) { itemId = value; }
		public String getName() { return name; }
		public void setName(String value) { name = value; }
		public IAuditableHandle getOwner() { return owner; }
		public void setOwner(IAuditableHandle value) { owner = value; }
		public ReadScopeDTO getReadScope() { return readScope; }
		public void setReadScope(ReadScopeDTO value) { readScope = value; }
		public String getRepositoryURL() { return repositoryURL; }
		public void setRepositoryURL(String value) { repositoryURL = value; }
		public String getSandboxSubfolder() { return sandboxSubfolder; }
		public void setSandboxSubfolder(String value) { sandboxSubfolder = value; }
		public boolean isStream() { return stream; }
		public void setStream(boolean value) { stream = value; }
	}

	static class WorkspaceFlowEntryDTOImpl implements WorkspaceFlowEntryDTO {
		private boolean incomingFlow;
		private boolean outgoingFlow;
		private String repositoryId;
		private boolean currentIncomingFlow;
		private boolean currentOutgoingFlow;
		private boolean defaultIncomingFlow;
		private boolean defaultOutgoingFlow;
		private final List<String> scopedComponentItemIds = new ArrayList<>();
		private String repositoryURL;
		private String workspaceItemId;

		public boolean isIncomingFlow() { return incomingFlow; }
		public void setIncomingFlow(boolean value) { incomingFlow = value; }
		public boolean isOutgoingFlow() { return outgoingFlow; }
		public void setOutgoingFlow(boolean value) { outgoingFlow = value; }
		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
		public boolean isCurrentIncomingFlow() { return currentIncomingFlow; }
		public void setCurrentIncomingFlow(boolean value) { currentIncomingFlow = value; }
		public boolean isCurrentOutgoingFlow() { return currentOutgoingFlow; }
		public void setCurrentOutgoingFlow(boolean value) { currentOutgoingFlow = value; }
		public boolean isDefaultIncomingFlow() { return defaultIncomingFlow; }
		public void setDefaultIncomingFlow(boolean value) { defaultIncomingFlow = value; }
		public boolean isDefaultOutgoingFlow() { return defaultOutgoingFlow; }
		public void setDefaultOutgoingFlow(boolean value) { defaultOutgoingFlow = value; }
		public List<String> getScopedComponentItemIds() { return scopedComponentItemIds; }
		public String getRepositoryURL() { return repositoryURL; }
		public void setRepositoryURL(String value) { repositoryURL = value; }
		public String getWorkspaceItemId() { return workspaceItemId; }
		public void setWorkspaceItemId(String value) { workspaceItemId = value; }
	}
}
