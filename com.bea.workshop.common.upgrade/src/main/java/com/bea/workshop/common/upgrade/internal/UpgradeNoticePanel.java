/*
 * SWT panel that shows a wrapping notice message above a bordered, vertically scrolling list of
 * project names. setProjects replaces the list with the names of the given projects, sorted
 * alphabetically without regard to case.
 */
package com.bea.workshop.common.upgrade.internal;

import com.bea.workshop.common.ui.util.SwtUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public final class UpgradeNoticePanel extends Composite {

    private final Label noticeLabel;
    private final List projects;

    public UpgradeNoticePanel(Composite parent, int style) {
        super(parent, style);
        setLayout(new GridLayout(1, false));
        // Used for the message displayed by this panel.
        this.noticeLabel = new Label(this, SWT.WRAP);
        this.noticeLabel.setLayoutData(SwtUtil.gdwhint(SwtUtil.gdhfill(), 350));
        this.noticeLabel.setText(Resources.upgradeNoticeMessage);

        // Display.getCurrent returns null off the UI thread, so the panel has to be built on the
        // UI thread; the list takes the widget background colour so that it blends into the panel.
        Color bgcolor = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
        // Used for the list of projects to upgrade.
        this.projects = new List(this, SWT.BORDER|SWT.V_SCROLL);
        this.projects.setLayoutData(SwtUtil.gdvindent(SwtUtil.gdfill(), 5));
        this.projects.setBackground(bgcolor);
    }

    /**
     * Sets the project names that will be displayed in the list of this panel.
     * @param projects
     */
    public void setProjects(Set<IProject> projects) {
        // Clears earlier names, so a repeated call replaces the list rather than adding to it.
        this.projects.removeAll();

        // Sort the projects alphabetically.
        ArrayList<IProject> sortedList = new ArrayList<IProject>(projects);
        Comparator<IProject> comparator = new Comparator<IProject>() {
            @Override
            public int compare(IProject pj1, IProject pj2) {
                // Ignoring case puts "alpha", "Beta", "gamma" in that order, where a plain
                // comparison would place "Beta" first.
                return pj1.getName().compareToIgnoreCase(pj2.getName());
            }
        };
        Collections.sort(sortedList, comparator); 

        // Insert in the projects list.
        for (IProject proj : sortedList) {
            this.projects.add(proj.getName());
        }
    }

    @SuppressWarnings("nls")
    private static final class Resources extends NLS {
        static {
            // NLS fills each public static String field from the message bundle named after the
            // panel class, matching fields to keys by name.
            initializeMessages(UpgradeNoticePanel.class.getName(), Resources.class);
        }

        public static String upgradeNoticeMessage;
    }
}
