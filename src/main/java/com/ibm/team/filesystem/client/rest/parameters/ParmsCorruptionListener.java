/*
 * Holds a listener key and an add flag for a corruption-listener request; validate checks only the
 * key.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;

public final class ParmsCorruptionListener implements IValidatingParameterWrapper
{
    public String  listenerKey;
    public boolean addListener;

    public ParmsCorruptionListener() {}

    public ParmsCorruptionListener(String listenerKey, boolean addListener) {
        this.listenerKey = listenerKey;
        this.addListener = addListener;
    }

    @Override
    public void validate(String requestName, Object... objects) {
        // Throws directly instead of going through ParmValidation and ignores requestName and
        // objects; a null key fails here, a zero-length key fails the next test.
        if(listenerKey == null)
            throw new IllegalArgumentException("listenerKey must be present");
        if(listenerKey.length() < 1)
            throw new IllegalArgumentException("listenerKey must be at least one character long");
    }
}
