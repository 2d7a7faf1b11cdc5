package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.osgi.util.NLS;

/**
 * This class helps in the plumbing of logging in the scm client.
 */
public class LoggingHelper
{
    /**
     * "scm.logger.enabled" is the master switch, and "scm.logger.<name>" turns helper routing on
     * or off per logger name.
     */
    private static final String SCM_LOGGER_PREFIX = "scm.logger.";
    private static final String SCM_LOGGER_ENABLEMENT = SCM_LOGGER_PREFIX + "enabled";
    /**
     * Stays null until setILog is called. getLog passes the value current at creation time, so
     * logs created earlier carry null.
     */
    private static ILog eclipseLog = null;

    /**
     * Logs a given IStatus to the logger named after the status' plugin.
     * @param status Is the IStatus to log.
     */
    public static void log(IStatus status)
    {
        Log logger = LogFactory.getLog(status.getPlugin());
        switch(status.getSeverity())
        {
            case IStatus.INFO:
                logger.info(status, status.getException());
                break;
            case IStatus.WARNING:
                logger.warn(status, status.getException());
                break;
            case IStatus.ERROR:
                logger.error(status, status.getException());
                break;
            default: //CANCEL and OK are both not strictly handled by this method so here we just make them equivalent to ERROR
                logger.error(status, status.getException());
                break;
        }
    }

    /**
     * Logs a given Exception as an error to the logger for the namespace.
     * @param namespace Is the namespace to log the exception under.
     * @param message Is the message to format
     * @param e Is the exception to log.
     */
    public static void error(String namespace, String message, Throwable e)
    {
        Log logger = LogFactory.getLog(namespace);
        if(e instanceof CoreException)
        {
            IStatus status = ((CoreException)e).getStatus();
            // The caller's message becomes the parent status, with the original status as its
            // child. Plugin id and code are copied from the child.
            MultiStatus multi = new MultiStatus(status.getPlugin(), status.getCode(), new IStatus[]{status}, message, e);
            logger.error(multi, e);
        }
        else if(e instanceof FileSystemStatusException)
        {
            IStatus status = ((FileSystemStatusException)e).getStatus();
            MultiStatus multi = new MultiStatus(status.getPlugin(), status.getCode(), new IStatus[]{status}, message, e);
            logger.error(multi, e);
        }
        else
        {
            logger.error(message, e);
        }
    }

    /**
     * Logs a team repository exception, using its status if it carries one.
     * @param namespace Is the namespace to log the exception under.
     * @param e Is the exception to log.
     */
    public static void log(String namespace, TeamRepositoryException e)
    {
        Log logger = LogFactory.getLog(namespace);
        if(e instanceof FileSystemStatusException)
        {
            IStatus status = ((FileSystemStatusException)e).getStatus();
            logger.error(status, e);
        }
        else
        {
            // Without a status, the exception itself is the logged message object.
            logger.error(e);
        }
    }

    /**
     * Takes the given CoreException, wraps it in a multi status and logs it.
     * @param exception Is the exception to log.
     */
    public static void log(CoreException exception)
    {
        IStatus status = exception.getStatus();
        // The wrapper reuses the inner status's message, then goes through severity mapping.
        MultiStatus multi = new MultiStatus(status.getPlugin(), status.getCode(), new IStatus[]{status}, status.getMessage(), exception);
        log(multi);
    }

