/*
 * Keeps one project's upgrade history as an in-memory list of entries mirrored to an XML file
 * under the project's .settings folder. The constructor and refresh load the file, but only when
 * its modification stamp differs from the one last seen; addEntry appends a record stamped with
 * the current time and rewrites the whole file. The list, its read-only view and the stored stamp
 * are shared by refresh, addEntry and write, and every change to them happens while holding the
 * lock on the entries list. Each entry element carries a UTC time attribute and one
 * upgrade-participant child holding the plug-in id, plug-in version and class name.
 */
package com.bea.workshop.common.upgrade.internal;

import com.bea.workshop.common.upgrade.IProjectUpgradeLog;
import com.bea.workshop.common.util.DomUtil;
import com.bea.workshop.common.util.MiscUtil;
import com.bea.workshop.common.util.XmlParseException;
import com.bea.workshop.common.util.fileio.EclipseFileUtil;
import com.bea.workshop.common.util.fileio.XmlWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;

/**
 * The implementation of {@link IProjectUpgradeLog}. A project upgrade log is stored in an XML file
 * within the <code>.settings</code> directory of a project.
 */
public final class ProjectUpgradeLog implements IProjectUpgradeLog {

    /**
     * The path is relative to the project root, and project.getFile resolves it inside the
     * project.
     */
    private static final String FILE_NAME = ".settings/com.bea.workshop.common.upgrade.log.xml"; //$NON-NLS-1$
    private static final String EL_ENTRY = "entry"; //$NON-NLS-1$
    private static final String EL_UPGRADE_LOG = "upgrade-log"; //$NON-NLS-1$
    private static final String EL_UPGRADE_PARTICIPANT = "upgrade-participant"; //$NON-NLS-1$
    private static final String ATTR_CLASS = "class"; //$NON-NLS-1$
    private static final String ATTR_PLUGIN_ID = "pluginId"; //$NON-NLS-1$
    private static final String ATTR_PLUGIN_VERSION = "pluginVersion"; //$NON-NLS-1$
    private static final String ATTR_TIME = "time"; //$NON-NLS-1$

    /**
     * Immutable pairing of a recording time and a participant record; read returns null for a
     * malformed element so the loader can skip it.
     */
    private static final class LogEntry implements ILogEntry {

        private final static DateFormat TIME_FORMAT;

        static {
            // The pattern has no milliseconds, so a time reread from the file is truncated to
            // whole seconds and can differ from the in-memory Date by up to 999 ms. Fixing the
            // zone to UTC, and writing its name with "z", makes parse recover the same instant
            // whatever the default time zone is.
            TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z"); //$NON-NLS-1$
            TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        }

        private final Date time;
        private final ParticipantRecord participantRecord;

        public LogEntry(ParticipantRecord participantRecord) {
            // Stamps the entry with the current time when the entry is created.
            this(new Date(), participantRecord);
        }

        public LogEntry(Date time, ParticipantRecord participantRecord) {
            this.time = (Date)MiscUtil.checkNotNull(time);
            this.participantRecord = (ParticipantRecord)MiscUtil.checkNotNull(participantRecord);
        }

        @Override
        public Date getTime() {
            return this.time;
        }

        @Override
        public IParticipantRecord getParticipantRecord() {
            return this.participantRecord;
        }

        /**
         * Adds the time attribute before the nested participant element is started, so the
         * attribute belongs to the entry element.
         */
        public void write(XmlWriter out) throws IOException {
            out.startElement(EL_ENTRY);
            out.addAttribute(ATTR_TIME, convert(this.time));
            this.participantRecord.write(out);
            out.endElement();         
        }

        /**
         * Yields null, and so drops the entry, when the trimmed time does not parse, when there is
         * no upgrade-participant child, or when that child lacks an attribute.
         */
        public static LogEntry read(Element element) {
            Date time = convert(element.getAttribute(ATTR_TIME).trim());
            Element elParticipantRecord = DomUtil.element(element, EL_UPGRADE_PARTICIPANT);
            if (time != null && elParticipantRecord != null) {
                ParticipantRecord precord = ParticipantRecord.read(elParticipantRecord);
                if (precord != null) {
                    return new LogEntry(time, precord);
                }
            }
            return null;
        }

