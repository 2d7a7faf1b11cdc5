/*
 * Record of a change in a copy file area: a reason code plus, optionally, the versionable, the
 * path relative to the area, and the area store. The short constructor leaves all three null, so
 * getCopyFileAreaRoot returns null rather than failing. When the static TRACE flag is on at
 * construction, an exception is created but not thrown, capturing the creating stack for later
 * inspection through getTrace.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.ICopyFileAreaEvent;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.scm.common.IVersionableHandle;

public class CopyFileAreaEvent implements ICopyFileAreaEvent {
	/** Change this to true in order to cause an exception trace to be recorded for every new event. */
	public volatile static boolean TRACE = false;
	
	private IRelativeLocation path;
	private int reason;
	private IVersionableHandle versionable;
	private CopyFileAreaStore cfa;
	
	private Exception trace;
	
	public CopyFileAreaEvent(IVersionableHandle versionable, CopyFileAreaStore cfa, IRelativeLocation path, int reason) {
		this.versionable = versionable;
		this.path = path;
		this.reason = reason;
		this.cfa = cfa;
		if (TRACE)
			this.trace = new Exception("The event was created here");
	}

	public CopyFileAreaEvent(int reason) {
		this.versionable = null;
		this.path = null;
		this.cfa = null;
		this.reason = reason;
		if (TRACE)
			this.trace = new Exception("The event was created here");
	}

	@Override
	public int getReason() {
		return reason;
	}

	@Override
	public IRelativeLocation getPath() {
		return path;
	}
	
	@Override
	public IVersionableHandle getVersionable() {
		return versionable;
	}

	@Override
	public ILocation getCopyFileAreaRoot() {
		if (cfa==null) return null;
		return cfa.getRoot();
	}
	
	public CopyFileAreaStore getCFA() {
		return cfa;
	}
	
	public Exception getTrace() {
		return trace;
	}
}
