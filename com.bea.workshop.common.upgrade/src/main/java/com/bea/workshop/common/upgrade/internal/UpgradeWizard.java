/*
 * One-page wizard that collects the projects to upgrade and then lends its progress monitor to
 * other code. performFinish runs an operation on a worker thread that publishes a wrapped monitor
 * through getProgressMonitor and then blocks until that monitor's done or performCancel wakes it.
 * show opens the dialog on the UI thread and blocks its caller until the dialog closes. isCanceled
 * and monitor are guarded by the wizard's own lock, which is also the object that every wait and
 * notify call uses.
 */
package com.bea.workshop.common.upgrade.internal;

import com.bea.workshop.common.ui.dialogs.DialogService;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public final class UpgradeWizard extends Wizard {

    private static final String WIZBAN_IMAGE = "images/upgrade-wizban.gif"; //$NON-NLS-1$

    private final Set<IProject> projects;
    private boolean isCanceled;
    private IProgressMonitor monitor;

    public UpgradeWizard(Set<IProject> projects) {
        this.projects = projects;
        // Starting as canceled means a dialog closed without Finish reads as canceled.
        this.isCanceled = true;
        this.monitor = null;
        setNeedsProgressMonitor(true);
        setWindowTitle(Resources.windowTitle);
        setDefaultPageImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(UpgradePlugin.PLUGIN_ID, WIZBAN_IMAGE));
    }

    @Override
    public void addPages() {
        UpgradeWizardPage page = new UpgradeWizardPage(this.projects);
        addPage(page);
    }

    @Override
    public boolean performFinish() {
        // This operation runs on its own thread; it publishes the monitor and
        // then waits until it is notified, either by the monitor being done or
        // by 'performCancel'.
        IRunnableWithProgress op = new IRunnableWithProgress() {

            public void run(IProgressMonitor monitor) {
                synchronized (UpgradeWizard.this) {
                    UpgradeWizard.this.isCanceled = false;
                    UpgradeWizard.this.monitor = new NotifyWhenDoneProgressMonitor(monitor, UpgradeWizard.this);
                    UpgradeWizard.this.notify();

                    // Note: UpgradeWizard.this.notify() is called by the monitor's done method.
                    boolean keepWaiting = true;
                    while (keepWaiting) {
                        try {
                            UpgradeWizard.this.wait();
                            keepWaiting = false;
                        } catch (InterruptedException e) {
                            // Keep waiting until notified.
                        }
                    }
                }
            }
        };

        try {
            // fork=true runs the operation on a separate thread, and cancelable=false disables the
            // container's cancel control for it; the call returns only once the operation has
            // finished waiting.
            getContainer().run(true, false, op);
            return true;
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            // Rethrows the operation's own failure as an unchecked exception.
            throw new RuntimeException(e.getTargetException());
        }
    }

    @Override
    public synchronized boolean performCancel() {
        this.isCanceled = true;
        this.notify();
        DialogService.showWarningDialog(Resources.upgradeCancelWarningDialogTitle, 
                                        Resources.upgradeCancelWarningMessage);
        return true;
    }

    public synchronized void show() {
        final Display display = PlatformUI.getWorkbench().getDisplay();
        // asyncExec queues the dialog on the UI thread, and the finally block wakes this method's
        // waiter even if the dialog fails to open.
        display.asyncExec(new Runnable() { public void run() {
            try {
                Shell shell = display.getActiveShell();
                WizardDialog dialog = new WizardDialog(shell, UpgradeWizard.this);
                dialog.open();
            } finally {
                synchronized (UpgradeWizard.this) {
                    UpgradeWizard.this.notify();
                }
            }
        }});

        // wait releases the wizard lock so that the UI runnable can take it to notify. Because the
        // queued runnable needs the UI thread, show has to be called from another thread.
        // Interrupts are swallowed and the wait resumes.
        boolean keepWaiting = true;
        while (keepWaiting) {
            try {
                UpgradeWizard.this.wait();
                keepWaiting = false;
            } catch (InterruptedException e) {
                // For documentation purposes only; this code is intentionally
                // no-op.
            }
        }
    }

    public synchronized boolean isCanceled() {
        return this.isCanceled;
    }

    /**
     * Null until the finish operation has started and published its wrapped monitor.
     */
    public synchronized IProgressMonitor getProgressMonitor() {
        return this.monitor;
    }

    /**
     * Passes every call through to the wrapped monitor, and after done also notifies on the given
     * lock object (here the wizard), which ends the finish operation's wait.
     */
    private static final class NotifyWhenDoneProgressMonitor extends ProgressMonitorWrapper {

        private final Object monitor;

        public NotifyWhenDoneProgressMonitor(IProgressMonitor progressMonitor, Object monitor)
        {
            super(progressMonitor);
            this.monitor = monitor;
        }

        @Override
        public void done()
        {
            super.done();
            synchronized (this.monitor) {
                this.monitor.notify();
            }
        }
    }

    @SuppressWarnings("nls")
    private static final class Resources extends NLS
    {
        static {
            // Binds windowTitle and the cancel warning strings from the message bundle named after
            // the wizard class.
            initializeMessages(UpgradeWizard.class.getName(), Resources.class);
        }

        public static String windowTitle;
        public static String upgradeCancelWarningDialogTitle;
        public static String upgradeCancelWarningMessage;
    }
}
