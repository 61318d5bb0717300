/*
 * Shows modal JFace message dialogs for code that may run off the UI thread. Each method hands the
 * dialog to the workbench display with syncExec and returns only after the dialog closes; the
 * Yes/No answer is carried back through a SingleValueReference.
 */
package com.bea.workshop.common.ui.dialogs;

import com.bea.workshop.common.util.SingleValueReference;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Opens message dialogs on the active shell of the workbench display, from any thread, and
 * blocks until they are closed.
 */
public final class DialogService {

    /**
     * Returns <code>true</code> if the user answers Yes.
     */
    public static boolean showYesNoDialog(final String title, final String message) {
        final Display display = PlatformUI.getWorkbench().getDisplay();
        // The runnable cannot assign a local variable, so the answer travels through this holder.
        final SingleValueReference<Boolean> answer = new SingleValueReference<Boolean>();
        // syncExec runs the runnable at once when called from the UI thread.
        display.syncExec(new Runnable() {
            public void run() {
                answer.set(Boolean.valueOf(MessageDialog.openQuestion(display.getActiveShell(), title, message)));
            }
        });
        return answer.get().booleanValue();
    }

    public static void showWarningDialog(final String title, final String message) {
        final Display display = PlatformUI.getWorkbench().getDisplay();
        // Blocks until the user closes the warning.
        display.syncExec(new Runnable() {
            public void run() {
                MessageDialog.openWarning(display.getActiveShell(), title, message);
            }
        });
    }
}