        private static String convert(Date time) {
            // The format is shared by the logs of all projects and is not thread-safe.
            synchronized (TIME_FORMAT) {
                return TIME_FORMAT.format(time);
            }
        }

        /**
         * A parse failure becomes null rather than an exception, so a single bad time only drops
         * its own entry.
         */
        private static Date convert(String time) {
            try {
                synchronized (TIME_FORMAT) {
                    return TIME_FORMAT.parse(time);
                }
            } catch (ParseException e) {
                return null;
            }
        }
    }

    /**
     * Immutable record of which participant produced a log entry.
     */
    private static final class ParticipantRecord implements IParticipantRecord {

        private final String pluginId;
        private final String pluginVersion;
        private final String className;

        public ParticipantRecord(String pluginId, String pluginVersion, String className) {
            this.pluginId = (String)MiscUtil.checkNotNull(pluginId);
            this.pluginVersion = (String)MiscUtil.checkNotNull(pluginVersion);
            this.className = (String)MiscUtil.checkNotNull(className);
        }

        public String getClassName() {
            return this.className;
        }

        public String getPluginId() {
            return this.pluginId;
        }

        public String getPluginVersion() {
            return this.pluginVersion;
        }

        public void write(XmlWriter out) throws IOException {
            out.startElement(EL_UPGRADE_PARTICIPANT);
            out.addAttribute(ATTR_PLUGIN_ID, this.pluginId);
            out.addAttribute(ATTR_PLUGIN_VERSION, this.pluginVersion);
            out.addAttribute(ATTR_CLASS, this.className);
            out.endElement();         
        }

        /**
         * DOM getAttribute returns an empty string for a missing attribute, so a missing attribute
         * and a blank one are treated alike and the record is rejected.
         */
        public static ParticipantRecord read(Element element) {
            String pluginId = element.getAttribute(ATTR_PLUGIN_ID).trim();
            String pluginVersion = element.getAttribute(ATTR_PLUGIN_VERSION).trim();
            String className = element.getAttribute(ATTR_CLASS).trim();
            if (pluginId.length() == 0 || pluginVersion.length() == 0 || className.length() == 0) {
                return null;
            }
            return new ParticipantRecord(pluginId, pluginVersion, className);
        }
    }

    private final IProject project;
    private final IFile logFile;
    /**
     * A copy-on-write list, so iterating it, as write does, works on a snapshot even while entries
     * are being added.
     */
    private final List<ILogEntry> entries;
    /**
     * An unmodifiable view over the same list, so callers holding it also see later additions and
     * reloads.
     */
    private final List<ILogEntry> entriesReadOnly;

    /**
     * Stamp of the file content last read or written; comparing it with the current stamp tells
     * whether the list still matches the file.
     */
    private long logFileModificationStamp;

    public ProjectUpgradeLog(IProject project) {
        this.project = (IProject)MiscUtil.checkNotNull(project);
        this.logFile = this.project.getFile(FILE_NAME);
        // A file that does not exist also has this stamp, so the first refresh then leaves the
        // list empty without reading.
        this.logFileModificationStamp = IResource.NULL_STAMP;
        this.entries = new CopyOnWriteArrayList<ILogEntry>();
        this.entriesReadOnly = Collections.unmodifiableList(this.entries);
        // Loads any existing log right away, so the entries are available as soon as the object is
        // built.
        refresh();
    }

    /* (non-Javadoc)
     * @see com.bea.workshop.common.upgrade.IProjectUpgradeLog#getProject()
     */
    public IProject getProject() {
        return this.project;
    }

    public IFile getLogFile() {
        return this.logFile;
    }

    /* (non-Javadoc)
     * @see com.bea.workshop.common.upgrade.IProjectUpgradeLog#getEntries()
     */
    public List<ILogEntry> getEntries()
    {
        // Returns the live read-only view, not a copy.
        synchronized (this.entries) {
            return this.entriesReadOnly;
        }
    }

