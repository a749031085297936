/*
 * Shows the parameter substitutions of a selected template binding in a two-column table (formal
 * parameter and actual element) and lets the user change the actual of the selected row. setInput
 * hands the first loaded binding to a TableViewer. The viewer's content provider lists the
 * substitutions and registers itself as an EMF adapter on the binding and on each substitution, so
 * model notifications refresh the table. Selecting a row places a "..." button in its second
 * column. Pressing it offers the parameterable elements in the root element's package scope,
 * filtered by name, and applies the choice through SetBindingTypeCommand. createControls must run
 * before setInput, which uses the viewer it creates.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.umllab.operation.SetBindingTypeCommand;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.obf.labelprovider.ElementLabelProvider;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.emf.util.NotificationHandlerAdapter;
import com.velmetia.obf.matching.PatternFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.FilteredList;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.TemplateBinding;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;

public class TemplateBindingSection extends ElementPropertySection<TemplateBinding> {

	/**
	 * Created in createControls and given its input in setInput; it is null before createControls
	 * runs.
	 */
	private TableViewer tableViewer;

	@Override
	public void setInput(final IWorkbenchPart part, final ISelection selection) {
		super.setInput(part, selection);
		loadElements(selection, TemplateBinding.class, Element.class);
		// Only the first loaded binding is shown, and it becomes the content provider's input
		// through inputChanged.
		tableViewer.setInput(elements.get(0));
	}

	@Override
	public void createControls(final Composite parent, final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		// First of all, we need an area to hang things off:
    	final Composite composite = this.getWidgetFactory().createFlatFormComposite(parent);

    	// First has been the label:
    	final Label label = this.getWidgetFactory().createLabel(composite, "Template bindings:", SWT.WRAP); //$NON-NLS-1$
        FormData data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.top = new FormAttachment(0, 4);
        // The fixed 85-pixel label width matches the table's left offset of 85, so the label sits
        // in the column left of the table.
        data.width = 85;
        label.setLayoutData(data);

        final Table table = this.getWidgetFactory().createTable(composite, SWT.FULL_SELECTION | SWT.SINGLE);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
        data = new FormData();
        data.left = new FormAttachment(0, 85);
        // The table's top edge is aligned with the label's top edge.
        data.top = new FormAttachment(label, 0, SWT.TOP);
		// Let's leave some space for the table:
        data.height = 100;
        table.setLayoutData(data);

		this.tableViewer = new TableViewer(table);
		// The columns are created here so that the row cells exist for indices 0 and 1, which
		// getColumnText and the editor rely on.
		this.initColumns();
		this.tableViewer.setContentProvider(new SubstitutionContentProvider());
		this.tableViewer.setLabelProvider(new SubstitutionLabelProvider());

		/*
		 *  Show the second column as editable
		 */
		final TableEditor editor = new TableEditor(table);
		// Keeps the "..." button right-aligned within the Actual cell.
		editor.horizontalAlignment = SWT.RIGHT;
		// Each row selection disposes the previous button and creates a new one in column 1 of the
		// selected item, so the table holds at most one such button.
		table.addSelectionListener(new SelectionListener() {
			public void widgetSelected(final SelectionEvent e) {
				// Clean up any previous editor control
			    final Control oldEditor = editor.getEditor();
			    // Without this disposal, buttons from earlier selections would stay on the table.
			    if (oldEditor != null) {
			      oldEditor.dispose();
			    }
			    // Identify the selected row
		        final TableItem item = (TableItem) e.item;
		        // Let the text of the cell be a button:
		        final Button button = new Button(tableViewer.getTable(), SWT.PUSH);
		        // The button acts as the editor for the Actual cell of the selected row.
		        button.setText("..."); //$NON-NLS-1$
		        button.addSelectionListener(new SelectionAdapter() {
		        	public void widgetSelected(final SelectionEvent e) {
		    			// The substitution is read from the viewer's selection when the button is
		    			// pressed, not when the row was selected.
		    			final IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
		    			// Get the currently selected substitution
		    			final TemplateParameterSubstitution subst = (TemplateParameterSubstitution) selection.getFirstElement();

		    			// Find all the elements in the scope
						final Collection<Element> allElements = DiagramUtils.getSharedRegistry().collectElements(
								new ScopeRequest[] {ScopeRequest.forPackage(ClassifierUtil.getRootElement(subst))});
						// Candidates are every ParameterableElement in the collected scope except
						// associations: a class is offered, an association is not.
						final List<ParameterableElement> filtered = new ArrayList<ParameterableElement>();
						for (Element element : allElements) {
							// Only parameterable elements other than associations are offered
							if (element instanceof ParameterableElement
									&& !(element instanceof Association)) {
								filtered.add((ParameterableElement) element);
							}
						}

						// The dialog shows elements through ElementLabelProvider and, after setup,
						// starts with the substitution's current actual selected.
						final ElementListSelectionDialog dialog = new ElementListSelectionDialog(
								getPart().getSite().getShell(),
								new ElementLabelProvider()) {
							@Override
							protected FilteredList createFilteredList(
									final Composite parent) {
								final FilteredList l = super
										.createFilteredList(parent);
								// This swaps in a name-based matcher, so the dialog's filter text
								// goes through the name pattern filter.
								l.setFilterMatcher(new SubstitutionFilterMatcher());
								return l;
							}
						};
						dialog
								.setTitle("Choose actual binding type");
						// Sets the candidates as an array, so the dialog offers exactly the
						// filtered list.
						dialog.setElements(filtered.toArray());
						dialog.setAllowDuplicates(false);
						dialog.setInitialElementSelections(Collections
								.singletonList(subst.getActual()));

						// Only the first selected element is applied; Cancel or a null result
						// leaves the binding unchanged.
						if (dialog.open() == Window.OK) {
							final Object[] result = dialog.getResult();
							if (result != null) {
								final Object element = result[0];
								final SetBindingTypeCommand.Arguments command = new SetBindingTypeCommand.Arguments(
										subst, (ParameterableElement) element);
								executeCommandFor(command);
							}
						}
		        	}
		        });
		        // The editor is made at least as wide as the button's preferred width, so the
		        // "..." label fits in the cell.
		        editor.minimumWidth = button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		        editor.setEditor(button, item, 1);
		    }

		    public void widgetDefaultSelected(final SelectionEvent e) {
		    }
		});
	}

	/**
	 * Explicitly defines the columns of the table.
	 */
	private void initColumns() {
		// Index 0 is the formal parameter and index 1 the actual; these indices match
		// getColumnText and the editor's column 1.
		final String[] columnNames = new String[] {"Formal", "Actual" };
		final int[] columnWidths = new int[] {100, 250};
		for (int i=0; i<columnNames.length; i++) {
			final TableViewerColumn col = new TableViewerColumn(this.tableViewer, SWT.NONE);
			col.getColumn().setText(columnNames[i]);
			col.getColumn().setWidth(columnWidths[i]);
			col.getColumn().setResizable(true);
		}
	}

	/**
	 * Content provider which displays template parameter substitutions.
	 *
	 */
	private class SubstitutionContentProvider extends NotificationHandlerAdapter implements IStructuredContentProvider {

		/**
		 * Both are remembered so that notifyChanged can refresh the viewer and dispose can detach
		 * from the last binding.
		 */
		private Viewer viewer;
		private TemplateBinding binding;

		/**
		 * Detaches from the last bound binding and its substitutions, so the model no longer
		 * notifies this provider.
		 */
		public void dispose() {
			if (binding != null) {
				removeAdapters(binding);
			}
		}

		/**
		 * Moves the adapters from the old input to the new one. binding is replaced only for a
		 * TemplateBinding input, so a null new input keeps the old reference for dispose.
		 */
		public void inputChanged(final Viewer viewer2, final Object oldInput, final Object newInput) {
			this.viewer = viewer2;
			if (oldInput instanceof TemplateBinding) {
				removeAdapters((TemplateBinding) oldInput);
			}
			if (newInput instanceof TemplateBinding) {
				this.binding = (TemplateBinding) newInput;
				addAdapters(this.binding);
			}
		}

		private void addAdapters(final TemplateBinding binding) {
			binding.eAdapters().add(this);
			// Substitutions are watched as well, so changes to a substitution's actual also reach
			// notifyChanged.
			for (Iterator<TemplateParameterSubstitution> iter = binding.getParameterSubstitutions().iterator(); iter.hasNext(); ) {
				final TemplateParameterSubstitution subst = iter.next();
				subst.eAdapters().add(this);
			}
		}

		private void removeAdapters(final TemplateBinding binding) {
			binding.eAdapters().remove(this);
			for (Iterator<TemplateParameterSubstitution> iter = binding.getParameterSubstitutions().iterator(); iter.hasNext(); ) {
				final TemplateParameterSubstitution subst = iter.next();
				subst.eAdapters().remove(this);
			}
		}

		/**
		 * Rows are the binding's substitutions in model order; any other input gives an empty
		 * table.
		 */
		public Object[] getElements(final Object inputElement) {
			if (inputElement instanceof TemplateBinding) {
				final TemplateBinding binding1 = (TemplateBinding) inputElement;
				return binding1.getParameterSubstitutions().toArray();
			} else {
				return new Object[0];
			}
		}

		@Override
		public void notifyChanged(final Notification notification) {
			super.notifyChanged(notification);
			// Any notification from the binding or a watched substitution refreshes the whole
			// viewer after the superclass handling runs.
			this.viewer.refresh();
		}

		// Feature 7 is the binding's parameter substitutions
		@Override
		protected void handleAdd(final Notification notification, final Object object) {
			// Substitutions added to the binding after the input was set also get this adapter, so
			// their later changes refresh the table.
			if (notification.getNotifier() instanceof TemplateBinding
					&& notification.getFeatureID(TemplateBinding.class) == 7) {
				((EObject) object).eAdapters().add(this);
			}
		}

		@Override
		protected void handleRemove(final Notification notification, final Object object) {
			// Removed substitutions are detached, so they no longer notify this provider.
			if (notification.getNotifier() instanceof TemplateBinding
					&& notification.getFeatureID(TemplateBinding.class) == 7) {
				((EObject) object).eAdapters().remove(this);
			}
		}
	}

	/**
	 * Labels for the table.
	 *
	 */
	private class SubstitutionLabelProvider implements ITableLabelProvider {

		public void addListener(final ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		/**
		 * Returning true makes any property change count as affecting the labels.
		 */
		public boolean isLabelProperty(final Object element, final String property) {
			return true;
		}

		public void removeListener(final ILabelProviderListener listener) {
		}

		public Image getColumnImage(final Object element, final int columnIndex) {
			return null;
		}

		/**
		 * Column 0 shows the formal parameter's parametered element and column 1 the actual. Named
		 * elements give their name, other elements their toString, and a missing element gives
		 * null.
		 */
		public String getColumnText(final Object element, final int columnIndex) {
			final TemplateParameterSubstitution subst = (TemplateParameterSubstitution) element;

			ParameterableElement e = null;
			switch (columnIndex) {
			case 0:
				// Get the parameter
				final TemplateParameter param = subst.getFormal();
				if (param != null) {
					e = param.getParameteredElement();
				}
				break;
			case 1:
				e = subst.getActual();
				break;
			// Any other column index is logged as an error, and the method then returns null
			// because e stays null.
			default:
				DiagramPlugin.getInstance().getLog().log(
						new Status(IStatus.ERROR,
								"com.velmetia.diagrams.classdiagram.gef", //$NON-NLS-1$
								"No text for column " + columnIndex
										+ " available")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (e instanceof NamedElement) {
				return ((NamedElement) e).getName();
			} else if (e != null) {
				return e.toString();
			}
			return null;
		}
	}

	/**
	 * Simple filter for the substitution dialog.
	 *
	 */
	private class SubstitutionFilterMatcher implements FilteredList.FilterMatcher {

		/**
		 * Starts with an empty pattern and no accessors; setFilter replaces the pattern each time
		 * the dialog's filter text changes.
		 */
		private PatternFilter filter = new PatternFilter("", Collections.<PatternFilter.Accessor<?>>emptyList());

		/**
		 * ignoreCase and ignoreWildcards are not used, and matching is left entirely to
		 * the name pattern filter.
		 */
		public void setFilter(final String pattern, final boolean ignoreCase,
				final boolean ignoreWildcards) {
			this.filter
					.setFilter(pattern);
		}

		public boolean match(final Object element) {
			// Elements that are not NamedElements always match, so the pattern narrows only named
			// elements.
			if (element instanceof NamedElement) {
				return this.filter
						.matches((NamedElement) element);
			} else {
				return true;
			}
		}
	}
}
