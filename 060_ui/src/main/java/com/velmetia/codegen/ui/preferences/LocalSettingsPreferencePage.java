package com.velmetia.codegen.ui.preferences;

import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.preferences.ModelScopeContext;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.osgi.service.prefs.BackingStoreException;

/**
   This abstract page can be overridden to allow for local store settings via the included button.
   It supports workspace, project and model preferences.
 */
public abstract class LocalSettingsPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, IWorkbenchPropertyPage {


	/**
	 * Null when the page is opened as a workspace preference page. It is set when the page is
	 * opened as a property page on a project or model file.
	 */
	private IAdaptable element;

	protected Button useLocalSettingsButton;

	private Link configureLink;

	/**
	 * Non-null exactly while the field editors are disabled. It holds the state to restore.
	 */
	private ControlEnableState enableState;

	private Composite contentsComposite;

	@Override
	public void init(IWorkbench workbench) {}


	@Override
	protected Control createContents(Composite parent) {

		Composite contents = new Composite( parent, SWT.NONE );
		contents.setLayout( new GridLayout( 1, false ) );
		
		// The checkbox and link exist only for project or model pages. Code that touches
		// useLocalSettingsButton or configureLink must check isLocalSettingsSupported first.
		if (isLocalSettingsSupported()) {
			createLocalSettingsControls(contents);
		}

		contentsComposite = new Composite(contents, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		contentsComposite.setLayout(layout);
		contentsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// Field editors and additional contents share contentsComposite, so a single disable or
		// restore covers all of them.
		super.createContents(contentsComposite);
		createAdditionalContents(contentsComposite);

		// Disabling runs after all controls exist, so every one is captured in enableState.
		if (isLocalSettingsSupported() && ! hasLocalSettings()) {
			enableState = ControlEnableState.disable(contentsComposite);
			configureLink.setEnabled(true);
		}
		
		return contents;
	}

	/**
	 * Override to create additional contents.
	 * 
	 */
	protected void createAdditionalContents(Composite parent) {}

	private void createLocalSettingsControls(Composite parent) {
		Composite localSettingsControls = new Composite(parent, SWT.NONE);
		GridLayout localSettingsLayout = new GridLayout(1, false);
		localSettingsLayout.marginWidth = 0;
		localSettingsControls.setLayout(localSettingsLayout);
		localSettingsControls.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		useLocalSettingsButton = new Button(localSettingsControls, SWT.CHECK);
		useLocalSettingsButton.addSelectionListener(new SelectionAdapter() {
			/** {@inheritDoc} */
			@Override
			public void widgetSelected(SelectionEvent e) {
				setUseLocalSettings(useLocalSettingsButton.getSelection());
			}
		});
		// The text would stay empty only if neither scope applies, but this method is called only
		// when one does.
		String buttonText = "";
		if (isModelScoped()) {
			buttonText = "Use model settings";
		} else if (isProjectScoped()) {
			buttonText = "Use project settings";
		}
		useLocalSettingsButton.setText(buttonText);
		useLocalSettingsButton.setSelection(hasLocalSettings());

		configureLink = new Link(localSettingsControls, SWT.NONE);
		configureLink.addSelectionListener(new SelectionAdapter() {
			/** {@inheritDoc} */
			@Override
			public void widgetSelected(SelectionEvent e) {
				String preferencePageId = getPreferencePageId();
				// Opens the workspace-level page, with the dialog filtered to this page alone.
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(getShell(), preferencePageId, new String[] {preferencePageId}, null);
				dialog.open();
			}
		});
		configureLink.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		configureLink.setText("<a>Configure Workspace Settings...</a>");
		// The workspace settings link is active only while this scope has no settings of its own.
		configureLink.setEnabled(! hasLocalSettings());

		Label separator = new Label(localSettingsControls, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));	
	}

	/**
	 * Returns the preference page id. Needed to open the preference dialog
	 * with current selection set to this page.
	 * 
	 * @return preference page id
	 */
	protected abstract String getPreferencePageId();

	@Override
	protected void performDefaults() {
		// Resetting a project or model page also clears the use-local flag and disables the
		// editors.
		super.performDefaults();
		if (isLocalSettingsSupported()) {
			useLocalSettingsButton.setSelection(false);
			setUseLocalSettings(false);
		}
	}

	@Override
	public boolean performOk() {
		// With the box unchecked, fields are reset to defaults before storing, so no values of
		// their own are kept for this scope.
		if (isLocalSettingsSupported() && ! useLocalSettingsButton.getSelection()) {
			performDefaults();
		}
		return super.performOk();
	}

