/*
 * Specializes the asynchronous save job by naming which disk-backed map of the shared metadata it
 * persists. The other constructor arguments go straight to the superclass.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.internal.utils.PersistentBusyFlag;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;

class DescriptorsSaveJob extends AsyncSavePDBHMJob {

    final SharingMetadata2 sharingMetadata;
    DescriptorsSaveJob(SharingMetadata2 __sharingMetadata, String name, PersistentBusyFlag __busyFlag, Object __completionEventProducer, ICorruptible __ourProvider) {
      super(name, __busyFlag, __completionEventProducer, __ourProvider);
      sharingMetadata = __sharingMetadata;
   }

   /**
    * Reads the descriptors field at call time, so the job persists whichever map instance the
    * metadata holds then.
    */
   protected PersistentDiskBackedHashMap getMapToPesist() {
      return sharingMetadata.descriptors;
   }
}
