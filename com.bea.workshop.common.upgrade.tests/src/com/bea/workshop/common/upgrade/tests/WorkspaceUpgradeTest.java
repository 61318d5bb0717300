/*
 * Runs a fresh UpgradeFrameworkImpl on a FRESH-named thread for each test and answers the
 * workspace upgrade dialog. The participants from WorkspaceParticipant are enabled per test; the
 * tests check the order they run in, whether the framework's checkerThread field is set
 * afterwards, and which unusable contributions are reported to the platform log.
 */
package com.bea.workshop.common.upgrade.tests;

import static com.bea.workshop.common.upgrade.tests.WorkspaceParticipant.ENABLED;
import static com.bea.workshop.common.upgrade.tests.WorkspaceParticipant.EXECUTED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bea.workshop.common.upgrade.internal.UpgradeFrameworkImpl;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorkspaceUpgradeTest {

    /**
     * JUnit creates a new test instance per test method by default, so every test gets a framework
     * that has not been initialized.
     */
    private final UpgradeFrameworkImpl framework = new UpgradeFrameworkImpl();

    @BeforeEach
    void setUp() throws Exception {
        Support.project("workspace-upgrade");
        // EXECUTED is cleared before each test and ENABLED after it, so neither leaks into the
        // next test.
        EXECUTED.clear();
    }

    @AfterEach
    void tearDown() {
        ENABLED.clear();
    }

    @Test
    void yesRunsTheCheckedParticipantsBucketByBucket() throws Exception {
        // All but Second report work; those with a missing requirement or in a cycle are dropped.
        ENABLED.addAll(List.of("First", "NeedsFirst", "BadPriority", "Later", "Missing", "NeedsMissing", "CycleA", "CycleB"));
        Thread thread = Support.initialize(framework);
        Support.press("Upgrade Workspace", "Yes");
        Support.join(thread);
        // NeedsFirst has the lowest priority but follows what it requires; the malformed priority
        // counts as 0.
        assertEquals(List.of("First", "NeedsFirst", "BadPriority", "Later"), EXECUTED);
        // Read by reflection, so the field must be declared on UpgradeFrameworkImpl itself.
        assertNotNull(Support.field(framework, "checkerThread"));
    }

    @Test
    void noWarnsAndRunsNothing() throws Exception {
        ENABLED.addAll(List.of("First", "Later"));
        Thread thread = Support.initialize(framework);
        Support.press("Upgrade Workspace", "No");
        Support.press("Upgrade Cancelled", "OK");
        Support.join(thread);
        assertEquals(List.of(), EXECUTED);
        assertNull(Support.field(framework, "checkerThread"));
    }

    @Test
    void unusableParticipantsAreLogged() throws Exception {
        int before = Support.LOG.size();
        // Nothing is enabled, so the test expects initialization to finish without a dialog.
        Support.join(Support.initialize(framework));
        String log = Support.LOG.subList(before, Support.LOG.size()).stream()
            .filter(s -> s.getSeverity() == IStatus.ERROR).map(IStatus::getMessage).collect(Collectors.joining("\n"));
        // Every text must appear in some ERROR message logged during this initialization; one
        // message may carry several.
        for (String expected : List.of("nonexistent", "needsMissing", "cycleA", "cycleB", "badPriority",
                                       "\"class\"", "does.not.Exist", "java.lang.String")) {
            assertTrue(log.contains(expected), expected + " in " + log);
        }
    }
}
