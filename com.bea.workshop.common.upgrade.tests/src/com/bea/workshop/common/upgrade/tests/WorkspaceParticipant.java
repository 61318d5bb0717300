/*
 * Workspace participants for the ordering tests: each subclass is a separate extension, and all
 * share one check and one execute that go by the runtime class's simple name, so enabling "First"
 * affects only the First class. EXECUTED keeps the order in which execute was called, and both
 * collections are concurrent.
 */
package com.bea.workshop.common.upgrade.tests;

import com.bea.workshop.common.upgrade.IWorkspaceUpgradeParticipant;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Contributed by fragment.xml, one subclass per id, with the requires and priorities there.
 * check() is true for the classes a test names in ENABLED.
 */
public class WorkspaceParticipant implements IWorkspaceUpgradeParticipant {

    public static final Set<String> ENABLED = ConcurrentHashMap.newKeySet();
    public static final List<String> EXECUTED = new CopyOnWriteArrayList<>();

    public boolean check() {
        return ENABLED.contains(getClass().getSimpleName());
    }

    public void execute(IProgressMonitor monitor) {
        // The order of this list is what the ordering tests compare against.
        EXECUTED.add(getClass().getSimpleName());
    }

    public static class First extends WorkspaceParticipant {}
    public static class NeedsFirst extends WorkspaceParticipant {}
    public static class Second extends WorkspaceParticipant {}
    public static class BadPriority extends WorkspaceParticipant {}
    public static class Later extends WorkspaceParticipant {}
    public static class Missing extends WorkspaceParticipant {}
    public static class NeedsMissing extends WorkspaceParticipant {}
    public static class CycleA extends WorkspaceParticipant {}
    public static class CycleB extends WorkspaceParticipant {}
}
