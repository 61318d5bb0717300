package com.bea.workshop.common.upgrade.internal;

import com.bea.workshop.common.upgrade.UpgradeFramework;

import org.eclipse.ui.IStartup;

/**
 * Runs at workbench startup, so the framework is initialized early instead of on first use.
 */
public final class StartupHandler implements IStartup
{
    /* (non-Javadoc)
     * @see org.eclipse.ui.IStartup#earlyStartup()
     */
    public void earlyStartup()
    {
        // Invoke the 'initialize' method on the upgrade framework.
        UpgradeFramework.initialize();
    }
}
