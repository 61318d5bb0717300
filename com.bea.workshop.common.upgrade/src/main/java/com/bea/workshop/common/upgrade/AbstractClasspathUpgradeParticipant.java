package com.bea.workshop.common.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Used to simplify the common case of upgrade participation that affects a project's
 * Java classpath. Contributing plug-ins should define their implementation classes to extends
 * <code>AbstractClasspathUpgradeParticipant</code>, rather than implementing
 * {@link IProjectUpgradeParticipant} directly.
 */
public abstract class AbstractClasspathUpgradeParticipant extends AbstractProjectUpgradeParticipant {

    @Override
    public final boolean check(IProject project) throws CoreException {
        // Projects without the Java nature have no raw classpath, so they are never reported as
        // needing an upgrade.
        if (project.hasNature(JavaCore.NATURE_ID)) {
            IJavaProject jproject = JavaCore.create(project);
            for (IClasspathEntry cpe : jproject.getRawClasspath()) {
                // Stops at the first entry the subclass accepts; one matching entry is enough to
                // report the project.
                if (check(jproject, cpe)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected final void prepare(IProject project, Set<Action> actions) {

        // Since we have to save the classpath modifications,
        // we always add an action to edit the classpath file.
        IFile f = project.getFile(".classpath");
        // One EDIT action on .classpath is reported however many entries match, because the
        // classpath is saved as a single file.
        actions.add(new Action(Action.Type.EDIT, f));
    }

    @Override
    public final void execute(IProject project, IProgressMonitor monitor) throws CoreException {
        // Ten units: 2 for scanning and copying, 6 for the per-entry upgrades, 2 for saving the
        // classpath.
        monitor.beginTask("", 10); //$NON-NLS-1$
        try {
            if (project.hasNature(JavaCore.NATURE_ID)) {
                IJavaProject jproject = JavaCore.create(project);
                IClasspathEntry[] oldcp = jproject.getRawClasspath();

                // Compute which classpath entries should be upgraded.
                List<Integer> entries = new ArrayList<Integer>();
                // Positions are gathered from the unmodified classpath before any entry changes,
                // so check never sees an entry already rewritten by execute.
                for (int i = 0; i < oldcp.length; i++) {
                    if (check(jproject, oldcp[i])) {
                        entries.add(i);
                    }
                }
                
                // Upgrade the classpath entries.
                IClasspathEntry[] newcp = new IClasspathEntry[oldcp.length];
                // Subclasses edit only this copy; it is the array passed to setRawClasspath, while
                // oldcp stays as read.
                System.arraycopy(oldcp, 0, newcp, 0, oldcp.length);
                monitor.worked(2);
                IProgressMonitor submon = new SubProgressMonitor(monitor, 6);
                // With no matching entries the sub-task has zero work, and done still hands its
                // six units to the parent.
                submon.beginTask("", entries.size()); //$NON-NLS-1$
                try {
                    for (int position : entries) {
                        // Positions are visited in ascending order, and a replaced entry is not
                        // checked again.
                        execute(jproject, newcp, position);
                        submon.worked(1);
                    }
                } finally {
                    submon.done();
                }

                // Save the new classpath.
                jproject.setRawClasspath(newcp, new SubProgressMonitor(monitor, 2));
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Checks whether the specified classpath entry of a Java project needs to be upgraded by
     * this participant.
     * @param jproject
     */
    protected abstract boolean check(IJavaProject jproject, IClasspathEntry cpe) throws CoreException;

    /**
     * <p>Upgrades the the classpath entry at the specified position of the classpath <code>newcp</code>
     * of a Java project <code>jproject</code> by editing the classpath entry directly or replacing
     * it in the classpath entry array.</p>
     * 
     * <p> The classpath <code>newcp</code> is an initial copy of the old classpath; the entry
     * at <code>position</code> is the same as <code>oldcp[position]</code>. The classpath
     * entries <code>newcp[0], ..., newcp[position-1]</code> and
     * <code>[newcp position+1], ..., newcp[newcp.length-1]</code> are guaranteed not to be <code>null</code>.
     * </p>
     * @param jproject
     * @param newcp
     * @param position
     */
    protected abstract void execute(IJavaProject jproject, IClasspathEntry[] newcp, int position) throws CoreException;
}
