package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * This type is used to specify a request to load a versionable into a sandbox.
 *
 *
 * @category SCM
 */
public final class ParmsLoadFileRequest implements IParameterWrapper {

	/**
	 * The path to the sandbox to load the file item into.
	 *
	 * Required if componentItemId is null
	 */
	public String sandboxPath;

	/**
	 * The relative from the sandbox to load the file to.  Include the file name in the path if it differs from the file's name.
	 * For example, if loading the file 'doc/example/file1.txt' to sandbox 'root/newDoc' with a new name, 'file2.txt', the parameters
	 * would be specified as follows:
	 *   sandboxPath: 'root/newDoc'
	 *   filePath:    'example/file2.txt'
	 *
	 * Required if componentItemId is null
	 */
	public String filePath;

	/**
	 * The component this file belongs to.
	 *
	 * Required if sandboxPath or filePath is not specified.
	 */
	public String componentItemId;

	/**
	 * Item id of the file to load
	 */
	public String versionableItemId;

	/**
	 * ItemState id of the file to load
	 */
	public String versionableItemStateId;

	/**
	 * Type of item to load: file
	 */
	public String versionableItemType;

	/*
	 * Validates and fixes this parameter wrapper
	 */
	public void validate(String operation, Object... path){
		// The check trims filePath but not sandboxPath, so a blank filePath counts as missing
		// while a whitespace-only sandboxPath passes here. Setting componentItemId alone is enough
		// to skip both paths.
		if ((filePath == null || filePath.trim().length() == 0 || sandboxPath == null || sandboxPath.length() == 0) && componentItemId == null) {
			throw new IllegalArgumentException("Either sandboxPath/filePath or componentId must be specified");
		}
		// Paths are canonicalized only when no component is given; sandboxPath is canonicalized
		// first because filePath is resolved relative to it.
		if (componentItemId == null) {
			sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, operation, path, "sandboxPath");
			filePath = ParmValidation.validRelativeCanonicalPath(sandboxPath, filePath, operation, path, "filePath");
		}
		// The reported names "fileItemId" and "fileItemStateId" differ from the field names, so
		// error messages will not match the fields.
		ParmValidation.requiredValue(versionableItemId, operation, path, "fileItemId");
		ParmValidation.requiredValue(versionableItemStateId, operation, path, "fileItemStateId");
		ParmValidation.requiredValue(versionableItemType, operation, path, "versionableItemType");
		// Only "file" is accepted; folders and links are rejected here.
		ParmValidation.inEnum(versionableItemType, operation, new String[] { "file" }, path, "versionableItemType");
	}
}
