package com.ibm.team.filesystem.client.internal;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

/**
 * Key pairing a connection with a component; two keys match when both item ids match, whatever the
 * handle objects.
 */
class SharingMetadata2$ConnectionComponent implements ISharingMetadata$IConnectionComponent {
        public SharingMetadata2$ConnectionComponent(IContextHandle connectionHandle, IComponentHandle component) {
            super();
            this.connectionHandle = connectionHandle;
            this.component = component;
        }

        public IComponentHandle getComponent() {
            return component;
        }

        public IContextHandle getConnection() {
            return connectionHandle;
        }

        @Override
        public int hashCode() {
            // Built from the same item ids that equals compares, so equal keys hash alike; both
            // handles must be non-null.
            return connectionHandle.getItemId().getUuidValue().hashCode() ^ component.getItemId().getUuidValue().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof SharingMetadata2$ConnectionComponent))
                return false;
            SharingMetadata2$ConnectionComponent other = (SharingMetadata2$ConnectionComponent)obj;
            return connectionHandle.sameItemId(other.connectionHandle) && component.sameItemId(other.component);
        }

        private IContextHandle connectionHandle;
        private IComponentHandle component;
    }
