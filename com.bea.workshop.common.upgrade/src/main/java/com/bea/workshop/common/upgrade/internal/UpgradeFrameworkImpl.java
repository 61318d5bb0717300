/*
 * Discovers upgrade participants contributed through two extension points, orders them into
 * dependency-respecting buckets, and runs them against the workspace and against its projects.
 * initialize() must run first: it fills both participant lists, registers a resource listener,
 * runs the workspace participants bucket by bucket, and then queues every existing project for
 * checking. Project checks run on a background CheckerThread that waits for modal dialogs and
 * resource activity to settle before asking participants whether a project needs upgrading.
 * Projects that need it are handed to an UpgradeJob, which shows a wizard, asks the workspace to
 * validate the files about to change, runs the participants, and schedules a clean build. Each
 * project's upgrade log is cached through soft references keyed by project name.
 */
package com.bea.workshop.common.upgrade.internal;

import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.ui.util.SwtUtil;
import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant;
import com.bea.workshop.common.upgrade.IWorkspaceUpgradeParticipant;
import com.bea.workshop.common.util.EclipseThreadingUtil;
import com.bea.workshop.common.util.PluginUtil;
import com.bea.workshop.common.util.ProjectUtil;
import com.bea.workshop.common.util.SingleValueReference;
import com.bea.workshop.common.util.logging.LoggingService;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.server.core.internal.ModuleFactory;
import org.eclipse.wst.server.core.internal.ServerPlugin;

/**
 * Holds the participant lists and the log cache as instance state, so one instance must be
 * initialized before any project check or upgrade job reads getProjectUpgradeParticipants().
 */
public final class UpgradeFrameworkImpl {
    //
    // Data
    //
    
    private static final String EL_PARTICIPANT = "participant";               //$NON-NLS-1$
    private static final String ATTR_ID = "id";                               //$NON-NLS-1$
    private static final String ATTR_CLASS = "class";                         //$NON-NLS-1$
    private static final String ATTR_REQUIRES = "requires";                   //$NON-NLS-1$
    private static final String ATTR_PRIORITY = "priority";                   //$NON-NLS-1$
    /**
     * Used when a participant declares no priority attribute, or one that Integer.valueOf cannot
     * parse.
     */
    private static final int DEFAULT_PRIORITY = 0;
    /**
     * The requires attribute lists participant ids separated by this string, for example "a.b;
     * c.d" yields the ids "a.b" and "c.d" after trimming.
     */
    private static final String PARTICIPANT_ID_SEPARATOR = ";";               //$NON-NLS-1$
    
    /**
     * Keyed by project name; the soft references let the garbage collector reclaim logs under
     * memory pressure, and getProjectUpgradeLog prunes cleared or inaccessible entries on each
     * call.
     */
    private final Map<String, SoftReference<ProjectUpgradeLog>> projectUpgradeLogs = new HashMap<String, SoftReference<ProjectUpgradeLog>>();
    /**
     * Buckets in execution order: every participant's required participants sit in an earlier
     * bucket. Null until initialize() runs.
     */
    private List<Set<Extension<IProjectUpgradeParticipant>>> projectUpgradeParticipants;
    private List<Set<Extension<IWorkspaceUpgradeParticipant>>> workspaceUpgradeParticipants;
    
    /**
     * Guards checkerThread and the pending project set inside CheckerThread, so a new check
     * request either joins the waiting thread or starts a fresh one, never both.
     */
    private final Object lock = new Object();
    /**
     * Non-null only while a CheckerThread is still waiting to begin checking; run() clears it
     * before iterating, so later requests start a new thread.
     */
    private CheckerThread checkerThread = null;
    
    //
    // Public methods
    //
    
    public void initialize() {
        // Reading extensions throws IllegalStateException if an extension point is not declared,
        // which aborts initialization before the listener is registered.
        projectUpgradeParticipants = readExtensions(UpgradePlugin.PROJECT_UPGRADE_PARTICIPANTS_EXTENSION_POINT_ID, IProjectUpgradeParticipant.class);
        workspaceUpgradeParticipants = readExtensions(UpgradePlugin.WORKSPACE_UPGRADE_PARTICIPANTS_EXTENSION_POINT_ID, IWorkspaceUpgradeParticipant.class);
        
        ResourceChangeListener listener = new ResourceChangeListener();
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        // Only POST_CHANGE events are delivered, so the listener sees completed deltas for added
        // and opened projects.
        ws.addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);
        
        // Ensures the user is asked at most once, on the first participant whose check() reports
        // work, however many participants follow.
        boolean promptedForWorkspaceUpgrade = false;
        if (Tracing.isTracingEnabled(Tracing.Flag.WORKSPACE_UPGRADE)) {
            Tracing.output("Starting workspace upgrade."); //$NON-NLS-1$
        }
        
