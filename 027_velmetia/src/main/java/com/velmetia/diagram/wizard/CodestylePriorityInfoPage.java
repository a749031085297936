/*
 * Shows a wizard page that explains how code styles are prioritized and offers two links. One link
 * opens the workspace preference page for code style priorities, and the other opens the project
 * property page for the same settings. The project is found lazily through getProject, either from
 * a model file that the owning wizard exposes as a ModelFileProvider adapter or from the project
 * passed in directly. createControl must run before setVisible, because setVisible toggles the
 * project label and link that createControl creates.
 */
package com.velmetia.diagram.wizard;

import com.velmetia.obf.wizard.ModelFileCreationPage.ModelFileProvider;
import com.velmetia.obf.wizard.NewDiagramWizard;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class CodestylePriorityInfoPage extends WizardPage {

	/**
	 * Set only by the wizard constructor; when non-null, the project is looked up through the
	 * wizard instead of being taken from the project field.
	 */
	private final NewDiagramWizard context;
	private final IProject project;
	private Label projectInfoLabel;
	private Link projectSettingsLink;

	private CodestylePriorityInfoPage(NewDiagramWizard context, IProject project) {
		super("codestylePriorityInfoPage");
		this.context = context;
		this.project = project;
		setTitle("Code Style Priorities");
		setDescription("Configure Code Style Priorities by workspace-global settings or project-local settings.");
	}

	public CodestylePriorityInfoPage(NewDiagramWizard context) {
		this(context, null);
	}

	public CodestylePriorityInfoPage(IProject project) {
		this(null, project);
	}

	public void createControl(Composite parent) {
		Composite parentComp = new Composite(parent, SWT.NONE);
		String pageId = "com.velmetia.codegen.reverse.ui.preferences.CodestylePriorityPage"; //$NON-NLS-1$
		String propertyPageId = "com.velmetia.codegen.reverse.ui.preferences.CodestyleProperty"; //$NON-NLS-1$
		setControl(parentComp);
		parentComp.setLayout(new GridLayout(1, false));
		Label wsInfoLabel = new Label(parentComp, SWT.WRAP | SWT.READ_ONLY);
		// Wrapping labels get a width hint of 700 pixels because GridLayout would otherwise size
		// them to their unwrapped one-line text.
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd.widthHint = 700;
		wsInfoLabel.setLayoutData(gd);
		wsInfoLabel
				.setText("Code Styles can be prioritized to configure the reverse engineering mechanism. If two Code Styles deliver equally good results for reverse engineering, the one with the highest priority is chosen. Code Styles can also be disabled completely, in which case they are not considered for reverse engineering at all. In this case make sure that you do not use this style in a model you want to generate code for.");
		Link wsSettingsLink = new Link(parentComp, SWT.NONE);
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd.horizontalIndent = 10;
		wsSettingsLink.setLayoutData(gd);
		wsSettingsLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String settingsPageId = "com.velmetia.codegen.reverse.ui.preferences.CodestylePriorityPage"; //$NON-NLS-1$
				String[] displayedIds = { settingsPageId };
				// The single-entry id array limits the preference dialog to the priority page
				// alone, so no other preference pages are listed.
				PreferencesUtil.createPreferenceDialogOn(getShell(), settingsPageId, displayedIds, null).open();
			}
		});
		wsSettingsLink.setText("<a>Configure workspace settings...</a>"); //$NON-NLS-1$
		projectInfoLabel = new Label(parentComp, SWT.WRAP | SWT.READ_ONLY);
		projectInfoLabel
				.setText("Instead of configuring workspace-global settings, Code Styles can be enabled / disabled on a per-project basis. All models inside a project will be affected by these settings.");
		gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd.verticalIndent = 10;
		gd.widthHint = 700;
		projectInfoLabel.setLayoutData(gd);
		projectSettingsLink = new Link(parentComp, SWT.NONE);
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd.horizontalIndent = 10;
		projectSettingsLink.setLayoutData(gd);
		projectSettingsLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String settingsPageId = "com.velmetia.codegen.reverse.ui.preferences.CodestyleProperty"; //$NON-NLS-1$
				String[] displayedIds = { propertyPageId };
				// Opens the property dialog on the project found at click time, again filtered to
				// one page; the link is hidden whenever setVisible(true) found no project.
				PreferencesUtil.createPropertyDialogOn(getShell(), getProject(), settingsPageId, displayedIds, null)
						.open();
			}
		});
		projectSettingsLink.setText("<a>Configure project-specific settings...</a>");
	}

	@Override
	public void setVisible(boolean visible) {
		// The project check is redone each time the page is shown, since the model file may be
		// chosen on an earlier page; hiding the page leaves the widgets as they were.
		if (visible) {
			boolean projectExists = getProject() != null;
			projectSettingsLink.setVisible(projectExists);
			projectInfoLabel.setVisible(projectExists);
		}
		super.setVisible(visible);
	}

	private ModelFileProvider findModelContext() {
		// Adapts the page's wizard, not the stored context, so a wizard that is not IAdaptable or
		// has no ModelFileProvider adapter gives null.
		if (getWizard() instanceof IAdaptable) {
			Object adapted = ((IAdaptable) getWizard()).getAdapter(ModelFileProvider.class);
			if (adapted != null) {
				return (ModelFileProvider) adapted;
			}
		}
		return null;
	}

	private IProject getProject() {
		// With a wizard context, the project comes from the provider's file, or is null if no
		// provider or file exists yet; the project field is used only when no context was given.
		if (context != null) {
			ModelFileProvider fileSource = findModelContext();
			if (fileSource != null) {
				IFile contextFile = fileSource.getFile();
				if (contextFile != null) {
					return contextFile.getProject();
				}
			}
		} else if (project != null) {
			return project;
		}
		return null;
	}

}
