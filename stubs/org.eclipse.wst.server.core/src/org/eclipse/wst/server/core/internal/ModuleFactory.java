/*
 * Stand-in for the server tools' core bundle (org.eclipse.wst.server.core), which no registry
 * serves with these members: only what the upgrade framework calls.
 */
package org.eclipse.wst.server.core.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * A contributed module factory, keeping the modules it has cached.
 */
public class ModuleFactory {

    private final List<Object> modules = new ArrayList<Object>();

    /**
     * Drops the cached modules, so they are read again from the projects.
     */
    public void clearModuleCache() {
        synchronized (modules) {
            modules.clear();
        }
    }
}
