/*
 * Tests the upgrade participant base classes and their Action values against a live workspace. A
 * classpath participant is checked on a project without and then with the Java nature, prepared
 * and executed, and the rewritten raw classpath and the saved .classpath file are compared with
 * the expected paths. Further tests show that an unchecked project participant prepares an empty,
 * unmodifiable set and that actions compare equal by type and file.
 */
package com.bea.workshop.common.upgrade.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bea.workshop.common.upgrade.AbstractClasspathUpgradeParticipant;
import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant.Action;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Test;

class ParticipantTest {

    /**
     * Swaps every classpath entry whose last path segment is exactly legacy.jar for a library
     * entry named current.jar in the same folder; execute replaces the element at position in the
     * array it is given.
     */
    private static final class LegacyJar extends AbstractClasspathUpgradeParticipant {
        @Override
        protected boolean check(IJavaProject jproject, IClasspathEntry cpe) {
            return cpe.getPath().lastSegment().equals("legacy.jar");
        }

        @Override
        protected void execute(IJavaProject jproject, IClasspathEntry[] newcp, int position) {
            // removeLastSegments(1) drops the file name, so /classpath-java/a/legacy.jar becomes
            // /classpath-java/a/current.jar; the new entry has no source attachment.
            newcp[position] = JavaCore.newLibraryEntry(newcp[position].getPath().removeLastSegments(1).append("current.jar"), null, null);
        }
    }

    private static IClasspathEntry library(String path) {
        return JavaCore.newLibraryEntry(new Path(path), null, null);
    }

    @Test
    void classpathParticipantReplacesTheMatchingEntriesOfJavaProjects() throws Exception {
        LegacyJar participant = new LegacyJar();
        // A project without the Java nature is expected not to be offered.
        assertFalse(participant.check(Support.project("classpath-plain")));

        IProject project = Support.project("classpath-java");
        IProjectDescription description = project.getDescription();
        description.setNatureIds(new String[] { JavaCore.NATURE_ID });
        project.setDescription(description, null);
        // Two of the three entries match, in different folders, with a non-matching one between
        // them to show that only the matching positions change.
        JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
            library("/classpath-java/a/legacy.jar"), library("/classpath-java/other.jar"), library("/classpath-java/b/legacy.jar") }, null);

        assertTrue(participant.check(project));
        // Both matches collapse into one EDIT action on .classpath, since the result is a set.
        assertEquals(Set.of(new Action(Action.Type.EDIT, project.getFile(".classpath"))), participant.prepare(project));
        participant.execute(project, new NullProgressMonitor());
        assertEquals(List.of("/classpath-java/a/current.jar", "/classpath-java/other.jar", "/classpath-java/b/current.jar"),
            Arrays.stream(JavaCore.create(project).getRawClasspath()).map(e -> e.getPath().toString()).collect(Collectors.toList()));
        // Reading the file checks that the new classpath was written to disk, not only held by the
        // Java model.
        String saved = new String(project.getFile(".classpath").getContents().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(saved.contains("b/current.jar") && !saved.contains("legacy.jar"), saved);
    }

    @Test
    void prepareReportsNothingUnlessChecked() throws Exception {
        Set<Action> actions = new ProjectParticipant().prepare(Support.project("prepare-idle"));
        assertEquals(Set.of(), actions);
        // The returned set is expected to be unmodifiable.
        assertThrows(UnsupportedOperationException.class, () -> actions.add(new Action(Action.Type.CREATE)));
    }

    @Test
    void actionsAreEqualByTypeAndFile() throws Exception {
        IFile file = Support.project("actions").getFile("f");
        // Five actions hold three distinct values: EDIT on f, whose two handles are separate
        // objects for the same file; DELETE on f; and a file-less EDIT added twice.
        Set<Action> actions = new HashSet<>(List.of(new Action(Action.Type.EDIT, file),
            new Action(Action.Type.EDIT, Support.project("actions").getFile("f")), new Action(Action.Type.DELETE, file),
            new Action(Action.Type.EDIT), new Action(Action.Type.EDIT)));
        assertEquals(3, actions.size());
        // A file-less action must not equal one with a file; both directions are checked because
        // equals must be symmetric.
        assertNotEquals(new Action(Action.Type.EDIT), new Action(Action.Type.EDIT, file));
        assertNotEquals(new Action(Action.Type.EDIT, file), new Action(Action.Type.EDIT));
        assertEquals("CHANGE_MARKERS", new Action(Action.Type.CHANGE_MARKERS).toString());
    }
}
