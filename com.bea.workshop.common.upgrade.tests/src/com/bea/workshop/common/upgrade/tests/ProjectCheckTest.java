/*
 * Checks that projects created, opened or reopened after startup are offered for upgrade when a
 * participant needs them, while closed or deleted projects and projects no participant needs are
 * left out.
 */
package com.bea.workshop.common.upgrade.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProjectCheckTest {

    @Test
    void projectsAddedOrOpenedLaterAreCheckedUnlessInaccessible() throws Exception {
        Support.awaitStartup();
        ProjectParticipant.NEEDED.addAll(List.of("check-Needs", "check-extra", "check-closed", "check-deleted"));
        Support.project("check-current");
        Support.project("check-Needs");
        Support.project("check-extra");
        Support.project("check-closed").close(null);
        Support.project("check-deleted").delete(true, null);
        // Sorted ignoring case.
        assertEquals(List.of("check-extra", "check-Needs"), Support.press("Upgrade Projects", "Cancel"));
        Support.press("Upgrade Cancelled", "OK");

        // Reopening the closed project triggers a new check that offers it alone.
        Support.project("check-closed");
        assertEquals(List.of("check-closed"), Support.press("Upgrade Projects", "Cancel"));
        Support.press("Upgrade Cancelled", "OK");
    }
}
