/*
 * Example workspace participant whose only state is one boolean instance-scope preference of its
 * plug-in. check reports work while the flag is unset or false; execute sets the flag and persists
 * it, so later checks in this workspace return false.
 */
package com.bea.workshop.common.upgrade.example;

import com.bea.workshop.common.upgrade.IWorkspaceUpgradeParticipant;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Example workspace participant: has work to do until it has run once in the workspace, which it
 * records in a workspace preference.
 */
public final class FirstRunWorkspaceUpgradeParticipant implements IWorkspaceUpgradeParticipant {

    private static final String PLUGIN_ID = "com.bea.workshop.common.upgrade.example"; //$NON-NLS-1$
    private static final String KEY_UPGRADED = "workspaceUpgraded"; //$NON-NLS-1$

    public boolean check() {
        // A missing key reads as false, so a fresh workspace reports work to do.
        return !InstanceScope.INSTANCE.getNode(PLUGIN_ID).getBoolean(KEY_UPGRADED, false);
    }

    public void execute(IProgressMonitor monitor) throws CoreException {
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(PLUGIN_ID);
        prefs.putBoolean(KEY_UPGRADED, true);
        try {
            // Without the flush, the flag could be lost if the workbench stops before preferences
            // are saved, and the participant would run again.
            prefs.flush();
        } catch (BackingStoreException e) {
            // A failure to persist reaches the caller of execute as an error CoreException.
            throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
        }
    }
}
