package com.bea.workshop.common.upgrade;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implemented by code units participating in the process of upgrading WebLogic Workshop's
 * behavior with respect to the contents of the Eclipse workspace.
 */
public interface IWorkspaceUpgradeParticipant {

    /**
     * <p> Determines whether the participant plans to take some action with respect to the workspace
     * in order to upgrade it.</p>
     * 
     * <p> This method is called both when the workspace upgrade wizard is being prepared and when it
     * is actually being executed.</p>
     */
    boolean check() throws CoreException;

    /**
     * Completes participation in the workspace upgrade process as performing, without user interaction,
     * all required actions.
     * @param monitor
     */
    void execute(IProgressMonitor monitor) throws CoreException;
}
