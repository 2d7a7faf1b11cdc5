/*
 * Marker type for the lock requests that the manager's lock method accepts.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

public interface ICopyFileAreaLockRequest {
	
}
