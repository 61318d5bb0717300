package com.bea.workshop.common.upgrade;

import com.bea.workshop.common.upgrade.internal.UpgradeFrameworkImpl;

import org.eclipse.core.resources.IProject;

/**
 * <p>Represents the central entry point into the upgrade framework by exposing a set of methods
 * enabling clients to interact with the upgrade manager and services.</p>
 * 
 * <p>The framework is initialized lazily; {@link UpgradeFramework#initialize()} may be invoked
 * to ensure that it is initialized before performing any actions.</p>
 */
public final class UpgradeFramework {

    /**
     * Created once, under the class lock, by initialize, and never reset.
     */
    private static UpgradeFrameworkImpl impl = null;

    /**
    * Returns the upgrade log of successful upgrade participant actions that were performed for the
    * specified project by this framework.
    */
    public static IProjectUpgradeLog getProjectUpgradeLog(IProject project)
    {
        // Makes sure the implementation exists, so callers need not call initialize first.
        UpgradeFramework.initialize();
        return UpgradeFramework.impl.getProjectUpgradeLog(project);
    }

    /**
     * Initializes the upgrade framework if it has not been initialized yet.
     */ 
    public static synchronized void initialize() {
        // Synchronized, so concurrent first calls create and initialize only one implementation.
        if (UpgradeFramework.impl == null) {
            UpgradeFramework.impl = new UpgradeFrameworkImpl();
            UpgradeFramework.impl.initialize();
        }
    }
}
