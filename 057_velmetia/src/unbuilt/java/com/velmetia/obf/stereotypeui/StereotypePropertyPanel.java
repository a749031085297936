package com.velmetia.obf.stereotypeui;

import com.velmetia.obf.adapters.AdapterFactoryProvider;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.providers.PropertySourceProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.PropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * A properties viewer for stereotype applications. Shows either the stereotype-specific UI components
 * contributed by plug-ins or, when no contribution matches the stereotype, an embedded properties view.
 * 
 */
public class StereotypePropertyPanel {

	private final TabbedPropertySheetWidgetFactory widgetFactory;

	private final Collection<EObject> selectedElements;

	private Composite composite;

	private IWorkbenchPart part;

	private PropertySheetPage propertySheetPage;

	/**
	 * Viewers built for the current common stereotype, keyed by the contribution that matched.
	 * Empty while the default property sheet is shown, and on the first refresh, which therefore
	 * always compares against no sections.
	 */
	private Map<StereotypeSectionDescriptor, PropertyViewer> sections = Collections.emptyMap();

	/**
	 * Initializes me in the specified composite.
	 * 
	 * @param root my root composite
	 * @param aWidgetFactory a widget factory with which to create my property viewer
	 */
	public StereotypePropertyPanel(Composite root, TabbedPropertySheetWidgetFactory aWidgetFactory) {
		super();

		widgetFactory = aWidgetFactory;
		// A linked set keeps the selection order and collapses duplicates, e.g. two inputs that
		// yield the same stereotype application.
		selectedElements = new LinkedHashSet<EObject>();

		composite = widgetFactory.createComposite(root);
		composite.setLayout(new FillLayout());

		propertySheetPage = new PropertySheetPage();
		propertySheetPage.createControl(composite);
	}

	/**
	 * Clears all three managers before contributing, so contributions from an earlier section are
	 * not stacked on top. Null action bars are ignored.
	 */
	public void updateActionBars(IActionBars actionBars) {
		if (actionBars == null) {
			return;
		}

		actionBars.getMenuManager().removeAll();
		actionBars.getToolBarManager().removeAll();
		actionBars.getStatusLineManager().removeAll();

		propertySheetPage.makeContributions(actionBars.getMenuManager(),
			actionBars.getToolBarManager(), actionBars.getStatusLineManager());
		actionBars.getToolBarManager().update(true);
	}

	/**
	 * Sets up my property source to provide properties for the specified <code>part</code>.
	 * 
	 * @param part the currently activated workbench part
	 * @param context the operation history context for undo/redo
	 */
	public void setInput(IWorkbenchPart part, IUndoContext context) {
		// Starts with no elements. The elements arrive later through setStereotypeApplications.
		setInput(Collections.<EObject> emptyList(), part, context);
	}

	/**
	 * Sets the full set of elements to display the stereotype properties for.
	 * 
	 * @param input the properties to edit
	 * @param workbenchPart the currently active workbench part
	 */
	public void setInput(Collection<EObject> input, IWorkbenchPart workbenchPart, IUndoContext context) {
		replaceElements(input);

		// workbench part
		part = workbenchPart;

		// property source
		AdapterFactory factory = AdapterFactoryProvider.getInstance().getAdapterFactory();
		InternalTransactionalEditingDomain domain = TransactionUtils.getRepositoryDomain();

		// A new provider on every call, so edits made in the sheet go into the undo context passed
		// here.
		propertySheetPage.setPropertySourceProvider(new PropertySourceProvider(domain, factory, context));
	}

	/**
	 * Sets the elements to display the properties of their applications of the specified
	 * <code>stereotype</code>.
	 * 
	 * @param input the elements to edit
	 * @param stereotype the stereotype to edit
	 */
	public void setStereotypeApplications(Collection<Element> input, Stereotype stereotype) {
		Set<EObject> applications = new LinkedHashSet<EObject>();

		for (Element next : input) {
			// Each selected element contributes its application of the given stereotype. The set
			// keeps each application once.
			applications.add(next.getStereotypeApplication(stereotype));
		}

		replaceElements(applications);
	}

	private void replaceElements(Collection<EObject> elements) {
		selectedElements.clear();
		selectedElements.addAll(elements);
	}

	/**
	 * Queries the common stereotype of my selected elements, if any.
	 * 
	 * @return the common stereotype, or <code>null</code> if my selected elements do not have
	 *         exactly one stereotype in common
	 */
	public Stereotype getCommonStereotype() {
		// Stereotypes are compared by identity. An empty selection yields null.
		Stereotype result = null;

		for (EObject next : selectedElements) {
			Stereotype appliedStereotype = UMLUtil.getStereotype(next);

			if (result == null) {
				result = appliedStereotype;
			} else if (result != appliedStereotype) {
				return null;
			}
		}

		return result;
	}

