/*
 * Small SWT helpers: GridData factories and setters that return their argument so calls can be
 * chained, and a poll that holds a worker thread while any modal shell is visible on the workbench
 * display.
 */
package com.bea.workshop.common.ui.util;

import com.bea.workshop.common.util.SingleValueReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * SWT layout and threading helpers.
 */
public final class SwtUtil {

    /**
     * A shell counts as modal if its style carries any one of these three modality bits.
     */
    private static final int MODAL = SWT.PRIMARY_MODAL | SWT.APPLICATION_MODAL | SWT.SYSTEM_MODAL;

    /** Returns grid data that fills and grabs the horizontal space. */
    public static GridData gdhfill() {
        return new GridData(GridData.FILL_HORIZONTAL);
    }

    /** Returns grid data that fills and grabs the space in both directions. */
    public static GridData gdfill() {
        return new GridData(GridData.FILL_BOTH);
    }

    /**
     * Changes and returns the same object, so gdwhint(gdhfill(), 200) builds and sizes grid data
     * in one expression.
     */
    public static GridData gdwhint(GridData gd, int widthHint) {
        gd.widthHint = widthHint;
        return gd;
    }

    public static GridData gdvindent(GridData gd, int verticalIndent) {
        gd.verticalIndent = verticalIndent;
        return gd;
    }

    /**
     * Blocks the calling thread, which must not be the UI thread, while a modal shell is open on
     * the workbench display.
     */
    public static void waitOnModalShells() {
        final Display display = PlatformUI.getWorkbench().getDisplay();
        final SingleValueReference<Boolean> modalShellOpen = new SingleValueReference<Boolean>();
        while (true) {
            // The shells are inspected on the UI thread; only the Boolean result crosses back to
            // this thread.
            display.syncExec(new Runnable() {
                public void run() {
                    boolean modal = false;
                    // getShells returns every shell of the display, dialogs included.
                    for (Shell shell : display.getShells()) {
                        modal |= shell.isVisible() && (shell.getStyle() & MODAL) != 0;
                    }
                    modalShellOpen.set(Boolean.valueOf(modal));
                }
            });
            if (!modalShellOpen.get().booleanValue()) {
                return;
            }
            try {
                // Re-checks every 250 ms; an interrupt restores the flag and returns early, even
                // though a modal shell may still be open.
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
