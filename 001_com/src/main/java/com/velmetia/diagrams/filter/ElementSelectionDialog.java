/*
 * Dialog that lists the elements owned by a namespace in a filterable tree or table and records
 * what the user picks. createDialogArea gathers the candidates through collectElements, adds the
 * filter from createFilterProvider, and passes the dialog itself as the Refreshable that the
 * filter controls call. okPressed is reached through the OK button or a double click and copies
 * the viewer selection into selectedElements, which getSelectedElements returns. Subclasses change
 * the candidates and the filter by overriding those two factory methods.
 */
package com.velmetia.diagrams.filter;

import com.velmetia.obf.labelprovider.ElementLabelProvider;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

public class ElementSelectionDialog extends TitleAreaDialog implements Refreshable
{
	private final boolean useTreeViewer;
	private FilteredTree<Element> elementViewer;
	/**
	 * Holds the chosen elements in selection order without duplicates; it stays empty until
	 * okPressed runs.
	 */
	private final Set<Element> selectedElements;
	protected final Namespace namespace;
	private final String title, message;

	public ElementSelectionDialog(Namespace namespace, String title, String message, boolean useTreeViewer, Shell parentShell) {
		super(parentShell);
		this.namespace = namespace;
		this.useTreeViewer = useTreeViewer;
		this.title = title;
		this.message = message;
		this.selectedElements = new LinkedHashSet<Element>();
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(title);
		setMessage(message);

		Composite container = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.heightHint = 500;
		layoutData.widthHint = 400;
		container.setLayoutData(layoutData);
		container.setLayout(new GridLayout(1, true));

		IDoubleClickListener doubleClickListener = new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// A double click confirms the dialog the same way as OK, using whatever is
				// selected.
				okPressed();
			}
		};

		final ControlledViewerFilter filterProvider = createFilterProvider();
		// collectElements is called here, while the dialog area is built, so an override runs on a
		// fully constructed dialog.
		FilteredTree.CollectionItemProvider<Element> itemProvider = new FilteredTree.CollectionItemProvider<Element>(collectElements());
		elementViewer = new FilteredTree<Element>(container, "", null, new ElementLabelProvider(), itemProvider, filterProvider) {
			@Override
			protected StructuredViewer createViewer(Composite parent) {
				// When useTreeViewer is set, the FilteredTree keeps its own viewer; otherwise a
				// flat bordered table with both scroll bars is used.
				if(useTreeViewer) {
					return super.createViewer(parent);
				} else {
					return new TableViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
				}
			}
		};

		final String initialText = "Enter type name prefix or pattern (*, ?, or camel case)";

		elementViewer.setInitialText(initialText);
		elementViewer.getViewer().addDoubleClickListener(doubleClickListener);
		// The viewer input is the item provider's root marker, not the element collection itself.
		elementViewer.getViewer().setInput(FilteredTree.ItemProvider.ROOT_MARKER);

		// An override of createFilterProvider may return null, and then no filter controls are
		// added.
		if(filterProvider != null) {
			filterProvider.createControls(container, this);
		}

		// The first refresh applies the filter before the dialog is shown.
		refresh();

		return container;
	}

	@Override
	protected final boolean isResizable() {
		return true;
	}

	@Override
	protected final void okPressed() {
		IStructuredSelection selection = (IStructuredSelection) elementViewer.getSelection();
		// Each selected item is cast to Element and added in selection order.
		for (Iterator<?> iterator = selection.iterator(); iterator.hasNext(); ) {
			Element element = (Element) iterator.next();
			selectedElements.add(element);
		}
		super.okPressed();
	}

	protected ControlledViewerFilter createFilterProvider() {
		return new CategoryFilter();
	}

	public Set<Element> getSelectedElements() {
		return selectedElements;
	}

	protected Collection<Element> collectElements() {
		// Visits the namespace's owned elements through DiagramUtils; the linked set keeps the
		// visit order and drops repeats.
		final Set<Element> result = new LinkedHashSet<Element>();
		DiagramUtils.visitOwnedElements(namespace, new DiagramUtils.ElementAction(){
			@Override
			public void apply(NamedElement element) {
				result.add(element);
			}
		});
		return result;
	}

	@Override
	public void refresh() {
		elementViewer.refresh();
	}
}
