/*
 * Concrete multiplicity section for UML MultiplicityElements. It extends the raw base type, so its
 * hooks take Object and cast to MultiplicityElement. Reading returns the element's own lower and
 * upper values, and writing adds a SetMultiplicityCommand only when a bound actually changes.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.umllab.operation.SetMultiplicityCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.MultiplicityElement;

public class MultiplicitySection extends AbstractMultiplicitySection
{
  protected void addBoundsCommand(MultiplicityElement element, int lower, int upper, List<UmlCommandArguments> commandList)
  {
    // Example: an element at 0..1 given 0..1 adds nothing, while 1..1 adds one command. Committing
    // unchanged text therefore adds no command for any element.
    if (element.getLower() != lower || element.getUpper() != upper)
    {
      commandList.add(new SetMultiplicityCommand.Arguments(element, lower, upper));
    }
  }

  @Override
  protected void collectElements(ISelection selection)
  {
    // Loads the selected elements as MultiplicityElements, and all later casts in this class rely
    // on that type.
    loadElements(selection, MultiplicityElement.class, Element.class);
  }

  protected int getLowerBound(MultiplicityElement element)
  {
    return element.getLower();
  }

  protected int getUpperBound(MultiplicityElement element)
  {
    return element.getUpper();
  }

  @Override
  protected int getUpper(Object object)
  {
    return getUpperBound((MultiplicityElement)object);
  }

  @Override
  protected void setBounds(Object object, int lower, int upper, List commandList)
  {
    addBoundsCommand((MultiplicityElement)object, lower, upper, commandList);
  }

  @Override
  protected int getLower(Object object)
  {
    return getLowerBound((MultiplicityElement)object);
  }
}