    /* (non-Javadoc)
     * @see com.bea.workshop.common.upgrade.IProjectUpgradeLog#findLastLogEntry(java.lang.String)
     */
    public ILogEntry findLastLogEntry(String className) {
        synchronized (this.entries) {
            // Scans from the end because new entries are appended, so the latest match wins: with
            // entries A, B, A, a search for A returns the third entry. A null className matches
            // nothing and gives null.
            for (int i = this.entries.size() - 1; i >= 0; i--) {
                ILogEntry entry = this.entries.get(i);
                if (entry.getParticipantRecord().getClassName().equals(className)) {
                    return entry;
                }
            }
            return null;
        }
    }

    public void addEntry(String pluginId, String pluginVersion, String className) {
        // The entry and its time are created before the lock is taken. Empty strings are accepted
        // here, but such an entry is dropped by ParticipantRecord.read when the file is reloaded.
        ILogEntry entry = new LogEntry(new ParticipantRecord(pluginId, pluginVersion, className));
        synchronized (this.entries) {
            this.entries.add(entry);
            // The whole file is rewritten on each addition, under the lock, so two additions
            // cannot interleave their writes. A file that changed since it was last read, or that
            // could not be read, is not overwritten, so its entries are not lost.
            if (this.logFileModificationStamp == this.logFile.getModificationStamp()) {
                write();
            }
        }
    }

    /**
     * Reloads the list from the file only when the file's stamp has moved since the last read or
     * write.
     */
    public void refresh() {
        synchronized (this.entries) {
            long newModificationStamp = this.logFile.getModificationStamp();
            // An unchanged stamp covers a file that is still absent, so nothing is read in that
            // case.
            if (this.logFileModificationStamp == newModificationStamp) {
                return;
            }
            
            List<ILogEntry> newLogEntries = new ArrayList<ILogEntry>();
            // A file that is no longer accessible leaves newLogEntries empty, so the list is
            // cleared and the new stamp is recorded.
            if (this.logFile.isAccessible()) {
                try {
                    InputStream in = this.logFile.getContents();
                    try {
                        // InputStreamReader without a charset decodes the file with the platform
                        // default encoding.
                        Reader reader = new InputStreamReader(in);
                        // Only entry elements under the root are used; any that LogEntry.read
                        // rejects are skipped.
                        for (Element elEntry : DomUtil.elements(DomUtil.root(reader), EL_ENTRY)) {
                            LogEntry entry = LogEntry.read(elEntry);
                            if (entry != null) {
                                newLogEntries.add(entry);
                            }
                        }
                    } finally {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                } catch (CoreException e) {
                    // Read failures are logged, and the list and stamp are kept, so the file is
                    // reread on the next refresh and addEntry does not overwrite it.
                    UpgradePlugin.logException(e);
                    return;
                } catch (XmlParseException e) {
                    UpgradePlugin.logException(e);
                    return;
                }
            }

            // Replaces the contents in place, so the read-only view handed out earlier stays
            // valid.
            this.entries.clear();
            this.entries.addAll(newLogEntries);
            this.logFileModificationStamp = newModificationStamp;
        }
    }

    /**
     * Serializes every entry under a single upgrade-log root element and writes the result over
     * the log file.
     */
    private void write() {
        StringWriter sw = new StringWriter();
        try {
            XmlWriter xmlw = new XmlWriter(sw);
            xmlw.startElement(EL_UPGRADE_LOG);
            // The cast holds because addEntry and refresh only ever insert LogEntry instances.
            for (ILogEntry entry : this.entries) {
                ((LogEntry)entry).write(xmlw);
            }
            xmlw.endElement();
        } catch (IOException e) {
            // Should never happen.
            UpgradePlugin.logException(e);
        }
        try {
            // Runs with the entries lock held, as write is called only from addEntry. The file now
            // holds the list, so its new stamp is kept and the next refresh need not reread it.
            EclipseFileUtil.writeFile(this.logFile, sw.toString());
            this.logFileModificationStamp = this.logFile.getModificationStamp();
        } catch (CoreException e) {
            UpgradePlugin.logException(e);
        }
    }
}
