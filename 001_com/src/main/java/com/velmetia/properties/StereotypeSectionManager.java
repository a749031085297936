/*
 * Hosts either a standard property sheet or stereotype-specific viewers for a set of model
 * objects, inside one container. setInput and setStereotypeElements replace the object set.
 * refresh then finds the stereotype all objects share and picks the registered viewer extensions
 * that apply to it; when that set of extensions changes, it swaps the container between showing
 * the viewers and showing the property sheet. The property sheet's source provider is rebuilt on
 * every setInput from the editing domain, the adapter factory and the given undo context.
 */
package com.velmetia.properties;

import java.util.Collection;
import java.util.Collections;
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

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.labelprovider.TransactionalPropertySourceProvider;
import com.velmetia.emf.util.UmlLabUtil;

public class StereotypeSectionManager {

	private final TabbedPropertySheetWidgetFactory widgetFactory;
	/**
	 * Insertion-ordered set, so duplicates are dropped while selection order is kept.
	 */
	private final Collection<EObject> elements;

	private Composite container;
	private IWorkbenchPart part;
	private PropertySheetPage propertySheetPage;
	/**
	 * Extensions currently shown, with their viewers; empty whenever the property sheet is the
	 * visible content.
	 */
	private Map<ProviderExtension, TabbedContentViewer> stereotypeSections = Collections.emptyMap();

	public StereotypeSectionManager(final Composite parent, final TabbedPropertySheetWidgetFactory widgetFactory) {
		this.widgetFactory = widgetFactory;
		this.elements = new LinkedHashSet<EObject>();

		this.container = this.widgetFactory.createComposite(parent);
		this.container.setLayout(new FillLayout());

		// The property sheet control is created at once and lasts for the manager's lifetime;
		// refresh only hides or shows it.
		this.propertySheetPage = new PropertySheetPage();
		this.propertySheetPage.createControl(this.container);
	}

	public void setActionBars(final IActionBars actionBars) {
		if (actionBars == null) {
			return;
		}

		// Existing contributions are cleared first, so repeated calls do not pile up duplicate
		// items.
		actionBars.getMenuManager().removeAll();
		actionBars.getToolBarManager().removeAll();
		actionBars.getStatusLineManager().removeAll();

		this.propertySheetPage.makeContributions(actionBars.getMenuManager(),
				actionBars.getToolBarManager(), actionBars.getStatusLineManager());

		actionBars.getToolBarManager().update(true);
	}

	public void setInputContext(final IWorkbenchPart aPart,
			final IUndoContext anUndoContext) {
		// Clears the object set while still installing a property source for the part and undo
		// context.
		setInput(Collections.<EObject> emptyList(), aPart, anUndoContext);
	}

	public void setInput(final Collection<EObject> aCollection,
			final IWorkbenchPart aPart, final IUndoContext anUndoContext) {
		setElements(aCollection);
		this.part = aPart;

		final AdapterFactory factory = UmlLabUtil.getInstance().getAdapterFactory();
		final InternalTransactionalEditingDomain domain = TransactionUtils.getEditingDomain();
		final TransactionalPropertySourceProvider sourceProvider =
				new TransactionalPropertySourceProvider(domain, factory, anUndoContext);
		this.propertySheetPage.setPropertySourceProvider(sourceProvider);
	}
	public void setStereotypeElements(
			final Collection<Element> aCollection,
			final Stereotype aStereotype) {
		final Set<EObject> stereotypeApplications = new LinkedHashSet<EObject>();

		for (final Element next : aCollection) {
			// Each element is replaced by its application of the stereotype; identical results
			// collapse into one entry.
			stereotypeApplications.add(next.getStereotypeApplication(aStereotype));
		}

		setElements(stereotypeApplications);
	}

	private void setElements(final Collection<EObject> aCollection) {
		this.elements.clear();
		this.elements.addAll(aCollection);
	}

	/**
	 * Returns the stereotype UMLUtil resolves for every object, compared by identity; null for an
	 * empty set, for any mismatch, or when the objects resolve to null.
	 */
	public Stereotype getCommonStereotype() {
		Stereotype result = null;
		boolean first = true;

		for (final EObject next : this.elements) {
			final Stereotype next2 = UMLUtil.getStereotype(next);

			if (first) {
				result = next2;
				first = false;
			} else if (result != next2) {
				result = null;
				break;
			}
		}

		return result;
	}

