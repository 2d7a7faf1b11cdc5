/*
 * Turns the source-control model's current patch and accept-queue state into REST transfer
 * objects, and runs the patch operations behind the REST calls: abort, complete, create and update
 * of the current patch, and processing of the accept queue. Conversion goes top down:
 * asCurrentPortDTO calls asPortChangeDto for each versionable change, which calls
 * asChangeDetailDto for each detail, and the small switch helpers turn integer codes into wire
 * strings. Each operation method follows one sequence: get the workspace connection, create an
 * empty result DTO, build a dilemma handler, configure and run the operation, then read the patch
 * again to fill the result. The handler's callbacks write straight into the result's own lists and
 * answer with instructions fixed before the run. All members are static and keep no state between
 * calls.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.AbortCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CloseChangeSetsDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CompleteCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CreateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IAbortCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.ICompleteCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.ICreateCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.IProcessAcceptQueueOperation;
import com.ibm.team.filesystem.client.operations.IUpdateCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ProcessAcceptQueueDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAbortCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCloseChangeSetsDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCompleteChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCompleteCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsExternalTool;
import com.ibm.team.filesystem.client.rest.parameters.ParmsProcessAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateCurrentPatch;
import com.ibm.team.filesystem.common.IContentChangeDetail;
import com.ibm.team.filesystem.common.IContentTypeChangeDetail;
import com.ibm.team.filesystem.common.IEncodingChangeDetail;
import com.ibm.team.filesystem.common.IExecutableBitChangeDetail;
import com.ibm.team.filesystem.common.ILineDelimiterChangeDetail;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ISymbolicLinkChangeDetail;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.CompleteChangeSetsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ChangeSetDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.FilesystemRestClientDTOcoreFactory;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.AbortCurrentPatchResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.AcceptQueueDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.ChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.ChangeSetSourceDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.CompleteCurrentPatchResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.ContentChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.ContentTypeChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.CurrentPatchDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.EncodingChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.ExecuteBitChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.FilesystemRestClientDTOpatchFactory;
import com.ibm.team.filesystem.common.internal.rest.client.patch.LineDelimiterChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.MoveChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.PageDescriptorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.ProcessAcceptQueueResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.PropertyChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.SymbolicLinkChangeDetailDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.UpdateCurrentPatchResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.VersionableChangeDTO;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IChangeSetSourcesPage;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IMoveChangeDetail;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.IPatchChangeSetSource;
import com.ibm.team.scm.common.IPropertyChangeDetail;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableChangeInput;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Holds no fields, so its helpers only share the DTO objects passed between them during one call.
 */
public class PortsDTOUtil {
    /**
     * Wraps a change set handle as a source DTO. Null gives null. The type is always "changeset"
     * and no description is set, unlike asChangeSetSourceDTO, which reads the type from the
     * source.
     */
    public static ChangeSetSourceDTO asPortSourceDTO(IChangeSetHandle changeSet) {
        if (changeSet == null) {
            return null;
        }
        ChangeSetSourceDTO csps = FilesystemRestClientDTOpatchFactory.eINSTANCE.createChangeSetSourceDTO();
        // The DTO carries the item's UUID as a string, not the handle itself, so the REST layer
        // can serialize it.
        csps.setSourceId(changeSet.getItemId().getUuidValue());
        csps.setSourceType("changeset"); //$NON-NLS-1$
    	return csps;
    }
    
    /**
     * Builds the DTO for one entry of the accept queue. portSource must not be null, because its
     * source id is read at once. Only patch sources get a description, made from the number of
     * input changes they carry.
     */
    private static ChangeSetSourceDTO asChangeSetSourceDTO(IChangeSetSource portSource) {
        ChangeSetSourceDTO csps = FilesystemRestClientDTOpatchFactory.eINSTANCE.createChangeSetSourceDTO();
        csps.setSourceId(portSource.getSourceId().getUuidValue());
        csps.setSourceType(getSourceType(portSource));
        if (portSource instanceof IPatchChangeSetSource) {
            IPatchChangeSetSource patchSource = (IPatchChangeSetSource)portSource;
            csps.setDescription(getDescription(patchSource));
        }
        return csps;
    }

    /**
     * Same as asChangeSetSourceDTO, but the description for a current patch counts the versionable
     * changes now in that patch rather than the changes in the source's input.
     */
    private static ChangeSetSourceDTO getChangeSetSourceDTO(ICurrentPatch currentPort) {
        IChangeSetSource source = currentPort.getSource();
        ChangeSetSourceDTO changeSetSourceDTO = asChangeSetSourceDTO(source);
        // source type 1 is a change set
        if (source.getSourceType()!=1) {
            // The description already set from the input count is replaced here, so a patch whose
            // current patch has 3 versionable changes reads as PortsDTOUtil_7 bound with 3,
            // whatever the input held.
            changeSetSourceDTO.setDescription(getPatchDescription(currentPort.getVersionableChanges().size()));
        }
        return changeSetSourceDTO;
    }

    /**
     * Counts the versionable change inputs of the patch source and formats that count.
     */
    private static String getDescription(IPatchChangeSetSource patchSource) {
        List<IVersionableChangeInput> changes = patchSource.getInput().getChanges();
        int size = changes.size();
        return getPatchDescription(size);
    }

    /**
     * Picks the singular message only when size is exactly 1. Every other count, 0 included, goes
     * through the plural pattern, so 0 gives PortsDTOUtil_7 bound with 0.
     */
    private static String getPatchDescription(int size) {
        if (size==1) {
            return Messages.PortsDTOUtil_6;
        }
        return NLS.bind(Messages.PortsDTOUtil_7, size);
    }

    /**
     * Code 1 gives "changeset". Every other value, including unknown codes, gives "patch".
     */
    private static String getSourceType(IChangeSetSource portSource) {
        if (portSource.getSourceType()==1) {
            return "changeset"; //$NON-NLS-1$
        } else {
            return "patch"; //$NON-NLS-1$
        }
    }
    
    /**
     * Converts the whole current patch, with its source, target change set, component, workspace
     * and every versionable change. Null in gives null out, and getPortData and
     * processPendingPorts rely on that. Component and workspace are dereferenced without checks,
     * so the patch must have both.
     */
    public static CurrentPatchDTO asCurrentPortDTO(ICurrentPatch currentPort) {
        if (currentPort == null) {
            return null;
        }
        CurrentPatchDTO cpDto = FilesystemRestClientDTOpatchFactory.eINSTANCE.createCurrentPatchDTO();
        cpDto.setSource(getChangeSetSourceDTO(currentPort));
        // A current patch may have no target change set yet. Then the target id stays unset
        // instead of failing.
        if (currentPort.getTargetChangeSet() != null) {
            cpDto.setTargetChangeSetId(currentPort.getTargetChangeSet().getItemId().getUuidValue());
        }
        cpDto.setComponentId(currentPort.getComponent().getItemId().getUuidValue());
        cpDto.setWorkspaceId(currentPort.getWorkspace().getItemId().getUuidValue());
        // Changes are added in the order getVersionableChanges returns them, and each one brings
        // its own nested detail DTOs.
        for (IVersionableChange portChange : currentPort.getVersionableChanges()) {
            VersionableChangeDTO pcDto = asPortChangeDto(portChange);
            cpDto.getChanges().add(pcDto);
        }
    
        return cpDto;
    }

