/*
 * Stand-in for the server tools' core bundle (org.eclipse.wst.server.core), which no registry
 * serves with these members: only what the upgrade framework calls.
 */
package org.eclipse.wst.server.core.internal;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class ServerPlugin {

    /**
     * Returns one module factory per element contributed to the moduleFactories extension point;
     * an undeclared point yields none.
     */
    public static ModuleFactory[] getModuleFactories() {
        IConfigurationElement[] elements = Platform.getExtensionRegistry()
            .getConfigurationElementsFor("org.eclipse.wst.server.core", "moduleFactories"); //$NON-NLS-1$ //$NON-NLS-2$
        ModuleFactory[] factories = new ModuleFactory[elements.length];
        for (int i = 0; i < elements.length; i++) {
            // The element is ignored in this stub, unlike the server tools' plug-in, which builds
            // each factory from its contributed configuration element.
            factories[i] = new ModuleFactory();
        }
        return factories;
    }
}
