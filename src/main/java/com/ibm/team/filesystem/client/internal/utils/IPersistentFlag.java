package com.ibm.team.filesystem.client.internal.utils;

import java.io.IOException;

/**
 * A boolean flag whose state survives the process. The value it returns is the stored state, which
 * may differ from the state that was asked for.
 */
public interface IPersistentFlag {

    /**
     * Sets the persistent state of the flag.
     *
     * @param newState The new state.
     * @return The new state. Returns the current state which may or may not
     * be the new state passed in - <CODE>setState(true)</CODE> may return
     * <CODE>false</CODE> if the flag was unable to set persistent storage of
     * this state.
     * @throws IOException if the current state could not be determined. Note: if
     *         an {@link IOException} is thrown, the current and requested states are
     *         suspect.
     */
    public boolean setState(boolean newState) throws IOException;

    /**
     * @return The current persistent state.
     */
    public boolean getState();
}
