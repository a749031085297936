/*
 * Shows and edits the direction of one or more selected UML parameters through four radio buttons
 * (in, out, return, inout) that sit in a row after a label. createControls builds the widgets once
 * and gives each button a listener bound to one fixed direction. setInput fills the inherited
 * elements list with the selected parameters, and refresh reads that list to decide which button,
 * if any, is checked. Choosing a button builds one direction command for each loaded parameter and
 * passes them all to executeCommands in a single call under one label.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.umllab.operation.SetParameterDirectionCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.properties.ElementPropertySection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;

public class ParameterDirectionPropertySection extends ElementPropertySection<Parameter> {
	/**
	 * Gap in pixels between each radio button and the one to its left. The first button is instead
	 * placed a fixed 85 pixels from the composite's left edge.
	 */
	private static final int FORM_ATTACHMENT_BUTTON_OFFSET = 15;
	private Button inButton;
	private Button inoutButton;
	private Button outButton;
	private Button returnButton;
	private CLabel directionLabel;
	
	/**
	 * Each instance holds one direction, so the four buttons share this class and differ only in
	 * the value given at construction.
	 */
	private final class DirectionSelectionListener implements SelectionListener
	{
		private ParameterDirectionKind direction;

		private DirectionSelectionListener(ParameterDirectionKind direction)
		{
			this.direction = direction;
		}
		
		public void widgetSelected(SelectionEvent event)
		{
			if (event.widget instanceof Button)
			{
				Button button = (Button) event.widget;
				// SWT sends a selection event to the radio button being unchecked as well as to
				// the one being checked. This test stops the unchecked button from issuing
				// commands.
				if (button.getSelection())
				{
					List<UmlCommandArguments> commands = new ArrayList<UmlCommandArguments>();
					// Builds one command per selected parameter so that a multi-selection is
					// changed through a single executeCommands call.
					for (Parameter parameter : elements)
					{
						commands.add(new SetParameterDirectionCommand.Arguments(parameter, direction));
					}
					executeCommands(Messages.ParameterDirectionPropertySection_0, commands);
				}
			}
		}

		public void widgetDefaultSelected(SelectionEvent e)
		{}
	}
	
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		
		int buttonStyle = SWT.RADIO | SWT.LEFT;
		Composite composite = getWidgetFactory().createFlatFormComposite(parent);
		
		//direction label
		FormData data;
		
		directionLabel = getWidgetFactory().createCLabel(composite, Messages.ParameterDirectionPropertySection_1 + ":", SWT.NONE); //$NON-NLS-1$
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(0, 4);
		directionLabel.setLayoutData(data);
			
		inButton = getWidgetFactory().createButton(composite, Messages.ParameterDirectionPropertySection_2, buttonStyle); 
		data = new FormData();
		data.left = new FormAttachment(0, 85);
		// Attaching the top to the label with SWT.CENTER centres each button vertically on the
		// label's line.
		data.top = new FormAttachment(directionLabel, 0, SWT.CENTER);
		inButton.setLayoutData(data);
		inButton.addSelectionListener(new DirectionSelectionListener(ParameterDirectionKind.IN_LITERAL));
		
		outButton = getWidgetFactory().createButton(composite, Messages.ParameterDirectionPropertySection_3, buttonStyle);
		data = new FormData();
		// Each later button is attached to the right edge of the one before it, which chains them
		// left to right as in, out, return, inout.
		data.left = new FormAttachment(inButton, FORM_ATTACHMENT_BUTTON_OFFSET);
		data.top = new FormAttachment(directionLabel, 0, SWT.CENTER);
		outButton.setLayoutData(data);
		outButton.addSelectionListener(new DirectionSelectionListener(ParameterDirectionKind.OUT_LITERAL));

		returnButton = getWidgetFactory().createButton(composite, Messages.ParameterDirectionPropertySection_5, buttonStyle);
		data = new FormData();
		data.left = new FormAttachment(outButton, FORM_ATTACHMENT_BUTTON_OFFSET);
		data.top = new FormAttachment(directionLabel, 0, SWT.CENTER);
		returnButton.setLayoutData(data);
		returnButton.addSelectionListener(new DirectionSelectionListener(ParameterDirectionKind.RETURN_LITERAL));

		inoutButton = getWidgetFactory().createButton(composite, Messages.ParameterDirectionPropertySection_4, buttonStyle);
		data = new FormData();
		data.left = new FormAttachment(returnButton, FORM_ATTACHMENT_BUTTON_OFFSET);
		data.top = new FormAttachment(directionLabel, 0, SWT.CENTER);
		inoutButton.setLayoutData(data);
		inoutButton.addSelectionListener(new DirectionSelectionListener(ParameterDirectionKind.INOUT_LITERAL));
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		
		loadElements(selection, Parameter.class, Element.class);
	}

	@Override
	public void refresh() {
		// Direction stays null when the list is empty or when any two parameters differ. For
		// example, one IN parameter and one OUT parameter set it to IN and then back to null, so
		// no button is checked.
		ParameterDirectionKind direction = null;
		// Check if all elements have the same direction
		for (Parameter parameter : elements) 
		{
			if (direction == null)
			{
				direction = parameter.getDirection();
			}
			else
			{
				if (!direction.equals(parameter.getDirection()))
				{
					direction = null;
					break;
				}
			}
		}

		// Unselect all buttons
		inButton.setSelection(false);
		// All buttons are cleared first so that a check left over from an earlier selection does
		// not remain when the new selection is mixed or empty.
		outButton.setSelection(false);
		returnButton.setSelection(false);
		inoutButton.setSelection(false);

		// Select the right button
		if (direction != null)
		{
			// A direction that matches none of these cases leaves every button unchecked.
			switch (direction) {
			case IN_LITERAL:
				inButton.setSelection(true);
				break;
			case OUT_LITERAL:
				outButton.setSelection(true);
				break;
			case RETURN_LITERAL:
				returnButton.setSelection(true);
				break;
			case INOUT_LITERAL:
				inoutButton.setSelection(true);
				break;
			}
		}
	}

}
