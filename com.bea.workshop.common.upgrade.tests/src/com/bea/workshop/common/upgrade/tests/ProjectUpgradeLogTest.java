/*
 * Tests the per-project upgrade log: entries written through ProjectUpgradeLog are read back in
 * order by the framework, the newest entry for a participant class is found, malformed entries are
 * dropped, and an unreadable file keeps the log already loaded and is not overwritten.
 */
package com.bea.workshop.common.upgrade.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bea.workshop.common.upgrade.IProjectUpgradeLog;
import com.bea.workshop.common.upgrade.UpgradeFramework;
import com.bea.workshop.common.upgrade.internal.ProjectUpgradeLog;
import com.bea.workshop.common.util.XmlParseException;
import com.bea.workshop.common.util.fileio.EclipseFileUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

class ProjectUpgradeLogTest {

    /**
     * Lists each entry's plugin version, which these tests use as the entry's identity.
     */
    private static List<String> versions(IProjectUpgradeLog log) {
        return log.getEntries().stream().map(e -> e.getParticipantRecord().getPluginVersion()).collect(Collectors.toList());
    }

    @Test
    void entriesSurviveTheFileAndTheNewestIsFound() throws Exception {
        Support.awaitStartup();
        IProject project = Support.project("log-round-trip");
        ProjectUpgradeLog written = new ProjectUpgradeLog(project);
        // The arguments are the plugin id, plugin version and participant class; the quotes, angle
        // bracket and ampersand test that the version is escaped on write and restored on read.
        written.addEntry("plugin", "1 <\"a\"> & b", "A");
        written.addEntry("plugin", "2", "B");
        written.addEntry("plugin", "3", "A");

        IProjectUpgradeLog log = UpgradeFramework.getProjectUpgradeLog(project);
        assertEquals(List.of("1 <\"a\"> & b", "2", "3"), versions(log));
        // Class A has two entries; the third, written last, must be returned as the very same
        // object the list holds.
        assertSame(log.getEntries().get(2), log.findLastLogEntry("A"));
    }

    @Test
    void malformedEntriesAndFilesAreSkipped() throws Exception {
        Support.awaitStartup();
        IProject project = Support.project("log-malformed");
        IFile file = project.getFile(".settings/com.bea.workshop.common.upgrade.log.xml");
        String entry = "<entry time=\"%s\"><upgrade-participant pluginId=\"p\" %s class=\"C\"/></entry>";
        // Only the first entry is valid: the second has an unparseable time and the third lacks
        // pluginVersion.
        EclipseFileUtil.writeFile(file, "<upgrade-log>"
            + String.format(entry, "2026-01-02 03:04:05 UTC", "pluginVersion=\"1\"")
            + String.format(entry, "yesterday", "pluginVersion=\"2\"")
            + String.format(entry, "2026-01-02 03:04:05 UTC", "") + "</upgrade-log>");
        IProjectUpgradeLog log = UpgradeFramework.getProjectUpgradeLog(project);
        assertEquals(List.of("1"), versions(log));

        int before = Support.LOG.size();
        EclipseFileUtil.writeFile(file, "not XML");
        // After the file becomes unparseable, the framework keeps returning the same log object
        // with its earlier entries and logs an XmlParseException.
        assertSame(log, UpgradeFramework.getProjectUpgradeLog(project));
        assertEquals(List.of("1"), versions(log));
        assertTrue(Support.LOG.subList(before, Support.LOG.size()).stream()
            .anyMatch(s -> s.getException() instanceof XmlParseException));
        // A log that cannot be read is not overwritten with the entries added since.
        ((ProjectUpgradeLog)log).addEntry("p", "2", "C");
        assertEquals("not XML", new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8));
    }
}
