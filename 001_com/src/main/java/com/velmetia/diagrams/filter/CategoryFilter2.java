/*
 * Extends the category filter with five extra checkboxes that hide elements by the kind of package
 * that holds them. initPreferences registers defaults in the editor plugin's preference store and
 * loads the five flags. Each checkbox added in addHideReferencedOption copies its state into a
 * field and refreshes the given viewer. isPassing reads those fields every time an element is
 * tested. The package of the context element, fixed at construction, is the reference point for
 * the same-model option.
 */
package com.velmetia.diagrams.filter;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.umllab.property.PackagePropertyTester.PackageTest;
import com.velmetia.emf.util.UmlLabUtil;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;

public class CategoryFilter2 extends CategoryFilter
{
	/**
	 * Preference store keys for the five extra options; each one is also passed to createCheckbox
	 * together with its flag.
	 */
	private final static String HIDE_MODEL_LIBRARIES_KEY = "com.velmetia.diagrams.editor.CategoryFilter.hideModelLibraries";
	private final static String HIDE_META_MODELS_KEY = "com.velmetia.diagrams.editor.CategoryFilter.hideMetaModels";
	private final static String HIDE_PROFILES_KEY = "com.velmetia.diagrams.editor.CategoryFilter.hideProfiles";
	private final static String HIDE_NON_WORKSPACE_KEY = "com.velmetia.diagrams.editor.CategoryFilter.hideNonWorkspaceResources";
	private final static String SHOW_SAME_MODEL_ONLY_KEY = "com.velmetia.diagrams.editor.CategoryFilter.showSameModelOnly";

	/**
	 * Defaults used when the store holds no value: meta models and profiles are hidden, everything
	 * else is shown, and the same-model restriction is off.
	 */
	private final static boolean DEFAULT_HIDE_MODEL_LIBRARIES = false;
	private final static boolean DEFAULT_HIDE_META_MODELS = true;
	private final static boolean DEFAULT_HIDE_PROFILES = true;
	private final static boolean DEFAULT_HIDE_NON_WORKSPACE = false;
	private final static boolean DEFAULT_SHOW_SAME_MODEL_ONLY = false;

	/**
	 * Package that contains the context element, looked up once; it is compared with each
	 * element's package when showSameModelOnly is on.
	 */
	private final Package contextPackage;

	/**
	 * Current option states, loaded from the store in initPreferences and afterwards changed only
	 * by the checkbox listeners.
	 */
	private boolean hideModelLibraries, hideMetaModels, hideProfiles, hideNonWorkspaceResources, showSameModelOnly;

	public CategoryFilter2(Element context) {
		contextPackage = UmlLabUtil.getPackageOf(context);
	}

	@Override
	protected void initPreferences() {
		// Defaults are registered before reading, so getBoolean returns the default for a key that
		// was never stored.
		super.initPreferences();
		IPreferenceStore prefernceStore = DiagramsEditorPlugin.getDefault().getPreferenceStore();
		prefernceStore.setDefault(HIDE_MODEL_LIBRARIES_KEY, DEFAULT_HIDE_MODEL_LIBRARIES);
		prefernceStore.setDefault(HIDE_META_MODELS_KEY, DEFAULT_HIDE_META_MODELS);
		prefernceStore.setDefault(HIDE_PROFILES_KEY, DEFAULT_HIDE_PROFILES);
		prefernceStore.setDefault(HIDE_NON_WORKSPACE_KEY, DEFAULT_HIDE_NON_WORKSPACE);
		prefernceStore.setDefault(SHOW_SAME_MODEL_ONLY_KEY, DEFAULT_SHOW_SAME_MODEL_ONLY);

		hideModelLibraries = prefernceStore.getBoolean(HIDE_MODEL_LIBRARIES_KEY);
		hideMetaModels = prefernceStore.getBoolean(HIDE_META_MODELS_KEY);
		hideProfiles = prefernceStore.getBoolean(HIDE_PROFILES_KEY);
		hideNonWorkspaceResources = prefernceStore.getBoolean(HIDE_NON_WORKSPACE_KEY);
		showSameModelOnly = prefernceStore.getBoolean(SHOW_SAME_MODEL_ONLY_KEY);
	}

	@Override
	protected boolean isAdvancedEnabled() {
		return true;
	}