	/**
	 * Sets whether local settings is to be used or not.
	 * 
	 * @param useLocalSettings whether local settings is to be used
	 */
	protected final void setUseLocalSettings(boolean useLocalSettings) {
		configureLink.setEnabled(! useLocalSettings);
		if (useLocalSettings) {
			// The flag is stored under this page's local-settings key. Clearing it resets that key
			// to default instead of storing false.
			getPreferenceStore().setValue(getLocalSettingsKey(), useLocalSettings);
		} else {
			getPreferenceStore().setToDefault(getLocalSettingsKey());
		}

		// Disable only when not already disabled, and restore only when disabled, so each restore
		// undoes exactly one disable.
		if (enableState == null && ! useLocalSettings) {
			enableState = ControlEnableState.disable(contentsComposite);
		} else if (enableState != null && useLocalSettings) {
			enableState.restore();
			enableState = null;
		}
	}

	private String getLocalSettingsKey() {
		// For example, the code generation page gives
		// "com.velmetia.codegen.common.ui.preferences.CodeGenerationPreferences.useLocalSettings".
		return getPreferencePageId() + ".useLocalSettings";
	}

	/**
	 * Returns whether local settings exists or not.
	 * 
	 * @return whether local settings exists or not
	 */
	protected final boolean hasLocalSettings() {
		
		// Workspace pages have no scope, so they never count as having local settings.
		IScopeContext scopeContext = getScopeContext();
		if (scopeContext == null) {
			return false;
		}
		
		try {
			// No local settings if no keys were found.
			if (scopeContext.getNode(getPreferenceQualifier()).keys().length > 0) { 
				return true;
			}
		} catch (BackingStoreException e) {
			// A read failure is logged and treated as having no local settings.
			StatusLog.getInstance().logWithException(LogMessage.Severity.ERROR, "Error reading preferences: " + e.getMessage(), e);
		}

		return false;
	}

	/**
	 * Returns whether local settings is supported or not.
	 * 
	 * @return whether local settings is supported or not
	 */
	protected final boolean isLocalSettingsSupported() {
		// Local settings require an element that adapts to IProject or IFile.
		if (isProjectScoped() || isModelScoped()) {
			return true;
		} 
		return false;
	}

	/**
	 * Returns whether project-scoped settings is supported or not.
	 * 
	 * @return whether project-scoped settings is supported or not
	 */
	private boolean isProjectScoped() {
		if (getProject() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns whether model-scoped settings is supported or not.
	 * 
	 * @return whether model-scoped settings is supported or not
	 */
	private boolean isModelScoped() {
		if (getElementFile() != null) {
			return true;
		}
		return false;
	}

	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		
		IScopeContext scopeContext = getScopeContext();
		if (scopeContext != null ) {
			// Project and model pages read and write their own scope under the page qualifier.
			// Workspace pages use the subclass's default store.
			return new ScopedPreferenceStore(scopeContext, getPreferenceQualifier());
		} else {
			return getDefaultPreferenceStore();
		}
	}

	/**
	 * Returns the scope context for local settings.
	 * 
	 * @return the scope context for local settings.
	 */
	private IScopeContext getScopeContext() {
		if (!isLocalSettingsSupported()) {
			return null;
		} else {
			// Model scope is checked first, so an element that adapts to both IFile and IProject
			// is treated as a model file.
			if (isModelScoped()) {
				IFile file = getElementFile();
				return new ModelScopeContext(file);
			} else if (isProjectScoped()) {
				IProject project = getProject();
				return new ProjectScope(project);
			} else {
				// Unreachable while isLocalSettingsSupported is exactly the OR of the two checks
				// above.
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * Identifies the preference node qualifier.
	 * 
	 * @return the preference node qualifier
	 */
	protected abstract String getPreferenceQualifier();
	
	/**
	 * Identifies default preference store.
	 * 
	 * @return default preference store
	 */ 
	protected abstract IPreferenceStore getDefaultPreferenceStore();
	
	/**
	 * Returns the project for which this page is configured.
	 * 
	 * @return the project for which this page is configured
	 */
	private IProject getProject() {
		if (getElement() == null) {
			return null;
		}
		return getElement().getAdapter(IProject.class);
	}

	/**
	 * Returns the model's file.
	 * 
	 * @return the model's file
	 */
	private IFile getElementFile() {
		if (getElement() == null) {
			return null;
		}
		return getElement().getAdapter(IFile.class);
	}

	
	/**
	 * Returns the model or project this page is configured for.
	 * 
	 * @return the model or project this page is configured for
	 */
	public IAdaptable getElement() {
		return element;
	}

	/**
	 * Sets the model or project this page is configured for.
	 * 
	 * @param element The element this page is configured for.
	 */
	public void setElement(IAdaptable element) {
		this.element = element;
	}

}
