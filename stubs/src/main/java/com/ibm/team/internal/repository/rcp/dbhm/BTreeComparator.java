// Stand-in for the repository client library: orders the fixed-size byte keys of a heap's B-tree.
package com.ibm.team.internal.repository.rcp.dbhm;

public interface BTreeComparator {
	/**
	 * Compares key with the key of the same length starting at offset in keys.
	 */
	int compare(byte[] key, byte[] keys, int offset);
}
