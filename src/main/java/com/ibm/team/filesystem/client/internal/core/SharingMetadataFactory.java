/*
 * Finds where a copy file area keeps its sharing metadata and builds the metadata, repair and
 * validation objects for it. Three folder names are recognised, current ".jazz5", interim ".jazz4"
 * and old ".jazz3", each appended to the copy file area root. Existence checks adapt a location to
 * a java.io.File and report false when no File adapter is available. Only the storage id
 * "com.ibm.team.filesystem.hfs" is supported: getSharingMetadata, getMetadataRepairOperation and
 * getMetadataValidateOperation throw IllegalStateException for any other id.
 */
package com.ibm.team.filesystem.client.internal.core;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.api.storage.AbstractSharingMetadata;
import com.ibm.team.filesystem.client.internal.api.storage.AbstractSharingMetadataFactory;
import com.ibm.team.filesystem.client.internal.copyfileareas.ValidateMetadataOperation;
import com.ibm.team.filesystem.client.internal.operations.RebuildCFAOperation;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.operations.IMetadataRepairOperation;
import com.ibm.team.filesystem.client.operations.IMetadataValidateOperation;
import com.ibm.team.filesystem.client.operations.MetadataRepairDilemmaHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * This class is used to manage the client metadata store
 */
public class SharingMetadataFactory extends AbstractSharingMetadataFactory {
	
	/**
	 * Current folder name, the one getMetadataRoot and hasSharingMetadata use.
	 */
	protected static final String SCM_PRIVATE = ".jazz5"; //$NON-NLS-1$

	/**
	 * Intermediate metadata folder
	 */
	private static final String INTERUM_METADATA_FOLDER= ".jazz4"; //$NON-NLS-1$

	/**
	 * Original metadata folder
	 */
	private static final String OLD_METADATA_FOLDER_NAME = ".jazz3"; //$NON-NLS-1$

	/**
	 * Ordered current, interim, old; hasAnySharingMetadata probes the folders in this order.
	 */
	public static final String[] SUPPORTED_METADATA_FOLDERS = new String[]{SCM_PRIVATE, INTERUM_METADATA_FOLDER, OLD_METADATA_FOLDER_NAME};


	@Override
	public AbstractSharingMetadata getSharingMetadata(ILocation locationPathInCopyFileArea) throws FileSystemException {
		if (locationPathInCopyFileArea.getStorageId().equals("com.ibm.team.filesystem.hfs")) { //$NON-NLS-1$
			IPath path = locationPathInCopyFileArea.getAdapter(IPath.class);
			// Case sensitivity is decided from the path string of the area and passed on to the
			// metadata.
			boolean isCaseSensitive = PathUtils.isCaseSensitive(path.toString());
			return new SharingMetadata2(locationPathInCopyFileArea, isCaseSensitive, getMetadataRoot(locationPathInCopyFileArea));
		} else {
			throw new IllegalStateException("Missing a registered sharing metadata manager that supports storage type " +locationPathInCopyFileArea.getStorageId()); //$NON-NLS-1$
		}
	}


	/**
	 * Gets the current metadata root for a copy file area.
	 * @param copyFileAreaRoot
	 * @return ILocation
	 */
	public static ILocation getMetadataRoot(ILocation copyFileAreaRoot) {
		// Unlike the old and interim lookups, this appends to the root as given, without taking
		// its canonical form.
		return copyFileAreaRoot.append(SCM_PRIVATE);
	}

	private List<ILocation> getAllSupportedSharingMetadataRoots(ILocation copyFileAreaRoot){
		// Sized for the three supported folder names.
		List<ILocation> allPossibleRoots = new ArrayList<ILocation>(3);
		for(String metadataFolder : SUPPORTED_METADATA_FOLDERS){
			allPossibleRoots.add(copyFileAreaRoot.append(metadataFolder));
		}
		return allPossibleRoots;
	}

	/**
	 * Check if the copy file area has a metadata folder of the original version
	 * @param copyFileAreaRoot to check
	 * @return true if the old metadata folder exists
	 */
	@Override
	public boolean hasOldSharingMetadata(ILocation copyFileAreaRoot) {
		// The canonical form of the root is taken before appending, so the check looks under the
		// canonical path.
		ILocation localPath = copyFileAreaRoot.getCanonicalForm().append(OLD_METADATA_FOLDER_NAME);
		File javaFile = localPath.getAdapter(File.class);
		if (javaFile != null) {
			return javaFile.exists();
		}
		return false;
	}

