/*
 * Edits, as text, the default value of a single selected UML Property or Parameter. setInput
 * narrows the selection to those two types and doRefresh shows the current default. createCommand
 * turns the typed text into SetDefaultValueCommand arguments for an element.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.properties.TextPropertySection;
import com.velmetia.umllab.operation.SetDefaultValueCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;

import java.util.Iterator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Property;

public class DefaultValueSection extends TextPropertySection<Element>
{
  public DefaultValueSection()
  {
    super("Default Value");
  }

  protected void doRefresh()
  {
    if (!text.isDisposed())
    {
      // With zero or several elements the field is only disabled, so it keeps whatever text it
      // last showed.
      boolean show = elements.size() == 1;
      if (!show)
      {
        text.setEnabled(false);
      }
      else
      {
        text.setEnabled(true);
        Element parameter = elements.get(0);
        String value = null;
        if (parameter instanceof org.eclipse.uml2.uml.Property)
        {
          value = ((org.eclipse.uml2.uml.Property)parameter).getDefault();
        }
        else if (parameter instanceof org.eclipse.uml2.uml.Parameter)
        {
          value = ((org.eclipse.uml2.uml.Parameter)parameter).getDefault();
        }

        // A missing default is shown as an empty field.
        text.setText(value == null ? "" : value);
      }
    }
  }

  protected UmlCommandArguments createCommand(Element element)
  {
    return new SetDefaultValueCommand.Arguments(element, text.getText());
  }

  @Override
  public void setInput(IWorkbenchPart part, ISelection selection)
  {
    super.setInput(part, selection);
    loadElements(selection, org.eclipse.uml2.uml.Element.class, Element.class);
    // Removing through the iterator filters the list in place, so other element types selected
    // along with them never reach doRefresh or createCommand.
    for (Iterator<Element> i = elements.iterator(); i.hasNext(); )
    {
      Element element = i.next();
      if (!(element instanceof org.eclipse.uml2.uml.Property)
          && !(element instanceof org.eclipse.uml2.uml.Parameter))
      {
        i.remove();
      }
    }
  }

  /**
   * Casts to Element, so callers must pass members of elements.
   */
  protected UmlCommandArguments createCommandFor(Object object)
  {
    return createCommand((Element)object);
  }
}
