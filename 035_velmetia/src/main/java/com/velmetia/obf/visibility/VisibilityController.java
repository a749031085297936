/*
 * Composite property part with four children: an element property view, a panel size controller
 * and the two visibility parts. On each UI refresh it passes the current selection to every child
 * before the superclass refresh. containsClassifier is the test the visibility parts call back on
 * their container.
 */
package com.velmetia.obf.visibility;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.obf.propertypage.CompositePropertyPart;
import com.velmetia.obf.propertypage.ElementPropertyView;
import com.velmetia.obf.propertypage.PanelSizeController;
import com.velmetia.obf.propertypage.PropertyPart;
import com.velmetia.uml.diagrams.classifier.Property2;
import com.velmetia.uml.diagrams.classifier.ClassifierCompartmentModel;
import com.velmetia.uml.diagrams.classifier.ClassifierFeatureModel;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import java.util.ArrayList;
import java.util.List;

public
class VisibilityController
  extends CompositePropertyPart
{

  public List<PropertyPart> createChildControllers()
  {
    List<PropertyPart> result = new ArrayList<PropertyPart>();

    result.add(new ElementPropertyView(this));
    result.add(new PanelSizeController(this));
    result.add(new ButtonVisibility(this));
    result.add(new PaletteVisibility(this));

    return result;
  }



  @Override
  protected void refreshUI()
  {
    // Children are updated before super.refreshUI, so their visibility is set before the
    // superclass refresh runs.
    for (PropertyPart controller : parts)
    {
      controller.updateSelection(getSelectedElements());
    }
    super.refreshUI();
  }

  /**
   * Matched with isAssignableFrom, so subclasses of these four classes count too.
   */
  private static final Class[] classifierTypes =
    new Class[] {Classifier2.class, Property2.class, ClassifierFeatureModel.class, ClassifierCompartmentModel.class};

  /**
   * True as soon as any selected element is an instance of one of classifierTypes; an empty list
   * gives false.
   */
  public boolean containsClassifier(List<DiagramObject> selectedElements)
  {
    for (DiagramObject elem : selectedElements)
    {
      for (Class clazz : classifierTypes)
      {
        if (clazz.isAssignableFrom(elem.getClass()))
        {
          return true;
        }
      }
    }

    return false;
  }
}
