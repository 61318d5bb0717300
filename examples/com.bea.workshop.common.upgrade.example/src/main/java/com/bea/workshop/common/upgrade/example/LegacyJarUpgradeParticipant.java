/*
 * Example classpath participant. check selects library entries whose file name is exactly
 * legacy.jar, and execute overwrites the same slot in the new classpath array with a library entry
 * for current.jar in that folder.
 */
package com.bea.workshop.common.upgrade.example;

import com.bea.workshop.common.upgrade.AbstractClasspathUpgradeParticipant;

import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Example project participant: replaces a classpath library named legacy.jar by current.jar in
 * the same folder, at the same position.
 */
public final class LegacyJarUpgradeParticipant extends AbstractClasspathUpgradeParticipant {

    @Override
    protected boolean check(IJavaProject jproject, IClasspathEntry cpe) {
        return cpe.getEntryKind() == IClasspathEntry.CPE_LIBRARY
            && "legacy.jar".equals(cpe.getPath().lastSegment()); //$NON-NLS-1$
    }

    @Override
    protected void execute(IJavaProject jproject, IClasspathEntry[] newcp, int position) {
        // For example, /proj/lib/legacy.jar becomes /proj/lib/current.jar. The source attachment
        // is set to null, and the old entry's other settings, such as export, are not carried
        // over.
        newcp[position] = JavaCore.newLibraryEntry(
            newcp[position].getPath().removeLastSegments(1).append("current.jar"), null, null); //$NON-NLS-1$
    }
}
