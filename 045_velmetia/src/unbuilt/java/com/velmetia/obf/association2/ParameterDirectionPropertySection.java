/*
 * Shows four radio buttons for the direction kind of the selected parameters and writes a choice
 * back to the model as commands. setInput gathers the selected Parameter elements into
 * selectedElements. refresh checks the one button whose kind all of those parameters share. Each
 * button has its own listener, bound to one direction kind, which builds a set-direction request
 * for every selected parameter and runs the whole batch through executeRequests. When the selected
 * parameters disagree on direction, no button is checked.
 */
package com.velmetia.obf.association2;

import com.velmetia.obf.commands.Command;
import com.velmetia.obf.commands.ParameterDirectionCommands;
import com.velmetia.diagram.editorutil.Messages;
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

/**
 * Properties section to specify the ParameterDirectionKind of parameters(s) and return types
 * of operation(s)
 */
public class ParameterDirectionPropertySection extends ElementPropertySection<Parameter> {

	private Button inButton;
	private Button inoutButton;
	private Button outButton;
	private Button returnButton;
	private CLabel label;

	
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage page) {	
		super.createControls(parent, page);
		
		Composite composite = getWidgetFactory().createFlatFormComposite (parent);

		// The label sits 4 pixels down so the buttons, which are all centered vertically on it,
		// line up with its text.
		label = getWidgetFactory().createCLabel(composite, Messages.ParameterDirectionPropertySection_1+":", SWT.NONE);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(0, 4);
		label.setLayoutData(data);
		
		inButton = getWidgetFactory().createButton(composite, Messages.ParameterDirectionPropertySection_2,SWT.RADIO | SWT.LEFT);
		data = new FormData();
		// Only the first button has a fixed 85-pixel offset; each later one is attached 15 pixels
		// right of the button before it, so they appear as in, out, return, inout.
		data.left = new FormAttachment(0, 85);
		data.top = new FormAttachment(label, 0, SWT.CENTER);
		inButton.setLayoutData(data);

		inButton.addSelectionListener(new DirectionSelectionListener(ParameterDirectionKind.IN_LITERAL));

		outButton = getWidgetFactory().createButton(composite, Messages.ParameterDirectionPropertySection_3,SWT.RADIO | SWT.LEFT);
		data = new FormData();
		data.left = new FormAttachment(inButton, 15);
		data.top = new FormAttachment(label, 0, SWT.CENTER);				
		outButton.setLayoutData(data);

		outButton.addSelectionListener(new DirectionSelectionListener(ParameterDirectionKind.OUT_LITERAL));

		returnButton = getWidgetFactory().createButton(composite, Messages.ParameterDirectionPropertySection_5,SWT.RADIO | SWT.LEFT);		
		data = new FormData();
		data.left = new FormAttachment(outButton, 15);
		data.top = new FormAttachment(label, 0, SWT.CENTER);
		returnButton.setLayoutData(data);

		returnButton.addSelectionListener(new DirectionSelectionListener(ParameterDirectionKind.RETURN_LITERAL));

		inoutButton = getWidgetFactory().createButton(composite, Messages.ParameterDirectionPropertySection_4,SWT.RADIO | SWT.LEFT);
		data = new FormData();
		data.left = new FormAttachment(returnButton, 15);
		data.top = new FormAttachment(label, 0, SWT.CENTER);
		inoutButton.setLayoutData(data);

		inoutButton.addSelectionListener(new DirectionSelectionListener(ParameterDirectionKind.INOUT_LITERAL));
	}


	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// Fills selectedElements with the selected parameters; refresh and the listeners read that
		// list, so this must run before either.
		initSelection(selection, Parameter.class, Element.class);
	}
	
	@Override
	public void refresh() {
		// Stays null unless every selected parameter has the same kind: IN, IN gives IN and checks
		// inButton; IN, OUT drops back to null at the second one and stops; an empty selection
		// also leaves null.
		ParameterDirectionKind direction = null;				
		for (Parameter next: selectedElements) {
			if (direction==null) {
				direction = next.getDirection();
			} else if ( ! direction.equals(next.getDirection())) {
				direction = null;
				break;	
			}
		}
		// All four are cleared first because setting a radio button from code does not uncheck its
		// siblings, so a stale check would otherwise stay beside the new one.
		inButton.setSelection(false);
		outButton.setSelection(false);
		returnButton.setSelection(false);
		inoutButton.setSelection(false);
		
		if (direction!=null) {
			switch(direction) {
				case IN_LITERAL: inButton.setSelection(true);break;
				case INOUT_LITERAL: inoutButton.setSelection(true);break;
				case OUT_LITERAL: outButton.setSelection(true);break;
				case RETURN_LITERAL: returnButton.setSelection(true);break;
			}
		}
		
	}

	/**
	 * Each instance carries the fixed kind that its button stands for and applies it to the whole
	 * current selection.
	 */
	private final class DirectionSelectionListener implements SelectionListener {
		private ParameterDirectionKind direction;

		private DirectionSelectionListener(ParameterDirectionKind direction) {
			this.direction = direction;
		}
		
		public void widgetSelected(SelectionEvent e) {
			if ( e.widget instanceof Button) {
				Button button = (Button)e.widget;
				// A radio group also sends a selection event to the button being unchecked; only
				// the newly checked button issues commands.
				if (button.getSelection()) {
					List<Command.Request> cmds = new ArrayList<Command.Request>();
					for (Parameter next: selectedElements) {
						cmds.add (new ParameterDirectionCommands.SetDirectionCommand(next, direction));	
					}
					// The requests, one per parameter, are passed on together under a single
					// label.
					executeRequests(Messages.ParameterDirectionPropertySection_0,cmds);
				}
			}
		}
		public void widgetDefaultSelected(SelectionEvent e) {}
	}
	
	
}
