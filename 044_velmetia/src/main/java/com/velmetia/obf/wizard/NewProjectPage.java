/*
 * Extends the Eclipse new-project page with a working-set group and exposes the entered project
 * data through ProjectInfo. createControl builds the inherited controls first and then adds the
 * group into the same composite. getValue and createModel copy the location, name, selected
 * working sets and project handle into a ProjectInfoImpl.
 */
package com.velmetia.obf.wizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.dialogs.WorkingSetGroup;
import org.eclipse.uml2.uml.Stereotype;

import com.velmetia.metadata.ProjectInfo;
import com.velmetia.metadata.impl.ProjectInfoImpl;

/**
 * Project creation page that also lets the user pick working sets.
 * 
 */
public class NewProjectPage extends WizardNewProjectCreationPage implements ProjectInfo {

    public static final String NAME = "CreateProjectPage"; //$NON-NLS-1$

    private final IStructuredSelection selection;

    private WorkingSetGroup workingSetGroup;

    public NewProjectPage(IStructuredSelection selection) {
        super(NAME);
        this.selection = selection;
    }

    @Override
    public void createControl(Composite parent) {
        // The inherited controls must exist first, because getControl returns the composite they
        // are built in, and the working-set group is added to that composite.
        super.createControl(parent);
        // add the working set selection to the created wizard parts
        workingSetGroup =
                createWorkingSetGroup((Composite) getControl(), selection, new String[] {
                        "org.eclipse.jdt.ui.JavaWorkingSetPage", "org.eclipse.pde.ui.pluginWorkingSet", //$NON-NLS-1$ //$NON-NLS-2$
                        "org.eclipse.ui.resourceWorkingSetPage" }); //$NON-NLS-1$

        Dialog.applyDialogFont(getControl());
    }

    public ProjectInfo createModel() {
        IPath projectLocation = getProjectLocation();
        String projectName = getProjectName();
        IWorkingSet[] workingSets = getWorkingSets();
        IProject projectHandle = getProjectHandle();
        return new ProjectInfoImpl(projectLocation, projectName, workingSets,
                                            projectHandle);
    }

    /**
     * Always throws UnsupportedOperationException, so callers must not ask this page for a
     * stereotype.
     */
    public Stereotype getStereotype() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IWorkingSet[] getWorkingSets() {
        // workingSetGroup is set in createControl, so this needs the control to have been created.
        return workingSetGroup.getSelectedWorkingSets();
    }

    @Override
    public IPath getProjectLocation() {
        // Maps the inherited location path onto ProjectInfo's project location.
        return getLocationPath();
    }

    @Override
    public ProjectInfo getValue() {
        return createModel();
    }

}
