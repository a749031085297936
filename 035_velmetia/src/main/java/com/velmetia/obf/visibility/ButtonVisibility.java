/*
 * Hides the add, remove and clear buttons while the selection holds a classifier-type element, as
 * judged by a VisibilityController container, and shows them again once it holds none.
 */
package com.velmetia.obf.visibility;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.obf.propertypage.ButtonBarPart;
import com.velmetia.obf.propertypage.PartContainer;

import java.util.List;

public class ButtonVisibility extends ButtonBarPart
{
  /**
   * Last applied state, so setVisible runs only when the result flips.
   */
  protected boolean hidden = false;

  public ButtonVisibility(PartContainer parent)
  {
    super(parent);
  }




  public void updateSelection(List<DiagramObject> selectedClassifiers)
  {
    // Under any other container the buttons are left as they are.
    if (container instanceof VisibilityController)
    {
      boolean containsClassifier = ((VisibilityController)container).containsClassifier(selectedClassifiers);
      if (containsClassifier && !hidden)
      {
        addButton.setVisible(false);
        removeButton.setVisible(false);
        clearButton.setVisible(false);

        hidden = true;
      }
      else if (!containsClassifier && hidden)
      {
        addButton.setVisible(true);
        removeButton.setVisible(true);
        clearButton.setVisible(true);

        hidden = false;
      }
    }

  }
}
