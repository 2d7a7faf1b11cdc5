/*
 * Collects, as string constants, the names of environment variables that the client uses for trace
 * output, daemon timeouts, configuration location, insecure connections and query limits. The
 * class is abstract and holds only static fields.
 */
package com.ibm.team.filesystem.client.internal;

/**
 * Names of the environment variables used by the client.
 */
@SuppressWarnings("nls")
public abstract class EnvironmentVariables {
	/**
	 * Each value is the exact variable name, so editing a string changes which variable is used.
	 * The NON-NLS markers and the nls suppression keep these names out of translation.
	 */
	public static final String ENV_SCM_TRACE_DISABLE = "SCM_TRACE_DISABLE"; //$NON-NLS-1$
	public static final String ENV_SCM_TRACE_DIR = "SCM_TRACE_DIR"; //$NON-NLS-1$
	public static final String ENV_SCM_TRACE_COMPRESS = "SCM_TRACE_COMPRESS"; //$NON-NLS-1$
	public static final String ENV_SCM_TRACE_MAX_DIR_SIZE = "SCM_TRACE_MAX_DIR_SIZE"; //$NON-NLS-1$
	public static final String ENV_SCM_TRACE_MAX_FILE_SIZE = "SCM_TRACE_MAX_FILE_SIZE"; //$NON-NLS-1$
	public static final String LOCAL_APP_DATA = "LOCALAPPDATA"; //$NON-NLS-1$
	
    /**
     * In these later constants the field name equals its value, apart from
     * ENV_SCM_IMPORT_ECLIPSE_PROJECTS, whose value drops the ENV_ prefix.
     */
    public static final String SCM_DAEMON_CONNECTION_TIME_OUT = "SCM_DAEMON_CONNECTION_TIME_OUT";
    public static final String SCM_DAEMON_INACTIVE_TIME_OUT = "SCM_DAEMON_INACTIVE_TIME_OUT";
    public static final String SCM_DAEMON_START_DEBUG = "SCM_DAEMON_START_DEBUG";
    public static final String SCM_CONFIG_DIRECTORY = "SCM_CONFIG_DIRECTORY";
    public static final String SCM_ALLOW_INSECURE = "SCM_ALLOW_INSECURE";
    public static final String SCM_MAX_CHANGES = "SCM_MAX_CHANGES"; //$NON-NLS-1$
    public static final String SCM_MAX_METADATA_PAGING_SIZE = "SCM_MAX_METADATA_PAGING_SIZE"; //$NON-NLS-1$
    public static final String SCM_MAX_BASELINE_QUERY_RESULTS = "SCM_MAX_BASELINE_QUERY_RESULTS"; //$NON-NLS-1$
    public static final String SCM_CONFLICTS_ENABLE_LEGACY_DISPLAY = "SCM_CONFLICTS_ENABLE_LEGACY_DISPLAY"; //$NON-NLS-1$
    public static final String ENV_SCM_IMPORT_ECLIPSE_PROJECTS = "SCM_IMPORT_ECLIPSE_PROJECTS"; //$NON-NLS-1$
    
}
