/*
 * Converts throwables and messages into Eclipse IStatus objects. The public overloads fill in the
 * plugin id "com.ibm.team.filesystem.client" and code 0 where the caller gives none, then pass
 * everything to the private five-argument method. That method picks the status shape from the
 * exception type. The message-only overload builds a plain Status with no exception attached.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.EclipseReadException;
import com.ibm.team.filesystem.client.FileSystemStatusException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;

public class FileSystemStatusUtil {
	public static IStatus getStatusFor(Throwable exception) {
		// Status-carrying exceptions are returned as they are, not wrapped, so the severity and
		// message come from the exception itself.
		if (exception instanceof FileSystemStatusException) {
			return ((FileSystemStatusException) exception).getStatus();
		} else if (exception instanceof CoreException) {
			return ((CoreException) exception).getStatus();
		}
		// Any other throwable is wrapped with ERROR severity and its localized message.
		return getStatusFor(Status.ERROR, "com.ibm.team.filesystem.client", 0, exception
				.getLocalizedMessage(), exception);
	}

	public static IStatus getStatusFor(final int severity, String message,
			Throwable exception) {
		return getStatusFor(severity, "com.ibm.team.filesystem.client", 0, message, exception);
	}

	public static IStatus getStatusFor(final int severity, String plugin,
			String message, Throwable exception) {
		return getStatusFor(severity, plugin, 0, message, exception);
	}

	private static IStatus getStatusFor(final int severity, String plugin,
			int code, String message, Throwable exception) {

		if (exception instanceof CoreException) {
			CoreException ce = (CoreException) exception;
			// A MultiStatus starts at its own default severity, so the instance initializer calls
			// the protected setSeverity to apply the caller's severity to the wrapper.
			final MultiStatus multi = new MultiStatus(plugin, code, message,
					exception) {
				{
					setSeverity(severity);
				}
			};
			// MultiStatus.add raises the wrapper's severity to the child's when the child is more
			// severe. For example, a WARNING request wrapping an ERROR child ends up as ERROR.
			multi.add(ce.getStatus());
			return multi;
		} else if (exception instanceof EclipseReadException) {
			// No child status is added here; the exception is only attached.
			return new Status(severity, plugin, code, message, exception);
		} else if (exception instanceof FileSystemStatusException) {
			FileSystemStatusException se = (FileSystemStatusException) exception;
			final MultiStatus multi = new MultiStatus(plugin, code, message,
					exception) {
				{
					setSeverity(severity);
				}
			};
			multi.add(se.getStatus());
			return multi;
		} else if (exception instanceof OperationCanceledException) {
			// Cancellation always yields CANCEL severity, whatever severity the caller asked for.
			return new Status(IStatus.CANCEL, plugin, code, message, exception);
		} else {
			return new Status(severity, plugin, code, message, exception);
		}
	}

	public static IStatus getStatusFor(final int severity, String message) {
		return new Status(severity, "com.ibm.team.filesystem.client", message);
	}

}
