package com.velmetia.obf.stereotypeui;

import com.velmetia.properties.ElementPropertySection;

import com.velmetia.obf.commands.CommandGroups;
import com.velmetia.umllab.operation.UmlCommand.Command2;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Property section showing a labelled text field.
 * <p>
 * Edits of the text are turned into a command per selected element and
 * executed. In a multi-line field a carriage return does not commit.
 * </p>
 * @param <T> The type that this property is operating on
 */
public abstract class TextPropertySection<T>
extends ElementPropertySection<T>
{
	protected CLabel label;

	protected Text text;
	
	protected String title;
	
	protected TabbedPropertySheetPage page;
	
	/**
	 * Style of the text field.
	 */
	private final int style;
	
	/**
	 * The event handler that commits changes.
	 */
	private final EditCommitListener eventHandler;
	
	/**
	 * Creates a section with a single-line text field.
	 * @param title the title of the text field.
	 */
	protected TextPropertySection(String title)
	{
		this(title, SWT.SINGLE);
	}
	
	/**
	 * @param title the title of the text field.
	 * @param style the style of the text field.
	 */
	protected TextPropertySection(String title, int style)
	{
		// The handler is created before title and style are set, so an overriding createHandler
		// must not rely on them.
		this.eventHandler = createHandler();

		this.title = title;
		this.style = style;
	}
	
	/**
	 * @return the listener that commits the edits of the text field.
	 */
	protected EditCommitListener createHandler()
	{
		return new SectionEventHandler();
	}
	
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage)
	{
		super.createControls(parent, tabbedPropertySheetPage);
		
		this.page = tabbedPropertySheetPage;
		
		Composite composite = getWidgetFactory().createFlatFormComposite(parent);
		
		label = getWidgetFactory().createCLabel(composite, title + ":"); //$NON-NLS-1$
		
		text = getWidgetFactory().createText(composite, "", style);
		
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(text, 0, SWT.CENTER);
		label.setLayoutData(data);
		
		data = new FormData();
		// The text field starts 85 pixels from the left to leave room for the label.
		data.left = new FormAttachment(0, 85);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 2);
		data.bottom = new FormAttachment(100, 0);
		text.setLayoutData(data);

		text.addFocusListener(eventHandler);
		text.addKeyListener(eventHandler);
	}

	/**
	 * Final so that subclasses only supply updateText; the disable/enable bracket must stay around
	 * both updates.
	 */
	@Override
	public final void refresh()
	{
		// the handler is disabled so that updating the text does not commit
		eventHandler.disable();
		updateText();
		updateEnablement();
		eventHandler.enable();
	}
	
	/**
	 * Sets the text field from the current input.
	 */
	protected abstract void updateText();
	
	/**
	 * Creates the command that applies the text to an input element.
	 * @param inputElement the element that is affected by the command being
	 *    created.
	 * @return the command to change the current property, if any
	 */
	protected abstract Command2 createCommand(T inputElement);
	
	/**
	 * Commits the edited text as a command for all input elements and
	 * reverts the text on cancel.
	 */
	protected class SectionEventHandler extends EditCommitListener
	{
		@Override
		public void commit()
		{
			Command2 command = null;
			
			// In multi-line text controls a carriage return inserts a newline
			// instead of committing.
			if((style & SWT.MULTI) != 0)
			{
				// Only a carriage-return key event is ignored; losing focus still commits a
				// multi-line field.
				TypedEvent lastEvent = getLastEvent();
				
				if(lastEvent instanceof KeyEvent  && ((KeyEvent)lastEvent).character == '\r')
				{
					return;
				}
			}
			
			// An empty selection leaves the command null.
			if(!selectedElements.isEmpty())
			{
				if(selectedElements.size() != 1)
				{
					// Null commands are dropped and the rest grouped, so the group can be empty
					// when nothing changed.
					List<Command2> commands = new ArrayList<Command2>();
					
					for(T inputElement : selectedElements)
					{
						Command2 thisCommand = createCommand(inputElement);
						
						if(thisCommand != null)
						{
							commands.add(thisCommand);
						}
					}
					command =
						new CommandGroups.CompoundCommand2("Set " + title, commands); //$NON-NLS-1$
				}
				else
				{
					// The single command may be null and is passed on as it is.
					command = createCommand(selectedElements.get(0));
				}
			}

			executeCommand(command);
		}


		@Override
		public void cancel()
		{
			// Cancel reloads the text from the model, discarding the edit.
			refresh();
		}
	}
}