    /**
     * Returns the log for the given name, routed through the helper log when enabled by system properties.
     * @param logName Is what is desired to pass to the underlying logger factory.
     * @return the log instance
     */
    public static Log getLog(String logName)
    {
        // When the system properties are not present we go instead
        // to the common logging facilities.
        try
        {
            // Any Throwable from the property lookup, such as a SecurityException from
            // System.getProperty, is logged, and the plain logger is used instead.
            boolean logToHelper = isLogToHelperEnabledFor(logName);
            if(logToHelper)
            {
                // Every helper-routed log shares the "com.ibm.team.filesystem.client" logger
                // whatever logName was asked for.
                Log log = LogFactory.getLog("com.ibm.team.filesystem.client");
                return new LoggingHelperLog(logToHelper, log, eclipseLog);
            }
        }
        catch(Throwable e)
        {
            error("com.ibm.team.filesystem.client", e.getMessage(), e); //$NON-NLS-1$
        }
        try
        {
            return LogFactory.getLog(logName);
        }
        catch(Throwable e)
        {
            error("com.ibm.team.filesystem.client", e.getMessage(), e); //$NON-NLS-1$
            // Returns null when the factory fails, so callers must handle a null Log.
            return null;
        }
    }

    /**
     * Calls through to {@link #getLog(String)} passing in the classes name.
     * @param clazz Is the class to pass to the logger
     * @return the logger.
     */
    public static Log getLog(Class clazz)
    {
        return getLog(clazz.getName());
    }

    /**
     * Combines the class name with the suffix and calls through to {@link #getLog(String)}.
     * @param clazz Is the class to pass to the logger.
     * @param suffix Is the suffix to append to the result of clazz.getName()
     * @return the logger.
     */
    public static Log getLog(Class clazz, String suffix)
    {
        try
        {
            // A null clazz ends in the catch below and returns null.
            String logName = combine(clazz.getName(), suffix);
            return getLog(logName);
        }
        catch(Throwable e)
        {
            error("com.ibm.team.filesystem.client", e.getMessage(), e); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Checks the system properties for the logger name and each of its parent
     * names, handling hierarchical log addressing.
     * @param logName Is the name to query with
     * @return true if enabled, false otherwise
     */
    private static boolean isLogToHelperEnabledFor(String logName)
    {
        // The master switch must be "true" before any per-name property is consulted.
        if(Boolean.getBoolean(SCM_LOGGER_ENABLEMENT))
        {
            String nameToTest = logName;
            // Longest prefix wins. For "a.b.C" it checks scm.logger.a.b.C, then scm.logger.a.b,
            // then scm.logger.a.
            while(nameToTest.length() > 0)
            {
                String propertyName = SCM_LOGGER_PREFIX + nameToTest;
                String value = System.getProperty(propertyName);
                if(null != value)
                {
                    // The first property found settles the answer, even if it is "false". Any
                    // value other than a case-insensitive "true" counts as false.
                    return Boolean.parseBoolean(value);
                }
                int index = nameToTest.lastIndexOf('.');
                if(index == -1)
                {
                    break;
                }
                nameToTest = nameToTest.substring(0, index);
            }
            return false;
        }
        return false;
    }

    /**
     * Combines two Strings together to form a fully qualified path using '.' as the delimiter.
     * @param prefix
     * @param suffix
     * @return the combined string.
     */
    private static String combine(String prefix, String suffix)
    {
        if(prefix.endsWith("."))
        {
            if(suffix.endsWith("."))
            {
                return prefix + suffix.substring(1, suffix.length());
            }
            // For example, "a." with "b" gives "a.b".
            return prefix + suffix;
        }
        else if(suffix.startsWith("."))
        {
            // For example, "a" with ".b" gives "a.b".
            return prefix + suffix;
        }
        // For example, "a" with "b" gives "a.b".
        return prefix + "." + suffix;
    }

    /**
     * Sets a given eclipse log as the eclipse logging provider for the plugin.
     * @param log Is the log instance to set
     */
    public static void setILog(ILog log)
    {
        eclipseLog = log;
    }

    /**
     * Logs the given message with the current thread id and name at trace level.
     * @param log Is the log to write to.
     * @param message Is the message to write to the log.
     */
    public static void logWithThread(Log log, String message)
    {
        // Produces "<id>:<name>", so a line reads like "12:main: message".
        String threadId = Thread.currentThread().getId() + ":" + Thread.currentThread().getName();
        // Written only at trace level, so it appears only when that log has trace enabled.
        log.trace(NLS.bind("{0}: {1}", threadId, message));
    }
}
