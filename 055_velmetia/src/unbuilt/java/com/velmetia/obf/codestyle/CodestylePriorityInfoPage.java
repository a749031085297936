/*
 * Wizard page that explains Code Style priorities and offers two links: one opens a workspace
 * preference page, the other opens a property page for a project. The project is resolved at click
 * and show time, either through the wizard the page is added to or from the project passed in.
 * Each public constructor sets one of context or project and leaves the other null. When the page
 * is shown, the project link and its note appear only if a project resolves, so createControl must
 * run before setVisible.
 */
package com.velmetia.obf.codestyle;

import com.velmetia.obf.wizard.NewDiagramWizard;
import com.velmetia.obf.wizard.ModelFileCreationPage.ModelFileProvider;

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

	private Label noteLabel;
	private final NewDiagramWizard context;
	private final IProject project;
	private Link configureLink;


	/**
	 * Shared by both public constructors; it only stores the arguments and sets the page name,
	 * title and description.
	 */
	private CodestylePriorityInfoPage(NewDiagramWizard context, IProject project) {
		super("codestylePriorityInfoPage"); //$NON-NLS-1$
		this.context = context;
		this.project = project;
		setTitle("Code Style Priorities"); //$NON-NLS-1$
		setDescription("Configure Code Style Priorities by workspace-global settings or project-local settings."); //$NON-NLS-1$
	}
	public CodestylePriorityInfoPage(NewDiagramWizard context) {
		this(context, null);
	}
	public CodestylePriorityInfoPage(IProject project2) {
		this(null, project2);
	}
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		GridLayout gridLayout = new GridLayout(1, false);
		container.setLayout(gridLayout);

		Label build = new Label(container, SWT.SHADOW_OUT|SWT.WRAP);
		GridData gd_label = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		// The width hint keeps the wrapping label from widening the page to the length of its long
		// text.
		gd_label.widthHint = 700;
		build.setLayoutData(gd_label);
		build.setText("Code Styles can be prioritized to configure the reverse engineering mechanism. If two Code Styles deliver equally good results for reverse engineering, the one with the highest priority is chosen. Code Styles can also be disabled completely, in which case they are not considered for reverse engineering at all. In this case make sure that you do not use this style in a model you want to generate code for."); //$NON-NLS-1$
		
		Link workspaceLink = new Link(container, SWT.NONE);
		GridData gd_configureLink = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_configureLink.horizontalIndent = 10;
		workspaceLink.setLayoutData(gd_configureLink);
		workspaceLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String prefPage = "com.velmetia.codegen.reverse.ui.preferences.CodestylePriorityPage"; //$NON-NLS-1$
				// Listing the page id as the only displayed id limits the dialog to that single
				// preference page.
				PreferencesUtil.createPreferenceDialogOn(getShell(), prefPage, new String[] {prefPage}, null).open();
			}
		});
		workspaceLink.setText("<a>Configure workspace settings...</a>"); //$NON-NLS-1$

		
		noteLabel = new Label(container, SWT.SHADOW_OUT|SWT.WRAP);
		noteLabel.setText("Instead of configuring workspace-global settings, Code Styles can be enabled / disabled on a per-project basis. All models inside a project will be affected by these settings.");
		GridData gd_noteLabel = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_noteLabel.verticalIndent = 10;
		gd_noteLabel.widthHint = 700;
		noteLabel.setLayoutData(gd_noteLabel);

		configureLink = new Link(container, SWT.NONE);
		GridData gd_configureLink2 = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		gd_configureLink2.horizontalIndent = 10;
		configureLink.setLayoutData(gd_configureLink2);
		configureLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String propPage = "com.velmetia.codegen.reverse.ui.preferences.CodestyleProperty"; //$NON-NLS-1$
				// getProject() is evaluated on each click, so it uses whichever file the wizard
				// reports at that moment.
				PreferencesUtil.createPropertyDialogOn(getShell(), getProject(), propPage, new String[] {propPage}, null).open();
			}
		});
		configureLink.setText("<a>Configure project-specific settings...</a>"); //$NON-NLS-1$
	}
	@Override
	public void setVisible(boolean visible) {
		// Visibility is checked again each time the page is shown. A file picked on an earlier
		// page may therefore enable or hide the project link.
		if (visible) {
			// project-specific settings are only offered when a project is known
			boolean projectKnown = getProject() != null;
			configureLink.setVisible(projectKnown);
			noteLabel.setVisible(projectKnown);
		}
		super.setVisible(visible);
	}
	
	/**
	 * Returns null when the wizard is not IAdaptable or when it offers no ModelFileProvider
	 * adapter.
	 */
	private ModelFileProvider findAdapter() {
		if (getWizard() instanceof IAdaptable) {
			Object adapter = ((IAdaptable)getWizard()).getAdapter(ModelFileProvider.class);
			if (adapter != null) {
				return (ModelFileProvider)adapter;
			}
		}
		return null;
	}
	private IProject getProject() {
		// context is only checked for null. The file comes from getWizard(), not from context, and
		// the project field is not consulted in this branch. If the provider or its file is
		// missing, the method returns null.
		if (context != null) {
			ModelFileProvider adapter = findAdapter();
			if (adapter != null) {
				IFile file = adapter.getFile();
				if (file != null) {
					return file.getProject();
				}
			}
		} else if (project != null) {
			return project;
		}
		return null;
	}

}