	public static ILocation getOldMetadataPathForRoot(ILocation copyFileAreaRoot) {
		return copyFileAreaRoot.getCanonicalForm().append(OLD_METADATA_FOLDER_NAME);
	}

	@Override
	public boolean hasInterumSharingMetadata(ILocation copyFileAreaRoot) {
		ILocation localPath = copyFileAreaRoot.getCanonicalForm().append(INTERUM_METADATA_FOLDER);
		File javaFile = localPath.getAdapter(File.class);
		if (javaFile != null) {
			return javaFile.exists();
		}
		return false;
	}

	public static ILocation getInterimMetadataPathForRoot(ILocation copyFileAreaRoot) {
		return copyFileAreaRoot.getCanonicalForm().append(INTERUM_METADATA_FOLDER);
	}

	/**
	 * Check for any sharing metadata in old, interim or current metadata roots
	 * @return true if old, interim or current metadata is found, false if no metadata folders are found.
	 */
	@Override
	public boolean hasAnySharingMetadata(ILocation copyFileAreaRoot) {
		// These roots are built from the root as given, not its canonical form; the loop returns
		// true on the first folder that exists.
		List<ILocation> allPossibleRoots = getAllSupportedSharingMetadataRoots(copyFileAreaRoot);
		for (ILocation path : allPossibleRoots) {
			File javaFile = path.getAdapter(File.class);
			if (javaFile != null) {
				if(javaFile.exists()) {
					return true;
				}
			}
		}
		return false;
	}


	@Override
	public boolean hasSharingMetadata(ILocation copyFileAreaRoot) {
		// Looks only for the current folder, so an area holding just ".jazz3" or ".jazz4" reports
		// false here.
		ILocation path = getMetadataRoot(copyFileAreaRoot);
		File javaFile = path.getAdapter(File.class);
		if (javaFile != null) {
			return javaFile.exists();
		}
		return false;
	}


	@Override
	public IMetadataRepairOperation getMetadataRepairOperation(ILocation copyFileAreaRoot, MetadataRepairDilemmaHandler dilemmaHandler, IRepositoryResolver repositoryResovler) {
		
		if(!copyFileAreaRoot.getStorageId().equals("com.ibm.team.filesystem.hfs")) {//$NON-NLS-1$
			throw new IllegalStateException("Unsupported Storage type: " + copyFileAreaRoot.getStorageId() + " for copy file area: " + copyFileAreaRoot.toOSString());//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		
		ILocation repairViaRoot;
		// Older layouts win: if both ".jazz3" and ".jazz5" exist, the rebuild works from ".jazz3";
		// the current root is used only when neither the old nor the interim folder is found.
		if (hasOldSharingMetadata(copyFileAreaRoot)) {
			repairViaRoot = getOldMetadataPathForRoot(copyFileAreaRoot);
		}else if (hasInterumSharingMetadata(copyFileAreaRoot)) {
			repairViaRoot = getInterimMetadataPathForRoot(copyFileAreaRoot);
		} else {
			repairViaRoot = getMetadataRoot(copyFileAreaRoot);
		}
		return new RebuildCFAOperation(copyFileAreaRoot, repairViaRoot, dilemmaHandler, repositoryResovler);
	}
	
	@Override
	public IMetadataValidateOperation getMetadataValidateOperation(ILocation copyFileAreaRoot) {
		if(!copyFileAreaRoot.getStorageId().equals("com.ibm.team.filesystem.hfs")) {//$NON-NLS-1$
			throw new IllegalStateException("Unsupported Storage type: " + copyFileAreaRoot.getStorageId() + " for copy file area: " + copyFileAreaRoot.toOSString());//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// Validation handles only the current layout, so the presence of an old or interim folder
		// throws even when ".jazz5" also exists.
		if (hasOldSharingMetadata(copyFileAreaRoot) || hasInterumSharingMetadata(copyFileAreaRoot)){
			throw new IllegalStateException("Unsupported metadata for root : " + copyFileAreaRoot + " for validation");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		ILocation path = getMetadataRoot(copyFileAreaRoot);
		return new ValidateMetadataOperation(copyFileAreaRoot, path);
	}

}