    /**
     * Builds the accept-queue view for one component: the current patch if there is one, plus one
     * page of queued sources when a page descriptor is given. With a null descriptor the result
     * holds at most the current patch, and no server fetch of the queue happens.
     */
    public static AcceptQueueDTO getPortData(IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle, IPageDescriptor pageDescriptor, IProgressMonitor monitor)
        throws TeamRepositoryException {
        
        AcceptQueueDTO portsDTO = FilesystemRestClientDTOpatchFactory.eINSTANCE.createAcceptQueueDTO();
        ICurrentPatch currentPort = workspaceConnection.getCurrentPatch(componentHandle);
        CurrentPatchDTO cpDto = asCurrentPortDTO(currentPort);
        // No current patch leaves the field unset rather than holding an empty DTO.
        if (cpDto != null) {
            portsDTO.setCurrentPatch(cpDto);
        }
        if (pageDescriptor != null) {
            int maxPageSize = pageDescriptor.getMaxPageSize();
            // The progress total is the page size, so a page of 50 sources gives the fetch 50
            // units of work.
            SubMonitor progress = SubMonitor.convert(monitor, maxPageSize);
            IChangeSetSourcesPage page = workspaceConnection.fetchFromAcceptQueue(pageDescriptor, progress);
            for (IChangeSetSource portSource : page.getChangeSetSources()) {
                ChangeSetSourceDTO csps = asChangeSetSourceDTO(portSource);
                portsDTO.getAcceptQueue().add(csps);
            }
            // The descriptor is replaced by the one the server returned, so the start index, total
            // size and sync time in the DTO describe the page actually fetched, not the one asked
            // for.
            pageDescriptor = page.getPageDescriptor();
            PageDescriptorDTO pageDescriptorDTO = FilesystemRestClientDTOpatchFactory.eINSTANCE.createPageDescriptorDTO();
            pageDescriptorDTO.setRepositoryURI(workspaceConnection.teamRepository().getRepositoryURI());
            pageDescriptorDTO.setWorkspaceID(pageDescriptor.getWorkspace().getItemId().getUuidValue());
            // The component id comes from the caller's handle, while the workspace id comes from
            // the returned descriptor.
            pageDescriptorDTO.setComponentID(componentHandle.getItemId().getUuidValue());
            pageDescriptorDTO.setMaxPageSize(pageDescriptor.getMaxPageSize());
            pageDescriptorDTO.setStartIndex(pageDescriptor.getStartIndex());
            pageDescriptorDTO.setTotalSize(pageDescriptor.getTotalSize());
            pageDescriptorDTO.setSyncTime(pageDescriptor.getSyncTime());
            portsDTO.setPageDescriptor(pageDescriptorDTO);
            
        }
        
        return portsDTO;
        
    }
    
    /**
     * Flattens one versionable change into a DTO: identity and item type, name, parent path, kind
     * and change type as strings, resolved state, incidental reasons, state ids, child change ids,
     * the change it depends on, and every change detail. portChange must not be null.
     */
    private static VersionableChangeDTO asPortChangeDto(IVersionableChange portChange) {
        IVersionableChange vc = portChange;
        VersionableChangeDTO vcd = FilesystemRestClientDTOpatchFactory.eINSTANCE.createVersionableChangeDTO();
        vcd.setVersionableItemId(vc.getVersionable().getItemId().getUuidValue());
        vcd.setVersionableType(CoreUtil.getVersionableItemType(vc.getVersionable()));
        vcd.setName(vc.getName());
        // The parent path hint is joined with '/' and keeps its last segment, so {"src","main"}
        // becomes "/src/main".
        vcd.setParentPathHint(toString(vc.getParentPathHint(), false));
        vcd.setKind(getVersionableChangeKindString(vc.kind()));
        vcd.setChangeType(getVersionableChangeTypeString(vc.changeType()));
        vcd.setResolved(vc.isResolved());
        // 0x10 marks an incidental change; the other bits tell why
        if ((vc.getFlags() & 0x10) != 0) {
            // Reasons are added in a fixed order and only while the incidental bit is set. Flags
            // 0x150 (0x10 | 0x40 | 0x100) give ["parent_missing", "depends_on_change"], while
            // 0x140 without 0x10 gives no reasons at all.
            if ((vc.getFlags() & 0x20) != 0) {
                vcd.getIncidentals().add("item_missing"); //$NON-NLS-1$
            }
            if ((vc.getFlags() & 0x40) != 0) {
                vcd.getIncidentals().add("parent_missing"); //$NON-NLS-1$
            }
            if ((vc.getFlags() & 0x80) != 0) {
                vcd.getIncidentals().add("name_collision"); //$NON-NLS-1$
            }
            if ((vc.getFlags() & 0x100) != 0) {
                vcd.getIncidentals().add("depends_on_change"); //$NON-NLS-1$
            }
            if ((vc.getFlags() & 0x200) != 0) {
                vcd.getIncidentals().add("has_descendants"); //$NON-NLS-1$
            }                
        }
        // Each state is optional. A missing before, after or configuration state leaves that id
        // unset instead of throwing.
        if (vc.getBeforeState() != null) {
            vcd.setBeforeStateId(vc.getBeforeState().getStateId().getUuidValue());
        }
        if (vc.getAfterState() != null) {
            vcd.setAfterStateId(vc.getAfterState().getStateId().getUuidValue());
        }
        if (vc.getConfigurationState() != null) {
            vcd.setConfigurationStateId(vc.getConfigurationState().getStateId().getUuidValue());
        } 
        // Child changes are copied as UUID strings only, not converted into nested DTOs.
        for (UUID uuid : vc.getChildChanges()) {
            vcd.getChildChanges().add(uuid.getUuidValue());
        }
        if (vc.getDependsOnId() != null) {
            vcd.setDependsOnId(vc.getDependsOnId().getUuidValue());
        }
        // Each detail goes through asChangeDetailDto. One detail of a type it does not know throws
        // IllegalStateException and stops the whole conversion.
        for (IChangeDetail changeDetail : vc.getChanges()) {
            ChangeDetailDTO cdd = asChangeDetailDto(changeDetail);
            vcd.getChangeDetails().add(cdd);
        }
        return vcd;
    }
    
    /**
     * Only the exact codes 4 and 8 map to "delete" and "add". Any other value, including a
     * combined 12, becomes "mod".
     */
    private static String getVersionableChangeTypeString(int changeType) {
        switch (changeType) {
            case 4:
                return "delete"; //$NON-NLS-1$
            case 8:
                return "add"; //$NON-NLS-1$
            default:
                return "mod"; //$NON-NLS-1$
        }
    }

    /**
     * Kind 1 and any value not listed, such as 0, both give "autoresolve", so the DTO cannot tell
     * an unknown kind from a real autoresolve. Note that this numbering differs from
     * getChangeDetailKindString, where 0 is autoresolve.
     */
    private static String getVersionableChangeKindString(int kind) {
        switch (kind) {
            case 1:
                return "autoresolve"; //$NON-NLS-1$
            case 2:
                return "conflict"; //$NON-NLS-1$
            case 3:
                return "gap"; //$NON-NLS-1$
            default:
                return "autoresolve"; //$NON-NLS-1$
            
        }
    }
    
