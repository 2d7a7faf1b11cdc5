// Stand-in for the repository client library: compares B-tree keys as unsigned bytes, first byte first.
package com.ibm.team.internal.repository.rcp.dbhm;

public class ByteBTreeComparator implements BTreeComparator {
	public static final ByteBTreeComparator CMP = new ByteBTreeComparator();

	public int compare(byte[] key, byte[] keys, int offset) {
		for (int i = 0; i < key.length; i++) {
			int c = (key[i] & 0xFF) - (keys[offset + i] & 0xFF);
			if (c != 0)
				return c;
		}
		return 0;
	}
}
