/*
 * Logs error statuses to the Eclipse log of the named plug-in's bundle. For an exception, its
 * message becomes the status text, or its toString when the message is null.
 */
package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Writes errors to the Eclipse log under the ID of the plug-in that reports them.
 */
public final class LoggingService {

    public static void logException(String pluginId, Throwable e) {
        String message = (e.getMessage() != null) ? e.getMessage() : e.toString();
        log(pluginId, new Status(IStatus.ERROR, pluginId, message, e));
    }

    public static void logError(String pluginId, String message) {
        log(pluginId, new Status(IStatus.ERROR, pluginId, message));
    }

    private static void log(String pluginId, IStatus status) {
        Platform.getLog(Platform.getBundle(pluginId)).log(status);
    }
}