    /**
     * Joins path segments, putting '/' before each one. Null gives null, an empty array gives "",
     * and {"a","b"} gives "/a/b". With ignoreLast the last segment is dropped, so {"a","b"} gives
     * "/a" and an empty array still gives "". Every caller here passes false.
     */
    private static String toString(String[] path, boolean ignoreLast) {
        if (path == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        int length = path.length;
        if (ignoreLast) {
            --length;
        }
        for (int i = 0; i < length; i++) {
            buffer.append('/').append(path[i]);
        }
        return buffer.toString();
    }
    
    /**
     * The subtype-specific DTO is created first, because it is the object the shared fields (id,
     * owning change id, resolved, kind) are then written onto.
     */
    private static ChangeDetailDTO asChangeDetailDto(IChangeDetail changeDetail) {
        ChangeDetailDTO dto = internalAsChangeDetailDto(changeDetail);
        dto.setId(changeDetail.getId().getUuidValue());
        // The parent id recorded here is the id of the versionable change that owns the detail,
        // which lets the client group details under their change.
        dto.setPortChangeId(changeDetail.getParentId().getUuidValue());
        dto.setResolved(changeDetail.isResolved());
        dto.setKind(getChangeDetailKindString(changeDetail.kind()));
        return dto;
    }

    /**
     * Detail kinds use their own numbering: 0 is autoresolve, 1 is conflict, 2 is incidental, and
     * any other value falls back to "autoresolve".
     */
    private static String getChangeDetailKindString(int kind) {
        switch (kind) {
            case 0:
                return "autoresolve"; //$NON-NLS-1$
            case 1:
                return "conflict"; //$NON-NLS-1$
            case 2:
                return "incidental"; //$NON-NLS-1$
            default:
                return "autoresolve"; //$NON-NLS-1$
            
        }
    }

    /**
     * Picks the DTO subtype with an instanceof chain. The first matching interface wins, so a
     * detail that implemented two of them would be reported only as the earlier one. Moving a
     * branch changes which DTO such an object gets.
     */
    private static ChangeDetailDTO internalAsChangeDetailDto(IChangeDetail changeDetail) {
        if (changeDetail instanceof IPropertyChangeDetail) {
            IPropertyChangeDetail pcd = (IPropertyChangeDetail) changeDetail;
            PropertyChangeDetailDTO pcdd = FilesystemRestClientDTOpatchFactory.eINSTANCE.createPropertyChangeDetailDTO();
            pcdd.setPropertyName(pcd.getPropertyName());
            pcdd.setBeforeValue(pcd.getBeforeValue());
            pcdd.setAfterValue(pcd.getAfterValue());
            // The property change type uses its own numbering, handled by getPropertyChangeType.
            pcdd.setType(getPropertyChangeType(pcd.getType()));
            return pcdd;
        } else if (changeDetail instanceof IMoveChangeDetail) {
            IMoveChangeDetail mcd = (IMoveChangeDetail) changeDetail;
            MoveChangeDetailDTO mcdd = FilesystemRestClientDTOpatchFactory.eINSTANCE.createMoveChangeDetailDTO();
            mcdd.setBeforeName(mcd.getBeforeName());
            mcdd.setAfterName(mcd.getAfterName());
            // Both parent handles are dereferenced without checks, so a move detail must carry
            // both a before parent and an after parent.
            mcdd.setBeforeParentId(mcd.getBeforeParent().getItemId().getUuidValue());
            mcdd.setAfterParentId(mcd.getAfterParent().getItemId().getUuidValue());
            mcdd.setBeforeParentPathHint(toString(mcd.getBeforeParentPathHint(), false));
            mcdd.setAfterParentPathHint(toString(mcd.getAfterParentPathHint(), false));
            // 2 marks an incidental move; only the first matching reason is reported
            if ((mcd.getFlags() & 2) != 0) {
                // Only one reason is kept, checked in this order. Flags 0xC2 (2 | 0x80 | 0x40)
                // report "name_collision" only. Flags 0x42 report "parent_missing", and flag 2
                // alone leaves the incidental details unset.
                if ((mcd.getFlags() & 0x80) != 0) {
                    mcdd.setIncidentalDetails("name_collision"); //$NON-NLS-1$
                } else if ((mcd.getFlags() & 0x40) != 0) {
                    mcdd.setIncidentalDetails("parent_missing"); //$NON-NLS-1$
                } else if ((mcd.getFlags() & 0x100) != 0) {
                    mcdd.setIncidentalDetails("depends_on_change"); //$NON-NLS-1$
                }
            }
            return mcdd;
        } else if (changeDetail instanceof ISymbolicLinkChangeDetail) {
            ISymbolicLinkChangeDetail slcd = (ISymbolicLinkChangeDetail) changeDetail;
            SymbolicLinkChangeDetailDTO slcdd = FilesystemRestClientDTOpatchFactory.eINSTANCE.createSymbolicLinkChangeDetailDTO();
            slcdd.setBeforeTarget(slcd.getBeforeTarget());
            slcdd.setAfterTarget(slcd.getAfterTarget());
            slcdd.setBeforeDirectory((slcd.isBeforeDirectory()));
            slcdd.setAfterDirectory((slcd.isAfterDirectory()));
            return slcdd;
        } else if (changeDetail instanceof IContentChangeDetail) {
            IContentChangeDetail bcd = (IContentChangeDetail) changeDetail;
            ContentChangeDetailDTO cdDto = FilesystemRestClientDTOpatchFactory.eINSTANCE.createContentChangeDetailDTO();
            // Hashes are sent as their toString form, so both hashes must be present.
            cdDto.setBeforeContentHash(bcd.getBeforeContentHash().toString());
            cdDto.setAfterContentHash(bcd.getAfterContentHash().toString());
            return cdDto;
        } else if (changeDetail instanceof IEncodingChangeDetail) {
            IEncodingChangeDetail cd = (IEncodingChangeDetail) changeDetail;
            EncodingChangeDetailDTO cdDto = FilesystemRestClientDTOpatchFactory.eINSTANCE.createEncodingChangeDetailDTO();
            cdDto.setBeforeCharacterEncoding(cd.getBeforeCharacterEncoding());
            cdDto.setAfterCharacterEncoding(cd.getAfterCharacterEncoding());
            return cdDto;
        } else if (changeDetail instanceof ILineDelimiterChangeDetail) {
            ILineDelimiterChangeDetail cd = (ILineDelimiterChangeDetail) changeDetail;
            LineDelimiterChangeDetailDTO cdDto = FilesystemRestClientDTOpatchFactory.eINSTANCE.createLineDelimiterChangeDetailDTO();
            // Line delimiters are turned into their string form by CoreUtil before transfer.
            cdDto.setBeforeLineDelimiter(CoreUtil.getLineDelimiter(cd.getBeforeLineDelimiter()));
            cdDto.setAfterLineDelimiter(CoreUtil.getLineDelimiter(cd.getAfterLineDelimiter()));
            return cdDto;
        } else if (changeDetail instanceof IContentTypeChangeDetail) {
            IContentTypeChangeDetail cd = (IContentTypeChangeDetail) changeDetail;
            ContentTypeChangeDetailDTO cdDto = FilesystemRestClientDTOpatchFactory.eINSTANCE.createContentTypeChangeDetailDTO();
            cdDto.setBeforeContentType(cd.getBeforeType());
            cdDto.setAfterContentType(cd.getAfterType());
            return cdDto;
        } else if (changeDetail instanceof IExecutableBitChangeDetail) {
            IExecutableBitChangeDetail cd = (IExecutableBitChangeDetail) changeDetail;
            ExecuteBitChangeDetailDTO cdDto = FilesystemRestClientDTOpatchFactory.eINSTANCE.createExecuteBitChangeDetailDTO();
            cdDto.setExecutable(cd.isExecutable());
            return cdDto;
        } else {
            // Any detail type not listed above ends up here. Adding a new detail interface needs a
            // branch above this one, or its conversion fails at run time.
            throw new IllegalStateException(NLS.bind("Unexpected IChangeDetail type : {0}", changeDetail.getClass().getName())); //$NON-NLS-1$
        }
    }

    /**
     * 1 is "add", 2 is "delete", anything else is "mod". This differs from
     * getVersionableChangeTypeString, where 4 is delete and 8 is add.
     */
    private static String getPropertyChangeType(int type) {
        switch (type) {
            case 1:
                return "add"; //$NON-NLS-1$
            case 2:
                return "delete"; //$NON-NLS-1$
            default:
                return "mod"; //$NON-NLS-1$
        }
    }

    
    /**
     * Aborts the current patch on the given components. Progress is split 5 for the connection, 5
     * for handler setup and 90 for the run. A cancel during the run is recorded on the result
     * instead of thrown, so the caller still gets whatever dilemmas the handler collected. Other
     * failures propagate.
     */
    public static AbortCurrentPatchResultDTO abortPorts(ParmsAbortCurrentPatch parms, IProgressMonitor progress) throws TeamRepositoryException {
    	SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(5));
        List<IComponentHandle> componentHandles = parms.getComponentHandles();
        
        AbortCurrentPatchResultDTO result = FilesystemRestClientDTOpatchFactory.eINSTANCE.createAbortCurrentPatchResultDTO();
        
        // The handler receives the result's own lists and dilemma DTOs, so whatever it records
        // during the run lands directly in the returned result.
        AbortCurrentPatchDilemmaHandler dilemmaHandler = getAbortPortsDilemmaHandler(parms, result.getOutOfSyncShares(), result.getConfigurationsWithUncheckedInChanges(), result.getCommitDilemma(), result.getSandboxUpdateDilemma(), result.getUpdateDilemma(), monitor.newChild(5));
        IAbortCurrentPatchOperation op = IOperationFactory.instance.getAbortCurrentPatchOperation(dilemmaHandler);
        op.setFlags(getPortAbortFlags(parms));
        // Only records the request. Nothing touches the repository until run is called below.
        op.abort(wc, componentHandles);
        
        // Refresh and commit behaviour must be set before run, because the run reads them.
        RefreshUtil.configureRefresh(parms.preoperationRefresh, op);
        CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, op);
        