	@Override
	protected void addHideReferencedOption(final Refreshable viewer, Composite advancedBar) {
		// The base options come first, then the five checkboxes in this order.
		super.addHideReferencedOption(viewer, advancedBar);
		addHideModelLibrariesButton(viewer, advancedBar);
		addHideMetaModelsButton(viewer, advancedBar);
		addHideProfilesButton(viewer, advancedBar);
		addHideNonWorkspaceButton(viewer, advancedBar);
		addShowSameModelButton(viewer, advancedBar);
	}

	protected void addHideModelLibrariesButton(final Refreshable viewer, Composite advancedBar) {
		String label = "Hide elements contained in Model Libraries";
		// The checkbox starts from the loaded flag. The local Button shadows the field of the same
		// name, so the listener writes through CategoryFilter2.this and then refreshes the viewer
		// so the filter is applied again at once.
		final Button hideModelLibraries = createCheckbox(advancedBar, label, this.hideModelLibraries, HIDE_MODEL_LIBRARIES_KEY);
		hideModelLibraries.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				CategoryFilter2.this.hideModelLibraries = hideModelLibraries.getSelection();
				viewer.refresh();
			}
		});
	}

	protected void addHideMetaModelsButton(final Refreshable viewer, Composite advancedBar) {
		String label = "Hide elements contained in Meta Models";
		final Button hideMetaModels = createCheckbox(advancedBar, label, this.hideMetaModels, HIDE_META_MODELS_KEY);
		hideMetaModels.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				CategoryFilter2.this.hideMetaModels = hideMetaModels.getSelection();
				viewer.refresh();
			}
		});
	}

	protected void addHideProfilesButton(final Refreshable viewer, Composite advancedBar) {
		String label = "Hide elements contained in Profiles";
		final Button hideProfiles = createCheckbox(advancedBar, label, this.hideProfiles, HIDE_PROFILES_KEY);
		hideProfiles.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				CategoryFilter2.this.hideProfiles = hideProfiles.getSelection();
				viewer.refresh();
			}
		});
	}

	protected void addHideNonWorkspaceButton(final Refreshable viewer, Composite advancedBar) {
		String label = "Hide elements contained in non-workspace resources";
		final Button hideNonWorkspaceResources = createCheckbox(advancedBar, label, this.hideNonWorkspaceResources, HIDE_NON_WORKSPACE_KEY);
		hideNonWorkspaceResources.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				CategoryFilter2.this.hideNonWorkspaceResources = hideNonWorkspaceResources.getSelection();
				viewer.refresh();
			}
		});
	}

	protected void addShowSameModelButton(final Refreshable viewer, Composite advancedBar) {
		String label = "Show elements contained in the same Model only";
		final Button showSameModelOnly = createCheckbox(advancedBar, label, this.showSameModelOnly, SHOW_SAME_MODEL_ONLY_KEY);
		showSameModelOnly.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				CategoryFilter2.this.showSameModelOnly = showSameModelOnly.getSelection();
				viewer.refresh();
			}
		});
	}

	@Override
	protected boolean isPassing(Element element) {
		// The base category checks run first; an element they reject is dropped without running
		// the package tests.
		boolean isPassing = super.isPassing(element);
		if(!isPassing) {
			return false;
		}
		// Every later test looks at the package that contains the element, not at the element
		// itself. For example, with hideMetaModels on, any element whose package evaluates
		// isMetamodel to TRUE is dropped.
		Package model = UmlLabUtil.getPackageOf(element);
		if(hideMetaModels && Boolean.TRUE.equals(PackageTest.isMetamodel.evaluate(model, new Object[]{}))) {
			return false;
		}
		if(hideModelLibraries && Boolean.TRUE.equals(PackageTest.isModelLibrary.evaluate(model, new Object[]{}))) {
			return false;
		}
		if(hideProfiles && Boolean.TRUE.equals(PackageTest.isProfile.evaluate(model, new Object[]{}))) {
			return false;
		}
		// The tests above hide an element only on an explicit TRUE, and this one only on an
		// explicit FALSE, so a null or non-Boolean result lets the element through.
		if(hideNonWorkspaceResources && Boolean.FALSE.equals(PackageTest.isWorkspaceResource.evaluate(model, new Object[]{}))) {
			return false;
		}
		// With this option on, an element whose package is not equal to the context package is
		// hidden.
		if(showSameModelOnly && !contextPackage.equals(model)) {
			return false;
		}
		return isPassing;
	}
}
