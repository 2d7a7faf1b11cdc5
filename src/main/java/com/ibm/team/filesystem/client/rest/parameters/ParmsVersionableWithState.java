/*
 * Converts between a versionable handle and its item id, state id and type word: file, folder or
 * symbolic_link. The handle constructor reads both ids and chooses the word by interface. validate
 * requires all three fields and restricts the word. getVersionableHandle rebuilds a
 * repository-bound handle that names the given state of the item.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class ParmsVersionableWithState implements IValidatingParameterWrapper {

    /**
     * Fields start null, so validate can report any one the caller did not fill in.
     */
    public String itemId = null;
    public String stateId = null;
    public String versionableItemType = null;

    public ParmsVersionableWithState() {
    }

    public ParmsVersionableWithState(IVersionableHandle versionable) {
        this.itemId= versionable.getItemId().getUuidValue();
        this.stateId= versionable.getStateId().getUuidValue();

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

    @Override
    public void validate(String requestName, Object... parameterName) {
        ParmValidation.requiredValue(itemId, requestName, parameterName, "itemId");
        // The state id is required because getVersionableHandle passes it to UUID.valueOf for
        // every type.
        ParmValidation.requiredValue(stateId, requestName, parameterName, "stateId");
        ParmValidation.requiredValue(versionableItemType, requestName, parameterName, "versionableItemType");
        ParmValidation.inEnum(versionableItemType, requestName, new String[] {"file", "folder", "symbolic_link" }, parameterName, "versionableItemType");
    }

    public IVersionableHandle getVersionableHandle(ITeamRepository repo) throws TeamRepositoryException {
        // Types are checked file first, then folder. Anything else, including a null type when
        // validate was skipped, yields a symbolic link handle.
        if ("file".equals(versionableItemType))
            return (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemId), UUID.valueOf(stateId));
        if ("folder".equals(versionableItemType))
            return (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemId), UUID.valueOf(stateId));
        return (ISymbolicLinkHandle) ISymbolicLink.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemId), UUID.valueOf(stateId));
    }
}
