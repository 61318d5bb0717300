/*
 * Lets a worker thread wait for a quiet workspace by tracking the time of the latest resource
 * change event.
 */
package com.bea.workshop.common.util;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Helpers for threads that work alongside the Eclipse workspace.
 */
public final class EclipseThreadingUtil {

    /**
     * Blocks the calling thread, which must not be the UI thread, until no workspace resource
     * change has been reported for the specified number of seconds.
     */
    public static void waitForResourceChangesToCease(int seconds) {
        // Starts at the call time, so the method waits at least the full period even if nothing
        // changes; zero or negative seconds return at once.
        final AtomicLong lastChange = new AtomicLong(System.currentTimeMillis());
        IResourceChangeListener listener = new IResourceChangeListener() {
            public void resourceChanged(IResourceChangeEvent event) {
                lastChange.set(System.currentTimeMillis());
            }
        };
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        ws.addResourceChangeListener(listener);
        try {
            long remaining;
            // The deadline moves whenever an event arrives: with 5 seconds and a change 3 seconds
            // in, the loop wakes at 5, finds 3 left, and exits at 8; seconds * 1000L is computed
            // as long.
            while ((remaining = lastChange.get() + seconds * 1000L - System.currentTimeMillis()) > 0) {
                try {
                    Thread.sleep(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } finally {
            // Removed on every exit, including after an interrupt.
            ws.removeResourceChangeListener(listener);
        }
    }
}
