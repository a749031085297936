/*
 * Applies and unapplies stereotypes on the selected UML elements. One searchable list holds
 * stereotypes applied to every element, and another holds those applicable to but not yet applied
 * on every element; beside them sit a preview figure and a StereotypePropertyPanel for the chosen
 * application. createControls builds the widgets and wires the listeners, so it must run before
 * setInput and refresh, which use them. setInput updates the elements and primes the panel, then
 * refresh reloads both lists, the panel, the preview and the button states. Selecting in one list
 * clears the other, and an adapter attached while the section is shown refreshes it on any model
 * change.
 */
package com.velmetia.obf.stereotypeui;

import com.velmetia.properties.ElementPropertySection;

import com.velmetia.obf.commands.StereotypeApplyCommands;
import com.velmetia.obf.commands.StereotypeUnapplyCommands;
import com.velmetia.diagrams.dialogs.SearchableViewer;
import com.velmetia.diagrams.dialogs.SearchableViewer.CollectionLoader;
import com.velmetia.diagrams.dialogs.SearchableViewer.CollectionProvider;
import com.velmetia.diagrams.dialogs.SearchableViewer.ContentSource;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.providers.ElementLabelProvider;
import com.velmetia.obf.sorting.StereotypeSorter;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.NotifyingAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

/**
 * This class presents the applied and not-yet-applied stereotypes for the selected model elements,
 * together with a preview and the properties of the selected stereotype application.
 *
 */
public class StereotypePropertySection extends ElementPropertySection<Element> {

