/*
 * Adds five visibility switches to the base category filter, with values read from the plugin
 * preference store. loadPreferences registers defaults for the keys and then copies the current
 * values into fields. createControls adds one checkbox per switch; its listener updates the field
 * and calls refresh on the given Refreshable so the view filters again. isVisible first applies
 * the base filter, then tests each active switch against the element's containing package. The
 * root package is resolved once in the constructor for the same-model test.
 */
package com.velmetia.diagrams.dialogs;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.model.AdapterFactoryProvider;
import com.velmetia.diagrams.properties.ElementProperties;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.uml2.uml.Element;

/**
 * Extends the regular category filter with options kept in the preference store.
 */
public class CategoryFilter2 extends CategoryFilter {

	/**
	 * These preference keys are also passed to createCheckbox together with the field's current
	 * value.
	 */
	private static final String HIDE_MODEL_LIBRARIES_KEY = "com.velmetia.diagrams.editor.CategoryFilter.hideModelLibraries"; //$NON-NLS-1$
	private static final String HIDE_META_MODELS_KEY = "com.velmetia.diagrams.editor.CategoryFilter.hideMetaModels"; //$NON-NLS-1$
	private static final String HIDE_PROFILES_KEY = "com.velmetia.diagrams.editor.CategoryFilter.hideProfiles"; //$NON-NLS-1$
	private static final String HIDE_NON_WORKSPACE_RESOURCES_KEY = "com.velmetia.diagrams.editor.CategoryFilter.hideNonWorkspaceResources"; //$NON-NLS-1$
	private static final String SHOW_SAME_MODEL_ONLY_KEY = "com.velmetia.diagrams.editor.CategoryFilter.showSameModelOnly"; //$NON-NLS-1$

	/**
	 * Meta models and profiles are hidden by default; the other three switches start off.
	 */
	private static final boolean DEFAULT_HIDE_MODEL_LIBRARIES = false;
	private static final boolean DEFAULT_HIDE_META_MODELS = true;
	private static final boolean DEFAULT_HIDE_PROFILES = true;
	private static final boolean DEFAULT_HIDE_NON_WORKSPACE_RESOURCES = false;
	private static final boolean DEFAULT_SHOW_SAME_MODEL_ONLY = false;

	/**
	 * The package of the root element; showSameModelOnly compares each element's package with it.
	 */
	private final org.eclipse.uml2.uml.Package rootPackage;

	private boolean hideModelLibraries;
	private boolean hideMetaModels;
	private boolean hideProfiles;
	private boolean hideNonWorkspaceResources;
	private boolean showSameModelOnly;

	public CategoryFilter2(Element root) {
		rootPackage = AdapterFactoryProvider.getPackage(root);
	}

	@Override
	protected void loadPreferences() {
		// The base preferences are loaded first, then the switches added here.
		super.loadPreferences();

		IPreferenceStore preferenceStore = DiagramsEditorPlugin.getDefault().getPreferenceStore();
		// setDefault makes getBoolean return these defaults when the store holds no value for a
		// key.
		preferenceStore.setDefault(HIDE_MODEL_LIBRARIES_KEY, DEFAULT_HIDE_MODEL_LIBRARIES);
		preferenceStore.setDefault(HIDE_META_MODELS_KEY, DEFAULT_HIDE_META_MODELS);
		preferenceStore.setDefault(HIDE_PROFILES_KEY, DEFAULT_HIDE_PROFILES);
		preferenceStore.setDefault(HIDE_NON_WORKSPACE_RESOURCES_KEY, DEFAULT_HIDE_NON_WORKSPACE_RESOURCES);
		preferenceStore.setDefault(SHOW_SAME_MODEL_ONLY_KEY, DEFAULT_SHOW_SAME_MODEL_ONLY);

		// Fields are loaded here, so they must be read before createControls builds checkboxes
		// from them.
		hideModelLibraries = preferenceStore.getBoolean(HIDE_MODEL_LIBRARIES_KEY);
		hideMetaModels = preferenceStore.getBoolean(HIDE_META_MODELS_KEY);
		hideProfiles = preferenceStore.getBoolean(HIDE_PROFILES_KEY);
		hideNonWorkspaceResources = preferenceStore.getBoolean(HIDE_NON_WORKSPACE_RESOURCES_KEY);
		showSameModelOnly = preferenceStore.getBoolean(SHOW_SAME_MODEL_ONLY_KEY);
	}

