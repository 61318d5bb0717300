package com.bea.workshop.common.upgrade.internal;

import org.eclipse.core.runtime.Platform;

/**
 * Used for tracing-related operations.
 */
public final class Tracing {

    /**
     * Represents a specific area of tracing that can be enabled or disabled.
     */
    public enum Flag
    {
        /** Flag for tracing operations related to initialization. */
        INITIALIZATION("com.bea.workshop.common.upgrade/initialization"), //$NON-NLS-1$

        /** Flag for tracing upgrade of the workspace. */
        WORKSPACE_UPGRADE("com.bea.workshop.common.upgrade/workspace-upgrade"); //$NON-NLS-1$

        private final String debugOptionId;

        Flag(String debugOptionId)
        {
            this.debugOptionId = debugOptionId;
        }

        /**
         * Returns the ID of the debug option corresponding to the trace flag.
         */
        public String getDebugOptionId()
        {
            return this.debugOptionId;
        }
    }

    /**
     * Checks whether the specified tracing flag is enabled.
     * @param flag the tracing flag to check
     * @return <code>true</code> if the flag is enabled, or <code>false</code> if the flag is
     *      not enabled
     */
    public static boolean isTracingEnabled(Flag flag)
    {
        // Each flag ID is the plug-in ID, a slash and the option name, the form Eclipse debug
        // options use.
        String setting = Platform.getDebugOption(flag.getDebugOptionId());
        // Only the exact string "true" enables a flag; an unset option or any other value leaves
        // it off.
        return setting != null && setting.equals(Boolean.TRUE.toString());
    }

    /**
     * Outputs the specified tracing message.
     * @param message the message to output
     */
    public static void output(String message)
    {
        // Goes to standard output, not to the Eclipse log.
        System.out.println(message);
    }
}
