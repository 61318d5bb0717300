/*
 * Test helpers shared by every test class. Loading the class registers a job listener and a log
 * listener once for the whole run, so counters and lists grow across tests and each test compares
 * against a size or count taken before it acts. Dialog handling polls the workbench display from
 * the test thread: await retries a condition, press finds a shell by title and clicks a button,
 * and initialize runs a framework on a FRESH-named thread so a blocking dialog cannot stall the
 * test.
 */
package com.bea.workshop.common.upgrade.tests;

import static org.junit.jupiter.api.Assertions.fail;

import com.bea.workshop.common.upgrade.internal.UpgradeFrameworkImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.team.FileModificationValidationContext;
import org.eclipse.core.resources.team.FileModificationValidator;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.PlatformUI;

/**
 * Shared by the tests: answers dialogs as a user would, and records upgrade job results, clean
 * build jobs and the Eclipse log.
 */
final class Support {

    /** Name of the threads that initialize a test's own framework. */
    static final String FRESH = "test framework";
    /**
     * Result of every finished job whose class is named UpgradeJob, in completion order.
     */
    static final List<IStatus> UPGRADE_RESULTS = new CopyOnWriteArrayList<>();
    /**
     * Counts manual-build jobs when they are scheduled, not when they finish.
     */
    static final AtomicInteger CLEAN_BUILDS = new AtomicInteger();
    /**
     * Every status written to the platform log after this class loads.
     */
    static final List<IStatus> LOG = new CopyOnWriteArrayList<>();

    static {
        Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void scheduled(IJobChangeEvent event) {
                if (event.getJob().belongsTo(ResourcesPlugin.FAMILY_MANUAL_BUILD)) {
                    CLEAN_BUILDS.incrementAndGet();
                }
            }

            @Override
            public void done(IJobChangeEvent event) {
                // Matched by simple class name, so any job class named UpgradeJob counts, whatever
                // its package.
                if (event.getJob().getClass().getSimpleName().equals("UpgradeJob")) {
                    UPGRADE_RESULTS.add(event.getResult());
                }
            }
        });
        // Records statuses from every plugin, so tests filter by severity or exception.
        Platform.addLogListener((status, plugin) -> LOG.add(status));
    }

    /**
     * A repository provider, contributed by fragment.xml, whose validator records the files of
     * its projects that the workspace is asked to validate.
     */
    public static final class Provider extends RepositoryProvider {
        static final String ID = "com.bea.workshop.common.upgrade.tests.provider";
        /**
         * Files passed to validateEdit for projects mapped to this provider, accumulated across
         * tests.
         */
        static final Set<IFile> ASKED = ConcurrentHashMap.newKeySet();
        /** Projects whose user refuses the edit: validateEdit answers CANCEL for their files. */
        static final Set<String> REFUSED = ConcurrentHashMap.newKeySet();

        @Override
        public String getID() {
            return ID;
        }

        @Override
        public void configureProject() {
        }

        @Override
        public void deconfigure() {
        }

        @Override
        public FileModificationValidator getFileModificationValidator2() {
            return new FileModificationValidator() {
                @Override
                public IStatus validateEdit(IFile[] files, FileModificationValidationContext context) {
                    ASKED.addAll(Arrays.asList(files));
                    // One refused project among the files is enough to cancel the whole batch.
                    return Arrays.stream(files).anyMatch(f -> REFUSED.contains(f.getProject().getName()))
                        ? Status.CANCEL_STATUS : Status.OK_STATUS;
                }

                @Override
                public IStatus validateSave(IFile file) {
                    return Status.OK_STATUS;
                }
            };
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 120 seconds; the condition is checked first, so an already
        // true condition returns without sleeping.
        for (long end = System.currentTimeMillis() + 120_000; !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    /** Waits until the workbench's early startup has initialized the framework. */
    static void awaitStartup() throws InterruptedException {
        await(() -> ProjectParticipant.startedByWorkbench);
    }

    /**
     * Waits for a shell with the title, presses its button and returns the items of the shell's
     * list, if it has one.
     */
    static List<String> press(String title, String button) throws InterruptedException {
        Display display = PlatformUI.getWorkbench().getDisplay();
        List<String> items = new ArrayList<>();
        // The shell search runs on the UI thread through syncExec, since SWT widgets may only be
        // touched there, while the sleeping between attempts stays on the test thread.
        await(() -> {
            Button[] found = new Button[1];
            display.syncExec(() -> {
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && title.equals(shell.getText())) {
                        for (Control c : controls(shell, new ArrayList<>())) {
                            // Mnemonic ampersands are stripped, so &Finish matches Finish.
                            if (c instanceof Button && ((Button)c).getText().replace("&", "").equals(button)) {
                                found[0] = (Button)c;
                            } else if (c instanceof org.eclipse.swt.widgets.List) {
                                items.addAll(Arrays.asList(((org.eclipse.swt.widgets.List)c).getItems()));
                            }
                        }
                    }
                }
            });
            if (found[0] != null) {
                // The click is posted with asyncExec: a handler that opens another modal dialog
                // runs a nested event loop, which would otherwise keep syncExec and this thread
                // from returning.
                display.asyncExec(() -> found[0].notifyListeners(SWT.Selection, new Event()));
            }
            return found[0] != null;
        });
        return items;
    }

    private static List<Control> controls(Composite parent, List<Control> all) {
        // Depth-first, each parent listed before its children.
        for (Control c : parent.getChildren()) {
            all.add(c);
            if (c instanceof Composite) {
                controls((Composite)c, all);
            }
        }
        return all;
    }

    static IProject project(String name) throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // Creates on first use and always opens, which also reopens a project a test closed.
        if (!project.exists()) {
            project.create(null);
        }
        project.open(null);
        return project;
    }

    /** Initializes a test's own framework on a thread of its own, which dialogs may block. */
    static Thread initialize(UpgradeFrameworkImpl framework) {
        // The thread name is what makes ProjectParticipant instances created during this
        // initialization idle.
        Thread thread = new Thread(framework::initialize, FRESH);
        thread.start();
        return thread;
    }

    static void join(Thread thread) throws InterruptedException {
        // Waits at most 120 seconds, the same limit as await.
        thread.join(120_000);
        if (thread.isAlive()) {
            fail("still running");
        }
    }

    static Object field(Object object, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
