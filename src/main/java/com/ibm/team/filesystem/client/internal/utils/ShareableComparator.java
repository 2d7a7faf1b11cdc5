/*
 * Orders shareables by comparing the string forms of their local paths character by character. The
 * constructor is private, so callers share the single instance from getInstance.
 */
package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;

import java.util.Comparator;

public class ShareableComparator implements Comparator<IShareable> {

	private ShareableComparator() {
	}

	public int compare(IShareable o1, IShareable o2) {
		IRelativeLocation o1Path = o1.getLocalPath();
		IRelativeLocation o2Path = o2.getLocalPath();
		return o1Path.toString().compareTo(o2Path.toString());
	}
	
	private static final ShareableComparator instance = new ShareableComparator();

	public static ShareableComparator getInstance() {
		return instance;
	}

}