	/**
	 * Refreshes the UI of the stereotype editors in the panels of this parent pane.
	 */
	public void refresh() {
		Stereotype stereotype = getCommonStereotype();

		Collection<EObject> elements;
		// Without a common stereotype nothing is handed to the viewers or to the sheet, and the
		// sheet is then hidden.
		if (stereotype == null) {
			elements = Collections.emptySet();
		} else {
			elements = selectedElements;
		}

		Map<StereotypeSectionDescriptor, PropertyViewer> newSections = findMatchingSections(stereotype);

		// Viewers are rebuilt only when the set of matching contributions changes. Otherwise the
		// existing viewers are kept and only receive new input.
		if (needsRebuild(newSections)) {
			// Old controls are disposed before new ones are created in the same composite.
			for (PropertyViewer next : sections.values()) {
				if (next.getControl() != null) {
					next.getControl().dispose();
				}
			}

			if (!newSections.isEmpty()) {
				// use a grid layout so that the property sheet can be excluded
				GridLayout layout = new GridLayout();
				// Zero margins, so the custom editors fill the composite as fully as the
				// FillLayout did.
				layout.marginWidth = 0;
				layout.marginHeight = 0;
				composite.setLayout(layout);

				// make the default property sheet vanish to make space for the custom editors
				GridData gridData = new GridData();
				// Exclude drops the hidden sheet from the grid calculation. setVisible alone would
				// still reserve its cell.
				gridData.exclude = true;
				propertySheetPage.getControl().setLayoutData(gridData);
				propertySheetPage.getControl().setVisible(false);

				for (Map.Entry<StereotypeSectionDescriptor, PropertyViewer> next : newSections.entrySet()) {
					PropertyViewer viewer = next.getValue();
					StereotypeSectionDescriptor descriptor = next.getKey();

					// A null value means the viewer is not created yet (see findMatchingSections).
					// It is stored back into newSections, which becomes sections below.
					if (viewer == null) {
						viewer = descriptor.createEditor().createEditor();
						next.setValue(viewer);
					}

					// A viewer without a content provider is logged and gets no control or layout
					// data.
					if (viewer.getContentProvider() == null) {
						UmlLabLogger.getInstance().log(EditorMessages.StereotypePropertySection_5, null, viewer);
						continue;
					}

					viewer.setWidgetFactory(widgetFactory);
					viewer.ensureControl(composite);

					viewer.getControl().setLayoutData(
						new GridData(SWT.FILL, SWT.FILL, true, true));
				}

				sections = newSections;
			} else {
				// Back to a single full-size property sheet.
				composite.setLayout(new FillLayout());
				propertySheetPage.getControl().setLayoutData(null);
				propertySheetPage.getControl().setVisible(true);

				sections = Collections.emptyMap();
			}

			// Needed so the changed layout and children take effect.
			composite.layout();
		}

		// Input is pushed on every refresh, whether or not a rebuild happened.
		if (!sections.isEmpty()) {
			for (PropertyViewer next : sections.values()) {
				next.setWorkbenchPart(part);
				next.setInput(elements);
			}
		} else {
			// show the default property sheet
			if (elements.isEmpty()) {
				// An empty input hides the sheet rather than showing it blank.
				propertySheetPage.getControl().setVisible(false);
			} else {
				propertySheetPage.getControl().setVisible(true);
				propertySheetPage.selectionChanged(part,
					new StructuredSelection(elements.toArray()));
			}
		}
	}

	/**
	 * Same size plus every old key present in the new map means the same set of contributions.
	 * Descriptors compare by identity.
	 */
	private boolean needsRebuild(Map<StereotypeSectionDescriptor, PropertyViewer> newSections) {
		boolean result = false;

		if (sections.size() != newSections.size()) {
			result = true;
		} else {
			// if there are new or different stereotype sections, then we need to rebuild
			for (Iterator<StereotypeSectionDescriptor> iter = sections.keySet().iterator(); iter
				.hasNext();) {
				if (!newSections.containsKey(iter.next())) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	public void dispose() {
		if (propertySheetPage != null) {
			propertySheetPage.dispose();
		}

		for (PropertyViewer next : sections.values()) {
			if (next.getControl() != null) {
				next.getControl().dispose();
			}
		}
	}

	private Map<StereotypeSectionDescriptor, PropertyViewer> findMatchingSections(Stereotype stereotype) {
		// Without a stereotype there are no sections, and the default sheet is used.
		if (stereotype == null) {
			return Collections.emptyMap();
		}

		// Insertion order follows the plugin's list, and that order is also the order in which
		// viewers are created and laid out.
		Map<StereotypeSectionDescriptor, PropertyViewer> result = new LinkedHashMap<StereotypeSectionDescriptor, PropertyViewer>();

		for (StereotypeSectionDescriptor next : DiagramsEditorPlugin.getDefault().getStereotypeViewers()) {
			if (next.matches(stereotype)) {
				result.put(next, null); // lazily create the viewers
			}
		}

		return result;
	}
}
