package com.bea.workshop.common.upgrade;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implemented by code units participating in the process of upgrading WebLogic Workshop's
 * behavior with respect to a given project.
 */
public interface IProjectUpgradeParticipant {

    /**
     * <p> Determines whether the participant plans to take some action with respect to the specified
     * project in order to upgrade the project.</p>
     * 
     * <p> This method is called both when the project upgrade wizard is being prepared
     * and when it is actually being executed.</p>
     */
    boolean check(IProject project) throws CoreException;

    /**
     * <p>Determines which resources will be added for upgrade participation, modified as a part
     * of upgrade participation, or deleted in order to complete upgrade participation, and reports
     * the complete set of required resources and actions. No such modifications should be
     * performed in this method. For performing the actual modifications, use
     * {@link #execute(IProject, IProgressMonitor)}.</p>
     * 
     * <p>If the participant will take no action upon resource with respect to the specified project,
     * and if {@link #check(IProject)} returns <code>true</code>, it should return the
     * empty set. Returning a non-empty set indicates an expectation that the user will modify,
     * add, or delete the reported resource as part of the upgrade process.</p>
     * 
     * <p>Note that the required action <i>may</i> occur. For example, consider an upgrade participant
     * that modifies existing XML files in a project. This participant may need to report<br>
     * <blockquote><code>required file: WebContent/WEB-INF/web.xml [EDIT]</code></blockquote><br>
     * but such action should only occur if the file's content matches specific criteria, and approving
     * the action does not mean that the file must be modified.</p>
     * 
     * <p>If the participant will not normally modify any resources, but will signal a warning when
     * certain conditions arise that do not have a well-known resource association, an action of
     * type {@link Action.Type#CHANGE_MARKERS} must be reported.</p>
     *
     */
    Set<Action> prepare(IProject project) throws CoreException;

    /**
     * Completes participation in the upgrade process with respect to the specified project as
     * performing, without user interaction, all of the actions reported by {@link #prepare(IProject)}.
     * @param monitor
     */
    void execute(IProject project, IProgressMonitor monitor) throws CoreException;

    /**
     * Describes an action taken by an upgrade participant upon a resource.
     */
    class Action {

        /**
         * Represents the type of change made by an action.
         */
        public enum Type {
            CREATE,
            DELETE,
            EDIT,
            /**
             * Reported when a participant only raises warnings that have no well-known resource.
             */
            CHANGE_MARKERS,
        }

        /**
         * Both fields are fixed at construction, so an action keeps a stable hash while it sits in
         * a set.
         */
        private final Type type;
        private final IFile file;

        /**
         * Constructs an action that alters, in an unspecified way, the resources of a project.
         * Use of this constructor is discouraged; include an action without a file in the set
         * of actions only as a last resort.
         * @param type
         */
        public Action(Type type) {
            // The type is required; a null file arises only from this constructor.
            if (type == null) {
                throw new NullPointerException();
            }
            this.type = type;
            this.file = null;
        }

        /**
         * Constructs an action that alters the specified file of a project.
         * @param type
         */
        public Action(Type type, IFile file) {
            // Both arguments are required here, so a null file always means the one-argument
            // constructor was used.
            if (type == null || file == null) {
                throw new NullPointerException();
            }
            this.type = type;
            this.file = file;
        }

        public Type getType() {
            return type;
        }

        public IFile getFile() {
            return file;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Action)) {
                return false;
            }
            Action action = (Action)obj;
            // Equal when the types match and the files are both null or equal, so a set keeps one
            // action per type and file.
            return type == action.type && (file == null ? action.file == null : file.equals(action.file));
        }

        @Override
        public int hashCode() {
            // Matches equals: an action without a file hashes by its type alone.
            if (file == null) {
                return type.hashCode();
            }
            return type.hashCode() ^ file.hashCode();
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append(type.name());
            // An action built with the type alone has no file to name.
            if (file != null) {
                buf.append(" [");
                buf.append(file.getLocation().toOSString());
                buf.append(']');
            }
            return buf.toString();
        }
    }
}
