package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * Parameters needed to load a versionable into a sandbox.
 *
 *
 * @category SCM
 */
public final class ParmsLoadVersionable implements IParameterWrapper {

	/**
	 * The path to the sandbox to load the file item into
	 *
	 * Required.
	 */
	public String sandboxPath;

	/**
	 * The relative from the sandbox to load the file to.
	 * For example, if loading the file 'doc/example/file1.txt' to sandbox 'root/newDoc' the parameters
	 * would be specified as follows:
	 *   sandboxPath: 'root/newDoc'
	 *   relativeLoadPath: 'example/'
	 */
	public String relativeLoadPath;

	/**
	 * Specify an alternative name for the versionable, by default the name from the versionable is used.
	 */
	public String alternativeName;

	/**
	 * The workspace to load from
	 *
	 * Required.
	 */
	public ParmsWorkspace workspace;

	/**
	 * The component this versionable belongs to.
	 *
	 * Required.
	 */
	public String componentItemId;

	/**
	 * Type of versionable to load: folder, file, symbolic_link
	 *
	 * Required.
	 */
	public String versionableItemType;

	/**
	 * Item id of the versionable to load
	 *
	 * Required.
	 */
	public String versionableItemId;

	/**
	 * Validates and fixes this parameter wrapper
	 */
	public void validate(String operation, Object... parameterName) {
		// sandboxPath must be canonicalized before relativeLoadPath, which is resolved against it.
		ParmValidation.requiredValue(sandboxPath, operation, parameterName, "sandboxPath");
		sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, operation, parameterName, "sandboxPath");
		// A blank relativeLoadPath is left as given and not canonicalized.
		if (relativeLoadPath != null && relativeLoadPath.trim().length()  > 0) {
			relativeLoadPath = ParmValidation.validRelativeCanonicalPath(sandboxPath, relativeLoadPath, operation, parameterName, "relativeLoadPath");
		}
		ParmValidation.requiredValue(workspace, operation, parameterName, "workspace");
		workspace.validate(operation, parameterName, "workspace");
		ParmValidation.requiredValue(componentItemId, operation, parameterName, "componentItemId");
		ParmValidation.requiredValue(versionableItemType, operation, parameterName, "versionableItemType");
		// getVersionableHandle relies on this check; any other type would make it throw.
		ParmValidation.inEnum(versionableItemType, operation, new String[] { "file", "folder", "symbolic_link" }, parameterName, "versionableItemType");
		ParmValidation.requiredValue(versionableItemId, operation, parameterName, "versionableItemId");
		// After validation both optional strings are never null; empty means load at the sandbox
		// root with the versionable's own name.
		if(relativeLoadPath == null){
			relativeLoadPath = "";
		}
		if(alternativeName == null){
			alternativeName = "";
		}
	}

	/**
	 * Dispatches on versionableItemType to build a handle of the matching item type.
	 */
	public IVersionableHandle getVersionableHandle() throws TeamRepositoryException {
		ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);

		if("folder".equals(versionableItemType)){
			return (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(versionableItemId), null);
		}else if("file".equals(versionableItemType)){
			return (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(versionableItemId), null);
		}else if("symbolic_link".equals(versionableItemType)){
			return (ISymbolicLinkHandle) ISymbolicLink.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(versionableItemId), null);
		}else{
			// Reached only when validate was skipped or the type was changed afterwards.
			throw new IllegalArgumentException("Invalid versionableItemType value : "+versionableItemType);
		}
	}

	/**
	 * Assumes validate has run, so componentItemId and workspace are non-null.
	 */
	public IComponentHandle getComponentHandle() throws TeamRepositoryException{
		ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
		return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(componentItemId), null);
	}

}
