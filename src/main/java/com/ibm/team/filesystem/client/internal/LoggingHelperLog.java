package com.ibm.team.filesystem.client.internal;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A log that passes every entry to the underlying log and, when routing to the helper is on, also
 * writes it to the Eclipse log of the plug-in (when one was set). With routing on, every level is
 * enabled.
 */
public class LoggingHelperLog implements Log {

	private final boolean logToHelper;
	private final Log log;
	private final ILog eclipseLog;

	public LoggingHelperLog(boolean logToHelper, Log log, ILog eclipseLog) {
		this.logToHelper = logToHelper;
		this.log = log;
		this.eclipseLog = eclipseLog;
	}

	/**
	 * A status given as the message is logged as it is; anything else becomes a status of the
	 * given severity.
	 */
	private void toEclipse(int severity, Object message, Throwable t) {
		// With routing off, or with no Eclipse log, entries reach only the underlying log and
		// nothing fails.
		if (!logToHelper || eclipseLog == null)
			return;
		// A status given as the message keeps its own severity and exception, so the throwable
		// passed in is dropped.
		IStatus status = message instanceof IStatus ? (IStatus) message
				: new Status(severity, "com.ibm.team.filesystem.client", String.valueOf(message), t); //$NON-NLS-1$
		eclipseLog.log(status);
	}

	private boolean enabled(boolean logEnabled) {
		// With routing on, every level reports enabled, so callers build messages the underlying
		// log may then discard.
		return logToHelper || logEnabled;
	}

	@Override
	public boolean isDebugEnabled() {
		return enabled(log.isDebugEnabled());
	}

	@Override
	public boolean isErrorEnabled() {
		return enabled(log.isErrorEnabled());
	}

	@Override
	public boolean isFatalEnabled() {
		return enabled(log.isFatalEnabled());
	}

	@Override
	public boolean isInfoEnabled() {
		return enabled(log.isInfoEnabled());
	}

	@Override
	public boolean isTraceEnabled() {
		return enabled(log.isTraceEnabled());
	}

	@Override
	public boolean isWarnEnabled() {
		return enabled(log.isWarnEnabled());
	}

	@Override
	public void trace(Object message) {
		trace(message, null);
	}

	@Override
	public void trace(Object message, Throwable t) {
		log.trace(message, t);
		// Eclipse has no trace or debug severity, so these go out as INFO.
		toEclipse(IStatus.INFO, message, t);
	}

	@Override
	public void debug(Object message) {
		debug(message, null);
	}

	@Override
	public void debug(Object message, Throwable t) {
		log.debug(message, t);
		toEclipse(IStatus.INFO, message, t);
	}

	@Override
	public void info(Object message) {
		info(message, null);
	}

	@Override
	public void info(Object message, Throwable t) {
		log.info(message, t);
		toEclipse(IStatus.INFO, message, t);
	}

	@Override
	public void warn(Object message) {
		warn(message, null);
	}

	@Override
	public void warn(Object message, Throwable t) {
		log.warn(message, t);
		toEclipse(IStatus.WARNING, message, t);
	}

	@Override
	public void error(Object message) {
		error(message, null);
	}

	@Override
	public void error(Object message, Throwable t) {
		log.error(message, t);
		toEclipse(IStatus.ERROR, message, t);
	}

	@Override
	public void fatal(Object message) {
		fatal(message, null);
	}

	@Override
	public void fatal(Object message, Throwable t) {
		log.fatal(message, t);
		// Fatal has no Eclipse severity of its own and goes out as ERROR.
		toEclipse(IStatus.ERROR, message, t);
	}
}
