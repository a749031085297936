/*
 * Shows, in a tabbed property sheet section, which stereotypes are applied to every selected UML
 * element and which can still be applied to all of them, and lets the user move a stereotype
 * between the two lists. createControls builds the widgets and then hooks listeners; setInput
 * loads the selected elements and calls refresh, which reloads both lists, the details panel and
 * the button states. The two selection handlers keep at most one list selected by clearing the
 * other viewer with its listener briefly removed. Apply and unapply build one command argument per
 * selected element and pass them together to executeCommands. While the section is shown, a
 * NotifyingAdapter attached to the elements refreshes it on model notifications.
 */
package com.velmetia.properties;

import com.velmetia.command.ApplyStereotypeOperation;
import com.velmetia.umllab.operation.UnapplyStereotypeCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagrams.filter.FilteredTree;
import com.velmetia.obf.labelprovider.ElementLabelProvider;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.NotifyingAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import org.eclipse.jface.viewers.ViewerSorter;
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

public class StereotypePropertySection extends ElementPropertySection<Element> {

	/**
	 * Assigned in createButtonComposite; refresh and the selection handlers use them without null
	 * checks, so createControls must run before setInput.
	 */
	private Button addButton = null;
	private Button removeButton = null;
	
	/**
	 * Built lazily by their getters; the handlers remove and re-add these exact instances, so each
	 * getter must keep returning the same object.
	 */
	private StereotypeSelectionHandler availableSelectionHandler;
	private StereotypeSelectionHandler appliedSelectionHandler;
	/**
	 * Null while the section is hidden; getSectionHandler then builds a fresh adapter on demand.
	 */
	private NotifyingAdapter sectionHandler;
	private TabbedPropertySheetPage tabbedPropertyPage;
	
	/**
	 * Created by getFigure; updateSelectionDetails reads the field directly, so it relies on
	 * createFigureCanvas having run first.
	 */
	private IFigure figure;

	private FilteredTree<Stereotype> availablePanel;
	private StructuredViewer availableViewer;

	private FilteredTree<Stereotype> appliedPanel;
	private StructuredViewer appliedViewer;

	private StereotypeSectionManager detailsPanel;
	
	/**
	 * Creates the resources in the stereotype section.
	 * 
	 * @param parent a parent composite to render on
	 * @param aTabbedPropertySheetPage the property sheet page
	 */
	@Override
	public void createControls(
		Composite parent,
		TabbedPropertySheetPage aTabbedPropertySheetPage)
	{
		super.createControls(parent, aTabbedPropertySheetPage);
		
		tabbedPropertyPage = aTabbedPropertySheetPage;
		
		Composite panel = getWidgetFactory().createComposite(parent);
		panel.setLayout(new FillLayout());
		// The viewers and buttons must exist before hookListeners registers on them.
		createLayout(panel);
		hookListeners();
	}
	
	public boolean shouldUseExtraSpace() {
		return true;
	}
	
