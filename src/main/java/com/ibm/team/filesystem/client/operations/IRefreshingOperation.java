package com.ibm.team.filesystem.client.operations;

/**
 * Operations that can reload current state just before they run.
 */
public interface IRefreshingOperation {
	/**
	 * By default there is no refresh before run unless a caller asks for one.
	 */
	public static final boolean REFRESH_BEFORE_RUN_DEFAULT = false;
	
	/**
	 * Should this operation be refreshed with the latest information
	 * before it is run?
	 * @param refreshBeforeRun
	 */
	public void setRefreshBeforeRun(boolean refreshBeforeRun);
	
	/**
	 * Does the operation need to be refreshed with the latest information
	 * before it is run?  By default this is {@link #REFRESH_BEFORE_RUN_DEFAULT}.
	 */
	public boolean getRefreshBeforeRun();
}
