// Stand-in for the file system common library: factory of the REST data types of rest.client.resource, with their implementations.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

import com.ibm.team.filesystem.common.internal.rest.client.changeset.BackupInShedDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;
import com.ibm.team.filesystem.common.internal.rest.client.ignores.IgnoreRuleDTO;
import com.ibm.team.repository.common.IItemHandle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each create method returns a new plain object. Its fields hold only what its setters are given:
 * booleans start false, references start null, and each list or map starts empty and belongs to
 * that object. Unlike the library's EMF-generated factory and objects, nothing here sends change
 * notifications or records whether a feature was set.
 */
public class FilesystemRestClientDTOresourceFactory {
	/**
	 * A plain singleton built with the constructor, unlike the library, where this instance is
	 * initialised through the EMF package registry.
	 */
	public static final FilesystemRestClientDTOresourceFactory eINSTANCE = new FilesystemRestClientDTOresourceFactory();

	public ChangeSummaryDTO createChangeSummaryDTO() { return new ChangeSummaryDTOImpl(); }
	public CustomAttributesDTO createCustomAttributesDTO() { return new CustomAttributesDTOImpl(); }
	public EncodingErrorDTO createEncodingErrorDTO() { return new EncodingErrorDTOImpl(); }
	public FileLinkTypeDTO createFileLinkTypeDTO() { return new FileLinkTypeDTOImpl(); }
	public FilePropertiesDTO createFilePropertiesDTO() { return new FilePropertiesDTOImpl(); }
	public IgnoreReasonDTO createIgnoreReasonDTO() { return new IgnoreReasonDTOImpl(); }
	public InvalidPropertyDTO createInvalidPropertyDTO() { return new InvalidPropertyDTOImpl(); }
	public LineDelimiterErrorDTO createLineDelimiterErrorDTO() { return new LineDelimiterErrorDTOImpl(); }
	public MagicDTO createMagicDTO() { return new MagicDTOImpl(); }
	public MimeTypeErrorDTO createMimeTypeErrorDTO() { return new MimeTypeErrorDTOImpl(); }
	public OslcFileLinkDTO createOslcFileLinkDTO() { return new OslcFileLinkDTOImpl(); }
	public PermissionsContextDTO createPermissionsContextDTO() { return new PermissionsContextDTOImpl(); }
	public PropertyFailureDTO createPropertyFailureDTO() { return new PropertyFailureDTOImpl(); }
	public RelatedArtifactsDTO createRelatedArtifactsDTO() { return new RelatedArtifactsDTOImpl(); }
	public ResourcePropertiesDTO createResourcePropertiesDTO() { return new ResourcePropertiesDTOImpl(); }
	public ResourcePropertyChangeResultDTO createResourcePropertyChangeResultDTO() { return new ResourcePropertyChangeResultDTOImpl(); }
	public ResourcesDTO createResourcesDTO() { return new ResourcesDTOImpl(); }
	public SandboxPathsResultDTO createSandboxPathsResultDTO() { return new SandboxPathsResultDTOImpl(); }
	public SymlinkPropertiesDTO createSymlinkPropertiesDTO() { return new SymlinkPropertiesDTOImpl(); }
	public SymlinkWarningDTO createSymlinkWarningDTO() { return new SymlinkWarningDTOImpl(); }

	static class ChangeSummaryDTOImpl implements ChangeSummaryDTO {
		private String newPathHint;
		private String afterStateId;
		private String beforeStateId;
		private String lastMergeState;
		private String pathHint;

		public String getNewPathHint() { return newPathHint; }
		public void setNewPathHint(String value) { newPathHint = value; }
		public String getAfterStateId() { return afterStateId; }
		public void setAfterStateId(String value) { afterStateId = value; }
		public String getBeforeStateId() { return beforeStateId; }
		public void setBeforeStateId(String value) { beforeStateId = value; }
		public String getLastMergeState() { return lastMergeState; }
		public void setLastMergeState(String value) { lastMergeState = value; }
		public String getPathHint() { return pathHint; }
		public void setPathHint(String value) { pathHint = value; }
	}

	static class CustomAttributesDTOImpl implements CustomAttributesDTO {
		private String fullPath;
		private final Map<String, String> customAttributes = new HashMap<>();
		private String itemId;

