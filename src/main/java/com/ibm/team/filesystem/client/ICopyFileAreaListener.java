/*
 * Receives batches of copy file area events through one change call.
 */
package com.ibm.team.filesystem.client;

public interface ICopyFileAreaListener {

    public void change(ICopyFileAreaEvent[] events);

}
