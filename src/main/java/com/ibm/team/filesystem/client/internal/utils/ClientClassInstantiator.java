package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.process.AdvisorDataMarshaller;

/**
 * A class instantiator for the file system client.
 */
public class ClientClassInstantiator extends AdvisorDataMarshaller.ClassInstantiator {

    /**
     * Creates a new instance.
     * 
     * @param cl the class loader to use to try to load classes.
     */
    public ClientClassInstantiator(ClassLoader cl) {
        super(cl);
    }

    /**
     * Accepts "uuid" followed by the UUID text, with surrounding spaces trimmed. A different
     * prefix or text that does not parse yields null.
     */
    public Object createOrigin(String desc) {
        if (desc.startsWith("uuid")) {
            String uuidStr = desc.substring("uuid".length()).trim();
            UUID uuid = null;
            try {
                uuid = UUID.valueOf(uuidStr);
            } catch (IllegalArgumentException e) {
                return null;
            }
            return RepositoryUtils.getTeamRepositoryById(uuid);
        } else {
            return null;
        }
    }
}
