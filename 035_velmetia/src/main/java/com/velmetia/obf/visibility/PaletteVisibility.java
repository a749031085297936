/*
 * Hides a whole viewer part while the selection holds a classifier-type element, as judged by a
 * VisibilityController container, and shows it again once it holds none. The part's title, viewer
 * control, button area and five buttons all change together.
 */
package com.velmetia.obf.visibility;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.obf.propertypage.PartContainer;
import com.velmetia.obf.propertypage.ViewerPart;

import java.util.List;

public class PaletteVisibility extends ViewerPart
{

  /**
   * Last applied state; each branch runs only on a change, so repeated selections of the same kind
   * do nothing.
   */
  private boolean hidden = false;

  public PaletteVisibility(PartContainer parent)
  {
    super(parent);
  }

  public void updateSelection(List<DiagramObject> selectedClassifiers)
  {
    // Under any other container nothing changes.
    if (container instanceof VisibilityController)
    {
      boolean containsClassifier = ((VisibilityController)container).containsClassifier(selectedClassifiers);
      if (containsClassifier && !hidden)
      {
        titleLabel.setVisible(false);
        viewer.getControl().setVisible(false);
        buttonComposite.setVisible(false);

        clearButton.setVisible(false);
        addButton.setVisible(false);
        removeButton.setVisible(false);
        upButton.setVisible(false);
        downButton.setVisible(false);

        hidden = true;
      }
      else if (!containsClassifier && hidden)
      {
        titleLabel.setVisible(true);
        viewer.getControl().setVisible(true);
        buttonComposite.setVisible(true);

        clearButton.setVisible(true);
        addButton.setVisible(true);
        removeButton.setVisible(true);
        upButton.setVisible(true);
        downButton.setVisible(true);

        hidden = false;
      }
    }
  }

}