	private void hookListeners() {
		// One handler object serves both selection changes and double clicks on the same viewer.
		availableViewer.addSelectionChangedListener(getAvailableSelectionHandler());
		availableViewer.addDoubleClickListener(getAvailableSelectionHandler());
		appliedViewer.addSelectionChangedListener(getAppliedSelectionHandler());
		appliedViewer.addDoubleClickListener(getAppliedSelectionHandler());
		
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				applyStereotype();
			}
		});
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				unapplyStereotype();
			}
		});
	}
	
	/**
	 * Applies the stereotype selected in the available list to every selected
	 * element and then selects it in the applied list.
	 */
	private void applyStereotype() {
		if (elements == null || elements.isEmpty())
			return;
		Stereotype stereotype = getSelectedStereotype(availableViewer);
		if (stereotype == null)
			return;

		// One argument object per element: three selected classes give three apply parameters for
		// the same stereotype.
		List<UmlCommandArguments> commands = new ArrayList<UmlCommandArguments>();
		for (Element uml : elements)
			commands.add(new ApplyStereotypeOperation.Parameters(uml, stereotype));
		executeCommands("Apply stereotype", commands);
		
		// The refresh reloads the lists so the stereotype now appears in the applied list before
		// it is selected there.
		refresh();
		
		// Selecting it fires the applied handler, which clears the available selection and fills
		// the details panel for the stereotype.
		appliedViewer.setSelection(new StructuredSelection(stereotype));
	}
	
	/**
	 * Creates the user interface on a given parent composite.
	 * 
	 * @param parent a parent composite to render on
	 */
	private void createLayout(Composite parent) {
		GridLayout gl = new GridLayout();
		// Four columns: applied list, buttons, available list and canvas; the canvas spans two
		// rows, so the details group spanning three columns fills the second row under the first
		// three cells.
		gl.numColumns = 4;
		Composite r = getWidgetFactory().createComposite(parent);
		r.setLayout(gl);
		
		createAppliedPanel(r);
		createButtonComposite(r);
		createAvailablePanel(r);
		createFigureCanvas(r);

		createDetailsGroup(r);
	}
	
	/**
	 * Creates a canvas that hosts the stereotype figure.
	 * 
	 * @param parent a parent composite to render on
	 */
	private void createFigureCanvas(Composite parent) {
		Canvas canvas = new Canvas(parent, SWT.NONE);
		canvas.setBackground(parent.getBackground());
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.verticalSpan = 2;
		canvas.setLayoutData(gridData);
		
		// The draw2d LightweightSystem paints the shared figure onto this SWT canvas.
		LightweightSystem lws = new LightweightSystem(canvas);
		lws.setContents(getFigure());
	}

	/**
	 * Creates the panel that shows the stereotypes applied to all selected
	 * elements.
	 * 
	 * @param parent a parent composite to render on
	 */
	private void createAppliedPanel(Composite parent) {
		Composite p = getWidgetFactory().createComposite(parent);
		p.setLayout(new FillLayout());
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
		data.widthHint = 300;
		data.heightHint = 180;
		p.setLayoutData(data);
		
		appliedPanel = new FilteredTree<Stereotype>(p, EditorMessages.StereotypePropertySection_0, null, new ElementLabelProvider(),
			new FilteredTree.CollectionItemProvider<Stereotype>(new AppliedStereotypeSource()),
			new HiddenElementFilter())
		{
			@Override
			protected FormToolkit createToolkit() { // Use same toolkit as the parent page
				return getWidgetFactory();
			}
		};
		appliedPanel.setInitialText("Enter name prefix or pattern (*, ?, or camel case)"); //$NON-NLS-1$
		appliedViewer = appliedPanel.getViewer();
		// The input is the ROOT_MARKER constant, not a model object; the items come from
		// AppliedStereotypeSource, which reads the current elements.
		appliedViewer.setInput(FilteredTree.ItemProvider.ROOT_MARKER);
		// A plain ViewerSorter orders items by their label text.
		appliedViewer.setSorter(new ViewerSorter());
	}

	/**
	 * Creates the panel that hosts the command buttons.
	 * 
	 * @param parent a parent composite to render on
	 */
	private void createButtonComposite(Composite parent) {
		GridData data = new GridData();
		data.grabExcessVerticalSpace = false;
		data.verticalAlignment = GridData.CENTER;
		Composite composite = getWidgetFactory().createComposite(parent, SWT.NULL);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(data);

		addButton = getWidgetFactory().createButton(composite, EditorMessages.StereotypePropertySection_1, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		addButton.setLayoutData(gridData);
		
		removeButton = getWidgetFactory().createButton(composite, EditorMessages.StereotypePropertySection_2, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		removeButton.setLayoutData(gridData);
	}
	
	/**
	 * Creates the panel that shows the stereotypes that can still be applied
	 * to all selected elements.
	 * 
	 * @param parent a parent composite to render on
	 */
	private void createAvailablePanel(Composite parent) {
		Composite p = getWidgetFactory().createComposite(parent);
		p.setLayout(new FillLayout());
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
		data.widthHint = 300;
		data.heightHint = 180;
		p.setLayoutData(data);

		availablePanel = new FilteredTree<Stereotype>(p, EditorMessages.StereotypePropertySection_3, null, new ElementLabelProvider(),
			new FilteredTree.CollectionItemProvider<Stereotype>(new AvailableStereotypeSource()),
			new HiddenElementFilter())
		{
			@Override
			protected FormToolkit createToolkit() { // Use same toolkit as the parent page
				return getWidgetFactory();
			}
		};
		availablePanel.setInitialText("Enter name prefix or pattern (*, ?, or camel case)"); //$NON-NLS-1$
		availableViewer = availablePanel.getViewer();
		availableViewer.setInput(FilteredTree.ItemProvider.ROOT_MARKER);
		availableViewer.setSorter(new ViewerSorter());
	}
	
	/**
	 * Creates a group panel that renders the details panel.
	 * 
	 * @param parent a parent composite to render on
	 */
	private void createDetailsGroup(Composite parent) {
		Group group = getWidgetFactory().createGroup(parent, EditorMessages.StereotypePropertySection_4);
		group.setLayout(new FillLayout());
		// Spans the three columns left of the canvas, which already occupies the fourth column of
		// this row.
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, true, 3, 1);
		data.heightHint = 150;
		group.setLayoutData(data);
		
		detailsPanel = new StereotypeSectionManager(group, getWidgetFactory());
	}

	@Override
	public void setInput(
		IWorkbenchPart part,
		ISelection selection)
	{
		super.setInput(part, selection);
		loadElements(selection, Element.class, Element.class);
		// The details panel gets the part and undo context here, before any stereotype elements
		// are set on it by a selection.
		detailsPanel.setInputContext(part, getUndoContext());
		
		// Reloads the lists for the new elements, so stale selections and button states are
		// recomputed.
		refresh();
	}
	
	@Override
	public void aboutToBeShown() {
		// Only attaches the adapter to each current element; the section contents are reloaded by
		// refresh, not here.
		getSectionHandler().refresh();
		
		detailsPanel.setActionBars(tabbedPropertyPage.getSite().getActionBars());
	}
	
	public void aboutToBeHidden() {
		getSectionHandler().detachAll();
		// Dropping the adapter makes the next show build one that attaches to the elements
		// selected at that time.
		setSectionHandler((NotifyingAdapter) null);
	}

	private Stereotype getSelectedStereotype(StructuredViewer viewer) {
		// With several items selected only the first is used.
		if (viewer.getSelection().isEmpty() == false)
			return (Stereotype) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		return null;
	}
	
	@Override
	public void refresh() {
		super.refresh();
		appliedPanel.refresh();
		availablePanel.refresh();
		detailsPanel.refresh();

		updateSelectionDetails();
		
		// Button states follow the current viewer selections rather than the handlers' fixed
		// values, so they stay right after a reload.
		addButton.setEnabled(!availableViewer.getSelection().isEmpty());
		removeButton.setEnabled(!appliedViewer.getSelection().isEmpty());
	}
	
	/**
	 * Shows the stereotype selected in either list, the applied list first.
	 */
	private void updateSelectionDetails() {
		Stereotype stereotype = null;
		boolean applied = false;
		// A selection in the applied list wins; the flag tells populateComments that the
		// stereotype is applied.
		if (!appliedViewer.getSelection().isEmpty()) {
			stereotype = getSelectedStereotype(appliedViewer);
			applied = true;
		} else if (!availableViewer.getSelection().isEmpty()) {
			stereotype = getSelectedStereotype(availableViewer);
		}
		
		// The stereotype is null when neither list has a selection.
		CommentsPropertySection.populateComments(stereotype, figure, applied);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		
		// detailsPanel stays null if createControls never ran.
		if (detailsPanel != null)
			detailsPanel.dispose();
	}
	
	protected NotifyingAdapter getSectionHandler() {
		if (sectionHandler == null)
			sectionHandler = new NotifyingAdapter() {
				@Override
				public void refresh() {
					for (Element uml : elements)
						attachTo(uml);
				}
				@Override
				public void onNotification(Notification msg) {
					// Any notification from any attached element reloads the whole section.
					StereotypePropertySection.this.refresh();
				}
			};
		return sectionHandler;
	}
	protected void setSectionHandler(NotifyingAdapter aSectionHandler) {
		sectionHandler = aSectionHandler;
	}
	

	private void unapplyStereotype() {
		// An empty element list yields no commands, so the isEmpty check below skips execution.
		if (elements == null || appliedViewer.getSelection().isEmpty())
			return;

		List<UmlCommandArguments> commands = new ArrayList<UmlCommandArguments>();
		Stereotype stereotype = getSelectedStereotype(appliedViewer);
		for (Element element : elements) {
			if (stereotype != null)
				commands.add(new UnapplyStereotypeCommand.Arguments(element, stereotype));
		}
		
		// Runs nothing and keeps the view as is when there was no stereotype or no element.
		if (!commands.isEmpty()) {
			executeCommands("Unapply stereotype", commands);
			refresh();
		}
	}
	
	private IFigure getFigure() {
		if (figure == null) {
			figure = new Figure();
			// One column whose width is not made equal, so children stack vertically.
			org.eclipse.draw2d.GridLayout gridLayout = new org.eclipse.draw2d.GridLayout(1, false);
			figure.setLayoutManager(gridLayout);
		}
		return figure;
	}
	
	/**
	 * Joins both listener interfaces so a single object can be registered for selection and double
	 * click.
	 */
	private abstract class StereotypeSelectionHandler implements IDoubleClickListener, ISelectionChangedListener {
	}
	
	private StereotypeSelectionHandler getAvailableSelectionHandler() {
		if (availableSelectionHandler == null)
			availableSelectionHandler = new StereotypeSelectionHandler() {
				public void selectionChanged(SelectionChangedEvent e) {
					// Detaching first keeps the cleared applied selection from firing the applied
					// handler, which would in turn clear this list and loop between the two.
					appliedViewer.removeSelectionChangedListener(getAppliedSelectionHandler());
					try {
						// Any exception from clearing is ignored; the finally block re-registers
						// the listener in every case.
						appliedViewer.setSelection(null);
					} catch (Exception e1) {
					} finally {
						appliedViewer.addSelectionChangedListener(getAppliedSelectionHandler());
					}
					// A stereotype from the available list is not applied yet, so the details
					// panel is emptied instead of showing its values.
					detailsPanel.setStereotypeElements(Collections.<Element>emptyList(), null);
					detailsPanel.refresh();
					updateSelectionDetails();
					addButton.setEnabled(true);
					removeButton.setEnabled(false);
				}
				public void doubleClick(DoubleClickEvent event) {
					applyStereotype();
				}
			};
		return availableSelectionHandler;
	}
	private StereotypeSelectionHandler getAppliedSelectionHandler() {
		if (appliedSelectionHandler == null) {
			appliedSelectionHandler = new StereotypeSelectionHandler() {
				public void selectionChanged(SelectionChangedEvent e) {
					// Mirror of the available handler: detach, clear the other list, re-attach, so
					// the two handlers never trigger each other.
					availableViewer.removeSelectionChangedListener(getAvailableSelectionHandler());
					try {
						availableViewer.setSelection(null);
					} catch (Exception e1) {
					} finally {
						availableViewer.addSelectionChangedListener(getAvailableSelectionHandler());
					}
					// Shows the applied stereotype's values for all selected elements in the
					// details panel.
					detailsPanel.setStereotypeElements(elements, getSelectedStereotype(appliedViewer));
					detailsPanel.refresh();
					updateSelectionDetails();
					addButton.setEnabled(false);
					removeButton.setEnabled(true);
				}
				public void doubleClick(DoubleClickEvent event) {
					unapplyStereotype();
				}
			};
		}
		return appliedSelectionHandler;
	}

	private final class HiddenElementFilter extends ViewerFilter {
		@Override
		public boolean select(
			Viewer viewer,
			Object parentElement,
			Object element)
		{
			// Drops any element that DiagramUtils reports as a hidden stereotype from both lists.
			return !DiagramUtils.isStereotypeHidden(element);
		}
	}

	/**
	 * Stereotypes that are applicable to, and not yet applied on, every selected element.
	 */
	private class AvailableStereotypeSource extends FilteredTree.LazyCollection<Stereotype> {
		@Override
		public Collection<Stereotype> loadItems() {
			// Returns an empty list when nothing is selected.
			if (elements.isEmpty())
				return Collections.emptyList();

			// LinkedHashSet drops stereotypes found through several elements and keeps the
			// first-seen order.
			Set<Stereotype> set = new LinkedHashSet<Stereotype>();
			for (Element uml : elements) {
				for (Stereotype stereotype : uml.getApplicableStereotypes()) {
					if (!uml.isStereotypeApplied(stereotype)) {
						boolean applicable = true;
						// A stereotype passes only if every selected element can take it and none
						// has it: with elements A and B and S applicable to both, S is listed; if
						// B already has S, it is left out.
						for (Element e : elements) {
							if (!e.isStereotypeApplicable(stereotype) || e.isStereotypeApplied(stereotype)) {
								applicable = false;
								break;
							}
						}
						if (applicable)
							set.add(stereotype);
					}
				}
			}
			return set;
		}
		@Override
		public boolean isCached() {
			return false;
		}
	}

	/**
	 * Stereotypes that are applied to every selected element.
	 */
	private class AppliedStereotypeSource extends FilteredTree.LazyCollection<Stereotype> {
		@Override
		public Collection<Stereotype> loadItems() {
			if (elements.isEmpty())
				return Collections.emptyList();

			// Same dedup and order rule as the available source.
			Set<Stereotype> set = new LinkedHashSet<Stereotype>();
			for (Element uml : elements) {
				for (Stereotype stereotype : uml.getAppliedStereotypes()) {
					// Skips stereotypes already accepted, so the inner check runs once per
					// distinct stereotype.
					if (!set.contains(stereotype)) {
						boolean applied = true;
						for (Element element : elements) {
							// One element without it excludes the stereotype: if A has S but B
							// does not, S is not listed.
							if (!element.isStereotypeApplied(stereotype)) {
								applied = false;
								break;
							}
						}
						if (applied)
							set.add(stereotype);
					}
				}
			}
			return set;
		}
		@Override
		public boolean isCached() {
			return false;
		}
	}
}
