/*
 * Text section that shows the keywords shared by the selected UML elements as a comma-separated
 * list. On commit it sets the typed keywords on each element and revalidates the editors.
 */
package com.velmetia.obf.stereotypeui;

import com.velmetia.obf.commands.CommandGroups;
import com.velmetia.obf.commands.KeywordCommands;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.UmlCommand.Command2;
import com.velmetia.commands.RevalidateEditors;
import com.velmetia.diagrams.editor.EditorMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.uml2.uml.Element;

public class KeywordsPropertySection extends TextPropertySection
{

	public KeywordsPropertySection()
	{
		super(EditorMessages.KeywordsPropertySection_0);
	}

	protected Command2 createCommand(Element element)
	{
		// No command is built when the text still equals the shared keywords, so an unchanged
		// field leaves the elements untouched.
		if (!getKeywordsText().equals(text.getText()))
		{
			return new CommandGroups.CompoundCommand2(
				"Set " + title,//$NON-NLS-1$
				new UmlCommand.Command2[] {
					new KeywordCommands.SetKeywordsCommand(element, text.getText()),
					new RevalidateEditors.Parameters(null)});
		}

		return null;
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection)
	{
		super.setInput(part, selection);
		loadElements(selection, Element.class, Element.class);
	}

	@Override
	public void updateText()
	{
		if (!text.isDisposed())
		{
			text.setText(getKeywordsText());
		}
	}

	/**
	 * @return the keywords shared by all selected elements.
	 */
	private String getKeywordsText()
	{
		// Stays null until the first element, then keeps the intersection in the first element's
		// order. Keywords [a, b, c] and [c, b, d] give [b, c] and the text "b, c"; an empty
		// selection leaves it null, giving an empty string.
		List<String> commonKeywords = null;

		for (Object object : selectedElements)
		{
			Element element = (Element) object;

			if (commonKeywords == null)
			{
				commonKeywords = new ArrayList<String>(element.getKeywords());
			}
			else
			{
				commonKeywords.retainAll(element.getKeywords());
			}
		}

		return joinKeywords(commonKeywords);
	}

	private String joinKeywords(List<String> keywords)
	{
		if (keywords == null)
		{
			return "";
		}

		StringBuffer buffer = new StringBuffer();

		for (String keyword : keywords)
		{
			if (buffer.length() > 0)
			{
				buffer.append(", ");
			}
			
			buffer.append(keyword);
		}
				
		return buffer.toString();
	}

	@Override
	protected Command2 createCommand(Object element)
	{
		// The cast selects the Element overload; without it the call would resolve back to this
		// method.
		return createCommand((Element)element);
	}
}