		public String getFullPath() { return fullPath; }
		public void setFullPath(String value) { fullPath = value; }
		public Map<String, String> getCustomAttributes() { return customAttributes; }
		public String getItemId() { return itemId; }
		public void setItemId(String value) { itemId = value; }
	}

	static class EncodingErrorDTOImpl implements EncodingErrorDTO {
		private ShareableDTO shareable;
		private boolean malformedContent;
		private boolean unknownEncoding;
		private boolean atomicCommit;
		private String predecessorEncoding;
		private String encoding;
		private boolean directionProvided;

		public ShareableDTO getShareable() { return shareable; }
		public void setShareable(ShareableDTO value) { shareable = value; }
		public boolean isMalformedContent() { return malformedContent; }
		public void setMalformedContent(boolean value) { malformedContent = value; }
		public boolean isUnknownEncoding() { return unknownEncoding; }
		public void setUnknownEncoding(boolean value) { unknownEncoding = value; }
		public boolean isAtomicCommit() { return atomicCommit; }
		public void setAtomicCommit(boolean value) { atomicCommit = value; }
		public String getPredecessorEncoding() { return predecessorEncoding; }
		public void setPredecessorEncoding(String value) { predecessorEncoding = value; }
		public String getEncoding() { return encoding; }
		public void setEncoding(String value) { encoding = value; }
		public boolean isDirectionProvided() { return directionProvided; }
		public void setDirectionProvided(boolean value) { directionProvided = value; }
	}

	static class FileLinkTypeDTOImpl implements FileLinkTypeDTO {
		private String linkTypeIcon;
		private String linkTypeID;
		private String linkTypeInstance;
		private String linkTypeLabel;

		public String getLinkTypeIcon() { return linkTypeIcon; }
		public void setLinkTypeIcon(String value) { linkTypeIcon = value; }
		public String getLinkTypeID() { return linkTypeID; }
		public void setLinkTypeID(String value) { linkTypeID = value; }
		public String getLinkTypeInstance() { return linkTypeInstance; }
		public void setLinkTypeInstance(String value) { linkTypeInstance = value; }
		public String getLinkTypeLabel() { return linkTypeLabel; }
		public void setLinkTypeLabel(String value) { linkTypeLabel = value; }
	}

	static class FilePropertiesDTOImpl implements FilePropertiesDTO {
		private String contentType;
		private String lineDelimiter;
		private String originalContentType;
		private String originalLineDelimiter;
		private boolean executable;
		private String encoding;
		private boolean originalExecutable;
		private String originalEncoding;

		public String getContentType() { return contentType; }
		public void setContentType(String value) { contentType = value; }
		public String getLineDelimiter() { return lineDelimiter; }
		public void setLineDelimiter(String value) { lineDelimiter = value; }
		public String getOriginalContentType() { return originalContentType; }
		public void setOriginalContentType(String value) { originalContentType = value; }
		public String getOriginalLineDelimiter() { return originalLineDelimiter; }
		public void setOriginalLineDelimiter(String value) { originalLineDelimiter = value; }
		public boolean isExecutable() { return executable; }
		public void setExecutable(boolean value) { executable = value; }
		public String getEncoding() { return encoding; }
		public void setEncoding(String value) { encoding = value; }
		public boolean isOriginalExecutable() { return originalExecutable; }
		public void setOriginalExecutable(boolean value) { originalExecutable = value; }
		public String getOriginalEncoding() { return originalEncoding; }
		public void setOriginalEncoding(String value) { originalEncoding = value; }
	}

	static class IgnoreReasonDTOImpl implements IgnoreReasonDTO {
		private PathDTO inheritsFrom;
		private final List<IgnoreRuleDTO> rules = new ArrayList<>();

		public PathDTO getInheritsFrom() { return inheritsFrom; }
		public void setInheritsFrom(PathDTO value) { inheritsFrom = value; }
		public List<IgnoreRuleDTO> getRules() { return rules; }
	}

	static class InvalidPropertyDTOImpl implements InvalidPropertyDTO {
		private String propertyName;
		private String reason;

		public String getPropertyName() { return propertyName; }
		public void setPropertyName(String value) { propertyName = value; }
		public String getReason() { return reason; }
		public void setReason(String value) { reason = value; }
	}

	static class LineDelimiterErrorDTOImpl implements LineDelimiterErrorDTO {
		private PathDTO fileName;
		private ShareDTO share;
		private String reason;
		private String lineDelimiter;

