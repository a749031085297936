/*
 * Base for appearance sections that turns a chosen property value into commands run through the
 * AppearanceContext. applyToSelection tries three targets in order and stops at the first that
 * acts. The first is the diagram itself, when only a diagram edit part is selected. The second is
 * every selected element, each given a fresh copy, when the value is a diagram Color; otherwise
 * each element of the given list gets a command. It also builds the right-aligned clear button
 * that subclasses put at the end of their grid row.
 */
package com.velmetia.appearance;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.diagrams.editparts.AbstractDiagramEditPart;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.commands.ShapeOperation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public abstract class AbstractAppearanceSection implements AppearanceSection {
	protected AppearanceContext selectionProvider;

	public AbstractAppearanceSection(AppearanceContext selectionProvider) {
		this.selectionProvider = selectionProvider;
	}

	/**
	 * Acts only when exactly one diagram edit part is selected. The command targets that part's
	 * DiagramGraph model rather than a diagram element.
	 */
	protected boolean updateProperty(int property, Object newValue) {
		ISelection selection = selectionProvider.getSelection();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection nodes = (IStructuredSelection) selection;
			if (nodes.size() == 1 && nodes.getFirstElement() instanceof AbstractDiagramEditPart) {
				final DiagramGraph node = (DiagramGraph) ((AbstractDiagramEditPart) nodes.getFirstElement()).getModel();
				// The description here is fixed, so the command name a caller gives
				// applyToSelection is not used on this path.
				selectionProvider
						.executeCommand(
								"Updating diagram visual properties.", new ShapeOperation.Parameters(
									selectionProvider.getDiagramEditor(), node, property, newValue));
				return true;
			}
		}	
		return false;
	}
	/**
	 * For example, a null value with two nodes selected fails both checks and yields two commands,
	 * run as one batch named commandName.
	 */
	protected void applyToSelection(String commandName, List<DiagramObject> elements, int property, Object newValue) {
		if (updateProperty(property, newValue))
			return;
		// On this path the elements argument is ignored; the targets come from the context's
		// selected elements.
		if (applyColorToSelection(commandName, property, newValue))
			return;
		List<UmlCommandArguments> commands = new ArrayList<UmlCommandArguments>();
		for (DiagramObject elem : elements) {
			commands.add(new ShapeOperation.Parameters(selectionProvider.getDiagramEditor(), elem, property, newValue));
		}
		selectionProvider.executeCommands(commandName, commands);
	}
	
	protected boolean applyColorToSelection(String commandName, int type, Object value) {
		if (value instanceof Color) {
			Color color = (Color) value;
			
			List<UmlCommandArguments> commands = new ArrayList<UmlCommandArguments>();
			
			// An empty selection still reaches executeCommands, with an empty list, and the method
			// still returns true.
			for (DiagramObject elem : this.selectionProvider.getSelectedElements()) {
				// Each element gets its own new Color with the same RGB, so no two elements share
				// one color object.
				Color newColor = UtilFactory.eINSTANCE.createColor();
				newColor.setRed(color.getRed());
				newColor.setGreen(color.getGreen());
				newColor.setBlue(color.getBlue());

				commands.add(new ShapeOperation.Parameters(selectionProvider.getDiagramEditor(), elem, type, newColor));
			}			
			selectionProvider.executeCommands(commandName, commands);
			return true;
		}
		return false;
	}
	
	protected Button createClearButton(Composite parent, int span, SelectionAdapter listener, TabbedPropertySheetWidgetFactory widgetFactory) {
	    // The button gets no text, so this shared workbench clear icon is its only label.
	    final Image image = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ETOOL_CLEAR);

		final Button button = widgetFactory.createButton(parent, null, SWT.PUSH);
		final GridData data = new GridData();
		// The span lets a caller fill the rest of the grid row, and END puts the button at the
		// row's right edge.
		data.horizontalSpan = span;
		data.horizontalAlignment = GridData.END;
		button.setLayoutData(data);
		button.setImage(image);
		button.addSelectionListener(listener);
		return button;
	}

}