        try {
            op.run(monitor.newChild(90));
        } catch (OperationCanceledException e) {
            result.setCancelled(true);
        }
        return result;
	}

    /**
     * Builds the abort handler from the parameters. Each callback either records data into the
     * result or hands off to the sandbox-update and update helpers, which share the result's
     * dilemma DTOs.
     */
    private static AbortCurrentPatchDilemmaHandler getAbortPortsDilemmaHandler(final ParmsAbortCurrentPatch parms, final List outOfSyncShares, final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges,
            CommitDilemmaDTO commitDilemma, SandboxUpdateDilemmaDTO sandboxUpdateDilemma, UpdateDilemmaDTO updateDilemma, IProgressMonitor progress) throws TeamRepositoryException {
        final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma);
        final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(parms.updateDilemmaHandler, updateDilemma); 


        // The out-of-sync handler receives the result's out-of-sync list and the sandbox update
        // parameters.
        OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, outOfSyncShares, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, progress);
        // The commit handler is built from the pending-changes, sandbox-update, update and
        // out-of-sync handlers, so commit-time dilemmas follow the same instructions as the rest
        // of the operation.
        final CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(parms.pendingChangesDilemmaHandler, commitDilemma, 
                 parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, parms.updateDilemmaHandler, updateDilemma, outOfSyncDilemmaHandler);

        // The answer is computed once, so every call to uncheckedInChanges returns the same
        // instruction whatever the map holds.
        final int uncheckedInChangesInstruction = CommitUtil.getUncheckedInChangesInstruction(parms.pendingChangesDilemmaHandler);
        
        AbortCurrentPatchDilemmaHandler dilemmaHandler = new AbortCurrentPatchDilemmaHandler() {
            @Override
            public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap) {
                // Adds one DTO per configuration with its change count. A map with two
                // configurations holding 3 and 1 changes adds two entries, counts 3 and 1. Entries
                // build up across repeated callbacks, and nothing is recorded when the list is
                // null.
                if (configurationsWithUncheckedInChanges != null) {
                    for (Map.Entry<ConfigurationFacade, Collection<ILocalChange>> entry : configurationToChangesMap.entrySet()) {
                        ConfigurationWithUncheckedInChangesDTO uncheckedInChanges = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChangesDTO();
                        uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
                        uncheckedInChanges.setChangeCount(entry.getValue().size());
                        configurationsWithUncheckedInChanges.add(uncheckedInChanges);
                    }
                }
                return uncheckedInChangesInstruction;
            }
            
            @Override
            public CommitDilemmaHandler getCommitDilemmaHandler() {
                return commitDilemmaHandler;
            }

            @Override
            public BackupDilemmaHandler getBackupDilemmaHandler() {
                return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
            }

            @Override
            public int deletedContent(Collection<IShareable> contentDeleted) {
                // Backup and deleted-content answers go to the sandbox-update helper, while
                // inaccessible and sibling-share answers go to the update helper below.
                return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
            }

            @Override
            public int inaccessibleForUpdate(Collection<IShareable> shareables) {
                return updateDilemmaUtil.inaccessibleForUpdate(shareables);
            }

            @Override
            public int siblingSharesToAdd(Collection<IShareable> shareables) {
                return updateDilemmaUtil.siblingSharesToAdd(shareables);
            }
        };
        return dilemmaHandler;
    }

    /**
     * Matches the action exactly, case-sensitively. "discard_all" gives 2, "discard_current" gives
     * 1, and a null or any other action gives 0.
     */
    private static int getPortAbortFlags(ParmsAbortCurrentPatch parms) {
        if (parms.action != null) {
            if (parms.action.equals("discard_all")) { //$NON-NLS-1$
                return 2;
            }
            if (parms.action.equals("discard_current")) { //$NON-NLS-1$
                return 1;
            }
        }
        return 0;
    }

    /**
     * Completes the current patch of one component, with the same 5/5/90 progress split and cancel
     * handling as abortPorts. The handler also collects unresolved changes, and the accept-queue
     * size is read after the run.
     */
    public static CompleteCurrentPatchResultDTO completeCurrentPort(ParmsCompleteCurrentPatch parms, IProgressMonitor progress) throws TeamRepositoryException {
    	SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(5));
        
        CompleteCurrentPatchResultDTO result = FilesystemRestClientDTOpatchFactory.eINSTANCE.createCompleteCurrentPatchResultDTO();
        CompleteCurrentPatchDilemmaHandler dilemmaHandler = getCompleteCurrentPortDilemmaHandler(parms, result.getOutOfSyncShares(), result.getConfigurationsWithUncheckedInChanges(), result.getUnresolvedChanges(), result.getCommitDilemma(), result.getSandboxUpdateDilemma(), result.getUpdateDilemma(), monitor.newChild(5));
        ICompleteCurrentPatchOperation op = IOperationFactory.instance.getCompleteCurrentPatchOperation(dilemmaHandler);
        // Here the target is set before the flags, and both must be set before run.
        op.completeCurrentPatch(wc, parms.getComponentHandle());
        op.setFlags(parms.getFlags());
        
        RefreshUtil.configureRefresh(parms.preoperationRefresh, op);
        CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, op);
        
        try {
            op.run(monitor.newChild(90));
        } catch (OperationCanceledException e) {
            result.setCancelled(true);
        }
        // The queue size is read even after a cancel, so the client learns how many entries
        // remain. If the component has left the workspace, the size stays unset and the result is
        // still returned.
        try {
            result.setAcceptQueueSize(wc.getAcceptQueueSize(parms.getComponentHandle()));
        } catch (ComponentNotInWorkspaceException e) {
            // component is gone from the workspace; leave the queue size unset
        }
        return result;
    }
    
    /**
     * Like the abort handler, but it also reports unresolved changes, and it handles unchecked-in
     * changes through the protected evaluateUncheckedInChanges hook rather than
     * uncheckedInChanges.
     */
    private static CompleteCurrentPatchDilemmaHandler getCompleteCurrentPortDilemmaHandler(final ParmsCompleteCurrentPatch parms, final List outOfSyncShares, final List configurationsWithUncheckedInChanges, final List unresolvedPortChanges,
            CommitDilemmaDTO commitDilemma, SandboxUpdateDilemmaDTO sandboxUpdateDilemma, UpdateDilemmaDTO updateDilemma, SubMonitor progress) {
        final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma);
        final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(parms.updateDilemmaHandler, updateDilemma); 

        OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, outOfSyncShares, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, progress);
        final CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(parms.pendingChangesDilemmaHandler, commitDilemma, 
                 parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, parms.updateDilemmaHandler, updateDilemma, outOfSyncDilemmaHandler);
        
        final int uncheckedInChangesInstruction = CommitUtil.getUncheckedInChangesInstruction(parms.pendingChangesDilemmaHandler);
        // With no complete-patch handler in the parameters, getInstruction(null) gives 2, the same
        // as an unknown instruction string.
        final int unresolvedChangesInstruction = getInstruction(parms.completeCurrentPortDilemmaHandler != null ? parms.completeCurrentPortDilemmaHandler.unresolvedChangesInstruction : null);
        
        CompleteCurrentPatchDilemmaHandler dilemmaHandler = new CompleteCurrentPatchDilemmaHandler() {
            @Override
            public int unresolvedChanges(Collection<IVersionableChange> unresolvedChanges)
            {
                // Each unresolved change is converted with asPortChangeDto, so the client sees it
                // in the same form as the current patch's changes. Every call returns the same
                // fixed instruction.
                if (unresolvedPortChanges != null) {
                    for (IVersionableChange portChange : unresolvedChanges) {
                        unresolvedPortChanges.add(asPortChangeDto(portChange));
                    }
                }
                return unresolvedChangesInstruction;
            }
            
            @Override
            protected int evaluateUncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap) {
                // Same recording as in the abort handler: one DTO per configuration with its
                // change count, skipped when the list is null.
                if (configurationsWithUncheckedInChanges != null) {
                    for (Map.Entry<ConfigurationFacade, Collection<ILocalChange>> entry : configurationToChangesMap.entrySet()) {
                        ConfigurationWithUncheckedInChangesDTO uncheckedInChanges = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChangesDTO();
                        uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
                        uncheckedInChanges.setChangeCount(entry.getValue().size());
                        configurationsWithUncheckedInChanges.add(uncheckedInChanges);
                    }
                }
                return uncheckedInChangesInstruction;
            }
            
            @Override
            public CommitDilemmaHandler getCommitDilemmaHandler() {
                return commitDilemmaHandler;
            }

            @Override
            public BackupDilemmaHandler getBackupDilemmaHandler() {
                return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
            }

            @Override
            public int deletedContent(Collection<IShareable> contentDeleted) {
               return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
            }

            @Override
            public int inaccessibleForUpdate(Collection<IShareable> shareables) {
                return updateDilemmaUtil.inaccessibleForUpdate(shareables);
            }

            @Override
            public int siblingSharesToAdd(Collection<IShareable> shareables) {
                return updateDilemmaUtil.siblingSharesToAdd(shareables);
            }

        
        };
        return dilemmaHandler;
    }

    /**
     * Maps an instruction string to its code: "continue" gives 0, "cancel" gives 1, "no" gives 3,
     * and null or any other text gives 2. Unlike getPortsCheckedInInstruction, unknown text never
     * throws.
     */
    private static int getInstruction(String instruction) {
        int result;
        if (instruction == null) {
            result = 2;
        } else if (instruction.equals("cancel")) { //$NON-NLS-1$
            result = 1;
        } else if (instruction.equals("no")) { //$NON-NLS-1$
            result = 3;
        } else if (instruction.equals("continue")){ //$NON-NLS-1$
            result = 0;
        } else {
            result = 2;
        }
        return result;
    }

    
    /**
     * Starts a new current patch from selected conflicts and returns its first state. The source
     * workspace defaults to the target connection. The call fails if the component already has a
     * current patch, or if none of the conflicts can be patched. After a run that was not
     * cancelled, the new patch must exist.
     */
    public static UpdateCurrentPatchResultDTO createCurrentPatch(ParmsCreateCurrentPatch parms, ISyncViewProxy syncViewProxy, IProgressMonitor progress) throws TeamRepositoryException {
    	SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(5));
        IWorkspaceConnection sourceWorkspace;
        if (parms.sourceWorkspace == null) {
            sourceWorkspace = wc;
        }else {
            sourceWorkspace = parms.sourceWorkspace.getWorkspaceConnection(monitor.newChild(5));
        }
        
        UpdateCurrentPatchResultDTO result = FilesystemRestClientDTOpatchFactory.eINSTANCE.createUpdateCurrentPatchResultDTO();
        CreateCurrentPatchDilemmaHandler dilemmaHandler = getCreateCurrentPatchDilemmaHandler(parms, result.getOutOfSyncShares(), result.getConfigurationsWithUncheckedInChanges(), result.getCommitDilemma(), result.getSandboxUpdateDilemma(), result.getUpdateDilemma(), monitor.newChild(5));
        ICreateCurrentPatchOperation op = IOperationFactory.instance.getCreateCurrentPatchOperation(dilemmaHandler);
        
        ParmsExternalTool tool = parms.externalTool;
        if (tool != null) {
            // The external merge tool is optional. It is set before the run so the run can use it
            // for file content merges.
            op.setFileContentMerger(tool.externalTool, tool.filePatterns, tool.policy);
        }

        op.setContext(wc, parms.getComponentHandle());

        RefreshUtil.configureRefresh(parms.preoperationRefresh, op);
        
        // An existing current patch blocks creation. This is checked before any conflicts are
        // fetched.
        ICurrentPatch currentPort = wc.getCurrentPatch(parms.getComponentHandle());
        if (currentPort != null) {
            throw new TeamRepositoryException(Messages.PortsDTOUtil_2);
        }
        
        // Conflicts are looked up in the source workspace, which may differ from the workspace
        // that receives the patch.
        Collection<ILogicalChange> conflicts = ConflictResolutionUtil.getConflicts(sourceWorkspace, parms.conflicts, syncViewProxy, monitor.newChild(5));
        boolean hasConflictToApply = false;
        for (ILogicalChange conflict : conflicts) {
            // Skipped conflicts are dropped without notice. The request fails only when nothing at
            // all is applied.
            if (isPatchableConflict(conflict)) {
                op.applyConflict(conflict);
                hasConflictToApply = true;
            }
        }
        // The error tells two cases apart: no conflicts were found at all (PortsDTOUtil_4), or
        // every conflict found was of a kind that cannot be patched (PortsDTOUtil_5).
        if (!hasConflictToApply) {
            if (conflicts.isEmpty()) {
                throw new TeamRepositoryException(Messages.PortsDTOUtil_4);
            } else {
                throw new TeamRepositoryException(Messages.PortsDTOUtil_5);
            }
        }

        RefreshUtil.configureRefresh(parms.preoperationRefresh, op);
        CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, op);

        try {
            op.run(monitor.newChild(90));
        } catch (OperationCanceledException e) {
            result.setCancelled(true);
        }
        // After a cancel the method returns only the cancelled flag and the dilemmas collected,
        // without reading the patch again.
        if (!result.isCancelled()) {
            currentPort = wc.getCurrentPatch(parms.getComponentHandle());
            if (currentPort == null) {
                throw new TeamRepositoryException(Messages.PortsDTOUtil_3);
            }

            UUID[] changeIds = getAffectedItemIds(currentPort);
            // Every id here is a versionable change id, so each map entry gets an empty detail
            // set. The inner loop below then adds nothing, and only resolved versionable ids are
            // reported.
            Map<UUID, Set<UUID>> requests = createUpdateRequestMap(currentPort, changeIds);

            result.setCurrentPatch(asCurrentPortDTO(currentPort));
            for (Map.Entry<UUID, Set<UUID>> request : requests.entrySet()) {
                IVersionableChange change = currentPort.getVersionableChange(request.getKey());
                IVersionableHandle versionable = change.getVersionable();
                if (change.isResolved()) {
                    result.getResolvedVersionableIds().add(versionable.getItemId().getUuidValue());
                }
                Set<UUID> details = request.getValue();
                for (UUID uuid : details) {
                    IChangeDetail changeDetail = change.getChangeDetail(uuid);
                    if (changeDetail.isResolved()) {
                        result.getResolvedChangeDetailIds().add(changeDetail.getId().getUuidValue());
                    }
                }
            }
        }
        return result;
    }
    
    // gaps (kind 3) that add an item (change type 2) cannot be patched
    private static boolean isPatchableConflict(ILogicalChange conflict) {
        // Kind 3 with change type 2 gives false. Kind 3 with any other type gives true, and any
        // other kind gives true whatever its change type.
        return conflict.kind() != 3 || !conflict.isChangeType(2);
    }

    /**
     * Collects the ids of the patch's versionable changes, in the patch's order, to feed
     * createUpdateRequestMap.
     */
    private static UUID[] getAffectedItemIds(ICurrentPatch currentPort) {
        List<UUID> result = new ArrayList<UUID>();
        for (IVersionableChange vc : currentPort.getVersionableChanges()) {
            result.add(vc.getId());
        }
        return result.toArray(new UUID[result.size()]);
    }

    /**
     * The create operation's handler only supplies an update handler. That handler is built by the
     * same factory updateCurrentPort uses, so create and update report dilemmas identically.
     */
    private static CreateCurrentPatchDilemmaHandler getCreateCurrentPatchDilemmaHandler(ParmsCreateCurrentPatch parms, final List outOfSyncShares, final List configurationsWithUncheckedInChanges,
            CommitDilemmaDTO commitDilemma, SandboxUpdateDilemmaDTO sandboxUpdateDilemma, UpdateDilemmaDTO updateDilemma, IProgressMonitor progress) {
        final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma);
        final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(parms.updateDilemmaHandler, updateDilemma); 

        OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, outOfSyncShares, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, progress);
        final CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(parms.pendingChangesDilemmaHandler, commitDilemma, 
                parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, parms.updateDilemmaHandler, updateDilemma, outOfSyncDilemmaHandler);

        final int uncheckedInChangesInstruction = CommitUtil.getUncheckedInChangesInstruction(parms.pendingChangesDilemmaHandler);
        
        final UpdateCurrentPatchDilemmaHandler updateCurrentPatchDilemmaHandler = getUpdateCurrentPatchDilemmaHandler(sandboxUpdateDilemmaUtil, updateDilemmaUtil, commitDilemmaHandler, configurationsWithUncheckedInChanges, uncheckedInChangesInstruction);
        
        CreateCurrentPatchDilemmaHandler dilemmaHandler = new CreateCurrentPatchDilemmaHandler() {
            @Override
            public UpdateCurrentPatchDilemmaHandler getUpdateCurrentPortDilemmaHandler()
            {
                return updateCurrentPatchDilemmaHandler;
            }
        };
                
        return dilemmaHandler;
    }

    /**
     * Applies one action to selected changes and details of the existing current patch, then
     * reports the patch's new state. Progress is split the same 5/5/90 way. Unlike
     * createCurrentPatch, the patch is read again even after a cancel.
     */
    public static UpdateCurrentPatchResultDTO updateCurrentPort(ParmsUpdateCurrentPatch parms, IProgressMonitor progress) throws TeamRepositoryException {
    	SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(5));
        
        UpdateCurrentPatchResultDTO result = FilesystemRestClientDTOpatchFactory.eINSTANCE.createUpdateCurrentPatchResultDTO();
        UpdateCurrentPatchDilemmaHandler dilemmaHandler = getUpdateCurrentPortDilemmaHandler(parms, result.getOutOfSyncShares(), result.getConfigurationsWithUncheckedInChanges(), result.getCommitDilemma(), result.getSandboxUpdateDilemma(), result.getUpdateDilemma(), monitor.newChild(5));
        IUpdateCurrentPatchOperation op = IOperationFactory.instance.getUpdateCurrentPortOperation(dilemmaHandler);
        
        ParmsExternalTool tool = parms.externalTool;
        if (tool != null) {
            op.setFileContentMerger(tool.externalTool, tool.filePatterns, tool.policy);
        }

        op.setContext(wc, parms.getComponentHandle());

        RefreshUtil.configureRefresh(parms.preoperationRefresh, op);
        
        ICurrentPatch currentPort = wc.getCurrentPatch(parms.getComponentHandle());
        if (currentPort == null) {
            // Updating needs an existing current patch, and this error is thrown before anything
            // runs.
            throw new TeamRepositoryException(Messages.PortsDTOUtil_0);
        }
        
        // The request map is built from the patch as it was before the run. An id that is in the
        // patch neither as a change nor as a detail throws ItemNotFoundException here.
        Map<UUID, Set<UUID>> requests = createUpdateRequestMap(currentPort, parms);

        for (Map.Entry<UUID, Set<UUID>> request : requests.entrySet()) {
            IVersionableChange change = currentPort.getVersionableChange(request.getKey());
            IVersionableHandle versionable = change.getVersionable();
            // Each versionable change gets one request, carrying its selected detail ids. An
            // unknown action throws IllegalArgumentException before the run starts.
            requestUpdate(op, parms, versionable, request.getValue());
        }
        
        RefreshUtil.configureRefresh(parms.preoperationRefresh, op);
        CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, op);
        
        try {
            op.run(monitor.newChild(90));
        } catch (OperationCanceledException e) {
            result.setCancelled(true);
        }
        
        currentPort = wc.getCurrentPatch(parms.getComponentHandle());
        if (currentPort == null) {
            // If no current patch remains after the run, the result carries no patch and no
            // resolved ids.
            return result;
        }
        result.setCurrentPatch(asCurrentPortDTO(currentPort));
        // Resolved ids are collected only for the entries that were requested, so changes resolved
        // as a side effect elsewhere in the patch are not listed.
        for (Map.Entry<UUID, Set<UUID>> request : requests.entrySet()) {
            IVersionableChange change = currentPort.getVersionableChange(request.getKey());
            if (change == null) {
                // the run removed this change from the patch
                continue;
            }
            IVersionableHandle versionable = change.getVersionable();
            if (change.isResolved()) {
                result.getResolvedVersionableIds().add(versionable.getItemId().getUuidValue());
            }
            Set<UUID> details = request.getValue();
            for (UUID uuid : details) {
                IChangeDetail changeDetail = change.getChangeDetail(uuid);
                if (changeDetail.isResolved()) {
                    result.getResolvedChangeDetailIds().add(changeDetail.getId().getUuidValue());
                }
            }
        }
        return result;

    }

    /**
     * Parses the string ids from the parameters into UUIDs, keeping their order. changeIds must
     * not be null.
     */
    private static Map<UUID, Set<UUID>> createUpdateRequestMap(ICurrentPatch currentPort, ParmsUpdateCurrentPatch parms) throws ItemNotFoundException {
        UUID[] changeIds = new UUID[parms.changeIds.length];
        for (int i = 0; i < parms.changeIds.length; i++) {
            String idString = parms.changeIds[i];
            UUID id = UUID.valueOf(idString);
            changeIds[i] = id;
        }
        return createUpdateRequestMap(currentPort, changeIds);
    }

    /**
     * Groups requested ids by their owning versionable change. A versionable change id maps to an
     * empty set, and detail ids are added under the change that owns them. For [C1, D1, D2], with
     * D1 and D2 in C2, the result is {C1: {}, C2: {D1, D2}}.
     */
    private static Map<UUID, Set<UUID>> createUpdateRequestMap(ICurrentPatch currentPort, UUID[] changeIds) throws ItemNotFoundException {
        Map<UUID, Set<UUID>> result = new HashMap<UUID, Set<UUID>>();
        for (UUID id : changeIds) {
            IVersionableChange change = currentPort.getVersionableChange(id);
            // An id that is not a versionable change is treated as a detail id. If no change owns
            // it, the whole request fails.
            if (change == null) {
                // not a versionable change id, so it must be a change detail id
                IVersionableChange vc = findVersionableChangeForDetailId(currentPort, id);
                if (vc == null) {
                    throw new ItemNotFoundException(NLS.bind(Messages.PortsDTOUtil_1, id.getUuidValue()));
                }
                Set<UUID> set = result.get(vc.getId());
                if (set == null) {
                    set = new HashSet<UUID>();
                    result.put(vc.getId(), set);
                }
                set.add(id);
            } else {
                // put replaces any existing set. So [D1, C2] gives {C2: {}}, while [C2, D1] gives
                // {C2: {D1}}.
                result.put(change.getId(), new HashSet<UUID>());
            }
        }
        return result;
    }

    /**
     * Searches the changes in the patch's order and returns the first one that holds the detail,
     * or null if none does.
     */
    private static IVersionableChange findVersionableChangeForDetailId(ICurrentPatch currentPort, UUID id) {
        for (IVersionableChange pc : currentPort.getVersionableChanges()) {
            if (pc.getChangeDetail(id) != null) {
                return pc;
            }
        }
        return null;
    }

    /**
     * Turns parms.action into one call on the operation. action must be set, because equals is
     * called on it. Autoresolve passes the best-effort flag, and most other actions pass the force
     * flag. Reparent uses no detail ids and takes its folder from newParenId.
     */
    private static void requestUpdate(IUpdateCurrentPatchOperation op, ParmsUpdateCurrentPatch parms, IVersionableHandle versionable, Set<UUID> changeDetailIds) {
        if (parms.action.equals("autoresolve")) { //$NON-NLS-1$
            op.autoResolve(versionable, changeDetailIds, parms.isBestEffort());
        } else if (parms.action.equals("mark_as_resolved")) { //$NON-NLS-1$
            op.markAsResolved(versionable, changeDetailIds, parms.isForce());
        } else if (parms.action.equals("mark_as_unresolved")) { //$NON-NLS-1$
            op.markAsUnresolved(versionable, changeDetailIds);
        } else if (parms.action.equals("resolve_with_proposed")) { //$NON-NLS-1$
            op.resolveWithProposed(versionable, changeDetailIds, parms.isForce());
        } else if (parms.action.equals("undo")) { //$NON-NLS-1$
            op.undoChanges(versionable, changeDetailIds, parms.isForce());
        } else if (parms.action.equals("reparent")) { //$NON-NLS-1$
            // Builds a folder handle straight from the id string. An id that is not a valid UUID
            // fails while parsing.
            IFolderHandle newParent = (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.newParenId), null);
            op.reparentVersionable(versionable, newParent);
        } else {
        	throw new IllegalArgumentException();
        }
        
    }

    /**
     * Builds the helpers and the commit handler from the update parameters, then hands off to the
     * shared builder that createCurrentPatch also uses.
     */
    private static UpdateCurrentPatchDilemmaHandler getUpdateCurrentPortDilemmaHandler(ParmsUpdateCurrentPatch parms, final List outOfSyncShares, final List configurationsWithUncheckedInChanges, CommitDilemmaDTO commitDilemma,
            SandboxUpdateDilemmaDTO sandboxUpdateDilemma, UpdateDilemmaDTO updateDilemma, SubMonitor progress) {
        final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma);
        final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(parms.updateDilemmaHandler, updateDilemma); 

        OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, outOfSyncShares, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, progress);
        final CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(parms.pendingChangesDilemmaHandler, commitDilemma, 
                 parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, parms.updateDilemmaHandler, updateDilemma, outOfSyncDilemmaHandler);

        final int uncheckedInChangesInstruction = CommitUtil.getUncheckedInChangesInstruction(parms.pendingChangesDilemmaHandler);
        
        return getUpdateCurrentPatchDilemmaHandler(sandboxUpdateDilemmaUtil, updateDilemmaUtil, commitDilemmaHandler, configurationsWithUncheckedInChanges, uncheckedInChangesInstruction);
    }

    /**
     * Shared update-patch handler. It records unchecked-in changes into the given list and
     * otherwise forwards to the helpers and the commit handler it is given.
     */
    private static UpdateCurrentPatchDilemmaHandler getUpdateCurrentPatchDilemmaHandler(final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil, final UpdateDilemmaUtil updateDilemmaUtil, final CommitDilemmaHandler commitDilemmaHandler, final List configurationsWithUncheckedInChanges, final int uncheckedInChangesInstruction) {
        UpdateCurrentPatchDilemmaHandler dilemmaHandler = new UpdateCurrentPatchDilemmaHandler() {
            @Override
            public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap) {
                // One DTO per configuration with its change count. Nothing is recorded when the
                // list is null, and the instruction is the one fixed when the handler was built.
                if (configurationsWithUncheckedInChanges != null) {
                    for (Map.Entry<ConfigurationFacade, Collection<ILocalChange>> entry : configurationToChangesMap.entrySet()) {
                        ConfigurationWithUncheckedInChangesDTO uncheckedInChanges = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChangesDTO();
                        uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
                        uncheckedInChanges.setChangeCount(entry.getValue().size());
                        configurationsWithUncheckedInChanges.add(uncheckedInChanges);
                    }
                }
                return uncheckedInChangesInstruction;
            }

            @Override
            public CommitDilemmaHandler getCommitDilemmaHandler() {
                return commitDilemmaHandler;
            }

            @Override
            public BackupDilemmaHandler getBackupDilemmaHandler() {
                return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
            }

            @Override
            public int deletedContent(Collection<IShareable> contentDeleted) {
               return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
            }

            @Override
            public int inaccessibleForUpdate(Collection<IShareable> shareables) {
                return updateDilemmaUtil.inaccessibleForUpdate(shareables);
            }

            @Override
            public int siblingSharesToAdd(Collection<IShareable> shareables) {
                return updateDilemmaUtil.siblingSharesToAdd(shareables);
            }

        
        };
        return dilemmaHandler;
    }

    /**
     * Processes the component's accept queue with the same 5/5/90 progress split. After the run,
     * even a cancelled one, it reports the current patch if one exists, and the remaining queue
     * size if the component is still in the workspace.
     */
    public static ProcessAcceptQueueResultDTO processPendingPorts(ParmsProcessAcceptQueue parms, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(5));
        
        ProcessAcceptQueueResultDTO result = FilesystemRestClientDTOpatchFactory.eINSTANCE.createProcessAcceptQueueResultDTO();
        ProcessAcceptQueueDilemmaHandler dilemmaHandler = getProcessPendingPortstDilemmaHandler(parms, result.getOutOfSyncShares(), result.getConfigurationsWithUncheckedInChanges(), result.getCommitDilemma(), result.getSandboxUpdateDilemma(), result.getUpdateDilemma(), monitor.newChild(5));
        IProcessAcceptQueueOperation op = IOperationFactory.instance.getProcessAcceptQueueOperation(dilemmaHandler);

        ParmsExternalTool tool = parms.externalTool;
        if (tool != null) {
            op.setFileContentMerger(tool.externalTool, tool.filePatterns, tool.policy);
        }

        // Sets the target before the flags. Both are read by run.
        op.processAcceptQueue(wc, parms.getComponentHandle());
        op.setFlags(parms.getFlags());

        RefreshUtil.configureRefresh(parms.preoperationRefresh, op);
        CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, op);
        try {
            op.run(monitor.newChild(90));
        } catch (OperationCanceledException e) {
            result.setCancelled(true);
        }
        // A queue run may leave a current patch behind. When none exists the field stays unset.
        ICurrentPatch currentPort = wc.getCurrentPatch(parms.getComponentHandle());
        if (currentPort != null) {
            result.setCurrentPatch(asCurrentPortDTO(currentPort));
        }
        try {
            result.setAcceptQueueSize(wc.getAcceptQueueSize(parms.getComponentHandle()));
        } catch (ComponentNotInWorkspaceException e) {
            // component is gone from the workspace; leave the queue size unset
        }
        return result;
    }

    /**
     * Builds the accept-queue handler the same way as the other operation handlers, from the
     * accept-queue parameters.
     */
    private static ProcessAcceptQueueDilemmaHandler getProcessPendingPortstDilemmaHandler(ParmsProcessAcceptQueue parms, final List outOfSyncShares, final List configurationsWithUncheckedInChanges, CommitDilemmaDTO commitDilemma,
            SandboxUpdateDilemmaDTO sandboxUpdateDilemma, UpdateDilemmaDTO updateDilemma, SubMonitor progress) {
        final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma);
        final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(parms.updateDilemmaHandler, updateDilemma); 

        OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, outOfSyncShares, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, progress);
        final CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(parms.pendingChangesDilemmaHandler, commitDilemma, 
                parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, parms.updateDilemmaHandler, updateDilemma, outOfSyncDilemmaHandler);

        final int uncheckedInChangesInstruction = CommitUtil.getUncheckedInChangesInstruction(parms.pendingChangesDilemmaHandler);
        
        ProcessAcceptQueueDilemmaHandler dilemmaHandler = new ProcessAcceptQueueDilemmaHandler() {
            @Override
            public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap) {
                // Same recording as the other handlers: one DTO per configuration with its change
                // count, skipped when the list is null.
                if (configurationsWithUncheckedInChanges != null) {
                    for (Map.Entry<ConfigurationFacade, Collection<ILocalChange>> entry : configurationToChangesMap.entrySet()) {
                        ConfigurationWithUncheckedInChangesDTO uncheckedInChanges = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChangesDTO();
                        uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
                        uncheckedInChanges.setChangeCount(entry.getValue().size());
                        configurationsWithUncheckedInChanges.add(uncheckedInChanges);
                    }
                }
                return uncheckedInChangesInstruction;
            }

            @Override
            public CommitDilemmaHandler getCommitDilemmaHandler() {
                return commitDilemmaHandler;
            }

            @Override
            public BackupDilemmaHandler getBackupDilemmaHandler() {
                return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
            }

            @Override
            public int deletedContent(Collection<IShareable> contentDeleted) {
               return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
            }

            @Override
            public int inaccessibleForUpdate(Collection<IShareable> shareables) {
                return updateDilemmaUtil.inaccessibleForUpdate(shareables);
            }

            @Override
            public int siblingSharesToAdd(Collection<IShareable> shareables) {
                return updateDilemmaUtil.siblingSharesToAdd(shareables);
            }

        
        };
        return dilemmaHandler;
    }

    /**
     * Builds the handler for closing change sets that are still targets of an unfinished patch.
     * Each callback appends those change sets to the result and returns an instruction fixed when
     * the handler is built. Because the instruction is computed first, an invalid instruction
     * string throws here, before any operation uses the handler.
     */
    public static CloseChangeSetsDilemmaHandler getCompleteChangeSetsDilemmaHandler(ParmsCompleteChangeSets parms, final CompleteChangeSetsResultDTO result) {
        final int closeChangeSetsInstruction = 
            getPortsCheckedInInstruction(parms.closeChangeSetsDilemmaHandler);
        
        CloseChangeSetsDilemmaHandler dilemmaHandler = new CloseChangeSetsDilemmaHandler() {

            @Override
            public int portsInProgress(List<IChangeSet> targetChangeSets) {
                // Records the id, comment and last-change time (in milliseconds) of each change
                // set. Entries build up if the callback fires more than once.
                for (IChangeSet changeSet : targetChangeSets) {
                    ChangeSetDTO dto = FilesystemRestClientDTOcoreFactory.eINSTANCE.createChangeSetDTO();
                    dto.setItemId(changeSet.getItemId().getUuidValue());
                    dto.setComment(changeSet.getComment());
                    dto.setLastChangeDate(changeSet.getLastChangeDate().getTime());
                    result.getTargetChangeSets().add(dto);
                }
                return closeChangeSetsInstruction;
            }

        };
        return dilemmaHandler;
    }
    
    /**
     * A null handler, a null instruction or "fail" gives 2, "continue" gives 0, "cancel" gives 1
     * and "no" gives 3. Any other text throws IllegalArgumentException rather than falling back as
     * getInstruction does.
     */
    private static int getPortsCheckedInInstruction(ParmsCloseChangeSetsDilemmaHandler closeChangeSetsDilemmaHandler) {
        if (closeChangeSetsDilemmaHandler == null) {
            return 2;
        }
        String instruction = closeChangeSetsDilemmaHandler.portsInProgressInstruction;
        if (instruction == null || instruction.equals("fail")) { //$NON-NLS-1$
            return 2;
        } else if (instruction.equals("continue")){ //$NON-NLS-1$
            return 0;
        } else if (instruction.equals("cancel")) { //$NON-NLS-1$
            return 1;
        } else if (instruction.equals("no")) { //$NON-NLS-1$
            return 3;
        } else {
            throw new IllegalArgumentException("The value of the instruction must be one of cancel, continue, no or fail"); //$NON-NLS-1$
        }
    }


}
