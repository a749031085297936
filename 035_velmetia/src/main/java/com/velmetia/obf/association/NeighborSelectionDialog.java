package com.velmetia.obf.association;

import com.velmetia.diagram.ui.ElementRelations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Lists the neighbours of each selected element (its parents, children and related elements) under
 * it, checked where the diagram shows them. An element checked or unchecked under one selected
 * element is so under all of them; getSelectedElements gives the checked ones.
 */
public class NeighborSelectionDialog extends Dialog {

	private final Collection<ElementRelations> input;

	private final Collection<Element> selected = new LinkedHashSet<Element>();

	public NeighborSelectionDialog(Shell parent, Collection<ElementRelations> input) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.input = input;
		for (ElementRelations relations : input)
			for (ElementRelations.RelationKind kind : ElementRelations.RelationKind.values()) {
				Collection<Object> shown = relations.getByKind(kind);
				if (shown != null)
					for (Object element : shown)
						selected.add((Element) element);
			}
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Show Neighbors");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		final CheckboxTreeViewer viewer = new CheckboxTreeViewer(area, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 350;
		data.heightHint = 300;
		viewer.getControl().setLayoutData(data);
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object root) {
				return input.toArray();
			}

			public Object[] getChildren(Object parentElement) {
				return parentElement instanceof ElementRelations ? ((ElementRelations) parentElement).getAllElements().toArray() : new Object[0];
			}

			public Object getParent(Object element) {
				return null;
			}

			public boolean hasChildren(Object element) {
				return getChildren(element).length > 0;
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				Object shown = element instanceof ElementRelations ? ((ElementRelations) element).getElement() : element;
				return shown instanceof NamedElement ? ((NamedElement) shown).getName() : ((Element) shown).eClass().getName();
			}
		});
		viewer.setCheckStateProvider(new ICheckStateProvider() {
			public boolean isChecked(Object element) {
				if (element instanceof ElementRelations) return selected.containsAll(((ElementRelations) element).getAllElements());
				return selected.contains(element);
			}

			public boolean isGrayed(Object element) {
				return element instanceof ElementRelations && !isChecked(element);
			}
		});
		viewer.addCheckStateListener(event -> {
			Collection<Element> changed = new ArrayList<Element>();
			if (event.getElement() instanceof ElementRelations) changed.addAll(((ElementRelations) event.getElement()).getAllElements());
			else changed.add((Element) event.getElement());
			if (event.getChecked()) selected.addAll(changed);
			else selected.removeAll(changed);
			viewer.refresh();
		});
		viewer.setInput(input);
		viewer.expandAll();
		return area;
	}

	/** The elements checked when the dialog was closed. */
	public Collection<Element> getSelectedElements() {
		return selected;
	}
}