	/**
	 * This class filters out elements that are reported as hidden.
	 * 
	 * @see ViewerFilter
	 */
	private final class StereotypeFilter extends ViewerFilter {

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Both lists use this filter, so a stereotype that DiagramUtils reports as hidden
			// never appears in either list.
			return !DiagramUtils.isHidden(element);
		}
	}

	/**
	 * One listener object serves both roles for a viewer, so a single instance can be added and
	 * removed as both the selection and the double-click listener.
	 */
	private abstract class StereotypeViewerListener implements IDoubleClickListener, ISelectionChangedListener {

		StereotypeViewerListener() {
			super();
		}
	}

	/** Returns the stereotypes that are applicable to, and not yet applied on, all selected elements. */
	private class ApplicableStereotypesProvider extends CollectionLoader<Stereotype> {

		@Override
		public boolean isCacheable() {
			// Not cacheable, so every refresh of the viewer queries the current elements again
			// instead of reusing an earlier result.
			return false;
		}

		@Override
		public Collection<Stereotype> loadCollection() {
			if (elements.isEmpty()) {
				return Collections.emptyList();
			}

			Set<Stereotype> stereotypes = new LinkedHashSet<Stereotype>();

			for (Element next : elements) {
				for (Iterator<?> iter = next.getApplicableStereotypes().iterator(); iter.hasNext();) {
					Stereotype s = (Stereotype) iter.next();

					// A stereotype already applied on the element that offers it is skipped before
					// the more costly check of all elements.
					if (next.isStereotypeApplied(s)) {
						continue;
					}

					boolean allApplicable = true;

					for (Element elem : elements) {
						// Example: with X offering S1 and S2, and S2 already applied on Y, S2
						// fails here and only S1 is kept; meeting S1 again through Y adds nothing,
						// because the set drops duplicates.
						if (!elem.isStereotypeApplicable(s) || elem.isStereotypeApplied(s)) {
							allApplicable = false;
							break;
						}
					}

					if (allApplicable) {
						stereotypes.add(s);
					}
				}
			}

			return stereotypes;
		}
	}

	/** Returns the stereotypes that all selected elements have applied to them. */
	private class AppliedStereotypesProvider extends CollectionLoader<Stereotype> {

		@Override
		public boolean isCacheable() {
			return false;
		}

		@Override
		public Collection<Stereotype> loadCollection() {
			if (elements.isEmpty()) {
				return Collections.emptyList();
			}

			Set<Stereotype> stereotypes = new LinkedHashSet<Stereotype>();

			for (Element next : elements) {
				for (Iterator<?> iter = next.getAppliedStereotypes().iterator(); iter.hasNext();) {
					Stereotype s = (Stereotype) iter.next();

					// A stereotype already accepted is skipped, so one that is shared by many
					// elements is checked against the whole selection only once.
					if (stereotypes.contains(s)) {
						continue;
					}

					boolean anyNotApplied = false;

					for (Iterator<?> elems = elements.iterator(); elems.hasNext();) {
						Element elem = (Element) elems.next();

						// Example: X has S1 and S3 applied and Y has only S1, so S3 fails on Y and
						// the list shows just S1.
						if (!elem.isStereotypeApplied(s)) {
							anyNotApplied = true;
							break;
						}
					}

					if (!anyNotApplied) {
						stereotypes.add(s);
					}
				}
			}

			return stereotypes;
		}
	}

	private Button applyButton = null;

	private Button unapplyButton = null;

	private StereotypeViewerListener applicableListener;

	private StereotypeViewerListener appliedListener;

	private NotifyingAdapter propertyListener;

	private TabbedPropertySheetPage tabbedPage;

	private IFigure previewFigure;

	private SearchableViewer<Stereotype> applicableFilteredTree;

	private StructuredViewer applicableViewer;

	private SearchableViewer<Stereotype> appliedFilteredTree;

	private StructuredViewer appliedViewer;

	private StereotypePropertyPanel propertySheet;

	public StereotypePropertySection() {
		super();
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);

		// The page is kept so that aboutToBeShown can reach its site's action bars.
		tabbedPage = tabbedPropertySheetPage;

		Composite composite = getWidgetFactory().createComposite(parent);
		composite.setLayout(new FillLayout());

		createContents(composite);

		// Listeners are added only after createContents, since they attach to the viewers and
		// buttons it creates.
		addListeners();
	}

	@Override
	public boolean shouldUseExtraSpace() {
		return true;
	}

	private void addListeners() {
		// The same listener instance is registered for both events, which lets the other list's
		// selection handler remove and restore it as a single unit.
		applicableViewer.addSelectionChangedListener(getApplicableListener());
		applicableViewer.addDoubleClickListener(getApplicableListener());
		appliedViewer.addSelectionChangedListener(getAppliedListener());
		appliedViewer.addDoubleClickListener(getAppliedListener());

		applyButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				applyStereotype();
			}
		});

		unapplyButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				unapplyStereotype();
			}
		});
	}

	private void applyStereotype() {
		if ((elements == null) || elements.isEmpty()) {
			return;
		}

		// Only the first selected stereotype is applied, even when several are selected.
		Stereotype toApply = getSelectedStereotype(applicableViewer);

		if (toApply == null) {
			return;
		}

		// One apply command is built per selected element, and executeCommands receives them
		// together as a single labelled batch.
		List commands = new ArrayList<>();

		for (Element next : elements) {
			commands.add(new StereotypeApplyCommands.ApplyStereotypeCommand(next, toApply));
		}

		executeCommands("Apply stereotype", commands);
		refresh();
		// After the refresh the new stereotype is in the applied list, and selecting it there
		// fires the applied listener, which loads its applications into the property panel.
		appliedViewer.setSelection(new StructuredSelection(toApply));
	}

	private void createContents(Composite parent) {
		GridLayout layout = new GridLayout();
		// Four columns trace as follows: row one holds the applied table, the buttons, the
		// applicable table and the preview canvas, which spans two rows; row two holds the
		// properties group across three columns, next to the canvas.
		layout.numColumns = 4;

		Composite composite = getWidgetFactory().createComposite(parent);
		composite.setLayout(layout);

		createAppliedTable(composite);

		createButtons(composite);

		createApplicableTable(composite);

		createPreviewCanvas(composite);

		createPropertiesGroup(composite);
	}

	private void createPreviewCanvas(Composite composite) {
		Canvas canvas = new Canvas(composite, SWT.NONE);
		canvas.setBackground(composite.getBackground());
		canvas.setLayoutData(new GridData(
			SWT.FILL,
			SWT.FILL,
			true,
			true,
			1,
			2));

		// A LightweightSystem draws the draw2d preview figure on the SWT canvas.
		new LightweightSystem(canvas).setContents(getPreviewFigure());
	}

	private void createAppliedTable(Composite composite) {
		Composite appliedComposite = getWidgetFactory().createComposite(composite);
		appliedComposite.setLayout(new FillLayout());

		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		// The width and height hints give the list a starting size, while FILL and vertical grab
		// let it stretch in height.
		gd.widthHint = 300;
		gd.heightHint = 180;

		appliedComposite.setLayoutData(gd);

		appliedFilteredTree = new SearchableViewer<Stereotype>(
			appliedComposite,
			EditorMessages.StereotypePropertySection_0,
			null,
			new ElementLabelProvider(),
			new CollectionProvider<Stereotype>(new AppliedStereotypesProvider()),
			new StereotypeFilter()) {

			@Override
			protected FormToolkit createToolkit() {
				// The section's widget factory serves as the viewer's toolkit, so its controls are
				// created by the same factory as the rest of the section.
				return getWidgetFactory();
			}
		};
		appliedFilteredTree.setHint("Enter name prefix or pattern (*, ?, or camel case)");

		appliedViewer = appliedFilteredTree.getViewer();
		appliedViewer.setInput(ContentSource.EMPTY_INPUT);
		appliedViewer.setSorter(new StereotypeSorter());
	}

	private void createButtons(Composite parent) {
		GridData gd = new GridData();
		gd.grabExcessVerticalSpace = false;
		gd.verticalAlignment = GridData.CENTER;

		Composite composite = getWidgetFactory().createComposite(
			parent,
			SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(gd);

		applyButton = getWidgetFactory().createButton(
			composite,
			EditorMessages.StereotypePropertySection_1,
			SWT.NONE);
		applyButton.setLayoutData(new GridData(
			SWT.FILL,
			SWT.CENTER,
			false,
			false));

		unapplyButton = getWidgetFactory().createButton(
			composite,
			EditorMessages.StereotypePropertySection_2,
			SWT.NONE);
		unapplyButton.setLayoutData(new GridData(
			SWT.FILL,
			SWT.CENTER,
			false,
			false));
	}

	private void createApplicableTable(Composite composite) {
		// The local is named as in createAppliedTable, but here it hosts the applicable list.
		Composite appliedComposite = getWidgetFactory().createComposite(composite);
		appliedComposite.setLayout(new FillLayout());

		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		gd.widthHint = 300;
		gd.heightHint = 180;

		appliedComposite.setLayoutData(gd);

		applicableFilteredTree = new SearchableViewer<Stereotype>(
			appliedComposite,
			EditorMessages.StereotypePropertySection_3,
			null,
			new ElementLabelProvider(),
			new CollectionProvider<Stereotype>(
				new ApplicableStereotypesProvider()),
			new StereotypeFilter()) {

			@Override
			protected FormToolkit createToolkit() {
				return getWidgetFactory();
			}
		};
		applicableFilteredTree.setHint("Enter name prefix or pattern (*, ?, or camel case)");

		applicableViewer = applicableFilteredTree.getViewer();
		applicableViewer.setInput(ContentSource.EMPTY_INPUT);
		applicableViewer.setSorter(new StereotypeSorter());
	}

	private void createPropertiesGroup(Composite parent) {
		Group composite = getWidgetFactory().createGroup(
			parent,
			EditorMessages.StereotypePropertySection_4);

		composite.setLayout(new FillLayout());

		GridData gd = new GridData(
			SWT.FILL,
			SWT.FILL,
			false,
			true,
			3,
			1);
		gd.heightHint = 150;

		composite.setLayoutData(gd);

		// The panel fills the three-column group below the two lists.
		propertySheet = new StereotypePropertyPanel(composite, getWidgetFactory());
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection isel) {
		super.setInput(part, isel);

		// The panel is given the part and undo context before refresh; this also clears the
		// panel's elements, so it stays empty until an applied stereotype is selected.
		updateElements(isel, Element.class, Element.class);
		propertySheet.setInput(part, getUndoContext());
		refresh();
	}

	@Override
	public void aboutToBeShown() {
		getPropertyListener().attach();
		// The panel's property sheet contributes its menu, toolbar and status-line items to the
		// tabbed page's action bars.
		propertySheet.updateActionBars(tabbedPage.getSite().getActionBars());
	}

	public void aboutToBeHidden() {
		// The adapter is dropped after detaching, so the next aboutToBeShown gets a new one from
		// getPropertyListener, which listens to the elements current at that time.
		getPropertyListener().detach();

		// Free the listener resource
		this.setPropertyListener(null);
	}

	private Stereotype getSelectedStereotype(StructuredViewer viewer) {
		if (!viewer.getSelection().isEmpty()) {
			// Returns only the first element of a multiple selection; the cast expects the viewer
			// to hold Stereotype rows.
			return (Stereotype) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		} else {
			return null;
		}
	}

	@Override
	public void refresh() {
		super.refresh();

		appliedFilteredTree.refresh();
		applicableFilteredTree.refresh();
		propertySheet.refresh();

		updateDetails();

		applyButton.setEnabled(!applicableViewer.getSelection().isEmpty());
		// Each button's state follows its own list: apply needs a selection in the applicable
		// list, and unapply needs one in the applied list.
		unapplyButton.setEnabled(!appliedViewer.getSelection().isEmpty());
	}

	private void updateDetails() {
		Object selection = null;
		boolean isApplied = false;

		// An applied selection takes priority over an applicable one; when neither list has a
		// selection, null goes to addComments with isApplied false.
		if (!appliedViewer.getSelection().isEmpty()) {
			selection = getSelectedStereotype(appliedViewer);
			isApplied = true;
		} else if (!applicableViewer.getSelection().isEmpty()) {
			selection = getSelectedStereotype(applicableViewer);
		}

		CommentsPropertySection.addComments((Stereotype) selection, previewFigure, isApplied);
	}

	@Override
	public void dispose() {
		super.dispose();

		if (propertySheet != null) {
			propertySheet.dispose();
		}
	}

	protected NotifyingAdapter getPropertyListener() {
		if (propertyListener == null) {
			propertyListener = new NotifyingAdapter() {

				@Override
				public void attach() {
					// Listens to the elements that are current when attach runs.
					for (Element next : elements) {
						listenTo(next);
					}
				}

				@Override
				public void notifyChanged(Notification notification) {
					// Any change notification from a watched element refreshes the whole section.
					StereotypePropertySection.this.refresh();
				}
			};
		}

		return propertyListener;
	}

	protected void setPropertyListener(NotifyingAdapter propertyListener) {
		this.propertyListener = propertyListener;
	}

	/** Process an unapplyStereotype event. */
	private void unapplyStereotype() {
		if ((elements == null) || appliedViewer.getSelection().isEmpty()) {
			return;
		}

		List commands = new ArrayList<>();
		Stereotype toUnapply = getSelectedStereotype(appliedViewer);

		// One unapply command per selected element; nothing is executed or refreshed when the list
		// stays empty.
		for (Element next : elements) {
			if (toUnapply != null) {
				commands.add(new StereotypeUnapplyCommands.UnapplyStereotypeCommand(next, toUnapply));
			}
		}

		if (!commands.isEmpty()) {
			executeCommands("Unapply stereotype", commands);
			refresh();
		}
	}

	private IFigure getPreviewFigure() {
		if (previewFigure == null) {
			// A single-column draw2d grid stacks the figure's children vertically.
			previewFigure = new Figure();

			org.eclipse.draw2d.GridLayout layout = new org.eclipse.draw2d.GridLayout(1, false);
			previewFigure.setLayoutManager(layout);
		}

		return previewFigure;
	}

	/**
	 * A selection listener for the applicable stereotypes list.
	 */
	private StereotypeViewerListener getApplicableListener() {
		if (applicableListener == null) {
			applicableListener = new StereotypeViewerListener() {

				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					// The other list's listener is removed while its selection is cleared, so the
					// clearing cannot start that listener and undo this selection; finally
					// restores it even if setSelection throws.
					appliedViewer.removeSelectionChangedListener(getAppliedListener());

					try {
						appliedViewer.setSelection(null);
					} catch (Exception e) {
						// ignore
					} finally {
						appliedViewer.addSelectionChangedListener(getAppliedListener());
					}

					// A stereotype that is not yet applied has no applications to edit, so the
					// panel is emptied.
					propertySheet.setStereotypeApplications(Collections.<Element> emptyList(), null);
					propertySheet.refresh();

					updateDetails();

					// The buttons are set here from which list fired, not from refresh.
					applyButton.setEnabled(true);
					unapplyButton.setEnabled(false);
				}

				@Override
				public void doubleClick(DoubleClickEvent event) {
					applyStereotype();
				}
			};
		}

		return applicableListener;
	}

	/**
	 * A selection listener for the applied stereotypes list.
	 */
	private StereotypeViewerListener getAppliedListener() {
		if (appliedListener == null) {
			appliedListener = new StereotypeViewerListener() {

				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					applicableViewer.removeSelectionChangedListener(getApplicableListener());

					try {
						applicableViewer.setSelection(null);
					} catch (Exception e) {
						// ignore
					} finally {
						applicableViewer.addSelectionChangedListener(getApplicableListener());
					}

					// Feeds the panel each selected element's application of the chosen
					// stereotype; the panel's set drops duplicates.
					propertySheet.setStereotypeApplications(elements, getSelectedStereotype(appliedViewer));

					propertySheet.refresh();
					updateDetails();

					applyButton.setEnabled(false);
					unapplyButton.setEnabled(true);
				}

				@Override
				public void doubleClick(DoubleClickEvent event) {
					unapplyStereotype();
				}
			};
		}

		return appliedListener;
	}
}
