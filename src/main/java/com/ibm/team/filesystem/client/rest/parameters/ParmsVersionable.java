/*
 * Converts between a versionable item handle and a wire form made of an item id plus a type word:
 * file, folder or symbolic_link. The handle constructor records the id and picks the word from the
 * handle's interface. The two getVersionableHandle methods rebuild a handle from those fields, one
 * bound to a repository and one not. No state id is kept, so rebuilt handles carry a null state.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public final class ParmsVersionable implements IParameterWrapper {

    public String itemId;
    public String versionableItemType;

    /**
     * Leaves both fields null; they must be filled in and pass validate before a handle is
     * rebuilt.
     */
    public ParmsVersionable() {
    }

    public ParmsVersionable(IVersionableHandle versionable) {
        this.itemId= versionable.getItemId().getUuidValue();

        // The instanceof tests run in the order file, folder, symbolic link. Any other versionable
        // type is rejected, with its item type name in the message.
        if (versionable instanceof IFileItemHandle) {
            this.versionableItemType= "file";
        } else if (versionable instanceof IFolderHandle) {
            this.versionableItemType= "folder";
        } else if (versionable instanceof ISymbolicLinkHandle) {
            this.versionableItemType= "symbolic_link";
        } else {
            throw new IllegalArgumentException("Unsupported versionable " + versionable.getItemType().getName());
        }
    }

    public void validate(String requestName, Object... parameterName) {
        ParmValidation.requiredValue(itemId, requestName, parameterName, "itemId");
        ParmValidation.requiredValue(versionableItemType, requestName, parameterName, "versionableItemType");
        ParmValidation.inEnum(versionableItemType, requestName,
                new String[] {"file", "folder", "symbolic_link" }, parameterName, "versionableItemType");
    }

    public IVersionableHandle getVersionableHandle(ITeamRepository repo) throws TeamRepositoryException {
        // Any type other than file or folder, including null, falls through to a symbolic link
        // handle. Running validate first confines the type to the three accepted words.
        if ("file".equals(versionableItemType)) {
            return (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemId), null);
        } else if ("folder".equals(versionableItemType)) {
            return (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemId), null);
        }
        return (ISymbolicLinkHandle) ISymbolicLink.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemId), null);
    }

    public IVersionableHandle getVersionableHandle() {
        if ("file".equals(versionableItemType)) {
            return (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
        } else if ("folder".equals(versionableItemType)) {
            return (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
        }
        return (ISymbolicLinkHandle) ISymbolicLink.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
    }

}
