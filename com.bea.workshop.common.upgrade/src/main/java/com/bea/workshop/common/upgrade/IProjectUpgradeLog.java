package com.bea.workshop.common.upgrade;

import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * Represents a log of successful project upgrade participant actions performed on a given project
 * by this framework.
 */
public interface IProjectUpgradeLog {

    /**
     * Returns the project associated with this log.
     */
    IProject getProject();

    /**
     * Returns all of the log entries as an immutable list. The list is ordered by the time
     * that corresponding actions were recorded to the log, from earliest to latest.
     */
    List<ILogEntry> getEntries();
    
    /**
     * Returns the last log entry that was recorded for the specified upgrade participant
     * class, or <code>null</code> if no such entry exists. The specified <code>className</code>
     * is the name of the implementation class of the participant specified in its extension
     * of the <code>projectUpgradeParticipants</code> extension point (really, any property
     * <code>class</code> that identifies some unique class name). The name of the generated
     * attribute <code>pluginId</code> does not need to be specified. If multiple log entries
     * exist for the participant class, the most recent entry is returned. The returned log entry
     * is always a member of the list returned by {@link #getEntries()}.
     * @param className the name of a participant implementation class for which to find the last
     *        log entry
     */
    ILogEntry findLastLogEntry(String className);

    /**
     * Represents a single entry in a project upgrade log, that is, a record of a successful
     * upgrade participant action performed on the project.
     */
    interface ILogEntry {
    
        /**
         * Returns the time at which the action was recorded to the log. The time is given
         * as the number of milliseconds passed since January 1, 1970 UTC.
         */
        Date getTime();
    
        /**
         * Returns the upgrade participant record for the participant employed by this action.
         */
        IParticipantRecord getParticipantRecord();
    }
    
    /**
     * Represents the information needed to uniquely identify a given project upgrade
     * participant.
     */
    interface IParticipantRecord {

        /**
         * Returns the ID of the Eclipse plug-in contributing the upgrade participant
         * (that is, the value of the <code>point</code> attribute of the <code>extension</code>
         * element of the participant designation).
         */
        String getPluginId();

        /**
         * Returns the version of the Eclipse plug-in contributing the upgrade participant.
         */
        String getPluginVersion();

        /**
         * Returns the name of the class implementing the upgrade participant (that is, the
         * value of the <code>class</code> attribute of the <code>participant</code> element of
         * the participant designation).
         */
        String getClassName();
    }
}
