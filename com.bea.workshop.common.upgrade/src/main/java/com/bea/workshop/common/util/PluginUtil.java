/*
 * Plug-in helpers built on the OSGi bundle registry and LoggingService. reportMissingAttribute and
 * instantiate log problems under the ID of the plug-in involved. instantiate turns every failure
 * into a logged error and a null result, so callers need only test for null.
 */
package com.bea.workshop.common.util;

import com.bea.workshop.common.util.logging.LoggingService;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;

/**
 * Helpers for plug-ins and their extensions.
 */
public final class PluginUtil {

    /**
     * Returns the version of the specified plug-in, or <code>null</code> if it is not installed.
     */
    public static String getPluginVersion(String pluginId) {
        Bundle bundle = Platform.getBundle(pluginId);
        // The version string has the OSGi form major.minor.micro, with a qualifier appended when
        // the bundle has one.
        return (bundle != null) ? bundle.getVersion().toString() : null;
    }

    /**
     * Logs that an extension element lacks a required attribute.
     */
    public static void reportMissingAttribute(IConfigurationElement el, String attribute) {
        // The contributor name is the ID of the plug-in declaring the extension, so the error is
        // logged under that plug-in rather than this one.
        String pluginId = el.getContributor().getName();
        String msg = NLS.bind("Plug-in {0}: element \"{1}\" has no attribute \"{2}\".", //$NON-NLS-1$
                              new Object[] { pluginId, el.getName(), attribute });
        LoggingService.logError(pluginId, msg);
    }

    /**
     * Loads the named class through the specified plug-in and creates an instance of it. Returns
     * <code>null</code>, after logging why, if that fails or the class does not implement
     * <code>type</code>.
     */
    public static Object instantiate(String pluginId, String className, Class<?> type) {
        try {
            // Loading through the bundle uses that plug-in's class loader; if the plug-in is not
            // installed, getBundle gives null and the resulting NullPointerException is caught and
            // logged below.
            Class<?> cl = Platform.getBundle(pluginId).loadClass(className);
            if (!type.isAssignableFrom(cl)) {
                LoggingService.logError(pluginId, NLS.bind("Class {0} does not implement {1}.", //$NON-NLS-1$
                                                           className, type.getName()));
                return null;
            }
            // The class needs an accessible no-argument constructor; if it has none, or the
            // constructor throws, the exception goes to the catch below.
            return cl.getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            LoggingService.logException(pluginId, e);
            return null;
        }
    }
}
