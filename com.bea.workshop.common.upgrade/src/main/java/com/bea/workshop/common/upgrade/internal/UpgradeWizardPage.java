/*
 * Shows an upgrade notice page in a wizard: the constructor keeps the given projects and sets the
 * localized title and description, then createControl fills an UpgradeNoticePanel with those
 * projects, attaches the first-page help context and makes the panel this page's control.
 */
package com.bea.workshop.common.upgrade.internal;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public final class UpgradeWizardPage extends WizardPage {

    /**
     * NLS fills pageTitle and pageDescription from the message bundle named after
     * UpgradeWizardPage when this class is first loaded.
     */
    private static final class Resources extends NLS {
        static { initializeMessages(UpgradeWizardPage.class.getName(), Resources.class); }

        public static String pageTitle;
        public static String pageDescription;
    }

    private final Set<IProject> projects;

    public UpgradeWizardPage(final Set<IProject> projects) {
        super("upgrade.notice.page");
        setTitle(Resources.pageTitle);
        setDescription(Resources.pageDescription);
        this.projects = projects;
    }

    @Override
	public void createControl(Composite parent) {
        final UpgradeNoticePanel panel = new UpgradeNoticePanel(parent, SWT.NONE);
        panel.setProjects(this.projects);

        // Setup help button
        final IWorkbenchHelpSystem helpSystem = PlatformUI.getWorkbench().getHelpSystem();
        helpSystem.setHelp(panel, UpgradePlugin.UPGRADE_WIZARD_FIRST_PAGE_HELP_CONTEXT_ID);

        // JFace wizards expect createControl to set the page control.
        setControl(panel);
    }

}