		public PathDTO getFileName() { return fileName; }
		public void setFileName(PathDTO value) { fileName = value; }
		public ShareDTO getShare() { return share; }
		public void setShare(ShareDTO value) { share = value; }
		public String getReason() { return reason; }
		public void setReason(String value) { reason = value; }
		public String getLineDelimiter() { return lineDelimiter; }
		public void setLineDelimiter(String value) { lineDelimiter = value; }
	}

	static class MagicDTOImpl implements MagicDTO {
		private String pattern;
		private String encoding;
		private String lineDelimiter;
		private String mimeType;
		private boolean builtIn;

		public String getPattern() { return pattern; }
		public void setPattern(String value) { pattern = value; }
		public String getEncoding() { return encoding; }
		public void setEncoding(String value) { encoding = value; }
		public String getLineDelimiter() { return lineDelimiter; }
		public void setLineDelimiter(String value) { lineDelimiter = value; }
		public String getMimeType() { return mimeType; }
		public void setMimeType(String value) { mimeType = value; }
		public boolean isBuiltIn() { return builtIn; }
		public void setBuiltIn(boolean value) { builtIn = value; }
	}

	static class MimeTypeErrorDTOImpl implements MimeTypeErrorDTO {
		private PathDTO fileName;
		private ShareDTO share;
		private String mimeType;

		public PathDTO getFileName() { return fileName; }
		public void setFileName(PathDTO value) { fileName = value; }
		public ShareDTO getShare() { return share; }
		public void setShare(ShareDTO value) { share = value; }
		public String getMimeType() { return mimeType; }
		public void setMimeType(String value) { mimeType = value; }
	}

	static class OslcFileLinkDTOImpl implements OslcFileLinkDTO {
		private boolean isOutgoingLink;
		private String oslcRelationshipUri;
		private String relatedArtifactUri;
		private String relationshipDisplayName;
		private String relationshipIcon;

		public boolean isIsOutgoingLink() { return isOutgoingLink; }
		public void setIsOutgoingLink(boolean value) { isOutgoingLink = value; }
		public String getOslcRelationshipUri() { return oslcRelationshipUri; }
		public void setOslcRelationshipUri(String value) { oslcRelationshipUri = value; }
		public String getRelatedArtifactUri() { return relatedArtifactUri; }
		public void setRelatedArtifactUri(String value) { relatedArtifactUri = value; }
		public String getRelationshipDisplayName() { return relationshipDisplayName; }
		public void setRelationshipDisplayName(String value) { relationshipDisplayName = value; }
		public String getRelationshipIcon() { return relationshipIcon; }
		public void setRelationshipIcon(String value) { relationshipIcon = value; }
	}

	static class PermissionsContextDTOImpl implements PermissionsContextDTO {
		private IItemHandle readContext;
		private boolean accessible;

		public IItemHandle getReadContext() { return readContext; }
		public void setReadContext(IItemHandle value) { readContext = value; }
		public boolean isAccessible() { return accessible; }
		public void setAccessible(boolean value) { accessible = value; }
	}

	static class PropertyFailureDTOImpl implements PropertyFailureDTO {
		private PathDTO fileName;
		private ShareDTO share;
		private final List<InvalidPropertyDTO> invalidProperties = new ArrayList<>();

		public PathDTO getFileName() { return fileName; }
		public void setFileName(PathDTO value) { fileName = value; }
		public ShareDTO getShare() { return share; }
		public void setShare(ShareDTO value) { share = value; }
		public List<InvalidPropertyDTO> getInvalidProperties() { return invalidProperties; }
	}

	static class RelatedArtifactsDTOImpl implements RelatedArtifactsDTO {
		private final List<OslcFileLinkDTO> relatedArtifacts = new ArrayList<>();

		public List<OslcFileLinkDTO> getRelatedArtifacts() { return relatedArtifacts; }
	}

	static class ResourcePropertiesDTOImpl implements ResourcePropertiesDTO {
		private String itemId;
		private boolean remote;
		private String versionableItemType;
		private PermissionsContextDTO permissionsContext;
		private String fullPath;
		private ShareableDTO path;
		private boolean local;
		private boolean shared;
		private ShareDTO share;
		private boolean ignored;
		private boolean dirty;
		private FilePropertiesDTO fileProperties;
		private SymlinkPropertiesDTO symlinkProperties;
		private final Map<String, String> userProperties = new HashMap<>();
		private PathDTO remotePath;
		private IgnoreReasonDTO ignoreReason;
		private String stateId;

