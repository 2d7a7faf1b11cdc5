/*
 * Reads the sharing descriptors from an old-format metadata folder by running the validator chain
 * over its .descriptors.dat heap file and returning what the global metadata validator gathered.
 * Validators are begun outermost first (global, heap, B-tree) and ended in the reverse order, with
 * the file closed last. Cleanup runs in the outer finally and swallows IOExceptions, so it cannot
 * hide the result or an earlier error.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.core.SharingMetadataFactory;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;

import java.io.File;
import java.io.IOException;

public class MigrationUtil {

	public static GlobalMetadataValidator.SharingInfoWrapper[] readOldSharingDescriptors(ILocation cfaRoot) throws IOException {
		// A root with no old metadata folder yields an empty array, not null.
		if (!CopyFileAreaManager.instance.hasOldMetaDataFolder(cfaRoot)) {
			// no need to read the descriptors file
			return new GlobalMetadataValidator.SharingInfoWrapper[0];
		}
		
		boolean caseSensitive = cfaRoot.isCaseSensitive();
		ILocation workspaceMetadata = SharingMetadataFactory.getOldMetadataPathForRoot(cfaRoot);
		File workspaceMetadataFile = new File(workspaceMetadata.toOSString());

		GlobalMetadataValidator gv = new GlobalMetadataValidator();

		HeapValidator hv = null;
		BTreeContentValidator btc = null;
		BTreeValidator btv = null;
		SharingDescriptorsMapValidator sdmv = null;
		try {
			hv = new HeapValidator();
			btc = new BTreeContentValidator(hv);
			btv = new BTreeValidator(hv, btc);
			sdmv = new SharingDescriptorsMapValidator(workspaceMetadataFile, caseSensitive, hv, gv);

            // The file is opened read-only; if opening throws, the outer finally still cleans up
            // the validators already built.
            File descFile = new File(workspaceMetadataFile, ".descriptors.dat");
            RAFWrapper raf = new RAFWrapper(descFile, "r");

            StringBuilder buf = new StringBuilder();
            gv.beginValidation(caseSensitive);
            try {
                hv.beginValidation(descFile, raf, buf);
                try {
					btv.beginValidation(raf);
					// The hash map validator is built over the descriptors map validator, and
					// cleanUp is the only call made on it here.
					DiskBackedHashMapValidator dbhmv = new DiskBackedHashMapValidator(hv, sdmv, raf);
					dbhmv.cleanUp();
                } finally {
                	btv.endValidation();
                }
            } finally {
            	try {
            		hv.endValidation(true);
                } finally {
                	raf.getFile().close();
                }
            }
            // The infos are fetched before the outer finally ends and cleans up the global
            // validator. The log text in buf and b is not returned.
            return gv.getSharingInfos();
		} finally {
			StringBuilder b = new StringBuilder();
			gv.endValidation(b);			
			try {
				gv.cleanup();
            } catch (IOException e) { /* ignore */}
			
			// The null checks cover a constructor that threw partway, which leaves later
			// validators unset.
			if (hv != null) {
				try {
					hv.cleanUp();
				} catch (IOException e) { /* ignore */}
			}
			if (btv != null) {
				try {
					btv.cleanUp();
				} catch (IOException e) { /* ignore */}
			}
			if (btc != null) {
				try {
					btc.cleanUp();
				} catch (IOException e) { /* ignore */}
			}
			if (sdmv != null) {
				try {
					sdmv.cleanUp();
				} catch (IOException e) { /* ignore */}
			}
		}		
	}
}
