/*
 * Text section that shows the name shared by the selected named elements and renames each one to
 * the typed text on commit.
 */
package com.velmetia.obf.stereotypeui;

import com.velmetia.umllab.operation.UmlCommand.Command2;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.naming.NamedElementCommands;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

public class NamedElementPropertySection
extends TextPropertySection
{
	public NamedElementPropertySection()
	{
		super(EditorMessages.NamedElementPropertySection_0);
	}

	protected Command2 createNameCommand(NamedElement element)
	{
		if (!getNameText().equals(text.getText()))
		{
			return new NamedElementCommands.RenameCommand(element, text.getText());
		}

		return null;
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection)
	{
		super.setInput(part, selection);
		loadElements(selection, NamedElement.class, Element.class);
	}
	
	@Override
	public void updateText()
	{
		text.setText(getNameText());
	}
	
	/**
	 * @return the name shared by all selected elements, or an empty string.
	 */
	private String getNameText()
	{
		String commonName = null;
		boolean first = true;
		
		for (Object object : selectedElements)
		{
			NamedElement element = (NamedElement) object;

			if (first)
			{
				commonName = element.getName();
				first = false;
			}
			else if (commonName == null ? element.getName() != null : !commonName.equals(element.getName()))
			{
				// A null name matches only another null name. Names "A", "A" give "A"; names "A",
				// "B" reset to null and stop the scan, so the field shows an empty string, as it
				// does for an empty selection.
				commonName = null;
				break;
			}
		}
		
		return commonName != null ? commonName : ""; //$NON-NLS-1$
	}

	@Override
	protected Command2 createCommand(Object element)
	{
		// Casts to NamedElement to reach the typed command method, which builds no command when
		// the text equals the shared name.
		return createNameCommand((NamedElement)element);
	}
}