		public String getItemId() { return itemId; }
		public void setItemId(String value) { itemId = value; }
		public boolean isRemote() { return remote; }
		public void setRemote(boolean value) { remote = value; }
		public String getVersionableItemType() { return versionableItemType; }
		public void setVersionableItemType(String value) { versionableItemType = value; }
		public PermissionsContextDTO getPermissionsContext() { return permissionsContext; }
		public void setPermissionsContext(PermissionsContextDTO value) { permissionsContext = value; }
		public String getFullPath() { return fullPath; }
		public void setFullPath(String value) { fullPath = value; }
		public ShareableDTO getPath() { return path; }
		public void setPath(ShareableDTO value) { path = value; }
		public boolean isLocal() { return local; }
		public void setLocal(boolean value) { local = value; }
		public boolean isShared() { return shared; }
		public void setShared(boolean value) { shared = value; }
		public ShareDTO getShare() { return share; }
		public void setShare(ShareDTO value) { share = value; }
		public boolean isIgnored() { return ignored; }
		public void setIgnored(boolean value) { ignored = value; }
		public boolean isDirty() { return dirty; }
		public void setDirty(boolean value) { dirty = value; }
		public FilePropertiesDTO getFileProperties() { return fileProperties; }
		public void setFileProperties(FilePropertiesDTO value) { fileProperties = value; }
		public SymlinkPropertiesDTO getSymlinkProperties() { return symlinkProperties; }
		public void setSymlinkProperties(SymlinkPropertiesDTO value) { symlinkProperties = value; }
		public Map<String, String> getUserProperties() { return userProperties; }
		public PathDTO getRemotePath() { return remotePath; }
		public void setRemotePath(PathDTO value) { remotePath = value; }
		public IgnoreReasonDTO getIgnoreReason() { return ignoreReason; }
		public void setIgnoreReason(IgnoreReasonDTO value) { ignoreReason = value; }
		public String getStateId() { return stateId; }
		public void setStateId(String value) { stateId = value; }
	}

	static class ResourcePropertyChangeResultDTOImpl implements ResourcePropertyChangeResultDTO {
		private final List<PropertyFailureDTO> propertyFailures = new ArrayList<>();
		private final List<BackupInShedDTO> backedUpToShed = new ArrayList<>();
		private boolean cancelled;
		private final List<LineDelimiterErrorDTO> lineDelimiterFailures = new ArrayList<>();
		private final List<MimeTypeErrorDTO> mimeTypeFailures = new ArrayList<>();
		private final List<ShareableDTO> executableFailures = new ArrayList<>();

		public List<PropertyFailureDTO> getPropertyFailures() { return propertyFailures; }
		public List<BackupInShedDTO> getBackedUpToShed() { return backedUpToShed; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
		public List<LineDelimiterErrorDTO> getLineDelimiterFailures() { return lineDelimiterFailures; }
		public List<MimeTypeErrorDTO> getMimeTypeFailures() { return mimeTypeFailures; }
		public List<ShareableDTO> getExecutableFailures() { return executableFailures; }
	}

	static class ResourcesDTOImpl implements ResourcesDTO {
		private final List<ResourcePropertiesDTO> resourceProperties = new ArrayList<>();

		public List<ResourcePropertiesDTO> getResourceProperties() { return resourceProperties; }
	}

	static class SandboxPathsResultDTOImpl implements SandboxPathsResultDTO {
		private final List<ShareableDTO> paths = new ArrayList<>();

		public List<ShareableDTO> getPaths() { return paths; }
	}

	static class SymlinkPropertiesDTOImpl implements SymlinkPropertiesDTO {
		private String type;

		public String getType() { return type; }
		public void setType(String value) { type = value; }
	}

	static class SymlinkWarningDTOImpl implements SymlinkWarningDTO {
		private String target;
		private String location;
		private String sandboxLocation;
		private String type;

		public String getTarget() { return target; }
		public void setTarget(String value) { target = value; }
		public String getLocation() { return location; }
		public void setLocation(String value) { location = value; }
		public String getSandboxLocation() { return sandboxLocation; }
		public void setSandboxLocation(String value) { sandboxLocation = value; }
		public String getType() { return type; }
		public void setType(String value) { type = value; }
	}
}
