/*
 * Shows a resizable dialog where users choose elements from a namespace in a searchable viewer,
 * either a tree or a flat table. The viewer is narrowed by a ConfigurableFilter. Subclasses change
 * the candidates and the filter by overriding collectElements and createCustomizer. OK or a
 * double-click copies the viewer's selection into selectedElements, which callers read after the
 * dialog closes. refresh passes straight to the viewer; the filter's category button calls it back
 * through the Refreshable interface.
 */
package com.velmetia.diagrams.dialogs;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.labels.ElementLabelProvider;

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

public class ElementSelectionDialog extends TitleAreaDialog implements Refreshable {

	private final boolean useTree;
	private SearchableViewer<Element> elementTree;
	/**
	 * A LinkedHashSet keeps selection order and ignores duplicates.
	 */
	private final Set<Element> selectedElements;

	protected final Namespace namespace;

	private final String title;

	private final String message;

	public ElementSelectionDialog(Namespace namespace, String title, String message, boolean useTree, Shell shell) {
		super(shell);
		this.namespace = namespace;
		this.useTree = useTree;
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

		// A double-click works like OK, so it also collects the selection and closes.
		IDoubleClickListener okListener = new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				okPressed();
			}
		};

		// The filter is created before the viewer because it is passed into it; a subclass may
		// return null, which is checked below.
		ConfigurableFilter customizer = createCustomizer();
		elementTree = new SearchableViewer<Element>(
				container, "", //$NON-NLS-1$
				null, new ElementLabelProvider(),
				new SearchableViewer.CollectionProvider<Element>(collectElements()), customizer) {

			@Override
			protected StructuredViewer createViewer(Composite container) {
				// When useTree is false a flat bordered table is used instead of the default
				// viewer.
				if( useTree ) {
					return super.createViewer(container);
				} else {
					return new TableViewer(container,
							SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
				}
			}
		};
		elementTree.setHint("Enter type name prefix or pattern (*, ?, or camel case)"); //$NON-NLS-1$
		elementTree.getViewer().addDoubleClickListener(okListener);
		elementTree.getViewer().setInput(SearchableViewer.Input.EMPTY_INPUT);

		// The category button is added only when a filter exists, and it gets this dialog so it
		// can trigger refresh.
		if( customizer != null ) {
			customizer.addCategoryButton(container, this);
		}

		// The first refresh applies the filter to the initial contents.
		refresh();

		return container;
	}

	@Override
	protected final void okPressed() {
		// The selection is assumed to be structured; each selected item is cast to Element and
		// added.
		Iterator<?> selected = ((IStructuredSelection) elementTree.getSelection()).iterator();
		while( selected.hasNext() ) {
			selectedElements.add((Element) selected.next());
		}
		super.okPressed();
	}

	protected ConfigurableFilter createCustomizer() {
		return new CategoryFilter();
	}

	public Set<Element> getSelectedElements() {
		return selectedElements;
	}

	protected Collection<Element> collectElements() {
		final Set<Element> elements = new LinkedHashSet<Element>();
		// Each named element reached from the namespace is added in visiting order, once.
		DiagramUtils.visitNamedElements(namespace, new DiagramUtils.ESP() {

			@Override
			public void visit(NamedElement element) {
				elements.add(element);
			}
		});
		return elements;
	}

	@Override
	protected final boolean isResizable() {
		return true;
	}

	@Override
	public void refresh() {
		elementTree.refresh();
	}
}
