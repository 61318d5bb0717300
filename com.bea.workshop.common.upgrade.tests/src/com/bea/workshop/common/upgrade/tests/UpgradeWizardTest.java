/*
 * Drives the project upgrade wizard through the workbench's own framework and inspects what each
 * answer leads to: which participant calls happened, which files the repository provider was asked
 * to validate, what the upgrade log records and the status of the upgrade job.
 */
package com.bea.workshop.common.upgrade.tests;

import static com.bea.workshop.common.upgrade.tests.ProjectParticipant.CALLS;
import static com.bea.workshop.common.upgrade.tests.Support.UPGRADE_RESULTS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bea.workshop.common.upgrade.IProjectUpgradeLog;
import com.bea.workshop.common.upgrade.UpgradeFramework;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.RepositoryProvider;
import org.junit.jupiter.api.Test;

class UpgradeWizardTest {

    /**
     * Marks the project as needed and maps it to the test provider, answers the wizard, and
     * returns the first upgrade job result that arrives after the count taken on entry.
     */
    private IStatus upgrade(String projectName, String button) throws Exception {
        Support.awaitStartup();
        int results = UPGRADE_RESULTS.size();
        ProjectParticipant.NEEDED.add(projectName);
        // Mapping the provider lets its validator see the validateEdit requests for this project's
        // files.
        RepositoryProvider.map(Support.project(projectName), Support.Provider.ID);
        Support.press("Upgrade Projects", button);
        if (button.equals("Cancel")) {
            // Cancelling is followed by a confirmation dialog, which is dismissed here.
            Support.press("Upgrade Cancelled", "OK");
        }
        Support.await(() -> UPGRADE_RESULTS.size() > results);
        return UPGRADE_RESULTS.get(results);
    }

    @Test
    void cancelRunsNothing() throws Exception {
        assertEquals(IStatus.CANCEL, upgrade("wizard-cancel", "Cancel").getSeverity());
        assertTrue(CALLS.stream().noneMatch(c -> c.endsWith("wizard-cancel")), CALLS.toString());
    }

    @Test
    void refusedEditRunsNothing() throws Exception {
        Support.Provider.REFUSED.add("wizard-refused");
        // The refusal is expected after prepare has run and before any execute.
        upgrade("wizard-refused", "Finish");
        assertTrue(CALLS.contains("prepare ProjectParticipant wizard-refused"), CALLS.toString());
        assertFalse(CALLS.contains("execute ProjectParticipant wizard-refused"), CALLS.toString());
    }

    @Test
    void finishRunsTheParticipantsAndLogsTheSuccessfulOnes() throws Exception {
        int builds = Support.CLEAN_BUILDS.get();
        IStatus status = upgrade("wizard-finish", "Finish");
        IProject project = Support.project("wizard-finish");

        assertTrue(CALLS.containsAll(List.of("prepare ProjectParticipant wizard-finish",
                                             "prepare Failing wizard-finish",
                                             "execute ProjectParticipant wizard-finish")), CALLS.toString());
        assertTrue(Support.Provider.ASKED.containsAll(List.of(project.getFile("a.txt"),
            project.getFile(".settings/com.bea.workshop.common.upgrade.log.xml"))));
        IProjectUpgradeLog log = UpgradeFramework.getProjectUpgradeLog(project);
        assertNotNull(log.findLastLogEntry(ProjectParticipant.class.getName()));
        assertNull(log.findLastLogEntry(ProjectParticipant.Failing.class.getName()));
        // One failing participant makes the whole job an ERROR, with its exception in the first
        // child status, while the other participant is still executed and logged.
        assertEquals(IStatus.ERROR, status.getSeverity());
        assertEquals("failing participant", status.getChildren()[0].getException().getMessage());
        assertTrue(Support.CLEAN_BUILDS.get() > builds);
    }
}