	@Override
	protected boolean isAdvancedEnabled() {
		return true;
	}

	@Override
	protected void createControls(final Refreshable refreshable, Composite composite) {
		// The base controls come first; the five checkboxes follow in a fixed order.
		super.createControls(refreshable, composite);

		addModelLibrariesOption(refreshable, composite);
		addMetaModelsOption(refreshable, composite);
		addProfilesOption(refreshable, composite);
		addNonWorkspaceOption(refreshable, composite);
		addSameModelOption(refreshable, composite);
	}

	protected void addModelLibrariesOption(final Refreshable refreshable, Composite parent) {
		// The checkbox starts from the field loaded in loadPreferences.
		final Button button = createCheckbox(parent, "Hide elements contained in Model Libraries", hideModelLibraries, HIDE_MODEL_LIBRARIES_KEY); //$NON-NLS-1$
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The field is updated before refresh, so the next isVisible call uses the new
				// state.
				hideModelLibraries = button.getSelection();
				refreshable.refresh();
			}
		});
	}

	protected void addMetaModelsOption(final Refreshable refreshable, Composite parent) {
		final Button button = createCheckbox(parent, "Hide elements contained in Meta Models", hideMetaModels, HIDE_META_MODELS_KEY); //$NON-NLS-1$
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same pattern as the other switches: update the field, then refresh the view.
				hideMetaModels = button.getSelection();
				refreshable.refresh();
			}
		});
	}

	protected void addProfilesOption(final Refreshable refreshable, Composite parent) {
		final Button button = createCheckbox(parent, "Hide elements contained in Profiles", hideProfiles, HIDE_PROFILES_KEY); //$NON-NLS-1$
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				hideProfiles = button.getSelection();
				refreshable.refresh();
			}
		});
	}

	protected void addNonWorkspaceOption(final Refreshable refreshable, Composite parent) {
		final Button button = createCheckbox(parent, "Hide elements contained in non-workspace resources", hideNonWorkspaceResources, HIDE_NON_WORKSPACE_RESOURCES_KEY); //$NON-NLS-1$
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				hideNonWorkspaceResources = button.getSelection();
				refreshable.refresh();
			}
		});
	}

	protected void addSameModelOption(final Refreshable refreshable, Composite parent) {
		final Button button = createCheckbox(parent, "Show elements contained in the same Model only", showSameModelOnly, SHOW_SAME_MODEL_ONLY_KEY); //$NON-NLS-1$
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Turning this on hides anything outside the root element's package, on top of the
				// other switches.
				showSameModelOnly = button.getSelection();
				refreshable.refresh();
			}
		});
	}

	@Override
	protected boolean isVisible(Element element) {
		// Anything the base filter rejects stays hidden whatever the switches say.
		boolean visible = super.isVisible(element);
		if( !visible ) {
			return false;
		}

		// Every switch tests the element's containing package, not the element itself.
		org.eclipse.uml2.uml.Package container = AdapterFactoryProvider.getPackage(element);
		// Boolean.TRUE.equals treats null or non-Boolean results as "not a meta model", so the
		// element stays visible.
		if( hideMetaModels && Boolean.TRUE.equals(ElementProperties.Property.IS_META_MODEL.evaluate(container, new Object[0])) ) {
			return false;
		}
		if( hideModelLibraries && Boolean.TRUE.equals(ElementProperties.Property.IS_MODEL_LIBRARY.evaluate(container, new Object[0])) ) {
			return false;
		}
		if( hideProfiles && Boolean.TRUE.equals(ElementProperties.Property.IS_PROFILE.evaluate(container, new Object[0])) ) {
			return false;
		}
		// This test is inverted: it hides only when IS_IN_WORKSPACE evaluates to FALSE, so a null
		// result keeps the element visible.
		if( hideNonWorkspaceResources && Boolean.FALSE.equals(ElementProperties.Property.IS_IN_WORKSPACE.evaluate(container, new Object[0])) ) {
			return false;
		}
		// The element is hidden when its package is not equal to the root package; the Object cast
		// makes equals resolve to Object's method.
		if( showSameModelOnly && !((Object) rootPackage).equals(container) ) {
			return false;
		}

		// At this point visible is always true.
		return visible;
	}
}
