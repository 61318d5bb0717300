/*
 * Rebuilds a set of projects from scratch in one background workspace job. Each accessible project
 * is cleaned and then fully built, in the set's iteration order, under the workspace build rule.
 */
package com.bea.workshop.common.util;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Helpers for projects.
 */
public final class ProjectUtil {

    /**
     * Schedules a job that cleans and then builds the specified projects. The job belongs to the
     * manual build family.
     */
    public static void scheduleCleanBuild(final Set<IProject> projects) {
        WorkspaceJob job = new WorkspaceJob("Clean build") { //$NON-NLS-1$
            @Override
            public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
                // The set is read when the job runs, not when it is scheduled, so the caller must
                // not change it in between.
                for (IProject project : projects) {
                    // Closed or deleted projects are skipped rather than failing the job.
                    if (project.isAccessible()) {
                        project.build(IncrementalProjectBuilder.CLEAN_BUILD, monitor);
                        project.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
                    }
                }
                return Status.OK_STATUS;
            }

            @Override
            public boolean belongsTo(Object family) {
                // Putting the job in the manual build family lets code that joins or cancels
                // manual builds find it.
                return family == ResourcesPlugin.FAMILY_MANUAL_BUILD;
            }
        };
        job.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
        job.schedule();
    }
}
