package com.bea.workshop.common.upgrade.internal;

import com.bea.workshop.common.util.logging.LoggingService;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Central access point for the common upgrade plug-in.
 */
public final class UpgradePlugin {

    /** ID of the common upgrade plug-in. */
    public static final String PLUGIN_ID = "com.bea.workshop.common.upgrade"; //$NON-NLS-1$

    /** ID of the extension point for contributing project upgrade participants. */
    public static final String PROJECT_UPGRADE_PARTICIPANTS_EXTENSION_POINT_ID = "projectUpgradeParticipants"; //$NON-NLS-1$

    /** ID of the extension point for contributing workspace upgrade participants. */
    public final static String WORKSPACE_UPGRADE_PARTICIPANTS_EXTENSION_POINT_ID = "workspaceUpgradeParticipants"; //$NON-NLS-1$

    /** Context ID for help in the first upgrade wizard page. */
    public final static String UPGRADE_WIZARD_FIRST_PAGE_HELP_CONTEXT_ID = "com.bea.workshop.common.upgrade.firstPage"; //$NON-NLS-1$

    /**
     * Returns the Eclipse plug-in object for the common upgrade plug-in.
     * @return the plug-in object, or <code>null</code> if the plug-in is not installed
     */
    public final static Bundle getBundle() {
        // Looked up by ID each time rather than cached.
        return Platform.getBundle(PLUGIN_ID);
    }

    /**
     * Logs the specified exception to the Eclipse log.
     * @param e the exception to log
     */
    public static void logException(Exception e) {
        // Every exception from this plug-in is logged under its own plug-in ID.
        LoggingService.logException(PLUGIN_ID, e);
    }
}
