/*
 * An asynchronous save job that selects the inverse item infos map from the shared metadata as the
 * map to persist. It forwards every other constructor argument unchanged to the superclass.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.internal.utils.PersistentBusyFlag;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;

class InverseItemInfosSaveJob extends AsyncSavePDBHMJob {

   final SharingMetadata2 sharingMetadata;
    InverseItemInfosSaveJob(SharingMetadata2 __sharingMetadata, String name, PersistentBusyFlag __busyFlag, Object __completionEventProducer, ICorruptible __ourProvider) {
      super(name, __busyFlag, __completionEventProducer, __ourProvider);
      sharingMetadata = __sharingMetadata;
   }

   /**
    * Returns the live field, not a copy captured at construction, so a later reassignment in the
    * metadata is seen.
    */
   protected PersistentDiskBackedHashMap getMapToPesist() {
      return sharingMetadata.inverseItemInfos;
   }
}