        for (Set<Extension<IWorkspaceUpgradeParticipant>> bucket : getWorkspaceUpgradeParticipants()) {
            for (Extension<IWorkspaceUpgradeParticipant> pext : bucket) {
                IWorkspaceUpgradeParticipant participant = pext.getParticipantInstance();
                
                try {
                    if (Tracing.isTracingEnabled(Tracing.Flag.WORKSPACE_UPGRADE)) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("CHECKING "); //$NON-NLS-1$
                        msg.append(participant.getClass().getName());
                        msg.append(" ("); //$NON-NLS-1$
                        msg.append(pext.getPluginId());
                        msg.append(')');
                        Tracing.output(msg.toString());
                    }
                    
                    // check() decides whether execute() runs; participants reporting false are
                    // skipped without prompting.
                    if (participant.check()) {
                        if (!promptedForWorkspaceUpgrade) {
                            // Declining shows a warning and returns at once, so no further
                            // workspace participants run and existing projects are not queued for
                            // checking, although the resource listener stays registered.
                            if (!promptForWorkspaceUpgrade()) {
                                return;
                            }
                            
                            promptedForWorkspaceUpgrade = true;
                        }
                        
                        if (Tracing.isTracingEnabled(Tracing.Flag.WORKSPACE_UPGRADE)) {
                            StringBuilder msg = new StringBuilder();
                            msg.append("EXECUTING "); //$NON-NLS-1$
                            msg.append(participant.getClass().getName());
                            msg.append(" ("); //$NON-NLS-1$
                            msg.append(pext.getPluginId());
                            msg.append(')');
                            Tracing.output(msg.toString());
                        }
                        
                        // Runs synchronously on the calling thread with a NullProgressMonitor, so
                        // no progress or cancellation is reported for workspace upgrades.
                        participant.execute(new NullProgressMonitor());
                    }
                } catch (Throwable e) {
                    // A failing participant, whether in check() or execute(), is logged and the
                    // loop moves on to the next participant in the same bucket.
                    LoggingService.logException(UpgradePlugin.PLUGIN_ID, e);
                }
            }
        }
        
        if (Tracing.isTracingEnabled(Tracing.Flag.WORKSPACE_UPGRADE)) {
            Tracing.output("Workspace upgrade completed."); //$NON-NLS-1$
        }
        
        // Every project in the workspace, open or closed, is queued; closed ones are later
        // rejected by the isAccessible test in checkProject.
        checkProjects(Arrays.asList(ws.getRoot().getProjects()));
    }
    
    /**
     * Returns the cached log for the project after refreshing it, or creates and caches a new one.
     * The whole method holds the map's monitor, so pruning, lookup and insertion are atomic with
     * respect to other callers.
     */
    public ProjectUpgradeLog getProjectUpgradeLog(IProject project) {
        synchronized (projectUpgradeLogs) {
            // First remove any inaccessible projects or softrefs to dead objects
            IWorkspaceRoot wsroot = ResourcesPlugin.getWorkspace().getRoot();
            List<String> toDelete = new ArrayList<String>();
            
            for (Map.Entry<String, SoftReference<ProjectUpgradeLog>> entry : projectUpgradeLogs.entrySet()) {
                String projectName = entry.getKey();
                
                // An entry is dropped when its project is closed or deleted, or when the collector
                // has already cleared the soft reference.
                if (!wsroot.getProject(projectName).isAccessible() || entry.getValue().get() == null) {
                    toDelete.add(projectName);
                }
            }
            
            for (String projectName : toDelete) {
                projectUpgradeLogs.remove(projectName);
            }
            
            // See if we have a match
            SoftReference<ProjectUpgradeLog> softref = projectUpgradeLogs.get(project.getName());
            ProjectUpgradeLog log;
            
            // A reference can still be cleared between the pruning pass and here, so the null test
            // on get() decides whether a new log is built.
            if (softref != null) {
                log = softref.get();
                
                if (log != null) {
                    log.refresh();
                    return log;
                }
            }
            
            // Create a new log and put it in the map
            log = new ProjectUpgradeLog(project);
            // Replaces any stale entry under the same project name, so at most one log per project
            // name is cached.
            softref = new SoftReference<ProjectUpgradeLog>(log);
            projectUpgradeLogs.put(project.getName(), softref);
            
            return log;
        }
    }
    
    //
    // Private methods
    //
    
    private List<Set<Extension<IProjectUpgradeParticipant>>> getProjectUpgradeParticipants() {
        return projectUpgradeParticipants;
    }
    
    private List<Set<Extension<IWorkspaceUpgradeParticipant>>> getWorkspaceUpgradeParticipants() {
        return workspaceUpgradeParticipants;
    }
    
    /**
     * A null or empty collection is ignored, which lets the resource listener pass null when a
     * delta held no relevant projects.
     */
    private void checkProjects(Collection<IProject> projects) {
        if (projects == null || projects.isEmpty()) {
            return;
        }
        
        // If a checker is already waiting, the projects join its pending set instead of starting a
        // second thread.
        synchronized (lock) {
            if (checkerThread == null) {
                checkerThread = new CheckerThread(projects);
                checkerThread.start();
            } else {
                checkerThread.addProjects(projects);
            }
        }
    }
    
    /**
     * Shows a yes/no dialog; on refusal a warning dialog follows and false is returned so
     * initialize() stops the workspace upgrade.
     */
    private static boolean promptForWorkspaceUpgrade() {
        if (DialogService.showYesNoDialog(Resources.upgradeWorkspaceDialogTitle, Resources.upgradeWorkspaceDialogMessage)) {
            return true;
        } else {
            DialogService.showWarningDialog(Resources.upgradeCancelWarningDialogTitle, Resources.upgradeCancelWarningMessage);
            return false;
        }
    }
    
    /**
     * Builds Extension records from every "participant" element, resolves their requires ids,
     * drops participants whose requirements are missing directly or transitively, and returns the
     * survivors sorted into buckets. An element whose class cannot be instantiated is skipped
     * silently here, because instantiate returning null means no Extension is created.
     */
    private static <T> List<Set<Extension<T>>> readExtensions(String extensionPointId, Class<T> participantInterfaceClass) {
        Set<Extension<T>> participants = new HashSet<Extension<T>>();
        
        // Read extension info
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint(UpgradePlugin.PLUGIN_ID, extensionPointId);
        
        // A missing extension point is treated as a fatal configuration state.
        if (point == null) {
            throw new IllegalStateException();
        }
        
        // Holds each participant's raw required ids until all participants are known, since a
        // required participant may be declared later in the registry.
        Map<Extension, Set<String>> requiredParticipantsMap = new HashMap<Extension, Set<String>>();
        
        for (IExtension extension : point.getExtensions()) {
            String pluginId = extension.getContributor().getName();
            String pluginVersion = PluginUtil.getPluginVersion(pluginId);
            
            for (IConfigurationElement el : extension.getConfigurationElements()) {
                String elName = el.getName();
                
                if (elName.equals(EL_PARTICIPANT)) {
                    String clname = el.getAttribute(ATTR_CLASS);
                    
                    // A missing class attribute is reported, and processing of the element
                    // continues with a null class name.
                    if (clname == null) {
                        PluginUtil.reportMissingAttribute(el, ATTR_CLASS);
                    }
                    
                    String id = el.getAttribute(ATTR_ID);
                    
                    // Without an explicit id the class name serves as the id, so other
                    // participants can name it in requires by its class name.
                    if (id == null) {
                        id = clname;
                    }
                    
                    String priorityStr = el.getAttribute(ATTR_PRIORITY);
                    int priority = DEFAULT_PRIORITY;
                    
                    // An unparsable priority is logged and the participant keeps DEFAULT_PRIORITY
                    // rather than being dropped.
                    if (priorityStr != null) {
                        try {
                            priority = Integer.valueOf(priorityStr);
                        } catch (NumberFormatException e) {
                            String msg = NLS.bind(Resources.invalidPriority, id);
                            LoggingService.logError(UpgradePlugin.PLUGIN_ID, msg);
                        }
                    }
                    
                    String requires = el.getAttribute(ATTR_REQUIRES);
                    Set<String> requiredParticipants = null;
                    
                    if (requires != null) {
                        // Empty pieces from doubled or trailing separators are discarded after
                        // trimming, so "a;;b;" yields {a, b}.
                        for (String x : requires.split(PARTICIPANT_ID_SEPARATOR)) {
                            x = x.trim();
                            
                            if (x.length() > 0) {
                                if (requiredParticipants == null) {
                                    requiredParticipants = new HashSet<String>();
                                }
                                
                                requiredParticipants.add(x);
                            }
                        }
                    }
                    
                    // Participants without requirements share the immutable empty set, which is
                    // only read in the resolution loop below.
                    if (requiredParticipants == null) {
                        requiredParticipants = Collections.emptySet();
                    }
                    
                    // The cast is unchecked; instantiate is given the interface class so the
                    // returned object can be used as T.
                    T participant = (T) PluginUtil.instantiate(pluginId, clname, participantInterfaceClass);
                    
                    if (participant != null) {
                        Extension<T> pext = new Extension<T>(pluginId, pluginVersion, id, participant, priority);
                        participants.add(pext);
                        requiredParticipantsMap.put(pext, requiredParticipants);
                    }
                }
            }
        }
        
        // Extension does not override equals or hashCode, so this set and the maps compare
        // participants by identity.
        Set<Extension> toRemove = new HashSet<Extension>();
        
        for (Extension<T> pinfo : participants) {
            Set<String> requiredParticipants = requiredParticipantsMap.get(pinfo);
            
            // Each unknown id marks the participant for removal but does not stop the loop, so
            // every missing id is logged.
            for (String id : requiredParticipants) {
                Extension<T> requiredParticipant = find(participants, id);
                
                if (requiredParticipant == null) {
                    toRemove.add(pinfo);
                    String msg = NLS.bind(Resources.participantDoesNotExist, id, pinfo.getId());
                    LoggingService.logError(UpgradePlugin.PLUGIN_ID, msg);
                } else {
                    pinfo.addRequiredParticipant(requiredParticipant);
                }
            }
        }
        
        // Removal spreads along requires chains until a pass adds nothing new. Example: A requires
        // B, and B requires a missing X; the first loop marks B, the first pass here marks A
        // because B is marked, and a second pass confirms no change.
        boolean makeAnotherPass = true;
        
        while (makeAnotherPass) {
            makeAnotherPass = false;
            
            for (Extension<T> pinfo : participants) {
                if (toRemove.contains(pinfo)) {
                    continue;
                }
                
                for (Extension<T> x : pinfo.getRequiredParticipants()) {
                    if (toRemove.contains(x)) {
                        toRemove.add(pinfo);
                        makeAnotherPass = true;
                        break;
                    }
                }
            }
        }
        
        // Every removed participant is logged once, whether its own requirement was missing or
        // only one of its dependencies.
        for (Extension pinfo : toRemove) {
            participants.remove(pinfo);
            String msg = NLS.bind(Resources.unsatisfiedDependencies, pinfo.getId());
            LoggingService.logError(UpgradePlugin.PLUGIN_ID, msg);
        }
        
        // Now organize the participants into buckets
        return sort(participants);
    }
    
    /**
     * Linear search by id; when two extensions share an id, whichever the HashSet yields first is
     * returned.
     */
    private static <T> Extension<T> find(Set<Extension<T>> participants, String id) {
        for (Extension<T> pext : participants) {
            if (pext.getId().equals(id)) {
                return pext;
            }
        }
        
        return null;
    }
    
    /**
     * Layers participants into buckets: a participant becomes ready once all its required
     * participants are in earlier buckets, and each bucket holds only the ready participants with
     * the smallest priority value. Ready participants with larger values wait for a later pass, so
     * lower numbers run first.
     */
    private static <T> List<Set<Extension<T>>> sort(Set<Extension<T>> extensions) {
        Set<Extension<T>> participants = new HashSet<Extension<T>>(extensions);
        
        List<Set<Extension<T>>> sorted = new ArrayList<Set<Extension<T>>>();
        
        while (!participants.isEmpty()) {
            Set<Extension<T>> bucket = new HashSet<Extension<T>>();
            
            // Works on a copy so removing finished buckets leaves the caller's set intact for
            // tracing.
            for (Extension<T> pinfo : participants) {
                boolean foundAllRequired = true;
                
                for (Extension<T> required : pinfo.getRequiredParticipants()) {
                    if (!contains(sorted, required)) {
                        foundAllRequired = false;
                        break;
                    }
                }
                
                // Bucket members always share one priority. Example: ready A(0), B(5), C(0) give
                // bucket {A, C} and leave B for the next pass; if B(5) is seen first it is evicted
                // when A(0) arrives, so the result does not depend on iteration order.
                if (foundAllRequired) {
                    if (bucket.isEmpty()) {
                        bucket.add(pinfo);
                    } else {
                        boolean addToBucket = true;
                        Iterator<Extension<T>> iterator = bucket.iterator();
                        
                        while (iterator.hasNext()) {
                            Extension<T> i = iterator.next();
                            
                            // A smaller value already in the bucket keeps this participant out;
                            // since members share one priority, the first member tested decides.
                            if (i.getPriority() < pinfo.getPriority()) {
                                addToBucket = false;
                                break;
                            } else if (i.getPriority() > pinfo.getPriority()) {
                                iterator.remove();
                            }
                        }
                        
                        if (addToBucket) {
                            bucket.add(pinfo);
                        }
                    }
                }
            }
            
            // Participants placed in a bucket leave the working set, so each pass strictly shrinks
            // it unless no participant is ready.
            if (!bucket.isEmpty()) {
                sorted.add(bucket);
                participants.removeAll(bucket);
            } else {
                // This should only happen if there is a cycle in the requires chain
                StringBuilder buf = new StringBuilder();
                
                for (Extension pinfo : participants) {
                    if (buf.length() > 0) {
                        buf.append(", ");
                    }
                    
                    buf.append('"');
                    buf.append(pinfo.getId());
                    buf.append('"');
                }
                
                String msg = NLS.bind(Resources.cycleDetected, buf.toString());
                LoggingService.logError(UpgradePlugin.PLUGIN_ID, msg);
                // With no participant ready, every remaining participant is discarded after
                // logging their ids, which ends the loop instead of spinning forever.
                participants.clear();
            }
        }
        
        traceSortResults(extensions, sorted);
        
        return sorted;
    }
    
    /**
     * Writes the unsorted input and the numbered buckets to the trace output only when
     * initialization tracing is enabled.
     */
    private static <T> void traceSortResults(Set<Extension<T>> input, List<Set<Extension<T>>> output) {
        if (Tracing.isTracingEnabled(Tracing.Flag.INITIALIZATION)) {
            StringBuilder msg = new StringBuilder();
            msg.append("Sorting upgrade participants: \n\n"); //$NON-NLS-1$
            msg.append("  Input:\n\n"); //$NON-NLS-1$
            
            for (Extension<T> extension : input) {
                msg.append("    "); //$NON-NLS-1$
                msg.append(extension.getParticipantInstance().getClass().getName());
                msg.append(" ("); //$NON-NLS-1$
                msg.append(extension.getPluginId());
                msg.append(")\n"); //$NON-NLS-1$
            }
            
            msg.append("\n  Output:\n\n"); //$NON-NLS-1$
            
            int counter = 1;
            
            for (Set<Extension<T>> bucket : output) {
                if (counter > 1) {
                    msg.append('\n');
                }
                
                msg.append("    Bucket "); //$NON-NLS-1$
                msg.append(counter);
                msg.append(":\n\n"); //$NON-NLS-1$
                
                for (Extension<T> extension : bucket) {
                    msg.append("      "); //$NON-NLS-1$
                    msg.append(extension.getParticipantInstance().getClass().getName());
                    msg.append(" ("); //$NON-NLS-1$
                    msg.append(extension.getPluginId());
                    msg.append(")\n"); //$NON-NLS-1$
                }
                
                counter++;
            }
            
            Tracing.output(msg.toString());
        }
    }
    
    /**
     * True when the extension is in any bucket of the list; membership uses identity because
     * Extension keeps Object equality.
     */
    private static <T> boolean contains(List<Set<Extension<T>>> extensions, Extension<T> extension) {
        for (Set<Extension<T>> set : extensions) {
            if (set.contains(extension)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Counts participants across all buckets; executeUpgrade uses it to size the progress total.
     */
    private static <T> int size(List<Set<Extension<T>>> extensions) {
        int size = 0;
        
        for (Set<Extension<T>> set : extensions) {
            size += set.size();
        }
        
        return size;
    }
    
    /**
     * Wraps an unexpected throwable in an ERROR status with the generic localized message and code
     * 0.
     */
    private static IStatus createErrorStatus(Throwable e) {
        return new Status(IStatus.ERROR, UpgradePlugin.PLUGIN_ID, 0, Resources.unexpectedException, e);
    }
    
    //
    // Nested classes
    //
    
    private static final class Extension<T> {
        /**
         * Records one contributed participant: its contributing plugin, resolved id, created
         * instance and priority, plus links to the Extension records it requires, filled in after
         * all participants are read.
         */
        private final String pluginId;
        private final String pluginVersion;
        private final String id;
        private final T participant;
        private final int priority;
        
        /**
         * Mutable backing set, written only through addRequiredParticipant during readExtensions.
         */
        private final Set<Extension<T>> requiredParticipants;
        /**
         * Read-only view over requiredParticipants, so callers of getRequiredParticipants see
         * later additions but cannot modify the set.
         */
        private final Set<Extension<T>> requiredParticipantsReadOnly;
        
        public Extension(String pluginId, String pluginVersion, String id, T participant, int priority) {
            this.pluginId = pluginId;
            // A plugin whose version cannot be determined is recorded as "N/A" in upgrade log
            // entries.
            this.pluginVersion = (pluginVersion != null) ? pluginVersion : "N/A"; //$NON-NLS-1$
            this.id = id;
            this.participant = participant;
            this.priority = priority;
            
            requiredParticipants = new HashSet<Extension<T>>();
            requiredParticipantsReadOnly = Collections.unmodifiableSet(requiredParticipants);
        }
        
        public String getPluginId() {
            return pluginId;
        }
        
        public String getPluginVersion() {
            return pluginVersion;
        }
        
        public String getId() {
            return id;
        }
        
        public T getParticipantInstance() {
            return participant;
        }
        
        public int getPriority() {
            return priority;
        }
        
        /**
         * Returns the live unmodifiable view, not a snapshot.
         */
        public Set<Extension<T>> getRequiredParticipants() {
            return requiredParticipantsReadOnly;
        }
        
        /**
         * Called once per resolved requires id; duplicate requirements collapse in the set.
         */
        public void addRequiredParticipant(Extension<T> pdesc) {
            requiredParticipants.add(pdesc);
        }
        
        @Override
        public String toString() {
            return id;
        }
    }
    
    //
    // Inner classes
    //
    
    private final class CheckerThread extends Thread {
        /**
         * Accumulates projects to check; guarded by lock while other threads may still add to it
         * through addProjects.
         */
        private final Set<IProject> projectsToCheck = new HashSet<IProject>();
        
        public CheckerThread(Collection<IProject> projectsToCheck) {
            this.projectsToCheck.addAll(projectsToCheck);
        }
        
        /**
         * Waits for modal shells to close and resource activity to settle, checks each queued
         * project, clears server module caches, and schedules a single UpgradeJob for the projects
         * that need upgrading.
         */
        public void run() {
            SwtUtil.waitOnModalShells();
            // Waits a second time for modal shells afterwards, since a dialog may have opened
            // while resource changes were settling.
            EclipseThreadingUtil.waitForResourceChangesToCease(5);
            SwtUtil.waitOnModalShells();
            
            // Clearing the field under lock means no further addProjects call can reach this
            // thread, so iterating projectsToCheck below cannot race with additions; new requests
            // start another CheckerThread.
            synchronized (lock) {
                checkerThread = null;
            }
            
            Set<IProject> projectsToUpgrade = new HashSet<IProject>();
            
            for (IProject project : projectsToCheck) {
                if (checkProject(project)) {
                    projectsToUpgrade.add(project);
                }
            }
            
            // Clear the server module caches so that checked projects are re-read
            ModuleFactory[] factories = ServerPlugin.getModuleFactories();
            
            // Runs after every project has been checked, even when none needs upgrading, so the
            // server framework re-reads modules for all checked projects.
            if (factories != null) {
                for (int i = 0, size = factories.length; i < size; i++) {
                    factories[i].clearModuleCache();
                }
            }
            
            // Nothing is scheduled when no project needs work, so no wizard appears.
            if (!projectsToUpgrade.isEmpty()) {
                UpgradeJob upgradeJob = new UpgradeJob(projectsToUpgrade);
                upgradeJob.schedule();
            }
        }
        
        /**
         * Only called by checkProjects while holding lock and while this thread is still
         * referenced by checkerThread.
         */
        public void addProjects(Collection<IProject> projects) {
            synchronized (lock) {
                projectsToCheck.addAll(projects);
            }
        }
        
        /**
         * Returns true as soon as any participant, in bucket order, reports that the project needs
         * upgrading.
         */
        private boolean checkProject(IProject project) {
            for (Set<Extension<IProjectUpgradeParticipant>> bucket : getProjectUpgradeParticipants()) {
                for (Extension<IProjectUpgradeParticipant> participant : bucket) {
                    // Tested before each participant because the project can be closed or deleted
                    // while checks run; a project that becomes inaccessible counts as not needing
                    // upgrade.
                    if (!project.isAccessible()) {
                        return false;
                    }
                    
                    try {
                        // A participant that throws is logged and treated as reporting no work,
                        // and the remaining participants are still asked.
                        if (participant.getParticipantInstance().check(project)) {
                            return true;
                        }
                    } catch (Throwable e) {
                        LoggingService.logException(UpgradePlugin.PLUGIN_ID, e);
                    }
                }
            }
            
            return false;
        }
    }
    
    /**
     * Queues projects for checking when they are added to the workspace or opened.
     */
    private final class ResourceChangeListener implements IResourceChangeListener {
        public void resourceChanged(IResourceChangeEvent event) {
            // A null delta carries no resource changes, so there is nothing to inspect.
            IResourceDelta delta = event.getDelta();
            
            if (delta == null) {
                return;
            }
            
            Set<IProject> projectsToCheck = null;
            
            // The top-level delta is rooted at the workspace root, so its affected children are
            // projects and the cast holds.
            for (IResourceDelta d : delta.getAffectedChildren()) {
                IProject pj = (IProject) d.getResource();
                int kind = d.getKind();
                
                boolean addProjectToQueue = false;
                
                // Additions qualify whether or not the project is open; closed ones are filtered
                // out later by checkProject.
                if (kind == IResourceDelta.ADDED) {
                    addProjectToQueue = true;
                } else if (kind == IResourceDelta.CHANGED) {
                    // The OPEN flag marks both opening and closing; isAccessible keeps only
                    // projects that are now open.
                    if ((d.getFlags() & IResourceDelta.OPEN) != 0) {
                        if (pj.isAccessible()) {
                            addProjectToQueue = true;
                        }
                    }
                }
                
                if (addProjectToQueue) {
                    if (projectsToCheck == null) {
                        projectsToCheck = new HashSet<IProject>();
                    }
                    
                    projectsToCheck.add(pj);
                }
            }
            
            // Passes null when no child qualified, which checkProjects ignores.
            checkProjects(projectsToCheck);
        }
    }
    
    /**
     * Runs the project upgrade in the background for a fixed set of projects chosen by
     * CheckerThread.
     */
    private final class UpgradeJob extends Job {
        private final Set<IProject> projects;
        
        public UpgradeJob(Set<IProject> projects) {
            super(Resources.upgradeJobTitle);
            
            // Scheduling with the workspace root as rule keeps other jobs that lock any workspace
            // resource from running at the same time as the upgrade.
            setRule(ResourcesPlugin.getWorkspace().getRoot());
            this.projects = projects;
        }
        
        protected IStatus run(final IProgressMonitor monitor) {
            // Carries the status out of the anonymous runnable, whose run method cannot return a
            // value.
            final SingleValueReference<IStatus> result = new SingleValueReference<IStatus>();
            IWorkspaceRunnable wr = new IWorkspaceRunnable() {
                public void run(final IProgressMonitor monitor) {
                    result.set(executeUpgrade(monitor));
                }
            };
            
            IStatus status;
            
            try {
                // Running inside a workspace operation batches resource change notifications until
                // all participants finish; a CoreException from the operation is logged and its
                // status returned.
                ResourcesPlugin.getWorkspace().run(wr, monitor);
                status = result.get();
            } catch (CoreException e) {
                UpgradePlugin.logException(e);
                status = e.getStatus();
            }
            
            return status;
        }
        
        /**
         * Shows the wizard, refreshes the projects, processes each bucket in order, and schedules
         * a clean build. Failures from prepare or execute are collected into a MultiStatus instead
         * of stopping the run; a refresh failure returns at once with that status.
         */
        private IStatus executeUpgrade(IProgressMonitor monitor) {
            List<Set<Extension<IProjectUpgradeParticipant>>> buckets = getProjectUpgradeParticipants();
            Set<IStatus> problems = new HashSet<IStatus>();
            
            // Set the max used units to refresh + build
            int workItemsCount = (projects.size() * size(buckets)) + 4;
            // Example: 2 projects and 3 participants across all buckets give a total of 2 * 3 + 4
            // = 10 units.
            monitor.beginTask(Resources.upgradeTaskLabel, workItemsCount);
            
            // Broadcast the user's progress to the upgrade wizard
            IProgressMonitor wizardProgressMonitor = null;
            
            try {
                // Open the upgrade wizard
                UpgradeWizard wizard = new UpgradeWizard(projects);
                // The job thread opens the wizard here; a cancel in the wizard returns
                // CANCEL_STATUS before any project is touched.
                wizard.show();
                
                if (wizard.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                
                wizardProgressMonitor = wizard.getProgressMonitor();
                wizardProgressMonitor.beginTask(Resources.upgradeTaskLabel, workItemsCount);
                
                // From here on, every worked() call advances both the job's monitor and the
                // wizard's bar by the same amount.
                IProgressMonitor combinedMonitor = new BroadcastProgressMonitor(monitor, wizardProgressMonitor);
                
                // Make sure the projects are refreshed just in case
                for (IProject project : projects) {
                    try {
                        // A null monitor is passed, so the refresh reports no progress of its own.
                        project.refreshLocal(IResource.DEPTH_INFINITE, null);
                    } catch (CoreException e) {
                        return e.getStatus();
                    }
                }
                
                // Refresh complete
                combinedMonitor.worked(1);
                
                // Go bucket by bucket
                for (Set<Extension<IProjectUpgradeParticipant>> bucket : buckets) {
                    try {
                        // Buckets run in sorted order, so all projects finish one bucket's
                        // participants before any project starts the next bucket.
                        processUpgradeParticipants(bucket, combinedMonitor, problems);
                    } catch (AbortUpgradeException e) {
                        return Status.OK_STATUS;
                    }
                }
                
                // Now force a clean build
                ProjectUtil.scheduleCleanBuild(projects);
                
                // Build complete
                combinedMonitor.worked(1);
            } finally {
                // Runs on every exit path, including wizard cancel, refresh failure and abort, so
                // both monitors are always closed.
                monitor.done();
                
                if (wizardProgressMonitor != null) {
                    wizardProgressMonitor.done();
                }
            }
            
            IStatus status;
            
            // Status.OK_STATUS is returned when no participant reported a problem; otherwise every
            // distinct status is wrapped under the failedWhileUpgrading message.
            if (problems.isEmpty()) {
                status = Status.OK_STATUS;
            } else {
                status = new MultiStatus(UpgradePlugin.PLUGIN_ID, 0, problems.toArray(new IStatus[problems.size()]), Resources.failedWhileUpgrading, null);
            }
            
            return status;
        }
        
        /**
         * Runs one bucket in three phases across all projects: prepare() collects the participants
         * with real actions and the files to be changed, validateEdit asks the workspace for
         * permission once for all those files, and only then are the active participants executed.
         * Throws AbortUpgradeException when validation fails or is cancelled.
         */
        private void processUpgradeParticipants(Set<Extension<IProjectUpgradeParticipant>> bucket, IProgressMonitor combinedMonitor, Set<IStatus> problems)
            throws AbortUpgradeException {
            
            // Only participants whose prepare() reports actions are executed, and only the
            // files they will edit or delete (plus the upgrade logs) are passed to validateEdit.
            Map<IProject, Set<Extension<IProjectUpgradeParticipant>>> activeParticipants = new HashMap<IProject, Set<Extension<IProjectUpgradeParticipant>>>();
            Set<IFile> filesToBeEdited = new HashSet<IFile>();
            
            for (final IProject project : projects) {
                // The upgrade log file is validated for every project, since execute phase entries
                // are written to it even when no participant edits a file.
                filesToBeEdited.add(getProjectUpgradeLog(project).getLogFile());
                Set<Extension<IProjectUpgradeParticipant>> activeParticipantsForProject = new HashSet<Extension<IProjectUpgradeParticipant>>();
                activeParticipants.put(project, activeParticipantsForProject);
                
                for (Extension<IProjectUpgradeParticipant> participant : bucket) {
                    try {
                        // If the participant has something real to do...
                        Set<IProjectUpgradeParticipant.Action> participantActions = participant.getParticipantInstance().prepare(project);
                        
                        if (!participantActions.isEmpty()) {
                            // Record who needs to do real work and what files will be edited here
                            activeParticipantsForProject.add(participant);
                            
                            for (IProjectUpgradeParticipant.Action action : participantActions) {
                                // Files a participant only creates are not passed to validateEdit;
                                // only edits and deletes are, when the action names a file.
                                if ((action.getType() == IProjectUpgradeParticipant.Action.Type.EDIT
                                        || action.getType() == IProjectUpgradeParticipant.Action.Type.DELETE)
                                        && action.getFile() != null) {
                                    filesToBeEdited.add(action.getFile());
                                }
                            }
                        }
                    } catch (CoreException e) {
                        // A participant whose prepare() fails records the problem and is left out
                        // of the active set, so it is not executed for this project.
                        problems.add(e.getStatus());
                    } catch (Throwable e) {
                        problems.add(createErrorStatus(e));
                    }
                }
            }
            
            // One unit marks the end of the prepare phase for the bucket.
            combinedMonitor.worked(1);
            
            // Since we may be editing a file, make sure the user is OK with that
            final Display display = PlatformUI.getWorkbench().getDisplay();
            final IWorkspace ws = ResourcesPlugin.getWorkspace();
            final IFile[] filesToBeEditedArray = filesToBeEdited.toArray(new IFile[filesToBeEdited.size()]);
            final SingleValueReference<IStatus> validateEditResult = new SingleValueReference<IStatus>();
            
            // validateEdit needs the active shell for any user prompt, so it runs on the UI
            // thread; syncExec blocks the job thread until the result is stored.
            display.syncExec(new Runnable() {
                public void run() {
                    IStatus st = ws.validateEdit(filesToBeEditedArray, display.getActiveShell());
                    validateEditResult.set(st);
                }
            });
            
            // ERROR, or CANCEL when the user refused the edit, aborts the upgrade. Warnings let
            // execution proceed.
            if (validateEditResult.get().matches(IStatus.ERROR | IStatus.CANCEL)) {
                // Aborting here happens before any execute() call in this bucket, so earlier
                // buckets stay applied and later ones never run.
                throw new AbortUpgradeException();
            }
            
            combinedMonitor.worked(1);
            
            // Now actually execute the real work
            for (IProject project : projects) {
                Set<Extension<IProjectUpgradeParticipant>> activeParticipantsForProject = activeParticipants.get(project);
                ProjectUpgradeLog upgradeLog = getProjectUpgradeLog(project);
                
                // Only participants whose prepare() returned actions are executed.
                for (Extension<IProjectUpgradeParticipant> participant : activeParticipantsForProject) {
                    try {
                        IProjectUpgradeParticipant p = participant.getParticipantInstance();
                        p.execute(project, new NullProgressMonitor());
                        // A log entry is added only after execute() returns normally, recording
                        // the plugin id, its version and the participant's class name.
                        upgradeLog.addEntry(participant.getPluginId(), participant.getPluginVersion(), p.getClass().getName());
                    } catch (CoreException e) {
                        problems.add(e.getStatus());
                    } catch (Throwable e) {
                        problems.add(createErrorStatus(e));
                    }
                    
                    // Note that this calculation works as long as no participants get added or deleted
                    combinedMonitor.worked(1);
                }
                
                // Inactive participants still consume one unit each, so every project advances by
                // exactly bucket.size() units per bucket. Example: a bucket of 3 with 1 active
                // participant adds 1 unit in the loop above and 2 here.
                int n = bucket.size() - activeParticipantsForProject.size();
                
                for (int i = 0; i < n; i++) {
                    combinedMonitor.worked(1);
                }
            }
        }
    }
    
    /**
     * Signals from processUpgradeParticipants that validateEdit refused the edit, ending the
     * upgrade.
     */
    private static final class AbortUpgradeException extends Exception {
        private static final long serialVersionUID = 1L;
    }
    
    /**
     * Forwards every progress call to two monitors, so the job's progress and the wizard's bar
     * move together.
     */
    private final static class BroadcastProgressMonitor implements IProgressMonitor {
        private final IProgressMonitor monitor1;
        private final IProgressMonitor monitor2;
        
        public BroadcastProgressMonitor(IProgressMonitor monitor1, IProgressMonitor monitor2) {
            this.monitor1 = monitor1;
            this.monitor2 = monitor2;
        }
        
        /**
         * Both underlying monitors were already started with the same total in executeUpgrade, so
         * a nested beginTask must not restart them.
         */
        public void beginTask(String name, int totalWork) {
            // We are not going to proxy this method. Only the original monitors are allowed to begin tasks
        }
        
        public void done() {
            monitor1.done();
            monitor2.done();
        }
        
        public void internalWorked(double work) {
            monitor1.internalWorked(work);
            monitor2.internalWorked(work);
        }
        
        /**
         * Either monitor's cancel counts as cancelling the combined monitor.
         */
        public boolean isCanceled() {
            return (monitor1.isCanceled() || monitor2.isCanceled());
        }
        
        public void setCanceled(boolean value) {
            monitor1.setCanceled(value);
            monitor2.setCanceled(value);
        }
        
        public void setTaskName(String name) {
            monitor1.setTaskName(name);
            monitor2.setTaskName(name);
        }
        
        public void subTask(String name) {
            monitor1.subTask(name);
            monitor2.subTask(name);
        }
        
        public void worked(int work) {
            monitor1.worked(work);
            monitor2.worked(work);
        }
    }
    
    //
    // Nested classes
    //
    
    private static final class Resources extends NLS {
        /**
         * NLS fills these public static fields from the message bundle named by the outer class,
         * when the static initializer runs.
         */
        public static String unexpectedException;
        public static String upgradeJobTitle;
        public static String upgradeTaskLabel;
        public static String failedWhileUpgrading;
        
        public static String participantDoesNotExist;
        public static String unsatisfiedDependencies;
        public static String cycleDetected;
        
        public static String upgradeWorkspaceDialogTitle;
        public static String upgradeWorkspaceDialogMessage;
        public static String upgradeCancelWarningDialogTitle;
        public static String upgradeCancelWarningMessage;
        
        public static String invalidPriority;
        
        static {
            // Binds the fields by name, so each field name must match a key in the bundle.
            initializeMessages(UpgradeFrameworkImpl.class.getName(), Resources.class);
        }
    }
}
