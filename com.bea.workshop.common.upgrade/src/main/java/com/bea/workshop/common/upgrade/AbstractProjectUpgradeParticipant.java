package com.bea.workshop.common.upgrade;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * prepare(IProject) reports actions only when check(project) is true; otherwise it returns an
 * immutable empty set.
 */
public abstract class AbstractProjectUpgradeParticipant implements IProjectUpgradeParticipant {

    @Override
    public Set<Action> prepare(IProject project) throws CoreException {
        Set<Action> actions;
        // The hook receives a mutable HashSet to add to, whereas the empty set returned otherwise
        // cannot be modified.
        if (check(project)) {
            actions = new HashSet<Action>();
            prepare(project, actions);
        } else {
            actions = Collections.emptySet();
        }
        return actions;
    }

    /**
     * Determines which resources will be modified, added, or deleted on execution of this
     * participant, and adds to <code>actions</code> the appropriate actions. This method is
     * called only if {@link #check(IProject)} returns <code>true</code>.
     * @param project
     * @param actions
     */
    protected void prepare(IProject project, Set<Action> actions) throws CoreException {
    }
}