	public void refresh() {
		Stereotype stereotype = getCommonStereotype();
		Collection<EObject> effectiveElements;

		// Without a shared stereotype, neither the viewers nor the property sheet receive any
		// objects.
		if (stereotype == null) {
			effectiveElements = Collections.emptySet();
		} else {
			effectiveElements = this.elements;
		}

		Map<ProviderExtension, TabbedContentViewer> newSections = createSectionsMap(stereotype);

		// Controls are rebuilt only when the set of applicable extensions changes; otherwise the
		// existing viewers just get the new input below.
		if (sectionsChanged(newSections)) {
			for (TabbedContentViewer next : this.stereotypeSections.values()) {
				if (next.getControl() != null) {
					next.getControl().dispose();
				}
			}

			if (!newSections.isEmpty()) {
				final GridLayout layout = new GridLayout();
				layout.marginWidth = 0;
				layout.marginHeight = 0;
				this.container.setLayout(layout);

				// Excluding the hidden property sheet from the grid stops it from taking a cell
				// beside the viewers.
				final GridData gridDataExcludePropertySheet = new GridData();
				gridDataExcludePropertySheet.exclude = true;
				this.propertySheetPage.getControl().setLayoutData(gridDataExcludePropertySheet);
				this.propertySheetPage.getControl().setVisible(false);

				for (Map.Entry<ProviderExtension, TabbedContentViewer> next : newSections.entrySet()) {
					ProviderExtension extension = next.getKey();
					TabbedContentViewer section = next.getValue();

					// Viewers are created lazily here from the extension's provider, and the entry
					// value is replaced so the map keeps them.
					if (section == null) {
						section = extension.getProvider().getSectionDescriptor();
						next.setValue(section);
					}

					// A viewer without a content provider is logged and gets no control, but it
					// stays in the map.
					if (section.getContentProvider() == null) {
						UmlLabLogger.getInstance().log(
								EditorMessages.StereotypePropertySection_5,
								(Throwable) null, new Object[] { section });
					} else {
						section.setWidgetFactory(this.widgetFactory);
						section.createControl(this.container);
						section.getControl().setLayoutData(new GridData(SWT.FILL,
								SWT.FILL, true, true));
					}
				}

				this.stereotypeSections = newSections;
			} else {
				// Returns to a single property sheet filling the container when no extension
				// applies.
				this.container.setLayout(new FillLayout());
				this.propertySheetPage.getControl().setLayoutData(null);
				this.propertySheetPage.getControl().setVisible(true);

				this.stereotypeSections = Collections.emptyMap();
			}

			this.container.layout();
		}

		if (!this.stereotypeSections.isEmpty()) {
			for (TabbedContentViewer next : this.stereotypeSections.values()) {
				next.setPart(this.part);
				next.setInput(effectiveElements);
			}
		} else if (effectiveElements.isEmpty()) {
			// With nothing to show, the property sheet is hidden rather than left showing stale
			// content.
			this.propertySheetPage.getControl().setVisible(false);
		} else {
			this.propertySheetPage.getControl().setVisible(true);
			this.propertySheetPage.selectionChanged(this.part,
					new StructuredSelection(effectiveElements.toArray()));
		}
	}

	private boolean sectionsChanged(Map<ProviderExtension, TabbedContentViewer> newSections) {
		// Two maps hold the same extensions when they have equal size and every old key is in the
		// new one; for example, {A, B} against {A, C} differs because B is missing.
		if (this.stereotypeSections.size() != newSections.size()) {
			return true;
		}

		for (ProviderExtension next : this.stereotypeSections.keySet()) {
			if (!newSections.containsKey(next)) {
				return true;
			}
		}

		return false;
	}

	public void dispose() {
		if (this.propertySheetPage != null) {
			this.propertySheetPage.dispose();
		}

		for (final TabbedContentViewer next : this.stereotypeSections.values()) {
			if (next.getControl() != null) {
				next.getControl().dispose();
			}
		}
	}

	private Map<ProviderExtension, TabbedContentViewer> createSectionsMap(final Stereotype stereotype) {
		if (stereotype == null) {
			return Collections.emptyMap();
		}

		final Map<ProviderExtension, TabbedContentViewer> result = new LinkedHashMap<ProviderExtension, TabbedContentViewer>();

		// Extensions keep the plugin's order, which is also the order in which their controls are
		// stacked in the container.
		for (final ProviderExtension next : DiagramsEditorPlugin.getDefault().getStereotypeViewers()) {
			if (next.appliesTo(stereotype)) {
				result.put(next, null);
			}
		}

		return result;
	}
}
