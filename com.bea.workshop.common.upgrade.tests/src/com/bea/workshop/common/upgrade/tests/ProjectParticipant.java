/*
 * Test participant whose answers depend on the static NEEDED set and whose prepare and execute
 * calls are recorded in CALLS as text such as "prepare ProjectParticipant name". Both collections
 * are concurrent so that tests and other threads can share them safely while upgrades run.
 */
package com.bea.workshop.common.upgrade.tests;

import com.bea.workshop.common.upgrade.AbstractProjectUpgradeParticipant;
import com.bea.workshop.common.upgrade.internal.StartupHandler;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Contributed by fragment.xml. Idle unless a test names a project in NEEDED; the instances that a
 * test's own framework creates stay idle, so only the workbench's framework offers upgrades.
 */
public class ProjectParticipant extends AbstractProjectUpgradeParticipant {

    public static final Set<String> NEEDED = ConcurrentHashMap.newKeySet();
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();
    /** Set once the workbench's early startup has read the extensions. */
    public static volatile boolean startedByWorkbench;

    /**
     * Decided once per instance from the thread that constructs it: instances built on a
     * Support.FRESH thread always answer false in check.
     */
    private final boolean live = !Thread.currentThread().getName().equals(Support.FRESH);

    public ProjectParticipant() {
        // Walks the constructor's call stack; the flag is only ever set, never cleared, so one
        // instance created under StartupHandler is enough.
        startedByWorkbench |= StackWalker.getInstance()
            .walk(s -> s.anyMatch(f -> f.getClassName().equals(StartupHandler.class.getName())));
    }

    @Override
    public boolean check(IProject project) {
        return live && NEEDED.contains(project.getName());
    }

    @Override
    protected void prepare(IProject project, Set<Action> actions) {
        CALLS.add("prepare " + getClass().getSimpleName() + " " + project.getName());
        actions.add(new Action(Action.Type.EDIT, project.getFile("a.txt")));
        // An edit of no well-known file, which the constructor allows as a last resort.
        actions.add(new Action(Action.Type.EDIT));
    }

    @Override
    public void execute(IProject project, IProgressMonitor monitor) {
        // Records the call only; the project is left unchanged.
        CALLS.add("execute " + getClass().getSimpleName() + " " + project.getName());
    }

    public static class Failing extends ProjectParticipant {
        @Override
        public void execute(IProject project, IProgressMonitor monitor) {
            throw new IllegalStateException("failing participant");
        }
    }
}
